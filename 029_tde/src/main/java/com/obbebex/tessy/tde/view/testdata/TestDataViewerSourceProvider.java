/*
 * Publishes the first element selected in a TestdataView's viewer as the workbench source variable
 * ACTIVE_OBJECT, so that expressions using that name can react to the selection. The map of values
 * is created in initialize, which also registers this object as a part listener, so initialize
 * must run before any part or selection event arrives. Opening a TestdataView attaches this object
 * as a selection listener on its viewer, and closing the view detaches it. Activating the view, or
 * bringing it to the top, republishes the stored value. Every change is stored in fValues before
 * listeners are told, so getCurrentState reports the latest value.
 */
package com.obbebex.tessy.tde.view.testdata;

import com.obbebex.tessy.tde.commands.TestDataViewHelper;

import com.obbebex.ui.commons.UI;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.services.IServiceLocator;

public class TestDataViewerSourceProvider extends AbstractSourceProvider
  implements IPartListener, ISelectionChangedListener {

    /**
     * The only source name this provider declares; its value is either NONE or the first selected
     * element.
     */
    private static final String ACTIVE_OBJECT = "com.obbebex.tessy.views.testdata.active_object";
    private static final String TREE = "Tree";
    private static final String HEADER = "Header";
    private static final String CELL = "Cell";

    private static final String NONE = "None";

    /**
     * Null until initialize runs, so a part or selection event arriving earlier would throw in
     * fireSourceChanged.
     */
    Map<String, Object> fValues;


    public TestDataViewerSourceProvider()
    {
    }


    @Override
    public void dispose() {
    }

    @Override
    public Map getCurrentState() {
        return fValues;
    }

    @Override
    public String[] getProvidedSourceNames() {
        return new String[] { ACTIVE_OBJECT };
    }
    

    /**
     * Stores the value first, so a listener that calls getCurrentState during the notification
     * already sees it.
     */
    private void fireSourceChanged(String name, Object value ) {
        fValues.put( name, value );
        super.fireSourceChanged( ISources.ACTIVE_PART_ID, name, value );
    }

    @Override
    public void partOpened( IWorkbenchPart part ) {
        if( part instanceof TestdataView ) {
            handlePartOpened( (TestdataView)part );
        }
    }

    @Override public void partDeactivated(IWorkbenchPart part) {
    }
    
    @Override
    public void partClosed( IWorkbenchPart part ) {
        if( part instanceof TestdataView ) {
            handlePartClosed( (TestdataView)part );
        }
        
    }

    @Override
    public void partBroughtToTop( IWorkbenchPart part ) {
        // Handled like activation, so the current value is announced again.
        partActivated( part );
    }

    @Override
    public void partActivated( IWorkbenchPart part) {
        if( part instanceof TestdataView ) {
            // Republishes the stored selection when the view gains focus, so listeners re-evaluate
            // without a new selection; a missing value is sent as NONE.
            Object active = fValues.get( ACTIVE_OBJECT );
            fireSourceChanged(ACTIVE_OBJECT, active == null ? NONE : active);
            System.out.println("TestdataView activated");
        } 
    }

    private void handlePartOpened( TestdataView view ) {
        try {
            // Any failure, for example from getViewer, is only printed; the view then never
            // updates the source.
            view.getViewer().addSelectionChangedListener( this );
        }
        catch( Throwable t ) {
            t.printStackTrace();
        }
    }
    
    private void handlePartClosed( TestdataView view ) {
        try {
            view.getViewer().removeSelectionChangedListener( this );
        }
        catch( Throwable t ) {
            t.printStackTrace();
        }
    }
    
    @Override
    public void initialize(IServiceLocator locator) {
        fValues = new HashMap<>();
        fValues.put(ACTIVE_OBJECT, NONE);

        // Registration goes through the helper's window callback, so this listener covers only the
        // windows the helper passes in.
        TestDataViewHelper.onWorkbenchWindow(window -> window.getPartService().addPartListener(this));
    }
    
    @Override
    public void selectionChanged( SelectionChangedEvent event ) {
        ISelection selection = event.getSelection();
        if( selection instanceof IStructuredSelection ) {
            handleSelectionChanged( (IStructuredSelection)selection );
        }
        else {
            // A selection that is not structured clears the source to NONE.
            this.fireSourceChanged(ACTIVE_OBJECT, NONE);
        }
    }

    private void handleSelectionChanged( IStructuredSelection selection ) {
        // Only the first element counts: a selection [a, b] publishes a, and an empty selection
        // yields null, which is published as NONE.
        Object object = selection.getFirstElement();
        if( object == null ) {
            System.out.printf("TestDataViewerSourceProvider.handleSelectionChanged(null)\n");
            this.fireSourceChanged(ACTIVE_OBJECT, NONE);
        }
        else {
        	System.out.printf("TestDataViewerSourceProvider.handleSelectionChanged(%s)\n", object.toString() );
            // The selected element itself is stored and published.
            this.fireSourceChanged(ACTIVE_OBJECT, object);
        }
    }

}
