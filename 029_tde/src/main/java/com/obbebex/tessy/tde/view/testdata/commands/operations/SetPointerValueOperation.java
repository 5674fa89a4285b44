/*
 * Records and replays a pointer assignment. setUndoValue runs before the edit and setRedoValue
 * after it, each storing the provider's value. When the provider is a test step, each also stores
 * the pointer target and, for dynamic targets, its name. With a test step provider, execute and
 * undo wrap a plain target object as a pointer target. A dynamic target is registered with the
 * step and its value cleared, and the result is applied with setPointerValue. Any other provider
 * only gets setValue with the stored value.
 */
package com.obbebex.tessy.tde.view.testdata.commands.operations;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.tdb.api.TDBDynamic;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBNullPointerTarget;
import com.obbebex.tessy.tdb.api.TDBObjectFactory;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBPointerTarget;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Class accessing {@link TDBTestdataProvider} to set pointer values.
 * Static and dynamic pointer targets are supported; dynamic targets are added
 * to the dynamic objects of the test step.
 */
public class SetPointerValueOperation extends SetValueOperation {

	/** the undo target object */
    protected TDBInterfaceObject undoTarget;
    /** the redo target object */
    protected TDBInterfaceObject redoTarget;
    
    /** the undo value to be set */
    protected TDBValue undoValue;
    /** the redo value to be set */
    protected TDBValue redoValue;
    
    /**
     * Set only when the recorded target is a dynamic object; otherwise stays null.
     */
    protected String undoDynamicName;
    protected String redoDynamicName;
    
    
	/** {@inheritDoc} */
	public SetPointerValueOperation(TDBTestdataProvider provider, TDBPointer interfaceObject) {
		super(provider, interfaceObject);
	}
	
	/** {@inheritDoc} */
    @Override
	public IStatus execute() {
        TDBTestdataProvider provider = getProvider();
        DataType dataType = interfaceObject.getDataType();
        if (provider instanceof TDBTestStep) {
            TDBTestStep testStep = (TDBTestStep) provider;
            TDBInterfaceObject target = redoTarget;
            // Plain objects are wrapped so that setPointerValue always receives a pointer target,
            // a null target, or a dynamic object.
            target = createPointerTarget(target);
            // For a dynamic target, the field itself is set to null, so this and every later
            // execute pass a null value and the pointer is defined by target and name alone.
            if (target != null && target.isDynamicObject()) {
            	redoValue = null;
            	// The dynamic object is registered with the step before the pointer refers to it.
            	addDynamicObject(testStep, target.getDynamicObject());
            }
            provider.setPointerValue(interfaceObject, dataType, redoValue, redoDynamicName, target);
        } else {
    		// Providers other than test steps keep no target, so only the value is restored.
    		provider.setValue(interfaceObject, dataType, redoValue);
        }
		return Status.OK_STATUS;
	}

    /** {@inheritDoc} */
    @Override
    public IStatus undo() {
        TDBTestdataProvider provider = getProvider();
        DataType dataType = interfaceObject.getDataType();
        if (provider instanceof TDBTestStep) {
            TDBTestStep testStep = (TDBTestStep) provider;
            TDBInterfaceObject target = undoTarget;
            target = createPointerTarget(target);
        	if (target != null && target.isDynamicObject()) {
        		undoValue = null;
            	addDynamicObject(testStep, target.getDynamicObject());
        	}
        	provider.setPointerValue(interfaceObject, dataType, undoValue, undoDynamicName, target);
        } else {
        	provider.setValue(interfaceObject, dataType, undoValue);
        }
        return Status.OK_STATUS;
    }

    /** {@inheritDoc} */
	@Override
	public String getLabel() {
        return "Set Pointer Value";
	}

    /** {@inheritDoc} */
	@Override
    public void setUndoValue() {
		if (getProvider() instanceof TDBTestStep) {
			// The cast relies on the constructor accepting only TDBPointer objects.
			undoTarget = getTestStep().getPointerTarget((TDBPointer) interfaceObject);
			undoValue = getTestStep().getValue(interfaceObject);
		}
        // The stored value always comes from the provider, whatever kind of provider it is.
        undoValue = getProvider().getValue(interfaceObject);
        // For providers that are not test steps, undoTarget stays null, so no dynamic name is
        // recorded.
        if (undoTarget != null && undoTarget.isDynamicObject()) {
            undoDynamicName = undoTarget.getName();
        }
	}

    /** {@inheritDoc} */
	@Override
    public void setRedoValue() {
		if (getProvider() instanceof TDBTestStep) {
			redoTarget = getTestStep().getPointerTarget((TDBPointer) interfaceObject);
		}
    	redoValue = getProvider().getValue(interfaceObject);
        if (redoTarget != null && redoTarget.isDynamicObject()) {
            redoDynamicName = redoTarget.getName();
        }
	}
	
	private TDBInterfaceObject createPointerTarget(TDBInterfaceObject target) {
		// Null, null-pointer targets, dynamic objects and existing pointer targets are returned
		// unchanged; only other objects are wrapped.
		if (target != null && !(target instanceof TDBNullPointerTarget) && !target.isDynamicObject() 
		        && !(target instanceof TDBPointerTarget)) {
            target = TDBObjectFactory.createPointerTarget(target);
		}
		return target;
	}
	
	private void addDynamicObject(TDBTestStep testStep, TDBDynamic dynamic) {
		// Expected-side dynamic objects go to the OUT pass and all others to IN.
		IFPass pass = dynamic.getDataType() == DataType.Expected ? IFPass.OUT : IFPass.IN;
		// The containment check stops repeated execute and undo from adding the same dynamic
		// object twice.
		if (!testStep.getDynamicObjects(pass).contains(dynamic)) {
			testStep.addDynamicObject(pass, dynamic);
		}
	}
    
}
