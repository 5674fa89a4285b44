package com.obbebex.tessy.tie.view.dialogs.model;

import com.obbebex.tessy.idb.api.IDBDatabase;

import org.eclipse.core.runtime.Assert;

/**
 * This class represents base parent element for all tree relevant data.
 * 
 */
public class TreeRoot extends TreeItem 
{
   private IDBDatabase database;
   
   /*--------------------------------------------------------------------------*/
   /**
    * Creates a TreeRoot object.
    * 
    * @param database Database used for tree creation.
    */
   public TreeRoot(IDBDatabase database) 
   {
      // The root has no parent; a null parent marks the top of the tree.
      super(null);
      
      Assert.isNotNull(database);
      this.database = database;
   }/*TreeRoot*/
   
   /*--------------------------------------------------------------------------*/
   /**
    * Creates the children for basic types, enums and structures. 
    */
   protected void createChildren() 
   {
      // Groups appear in this fixed order: basic types, enums, then structs and unions.
      children.add(new BasicTypeTreeParent(this));
      children.add(new ComplexTypeTreeParent(this, database.getEnumList(), ComplexTypeTreeParent.ComplexType.ENUMS));
      children.add(new ComplexTypeTreeParent(this, database.getStructList(), ComplexTypeTreeParent.ComplexType.STRUCTS));   
   }/*createChildren*/
   
   /*--------------------------------------------------------------------------*/
   /**
    * Returns name of the tree item element. 
    */
   public String getName()
   {
      return "Types";
   }/*getName*/
   
   /*--------------------------------------------------------------------------*/
   /**
    * Root element always contains elements.
    * 
    * @return True
    */
   public boolean hasChildren()
   {
      // Always true, because createChildren always adds its three group items.
      return true;
   }/*hasChildren*/
   
}/*TreeRoot*/
