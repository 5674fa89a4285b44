/*
 * Base node of the interface tree. It holds either a fixed name or a database object, plus a
 * parent link and an unused flag, and by default has no children. Subclasses override hasChildren
 * and getChildren. Questions about the test kind, such as isFunctionIF, are passed up through the
 * parents. toString gives the label shown for the node.
 */
package com.obbebex.tessy.tie.view.model;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.types.IFArrayDimension;
import com.obbebex.tessy.idb.api.types.IFEnum;
import com.obbebex.tessy.idb.api.types.IFEnumValue;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.services.idb.IDBVariableDisplayNameProvider;

//***************************************************************************
//
// class TreeObject
//
// This class represents an object in the tree.
//
//***************************************************************************
public class TreeObject
{
   protected String fName;
   protected TreeParent fParent;
   protected IDBObject fIDBObject;
   protected boolean unused;

   /**
    * Read once, when the class loads, from a system property; false when the property is not set.
    */
   protected static final boolean fShowIds = Boolean.parseBoolean(System.getProperty(
         "com.obbebex.tessy.show_states_colum", "false"));

   public TreeObject(TreeParent parent, String name)
   {
      fName = name;
      fParent = parent;
      fIDBObject = null;
      // A new node copies its parent's unused flag at construction; a later change to the parent
      // is not copied here.
      unused = (parent != null) ? parent.unused : false;
   } // TreeObject

   public TreeObject(TreeParent parent, IDBObject idb_object)
   {
      fName = null;
      fParent = parent;
      fIDBObject = idb_object;
      unused = (parent != null) ? parent.unused : false;
   } // TreeObject Constructor

   public boolean isUnused()
   {
      return unused;
   }

   /**
    * These three ask the parent chain, so each call needs a non-null parent up to a node that
    * answers the question itself.
    */
   public boolean isFunctionIF()
   {
      return fParent.isFunctionIF();
   }

   public boolean isComponentTest()
   {
      return fParent.isComponentTest();
   }

   public boolean isCPPTest()
   {
      return fParent.isCPPTest();
   }

   public void setUnused(boolean unused)
   {
      this.unused = unused;
   }

   public IDBObject getIDBObject()
   {
      return fIDBObject;
   }

   public IFObject getIFObject()
   {
      // Returns null when the database object is not an IFObject, which includes nodes built from
      // a name only.
      if (fIDBObject instanceof IFObject)
         return (IFObject) fIDBObject;
      return null;
   }

   public IDBFunction getIDBFunction()
   {
      if (fIDBObject instanceof IDBFunction)
         return (IDBFunction) fIDBObject;
      return null;
   }

   public TreeParent getParent()
   {
      return fParent;
   } // getParent

   public boolean isRoot()
   {
      // A node built from a name only has no database object, so it counts as root.
      if (fIDBObject == null)
         return true;
      return false;
   }

   //-------------------------------------------------------
   // hasChildren
   //-------------------------------------------------------
   public boolean hasChildren()
   {
      return false;
   } // hasChildren

   //-------------------------------------------------------
   // getChildren
   //-------------------------------------------------------	
   public TreeObject[] getChildren()
   {
      return null;
   } // getChildren

   //--------------------------------------------------------------------------
   // hasPassing
   //--------------------------------------------------------------------------
   public boolean hasPassing()
   {
      IFObject ifobject = this.getIFObject();

      if (ifobject != null)
      {
         // Global enum types, array dimensions and enum values have no passing.
         if ((ifobject instanceof IFEnum && ifobject.getScope() == IFScope.GLOBALTYPE)
               || ifobject instanceof IFArrayDimension
               || ifobject instanceof IFEnumValue)
            return false;

         // An advanced stub variable has passing only while it is still valid.
         if (ifobject.isAdvancedStubVariable() && !ifobject.validAdvancedStubVariable())
            return false;

         return true;
      }

      // Nodes without an IFObject have no passing.
      return false;
   } // hasPassing

   //-------------------------------------------------------
   // toString
   //-------------------------------------------------------
   @Override
   public String toString()
   {
      // An explicit name, such as the "1. Dimension" label that ArrayDimension sets, comes before
      // the database display name.
      if (fName != null)
      {
         return fName;
      }

      return IDBVariableDisplayNameProvider.getDisplayName(fIDBObject);
   } // TreeObject:toString

} // class TreeObject
