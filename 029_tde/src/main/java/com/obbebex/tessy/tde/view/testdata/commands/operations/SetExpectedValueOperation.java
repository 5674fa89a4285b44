/*
 * Records and replays a change to an interface object's expected value, with pointer targets
 * handled separately. setUndoValue must run before the edit and setRedoValue after it. Until then
 * the snapshot fields stay null, and execute or undo would write null. Each snapshot keeps the
 * Expected text and, for pointers, a target built from that text. execute and undo write the
 * chosen snapshot into the provider's existing value and store it again. For pointers that have a
 * target, the value is stored through setPointerValue.
 */
package com.obbebex.tessy.tde.view.testdata.commands.operations;

import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The {@link TessyOperation} for changing the expected value of a pointer.
 */
public class SetExpectedValueOperation extends AbstractTestdataOperation {
    
    /**
     * Expected-side text; null when the provider had no value at snapshot time.
     */
    private String undoExpectedValue;
    private String redoExpectedValue;
    /**
     * Filled only when the interface object is a TDBPointer.
     */
    private TDBObject undoPointerTarget;
    private TDBObject redoPointerTarget;
    
    /**
     * Creates a new instance.
     * @param testStep        the test step
     * @param interfaceObject    the interface object of the pointer
     */
    public SetExpectedValueOperation(TDBTestStep testStep, TDBInterfaceObject interfaceObject) {
        super(testStep, interfaceObject);
    }
    
    /** {@inheritDoc} */
    public IStatus execute() {
        setExpectedValue(redoExpectedValue, redoPointerTarget);
        return Status.OK_STATUS;
    }

    /** {@inheritDoc} */
    public IStatus undo() {
        setExpectedValue(undoExpectedValue, undoPointerTarget);
        return Status.OK_STATUS;
    }

    private void setExpectedValue(String expectedValue, TDBObject pointerTarget) {
        TDBValue value = getProvider().getValue(interfaceObject);
        // Without an existing value nothing is written, so neither execute nor undo can create a
        // value.
        if (value == null) {
            return;
        }
        // The value object is changed in place and then handed back to the provider so that it
        // records the change.
        value.setExpectedValue(expectedValue);
        if (interfaceObject instanceof TDBPointer) {
            if (pointerTarget != null) {
                // The target's name is passed as the dynamic name together with the target itself.
                getProvider().setPointerValue(interfaceObject, interfaceObject.getDataType(), value, pointerTarget.getName(), pointerTarget);
            } else {
                // A pointer without a rebuilt target is stored like any other value.
                getProvider().setValue(interfaceObject, interfaceObject.getDataType(), value);
            }
        } else {
            getProvider().setValue(interfaceObject, interfaceObject.getDataType(), value);
        }
    }
    
    /** {@inheritDoc} */
    public String getLabel() {
        return "Set Expected Value";
    }
    
    /** {@inheritDoc} */
    public void setUndoValue() {
        TDBValue value = getProvider().getValue(interfaceObject);
        // Reads the Expected side, whatever the object's own data type; setExpectedValue stores it
        // under interfaceObject.getDataType().
        undoExpectedValue = value == null ? null : value.getValue(DataType.Expected);
        if (interfaceObject instanceof TDBPointer) {
            undoPointerTarget = TDBFactory.createPointerTarget(interfaceObject, undoExpectedValue);
        }
    }
    
    /** {@inheritDoc} */
    public void setRedoValue() {
        TDBValue value = getProvider().getValue(interfaceObject);
        // Mirrors setUndoValue, taken after the edit so that execute can replay it.
        redoExpectedValue = value == null ? null : value.getValue(DataType.Expected);
        if (interfaceObject instanceof TDBPointer) {
            redoPointerTarget = TDBFactory.createPointerTarget(interfaceObject, redoExpectedValue);
        }
    }
}
