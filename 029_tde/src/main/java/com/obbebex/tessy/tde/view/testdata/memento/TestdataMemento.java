/*
 * Saves and restores tree viewer state for the test data view, using TestdataViewerState as the
 * state object. Only test objects and test runs get an id, which is their numeric id as a string;
 * any other key yields null. readObject returns the next stream object unchanged.
 */
package com.obbebex.tessy.tde.view.testdata.memento;

import com.obbebex.ite.ui.views.memento.TreeViewerMemento;
import com.obbebex.ite.ui.views.memento.TreeViewerState;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestRun;

import java.io.IOException;
import java.io.ObjectInputStream;

public class TestdataMemento extends TreeViewerMemento
{

  @Override
  protected Object readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
  {
   return stream.readObject();
  }
  
  @Override
  protected TreeViewerState createTreeViewerState()
  {
    return new TestdataViewerState();
  }

  @Override
  protected String getId(Object key)
  {
    if (key instanceof TestObject || key instanceof TestRun)
      return String.valueOf(((TessyObject) key).getId());
    return null;
  }
}
