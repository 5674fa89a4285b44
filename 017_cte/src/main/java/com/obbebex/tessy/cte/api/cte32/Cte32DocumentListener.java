package com.obbebex.tessy.cte.api.cte32;

import java.util.List;

/**
 * Listener which provides callback methods for all events raised by the {@link Cte32Document}.
 * 
 */
public interface Cte32DocumentListener
{
    /**
     * Raised if the document is modified.
     * 
     */
    public void documentModified();

    /**
     * Raised if the document is saved.
     * 
     */
    public void documentSaved();

    /**
     * Raised if the document is restored or opened. This listener is notified at the end of the operation and
     * resolves the possible issues which have occurred during a restart operation.
     * 
     */
    public void documentOpened();

    /**
     * Raised if the document is restored or closed. This listener is notified at the beginning of the operation
     * and should be used in order to nullify all user interface elements which based on the CTE document.
     * 
     */
    public void documentClosed();

    /**
     * Raised if the underlying structure of {@link Cte32TreeItem} has changed.
     * 
     * @param item
     *            the changed tree item
     */
    public void treeItemChanged(final Cte32TreeItem item);

    /**
     * Raised if the {@link Cte32TestItem} has changed.
     * 
     * @param item
     *            the changed test item
     */
    public void testItemChanged(final Cte32TestItem item);

    /**
     * Raised if the current selection within the tree has changed.
     * 
     * @param items
     *            selected items
     * 
     */
    public void selectionChanged(final List<Cte32Item> items);

    /**
     * Raised if the document is restored. This listener is notified at the beginning of the operation. After
     * the operation is executed the method {@link #documentOpened()} is notified. Normally both method
     * {@link #documentClosed()} and {@link #documentOpened()} are notified in a row and therefore it is
     * sufficient to register to one or the other.
     * 
     */
    public void restarted();
}
