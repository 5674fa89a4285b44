/*
 * Gives code outside command handlers the same view lookup and selection reading, keyed by one
 * view id. getView finds the view in the active page of the active window, getViewer reads its
 * viewer, and getSelection copies the elements of its structured selection. Every call resolves
 * the view anew and nothing is cached. A closed view or a missing window or page yields null from
 * getView and getViewer and an empty list from getSelection.
 */
package com.obbebex.tessy.ui.commons;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class AbstractViewHelper<T extends AbstractRefreshableView<V>,V extends StructuredViewer,I>
{
    /**
     * View id handed to IWorkbenchPage.findView on each lookup.
     */
    private final String fId;
    
    public AbstractViewHelper (String id)
    {
        fId = id;
    }
    
    private AbstractViewHelper ()
    {
        fId = null;
    }
    
    @SuppressWarnings("unchecked")
    protected final List<I> getSelection ()
    {
        List<I> result = new ArrayList<I>();
        T view = getView ();

        if( null != view )
        {
            ISelectionProvider provider = view.getSite ().getSelectionProvider ();
            if( null != provider )
            {
                ISelection selection = provider.getSelection ();
                // Only a non-empty structured selection is copied; any other kind leaves the list
                // empty.
                if( (false == selection.isEmpty ()) && (selection instanceof IStructuredSelection) )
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
    
    protected final V getViewer ()
    {
        T view = getView ();
        if( null != view)
        {
           return getView().getViewer();
        }        
        return null;
    }
    
    @SuppressWarnings("unchecked")
    protected final T getView ()
    {
        IViewPart part = findView();
        if( null != part )
        {
            try
            {
                return (T) part;
            }
            catch( ClassCastException e )
            {
                // ignore it
            }
        }
        return null;
    }

    /**
     * Looks only in the active page of the active window and returns null if either is missing.
     */
    private final IViewPart findView ()
    {
        IWorkbenchWindow window = PlatformUI.getWorkbench ().getActiveWorkbenchWindow ();
        if( null != window )
        {
            IWorkbenchPage page = window.getActivePage ();
            if( null != page )
            {
                return page.findView(fId);
            }
        }
        return null;
    }
}
