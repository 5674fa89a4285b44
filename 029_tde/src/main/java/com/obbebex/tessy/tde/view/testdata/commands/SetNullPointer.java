/*
 * Sets selected pointer test data to NULL, recording each change as an undoable operation. Cell,
 * header and tree selections each pass a fresh SetNullPointerRunnable to the base class's
 * processing helpers, which call process with a data object and a provider. process sends a
 * NodeVisitor into that object, and visitPointer hands each pointer it is given to setNullPointer.
 * The edits are grouped under the composed operation that createOperation returns.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObjectFactory;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTypedNodeVisitor;
import com.obbebex.tessy.tde.view.testdata.commands.operations.ComposedTestdataOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetPointerValueOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetValueOperation;

public class SetNullPointer extends TestdataViewCommandHandler
{

   @Override
   protected void handleCell (TDBTestdataProvider tdbProvider, TDBObject selected)
   {
      processCell (tdbProvider, selected, new SetNullPointerRunnable ()); 
   }

   @Override
   protected void handleHeader (TDBTestdataProvider tdbProvider)
   {
      processHeader (tdbProvider, new SetNullPointerRunnable ());
   }

   @Override
   protected void handleTree (TDBObject selected)
   {
      processTree (selected, new SetNullPointerRunnable ());
   }

  @Override
  protected ComposedTestdataOperation createOperation ()
  {
    return new ComposedTestdataOperation (getTestdataViewer (), "Set Pointer to NULL");
  }

   private class SetNullPointerRunnable extends TestdataRunnable
   {

      @Override
      protected String getTaskName ()
      {
         return "Set Pointer to NULL";
      }

      @Override
      protected void process (TDBObject tdb_object, TDBTestdataProvider tdb_provider)
      {
         tdb_object.accept (new NodeVisitor (tdb_provider));
      }
   }

   private class NodeVisitor extends TDBTypedNodeVisitor
   {
      final TDBTestdataProvider fProvider;

      NodeVisitor (TDBTestdataProvider p)
      {
         fProvider = p;
      }

      @Override
      public boolean visit (TDBObject tdb_object)
      {
         super.visit (tdb_object);
         return false;
      }

      public boolean visitPointer (TDBPointer tdb_object)
      {
         setNullPointer (tdb_object);
         return false;
      }

      private void setNullPointer (TDBPointer tdb_object)
      {
         // When canEdit refuses, the method returns before any operation is created, so nothing is
         // added to the undo list for that pointer.
         if (!canEdit (fProvider, tdb_object)) return;
         
         // The order of the calls matters: setUndoValue comes before setPointerValue changes the
         // pointer, and setRedoValue comes after it, so the operation brackets the change.
         SetValueOperation operation  = new SetPointerValueOperation (fProvider, tdb_object);
         operation.setUndoValue ();
         
         // One call writes three things: the null value built for the pointer's own data type, the
         // display text NULL, and a null target.
         fProvider.setPointerValue (tdb_object,
                   tdb_object.getDataType (),
                   TDBFactory.createNullPointerValue (tdb_object.getDataType ()),
                   "NULL",
                   TDBInterfaceObjectFactory.createNullPointerTarget ());
         
         operation.setRedoValue ();
         addUndoOperation (operation);
      }
   }
}
