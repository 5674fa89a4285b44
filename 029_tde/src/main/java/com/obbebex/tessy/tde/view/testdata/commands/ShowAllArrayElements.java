/*
 * Makes every element of the selected array node visible, from either a cell or the tree. The
 * selection argument is ignored and the selected tree node is used instead.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tde.view.testdata.model.ArrayObject;
import com.obbebex.tessy.tde.view.testdata.model.TreeObject;

public class ShowAllArrayElements extends TestdataViewCommandHandler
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
      ((ArrayObject)o).showAllElements ();
      // The refresh rebuilds the node's children before it is expanded one level, so the newly
      // shown elements appear. Selections that are not arrays do nothing.
      getViewer ().refresh (o);
      getViewer ().expandToLevel (o, 1);
    }
  }
}
