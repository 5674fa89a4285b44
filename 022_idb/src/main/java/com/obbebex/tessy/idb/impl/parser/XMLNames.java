/*
 * Holds string constants for XML names, grouped by their comments into element tags, attributes
 * and a small set of interface tags. The class has no state or methods; each constant is public,
 * static and final and is referred to as XMLNames.NAME. Because each is a compile-time constant
 * String, the compiler copies its value into the classes that use it, so changing a value means
 * recompiling those classes as well.
 */
package com.obbebex.tessy.idb.impl.parser;

/**
 * Values are distinct within the tag group, but two of them repeat attribute values: "mod" is both
 * TAG_MODULE and ATTR_MODE, and "comp" is both TAG_COMPONENT and ATTR_USECOMPONENT, so a tag
 * constant and an attribute constant cannot be told apart by value alone.
 */
public class XMLNames {

    /* Tags */
    public static final String TAG_MODULE         = "mod";
    public static final String TAG_FUNCTIONS      = "funcs";
    public static final String TAG_FUNCTION       = "func";
    public static final String TAG_REMOVED_FUNCS  = "rfns";
    public static final String TAG_CALLS          = "calls";
    public static final String TAG_CALL           = "call";
    public static final String TAG_VARIABLES      = "vars";
    public static final String TAG_VARIABLE       = "var";
    public static final String TAG_RETURN         = "ret";
    public static final String TAG_PARAMETERS     = "parms";
    public static final String TAG_PARAMETER      = "parm";
    public static final String TAG_TYPES          = "types";
    public static final String TAG_TYPE           = "type";
    public static final String TAG_ENUM           = "enum";
    public static final String TAG_STRUCT         = "struct";
    public static final String TAG_UNION          = "union";
    public static final String TAG_COMPONENT      = "comp";
    public static final String TAG_LONGNAMES      = "long";
    /**
     * The element name here is "name", which differs from the attribute value "nam" of ATTR_NAME;
     * the two constants are not interchangeable.
     */
    public static final String TAG_LONGNAME       = "name";
    public static final String TAG_FPPARAM        = "fpp";
    public static final String TAG_FPRETURN       = "fpr";
    public static final String TAG_PLOTS          = "plots";
    public static final String TAG_PLOT           = "plot";
    public static final String TAG_ADVSTUBVAR     = "advvar";

    /* Attributes */
    public static final String ATTR_ANONYMOUS     = "anon";
    /**
     * Every value in the attribute group, including the second block further down, is distinct
     * from the others in it, so a new attribute needs a value not yet used there.
     */
    public static final String ATTR_ATTRIBUTES    = "atr";
    public static final String ATTR_CALLREFS      = "crf";
    public static final String ATTR_COMPARESTATE  = "cmp";
    public static final String ATTR_COMPAREID  	  = "cid";
    public static final String ATTR_COMPLETE      = "cpl";
    public static final String ATTR_DATE          = "dat";
    public static final String ATTR_EMPTY         = "empty";
    public static final String ATTR_EXCLUDED      = "exc";
    public static final String ATTR_HIGHINDEX     = "hix";
    public static final String ATTR_HIDDEN        = "hid";
    public static final String ATTR_ID            = "id";
    public static final String ATTR_INCLUDED      = "inc";
    public static final String ATTR_INITIALPASS   = "ips";
    public static final String ATTR_LASTID        = "lid";
    public static final String ATTR_LOWINDEX      = "lox";
	public static final String ATTR_MODE		  = "mod";
    public static final String ATTR_NAME          = "nam";
    public static final String ATTR_OPTIONS		  = "opt";
    public static final String ATTR_PASSING       = "pas";
    public static final String ATTR_SCOPE         = "scp";
    public static final String ATTR_SHOW          = "show";
    public static final String ATTR_SIGN          = "sgn";
    public static final String ATTR_SIZE          = "siz";
    public static final String ATTR_SOURCE        = "src";
    public static final String ATTR_SHOWVARIABLES = "sv";
    public static final String ATTR_TARGET        = "tgt";
    public static final String ATTR_TESSY_TAG     = "ttg";
    public static final String ATTR_TYPECODE      = "tc";
    public static final String ATTR_TYPEREF       = "trf";
    public static final String ATTR_TYPEMOD       = "tmd";
    public static final String ATTR_TYPEPRAGMA    = "tpr";
    public static final String ATTR_UNKNOWNPAR    = "upr";
    public static final String ATTR_USAGE         = "use";
    public static final String ATTR_USECOMPONENT  = "comp";
    public static final String ATTR_USEASPOINTER  = "uap";
    public static final String ATTR_USEINREPORT   = "uir";
    public static final String ATTR_VALUE         = "val";
    public static final String ATTR_VALUEDEF      = "vdf";
    public static final String ATTR_VARMOD        = "vmd";
    public static final String ATTR_VARPRAGMA     = "vpr";
    public static final String ATTR_VERSION       = "ver";
    public static final String ATTR_WIDTH         = "wid";
    
    /**
     * These attribute values also differ from every attribute value above them.
     */
    public static final String ATTR_DATAFORMAT    = "df";
    public static final String ATTR_SIGNALS 	  = "sig";
    public static final String ATTR_VECTORSIZE    = "vs";
    public static final String ATTR_ARRAY_INDEX   = "idx";
    public static final String ATTR_DYNAMIC       = "dyn";
	/**
	 * Holds its own value "arr", separate from the "dyn" of ATTR_DYNAMIC, so the two attributes
	 * are looked up independently.
	 */
	public static final String ATTR_DYNAMIC_ARRAY = "arr";

    /* interface Tags */
	public static final String TAG_INTERFACE="interface";
	/**
	 * The interface tags use full words rather than short codes, and none of their values clashes
	 * with any tag or attribute value above.
	 */
	public static final String TAG_DEFINES = "defines";
	public static final String TAG_DEFINE  = "define";
	
}
