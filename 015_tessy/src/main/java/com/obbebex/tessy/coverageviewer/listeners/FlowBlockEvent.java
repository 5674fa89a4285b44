/*
 * A ClickEvent whose source is a FlowBlock; getSource casts it, so any other source type throws
 * ClassCastException.
 */
package com.obbebex.tessy.coverageviewer.listeners;

import com.obbebex.tessy.coverageviewer.chartlayout.FlowBlock;

public class FlowBlockEvent extends ClickEvent{

    public FlowBlockEvent(Object source, int iClickCount, int x, int y) {
        super(source, iClickCount, x, y);
    }
    
    public FlowBlock getSource() {
        return (FlowBlock)super.getSource();
    }

}
