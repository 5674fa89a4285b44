/*
 * Tree filter for the configuration-file view that hides declarations the given environments don't
 * use. The constructor walks each compiler, its targets and their environments. It unfilters every
 * declaration it finds and records that declaration and its DeclObject ancestors in
 * fUsedDeclaration. isFiltered then hides section nodes of sections other than FILE or ALL, and
 * declaration nodes whose DeclObject is not in that set. The set is built only in the constructor,
 * so later environment changes need a new filter.
 */
package com.obbebex.ee.environment;

import com.obbebex.ee.model.TreeFilter;
import com.obbebex.ee.property.PropertyObject;
import com.obbebex.ee.tree.EEDeclarationNode;
import com.obbebex.ee.tree.EESectionNode;

import java.util.HashSet;
import java.util.Set;

public class ConfigurationFileFilter implements TreeFilter {
	Set<DeclObject> fUsedDeclaration = new HashSet<DeclObject>();
	
	public ConfigurationFileFilter(Environments environments) {
		for(Compiler compiler : environments.getCompiler()) {
			DeclObject compilerDecl;
			// A compiler without a declaration is skipped together with all its targets, because
			// the target loop is nested inside this branch.
			if (null != (compilerDecl = compiler.getDeclaration())) {
				compilerDecl.setFiltered(false);
				fUsedDeclaration.add(compilerDecl);

				// Mark compiler declaration parents as used.
				for(PropertyObject declParent = compilerDecl.getParent();
					declParent != null && declParent instanceof DeclObject;
					declParent = declParent.getParent()) {
					// Ancestors are added until the first parent that is null or not a DeclObject,
					// so the nodes that enclose a used declaration in the tree also stay visible.
					fUsedDeclaration.add((DeclObject) declParent);
				}
				
				for(Target target : compiler.getTargets()) {
					DeclObject targetDecl;
					if (null != (targetDecl = target.getDeclaration())) {
						targetDecl.setFiltered(false);
						fUsedDeclaration.add(targetDecl);

						// Mark target declaration parents as used.
						for(PropertyObject declParent = targetDecl.getParent();
							declParent != null && declParent instanceof DeclObject;
							declParent = declParent.getParent()) {
							fUsedDeclaration.add((DeclObject) declParent);
						}

						for(Environment env : target.getEnvironments()) {
							DeclObject envDecl;
							if (null != (envDecl = env.getDeclaration())) {
								envDecl.setFiltered(false);
								fUsedDeclaration.add(envDecl);

								// Mark environment declaration parents as used.
								for(PropertyObject declParent = envDecl.getParent();
									declParent != null && declParent instanceof DeclObject;
									declParent = declParent.getParent()) {
									fUsedDeclaration.add((DeclObject) declParent);
								}
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public boolean isFiltered(Object o) {
		if (o instanceof EESectionNode) {
			EESectionNode sectionNode = (EESectionNode) o;

			Configuration.Section section = sectionNode.getSection();

			// A null section is shown. For example, a SYSTEM section node is hidden, while FILE
			// and ALL nodes are shown.
			if (null != section  &&  section != Configuration.Section.FILE  &&  section != Configuration.Section.ALL) {
				return true;
			} else {
				return false;
			}
		} else if (o instanceof EEDeclarationNode) {
			if (fUsedDeclaration.contains(((EEDeclarationNode) o).getDeclObject())) {
				return false;
			} else {
				return true;
			}
		}
		// Any object that is neither a section node nor a declaration node is always shown.
		return false;
	}
}
