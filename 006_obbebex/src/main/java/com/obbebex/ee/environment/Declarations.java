/*
 * Holds the compiler, target and environment declarations, each kind with a property group read
 * from its own section of the XML node. The node constructor builds each declaration from its
 * element, can mark it filtered, and adds it while skipping duplicates. Lookups find a declaration
 * by qualified name, derivates included, or by id in the list itself. toXML writes the three
 * sections back in the same order.
 */
package com.obbebex.ee.environment;

import com.obbebex.ee.property.PropertyObject;
import com.obbebex.ee.util.Parser;
import com.obbebex.ee.util.XMLWriter;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Declarations extends PropertyObject {
	
	private List<CompilerDecl> fCompilers = new ArrayList<CompilerDecl>();
	private List<TargetDecl> fTargets = new ArrayList<TargetDecl>();
	private List<EnvironmentDecl> fEnvironments = new ArrayList<EnvironmentDecl>();
	private PropertyObject fCompilerProperties;
	private PropertyObject fTargetProperties;
	private PropertyObject fEnvironmentProperties;

	Declarations() {
		super("Declarations", null, null);
	}

	/**
	 * Each section is optional. A missing section leaves its property group null and its list
	 * empty. When filtered is set, every declaration read here is marked filtered.
	 */
	Declarations(Node node, boolean filtered) {
		super("Declarations", null, null, node);
		Node n4;
		if (null != (n4 = Parser.getChild(node, "compiler_declarations"))) {
			fCompilerProperties = new PropertyObject("Compiler", this, null, n4);
			for (Element n : Parser.getElements(n4, "compiler_decl")) {
				CompilerDecl decl = new CompilerDecl(fCompilerProperties, null, n);
				if (filtered)
					decl.setFiltered(true);
				addCompiler(decl);
			}
		}
		if (null != (n4 = Parser.getChild(node, "target_declarations"))) {
			fTargetProperties = new PropertyObject("Targets", this, null, n4);
			for (Element n : Parser.getElements(n4, "target_decl")) {
				TargetDecl decl = new TargetDecl(fTargetProperties, null, n);
				if (filtered)
					decl.setFiltered(true);
				addTarget(decl);
			}
		}
		if (null != (n4 = Parser.getChild(node, "environment_declarations"))) {
			fEnvironmentProperties = new PropertyObject("Environments", this, null, n4);
			for (Element n : Parser.getElements(n4, "environment_decl")) {
				EnvironmentDecl decl = new EnvironmentDecl(fEnvironmentProperties, null, n);
				if (filtered)
					decl.setFiltered(true);
				addEnvironment(decl);
			}
		}
	}

	public PropertyObject getCompilerProperties() {
		return fCompilerProperties;
	}

	public PropertyObject getTargetProperties() {
		return fTargetProperties;
	}

	public PropertyObject getEnvironmentProperties() {
		return fEnvironmentProperties;
	}

	/**
	 * An entry already in the list, as judged by equals, is not added again.
	 */
	void addCompiler(CompilerDecl compiler) {
		if (!fCompilers.contains(compiler)) {
			fCompilers.add(compiler);
		}
	}

	/**
	 * A top-level name is matched exactly first. A derivate is searched only under a declaration
	 * whose name is a prefix of the one asked for: "gcc.debug" is looked for among the derivates
	 * of "gcc". Returns null when nothing matches.
	 */
	CompilerDecl getCompiler(String name) {
		for (CompilerDecl comp : fCompilers) {
			String compName = comp.getName();
			if (compName.equals(name)) {
				return comp;
			}
			if (name.startsWith(compName)) {
				for (DeclObject childComp : comp.getDerivates()) {
					if (childComp.getName().equals(name)) {
						return (CompilerDecl) childComp;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Searches the list in order, so the first declaration with that id wins, or null.
	 */
	CompilerDecl getCompiler(int id) {
		for (CompilerDecl comp : fCompilers) {
			if (comp.getId() == id) {
				return comp;
			}
		}
		return null;
	}

	/**
	 * The name is tried first. The id is the fallback when neither a declaration nor a derivate
	 * has that name.
	 */
	CompilerDecl getCompiler(String name, int id) {
		CompilerDecl comp = getCompiler(name);
		if (comp == null) {
			comp = getCompiler(id);
		}
		return comp;
	}

	public List<CompilerDecl> getCompilers() {
		return fCompilers;
	}

	void addTarget(TargetDecl target) {
		if (!fTargets.contains(target)) {
			fTargets.add(target);
		}
	}

	/**
	 * Same exact-then-prefix search as getCompiler, over targets.
	 */
	TargetDecl getTarget(String name) {
		for (TargetDecl targ : fTargets) {
			String targName = targ.getName();
			if (targName.equals(name)) {
				return targ;
			}
			if (name.startsWith(targName)) {
				for (DeclObject childTarg : targ.getDerivates()) {
					if (childTarg.getName().equals(name)) {
						return (TargetDecl) childTarg;
					}
				}
			}
		}
		return null;
	}

	TargetDecl getTarget(int id) {
		for (TargetDecl targ : fTargets) {
			if (targ.getId() == id) {
				return targ;
			}
		}
		return null;
	}

	TargetDecl getTarget(String name, int id) {

		TargetDecl targ = getTarget(name);
		if (targ == null) {
			targ = getTarget(id);
		}
		return targ;
	}

	public List<TargetDecl> getTargets() {
		return fTargets;
	}

	void addEnvironment(EnvironmentDecl environment) {
		if (!fEnvironments.contains(environment)) {
			fEnvironments.add(environment);
		}
	}

	/**
	 * Same exact-then-prefix search as getCompiler, over environments.
	 */
	EnvironmentDecl getEnvironment(String name) {
		for (EnvironmentDecl env : fEnvironments) {
			String envName = env.getName();
			if (envName.equals(name)) {
				return env;
			}
			if (name.startsWith(envName)) {
				for (DeclObject childEnv : env.getDerivates()) {
					if (childEnv.getName().equals(name)) {
						return (EnvironmentDecl) childEnv;
					}
				}
			}
		}
		return null;
	}

	EnvironmentDecl getEnvironment(int id) {
		for (EnvironmentDecl env : fEnvironments) {
			if (env.getId() == id) {
				return env;
			}
		}
		return null;
	}

	EnvironmentDecl getEnvironment(String name, int id) {
		EnvironmentDecl env = getEnvironment(name);
		if (env == null) {
			env = getEnvironment(id);
		}
		return env;
	}

	public List<EnvironmentDecl> getEnvironments() {
		return fEnvironments;
	}

	/**
	 * A property group that was never set, as after the no-argument constructor or a node
	 * missing a section, is left out of the output.
	 */
	@Override
	public XMLWriter.Node toXML() {
		XMLWriter.Node node = new XMLWriter.Node("declarations");

		// Each section element is written even when its list is empty, so the node constructor
		// finds all three on reading back.
		XMLWriter.Node n = node.addChild("compiler_declarations");
		if (fCompilerProperties != null)
			n.addChild(fCompilerProperties.toXML());
		for (CompilerDecl elem : fCompilers) {
			n.addChild(elem.toXML());
		}
		n = node.addChild("target_declarations");
		if (fTargetProperties != null)
			n.addChild(fTargetProperties.toXML());
		for (TargetDecl elem : fTargets) {
			n.addChild(elem.toXML());
		}
		n = node.addChild("environment_declarations");
		if (fEnvironmentProperties != null)
			n.addChild(fEnvironmentProperties.toXML());
		for (EnvironmentDecl elem : fEnvironments) {
			n.addChild(elem.toXML());
		}
		return node;
	}
}
