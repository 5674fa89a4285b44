/*
 * Records and reapplies which component of a union is selected, as an undoable test data
 * operation. setUndoValue and setRedoValue both read the current index, so undo and redo differ
 * only if setUndoValue runs before the change and setRedoValue after it. execute writes redoValue
 * and undo writes undoValue. When the provider is a test step, the index is read and written
 * through that step; otherwise it is read and written on the union object itself.
 */
package com.obbebex.tessy.tde.view.testdata.commands.operations;

import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBUnion;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SetUnionCompOperation extends AbstractTestdataOperation
{
  /**
   * Both indices stay 0 until the matching set method has been called.
   */
  protected int undoValue;
  protected int redoValue;

  public SetUnionCompOperation(TDBTestdataProvider provider, TDBUnion interfaceObject)
  {
    super(provider, interfaceObject);
  }

  @Override
  public IStatus execute()
  {
    // This is the same branch as in setUndoValue and setRedoValue, so the index is written back to
    // the same place it was read from.
    if (getProvider() instanceof TDBTestStep)
      getTestStep().setComponentIndex((TDBUnion) interfaceObject, redoValue);
    else
      ((TDBUnion) interfaceObject).setSelectedComponent(redoValue);
    return Status.OK_STATUS;
  }

  @Override
  public IStatus undo()
  {
    if (getProvider() instanceof TDBTestStep)
      getTestStep().setComponentIndex((TDBUnion) interfaceObject, undoValue);
    else
      ((TDBUnion) interfaceObject).setSelectedComponent(undoValue);
    return Status.OK_STATUS;
  }

  @Override
  public String getLabel()
  {
    return "Set Union Component";
  }

  @Override
  public void setUndoValue()
  {
    if (getProvider() instanceof TDBTestStep)
      undoValue = getTestStep().getComponentIndex((TDBUnion) interfaceObject);
    else
      undoValue = ((TDBUnion) interfaceObject).getSelectedComponentIndex();
  }

  @Override
  public void setRedoValue()
  {
    if (getProvider() instanceof TDBTestStep)
      redoValue = getTestStep().getComponentIndex((TDBUnion) interfaceObject);
    else
      redoValue = ((TDBUnion) interfaceObject).getSelectedComponentIndex();
  }

}
