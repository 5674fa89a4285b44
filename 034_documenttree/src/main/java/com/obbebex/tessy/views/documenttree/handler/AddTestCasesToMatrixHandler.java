/*
 * Sends each selected module or test object from the document tree to the link matrix view.
 * execute reads the view's selection and calls addElement once for each matching item. addElement
 * finds the matrix view in the active page, opens it if it is not shown yet, and hands it the item
 * in a one-element list.
 */
package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.ite.additional.testcase.views.LinkMatrixView;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

public class AddTestCasesToMatrixHandler extends AbstractDocumentTreeViewHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        List<TessyObject<?>> list = getSelection();
        if (!list.isEmpty()) {
            for (TessyObject<?> selectedObject : list) {
                // Only modules and test objects are passed on; any other selected type is skipped.
                if (selectedObject instanceof Module || selectedObject instanceof TestObject) {
                    addElement(event, selectedObject);
                }
            }
            return null;
        }
        return null;
    }

    private void addElement(ExecutionEvent event, Object object) {
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
        if (window != null) {
            IWorkbenchPage page = window.getActivePage();
            IViewPart view = page.findView("com.obbebex.ite.perspective.testcase.views.LinkMatrixView");
            // If the view cannot be opened, the exception is printed and view stays null, so
            // nothing is added for this item.
            if (view == null) {
                try {
                    view = page.showView("com.obbebex.ite.perspective.testcase.views.LinkMatrixView");
                } catch (PartInitException e) {
                    e.printStackTrace();
                }
            }
            if (view != null && view instanceof LinkMatrixView) {
                // Each object goes in its own list, so selecting three test objects makes three
                // separate addObjectsToAnyAxis calls.
                List<Object> testCasesList = new ArrayList<>();
                testCasesList.add(object);
                ((LinkMatrixView) view).addObjectsToAnyAxis(testCasesList, true);
            }
        }
    }
}
