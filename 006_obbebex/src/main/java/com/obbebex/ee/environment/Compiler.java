/*
 * Represents a configured compiler that owns a list of targets, read from XML or added later, and
 * writes itself out with those targets nested inside. The XML constructor looks up each "target"
 * child's name in the shared Configuration's target declarations and passes each match to
 * addTarget. addTarget also records the target id as supported on the compiler declaration held in
 * fInherited. newTarget accepts only targets whose id is already recorded there.
 */
package com.obbebex.ee.environment;

import com.obbebex.ee.property.PropertyObject;
import com.obbebex.ee.util.Parser;
import com.obbebex.ee.util.XMLWriter;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Compiler extends EnvironmentObject {
	/// Stores target.
	private List<Target> fTargets = new ArrayList<Target>();
	
	public Compiler(PropertyObject parent, CompilerDecl decl, String name, boolean active) {
		super(parent, decl, name, active);
	}

	Compiler(PropertyObject parent, PropertyObject node, Node xmlNode) {
		super(parent, node, xmlNode);

		for(Element child : Parser.getElements(xmlNode, "target")) {
			String targetName = Parser.getStringValue(child, "name");
			TargetDecl targetDecl = Configuration.getSharedInstance().getTargetDeclaration(targetName);
			if (null != targetDecl) {
				Target target = new Target(this, targetDecl, child);				
				addTarget(target);				
			} else {
				// An undeclared target name is reported on standard output and skipped, so parsing
				// goes on with the remaining target children.
				System.out.println("Parse error: Target '" + targetName + "' not declared.");
			}
			
		}
	}
	
	public boolean isValidTarget(Target target) {
		return ((CompilerDecl) fInherited).isValidTarget(target);
	}
	
	public boolean isValidTarget(TargetDecl targetDecl) {
		return ((CompilerDecl) fInherited).isValidTarget(targetDecl);
	}
	
	/// Removes target.
	public void removeTarget(Target target) {
		fTargets.remove(target);
	}
	
	/// \brief Adds new target if valid
	public void newTarget(Target target) {
		// Validity comes from the declaration's supported-id set, which only addSupportedTarget
		// fills (addTarget calls it). While that set is still null, or lacks this id, the target
		// is dropped without notice.
		if (isValidTarget(target)) {
			fTargets.add(target);
		}
	}

	/// Adds new target.
	Target addTarget(Target target) {
		// No validity check is made here. The id is registered on the declaration, which a derived
		// declaration forwards to its root, so later newTarget calls with this id pass.
		fTargets.add(target);
		((CompilerDecl) fInherited).addSupportedTarget(target.getId());
		return target;
	}
	
	/// Returns targets.
	public List<Target> getTargets() {
		// The live list is returned, so changes a caller makes to it alter what toXML writes.
		return fTargets;
	}
	
	/// Returns type.
	@Override
	String getType() {
		return "compiler";
	}

	/// \brief Returns a new XMLWriter node representing this object.
	@Override
	public XMLWriter.Node toXML() {			
		XMLWriter.Node node = super.toXML();
		for(Target target : fTargets) {
			XMLWriter.Node targetNode = target.toXML();
			node.addChild(targetNode);
		}
		return node;
	}	
}
