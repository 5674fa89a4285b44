package com.obbebex.tessy.tie.view.dnd;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tie.view.model.TreeObject;

import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Drag and drop adapter is triggered by interface tree viewer elements
 * as soon as dragging is started.
 * Adapter specifies data type of the object to be transfered and sets 
 * data passing external object and names.
 * 
 */
public class TestInterfaceDragSourceAdapter extends DragSourceAdapter 
{
   /*--------------------------------------------------------------------------*/
   /**
    * Event callback used for start dragging element which should
    * be checked if it's relevant and if not disable drag n drop.
    */
   @Override
   public void dragStart(DragSourceEvent event) 
   {
      // Cancels the drag when canDrag rejects the selection.
      if (!canDrag(event))
         event.doit = false;
   }/*dragStart*/

   /*--------------------------------------------------------------------------*/
   /**
    * Event callback used for setting data for transfering
    * from one object to another.
    */
   @Override
   public void dragSetData(DragSourceEvent event) 
   {
      DragSource dragSource = (DragSource) event.getSource();
      Tree elementTree = (Tree) dragSource.getControl();
      TreeItem[] selectedItems = elementTree.getSelection();
     
      // This assumes dragStart let the drag go on, so there is exactly one selected item whose
      // data is a TreeObject with an IFObject.
      IFObject selectedTreeObject = ((TreeObject)selectedItems[0].getData()).getIFObject();
      IFPass passing = selectedTreeObject.getPassing();
      String name = selectedTreeObject.getQualifiedName(false);
      long id = selectedTreeObject.getId();
      // The payload is "passing:name:id". For example, passing IN, name a.b and id 42 give
      // "IN:a.b:42". The receiver must split it in the same order.
      event.data = String.format("%s:%s:%d", passing, name, id);      
   }/*dragSetData*/
   
   /*--------------------------------------------------------------------------*/
   /**
    * Check if dragged element is relevant. 
    * 
    * @param event Drag source event used for data checking.
    * @return True if data for drag n drop are relevant.
    */
   private static boolean canDrag(DragSourceEvent event) 
   {
      DragSource dragSource = (DragSource) event.getSource();
      Tree elementTree = (Tree) dragSource.getControl();
      TreeItem[] selectedItems = elementTree.getSelection();
      // Only one item may be selected; zero items or several items cancel the drag.
      if (selectedItems.length != 1) //get selected items - only one allowed
         return false;
      Object object = selectedItems[0].getData();
      if (!(object instanceof TreeObject)) //check object validity
         return false;
      IFObject ifObject = ((TreeObject) object).getIFObject();
      // Tree nodes without an IFObject, such as function nodes, cannot be dragged.
      if (ifObject == null) //filter out not relevant objects
         return false;

      IFType type = ifObject.getType();
      // Arrays and scalars pass. All other non-scalar types, such as structures, are rejected.
      if ((type != IFType.ARRAY) //arrays can be dragged
      && (!type.isScalar()))  //if it's not scalar drag n drop needs to be disabled
         return false;
     
      return true;
   }/*canDrag*/

}/*TestInterfaceDragSourceAdapter*/
