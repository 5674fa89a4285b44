/*
 * Tree node wrapping a TargetDecl, taking section details from its parent environment node. Only
 * derived declarations can be renamed, and a rename goes to the declaration's display name. Both
 * environment declarations and concrete environments may be dropped here when the target
 * declaration reports them valid.
 */
package com.obbebex.ee.tree;

import com.obbebex.ee.environment.Configuration.Section;
import com.obbebex.ee.environment.DeclObject;
import com.obbebex.ee.environment.Environment;
import com.obbebex.ee.environment.EnvironmentDecl;
import com.obbebex.ee.environment.TargetDecl;

public class EETargetDecl extends EEDeclarationNode {
    
    static final long serialVersionUID = 1L;

    public EETargetDecl(TargetDecl environmentDecl) {
        super(environmentDecl);
    }
    
    public TargetDecl getTargetDecl() {
        return (TargetDecl)getDeclObject();
    }
    
    public Section getSection() {
        return ((EEEnvironmentNode)getParent()).getSection();
    }
    @Override
    public String getSectionName() {
        return ((EEEnvironmentNode)getParent()).getSectionName();
    }

    @Override
    public boolean isNameEditable() {
        // Renaming is allowed only for derived declarations; for any other declaration, setName
        // throws.
        return  ((DeclObject)getUserObject()).isDerived();
    }
    
    @Override
    public void setName(String name) {
        if( isNameEditable() ) {
            ((DeclObject)getUserObject()).setDisplayName(name);
        } else {
            throw new RuntimeException("Node name isn't mutable!");
        }
    }

    @Override
    public boolean accept(EETreeNode node) {
        
        
        // Declaration nodes are checked first, so they reach the EnvironmentDecl overload of
        // isValidEnvironment rather than the Environment one.
        if(node instanceof EEEnvironmentDecl ) {
            return (((TargetDecl)getUserObject()).isValidEnvironment((EnvironmentDecl)node.getUserObject()));
        }
        if(node instanceof EEEnvironment ) {
            return (((TargetDecl)getUserObject()).isValidEnvironment((Environment)node.getUserObject()));
        }
        
        return false;
    }
}
