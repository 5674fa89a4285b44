/*
 * Tests the undo history of TessyOperationServiceImpl through UndoHandler and RedoHandler. Both
 * handlers are created fresh and executed with a null event, and the assertions expect them to act
 * on the history that the service just recorded. SetValue overwrites the shared cell on execute
 * and on undo. JUnit creates a new instance for each test, so each test starts with a cell holding
 * "old" and an empty history.
 */
package com.obbebex.tessy.ui.undo.impl;

import static org.junit.Assert.assertEquals;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.Test;

import com.obbebex.tessy.ui.undo.api.ComposedTessyOperation;
import com.obbebex.tessy.ui.undo.api.TessyOperation;

public class TessyOperationServiceImplTest {

    /** A cell of the view: a value that operations change. */
    private final StringBuilder cell = new StringBuilder("old");

    /**
     * Execute writes newValue and undo writes oldValue over the whole cell; oldValue is not read
     * from the cell, so it must equal what the cell holds before execute.
     */
    private class SetValue implements TessyOperation {
        private final String oldValue;
        private final String newValue;

        SetValue(String oldValue, String newValue) {
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        @Override
        public IStatus execute() {
            cell.replace(0, cell.length(), newValue);
            return Status.OK_STATUS;
        }

        @Override
        public IStatus undo() {
            cell.replace(0, cell.length(), oldValue);
            return Status.OK_STATUS;
        }

        @Override
        public String getLabel() {
            return "Set value";
        }
    }

    private final TessyOperationServiceImpl service = new TessyOperationServiceImpl();

    @Test
    public void undoneOperationRestoresTheValueAndRedoSetsItAgain() throws Exception {
        // Runs the operation and records it under the context "tde-view".
        service.execute(new SetValue("old", "new"), "tde-view");
        assertEquals("new", cell.toString());

        new UndoHandler().execute(null);
        assertEquals("old", cell.toString());

        new RedoHandler().execute(null);
        assertEquals("new", cell.toString());
    }

    @Test
    public void composedOperationAddedAfterItsChangesIsUndoneInReverse() throws Exception {
        ComposedTessyOperation<SetValue> composed = new ComposedTessyOperation<SetValue>("Assign");
        // Each step is executed before it is added, and add records the composed operation without
        // running it again; undo then goes b back to a, and a back to old.
        for (String[] step : new String[][] { { "old", "a" }, { "a", "b" } }) {
            SetValue operation = new SetValue(step[0], step[1]);
            operation.execute();
            composed.addOperation(operation);
        }
        service.add(composed, "tie-view");

        new UndoHandler().execute(null);
        assertEquals("old", cell.toString());
    }

    @Test
    public void clearedHistoryIsNotUndone() throws Exception {
        service.execute(new SetValue("old", "new"), "tde-view");
        // Dropping the history of "tde-view" leaves nothing to undo, so the cell keeps "new".
        service.clearHistory("tde-view");

        new UndoHandler().execute(null);
        assertEquals("new", cell.toString());
    }
}
