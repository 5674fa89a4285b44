package com.obbebex.tessy.tie.view.dialogs.model;

import org.eclipse.swt.graphics.Image;

/**
 * This interface defines data set of a tree item.
 * 
 */
public interface ITreeItem 
{
   /**
    * Returns name of the tree item element. 
    */
   String getName();
   
   /**
    * Returns image of the tree item element.
    */
   Image getImage();
   
   /**
    * Checks if the tree item has children.
    */
   boolean hasChildren();
   
   /**
    * Returns list of the tree item children. 
    */
   ITreeItem[] getChildren();
   
   /**
    * Returns parent of the tree item.
    */
   ITreeItem getParent();
   
   /**
    * Disposes tree item resources.
    */
   void dispose();
   
}/*ITreeItem*/
