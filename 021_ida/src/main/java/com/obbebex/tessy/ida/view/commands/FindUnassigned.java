/*
 * Handles the find-unassigned command for the active compare view: it flattens the items of both
 * trees into one depth-first list, with the current tree's items first. It rotates that list to
 * begin at the selected or marked item, reverses it for a backward search, and moves the start
 * item to the end. A busy-cursor runnable then scans the list for the first item in a warning
 * assign state. It selects that item in the tree that matches its isNew flag, or reports that none
 * was found. The flattened list is cached in the instance fields, and subclasses pick the
 * direction through isReverseDirection.
 */
package com.obbebex.tessy.ida.view.commands;

import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.ida.view.CompareView;
import com.obbebex.tessy.ida.view.IDATreeViewer;
import com.obbebex.tessy.ida.view.IDAViewerComparator;
import com.obbebex.tessy.ida.view.Observer;
import com.obbebex.tessy.ida.view.model.IDAAssignState;
import com.obbebex.tessy.ida.view.model.IDARootItem;
import com.obbebex.tessy.ida.view.model.IDATreeItem;
import com.obbebex.tessy.model.service.Services;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Find next/previous unassigned object.
 */
public abstract class FindUnassigned extends	AbstractIDAViewCommandHandler {

	/**
	 * Sorts only the direct children of each root item, and only when the "interface.sort"
	 * preference is true; deeper levels keep their getChildren order.
	 */
	private final Comparator<IDATreeItem> comparator = new IDAViewerComparator();

    /**
     * Cache key for the flattened item list; it is rebuilt only when the pair of trees, their
     * roles or their inputs change, so later changes to content under the same input are not
     * picked up.
     */
    private IDATreeViewer lastFirstTree = null;
    private IDATreeViewer lastSecondTree = null;
    private Object lastFirstInput = null;
    private Object lastSecondInput = null;
    /**
     * Private copy of the flattened list; each call works on a further copy, so rotating and
     * reversing never alter the cache.
     */
    private List< IDATreeItem > lastTreeObjects = null;
	
    @Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
        // find active compare view
        final CompareView view = Observer.findActiveCompareView();
        if( view == null )
            // kein view aktiv
            return null;
        
        // The tree that is currently active goes first, so its items lead the flat list and its
        // selection is the starting point.
        final IDATreeViewer newTree = view.getViewer().newTree;
        final IDATreeViewer oldTree = view.getViewer().oldTree;
        
        final IDATreeViewer firstTree;
        final IDATreeViewer secondTree;
        // which is the current tree ?
        if( view.getViewer().getCurrentTree() == newTree ) {
        	firstTree  = newTree;
        	secondTree = oldTree;
        } else {
        	firstTree  = oldTree;
        	secondTree = newTree;
        }
        
        // trees
        final List< IDATreeItem > treeObjects;
        final Object input1 = firstTree.getInput();
        final Object input2 = secondTree.getInput();
        // Compared by reference, so an equal but different input object also forces a rescan; on
        // the first call the null fields differ from the real trees.
        if( (lastFirstTree != firstTree) || (lastSecondTree != secondTree)
                || (lastFirstInput != input1) || (lastSecondInput != input2) ) {
            // Returns without touching the cache, so the next call checks the inputs again.
            if( !(input1 instanceof IDARootItem) || !(input2 instanceof IDARootItem) ) {
                // invalid trees
                return null;
            }
            // scan trees
            treeObjects = new ArrayList<IDATreeItem>();
            // get tree items
            final List< IDATreeItem > treeObjectQueue = new ArrayList< IDATreeItem >();
            treeObjectQueue.add( (IDARootItem)input1 );
            treeObjectQueue.add( (IDARootItem)input2 );
            
            // Children are inserted at the front of the queue, which gives a pre-order walk: root
            // R with children B and C, where B has child D, yields B, D, C. All of input1 is
            // finished before input2, and roots themselves are never stored.
            while( !treeObjectQueue.isEmpty() ) {
                final IDATreeItem item = treeObjectQueue.remove( 0 );
                // root item?
                final boolean isroot = (item instanceof IDARootItem);
                if( !isroot ) {
                    // store item
                    treeObjects.add( item );
                }
                if( item.hasChildren() ) {
                    final List<IDATreeItem> children = Arrays.asList( item.getChildren() );
                    if(  isroot && Services.require( PreferenceService.class ).getBoolean( "interface.sort" ) )
                        // root item: sort children
                        Collections.sort( children, comparator  );
                    // add children at the begin of the list
                    treeObjectQueue.addAll( 0, children );
                }
            }

            // remember
            lastFirstTree  = firstTree;
            lastSecondTree = secondTree;
            lastFirstInput  = input1;
            lastSecondInput = input2;
            // Stored as a copy so that later changes to treeObjects in this call do not leak into
            // the cache.
            lastTreeObjects = new ArrayList< IDATreeItem >( treeObjects );
        } else {
            // use a copy of the last cached tree objects
            treeObjects = new ArrayList< IDATreeItem >( lastTreeObjects );
        }
            
        // Both trees hold only roots, so there is nothing to search.
        if( treeObjects.isEmpty() )
            return null;
        
        // get selected object
        IDATreeItem selectedObject = (IDATreeItem)((ITreeSelection)firstTree.getSelection()).
        	getFirstElement();
        // With an empty selection, getFirstElement gives null, so the marked item set by an
        // earlier search becomes the start.
        if( selectedObject == null)
        	selectedObject = firstTree.getMarkedTreeObject();
        
        // search for index of selected object
        final int index = selectedObject == null ? (-1) : treeObjects.indexOf( selectedObject );
        // Rotation example: for [a,b,c,d,e] with c selected at index 2, the tail [c,d,e] is taken
        // out and put in front, giving [c,d,e,a,b].
        if( index != (-1) ) {
            // move the selected object and all following objects to the front of the list
            final List< IDATreeItem> treeObjectsAfterSelected = 
                new ArrayList< IDATreeItem >( treeObjects.subList( index, treeObjects.size() ) );
            treeObjects.removeAll( treeObjectsAfterSelected );
            treeObjects.addAll( 0, treeObjectsAfterSelected );
        }
        
        // Continuing the example, reversing gives [b,a,e,d,c], so a backward search begins with
        // the item just before c and wraps around.
        if( isReverseDirection() ) {
            // reverse order of queue before selection the first
            Collections.reverse( treeObjects );
        }
        
        // A forward search turns [c,d,e,a,b] into [d,e,a,b,c]. In either direction the start item
        // is checked last, so it is found only if no other item qualifies. A start item that is
        // not in the list is still appended.
        if( selectedObject != null ) {
        	// remove selected object from queue if its found
        	treeObjects.remove( selectedObject );
        	// add selected object at the end of the list
        	treeObjects.add( selectedObject );
        }
        
        final IRunnableWithProgress runnable = new IRunnableWithProgress() {
			
			@Override
			public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		        // One work unit per list entry; worked is called for each entry that does not
		        // match.
		        monitor.beginTask("Searching For unassigned Object...",treeObjects.size());
		        
		        try {
			        // select first unassigned element
			        for( final IDATreeItem item : treeObjects ) {
			            if( monitor.isCanceled() )
			            	// abort
			        		return;
			            
			            final IDAAssignState state = item.getAssignState();
			            // Only these two warning states count as unassigned; any other state is
			            // skipped.
			            if ((state == IDAAssignState.INCOMPLETE_WARN) || (state == IDAAssignState.NOT_ASSIGNED_WARN)) {
			                // ok, select the new item
			                selectElement( item, item.isNew() ? newTree : oldTree );
			                // Returning here still runs the finally block and skips the not-found
			                // dialog.
			                return;
			            }
			            monitor.worked( 1 );
			        }
		        } finally {
		        	// cleanup
			        monitor.done();
		        }
		    	
		    	// Reached only when the loop finishes without a match; cancellation returns
		    	// earlier, so no dialog is shown. The runnable is run by busyCursorWhile, so UI
		    	// work is posted to the display thread.
		    	PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
		    		public void run() {
		    			MessageDialog.openInformation( HandlerUtil.getActiveShell(event),
		    							               "Find Uassigned Object", 
		    										   "No unassigned object found.");
		    		}
		    	});
			}

			// Focuses, reveals, selects and marks the item; the mark is what the next search falls
			// back to when the selection is empty.
			private void selectElement(final IDATreeItem treeItem, final IDATreeViewer tree) {
		    	PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
		    		public void run() {
		                tree.getTree().setFocus();
		                tree.reveal( treeItem );
		                tree.setSelection(new StructuredSelection( treeItem ) );
		                tree.setMarked(treeItem);
		    		}
		    	});
			}
		};
		
		try {
		    // Runs the search with a busy cursor and shows a progress dialog if it takes long;
		    // exceptions are only printed.
		    PlatformUI.getWorkbench().getProgressService().busyCursorWhile(runnable);
		} catch (final InvocationTargetException e) {
			e.printStackTrace();
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
		
        return null;
	}	

	
    /**
     * True makes the search walk backwards from the start item.
     */
    protected abstract boolean isReverseDirection();
}
