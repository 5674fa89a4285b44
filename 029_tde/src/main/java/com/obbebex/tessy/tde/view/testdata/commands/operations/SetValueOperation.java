/*
 * Undoable operation that sets an interface object's value through the test data provider.
 * setUndoValue and setRedoValue both read the provider's current value, so they hold the old and
 * new values only when called before and after the edit. execute and undo write the stored value
 * back together with the object's data type.
 */
package com.obbebex.tessy.tde.view.testdata.commands.operations;

import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBValue;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SetValueOperation extends AbstractTestdataOperation
{
  protected TDBValue undoValue;
  protected TDBValue redoValue;

  public SetValueOperation(TDBTestdataProvider testdataProvider, TDBInterfaceObject interfaceObject)
  {
    super(testdataProvider, interfaceObject);
  }

  @Override
  public IStatus execute()
  {
    // The data type is taken from the object each time this runs, and is not captured together
    // with the value.
    getProvider().setValue(interfaceObject, interfaceObject.getDataType(), redoValue);
    return Status.OK_STATUS;
  }

  @Override
  public IStatus undo()
  {
    getProvider().setValue(interfaceObject, interfaceObject.getDataType(), undoValue);
    return Status.OK_STATUS;
  }

  @Override
  public String getLabel()
  {
    return "Set Value";
  }

  @Override
  public void setUndoValue()
  {
    undoValue = getProvider().getValue(interfaceObject);
  }

  @Override
  public void setRedoValue()
  {
    redoValue = getProvider().getValue(interfaceObject);
  }

}
