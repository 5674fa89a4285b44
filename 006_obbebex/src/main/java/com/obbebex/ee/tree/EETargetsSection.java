/*
 * Grouping node labelled "Targets" with no backing section. getSection and getSectionName return
 * null, so callers must handle null, and accept rejects any node dropped onto it.
 */
package com.obbebex.ee.tree;

import com.obbebex.ee.environment.Configuration.Section;

public class EETargetsSection extends EESectionNode {

    static final long serialVersionUID = 1L;
    
    public EETargetsSection() {
        super("Targets");
    }
    @Override
    public Section getSection() {
        return null;
    }
    @Override
    public String getSectionName() {
        return null;
    }
    @Override
    public boolean accept(EETreeNode node) {
        return false;
    }
    @Override
    public String toString() {
        return "Targets";
    }
}
