package com.obbebex.tessy.tie.view.dialogs.model;

import com.obbebex.tessy.idb.api.types.IFObject;

/**
 * This class it the dataItem which holds complex objects as enums,
 * structures and unions.
 * 
 */
public class ComplexTypeTreeItem extends DataItem<IFObject>
{
   /*--------------------------------------------------------------------------*/
   /**
    * Creates a ComplexTypeTreeItem object.
    * 
    * @param Parent Parent tree item.
    * @param ifObject Interface object which should be visualized.
    */
   public ComplexTypeTreeItem(ITreeItem Parent, IFObject ifObject)
   {
      // DataItem asserts that ifObject is not null.
      super(Parent, ifObject);
   }/*ComplexTypeTreeItem*/

   /*--------------------------------------------------------------------------*/
   /**
    * Returns name of the tree item element. 
    */
   public String getName()
   {
      // The label is the object's declaration text rather than its plain name.
      return data.getDeclaration();
   }/*getName*/
   
}/*ComplexTypeTreeItem*/
