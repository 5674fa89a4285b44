/*
 * Supplies interface-tree specifics to the shared tree-viewer memento: serialized objects are read
 * back as they come, the viewer state is an InterfaceViewerState, and ids are given only to
 * modules and test objects.
 */
package com.obbebex.tessy.tie.view.memento;

import com.obbebex.ite.ui.views.memento.TreeViewerMemento;
import com.obbebex.ite.ui.views.memento.TreeViewerState;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestObject;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Allows storing and getting of various data relevant to
 * nodes in the tree.
 * 
 */
public class InterfaceMemento extends TreeViewerMemento 
{
   /** {@inheritDoc} */
   @Override
   protected Object readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException 
   {
      return ois.readObject();
   }/*readObject*/

   /** {@inheritDoc} */
   @Override
   protected TreeViewerState createTreeViewerState() 
   {
      return new InterfaceViewerState();
   }/*createTreeViewerState*/

   /** {@inheritDoc} */
   @Override
   protected String getId(Object memento) 
   {
      // A module or test object is keyed by its numeric id as text; any other object gets null,
      // which the base memento receives as having no id.
      if (memento instanceof Module
      || memento instanceof TestObject)
         return String.valueOf(((TessyObject) memento).getId());
       
      return null;
   }/*getId*/

}/*InterfaceMemento*/
