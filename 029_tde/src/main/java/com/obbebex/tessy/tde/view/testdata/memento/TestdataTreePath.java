/*
 * Tree path entry for the test data view that also records which array elements were shown. For an
 * ArrayObject, save adds the index in the underlying array of each displayed child, and restore
 * hands that set to showElements. Tree objects are identified by their toString text, and any
 * other data gets a null id.
 */
package com.obbebex.tessy.tde.view.testdata.memento;

import com.obbebex.ite.ui.views.memento.TreePath;
import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBObjectList;
import com.obbebex.tessy.tde.view.testdata.model.ArrayObject;
import com.obbebex.tessy.tde.view.testdata.model.TreeObject;

import java.util.HashSet;
import java.util.Set;

public class TestdataTreePath extends TreePath
{
  private static final long serialVersionUID = -6792718391861791480L;
  /**
   * Holds indices into the array's element list, not positions among the displayed children.
   */
  private Set<Integer> visibleArrayElements;

  public TestdataTreePath()
  {
    super();
    visibleArrayElements = new HashSet<Integer>();
  }

  @Override
  protected String getId(Object data)
  {
    if (data instanceof TreeObject)
      return (data.toString());
    return null;
  }

  @Override
  protected void save(Object data)
  {
    if (data instanceof ArrayObject)
      collectVisibleArrayIndices((ArrayObject) data);
  }

  @Override
  protected void restore(Object data)
  {
    if (data instanceof ArrayObject)
    {
      ArrayObject arrayObject = (ArrayObject) data;
      arrayObject.showElements(visibleArrayElements);
    }
  }

  private void collectVisibleArrayIndices(ArrayObject arrayObject)
  {
    TDBArray tdbArray = arrayObject.getArray();
    TDBObjectList arrayElements = tdbArray.getChildren();
    TreeObject[] children = arrayObject.getChildren();
    // Nothing is recorded when either list is null.
    if (arrayElements == null || children == null)
      return;
    for (TreeObject child : children)
    {
      TDBObject tdbObject = child.getObject();
      int index = arrayElements.indexOf(tdbObject);
      // Children whose object is not in the array's element list are skipped.
      if (index == -1)
        continue;
      visibleArrayElements.add(index);
    }
  }
}
