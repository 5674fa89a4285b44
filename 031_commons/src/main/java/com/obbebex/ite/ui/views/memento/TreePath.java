package com.obbebex.ite.ui.views.memento;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Stores a path in a TreeViewer.
 */
public abstract class TreePath implements Serializable
{
   /**
    * Serial version UID.
    */
   private static final long serialVersionUID = -3642799168177919659L;

   /**
    * List of iDs of model elements that represent the path.
    */
   private List<String> path;



   /*
    * (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString()
   {
      if (path == null || path.isEmpty()) {
         return "<none>";
      }
      return path.get(path.size() - 1);
   }



   /**
    * Saves the path from given TreeItem.
    * 
    * @param topItem
    *           Top TreeItem of the path.
    */
   void save(final TreeItem topItem)
   {
      if (topItem == null || topItem.isDisposed()) {
         return;
      }

      path = new LinkedList<String>();
      TreeItem treeItem = topItem;
      while (treeItem != null) {
         // Get the user data
         Object data = treeItem.getData();
         if (data == null) {
            // User data is required.
            return;
         }
         // Get an ID that represents the user data for given item.
         String id = getId(data);
         if (id == null) {
            return;
         }
         // Add data to the beginning of the list.
         path.add(0, id);
         // Walk to the parent item.
         treeItem = treeItem.getParentItem();
      }

      // Enable concrete implementation to store custom data for the top
      // item.
      Object topData = topItem.getData();
      save(topData);
   }



   /**
    * Restores the path in the specified tree.
    * 
    * @param tree
    *           Tree that should receive the path.
    * @return Top tree item of the restored path, or <code>null</code>.
    */
   TreeItem restore(final Tree tree)
   {
      if (path == null || path.isEmpty() || tree == null || tree.isDisposed()) {
         return null;
      }

      TreeItem targetItem = null;

      List<TreeItem> currentTreeItems = Arrays.asList(tree.getItems());
      List<String> currentIdPath = new LinkedList<String>(path);

      // Walk through the path in the model.
      while (!currentIdPath.isEmpty()) {
         String nextId = currentIdPath.remove(0);
         boolean found = false;
         for (TreeItem treeItem : currentTreeItems) {
            // Does current ID match.
            Object data = treeItem.getData();
            if (data == null) {
               return null;
            }
            if (nextId.equals(getId(data))) {
               targetItem = treeItem;
               found = true;
               break;
            }
         }
         // ID not found in currentTreeItems, path changed. Abort.
         if (!found) {
            return null;
         }
         // Walk one level down.
         currentTreeItems = Arrays.asList(targetItem.getItems());
      }

      if (targetItem != null) {
         // Enable concrete implementation to restore custom data for the
         // top item.
         Object topData = targetItem.getData();
         restore(topData);
      }

      return targetItem;
   }



   /**
    * Returns an ID that unique identifies the specified model element.
    * 
    * @param data
    *           Data to identify.
    * @return The ID, or <code>null</code>.
    */
   protected abstract String getId(Object data);



   /**
    * This method is called after {@link #save(TreeItem)} saved all elements of
    * the path. It allows to implement custom storage for the top item.
    * 
    * @param topData
    *           Custom data of the top tree item that shall be stored.
    */
   protected void save(Object topData)
   {
      // NOP
   }



   /**
    * This method is called after {@link #restore(Tree)} restored all elements
    * of the path. It allows to implement custom storage for the top item.
    * 
    * @param topData
    *           Custom data of the top tree item that shall be restored.
    */
   protected void restore(Object topData)
   {
      // NOP
   }
}
