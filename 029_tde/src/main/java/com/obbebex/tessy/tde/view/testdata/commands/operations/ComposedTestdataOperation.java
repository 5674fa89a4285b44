package com.obbebex.tessy.tde.view.testdata.commands.operations;

import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tde.view.testdata.MatrixViewer;
import com.obbebex.tessy.ui.undo.api.ComposedTessyOperation;

/**
 * Composed testdata operation which ensures the test data view will display the result
 * of the last tessy operation.
 */
public class ComposedTestdataOperation extends ComposedTessyOperation<AbstractTestdataOperation> {

    protected final MatrixViewer viewer;

    /** {@inheritDoc} */
    public ComposedTestdataOperation(MatrixViewer viewer, String name) {
        super(name);
        this.viewer = viewer;
    }

    /** {@inheritDoc} */
    protected void afterExecute() {
        // The focus and a refresh make the matrix show the new data after execute.
        viewer.getControl().setFocus();
        viewer.getViewer().refresh();
        viewer.setModified();
        // The view scrolls only when the batch holds a single operation, so a multi-cell change
        // does not jump around.
        if (getOperationCount() == 1) {
            TDBTestStep testStep = getOperation(0).getTestStep();
            if (testStep != null) {
                viewer.ensureVisible(testStep.getTestStep());
            }
        }
    }

}
