/*
 * Reports that a symbol element became selected or deselected; the element is fixed at
 * construction, while the public type field can still be changed.
 */
package com.obbebex.tessy.coverageviewer.listeners;

import com.obbebex.tessy.coverageviewer.chartlayout.symbols.SymbolElement;

public class SelectionChangedEvent {
    private SymbolElement element;
    public enum SelectionType {
        SELECTED,
        DESELECTED
    };

    public SelectionType type;
    public SelectionChangedEvent(SymbolElement element, SelectionType type)
    {
        this.element = element;
        this.type = type;
    }
    
    public SymbolElement getElement() {
        return element;
    }
}
