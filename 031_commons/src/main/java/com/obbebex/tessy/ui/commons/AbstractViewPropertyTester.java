/*
 * Base for expression property testers that decide enablement from the state of one view found by
 * id. Subclasses implement test, which PropertyTester declares abstract, and read the view through
 * getView, its viewer through getViewer, and the selection through getSelection or
 * getSelectedObject. The view is looked up in the active page of the active window on every call,
 * so each test follows the current workbench state. With no open view the selection is empty and
 * the single object is null.
 */
package com.obbebex.tessy.ui.commons;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public abstract class AbstractViewPropertyTester<T extends AbstractRefreshableView<V>,V extends StructuredViewer,I> extends PropertyTester
{
    private final String fId;

    /**
     * The id under which the view is registered; subclasses pass it once when they are
     * constructed.
     */
    protected AbstractViewPropertyTester (String id)
    {
        fId = id;
    }
    
    private AbstractViewPropertyTester ()
    {
        fId = null;
    }
    
    @SuppressWarnings("unchecked")
    protected final I getSelectedObject()
    {
        I result = null;
        
        List<I> selection = getSelection ();
        if( 1 == selection.size() )
        {
            result = selection.get(0);
        }
        return result;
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
     * Searches only the active page of the active window; a missing window or page gives null.
     */
    private final IViewPart findView ()
    {
        IWorkbenchWindow window = PlatformUI.getWorkbench ().getActiveWorkbenchWindow ();
        if( null != window )
        {
            IWorkbenchPage page = window.getActivePage ();
            if( null != page )
            {
                return page.findView( fId );
            }
        }
        return null;
    }
}
