/*
 * Lets variables selected in a plot tree be dragged out as a text payload that drop targets turn
 * back into variables. dragStart cancels the drag while the plot factory reports read-only mode.
 * dragSetData reads the source tree's selection and keeps only variable rows of one kind, arrays
 * or scalars. It then writes an internal type token followed by the object ids. dragFinished does
 * nothing.
 */
package com.obbebex.tessy.views.plot.dnd.internal;

import com.obbebex.tessy.idb.api.plots.PlotParameter;
import com.obbebex.tessy.views.plot.dnd.DragDropIDs;
import com.obbebex.tessy.views.plot.helper.internal.PlotFactory;
import com.obbebex.tessy.views.plot.model.VariableObject;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * This class defines the text exchange, which has all the information we need
 *
 *
 */
public class VariablesDragSourceAdapter extends DragSourceAdapter {
    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.swt.dnd.DragSourceAdapter#dragStart(org.eclipse.swt.dnd.
     * DragSourceEvent)
     */
    @Override
    public void dragStart(DragSourceEvent event) {
        if (PlotFactory.getInstance().isReadOnly()) {
            // Setting doit to false makes SWT cancel the drag before any data is requested.
            event.doit = false;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.swt.dnd.DragSourceAdapter#dragSetData(org.eclipse.swt.dnd.
     * DragSourceEvent)
     */
    @Override
    public void dragSetData(DragSourceEvent event) {
        DragSource source = (DragSource) event.getSource();
        // The cast requires this adapter to be attached to a drag source whose control is an SWT
        // Tree.
        Tree t = (Tree) source.getControl();

        // get Selection
        TreeItem[] items = t.getSelection();
        List<PlotParameter> params = new LinkedList<>();

        boolean isScalar = true;
        // Stays false until the first variable row fixes which kind, array or scalar, is accepted.
        boolean validScalar = false;

        // the first selected variable decides whether only arrays or only scalars are taken
        for (int i = 0; i < items.length; i++) {
            Object data = items[i].getData();
            if (data instanceof VariableObject) {
                VariableObject var = (VariableObject) data;
                PlotParameter param = var.getPlotParameter();
                // Rows of the other kind are skipped: the selection [array a, scalar b, array c]
                // yields a and c with isScalar false.
                if (var.isArray() && !(validScalar && isScalar)) {
                    isScalar = false;
                    validScalar = true;
                    params.add(param);
                } else if (var.isScalar() && !(validScalar && !isScalar)) {
                    isScalar = true;
                    validScalar = true;
                    params.add(param);
                }
            }
        }
        // With no variable rows selected, event.data is left unset.
        if (params.size() == 0) {
            return;
        }
        // Scalars with ids 3 and 7 produce "Scalar.Internal#3#7".
        StringBuilder s = new StringBuilder(isScalar ? DragDropIDs.SCALAR_INTERNAL : DragDropIDs.ARRAY_INTERNAL);
        for (PlotParameter plotParameter : params) {
            s.append(DragDropIDs.SEPARATOR);
            s.append(plotParameter.getIFObject().getId());
        }

        event.data = s.toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.swt.dnd.DragSourceAdapter#dragFinished(org.eclipse.swt.dnd.
     * DragSourceEvent)
     */
    @Override
    public void dragFinished(DragSourceEvent event) {
        // unused
    }

}
