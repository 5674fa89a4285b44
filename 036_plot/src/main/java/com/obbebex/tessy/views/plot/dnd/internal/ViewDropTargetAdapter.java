package com.obbebex.tessy.views.plot.dnd.internal;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.views.plot.dialogs.NewPlotDialog;
import com.obbebex.tessy.views.plot.dnd.DragDropIDs;
import com.obbebex.tessy.views.plot.helper.internal.PlotFactory;
import com.obbebex.tessy.views.plot.helper.internal.SaveHelper;
import com.obbebex.tessy.views.plot.model.TreeRoot;
import com.obbebex.tessy.views.plot.viewer.api.IRefreshable;
import com.obbebex.tessy.views.plot.viewer.api.IViewModelInputProvider;

import java.util.Map;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Display;

/**
 * Drop target of the view: creates a new plot for the dropped variables.
 *
 */
public class ViewDropTargetAdapter extends DropTargetAdapter
{
    /** The view model input provider. */
    private IViewModelInputProvider viewModelInputProvider;
    /** The plot selection provider. */
    private ISelectionProvider plotSelectionProvider;
    /** The plot viewer. */
    private IRefreshable plotViewer;

    /**
     * Instantiates a new view drop target adapter.
     * 
     * @param viewModelInputProvider
     *            the view model input provider
     * @param plotSelectionProvider
     *            the plot selection provider
     * @param plotViewer
     *            a plot viewer to refresh on adding a new plot
     */
    public ViewDropTargetAdapter( IViewModelInputProvider viewModelInputProvider, ISelectionProvider plotSelectionProvider, IRefreshable plotViewer )
    {
        this.viewModelInputProvider = viewModelInputProvider;
        this.plotSelectionProvider = plotSelectionProvider;
        this.plotViewer = plotViewer;
    }

    /**
     * Drop event triggered. Handle the data by adding a new plot to the root
     * container
     *
     * @param event
     *            the event
     */
    @Override
    public void drop( DropTargetEvent event )
    {
        if ( PlotFactory.getInstance().isReadOnly() ) {
            return;
        }

        String paramString = event.data.toString();

        // 1. create variable to passing map from dnd string
        Map<IFObject, IFPass> variables = VariablesStringParser.getVariablesFromString( paramString,
            DragDropIDs.ARRAY, DragDropIDs.SCALAR );

        // only add an item if we have variables in the list
        if ( variables == null || variables.size() == 0 ) {
            return;
        }
        TreeRoot rootContainer = viewModelInputProvider.getInput( false );

        NewPlotDialog dialog = new NewPlotDialog( Display.getCurrent().getActiveShell(), rootContainer, variables );
        int retval = dialog.open();
        // The modified flag is set only when a plot was really created.
        if ( retval == Window.OK ) {
            // Add plot object to UI (tree table)
            plotViewer.refresh();
            plotSelectionProvider.setSelection( new StructuredSelection( dialog.getPlotObject() ) );

            SaveHelper.getInstance().setModified( rootContainer );
        }
    }
}
