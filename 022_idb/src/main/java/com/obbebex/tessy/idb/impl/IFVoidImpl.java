/*
 * Represents the C void type: its name template is "void %s", it has no global type to resolve,
 * and its only allowed passing is IRRELEVANT, with every passing update ignored. Cloning picks the
 * comparison-aware IFCmpVoidImpl when the source already is one or when the new parent implements
 * IFCmpObjectInterface, so a void inside a comparison tree keeps its comparison behaviour.
 */
package com.obbebex.tessy.idb.impl;

import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFVoid;
import com.obbebex.tessy.idb.impl.compare.IFCmpObjectInterface;
import com.obbebex.tessy.idb.impl.compare.IFCmpVoidImpl;
import com.obbebex.tessy.idb.impl.parser.IFObjectFactory;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

public 
class IFVoidImpl extends IFObjectImpl implements IFVoid
{


   /**********************************************************************************************
    ** methods to create object by parsing idb database
    *********************************************************************************************/



   public
   IFVoidImpl(IFObjectFactory.CreateParameter param)
   {
      super(param);
   }

   /***********************************************************************************************
    ** clone relatedmethods
    **********************************************************************************************/

    protected
    IFVoidImpl(IFVoidImpl source_void, IDBParent newidb, IFObjectImpl parent, AtomicInteger lastid, IFScope newscope)
    {
        super(source_void, newidb, parent, lastid, newscope);
    }


    @Override
    protected
    String createNameTemplate()
    {
        return "void %s";
    }


    @Override
    public
    IFObject clone(IDBParent newidb, IFObject parent, AtomicInteger lastid, IFScope newscope)
    {
    	IFVoidImpl ret;
    	
    	// Either condition is enough to produce a comparison-aware copy. In both branches the
    	// parent is cast to IFObjectImpl, so a parent of any other IFObject type fails with a
    	// ClassCastException.
    	if (this instanceof IFCmpVoidImpl || parent instanceof IFCmpObjectInterface) {
    		ret = new IFCmpVoidImpl(this, newidb, (IFObjectImpl)parent, lastid, newscope);
    	} else {
    		// create copy of source object
			ret = new IFVoidImpl(this, newidb, (IFObjectImpl)parent, lastid, newscope);		
    	}
     
		return ret;
	}
    

    @Override
    protected
    IFObject findGlobalTypeRefId(int id)
    {
        // void has no global type to look up
        return null;
    }


    @Override
    public EnumSet<IFPass> getAllowedPassing()
    {
        // void always irrelevant
        return EnumSet.of(IFPass.IRRELEVANT);
    }

    /**
     * Both updatePassing overloads leave the object unchanged, including calls with from_parent or
     * initialize set, so passing pushed down from a parent struct never reaches a void object.
     */
    @Override
    public
    void updatePassing(IFPass passing)
    {
        // void always irrelevant
    }


    @Override
    protected
    void updatePassing(IFPass passing, boolean from_parent, boolean initialize)
    {
        // void always irrelevant
    }
    
}
