/*
 * Selects the tree node that holds a pointer's target, starting from a cell selection. The
 * pointer's value text, read through the provider, is passed to the test object's find together
 * with the interface object's passing. The result is then searched for breadth-first in the
 * viewer's tree, matched by identity, and revealed and selected if found.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tde.view.testdata.model.TreeObject;
import com.obbebex.tessy.tde.view.testdata.model.TreeParent;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;

public class ShowPointerTarget extends TestdataViewCommandHandler
{

   @Override
   protected void handleCell (TDBTestdataProvider tdbProvider, TDBObject selected)
   {
      if (selected instanceof TDBArrayElement)
      {
         selected = ((TDBArrayElement)selected).getArrayType ();
      }
      if (!(selected instanceof TDBPointer))
      {
         return;
      }
      TDBPointer tdb_pointer = (TDBPointer) selected;
      TDBValue value = tdbProvider.getValue (tdb_pointer);
      String value_string = value.getValue (selected.getDataType ());
      // Null or empty value text names no target, so the command does nothing. The same holds for
      // the placeholder strings checked in the loop below.
      if ((value_string == null) || (value_string.isEmpty ()))
      {
         return;
      }
      for (String v : new String[] { "*unknown*", "*none*", "-", "NULL" })
      {
         if (v.equals (value_string))
         {
            return;
         }
      }
      
      TDBInterfaceObject target = tdb_pointer.getTestObject ().find (value_string, tdb_pointer.getInterfaceObject ().getPassing ());

      // breadth-first search of the tree for the node holding the target
      TreeObject target_object = null;
      List<TreeObject> items = new LinkedList<TreeObject> ();
      // The search starts from the viewer's input, which must be a TreeParent or the cast throws.
      items.add ((TreeParent)getViewer ().getInput ());
      while (!items.isEmpty ())
      {
         // Taking items from the front while appending children at the back makes the list a FIFO
         // queue. Nodes are therefore visited level by level, and the shallowest match wins.
         TreeObject item = items.remove (0);
         // The == test compares identity, so only the very object returned by find matches.
         if (item.getObject () == target)
         {
            target_object = item;
            break;
         }
         if (item instanceof TreeParent)
         {
            TreeParent parent  = (TreeParent)item;
            if (parent.hasChildren ())
            {
               Collections.addAll (items, parent.getChildren ());
            }
         }
      }
      // If no node holds the target, the reveal and selection steps are skipped and the viewer's
      // selection stays as it was.
      if (target_object != null)
      {
         getViewer ().reveal (target_object);
         getViewer ().setSelection (new StructuredSelection (target_object));
      }
      
   }

}
