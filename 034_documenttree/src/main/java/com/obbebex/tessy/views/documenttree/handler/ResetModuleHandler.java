/*
 * Resets the module of the selected tree item after the user confirms, discarding its test data. A
 * selected test object stands for its module; any other selection, or cancelling the confirm
 * dialog, ends the command without change. The work runs under a busy cursor through the workbench
 * progress service, and the module's tree node is collapsed before it starts.
 */
package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.tessy.idb.api.IDBDatabaseFactory;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.ui.commons.UI;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class ResetModuleHandler extends AbstractDocumentTreeViewHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		TessyObject<?> tessyObject	= (TessyObject<?>) UI.getSelectedElement("com.obbebex.tessy.views.DocumentTreeView", TessyObject.class);
		final Module module;
		if(tessyObject instanceof Module){
			module = (Module)tessyObject;
		} else if(tessyObject instanceof TestObject){
			module = ((TestObject)tessyObject).getModule();
		} else {
			module = null;
		}
	    if (module == null)
	      return null;
	    Shell shell = HandlerUtil.getActiveShell(event);
	    String title = "Reset Module";
	    String message = "Resetting the module will result in the loss of all test data for all test objects!\n\nDo you wish to continue?";
	    if (!MessageDialog.openConfirm(shell, title, message))
	      return null;
	    getViewer().setExpandedState(module, false);
	    try {
	      PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {
	        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
	          // The task has no known length, so progress shows as indeterminate.
	          monitor.beginTask("Resetting Module " + module.getName() + "...", IProgressMonitor.UNKNOWN);
	          try {
	            // The module's database is closed before the module is reset; monitor.done runs in
	            // the finally block even when either step throws.
	            IDBDatabaseFactory.getInstance().closeDatabase(module);
	            module.reset();
	          } finally {
	            monitor.done();
	          }

	        }
	      });
	    } catch (InvocationTargetException e) {
	      // Failures and interruptions from the runnable are rethrown as an ExecutionException
	      // with no message, wrapping the original exception.
	      throw new ExecutionException(null, e);
	    } catch (InterruptedException e) {
	      throw new ExecutionException(null, e);
	    }
	    return null;
	}
}
