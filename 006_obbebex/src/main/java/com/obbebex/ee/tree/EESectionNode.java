/*
 * Tree node for one configuration section, whose displayed text doubles as the section key.
 * getSection resolves that text, and getEnvironments then asks the shared Configuration for that
 * section's environments. The name is fixed, and writability lives in the node's own flag instead
 * of going through a parent.
 */
package com.obbebex.ee.tree;

import com.obbebex.ee.environment.Configuration;
import com.obbebex.ee.environment.Configuration.Section;
import com.obbebex.ee.environment.Environments;

public class EESectionNode extends EETreeNode{

    static final long serialVersionUID = 1L;
    
    public EESectionNode(Object targSrc) {
        super(targSrc);
    }
    
    /**
     * The node text must match a Section name for this lookup to succeed; subclasses that know
     * their section return it directly instead.
     */
    public Section getSection() {
        return Section.getSection(toString());
    }
    
    public Environments getEnvironments() {
        return Configuration.getSharedInstance().getEnvironments(getSection());
    }
    
    public String getSectionName() {
        return toString();
    }

    @Override
    public boolean accept(EETreeNode node) {

        // Only compiler nodes may be dropped here; the declaration check runs first, so a node
        // that is both kinds is refused.
        if(node instanceof EECompilerDecl ) {
            return false;
        }

        if(node instanceof EECompiler ) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isNameEditable() {
        return false;
    }
    @Override
    public void setName(String name) {
        throw new RuntimeException("Node name isn't mutable!");
    }
    
    @Override
    public boolean isWritable() {
        return fIsWritable;
    }

    @Override
    public void setWritable(boolean writable) {
        this.fIsWritable = writable;
    }
}
