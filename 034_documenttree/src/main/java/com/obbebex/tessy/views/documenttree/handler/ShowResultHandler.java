/*
 * Makes the active test run visible for every test object under the selected tree item. Folder
 * containers are searched through their folders and modules, a module gives its own test objects,
 * and a test object stands for itself. A selected test run instead becomes the active run of its
 * test object and is reselected. The viewer is refreshed afterwards.
 */
package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.tessy.model.common.api.FolderContainer;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestRun;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.StructuredSelection;

public class ShowResultHandler extends AbstractDocumentTreeViewHandler {
    /* (non-Javadoc)
     * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
     */
    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        final TessyObject<?> object = getSelectedItem();
        try {
            final List<TestObject> testObjects;
            if (object instanceof FolderContainer) {
                testObjects = collectTestObjects((FolderContainer<?>)object);
            } else if (object instanceof Module) {
                testObjects = ((Module)object).getTestObjects();
            } else if (object instanceof TestObject) {
                testObjects = new LinkedList<>();
                testObjects.add((TestObject)object);
            } else if (object instanceof TestRun) {
                final TestRun testRun = (TestRun)object;
                final TestObject testObject = testRun.getTestObject();
                // The run is made active before it is shown, so showActiveTestRun displays this
                // run; the method returns here because no other test objects are involved.
                testObject.setActiveTestRun(testRun);
                testObject.showActiveTestRun();
                getViewer().refresh();
                getViewer().setSelection(new StructuredSelection(testRun));
                return null;
            } else {
                // Other selections, including none, change nothing.
                return null;
            }

            for (final TestObject testObject : testObjects) {
                testObject.showActiveTestRun();
            }
        } catch (final MissingRightException e) {
            // Missing rights on any test object stop the loop and are reported as an
            // ExecutionException; in that case the viewer is not refreshed.
            throw new ExecutionException("Error during processing", e);
        }

        getViewer().refresh();

        return null;
    }

    private List<TestObject> collectTestObjects(final FolderContainer<?> container) {
        final List<TestObject> result = new LinkedList<>();

        // Breadth-first walk. The list acts as a queue that starts with the container itself; each
        // container adds its folders and then its modules, and each module gives its test objects.
        // For a folder F holding module M1 and subfolder G with module M2, M1's test objects come
        // before M2's.
        final List<TessyObject<?>> tessyObjects = new LinkedList<>();
        tessyObjects.add(container);
        while (!tessyObjects.isEmpty()) {
            final TessyObject<?> tessyObject = tessyObjects.remove(0);
            if (tessyObject instanceof FolderContainer) {
                final FolderContainer<?> folderContainer = (FolderContainer<?>)tessyObject;
                tessyObjects.addAll(folderContainer.getFolderList());
                tessyObjects.addAll(folderContainer.getModuleList());
            } else if (tessyObject instanceof Module) {
                result.addAll(((Module)tessyObject).getTestObjects());
            }
        }

        return result;
    }
}
