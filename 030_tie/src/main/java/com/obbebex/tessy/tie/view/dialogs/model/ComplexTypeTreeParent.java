package com.obbebex.tessy.tie.view.dialogs.model;

import com.obbebex.tessy.idb.api.IFObjectList;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFStruct;
import com.obbebex.ui.icons.common.Icon;

import java.util.ArrayList;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.graphics.Image;

/**
 * This class represents parent item for enums, structs,
 * and unions objects
 * 
 */
public class ComplexTypeTreeParent extends TreeItem 
{
   /**
    * Enum type which represents two groups of data, enums and
    * structure with union groups. 
    * 
    */
   public static enum ComplexType
   {
      ENUMS("Enums"),
      STRUCTS("Structs and Unions");
      
      /**
       * Text shown as the group label through toString.
       */
      private String name;

      private ComplexType(String name) 
      {
         this.name = name;
      }/*ComplexType*/
      
      /*--------------------------------------------------------------------------*/
      /** Returns enum type represented as string */
      public String toString() 
      {
         return name;
      }/*toString*/
      
   }/*ComplexType*/
      
   private IFObjectList ifTypeList;
   private ComplexType type;
   
   /*--------------------------------------------------------------------------*/
   /**
    * Creates a ComplexTypeTreeParent object.
    * 
    * @param parent Parent tree item.
    * @param ifTypeList Interface object list used for tree children creation.
    * @param type Complex object type.
    */
   public ComplexTypeTreeParent(ITreeItem parent, IFObjectList ifTypeList, ComplexType type) 
   {
      // The parent starts with a null child list and would create children lazily in getChildren.
      super(parent);
      
      Assert.isNotNull(ifTypeList);
      Assert.isNotNull(type);
      
      this.ifTypeList = ifTypeList;
      this.type = type;

      // Children are built at once, not lazily, so that hasChildren below can report the real
      // count. The list must exist before createChildren runs, because it adds to it.
      children = new ArrayList<ITreeItem>();
      createChildren();
      
   }/*ComplexTypeTreeParent*/

   /*--------------------------------------------------------------------------*/
   /**
    * Creates children to this tree object. Empty structures and structures
    * declared inside other structures are skipped.
    */
   protected void createChildren() 
   {
      // Objects that are not structs are always added; only structs are filtered.
      for (IFObject trcObject : ifTypeList) 
      {
         if (trcObject instanceof IFStruct) 
         {
            IFStruct ifStruct = (IFStruct) trcObject;
            // A struct with no members, or one declared inside another struct, is left out of this
            // group.
            if ((ifStruct.getChildren().isEmpty())
            || (ifStruct.declaredInsideStruct()))
               continue;
         }
         children.add(new ComplexTypeTreeItem(this, trcObject));
      }
   }/*createChildren*/
   
   /*--------------------------------------------------------------------------*/
   /**
    * Returns name of the tree item element. 
    */
   @Override
   public String getName()
   {
      return type.toString();
   }/*getName*/
   
   /*--------------------------------------------------------------------------*/
   /**
    * For complex type tree parent children is true if there are at least some
    * of them.
    * 
    * @return Information about complex object children existing.
    */
   @Override
   public boolean hasChildren()
   {
      // False when the database list held nothing that passed the filter, so an empty group shows
      // no expand arrow.
      return ((children != null) && (!children.isEmpty()));
   }/*hasChildren*/
   
   /*--------------------------------------------------------------------------*/
   /**
    * Retrieves predefined icon for this tree item element. 
    */
   @Override
   public Image getImage() 
   {
      // Any value other than ENUMS, including STRUCTS, gets the struct icon.
      Icon icon = (type == ComplexType.ENUMS) ? Icon.ENUM : Icon.STRUCT;
      return icon.getImage();
   }/*getImage*/
   
}/*ComplexTypeTreeParent*/
