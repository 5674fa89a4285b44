/*
 * Base handler for commands in the test data matrix view. execute reads the active element and
 * calls one overridable hook for a header column, a cell or a tree object. Subclasses implement
 * these hooks and can use processHeader, processCell or processTree, which collect objects and
 * providers and pass them to a TestdataRunnable. Undo steps from addUndoOperation go into one
 * composed operation per execution, which is then added to the "tde-view" history and followed by
 * a viewer refresh. An error stored by runWithProgress is shown in a dialog instead.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.cte.api.CteTestdataProvider;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tde.commands.AbstractViewCommandHandler;
import com.obbebex.tessy.tde.view.testdata.MatrixViewer;
import com.obbebex.tessy.tde.view.testdata.commands.operations.AbstractTestdataOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.ComposedTestdataOperation;
import com.obbebex.tessy.tde.view.testdata.model.TreeObject;
import com.obbebex.tessy.ui.undo.api.TessyOperationService;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.commons.view.ITEFilteredTree;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.PlatformUI;

public abstract class TestdataViewCommandHandler extends AbstractViewCommandHandler
{
    /**
     * Composed undo operation for the current execution, replaced by createOperation in each
     * execute; while it is null, addUndoOperation drops every step.
     */
    private ComposedTestdataOperation operation;
    /**
     * Error from the last runWithProgress call; reset at the start of execute and checked once the
     * hook has returned.
     */
    private Throwable                 throwable;
    
    /**
     * Undo step limit: a composed operation with more steps is not added to the history, and the
     * "tde-view" history is cleared instead.
     */
    private static int MAX_OPERATION_COUNT = 10000;

    @Override
    public final Object execute(ExecutionEvent event) throws ExecutionException
    {
        // Without an active element nothing runs, not even beforeExecute or afterExecute.
        Object activeObject = getTestdataViewer().getActiveElement();
        throwable = null;

        if (activeObject != null)
        {
            // Returning here happens before createOperation, so the operation field still holds
            // the previous execution's value.
            if (!beforeExecute(event))
            { return null; }

            TreeObject tree_object = super.getSelectedTreeObject();
            TDBObject tdbObject = super.getSelectedObject();
            // The provider can also be a test object rather than a TDBTestdataProvider;
            // testdata_provider then stays null and handleHeader or handleCell receive null.
            Object object = super.getTestdataProvider();
            TDBTestdataProvider testdata_provider = null;
            if (object instanceof TDBTestdataProvider)
            {
                testdata_provider = (TDBTestdataProvider) object;
            }
            operation = createOperation();

            // At most one hook runs; an active element of any other type runs none, but the error
            // check and afterExecute below still happen.
            if (activeObject instanceof TreeColumn)
            {
                // process header element
                handleHeader(testdata_provider);
            }
            else if (activeObject instanceof ViewerCell)
            {
                // process only cell
                handleCell(testdata_provider, tdbObject);
            }
            else if(activeObject instanceof TreeObject)
            {
                // process object and its subobjects
                handleTree(tree_object.getObject());
            }
            
            if (this.throwable != null)
            {
                IStatus status =
                    new Status(IStatus.ERROR, "com.obbebex.ui.commons", throwable.getMessage());

                String label = operation != null ? operation.getLabel() : getClass().getSimpleName();
                String message = String.format("Error while executing '%s' operation:", label);
                ErrorDialog.openError(Display.getCurrent().getActiveShell(), label, message,
                    status);
                // On error the collected undo steps are neither added nor refreshed, and
                // afterExecute is skipped.
                return null;
            }
            else
            {
                if (operation != null && !operation.isEmpty())
                {
                    // For example, 10001 recorded steps clear the history, so this change and all
                    // earlier "tde-view" undo steps are lost; 10000 steps are still added.
                    if (operation.getOperationCount() > MAX_OPERATION_COUNT)
                    {
                        Services.require(TessyOperationService.class).clearHistory(new String[] {"tde-view"});
                    }
                    else
                    {
                        Services.require(TessyOperationService.class).add(operation, new String[] {"tde-view"});
                    }
                    // The view is refreshed only when at least one undo step was recorded.
                    refresh();
                }
            }
            this.afterExecute(event);
        }
        return null;
    }

    protected final void runWithProgress(IRunnableWithProgress runnable, boolean cancelable)
    {
        try
        {
            ProgressMonitorDialog progress_monitor = new ProgressMonitorDialog(getShell());
            // With fork set to true the runnable runs outside the UI thread; a failure wrapped in
            // InvocationTargetException is unwrapped to its cause so execute can report it.
            progress_monitor.run(true, cancelable, runnable);
        }
        catch (InvocationTargetException e)
        {
            this.throwable = e.getCause();
        }
        catch (InterruptedException e)
        {
            this.throwable = e;
        }
    }

    protected final void refresh()
    {
        refreshObject(null);
    }
    
    protected final void refreshSelectedObject()
    {
        refreshObject(getSelectedTreeObject());
    }
    
    /**
     * A null argument refreshes the whole tree; the viewer is marked modified in both cases.
     */
    protected final void refreshObject(TreeObject treeObject)
    {
        MatrixViewer testdata_viewer = getTestdataViewer();
        AbstractTreeViewer tree_viewer = getTestdataViewer().getViewer();
        if (treeObject != null)
        {
            tree_viewer.refresh(treeObject);
        }
        else
        {
            tree_viewer.refresh();
        }
        testdata_viewer.setModified();
    }

    protected final void addUndoOperation(AbstractTestdataOperation operation)
    {
        // When createOperation returned null, undo steps are silently discarded.
        if (this.operation == null) return;
        this.operation.addOperation(operation);
    }

    /**
     * Create operation for undo/redo.
     * 
     * @return the composed operation, or null if none
     */
    protected ComposedTestdataOperation createOperation()
    {
        // The default of null turns off undo recording for the subclass.
        return null;
    }

    protected boolean beforeExecute(ExecutionEvent event)
    {
        return true;
    }

    protected void afterExecute(ExecutionEvent event)
    {

    }
    
    /**
     * Check, that object is editable.
     * @param testdata_provider
     * @param tdbObject
     * @return true if the value may be edited
     */
    protected final boolean canEdit(TDBTestdataProvider testdata_provider, TDBInterfaceObject tdbObject)
    {
        // Without a provider nothing is editable. A present but null value is editable. For
        // example, flags 3 have the lowest bit set, so editing is denied unless the provider is a
        // CteTestdataProvider.
        if (testdata_provider == null) { return false; }

        /*  if value is not present in this test step - deny edit */
        if (!testdata_provider.hasValue(tdbObject)) { return false; }
        
        TDBValue tdb_value = testdata_provider.getValue(tdbObject);

        /* when value missing - enable edit */
        if (tdb_value == null) { return true; }
        
        /* if this value invalid - enable editing only in CTE */
        if ((tdb_value.getFlags() & 1) != 0 && !(testdata_provider instanceof CteTestdataProvider)) { return false; }

        return true;
    }

    /**
     * Executes operation when a tree object is selected.
     * 
     * @param tdbObject
     */
    protected void handleTree(TDBObject tdbObject)
    {
    }

    /**
     * Executes operation when header column clicked.
     * 
     * @param testdataProvider
     */
    protected void handleHeader(TDBTestdataProvider testdataProvider)
    {
    }

    /**
     * Executes when tree cell clicked.
     * 
     * @param testdataProvider
     * @param tdbObject
     */
    protected void handleCell(TDBTestdataProvider testdataProvider, TDBObject tdbObject)
    {
    }

    /**
     * A test object taken from the view runs over every non-generated test step that has a virtual
     * column; a single provider runs over that provider only. When no test object can be found,
     * nothing runs.
     */
    protected final void processTree(TDBObject tdbObject, TestdataRunnable runnable)
    {
        TDBTestobject tdbTestobject = null;
        TDBTestdataProvider provider = null;

        Object selectedObject = getTestdataProvider();
        if (selectedObject instanceof TDBTestobject)
        {
            tdbTestobject = (TDBTestobject) selectedObject;
        }
        else if (selectedObject instanceof TDBTestdataProvider)
        {
            provider = (TDBTestdataProvider) selectedObject;
            tdbTestobject = provider.getTDBTestObject();
        }

        if (tdbTestobject == null) { return; }

        List<TDBObject> tdbObjectToxecute = getTDBObjects(tdbTestobject, Collections.singletonList(tdbObject));
        List<TDBTestdataProvider> tdbProvider = new ArrayList<TDBTestdataProvider>();

        if (provider == null)
        {
            MatrixViewer viewer = getTestdataViewer();
            List<ITEFilteredTree.VirtualColumn> columns = viewer.getFilteredTree().getVirtualColumns();
            for (ITEFilteredTree.VirtualColumn column : columns)
            {
                // Columns without a test step are skipped.
                TDBTestStep tdb_step = viewer.getTDBTestStep(column);
                
                if (tdb_step != null)
                {
                    // we should not take generated test steps
                    if (!tdb_step.getTestStep().getTestItemType().contains(TestItemType.GENERATED)) 
                    {
                        tdbProvider.add(tdb_step);
                    }
                }
            }
        }
        else
        {
            // This is an immutable list, unlike the ArrayList built in the other branch.
            tdbProvider = Collections.singletonList(provider);
        }
        
        doProcess(tdbObjectToxecute, tdbProvider, runnable);
    }

    /**
     * Uses the tree input as root and removes the root itself, so only the objects below it are
     * processed for the clicked column's provider; nothing runs when the input is not a
     * TreeObject.
     */
    protected final void processHeader(TDBTestdataProvider provider, TestdataRunnable runnable)
    {
        Object input = getViewer().getInput();
        if (!(input instanceof TreeObject)) { return; }

        TreeObject treeObject = (TreeObject) input;
        TDBTestobject tdbTestObject = provider.getTDBTestObject();
        TDBObject root = treeObject.getObject();

        List<TDBObject> tdbObjectToxecute = getTDBObjects(tdbTestObject, Collections.singletonList(root));
        tdbObjectToxecute.remove(root);

        List<TDBTestdataProvider> tdbProviders = Collections.singletonList(provider);

        doProcess(tdbObjectToxecute, tdbProviders, runnable);
    }

    /**
     * Processes the cell's object and the objects below it for that one provider.
     */
    protected final void processCell(TDBTestdataProvider provider, TDBObject tdbObject, TestdataRunnable runnable)
    {
        TDBTestobject tdbTestObject = provider.getTDBTestObject();

        List<TDBObject> tdbObjectToxecute = getTDBObjects(tdbTestObject, Collections.singletonList(tdbObject));

        List<TDBTestdataProvider> tdb_providers = Collections.singletonList(provider);

        doProcess(tdbObjectToxecute, tdb_providers, runnable);
    }

    /**
     * The runnable is initialised first, and its beforeExecute can cancel the run. afterExecute
     * runs only when busyCursorWhile succeeds. A failure here is shown directly rather than stored
     * in throwable, so execute still records undo steps. An interruption is ignored.
     */
    private void doProcess(Collection<? extends TDBObject> tdbObjectToxecute,
        Collection<? extends TDBTestdataProvider> tdbProviders, TestdataRunnable runnable)
    {
        runnable.init(tdbObjectToxecute, tdbProviders);
        if (!runnable.beforeExecute()) { return; }
        try
        {
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(runnable);
            runnable.afterExecute();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
            MessageDialog.openError(UI.getShell(), runnable.getTaskName(), e.getTargetException().getMessage());
        }
        catch (InterruptedException e)
        {
            // do nothing
        }
    }

    /**
     * Builds a depth-first pre-order list with a work list: each object comes before its subtree,
     * and its subtree comes before its siblings. Duplicates are not removed.
     */
    private List<TDBObject> getTDBObjects(TDBTestobject tdbTestobject, List<? extends TDBObject> objects)
    {
        List<TDBObject> result = new ArrayList<TDBObject>();

        List<TDBObject> objectsToProcess = new LinkedList<TDBObject>(objects);

        while (!objectsToProcess.isEmpty())
        {
            TDBObject tdbObject = objectsToProcess.remove(0);

            if (tdbObject instanceof TDBArrayElement)
            {
                // An array element is replaced by its array type before it is added, so the array
                // type's children are the ones traversed.
                tdbObject = ((TDBArrayElement) tdbObject).getArrayType();
            }

            result.add(tdbObject);

            List<TDBObject> children;
            if (tdbObject instanceof TDBUnion)
            {
                // For a union, all of its components are traversed without any passing filter.
                children = ((TDBUnion) tdbObject).getComponents();
            }
            else
            {
                children = tdbObject.getChildren();

                // For an interface object, only children whose passing matches the direction are
                // kept: IN for Input data, OUT for any other data type. For example, an Input
                // struct with children a (IN) and b (OUT) yields the struct, then a and its
                // subtree; b is left out.
                if (children != null && tdbObject instanceof TDBInterfaceObject)
                {
                    DataType dataType = ((TDBInterfaceObject) tdbObject).getDataType();

                    List<TDBObject> _children = TDBFactory.createTDBObjectList();

                    for (TDBObject child : children)
                    {
                        // The cast requires every child of an interface object to be an interface
                        // object too.
                        IFPass passing = ((TDBInterfaceObject) child).getInterfaceObject().getPassing();

                        if (dataType == DataType.Input)
                        {
                            if (passing.isIN())
                            {
                                _children.add(child);
                            }
                        }
                        else
                        {
                            if (passing.isOUT())
                            {
                                _children.add(child);
                            }
                        }
                    }

                    children = _children;
                }
            }

            if (children != null && !children.isEmpty())
            {
                // Inserting at the front, in order, keeps the children in their original order and
                // puts them ahead of the remaining siblings.
                objectsToProcess.addAll(0, children);
            }
        }

        return result;
    }

}
