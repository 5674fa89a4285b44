package com.obbebex.ui.commons.view;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

/**
 * The label provider of a column of an {@link ITEFilteredTree}: text and image of the element,
 * with the owner-draw hooks (measure, erase, paint) for cells that draw more.
 */
public abstract class ITEFilteredTreeCellLabelProvider extends OwnerDrawLabelProvider implements ILabelProvider {

    @Override
    public abstract String getText(Object element);

    @Override
    public abstract Image getImage(Object element);

    @Override
    public void update(ViewerCell cell) {
        Object element = cell.getElement();
        cell.setText(getText(element));
        cell.setImage(getImage(element));
        // Text and image are set first, so the owner-draw update then repaints the cell with them.
        super.update(cell);
    }
}
