/*
 * Section node bound to the SYSTEM section, returning the constant directly instead of resolving
 * it from the node text as the parent class does.
 */
package com.obbebex.ee.tree;

import com.obbebex.ee.environment.Configuration.Section;

public class EESystemSection extends EESectionNode {

    static final long serialVersionUID = 1L;
    
    public EESystemSection() {
        super(Section.SYSTEM.toString());
    }
    @Override
    public Section getSection() {
        return Section.SYSTEM;
    }
    @Override
    public String getSectionName() {
        return Section.SYSTEM.toString();
    }
}
