package com.obbebex.tessy.idb.api.types;

import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFDataFormat;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.asap.ASAPInfo;
import com.obbebex.tessy.idb.api.compare.IFCmpResult;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public interface IFObject extends IDBObject {
	/**
	 * Constant name string for objects that have no name of their own.
	 */
	public final static String NO_NAME = "(no_name)";
	public String getQualifiedName(boolean addScope);	
	public String getTypeName();
	public IFType getType();

	public int getSource();
	
	public long getTypePragma();
	public long getVariablePragma();
	public long getModifier();
	
	public boolean isGenuine();
	public boolean isConst();
	public boolean isAnonymousStructure();
	
	public IFCmpResult compare(IFObject obj);

	public int getSize();
	public void setSize(int size);
	public void setIsCallRef(boolean callRef);
	public boolean isCallRef();
	public Set<Integer> getCallRefs();
	public boolean getShouldDefine();
	public void setShouldDefine(boolean shouldDefine);
	public ASAPInfo getASAPInfo();
	public IFPass getPassing();
	public IFPass getInitialPassing();
	public IFDataFormat getDataFormat();
	public void setDataFormat(IFDataFormat dataformat);
	public void setUseInReport(boolean use);
	public boolean useInReport();
	public EnumSet<IFPass> getAllowedPassing();
	public void resetPassing();
	public void updatePassing(IFPass passing);

	public IFObject getParent();
	/** clones the object and assigns the parent **/
	public IFObject clone(IDBParent parent, IFObject parentint,
			AtomicInteger lastid, IFScope scope);
	/**
	 * Looks up an object by id, with a flag that limits the search to globals.
	 */
	public IFObject findId(int id, boolean only_globals);

	public boolean isStructure();
	/** true, if the Variable is a advanced stub variable (yellow one) **/
	public boolean isAdvancedStubVariable();
	/** true, if the Variable is a advanced stub variable (yellow one) which might be overwritten*/
	public boolean validAdvancedStubVariable();
	public boolean validStubVector();
	public int getAdvancedStubVariableVectorSize();
	public void setAdvancedStubVariableVectorSize(int size);
	public IDBParent getParentDB();
	public boolean validTarget(IFPointerBase ifpointer, boolean ignoreStubvariable);
	public void setPassing(IFPass passing);
}
