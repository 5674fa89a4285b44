/*
 * Base for command handlers that act on one view, which they locate by id in the active page of
 * the active workbench window on every call. getView resolves the view, getViewer and getSelection
 * read from it, and the error and input helpers forward to the view's own dialog methods. Nothing
 * about the view is cached, so each call reflects the current window and page; with no active
 * window, page or open view, the lookups give null or an empty list. The plugin id is returned by
 * getPluginId and is used as the status plugin id in showNYIMessage.
 */
package com.obbebex.tessy.ui.commons;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public abstract class AbstractViewCommandHandler<T extends AbstractRefreshableView<V>,V extends StructuredViewer,I> extends AbstractHandler
{
    private final String fPluginId;
    private final String fViewId;
    
    /**
     * The view id must match the id the view is registered under, since findView looks the view up
     * by it.
     */
    protected AbstractViewCommandHandler (final String plugin_id, final String view_id)
    {
        fPluginId = plugin_id;
        fViewId = view_id;
    }
    
    private AbstractViewCommandHandler ()
    {
        fPluginId = null;
        fViewId = null;
    }
    
    @SuppressWarnings("unchecked")
    protected final List<I> getSelection()
    {
        List<I> result = new ArrayList<I>();
        T view = getView ();

        if( null != view )
        {
             ISelectionProvider provider = view.getSite().getSelectionProvider();
             if( null != provider )
             {
                 ISelection selection = provider.getSelection();
                 // Selections that are not structured are treated like an empty selection.
                 if ((false == selection.isEmpty ()) && (selection instanceof IStructuredSelection))
                 {
                     for( Iterator<?> i = ((IStructuredSelection) selection).iterator (); i.hasNext ();)
                     {
                         try
                         {
                             result.add( (I)i.next() );
                         }
                         catch( ClassCastException e )
                         {
                             // ignore it
                         }
                     }
                     return result;
                 }
             }
        }
        return result;
    }
    
    /**
     * Returns the element only when exactly one is selected; with none or with several selected
     * the result is null, e.g. two selected rows give null.
     */
    protected final I getSelectedItem()
    {
        List<I> selection = getSelection();
        if( null != selection && selection.size() == 1 )
        {
            return selection.get(0);
        }
        return null;
    }
    
    /** The selected item of the view's tree; views with more than one tree override it. */
    protected I getSelectedTreeItem()
    {
        return getSelectedItem();
    }
    
    protected final String getPluginId()
    {
        return fPluginId;
    }
    
    protected final String getViewId()
    {
        return fViewId;
    }
    
    /**
     * Returns null when the view is not open; getView is run a second time to fetch the viewer.
     */
    protected final V getViewer ()
    {
        T view = getView ();
        if( null != view)
        {
           return getView().getViewer();
        }        
        return null;
    }

    /**
     * These forwarders call getView without a null check, so they require the view to be open.
     */
    protected final void showError( String title, Throwable t )
    {
        getView ().showError( title, t );
    }
    
    protected final void showError( String title, MultiStatus status )
    {
        getView ().showError( title, status );
    }
    
    protected final String getInput( String title, String text, String value )
    {
        return getView ().getInput(title, text, value);
    }
    
    /**
     * Shows an error dialog with a fixed message under this handler's plugin id; the shell comes
     * from the viewer, so the view must be open.
     */
    protected final void showNYIMessage ()
    {
        Shell shell = getViewer ().getControl ().getShell ();
        Status status = new Status( IStatus.ERROR, fPluginId, "Command not yet implemented!" );
        ErrorDialog.openError( shell, "Command Execution error", null, status );
    }
    
    @SuppressWarnings("unchecked")
    protected final T getView ()
    {
        IViewPart part = findView ();
        if( null != part )
        {
            try
            {
                return (T)part;
            }
            catch ( ClassCastException e )
            {
                // ignore it
            }
        }
        return null;
    }

    /**
     * Searches only the active page of the active window, returning null when either is missing or
     * the view is not open there.
     */
    private final IViewPart findView ()
    {
        IWorkbenchWindow window = PlatformUI.getWorkbench ().getActiveWorkbenchWindow ();
        if( null != window )
        {
            IWorkbenchPage page = window.getActivePage ();
            if( null != page )
            {
                return page.findView( fViewId );
            }
        }
        return null;
    }
}
