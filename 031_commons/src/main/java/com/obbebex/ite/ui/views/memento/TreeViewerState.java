package com.obbebex.ite.ui.views.memento;

import com.obbebex.tessy.model.service.Services;
import com.obbebex.preferences.api.PreferenceService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * State of a TreeViewer.
 */
public abstract class TreeViewerState implements Serializable
{
   /**
    * Enables debug output that trace the memento steps.
    */
   private static final boolean ENABLE_TRACE = false;

   /**
    * Serial version UID.
    */
   private static final long serialVersionUID = 4026280633513200866L;

   /**
    * Max number of selected elements.
    */
   private static final int MAX_SELECTED_ELEMENTS = 100;

   /**
    * Max number of expanded elements.
    */
   private static final int MAX_EXPANDED_ELEMENTS = 25;

   /**
    * List of os current expanded elements.
    */
   private List<TreePath> expandedElements;

   /**
    * List of current selected elements.
    */
   private List<TreePath> selectedElements;

   /**
    * The TreePath of the top item.
    */
   private TreePath topItemPath;



   /**
    * Saves current state in the specified viewer.
    * 
    * @param viewer
    *           Viewer to inspect.
    */
   void save(final TreeViewer viewer)
   {
      if (viewer == null) {
         trace("save -> viewer is null.");
         return;
      }
      final Tree tree = viewer.getTree();
      if (tree.isDisposed()) {
         trace("save -> tree is disposed.");
         return;
      }

      saveExpandedElements(tree);
      saveSelectedElements(tree);
      saveTopItem(tree);
   }



   /**
    * Restores the state in the specified viewer.
    * 
    * @param viewer
    *           Viewer to inspect.
    */
   void restore(final TreeViewer viewer)
   {
      if (viewer == null) {
         trace("restore -> viewer is null.");
         return;
      }
      final Tree tree = viewer.getTree();
      if (tree.isDisposed()) {
         trace("restore -> tree is disposed.");
         return;
      }
      try {
         tree.setRedraw(false);
         PreferenceService preferenceService = Services.require(PreferenceService.class);
         if (preferenceService.getBoolean("project.rememberViewerState")) {
            restoreExpandedElements(viewer);
            restoreSelectedElements(viewer);
            restoreTopItem(tree);
         }
         else {
            viewer.expandToLevel(getAutoExpandLevel());
         }
      }
      finally {
         tree.setRedraw(true);
      }
   }



   /**
    * Creates a TreePath instance that is compatible to this
    * TreeViewState.
    * @return A new TreePath.
    */
   protected abstract TreePath createTreePath();



   /**
    * Default expand level of the tree.
    * 
    * @return The expand level.
    */
   protected abstract int getAutoExpandLevel();



   /**
    * Whether the tree is always expanded completely; subclasses read their preference for it.
    *
    * @return True to expand all levels.
    */
   protected boolean alwaysAutoExpand()
   {
      return false;
   }



   /**
    * Saves the current expanded elements of the specified tree.
    * 
    * @param tree
    *           Tree to inspect.
    */
   private void saveExpandedElements(final Tree tree)
   {
      List<TreeItem> expandedItems = new ArrayList<TreeItem>();
      List<TreeItem> itemQueue = new LinkedList<TreeItem>();

      itemQueue.addAll(Arrays.asList(tree.getItems()));
      int expandedCount = 0;

      while (!itemQueue.isEmpty()) {
         final TreeItem item = itemQueue.remove(0);
         if (item.getExpanded()) {
            expandedCount += 1;
            if (expandedCount > MAX_EXPANDED_ELEMENTS) {
               trace("save expanded elements -> max number of elements exceeded.");
               // Abort, to many elements.
               return;
            }
            expandedItems.add(item);
            itemQueue.addAll(0, Arrays.asList(item.getItems()));
         }
      }
      expandedElements = getTreePaths(expandedItems);
      trace("save expanded elements -> " + expandedElements.toString());
   }



   /**
    * Saves the current selected elements of the specified tree.
    * 
    * @param tree
    *           Tree to inspect.
    */
   private void saveSelectedElements(final Tree tree)
   {
      TreeItem[] selection = tree.getSelection();
      if (selection.length > MAX_SELECTED_ELEMENTS) {
         trace("save selected elements -> max number of elements exceeded.");
         // Abort, to many elements.
         return;
      }
      List<TreeItem> selectedItems = Arrays.asList(selection);
      selectedElements = getTreePaths(selectedItems);
      trace("save selected elements -> " + selectedElements.toString());
   }



   private void saveTopItem(final Tree tree)
   {
      topItemPath = getTreePath(tree.getTopItem());
      trace("save top item -> " + topItemPath.toString());
   }



   /**
    * Restores the expanded elements of the specified tree.
    * 
    * @param viewer
    *           Viewer that should receive the state.
    */
   private void restoreExpandedElements(TreeViewer viewer)
   {
      viewer.collapseAll();
      if (expandedElements == null) {
         trace("restore expanded elements -> no data available, expand tree to default level.");
         viewer.expandToLevel(getAutoExpandLevel());
         return;
      }

      Tree tree = viewer.getTree();
      for (final TreePath path : expandedElements) {
         final TreeItem item = path.restore(tree);
         final Object data = (item == null) ? null : item.getData();
         if (data != null) {
            trace(String.format("restore expanded elements -> expand element '%s'", path.toString()));
            viewer.setExpandedState(data, true);
         }
         else {
            trace(String.format("restore expanded elements -> element '%s' not found.", path.toString()));
         }
      }
   }



   private void restoreSelectedElements(TreeViewer viewer)
   {
      if (selectedElements == null) {
         trace("restore selected elements -> no data available.");
         return;
      }
      Tree tree = viewer.getTree();
      Set<Object> newSelection = new HashSet<Object>();
      for (final TreePath path : selectedElements) {
         final TreeItem item = path.restore(tree);
         final Object data = (item == null) ? null : item.getData();
         if (data != null) {
            trace(String.format("restore selected elements -> select element '%s'", path.toString()));
            newSelection.add(data);
         }
         else {
            trace(String.format("restore selected elements -> element '%s' not found.", path.toString()));
         }
      }
      viewer.setSelection(new StructuredSelection(newSelection.toArray()));
   }



   private void restoreTopItem(Tree tree)
   {
      if (topItemPath == null) {
         trace("restore top item -> no data available.");
         return;
      }
      final TreeItem topItem = topItemPath.restore(tree);
      if (topItem != null) {
         trace(String.format("restore top item -> '%s'", topItemPath.toString()));
         tree.setTopItem(topItem);
      }
      else {
         trace(String.format("restore top item -> element '%s' not found.", topItemPath.toString()));
      }
   }



   /**
    * Returns the TreePaths of all specified TreeItems.
    * 
    * @param items
    *           List of TreeItems to convert.
    * @return The paths, never <code>null</code>.
    */
   private List<TreePath> getTreePaths(final Collection<? extends TreeItem> items)
   {
      List<TreePath> result = new ArrayList<TreePath>(items.size());
      for (final TreeItem item : items) {
         final TreePath path = getTreePath(item);
         result.add(path);
      }
      return result;
   }



   /**
    * Returns the TreePath from the root to the specified TreeItem.
    * 
    * @param item
    *           Item to inspect.
    * @return The TreePath, never <code>null</code>.
    */
   private TreePath getTreePath(final TreeItem item)
   {
      final TreePath result = createTreePath();
      result.save(item);
      return result;
   }



   /**
    * Writes a trace message.
    * 
    * @param message
    *           Message to write.
    */
   protected final void trace(String message)
   {
      if (ENABLE_TRACE) {
         System.out.println(String.format("TreeViewerState: %s", message));
      }
   }
}
