package com.obbebex.tessy.tie.view.dialogs.model;

import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.ui.icons.common.Icon;

import org.eclipse.swt.graphics.Image;

/**
 * This class represents parent item for list of basic variable types.
 * 
 */
public class BasicTypeTreeParent extends TreeItem 
{
   /*--------------------------------------------------------------------------*/
   /**
    * Creates a BasicTypeTreeParent object.
    *
    * @param parent Parent tree item.
    */
   public BasicTypeTreeParent(ITreeItem parent) 
   {
      super(parent);
   }/*BasicTypeTreeParent*/
   
   /*--------------------------------------------------------------------------*/
   /** 
    * Creates children to this tree item element.
    */
   protected void createChildren() 
   {
      // Only scalar types that report themselves available become children, in the order
      // IFType.values() returns them.
      for (IFType type : IFType.values()) 
         if ((type.isScalar()) && (type.isAvailable()))
            children.add(new BasicTypeTreeItem(this, type));
   }/*createChildren*/
   
   /*--------------------------------------------------------------------------*/
   /** 
    * Returns name of the tree item element. 
    */
   public String getName()
   {
      return "Basic Types";
   }/*getName*/
   
   /*--------------------------------------------------------------------------*/
   /**
    * Always true. 
    * 
    * @return True
    */
   public boolean hasChildren()
   {
      // Always true, so the viewer shows an expand arrow before createChildren has run; the list
      // may still be empty.
      return true;
   }/*hasChildren*/
   
   /*--------------------------------------------------------------------------*/
   /**
    * Retrieves predefined icon for this tree item element. 
    */
   public Image getImage() 
   {
      // Returns the shared image owned by Icon, so dispose does not free it.
      return Icon.TYPES.getImage();
   }/*getImage*/
   
}/*BasicTypeTreeParent*/
