/*
 * Tree node wrapping a Target that sits beneath a compiler node. Environments come from that
 * parent compiler and section details from the parent environment node, so the node must be
 * attached before these are called. A rename updates both the node and the target's display name,
 * and only environments the target declares valid can be dropped onto it.
 */
package com.obbebex.ee.tree;

import com.obbebex.ee.environment.Configuration.Section;
import com.obbebex.ee.environment.Environment;
import com.obbebex.ee.environment.EnvironmentObject;
import com.obbebex.ee.environment.Environments;
import com.obbebex.ee.environment.Target;
import com.obbebex.ee.environment.TargetDecl;

public class EETarget extends EEEnvironmentNode {

    static final long serialVersionUID = 1L;

    public EETarget(Target target) {
        super(target);
    }

    public Target getTarget() {
        return (Target)getPropertyObject();
    }
    
    public TargetDecl getTargetDecl() {
        return (TargetDecl)getTarget().getDeclaration();
    }
    
    public Environments getEnvironments() {
        // Casts the parent to EECompiler, so a detached node fails with a NullPointerException and
        // any other parent type fails with a ClassCastException.
        return ((EECompiler)getParent()).getEnvironments();
    }
    
    
    public Section getSection() {
        return ((EEEnvironmentNode)getParent()).getSection();
    }

    public String getSectionName() {
        return ((EEEnvironmentNode)getParent()).getSectionName();
    }

    @Override
    public boolean isNameEditable() {
        return ! getTarget().isReadOnly();
    }

    @Override
    public void setName(String name) {
        if( isNameEditable() ) {
            super.setName(name);
            ((EnvironmentObject)getUserObject()).setDisplayName(name);
        } else {
            throw new RuntimeException("Node name isn't mutable!");
        }
    }

    @Override
    public boolean accept(EETreeNode node) {
        
        // Environment declarations are refused outright; concrete environments are accepted only
        // when the target itself validates them.
        if(node instanceof EEEnvironmentDecl )return false;
        if(node instanceof EEEnvironment ) {
            return (((Target)getUserObject()).isValidEnvironment((Environment)node.getUserObject()));
        }
        
        return false;
    }
}
