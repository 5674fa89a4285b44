package com.obbebex.tessy.tie.view.dialogs.model;

import com.obbebex.tessy.idb.api.IFType;

/**
 * This class it the dataItem which holds Basic data type.
 * 
 */
public class BasicTypeTreeItem extends DataItem<IFType> 
{
   /*--------------------------------------------------------------------------*/
   /** 
    * Creates a BasicTypeTreeItem object.
    * 
    * @param Parent Parent tree item.
    * @param type Data type which should be visualized.
    */
   public BasicTypeTreeItem(ITreeItem Parent, IFType type) 
   {
      // The item keeps the type, so getName below reads it on every call and does not cache it.
      super(Parent, type);
   }/*BasicTypeTreeItem*/

   /*--------------------------------------------------------------------------*/
   /**
    * Returns name of the tree item element. 
    */
   public String getName()
   {
      // The label comes from the type's own type name, not from toString.
      return data.getTypeName();
   }/*getName*/
   
}/*BasicTypeTreeItem*/
