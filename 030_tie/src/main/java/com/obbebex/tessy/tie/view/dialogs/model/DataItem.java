package com.obbebex.tessy.tie.view.dialogs.model;

import com.obbebex.ui.icons.common.Icon;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.graphics.Image;

/**
 * Is the base tree item for data representation.
 * 
 * @param <T> Data type. 
 */
public class DataItem<T> extends TreeItem
{
   protected T data;
   
   /*--------------------------------------------------------------------------*/
   /**
    * Creates a DataItem object.
    *
    * @param parent Parent tree item.
    * @param data Data which should be represented.
    */
   public DataItem(ITreeItem parent, T data) 
   {
      super(parent);
      
      // A null data value would fail later in getName, so the constructor rejects it at once.
      Assert.isNotNull(data);
      this.data = data;
   }/*DataItem*/
   
   /*--------------------------------------------------------------------------*/
   /** Returns data represented by this item. */
   public T getData()
   {
      return data;
   }/*getData*/
   
   /*--------------------------------------------------------------------------*/
   /** Returns name of the tree item element. */
   public String getName()
   {
      // Default label; subclasses replace it with a name taken from the typed data.
      return data.toString();
   }/*getName*/
   
   /*--------------------------------------------------------------------------*/
   /** Retrieves predefined icon for this tree item element. */
   @Override
   public Image getImage()
   {
      return Icon.VALUE.getImage();
   }/*getImage*/
   
}/*DataItem*/
