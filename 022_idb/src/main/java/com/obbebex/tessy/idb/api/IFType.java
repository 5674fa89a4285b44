/*
 * Enumerates the kinds of type and ties each one to a fixed integer code, so that codes read from
 * elsewhere can become constants and back again. fromSACC reverses the constructor mapping and
 * falls back to NONE for any code it does not list. The is* methods sort constants into groups by
 * switching on them. Type names are not held here but fetched from the TypeTableImpl singleton,
 * and isAvailable builds on that lookup.
 */
package com.obbebex.tessy.idb.api;

import com.obbebex.tessy.idb.impl.typetable.TypeTableImpl;

/**
 * SACC centric abstraction of type.
 *
 */
public enum IFType
{
	/**
	 * NONE carries code 0, which no other constant uses, so fromSACC returns it for 0 and for any
	 * unknown code.
	 */
	NONE(0),
	
	/** Definitions of the type "void" not further specified. */
	VOID(IFType.SACC_UNDEF),
	
	UINT8    (IFType.SACC_CARD8),             /* 1 byte without sign. */
	UINT16   (IFType.SACC_CARD16),            /* 2 bytes without sign. */
	UINT24   (IFType.SACC_CARD24),            /* 3 bytes without sign. */
	UINT32   (IFType.SACC_CARD32),            /* 4 bytes without sign. */
	UINT40   (IFType.SACC_CARD40),            /* 5 bytes without sign. */
	UINT64   (IFType.SACC_CARD64),            /* 8 bytes without sign. */
	CHAR     (IFType.SACC_ZEICHEN),           /* 1 byte with character. */
	WCHAR    (IFType.SACC_WZEICHEN),          /* 2 bytes with character. */
	INT8     (IFType.SACC_GANZE8),            /* 1 byte with sign. */
	INT16    (IFType.SACC_GANZE16),           /* 2 bytes with sign. */
	INT24    (IFType.SACC_GANZE24),           /* 3 bytes with sign. */
	INT32    (IFType.SACC_GANZE32),           /* 4 bytes with sign. */
	INT40    (IFType.SACC_GANZE40),           /* 5 bytes with sign. */
	INT64    (IFType.SACC_GANZE64),           /* 8 bytes with sign. */
	FLOAT32   (IFType.SACC_REELLE32),          /* 4 bytes real. */
	FLOAT64   (IFType.SACC_REELLE64),          /* 8 bytes real. */
	FLOAT96   (IFType.SACC_REELLE96),          /* 12 bytes real. */
	BOOLEAN    (IFType.SACC_BOOLEAN),           /* boolean */
	BIT        (IFType.SACC_SINGLE_BIT),         /* single bit */
	BIT_WORD   (IFType.SACC_BIT_WORD),        /* bit field */

	/** Enumeration type. */
	ENUM  (IFType.SACC_AFZ),      
	ENUM_CONST (IFType.SACC_AFZ_KONST),
	
	/** Function type. */
	FUNCTION (IFType.SACC_FUNKTION),
	
	/** Array type. */
	ARRAY  (IFType.SACC_FELD),     

	/** Structural type. */
	STRUCT (IFType.SACC_SATZ),	    
	
	/** Union type. */
    UNION (IFType.SACC_VARIANT),	    
    /** Pointer. */
    POINTER(IFType.SACC_ZEIGER),
	/**
	 * isPointer and isScalar treat this exactly like POINTER.
	 */
	RPOINTER(IFType.SACC_RZEIGER),
	
	/* Virtual help types. */
	/** Help type for array dimensions. */
	ARRAY_DIM(IFType.SACC_FELD_DIM);      /* Help type Array element number per dimension */

	/**
	 * Codes must stay distinct because fromSACC uses them as switch labels. A new constant also
	 * needs its own case there, or it maps back to NONE.
	 */
	private static final int SACC_UNDEF       = 0x0023;
	private static final int SACC_CARD8       = 0x0005;
	private static final int SACC_CARD16      = 0x0006;
	private static final int SACC_CARD24      = 0x0024;
	private static final int SACC_CARD32      = 0x0007;
	private static final int SACC_CARD40      = 0x0026;
	private static final int SACC_CARD64      = 0x0016;
	private static final int SACC_ZEICHEN     = 0x0004;
	private static final int SACC_WZEICHEN    = 0x0017;
	private static final int SACC_GANZE8      = 0x0008;
	private static final int SACC_GANZE16     = 0x0009;
	private static final int SACC_GANZE24     = 0x0025;
	private static final int SACC_GANZE32     = 0x000A;
	private static final int SACC_GANZE40     = 0x0027;
	private static final int SACC_GANZE64     = 0x0015;
	private static final int SACC_REELLE32    = 0x000B;
	private static final int SACC_REELLE64    = 0x000C;
	private static final int SACC_REELLE96    = 0x000D;
	private static final int SACC_BOOLEAN     = 0x0018;
	private static final int SACC_SINGLE_BIT  = 0x0019;
	private static final int SACC_BIT_WORD    = 0x001A;
	private static final int SACC_AFZ         = 0x000F;
	private static final int SACC_AFZ_KONST   = 0x0010;
	private static final int SACC_FUNKTION    = 0x0012;
	private static final int SACC_FELD        = 0x0014;
	private static final int SACC_SATZ        = 0x001B;
	private static final int SACC_VARIANT     = 0x001E;
	private static final int SACC_ZEIGER      = 0x0021;
	private static final int SACC_RZEIGER     = 0x0022;
	private static final int SACC_FELD_DIM    = 0x0064;

	private int saccTypeCode;

	IFType(int saccTypeCode){
		this.saccTypeCode=saccTypeCode;
	}

	/**
	 * Returns the same stored code as getTypeCode.
	 */
	public int getSACCTypeCode(){
		return saccTypeCode;
	}

	/**
	 * Inverse of the constructor mapping: for every constant c, fromSACC(c.getSACCTypeCode())
	 * yields c again. For example, 0x0007 gives UINT32, while a code absent from the cases, such
	 * as 0x0001, gives NONE.
	 */
	public  static IFType fromSACC(int saccType){
		switch(saccType){
		case SACC_CARD8     : return UINT8;
		case SACC_CARD16    : return UINT16;
		case SACC_CARD24    : return UINT24;
		case SACC_CARD32    : return UINT32;
		case SACC_CARD40    : return UINT40;
		case SACC_CARD64    : return UINT64;
		case SACC_ZEICHEN   : return CHAR;
		case SACC_WZEICHEN  : return WCHAR;
		case SACC_GANZE8    : return INT8;
		case SACC_GANZE16   : return INT16;
		case SACC_GANZE24   : return INT24;
		case SACC_GANZE32   : return INT32;
		case SACC_GANZE40   : return INT40;
		case SACC_GANZE64   : return INT64;
		case SACC_REELLE32  : return FLOAT32;
		case SACC_REELLE64  : return FLOAT64;
		case SACC_REELLE96  : return FLOAT96;
		case SACC_BOOLEAN   : return  BOOLEAN;
		case SACC_SINGLE_BIT  :  return BIT;
		case SACC_BIT_WORD   : return BIT_WORD;
		case SACC_AFZ        : return ENUM;
		case SACC_AFZ_KONST  : return ENUM_CONST;
		case SACC_FUNKTION   : return FUNCTION;
		case SACC_FELD       : return ARRAY;
		case SACC_SATZ       : return STRUCT;
		case SACC_VARIANT    : return UNION;
		case SACC_ZEIGER     : return POINTER;
		case SACC_RZEIGER    : return RPOINTER;
		case SACC_UNDEF      : return VOID;
		case SACC_FELD_DIM   : return ARRAY_DIM;
		default : return NONE;
		}
	}


	public int getTypeCode(){
		return saccTypeCode;
	}


	/**
	 * True only for STRUCT and UNION; ARRAY is not included.
	 */
	public boolean isStructure(){
		if(this == STRUCT || this == UNION){
			return true;
		}
		return false;
	}

	public boolean isPointer(){
		if(this == POINTER || this == RPOINTER){
			return true;
		}
		return false;
	}

	/**
	 * Starts from true and clears it only for the listed composite, pointer, function and helper
	 * kinds. Every unlisted constant, including NONE, ENUM, BOOLEAN and the bit kinds, therefore
	 * counts as scalar.
	 */
	public boolean isScalar(){
		boolean bIsScalar = true;
		switch (this) {
		case VOID:
			bIsScalar = false;
			break;
		case ENUM_CONST:
			bIsScalar = false;
			break;
		case FUNCTION:
			bIsScalar = false;
			break;
		case ARRAY:
			bIsScalar = false;
			break;
		case STRUCT:
			bIsScalar = false;
			break;
		case UNION:
			bIsScalar = false;
			break;
		case POINTER:
			bIsScalar = false;
			break;
		case RPOINTER:
			bIsScalar = false;
			break;
		case ARRAY_DIM:
			bIsScalar = false;
			break;
		default:
			break;
		}

		return bIsScalar;
	}


	/**
	 * Type available.
	 */
	public boolean isAvailable () {
		// Relies on the type table reporting an absent name as null or as the marker "*unknown*";
		// any other name counts as available.
		String sTypName = getTypeName ();
		if (sTypName == null || sTypName.equals ("*unknown*")) {
			return false;
		}
		return true;
	}

	/**
	 * The type name.
	 * 
	 */ 
	public String getTypeName() {
		// Queries the shared type table on every call, passing 0L as the second argument; nothing
		// is cached in the enum.
		return TypeTableImpl.getInstance().getTypeName(this, 0L);
	}


	/**
	 * Is this a character type [CHAR,wchar_t,SCHAR...]
	 */
	public boolean isCharacter(){
		// The single-byte integers UINT8 and INT8 count as characters too, alongside CHAR and
		// WCHAR.
		boolean bIsCharacter = false;
		switch (this) {
		case UINT8:
		case CHAR  :
		case WCHAR :
		case INT8  :
			bIsCharacter = true;
			break;
		default:
			break;
		}
		return bIsCharacter;
	}

	/**
	 * Is this an integer type [SCHAR,long,ulong,uchar,ushort,...]
	 */
	public boolean isInteger() {
		// Besides the sized integers and the characters, BOOLEAN, the bit kinds and ENUM count as
		// integers; ENUM_CONST does not.
		boolean bIsInteger = false;
		switch(this){
		case UINT8     :
		case UINT16    :
		case UINT24    :
		case UINT32    :
		case UINT40    :
		case UINT64    :
		case CHAR      :
		case WCHAR     :
		case INT8      :
		case INT16     :
		case INT24     :
		case INT32     :
		case INT40     :
		case INT64     :
		case BOOLEAN   :
		case BIT       :
		case BIT_WORD  :
		case ENUM      :
		{
			bIsInteger  = true;
			break;
		}
		default : {
			bIsInteger = false;
			break;
		}

		}
		return bIsInteger;
	}

	/**
	 * Is this a real type [float, double,...]
	 */
	public boolean isReal(){
		// Only the three FLOAT sizes qualify; every other constant, NONE included, yields false.
		boolean bIsReal = false;
		switch(this){
		case FLOAT32:           
		case FLOAT64:        
		case FLOAT96: {
			bIsReal = true;
			break;
		}
		default:
		{
			bIsReal = false;
		}
		}
		return bIsReal;
	}


}
