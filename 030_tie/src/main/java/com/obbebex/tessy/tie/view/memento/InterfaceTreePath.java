package com.obbebex.tessy.tie.view.memento;

import com.obbebex.ite.ui.views.memento.TreePath;
import com.obbebex.tessy.tie.view.model.TreeObject;

/**
 * Needed to explicit specify kind of objects to be stored in the
 * tree view.
 * 
 */
public class InterfaceTreePath extends TreePath 
{

   private static final long serialVersionUID = -7242844718249643026L;
   
   /** {@inheritDoc} */
   @Override
   protected String getId(Object memento) 
   {
      // The key is the node's display text, so two nodes with the same text share one key.
      if (memento instanceof TreeObject)
           return memento.toString();
         return null;
   }
   
}/*InterfaceTreePath*/
