/*
 * Checks the source files of the module behind the document tree selection in a progress dialog. A
 * selected test object is resolved to its module and a module is used as it is; any other
 * selection does nothing. The module's source files go to a CheckFilesRunnable, run forked and
 * cancellable.
 */
package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.ui.commons.CheckFilesRunnable;
import com.obbebex.ui.commons.UI;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.ui.handlers.HandlerUtil;

public class CheckSourceHandler extends AbstractDocumentTreeViewHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        TessyTreeItem element = UI.getSelectedElement("com.obbebex.tessy.views.DocumentTreeView",
                TessyTreeItem.class);

        Module module = null;
        if (element instanceof TestObject) {
            module = ((TestObject) element).getModule();
        } else if (element instanceof Module) {
            module = (Module) element;
        }
        if (module != null) {

            try {
                new ProgressMonitorDialog(HandlerUtil.getActiveShell(event))
                        .run(true, true, new CheckFilesRunnable(module.getSourceFiles()));
            } catch (InvocationTargetException e) {
                // A failure or cancellation inside the runnable is rethrown as an unchecked
                // RuntimeException rather than an ExecutionException.
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

}
