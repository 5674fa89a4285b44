/*
 * Lets the user choose which elements of the selected array node are shown, from either a cell or
 * the tree. A dialog built from the array's dimensions returns a set of Integers, which the node
 * then shows before it is refreshed and expanded one level.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tde.dialog.ShowArrayElementsDialog;
import com.obbebex.tessy.tde.view.testdata.model.ArrayObject;
import com.obbebex.tessy.tde.view.testdata.model.TreeObject;

import java.util.Set;

import org.eclipse.jface.window.Window;

public class ShowArrayElement extends TestdataViewCommandHandler
{
  @Override
  protected void handleCell (TDBTestdataProvider tdbProvider, TDBObject selected)
  {
    expandArray ();
  }

  @Override
  protected void handleTree (TDBObject selected)
  {
    expandArray ();
  }

  private void expandArray ()
  {
    TreeObject o = getSelectedTreeObject ();
    if (o instanceof ArrayObject)
    {
      ShowArrayElementsDialog dialog = new ShowArrayElementsDialog (getShell (),
                                                                    ((ArrayObject)o).getArray ().getDimensions ());
      
      // Cancelling the dialog leaves the node unchanged. refresh runs before expandToLevel so the
      // chosen children exist when the node opens.
      if (dialog.open () == Window.OK)
      {
        Set<Integer> elements = dialog.getElements ();
        ((ArrayObject)o).showElements (elements);
        getViewer ().refresh (o);
        getViewer ().expandToLevel (o, 1);
      }
    }
  }
}
