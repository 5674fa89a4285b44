/*
 * Switches an interface object's data format as one undoable step and re-parses its stored value
 * under the new format. The constructor snapshots the current value for undo. The first execute
 * applies the new format, then turns the stored value into text and parses it back, caching the
 * result as the redo value. Later redos reuse that cached value. Undo restores the old format, if
 * one was given, and the original value. The public setUndoValue and setRedoValue hooks throw,
 * since both values are captured inside the operation.
 */
package com.obbebex.tessy.tde.view.testdata.commands.operations;

import com.obbebex.tessy.idb.api.IFDataFormat;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tdb.api.TDBConverter;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Changes the data format of an object.
 */
public class SetDataFormatOperation extends AbstractTestdataOperation {

	private final IFDataFormat redoDataFormat;
	private final IFDataFormat undoDataFormat;
	/**
	 * Null until the first execute; a null result from conversion stays null, so each execute
	 * converts again.
	 */
	private TDBValue redoValue;
	private TDBValue undoValue;
	
    /**
     * Creates an operation which could change two data formats and the value.
     * But a <code>null</code> as new data format will leave this unchanged.
     * @param testdataProvider		testdata provider
	 * @param interfaceObject		the interface object to change
     * @param oldDataFormat        the undo data format
     * @param newDataFormat        the redo data format
     */
    public SetDataFormatOperation(TDBTestdataProvider testdataProvider, TDBInterfaceObject interfaceObject, IFDataFormat oldDataFormat, IFDataFormat newDataFormat) {
        super(testdataProvider, interfaceObject);
		this.redoDataFormat = newDataFormat;
		this.undoDataFormat = oldDataFormat;
		// Captured before any format change, so undo restores the value as it was before
		// conversion.
		undoValue = getProvider().getValue(interfaceObject);
    }

    /** {@inheritDoc} */
    public IStatus execute() {
		if (redoDataFormat != null) {
			// The format is set before conversion so that convertValue runs with the new format in
			// place; a null new format leaves it unchanged.
			setDataFormat(redoDataFormat);
		}
		// Converting only once keeps repeated redo from re-parsing an already converted value.
		if (redoValue == null) {
			redoValue = convertValue();
		}
		setValue(redoValue);
		return Status.OK_STATUS;
    }

	/** {@inheritDoc} */
	public IStatus undo() {
		if (undoDataFormat != null) {
			setDataFormat(undoDataFormat);
		}
		setValue(undoValue);
		return Status.OK_STATUS;
	}
    
    /** {@inheritDoc} */
    public String getLabel() {
        return "Convert to Data Format";
    }
    
    /** {@inheritDoc} */
    public void setUndoValue() {
		throw new UnsupportedOperationException();
    }
    
    /** {@inheritDoc} */
    public void setRedoValue() {
		throw new UnsupportedOperationException();
    }
    
    private IFObject getIFObject() {
    	return getInterfaceObject().getInterfaceObject();
    }
    
	private void setDataFormat(IFDataFormat dataFormat) {
		getIFObject().setDataFormat(dataFormat);
		// Each format change, in either direction, also marks the test object's interface as
		// changed.
		getProvider().getTDBTestObject().setInterfaceChanged();
	}
    
	private TDBValue convertValue() {
		TDBInterfaceObject interfaceObject = getInterfaceObject();
		DataType dataType = interfaceObject.getDataType();
		TDBValue value = getProvider().getValue(interfaceObject);
		// With no stored value there is nothing to convert, and execute then writes null.
		if (value == null) {
			return null;
		}
		String s = null;
		TDBConverter converter = interfaceObject.getTestObject().getConverter();
		// Only Input and Expected produce text; any other data type passes a null string to
		// parseValue.
		switch (dataType) {
			case Input:
				s = value.getInputValue(interfaceObject, converter);
				break;
			case Expected:
				s = value.getExpectedValue(interfaceObject, converter);
				break;
			default:
				break;
		}
		// The text is parsed back with the same converter and data type it was rendered with.
		return TDBFactory.parseValue(interfaceObject, s, converter, dataType);
	}
	
	private void setValue(TDBValue value) {
		TDBInterfaceObject interfaceObject = getInterfaceObject();
		// Values are always written under the object's own data type.
		getProvider().setValue(interfaceObject, interfaceObject.getDataType(), value);
	}

}
