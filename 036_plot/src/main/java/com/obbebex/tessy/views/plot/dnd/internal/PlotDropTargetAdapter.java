package com.obbebex.tessy.views.plot.dnd.internal;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.plots.Plot;
import com.obbebex.tessy.idb.api.plots.PlotMode;
import com.obbebex.tessy.idb.api.plots.PlotParameter;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.views.plot.dialogs.NewPlotDialog;
import com.obbebex.tessy.views.plot.dnd.DragDropIDs;
import com.obbebex.tessy.views.plot.helper.internal.PlotFactory;
import com.obbebex.tessy.views.plot.helper.internal.PlotHelper;
import com.obbebex.tessy.views.plot.helper.internal.SaveHelper;
import com.obbebex.tessy.views.plot.helper.internal.SelectionHelper;
import com.obbebex.tessy.views.plot.model.PlotObject;
import com.obbebex.tessy.views.plot.model.TreeRoot;
import com.obbebex.tessy.views.plot.model.VariableObject;
import com.obbebex.tessy.views.plot.viewer.api.IRefreshable;
import com.obbebex.tessy.views.plot.viewer.api.IViewModelInputProvider;

import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;

/**
 * Drop target of the plot table: adds dropped variables to the plot under the
 * cursor or creates a new plot for them.
 *
 */
public class PlotDropTargetAdapter extends DropTargetAdapter{

    /** The view model input provider. */
    private IViewModelInputProvider viewModelInputProvider;
    /** The plot selection provider. */
    private ISelectionProvider plotSelectionProvider;
    /** The plot viewer. */
    private IRefreshable plotViewer;


    /**
     * Instantiates a new plot drop target adapter.
     *
     * @param viewModelInputProvider
     *            the view input provider which provides the tree root
     * @param plotSelectionProvider
     *            the selection provider of the plot table
     * @param plotViewer
     *            a plot viewer which can be refreshed on plots added/removed
     */
    public PlotDropTargetAdapter(IViewModelInputProvider viewModelInputProvider, ISelectionProvider plotSelectionProvider, IRefreshable plotViewer) {
        this.viewModelInputProvider = viewModelInputProvider;
        this.plotSelectionProvider = plotSelectionProvider;
        this.plotViewer = plotViewer;
    }

    /**
     * Drop event triggered. Handle the data by adding the variables to a plot
     * of the root container
     *
     * @param event
     *            the event
     */
    @Override
    public void drop(DropTargetEvent event) {
        Item targetItem;
        PlotObject targetPlot, oldPlot;


        // Nothing may change in read-only mode, so the drop is ignored before the string is
        // parsed.
        if (PlotFactory.getInstance().isReadOnly()) {
            return;
        }

        // isScalar and isInternal are taken from the raw string before parsing, so a TDE string
        // always counts as external.
        String paramString = event.data.toString();
        boolean isScalar = VariablesStringParser.isScalar(paramString);
        boolean isInternal = VariablesStringParser.isInternal(paramString);
        Map<IFObject, IFPass> newParameters = VariablesStringParser.getVariablesFromString(paramString, DragDropIDs.ARRAY, DragDropIDs.SCALAR, DragDropIDs.ARRAY_INTERNAL, DragDropIDs.SCALAR_INTERNAL);
        // only add an item if we have variables in the list
        if (newParameters == null || newParameters.size() == 0) {
            return;
        }
        TreeRoot rootContainer = viewModelInputProvider.getInput(false);


        // event.item is the tree item under the cursor, which is null when the drop lands on empty
        // space.
        targetItem = (Item) event.item;
        // The selection still points to the plot the drag started from, so it is kept as the
        // source for an internal move.
        oldPlot = SelectionHelper.getSelectedPlot(plotSelectionProvider);
        targetPlot = targetItem == null ? null : (PlotObject) targetItem.getData();
        if (targetPlot != null) {
            // Moving variables onto the plot they came from would add them and then remove them
            // again below, so this is skipped.
            if (isInternal && (targetPlot == oldPlot)) {
                return;
            }
            PlotMode mode = targetPlot.getPlot().getMode();
            // Scalars only go into non-array plots and arrays only into array plots; a mismatch
            // shows an error and changes nothing.
            if ((isScalar && mode == PlotMode.ARRAY_PLOT) || (!isScalar && mode != PlotMode.ARRAY_PLOT)) {
                MessageDialog.openError(Display.getCurrent().getActiveShell(), "Incompatible variable", "Cannot add variable of type " + (isScalar ? DragDropIDs.SCALAR : DragDropIDs.ARRAY)
                        + " to Plot with mode " + mode.name());
                return;
            }
            for (Entry<IFObject, IFPass> objectToPassingEntry : newParameters.entrySet()) {
                IFObject ifObject = objectToPassingEntry.getKey();
                IFPass ifPass = objectToPassingEntry.getValue();

                Plot plot = targetPlot.getPlot();
                PlotParameter param = PlotHelper.createOrUpdateParameter(plot, ifObject, ifPass);
                // A null parameter is not given a tree node, so the view only shows parameters
                // that the plot holds.
                if (param != null) {
                    new VariableObject(targetPlot, param);
                }
            }
            // The plot data no longer matches its parameters and must be recomputed.
            targetPlot.setDataValid(false);
            plotViewer.refresh();
            plotSelectionProvider.setSelection(new StructuredSelection(targetPlot));
        }
        else {
            // Open new plot dialog.
            NewPlotDialog dialog = new NewPlotDialog(Display.getCurrent().getActiveShell(), rootContainer, newParameters);
            // Cancelling the dialog returns before the removal step, so an internal drag to empty
            // space leaves the source plot unchanged.
            int retval = dialog.open();
            if (retval != Window.OK) {
                return;
            }

            // Add plot object to UI (tree table)
            plotViewer.refresh();
            plotSelectionProvider.setSelection(new StructuredSelection(dialog.getPlotObject()));
        }
        // variables moved within the plot table are removed from the previously selected plot
        if (isInternal && (oldPlot != null)) {
            for (Entry<IFObject, IFPass> objectToPassingEntry : newParameters.entrySet()) {
                IFObject var = objectToPassingEntry.getKey();
                PlotParameter parameter = oldPlot.getPlot().findParameter(var, null, null, null);
                // Variables missing from the source plot are skipped instead of failing the whole
                // move.
                if (parameter == null) {
                    continue;
                }
                VariableObject varObject = (VariableObject) oldPlot.find(parameter);
                if (varObject == null) {
                    continue;
                }
                // The parameter is removed from the model and its node from the tree together,
                // keeping the two in step.
                oldPlot.getPlot().removeParameter(parameter);
                oldPlot.removeChild(varObject);
            }
            plotViewer.refresh();
        }
        SaveHelper.getInstance().setModified(rootContainer);
    }
}
