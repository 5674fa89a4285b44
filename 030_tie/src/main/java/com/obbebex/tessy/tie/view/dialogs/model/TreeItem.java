package com.obbebex.tessy.tie.view.dialogs.model;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Image;

/**
 * Provides base functionality for tree items.
 * 
 */
public abstract class TreeItem implements ITreeItem 
{
   protected ArrayList<ITreeItem> children;
   protected ITreeItem parent;
   
   /*--------------------------------------------------------------------------*/
   /**
    * Creates a TreeItem object.
    * 
    * @param parent Parent tree item.
    */
   public TreeItem(ITreeItem parent) 
   {
      this.parent = parent;
   }/*TreeItem*/
   
   /*--------------------------------------------------------------------------*/
   /** {@inheritDoc} */
   public Image getImage() 
   {
      // The base item has no image; the viewer shows the label alone.
      return null;
   }/*getImage*/

   /*--------------------------------------------------------------------------*/
   /** {@inheritDoc} */
   public ITreeItem[] getChildren() 
   {
      // Children are created on the first call only. Subclasses that fill the list earlier skip
      // this step.
      if (children == null)
      {
         children = new ArrayList<ITreeItem>();
         createChildren();
      }
      // Returns a fresh array, so callers cannot change the internal list.
      return children.toArray(new ITreeItem[children.size()]);
   }/*getChildren*/

   /*--------------------------------------------------------------------------*/
   /** {@inheritDoc} */
   public ITreeItem getParent() 
   {
      return parent;
   }/*getParent*/
   
   /*--------------------------------------------------------------------------*/
   /** {@inheritDoc} */
   public boolean hasChildren() 
   {
      // Default for leaves. Parents must override this, because getChildren alone does not tell
      // the viewer to show an expand arrow.
      return false;
   }/*hasChildren*/

   /*--------------------------------------------------------------------------*/
   /**
    * Used for children creation. Should be overwritten in
    * derived classes, to specifies needed children elements.
    */
   protected void createChildren()
   {
   }/*createChildren*/
   
   /*--------------------------------------------------------------------------*/
   /** {@inheritDoc} */
   public void dispose() 
   {
   }/*dispose*/
   
}/*TreeItem*/
