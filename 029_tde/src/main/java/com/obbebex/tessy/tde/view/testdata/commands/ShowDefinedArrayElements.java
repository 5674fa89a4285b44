/*
 * Narrows the selected array node to the elements that showDefinedElements picks for the test
 * steps currently visible in the viewer, from either a cell or the tree. Other selections are
 * ignored.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tde.view.testdata.model.ArrayObject;
import com.obbebex.tessy.tde.view.testdata.model.TreeObject;

public class ShowDefinedArrayElements extends TestdataViewCommandHandler
{
  @Override
  protected void handleTree (TDBObject selected)
  {
    expandArray ();
  }

  @Override
  protected void handleCell (TDBTestdataProvider tdbProvider, TDBObject selected)
  {
    expandArray ();
  }

  private void expandArray ()
  {
    TreeObject o = getSelectedTreeObject ();
    if (o instanceof ArrayObject)
    {
      ((ArrayObject)o).showDefinedElements (getTestdataViewer ().getVisibleTestSteps ());
      // The refresh comes before the expansion so that the filtered children are present when the
      // node opens one level.
      getViewer ().refresh (o);
      getViewer ().expandToLevel (o, 1);
    }
  }
}
