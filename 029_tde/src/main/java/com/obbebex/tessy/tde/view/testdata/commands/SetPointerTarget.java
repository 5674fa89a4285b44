/*
 * Resolves a cell selection to a pointer and, if canEdit allows it, hands that pointer to the
 * viewer's setPointerTarget.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;

public class SetPointerTarget extends TestdataViewCommandHandler
{

   @Override
   protected void handleCell (TDBTestdataProvider tdbProvider, TDBObject selected)
   {
      // An array element is replaced by its array type, so a cell in an array of pointers is
      // handled as that pointer. Any other selection that is not a pointer is ignored.
      if (selected instanceof TDBArrayElement)
      {
         selected = ((TDBArrayElement)selected).getArrayType ();
      }
      if (!(selected instanceof TDBPointer))
      {
         return;
      }
      TDBPointer tdb_pointer = (TDBPointer)selected;
      if (!canEdit (tdbProvider,        tdb_pointer)) return;

      getTestdataViewer ().setPointerTarget (tdbProvider, tdb_pointer);
      
   }

}
