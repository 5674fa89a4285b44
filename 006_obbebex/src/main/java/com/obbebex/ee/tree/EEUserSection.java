/*
 * Section node bound to the USER section, returning the constant directly rather than resolving it
 * from the node's text.
 */
package com.obbebex.ee.tree;

import com.obbebex.ee.environment.Configuration.Section;

public class EEUserSection extends EESectionNode {

    static final long serialVersionUID = 1L;
    
    public EEUserSection() {
        super(Section.USER.toString());
    }

    @Override
    public Section getSection() {
        return Section.USER;
    }
    @Override
    public String getSectionName() {
        return Section.USER.toString();
    }
}
