/*
 * Builds the in-memory objects for parsed types, functions and databases, choosing between a plain
 * class and a compare-mode class for each kind according to a flag fixed when the factory is
 * built. A caller creates a CreateParameter from this factory, fills in its public fields, and
 * passes it to createIFObject or createIDBFunction. createIFObject dispatches on the parameter's
 * type code to one private creator per kind. createType is a separate path for enum, struct and
 * union types, built from an id counter and tag name instead of a CreateParameter.
 */
package com.obbebex.tessy.idb.impl.parser;

import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFStubUsage;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFEnumValue;
import com.obbebex.tessy.idb.impl.IDBDatabaseImpl;
import com.obbebex.tessy.idb.impl.IDBFunctionImpl;
import com.obbebex.tessy.idb.impl.IFArrayImpl;
import com.obbebex.tessy.idb.impl.IFEnumImpl;
import com.obbebex.tessy.idb.impl.IFEnumValueImpl;
import com.obbebex.tessy.idb.impl.IFFunctionImpl;
import com.obbebex.tessy.idb.impl.IFObjectImpl;
import com.obbebex.tessy.idb.impl.IFPointerImpl;
import com.obbebex.tessy.idb.impl.IFScalarImpl;
import com.obbebex.tessy.idb.impl.IFStructImpl;
import com.obbebex.tessy.idb.impl.IFStructureImpl;
import com.obbebex.tessy.idb.impl.IFVoidImpl;
import com.obbebex.tessy.idb.impl.compare.IDBCmpFunctionImpl;
import com.obbebex.tessy.idb.impl.compare.IFCmpArrayImpl;
import com.obbebex.tessy.idb.impl.compare.IFCmpEnumImpl;
import com.obbebex.tessy.idb.impl.compare.IFCmpEnumValueImpl;
import com.obbebex.tessy.idb.impl.compare.IFCmpFunctionImpl;
import com.obbebex.tessy.idb.impl.compare.IFCmpPointerImpl;
import com.obbebex.tessy.idb.impl.compare.IFCmpScalarImpl;
import com.obbebex.tessy.idb.impl.compare.IFCmpStructImpl;
import com.obbebex.tessy.idb.impl.compare.IFCmpVoidImpl;

import java.security.InvalidParameterException;
import java.util.concurrent.atomic.AtomicInteger;

public class IFObjectFactory {

	
	/**
	 * Set once by the constructor and never changed afterwards, so every object one factory
	 * creates comes from the same family: all compare classes or all plain ones.
	 */
	private boolean fCompareMode;

	public IFObjectFactory(boolean modeforCompare){
		fCompareMode = modeforCompare;
	}
	
	public IDBFunctionImpl createIDBFunction(CreateParameter param ){
		if(fCompareMode){
			return new IDBCmpFunctionImpl(param);
		}		
		return new IDBFunctionImpl(param);
	}
	
	/**
	 * Maps the type code in param.fType to a creator; for example INT32 goes to createScalar and
	 * yields IFScalarImpl, or IFCmpScalarImpl in compare mode. fType must be set first: the
	 * CreateParameter constructor leaves it null, and switching on a null enum throws
	 * NullPointerException.
	 */
	public IFObjectImpl createIFObject(CreateParameter param){
		switch(param.fType){
		case VOID:
			return createVoid(param);

		case UINT8:
		case UINT16:
		case UINT24:
		case UINT32:
		case UINT40:
		case UINT64:
		case CHAR:
		case WCHAR:            
		case INT8:
		case INT16:
		case INT24:
		case INT32:
		case INT40:
		case INT64:         
		case FLOAT32:
		case FLOAT64:
		case FLOAT96:
		case BOOLEAN:
		case BIT:
		case BIT_WORD:
			return createScalar(param);

		case ENUM:
			return createEnum(param);
		case ENUM_CONST:
			return createEnumValue(param);

		case FUNCTION:
			return createFunction(param);

		case ARRAY:
			return createArray(param);
		// Struct and union share one class; the parameter passed on still carries which of the two
		// it is in fType.
		case STRUCT:
		case UNION:
			return createStruct(param);

		case POINTER:
			return createPointer(param);

		// Any type code not listed above fails with an InvalidParameterException that names the
		// code.
		default:
			throw new InvalidParameterException("invalid typecode "+param.fType.toString());
		}
	}
	private IFObjectImpl createVoid(CreateParameter param) {
		if(fCompareMode){
			return  new IFCmpVoidImpl(param);
		}
		return  new IFVoidImpl(param);
	}
	
	private IFObjectImpl createScalar(CreateParameter param) {
		if(fCompareMode){
			return  new IFCmpScalarImpl(param);
		}
		return new IFScalarImpl(param);
	}
	
	private IFObjectImpl createEnumValue(CreateParameter param) {
		if(fCompareMode){
			return  new IFCmpEnumValueImpl(param);
		}		
		return new IFEnumValueImpl(param);
	}
	
	private IFObjectImpl createEnum(CreateParameter param) {
		if(fCompareMode){
			return  new IFCmpEnumImpl(param);
		}			
		return new IFEnumImpl(param);
	}
	
	private IFObjectImpl createStruct(CreateParameter param) {
		if(fCompareMode){
			return  new IFCmpStructImpl(param);
		}	
		return new IFStructImpl(param);
	}
	
	private IFObjectImpl createArray(CreateParameter param) {
		if(fCompareMode){
			return  new IFCmpArrayImpl(param);
		}			
		return new IFArrayImpl(param);
	}

	private IFObjectImpl createPointer(CreateParameter param) {
		if(fCompareMode){
			return  new IFCmpPointerImpl(param);
		}		
		return new IFPointerImpl(param);
	}
	
	private IFObjectImpl createFunction(CreateParameter param) {
		if(fCompareMode){
			return  new IFCmpFunctionImpl(param);
		}		
		return new IFFunctionImpl(param);
	}

	/**
	 * Builds a tagged type from the database, id counter and tag name. Only ENUM, STRUCT and UNION
	 * are handled; the enum constructors receive neither the type nor the anonymous flag, while
	 * the struct ones receive the type so struct and union stay distinct.
	 */
	public IFObjectImpl createType(IDBDatabaseImpl idb, IFType type, AtomicInteger id, 
			String tagname, boolean tessytag, boolean anonymous){
		switch (type) {
			case ENUM:
				if(fCompareMode){
					return new IFCmpEnumImpl( idb, id, tagname, tessytag);
				}else{
					return new IFEnumImpl( idb, id, tagname, tessytag);
				}
				
			case STRUCT:
			case UNION:
				if(fCompareMode){
					return new IFCmpStructImpl( idb, type, id, tagname, tessytag, anonymous);
				}else{
					return new IFStructImpl( idb, type, id, tagname, tessytag, anonymous);
				}
				
			// Every other type yields null rather than an exception, so callers must check the
			// result.
			default:
				return null;
		}
		
	}
	
	/**
	 * Non-static inner class, so each instance needs an enclosing factory and is created as
	 * factory.new CreateParameter(...). Its fields are public and mutable; the caller sets the
	 * ones that apply to the kind being created before passing it on.
	 */
	public class CreateParameter{
		public IDBParent 				fDB;
		public IFObjectImpl 			fParent;
		public IFType  					fType;
		public int 						fSize;
		public int 						fDefaultSize;
		public int                      fIncompleteId;
		public long 					fTypemodifier;
		public long 					fTypepragma;
		public long						fVariablepragma;
		public AtomicInteger			fId;
		public IFScope					fScope;
		public String					fName;
		public IFEnumValue.ValueState	fValueState;
		public String					fExtendedAttributes;
		public IFStubUsage 				fStubUsage;
		public boolean 					fComplete;
		public int 						fSource;
		public IFStructureImpl 			fTypeRef;
		public boolean 					fUseAsPointer;
		
		/**
		 * Only the database, parent, scope and id counter come from arguments, and the id counter
		 * is kept by reference. fSource starts at -1 and fValueState at NOT_DEFINED, while
		 * fIncompleteId is never assigned and keeps Java's default of 0.
		 */
		public CreateParameter(IDBParent db, IFObjectImpl parent, IFScope scope, AtomicInteger id){
			fDB 				= db;
			fParent 			= parent;
			fScope 				= scope;
			fId 				= id;
			
			fName 				= null;
			fType 				= null;
			fSource 			= -1;
			fTypemodifier   	= 0;
			fTypepragma     	= 0;
			fVariablepragma 	= 0;
			fExtendedAttributes = null;
			fDefaultSize 		= 0;
			fSize 				= 0;
			fValueState 		= IFEnumValue.ValueState.NOT_DEFINED;
			
			fTypeRef 			= null;
			fStubUsage 			= null;
			fComplete 			= false;
			fUseAsPointer 		= false;						
		}
	}
}
