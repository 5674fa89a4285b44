/*
 * Top-level list of compiler entries; compilers hold targets, which hold environments. The node
 * constructor resolves each "compiler" element against the shared Configuration's declarations.
 * Lookups walk from compiler to target to environment by display name.
 */
package com.obbebex.ee.environment;

import com.obbebex.ee.property.PropertyObject;
import com.obbebex.ee.util.Parser;
import com.obbebex.ee.util.XMLWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Environments extends PropertyObject {

	private List<Compiler> fEnvironments;

	Environments() {
		super("Environments", null, null);
		fEnvironments = new ArrayList<Compiler>();
		// Both constructors set this flag, so an empty list and a parsed list start in the same
		// state.
		fState.set(PROPERTY_STATE_DONT_PROPAGTE_STATE);
	}

	Environments(Node n) {
		super("Environments", null, null, n);
		fEnvironments = new ArrayList<Compiler>();
		fState.set(PROPERTY_STATE_DONT_PROPAGTE_STATE);

		for (Element ce : Parser.getElements(n, "compiler")) {
			String name = Parser.getStringValue(ce, "name");
			CompilerDecl compD = Configuration.getSharedInstance().getCompilerDeclaration(name);
			// An undeclared compiler is reported on standard output and skipped, and parsing goes
			// on with the rest.
			if (null == compD) {
				System.out.println("Parse error: Compiler '" + name + "' not declared.");
			} else {
				fEnvironments.add(new Compiler(this, compD, ce));
			}
		}
	}

	/**
	 * A target is removed only from the first compiler that holds it, but an environment is
	 * removed from every target that holds it. Other kinds are ignored.
	 */
	public void removeObject(EnvironmentObject eo) {
		if (eo instanceof Compiler) {
			remove((Compiler) eo);
		} else if (eo instanceof Target) {
			Iterator<Compiler> comps = fEnvironments.iterator();
			while (comps.hasNext()) {
				Compiler comp = comps.next();
				if (comp.getTargets().contains(eo)) {
					comp.removeTarget((Target) eo);
					return;
				}
			}
		} else if (eo instanceof Environment) {
			Iterator<Compiler> compilerIterator = fEnvironments.iterator();
			while (compilerIterator.hasNext()) {
				Compiler comp = compilerIterator.next();
				for (Target targ : comp.getTargets()) {
					if (targ.getEnvironments().contains(eo)) {
						targ.removeEnvironment((Environment) eo);
					}
				}
			}
		}
	}

	public void add(Compiler compiler) {
		fEnvironments.add(compiler);
	}

	public void remove(Compiler compiler) {
		fEnvironments.remove(compiler);
	}

	public List<Compiler> getCompiler() {
		return fEnvironments;
	}

	/**
	 * Matches the display name exactly and returns the first hit, or null.
	 */
	public Compiler getCompiler(String name) {
		for (Compiler comp : fEnvironments) {
			if (comp.getDisplayName().equals(name)) {
				return comp;
			}
		}
		return null;
	}

	public Target getTarget(String compilerName, String targName) {
		Compiler comp = getCompiler(compilerName);
		if (comp != null) {
			for (Target targ : comp.getTargets()) {
				if (targ.getDisplayName().equals(targName)) {
					return targ;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Returns null when the compiler, the target or the environment is not found.
	 */
	public Environment getEnvironment(String compilerName, String targName, String envName) {
		Target targ = getTarget(compilerName, targName);
		if (targ != null) {
			for (Environment env : targ.getEnvironments()) {
				if (env.getDisplayName().equals(envName)) {
					return env;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	@Override
	public XMLWriter.Node toXML() {
		XMLWriter.Node node = new XMLWriter.Node("environments");
		for (Compiler elem : fEnvironments) {
			node.addChild(elem.toXML());
		}
		return node;
	}
}
