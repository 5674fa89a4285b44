package com.obbebex.tessy.tde.view.testdata.commands.operations;

import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.ui.undo.api.TessyOperation;

/**
 * Abstract tessy operation for testdata.
 */
public abstract class AbstractTestdataOperation implements TessyOperation {

    /** The provider of the interface object. */
    private final TDBTestdataProvider testdataProvider;                // NOSONAR: ignore this violation

    /** The interface object containing the value. */
    protected final TDBInterfaceObject interfaceObject;                // NOSONAR: ignore this violation

    /**
     * Creates a new instance.
     * @param testdataProvider        the provider of test data
     * @param interfaceObject        the interface object
     */
    public AbstractTestdataOperation(TDBTestdataProvider testdataProvider, TDBInterfaceObject interfaceObject) {
        this.testdataProvider = testdataProvider;
        this.interfaceObject = interfaceObject;
    }

    /** {@inheritDoc} */
    public TDBTestStep getTestStep() {
        // This returns null when the provider is not a test step, so callers must check for null.
        return testdataProvider instanceof TDBTestStep ? (TDBTestStep) testdataProvider : null;
    }

    /** {@inheritDoc} */
    public TDBInterfaceObject getInterfaceObject() {
        return interfaceObject;
    }

    /**
     * The provider is the object that receives the setValue and setPointerValue calls of
     * subclasses.
     */
    protected TDBTestdataProvider getProvider() {
        return testdataProvider;
    }

    /**
     * Sets the undo value.
     */
    public abstract void setUndoValue();

    /**
     * Sets the redo value.
     */
    public abstract void setRedoValue();

}
