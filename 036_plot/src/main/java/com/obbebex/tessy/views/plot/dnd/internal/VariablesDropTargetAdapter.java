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

/**
 * Drop target for variables: adds them to the selected plot or creates a new
 * plot for them.
 *
 */
public class VariablesDropTargetAdapter extends DropTargetAdapter {
    /** The view model input provider. */
    private IViewModelInputProvider viewModelInputProvider;
    /** The plot selection provider. */
    private ISelectionProvider plotSelectionProvider;
    /** The plot viewer. */
    private IRefreshable plotViewer;


    /**
     * Instantiates a new variables drop target adapter.
     * 
     * @param viewModelInputProvider
     *            the view model input provider
     * @param plotSelectionProvider
     *            the plot selection provider
     * @param plotViewer
     *            the plot viewer to refresh when a new Plot is added
     */
    public VariablesDropTargetAdapter(IViewModelInputProvider viewModelInputProvider, ISelectionProvider plotSelectionProvider, IRefreshable plotViewer) {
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
        if (PlotFactory.getInstance().isReadOnly()) {
            return;
        }

        // Only the public ids are accepted here, so internal plot-table drags produce no variables
        // on this target.
        String paramString = event.data.toString();
        boolean isScalar = VariablesStringParser.isScalar(paramString);
        Map<IFObject, IFPass> newParameters = VariablesStringParser.getVariablesFromString(paramString, DragDropIDs.ARRAY, DragDropIDs.SCALAR);

        // only add an item if we have variables in the list
        if (newParameters == null || newParameters.size() == 0) {
            return;
        }

        TreeRoot rootContainer = viewModelInputProvider.getInput(false);

        // Variables go into the selected plot rather than the one under the cursor; a new plot is
        // offered only when none is selected.
        PlotObject targetPlot = SelectionHelper.getSelectedPlot(plotSelectionProvider);
        if (targetPlot == null) {
            NewPlotDialog dialog = new NewPlotDialog(Display.getCurrent().getActiveShell(), rootContainer, newParameters);
            int retval = dialog.open();

            if (retval == Window.OK) {
                plotViewer.refresh();
                plotSelectionProvider.setSelection(new StructuredSelection(dialog.getPlotObject()));
            }
        }
        else {
            PlotMode mode = targetPlot.getPlot().getMode();
            // Same rule as the error branch: scalars go into non-array plots and arrays only into
            // array plots.
            if ((!isScalar || mode != PlotMode.ARRAY_PLOT) && (isScalar || mode == PlotMode.ARRAY_PLOT)) {
                for (Entry<IFObject, IFPass> objectToPassingEntry : newParameters.entrySet()) {
                    IFObject ifObject = objectToPassingEntry.getKey();
                    IFPass ifPass = objectToPassingEntry.getValue();

                    Plot plot = targetPlot.getPlot();
                    PlotParameter param = PlotHelper.createOrUpdateParameter(plot, ifObject, ifPass);
                    if (param != null) {
                        new VariableObject(targetPlot, param);
                    }
                }
                targetPlot.setDataValid(false);
                plotSelectionProvider.setSelection(new StructuredSelection(targetPlot));

            }
            else {
                MessageDialog.openError(Display.getCurrent().getActiveShell(), "Incompatible variable", "Cannot add variable of type " + (isScalar ? DragDropIDs.SCALAR : DragDropIDs.ARRAY)
                        + " to Plot with mode " + mode.name());
            }
        }
        // Marks the model modified even after a cancelled dialog or an incompatibility error,
        // unlike ViewDropTargetAdapter.
        SaveHelper.getInstance().setModified(rootContainer);
    }
}
