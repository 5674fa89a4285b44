/*
 * Tree node for a function whose children are advanced stub variables, shown only when a caller is
 * known and the caller's stub usage for this function is an advanced stub. Both hasChildren and
 * getChildren check the unused flag and the stub usage again on each call. They drop the cached
 * child list when children should not appear, so a change of stub usage takes effect on the next
 * query.
 */
package com.obbebex.tessy.tie.view.model;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IFObjectList;
import com.obbebex.tessy.idb.api.IFStubUsage;

import java.util.ArrayList;

//***************************************************************************
//
// class FunctionObject
//
// This class represents an function in the tree. The (optional) advanced
// stub variables are children of the function.
//
//***************************************************************************
public class FunctionObject extends TreeParent
{
	private IDBFunction fCaller;
	
	public FunctionObject(TreeParent parent, IDBObject idb_object, IDBFunction caller)
	{
		super(parent, idb_object);
		fCaller = caller;
	} // FunctionObject

	public IDBFunction getIDBFunction()
	{
		return (IDBFunction)fIDBObject;
	} // getIDBFunction

	public IDBFunction getCaller()
	{
		return fCaller;
	} // getCaller

	//-------------------------------------------------------
	// hasChildren
	// Whether this has children depends on whether we use an advanced stub. 
	//-------------------------------------------------------	
	@Override
   public boolean hasChildren()
	{
		// An unused function never shows children, and the cache is cleared so old stub variables
		// are not reused once the node is used again.
		if (unused)
		{
			fChildren = null;
			return false;
		}
		
		IDBFunction idb_function = (IDBFunction)fIDBObject;

		// With no caller there is no stub usage to look up, so the function counts as childless.
		if (fCaller != null)
		{
			IFStubUsage stub_usage = fCaller.getStubUsage(idb_function);
			
			if (stub_usage.isAdvancedStub())
				return true;
		}
			
		fChildren = null;
		return false;
	} // hasChildren
	
	//--------------------------------------------------------------------------
	// getChildren
	//--------------------------------------------------------------------------
	@Override
   public TreeObject[] getChildren()
	{
		if (unused)
		{
			fChildren = null;
			return super.getChildren();
		}
		
		IDBFunction idb_function = (IDBFunction)fIDBObject;

		// With no caller the cached list is left as it is, and the parent class decides what to
		// return.
		if (fCaller != null)
		{
			IFStubUsage stub_usage = fCaller.getStubUsage(idb_function);
			
			if (stub_usage.isAdvancedStub())
			{
				// Variables are built only when the cache is null or empty, so an empty list is
				// rebuilt on every call; a null variable list leaves it empty.
				if (fChildren == null || fChildren.isEmpty())
				{
					fChildren = new ArrayList<TreeObject>();
					IFObjectList variables = fCaller.getAdvancedStubVariables(idb_function);
					
					if (variables != null)
					{
						for (IDBObject child : variables)
							addChild(TreeObjectFactory.createTreeObject(this, child, null));
					}
				}
			}
			else
				fChildren = null;
		}
		
		return super.getChildren();
	} // getChildren

} // class FunctionObject
