/*
 * Base for workbench views built around a JFace structured viewer that subclasses supply through
 * getViewer; the helper methods reach the shell and display through that viewer's control. Error
 * display runs on the UI thread through syncExec, so it can be called from other threads. The
 * question and input dialogs open directly on the calling thread. The view also contributes a
 * tabbed property sheet: getAdapter creates the page on first request and caches it in fSheetPage,
 * refreshProperties refreshes that cached page, and getContributorId ties the page to the view's
 * site id.
 */
package com.obbebex.tessy.ui.commons;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public abstract class AbstractRefreshableView<V extends StructuredViewer> extends ViewPart implements ITabbedPropertySheetPageContributor
{
    /**
     * Stays null until the workbench first asks getAdapter for a property sheet, then is reused
     * for every later request; refreshProperties checks it for that reason.
     */
    protected TabbedPropertySheetPage fSheetPage;

    /**
     * Subclasses return their viewer; the dialog helpers and getAdapter dereference it, so it must
     * exist whenever they are called.
     */
    public abstract V getViewer ();
    
    /**
     * Wraps the throwable in a one-child MultiStatus so the dialog lists its message as a detail;
     * syncExec makes the caller wait until the modal dialog has been closed.
     */
    protected void showError( final String title, Throwable t )
    {
        final Control control = getViewer().getControl();
        final MultiStatus status = new MultiStatus("todo", 1, "Error during processing", null);
        status.add (new Status(IStatus.INFO, "todo", 1, t.getMessage(), t));
        
        control.getDisplay().syncExec(new Runnable()
        {
            @Override
            public void run()
            {
                ErrorDialog.openError( control.getShell(), title, "Following errors occured", status );

            }
        });
    }
    
    /**
     * Same as the throwable variant, but shows a status the caller built, for example one
     * collecting several failures.
     */
    public void showError( final String title, final MultiStatus status )
    {
        final Control control = getViewer().getControl();
        
        control.getDisplay().syncExec(new Runnable()
        {
            @Override
            public void run()
            {
                ErrorDialog.openError( control.getShell(), title, "Following errors occured", status );

            }
        });
    }
    
    /**
     * Returns true only when Yes, the button at index 0, is pressed; any other result, including
     * closing the dialog, counts as No.
     */
    public boolean querySaveChanges( String text )
    {
        MessageDialog dlg = new MessageDialog(getSite().getShell(), "Save Changes", null, text, MessageDialog.QUESTION, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 0);
        return 0 == dlg.open();
    }

    /**
     * Returns the trimmed text on OK; Cancel and blank input both give null, e.g. "  abc " gives
     * "abc" and "   " gives null.
     */
    public String getInput( String title, String text, String value )
    {
        String result = null;
        InputDialog dialog = new InputDialog(getViewer().getControl().getShell(), title, text, value, null);
        if( InputDialog.OK == dialog.open() )
        {
            result = dialog.getValue().trim();
            result = (0 == result.length()) ? null : result;
        }
        return result;
    }
    
    /**
     * Does nothing until the property sheet page has been created by getAdapter.
     */
    public void refreshProperties ()
    {
        if( null != fSheetPage )
        {
            fSheetPage.refresh ();
        }
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Object getAdapter( Class adapter )
    {
        // if we are looking for the property sheet adapter return our own
        // implementation
        if (adapter == IPropertySheetPage.class)
        {
            if (fSheetPage == null)
            {
                // Passing this view makes it the contributor, so the page's tabs are chosen by
                // getContributorId.
                fSheetPage = new TabbedPropertySheetPage( this );
            }
            return fSheetPage;
        }
        // the viewer, for those who ask the view for it (its selection provider may wrap it)
        if (adapter.isInstance(getViewer()))
        {
            return getViewer();
        }
        // otherwise default behavior
        return super.getAdapter( adapter );

    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor#getContributorId()
     */
    public String getContributorId()
    {
        // Tabbed property contributions must be registered under the view's own id for the page to
        // find them.
        return getSite().getId();
    }

    /**
     * Does nothing.
     */
    public void setDirty( boolean isDirty )
    {
    }
    
    /**
     * Enables or disables the whole toolbar control at once; the cast requires the view's toolbar
     * manager to be a ToolBarManager.
     */
    protected void setToolbarEnabled( boolean enabled )
    {
        ToolBarManager toolBarManager = (ToolBarManager) getViewSite().getActionBars().getToolBarManager();
        Control control = (toolBarManager == null) ? null : toolBarManager.getControl();
        // Skips silently when the toolbar has no control yet or it has been disposed.
        if( null != control && false == control.isDisposed() )
        {
        	control.setEnabled( enabled );
        }
    }
}
