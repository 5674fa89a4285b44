package com.obbebex.tessy.idb.impl;

import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFDataFormat;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.asap.ASAPInfo;
import com.obbebex.tessy.idb.api.compare.IDBCmpFunction;
import com.obbebex.tessy.idb.api.compare.IFCmpObject;
import com.obbebex.tessy.idb.api.compare.IFCmpResult;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointerBase;
import com.obbebex.tessy.idb.impl.asap.ASAPInfoImpl;
import com.obbebex.tessy.idb.impl.parser.IFObjectFactory;
import com.obbebex.tessy.idb.impl.typetable.TypeTableImpl;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Subclasses supply the name template, cloning and type-reference lookup; most other behaviour
 * here works purely on the shared fields.
 */
public abstract class IFObjectImpl implements IFObject
{	
	/**
	 * Flag values tested against typemodifier with a bitwise AND; isConst checks only
	 * TYPE_MODIFIER_CONST.
	 */
	public static final long TYPE_MODIFIER_CONST = 1;
	public static final long TYPE_MODIFIER_ANONYM = 2305843009213693952L;
	public static final long TYPE_MODIFIER_EXTENDED_ATTRIBUTES = 4611686018427387904L;

    /**
     * Owning database or function; getQualifiedName, getPragmas, setPassing and
     * setTestobjectIncomplete inspect its concrete class.
     */
    private IDBParent 		DB;                    /* Reference to the database */
    private int 			fId;
    private String 			fName;
    private IFType 			fType;
    private IFScope 		fScope;
    /**
     * A value of -1 marks a top-level object that should be defined (see getShouldDefine);
     * setShouldDefine changes it only while it is below 1.
     */
    private int 			fSource;
    /**
     * Bit mask of type modifiers, written to XML as an unsigned 64-bit decimal.
     */
    private long 			typemodifier;
    private long			variablepragma;
    private long 			typepragma;
    private String 			extendedAttributes;

    /**
     * Set only through setAdvancedStubVariable; it narrows allowed passing and suppresses XML
     * output and name-map entries.
     */
    private boolean 		advancedStub;
    /**
     * Grows monotonically through setAdvancedStubVariableVectorSize except for a reset to 0 on
     * negative input.
     */
    private int 			advancedStubVectorSize;
    private boolean 		isCallRef;
    private boolean 		isGenuine;
    private boolean 		isSynthetic;
    /**
     * A String.format pattern that takes the object's name as its single argument; it is built
     * lazily and cleared to null by the copy constructor.
     */
    protected String 		nameTemplate;

    private ASAPInfoImpl	asapInfo;

    private int 			functionId;
    private int 			blocknumber;

    /**
     * Stays null until the first addCallRef or setCallRefs; when non-null it is exported as the
     * comma-separated "crf" attribute.
     */
    Set<Integer> 			callRefs;
    protected int 			size;
    private IFPass 			passing;
    private IFPass 			initialPassing;
    /**
     * Lazily computed cache; null means getAllowedPassing must rebuild it, and clearAllowedPassing
     * forces that.
     */
    private EnumSet<IFPass> allowedPassing;
    private IFDataFormat 	dataformat;
    private boolean 		fUseInReport;

    protected IFObjectImpl 	parent;
    /**
     * Points to the object this one was cloned from, or null for originals; getGlobalTypeRef
     * follows it to the end of the chain.
     */
    protected IFObjectImpl 	typeRef;
    /**
     * Lazily filled caches for getTypeModifier and getPragmas.
     */
    protected String 		typemodifierString;
    private String[] 		pragmaStrings;

    /**
     * True only while setPassing notifies parents, so that any setPassing reached from that
     * notification skips the test-object lookup.
     */
    private boolean			fixPassing;

    /**
     * The id is taken from the shared counter when one is given, so each created object gets the
     * next number, and 0 otherwise; init then sets all derived state to its defaults.
     */
    protected IFObjectImpl(IFObjectFactory.CreateParameter param)
    {
    	this.DB = param.fDB;
    	this.parent = param.fParent;
        this.fId = (param.fId != null ? param.fId.getAndIncrement() : 0);
        this.fName = param.fName;
        this.fType = param.fType;
        this.fScope = param.fScope;
        this.fSource = param.fSource;
        this.typemodifier = param.fTypemodifier;
        this.variablepragma = param.fVariablepragma;
        this.typepragma = param.fTypepragma;
        this.extendedAttributes = param.fExtendedAttributes;
        init();
    }

    protected IFObjectImpl(IDBParent db, AtomicInteger aid, IFType type)
    {	
        this.DB = db;
        this.parent = null;
        this.fId = (aid != null ? aid.getAndIncrement() : 0);
        this.fName = "";

        this.fType = type;
        this.fScope = IFScope.GLOBALTYPE;
        this.fSource = 0;
        this.typemodifier = 0;
        this.variablepragma = 0;
        this.typepragma = 0;
        this.extendedAttributes = null;
        init();
    }

    /**
     * Starts every object with IRRELEVANT as both its current and initial passing, a data format
     * of NONE, inclusion in reports, and empty caches; functionId and blocknumber keep the Java
     * default of 0.
     */
    private void init()
    {
        typeRef = null;
        this.advancedStub = false;
        this.advancedStubVectorSize = 0;
        this.isCallRef = false;
        this.isGenuine = true;
        this.isSynthetic = false;
        this.callRefs = null;
        this.asapInfo = null;
        this.size = 0;
        this.nameTemplate = null;
        this.passing = IFPass.IRRELEVANT;
        this.initialPassing = this.passing;
        this.allowedPassing = null;
        this.typemodifierString = null;
        this.pragmaStrings = null;
        this.dataformat = IFDataFormat.NONE;
        this.fUseInReport = true;
    }

    /**
     * Copies src under a new parent and database: the id comes from the counter when aid is
     * non-null (otherwise src's id is kept), and a non-null defscope replaces src's scope. typeRef
     * is set to src so the clone can reach its origin. Call references are copied into a fresh
     * set, so later addCallRef on either object does not affect the other. Size, the name template
     * and all caches start empty, so allowed passing is recomputed for the new parent.
     */
    protected IFObjectImpl(IFObjectImpl src, IDBParent db, IFObjectImpl parent, AtomicInteger aid, IFScope defscope)
    {
        this.DB = db;
        this.parent = parent;
        this.fId = (aid != null ? aid.getAndIncrement() : src.getId());
        this.fName = src.fName;
        this.fType = src.fType;
        this.fScope = (defscope != null ? defscope : src.getScope());
        this.fSource = src.fSource;
        this.typemodifier = src.typemodifier;
        this.typepragma = src.typepragma;
        this.variablepragma = src.variablepragma;
        this.extendedAttributes = src.extendedAttributes;
        this.typeRef = src;
        this.passing = src.passing;
        this.initialPassing = src.initialPassing;
        this.dataformat = src.dataformat;
        this.size = 0;
        this.functionId = src.functionId;
        this.blocknumber = src.blocknumber;
        this.advancedStub = src.advancedStub;
        this.advancedStubVectorSize = src.advancedStubVectorSize;
        this.asapInfo = src.asapInfo;
        this.isCallRef = src.isCallRef;
        this.isGenuine = src.isGenuine;
        this.isSynthetic = src.isSynthetic;
        this.nameTemplate = null;
        if(src.callRefs != null)
        {
        	this.callRefs = new HashSet<Integer>();
        	for(Integer i : src.callRefs)
        	{
        		this.callRefs.add(new Integer(i));
        	}
        }
        else
        {
        	this.callRefs = null;
        }
        this.allowedPassing = null;
        this.typemodifierString = null;
        this.pragmaStrings = null;
        this.fUseInReport = src.fUseInReport;
    }
    
    @Override
    public IDBParent getParentDB()
    {
    	return DB;
    }

    @Override
    public int getId()
    {
        return fId;
    }

    public void setId(int id)
    {
        this.fId = id;
    }

    protected int getTypeRefId()
    {
        return 0;
    }

    public IFObjectImpl getTypeRef()
    {
        return typeRef;
    }

    /**
     * Recurses along typeRef; for a clone of a clone of A it returns A, and an uncloned object
     * returns itself.
     */
    public IFObjectImpl getGlobalTypeRef()
    {
        if (typeRef != null)
            return typeRef.getGlobalTypeRef();
        return this;
    }

    public void setName(String name)
    {
    	this.fName = name;
    }

    @Override
    public String getName()
    {
        return fName;
    }

    protected abstract String createNameTemplate();

    /**
     * Built once on first use; resetNameTemplate discards it and rebuilds it immediately.
     */
    protected String getNameTemplate()
    {
        if (nameTemplate == null)
            nameTemplate = createNameTemplate();
        return nameTemplate;
    }

    protected void resetNameTemplate()
    {
        nameTemplate = null;
        getNameTemplate();
    }

    @Override
    public final String getDeclaration()
    {
        // The "(no_name)" placeholder is formatted as an empty name, so a template such as "int
        // %s" yields "int " instead of "int (no_name)".
        return String.format(getNameTemplate(), (fName != null && !fName.equals("(no_name)") ? fName : ""));
    }

    @Override
    public final String getDeclaration(String name)
    {
        return String.format(getNameTemplate(), (name != null ? name : ""));
    }

    @Override
    public final String getTypeName()
    {
        // Formats with an empty name and trims, so "int %s" gives "int".
        return String.format(getNameTemplate(), "").trim();
    }

    /**
     * Builds the path recursively from the root: struct members are joined with ".", e.g. member a
     * of s gives "s.a". Enum constants and elements directly under an array or pointer add nothing
     * and return the parent's path. With arraybrackets set, each array dimension appends "[]", so
     * a two-dimensional array m becomes "m[][]".
     */
    @Override
    public String getQualifiedName(boolean arraybrackets)
    {
    	String fullname = "";
        if (parent != null)
            fullname = parent.getQualifiedName(arraybrackets);

        if ((fType == IFType.ENUM_CONST) ||
                (parent != null && (parent.getType() == IFType.ARRAY || parent.getType() == IFType.POINTER || parent.getType() == IFType.RPOINTER)))
            return fullname;

        String name = fName;
        if (name == null || name.isEmpty())
        {
            // An unnamed object other than a return value contributes nothing; an unnamed return
            // value takes the owning function's name when DB is a function.
            if (fScope != IFScope.RETURN)
                return fullname;
            else
            {
                if (DB instanceof IDBFunctionImpl)
                {
                    name = ((IDBFunctionImpl) DB).getName();
                }
            }
        }

        if (parent != null && parent.isStructure())
        {
            if (fullname.length() != 0)
                fullname = fullname + ".";
        }

        if (arraybrackets && fType == IFType.ARRAY)
        {
            // Relies on every ARRAY-typed object being an IFArrayImpl; any other class would throw
            // ClassCastException here.
            IFArrayImpl array = (IFArrayImpl)this;
            for (int i = 0; i < array.getDimensions().size(); ++i)
            {
                name = name + "[]";
            }
        }
        fullname = fullname + name;
        return fullname;
    }

    @Override
    public IFType getType()
    {
        return fType;
    }

    public void setType(IFType type)
    {
    	this.fType = type;
    }

    @Override
    public IFScope getScope()
    {
        return fScope;
    }

    @Override
    public boolean isGenuine()
    {
        return isGenuine;
    }

    public void setIsGenuine(boolean is_genuine)
    {
        isGenuine = is_genuine;
    }

    @Override
    public boolean isSynthetic()
    {
        return isSynthetic;
    }

    public void setIsSynthetic(boolean is_synthetic)
    {
        isSynthetic = is_synthetic;
    }

    @Override
    public int getSource()
    {
    	return fSource;
    }

    @Override
    public boolean isConst()
    {
        return (((typemodifier & TYPE_MODIFIER_CONST) == TYPE_MODIFIER_CONST) ? true : false);
    }

    @Override
    public String getScopeString()
    {
        // Synthetic objects are shown with a "synthetic " prefix, e.g. "synthetic " followed by
        // the scope text.
        String result = fScope.toString();

        if (isSynthetic)
            result = "synthetic " + result;

        return result;
    }

    @Override
    public String getTypeString()
    {
        return getTypeName();
    }

    @Override
    public String getSizeString()
    {
        return "";
    }

    @Override
    public long getTypePragma()
    {
        return typepragma;
    }

    public void setTypePragma(long pragma)
    {
    	this.typepragma = pragma;
    }
    
    @Override
    public long getVariablePragma()
    {
        return variablepragma;
    }

    @Override
    public long getModifier()
    {
        return typemodifier;
    }

    public void setModifier(long modifier)
    {
    	this.typemodifier = modifier;
    }

    @Override
    public String getTypeModifier()
    {
        // Resolved once through the TypeTableImpl singleton and then served from the cache.
        if (typemodifierString == null)
            typemodifierString = TypeTableImpl.getInstance().getKeywords(typemodifier);
        return typemodifierString;
    }

    @Override
    public String[] getPragmas()
    {
        if (pragmaStrings == null)
        	pragmaStrings = ((IDBDatabaseImpl)DB.getIDBDatabase()).getPragmaList().getPragmas( variablepragma | typepragma );
        return pragmaStrings;
    }

    @Override
    public String getExtendedAttributes()
    {
        return extendedAttributes;
    }

    public void setExtendedAttributes(String attr)
    {
    	this.extendedAttributes = attr;
    }

    public void setASAPInfo(ASAPInfoImpl aSAPInfo)
    {
        this.asapInfo = aSAPInfo;
    }

    @Override
    public ASAPInfo getASAPInfo()
    {
        // An element inside an array that has no ASAP info of its own inherits the array's,
        // recursively through nested arrays.
        if (asapInfo == null && parent != null && parent instanceof IFArray )
        {
            return parent.getASAPInfo();
        }
        else
        {
            return asapInfo;
        }
    }

    public void setFunctionId(int functionId)
    {
        this.functionId = functionId;
    }

    public int getFunctionId()
    {
        return functionId;
    }

    public void setBlocknumber(int blocknumber)
    {
        this.blocknumber = blocknumber;
    }

    @Override
    public Set<Integer> getCallRefs()
    {
        return callRefs;
    }

    public void setCallRefs(Set<Integer> call_references)
    {
        this.callRefs = call_references;
    }

    /**
     * Creates the set on demand; since it is a set, adding the same reference twice keeps one
     * entry.
     */
    public void addCallRef(Integer call_reference)
    {
        if (callRefs == null)
            callRefs = new HashSet<Integer>();
        callRefs.add(call_reference);
    }

	@Override
    public void setIsCallRef(boolean is_callref)
    {
        isCallRef = is_callref;
    }

    @Override
    public boolean isCallRef()
    {
        return isCallRef;
    }

    @Override
    public IFObject getParent()
    {
        return parent;
    }

    public void setParent(IFObjectImpl parent)
    {
    	this.parent = parent;
    }

    @Override
    public IFPass getInitialPassing()
    {
        return initialPassing;
    }

    @Override
    public IFPass getPassing()
    {
        return passing;
    }

    @Override
    public EnumSet<IFPass> getAllowedPassing()
    {
        // Computed on first call and cached until clearAllowedPassing. IRRELEVANT is always
        // allowed. An invalid advanced-stub variable or an unnamed scalar gets nothing more and
        // returns early.
        if (allowedPassing == null)
        {
        	// Cleared for members of non-pointer parents, for return values and for static locals;
        	// at the end EXTERN is then removed, or else added for top-level objects that are not
        	// stub variables.
        	boolean allow_extern = true; 

            allowedPassing = EnumSet.of(IFPass.IRRELEVANT);
            if (advancedStub && !validAdvancedStubVariable())
            	return allowedPassing;

            if (("(no_name)".equals(fName)) && (fType.isScalar()))
                return allowedPassing;

            if (parent != null)
            {
                boolean isPointer = parent.getType().isPointer();

                // An array parameter that is used as a pointer gives its element the same
                // directions as a pointer target.
                if (!isPointer && parent.getType() == IFType.ARRAY && parent.getScope() == IFScope.PARAMETER)
                {
                    isPointer = ((IFArray) parent).useAsPointer();
                }

                // A pointer target gets IN, OUT and INOUT, except a void target or an empty
                // structure (only IRRELEVANT), and the return value of an advanced stub (IN only);
                // these branches do not reach the EXTERN handling below.
                if (isPointer)
                {
                    if (fType == IFType.VOID)
                    {
                    } 
                    else
                    {
                        // Relies on structure-typed objects being IFStructureImpl instances.
                        if (fType.isStructure() && ((IFStructureImpl)this).getChildren().isEmpty())
                        {
                        } 
                        else
                        {
                            if (advancedStub && fScope == IFScope.RETURN)
                            {
                                allowedPassing.add(IFPass.IN);
                            }
                            else
                            {
                                allowedPassing.add(IFPass.IN);
                                allowedPassing.add(IFPass.OUT);
                                allowedPassing.add(IFPass.INOUT);
                            }
                        }
                    }
                } 
                else
                {
                    // Members of a structure or array take over the parent's set, which is
                    // computed recursively; EXTERN is then stripped because allow_extern is false.
                    allowedPassing.addAll(parent.getAllowedPassing());
                    allow_extern = false;
                }
            } 
            else
            {
                // For top-level objects the scope decides: a return value gets OUT (IN for an
                // advanced stub), and a parameter gets IN and EXTERN, plus OUT for arrays.
                if (fScope == IFScope.RETURN)
                {
                	allow_extern = false;
                    if (advancedStub)
                    {
                        allowedPassing.add(IFPass.IN);
                    } 
                    else
                    {
                        allowedPassing.add(IFPass.OUT);
                    }
                } 
                else if (fScope == IFScope.PARAMETER)
                {
                    if (advancedStub)
                    {
                        // An advanced-stub parameter can always be OUT, and it can also be IN only
                        // when it is a pointer whose final target is not void.
                        if (fType.isPointer() && ((IFPointerImpl) this).getFinalTarget().getType() != IFType.VOID)
                        {
                            allowedPassing.add(IFPass.IN);
                        }
                        allowedPassing.add(IFPass.OUT);
                    } 
                    else
                    {
                        allowedPassing.add(IFPass.IN);
                        allowedPassing.add(IFPass.EXTERN);

                        if (fType == IFType.ARRAY)
                            allowedPassing.add(IFPass.OUT);
                    }
                } 
                else
                {
                    // Other scopes get IN; static locals also get OUT unless they are bit fields
                    // and never EXTERN, while all remaining scopes get OUT and EXTERN.
                    allowedPassing.add(IFPass.IN);
                    if (fScope == IFScope.STATIC_LOCAL)
                    {
                    	allow_extern = false;
                        if (fType != IFType.BIT)
                        {
                            allowedPassing.add(IFPass.OUT);
                        }
                    } 
                    else
                    {
                        allowedPassing.add(IFPass.OUT);
                        allowedPassing.add(IFPass.EXTERN);
                    }
                }

                // INOUT follows from having both IN and OUT, e.g. a global int ends with
                // IRRELEVANT, IN, OUT, EXTERN and INOUT.
                if (allowedPassing.contains(IFPass.OUT) && allowedPassing.contains(IFPass.IN))
                {
                    allowedPassing.add(IFPass.INOUT);
                }
            }

            if (!allow_extern)
            {
                allowedPassing.remove(IFPass.EXTERN);
            } 
            else if (!advancedStub && parent == null)
            {
                allowedPassing.add(IFPass.EXTERN);
            }
        }
        return allowedPassing;
    }

    protected void clearAllowedPassing()
    {
        allowedPassing = null;
    }

	@Override
    public void updatePassing(IFPass passing)
	{
        updatePassing(passing, true, false);
    }

    @Override
    public void resetPassing()
    {
        updatePassing(IFPass.UNKNOWN, true, true);
    }
    
    /**
     * Unnamed scalars are forced to IRRELEVANT. With initial set, the stored initial passing is
     * restored instead of the argument, but children still receive the argument. The parent is
     * told the old value only after this object and its children have changed.
     */
    protected void updatePassing(IFPass passing, boolean updparent, boolean initial)
    {
        if (("(no_name)".equals(fName)) && fType.isScalar())
        {
            passing = IFPass.IRRELEVANT;
        }

        IFPass oldpassing = this.passing;

        if (initial)
            this.passing = getInitialPassing();
        else
            this.passing = passing;

        updateChildPassing(passing, initial);

        if (updparent && parent != null)
        {
            parent.updateParentPassing(oldpassing);
        }
    }

    /**
     * In this class it only forwards the old value up to the root and changes no state.
     */
    public void updateParentPassing(IFPass oldpassing)
    {
        if (parent != null)
        {
            parent.updateParentPassing(oldpassing);
        }
    }

    /**
     * A hook for subclasses with children; the base object has none, so it does nothing.
     */
    protected void updateChildPassing(IFPass passing, boolean initial)
    {
    }

    public void setInitialPassing(IFPass passing)
    {
        this.initialPassing = passing;
    }

    /**
     * Export uses this to mark the owning function's interface as incomplete.
     */
    protected boolean isUnknown()
    {
        return (passing == IFPass.UNKNOWN || passing == IFPass.UNDEFINED);
    }

    @SuppressWarnings("unused")
	@Override
    public void setPassing(IFPass passing)
    {
        // For a function under comparison, an UNDEFINED or UNKNOWN value becomes IRRELEVANT when
        // the module's test object of that name has the INTERFACE state, and parents are notified
        // with fixPassing held.
        if (!fixPassing && DB instanceof IDBCmpFunction && (IFPass.UNDEFINED == passing || IFPass.UNKNOWN == passing) )
        {
        	TestObject testObjectInfo = DB.getIDBDatabase().getModule().getTestObject( ((IDBCmpFunction)DB).getName() );
        	
        	if ( testObjectInfo != null && testObjectInfo.getTestObjectState().contains(TestObjectState.INTERFACE) )
        	{
	            passing = IFPass.IRRELEVANT;
	            this.fixPassing = true;
	            updateParentPassing(IFPass.IRRELEVANT);
	            this.fixPassing = false;
            }
        }
        // Unnamed scalars and the reference pointers of advanced stubs always store IRRELEVANT,
        // whatever value was requested.
        if (("(no_name)".equals(fName)) && fType.isScalar())
            this.passing = IFPass.IRRELEVANT;
        else if (fType == IFType.RPOINTER && advancedStub)
            this.passing = IFPass.IRRELEVANT;
        else
            this.passing = passing;
    }

    @Override
    public IFDataFormat getDataFormat()
    {
        return dataformat;
    }

    @Override
    public void setDataFormat(IFDataFormat format)
    {
        this.dataformat = format;
    }

    @Override
    public void setUseInReport(boolean use)
    {
        fUseInReport = use;
    }

    @Override
    public boolean useInReport()
    {
        return fUseInReport;
    }

    @Override
    public int getSize()
    {
        return 0;
    }
    
    @Override
    public void setSize( int size )
    {
    }

    @Override
    public boolean getShouldDefine()
    {
    	// Only the root decides: every descendant reports its root's answer, and a root is defined
    	// exactly when its source is -1.
    	if ( parent != null )
        {
            return parent.getShouldDefine();
        }
        else if (fSource == -1)
        {
            return true;
        }

        return false;
    }

    @Override
    public void setShouldDefine(boolean shouldDefine)
    {
        boolean enable = shouldDefine;

        // Don't touch type provided objects
        if (fSource < 1)
        {
            // Maps true to -1 and false to 0, then repeats the change along the typeRef chain so
            // the origin objects agree.
            fSource = enable ? -1 : 0;
            if (typeRef != null)
                typeRef.setShouldDefine(shouldDefine);
        }
    }

	@Override
    public final boolean validTarget(IFPointerBase source_pointer, boolean recursive)
    {
        // At the top of a check, advanced-stub variables and return values are never valid
        // targets; recursive calls skip these tests and go straight to the overload, which answers
        // false in this class.
        if (!recursive)
        {
            if (isAdvancedStubVariable())
                return false;
            if (this.getScope() == IFScope.RETURN)
                return false;
        }

        return validTarget(source_pointer.getTarget());
    }

    protected boolean validTarget(IFObject new_target)
    {
        return false;
    }

    protected void setAdvancedStubVariable()
    {
        advancedStub = true;
    }

    @Override
    public boolean isAdvancedStubVariable()
    {
        return advancedStub;
    }

    @Override
    public boolean validStubVector()
    {
        // Only scalar, valid advanced-stub variables outside the DYNAMIC scope qualify.
        if (isAdvancedStubVariable() && fType.isScalar() && validAdvancedStubVariable())
        {
            if (fScope != IFScope.DYNAMIC)
                return true;
        }
        return false;
    }

    @Override
    public int getAdvancedStubVariableVectorSize()
    {
        return advancedStubVectorSize;
    }

    @Override
    public void setAdvancedStubVariableVectorSize(int size)
    {
        // The size only grows: from 4, a request of 2 leaves 4 and 6 sets 6, while any negative
        // value resets it to 0.
        if (size > advancedStubVectorSize)
            advancedStubVectorSize = size;
        else if (size < 0)
            advancedStubVectorSize = 0;
    }

    @Override
    public boolean validAdvancedStubVariable()
    {
        // Void objects fail, arrays fail unless they are inside a structure, and pointers fail
        // inside structures, under a POINTER parent, or when they point to a function or array; a
        // passing object must also have all of its ancestors pass.
        if (fType == IFType.VOID)
        {
            return false;
        }

        if (fType == IFType.ARRAY)
        {
            if (!isStructMember())
                return false;
        }
        else if (fType.isPointer())
        {
            if (isStructMember())
                return false;

            if (parent != null && parent.getType() == IFType.POINTER)
            {
                return false;
            }

            IFObject target = ((IFPointerImpl)this).getTarget();
            if (target.getType() == IFType.FUNCTION || target.getType() == IFType.ARRAY)
            {
                return false;
            }
        }

        if (parent != null)
            return parent.validAdvancedStubVariable();

        return true;
    }

    public boolean isStructMember()
    {
        // True when any ancestor, not only the direct parent, is a structure.
        if (parent != null)
        {
            if (parent.getType().isStructure())
                return true;
            return parent.isStructMember();
        }
        return false;
    }

    @Override
    public boolean isStructure()
    {
        return fType.isStructure();
    }

    @Override
    public boolean isAnonymousStructure()
    {
        return false;
    }

    @Override
    public abstract IFObject clone(IDBParent db, IFObject parent, AtomicInteger aid, IFScope defscope);

    @Override
    public IFObject findId(int id, boolean recursive)
    {
        // The base object has no children, so only its own id can match and the recursive flag has
        // no effect.
        if (id == fId)
            return this;
        return null;
    }

    abstract protected IFObject findGlobalTypeRefId(int id);

    @Override
    public IFCmpResult compare(IFObject source)
    {
    	IFObjectImpl source_object = (IFObjectImpl) source;
    	IFCmpResult result = IFCmpResult.NOT_EQUAL;

        if (this.fType.equals(source_object.fType) &&
                this.fScope.equals(source_object.fScope) &&
                this.size == source_object.size &&
                ((this.fName == null && source_object.fName == null) ||
                        (this.fName != null && this.fName.equals(source_object.fName)) ||
                        (this.isAnonymousStructure() && source_object.isAnonymousStructure())) )
       {
            result = IFCmpResult.MERGEABLE;

            if (this.typemodifier == source_object.typemodifier &&
                    this.typepragma == source_object.typepragma &&
                    this.variablepragma == source_object.variablepragma )
            {
                result = IFCmpResult.EQUAL;
            }
        }

        return result;
    }

    public void merge(IFObject source)
    {
        // The source's origin value is taken only when this object's own value is positive, so the
        // 0 and -1 define states survive a merge.
        if (fSource > 0)
        	fSource = source.getSource();
    	typepragma = source.getTypePragma();
        variablepragma = source.getVariablePragma();
    	typemodifier = source.getModifier();
    	extendedAttributes = source.getExtendedAttributes();
    	initialPassing = source.getInitialPassing();
    	isGenuine = source.isGenuine();
    }

    protected ArrayList<String> getXMLReportAttributes()
    {
        // Builds a flat list of alternating keys and values; the name pair is left out for return
        // values and unnamed objects.
        ArrayList<String> attributes = new ArrayList<String>();

        if (fScope != IFScope.RETURN && fName != null && fName.length() != 0)
        {
            attributes.add("nam");
            attributes.add(fName);
        }
        attributes.add("id");
        attributes.add(Integer.toString(fId));
        attributes.add("scp");
        attributes.add(fScope.toString());
        attributes.add("tc");
        attributes.add(fType.toString());

        attributes.add("pas");
        attributes.add(passing.toString());

        return attributes;
    }

    public static String long2uint64HexString(long number)
    {
        // Spreads the long into 8 big-endian bytes and reads them as a positive BigInteger, so
        // negative values print as unsigned, e.g. -1 gives "0xffffffffffffffff".
        byte[] b = new byte[8];
        int i;
        for (i=0; i<8; ++i)
        {
            b[7-i] = (byte)(number >>> (i*8));
        }
        BigInteger bi = new BigInteger(1, b);
        return "0x"+bi.toString(16);
    }

    public static String long2uint64String(long number)
    {
        byte[] b = new byte[8];
        int i;
        for (i=0; i<8; ++i)
        {
            // Same unsigned conversion in decimal: -1 gives "18446744073709551615" and 255 gives
            // "255".
            b[7-i] = (byte)(number >>> (i*8));
        }
        BigInteger bi = new BigInteger(1, b);
        return bi.toString();
    }

    protected Element variableToXMLElement(Document doc, String name, boolean include_type_info, boolean shouldPass, int internal_id)
    {
        Element object = null;

        // Advanced-stub variables produce no element, and the method returns null for them.
        if (!isAdvancedStubVariable())
        {
            object = doc.createElement(name);

            IFCmpObject thiscmp = null;
            // A comparison object is used only once it has been assigned to another object.
            if (this instanceof IFCmpObject)
            {
                if (((IFCmpObject) this).isAssigned())
                    thiscmp = (IFCmpObject) this;
            }

            // Top-level objects carry their own id and a nonzero scope code, direct structure
            // members carry the caller's internal_id, and other children get no id.
            if (this.parent == null)
            {
                Integer iscope = IFScope.toInt(this);
                if (iscope != 0)
                    object.setAttribute("scp", iscope.toString());

                object.setAttribute("id", Integer.toString(fId));
            }
            else if (parent != null && parent.isStructure())
            {
                object.setAttribute("id", Integer.toString(internal_id));
            }

            if (include_type_info)
            {
                // Names are written except for return values that do not sit directly under a
                // function.
                if (fName != null && fName.length() != 0 && !(fScope == IFScope.RETURN && (parent == null || parent.getType() != IFType.FUNCTION)))
                {
                    String name2map = "";

                    // Top-level static locals are renamed to functionId.name.index@blocknumber:
                    // with "f:count#2", functionId 7 and blocknumber 3, the text after the last
                    // ':' is "count#2", which gives "7.count.2@3". Without a '#' the index
                    // defaults to 1, and a '#' at position 0 is not treated as a separator.
                    if (fScope == IFScope.STATIC_LOCAL && parent == null)
                    {
                        name2map = fName.substring(fName.lastIndexOf(':') + 1);
                        int index = name2map.indexOf('#');
                        String varindex = "";
                        if (index > 0)
                        {
                            varindex = name2map.substring(index + 1);
                            name2map = name2map.substring(0, index);
                        }
                        else
                        {
                            varindex = "1";
                        }
                        name2map = Integer.toString(functionId) + "." + name2map + "." + varindex + "@" + Integer.toString(blocknumber);
                    } 
                    else
                    {
                        name2map = fName;
                    }
                    object.setAttribute("nam", name2map);
                }
                object.setAttribute("tc", Integer.toString(fType.getTypeCode()));
                if (parent == null && fScope != IFScope.RETURN && fScope != IFScope.PARAMETER)
                {
                    // An extern object assigned to another extern object takes that object's
                    // define state, which changes fSource before it is written.
                    if (thiscmp != null && fScope == IFScope.EXTERN && thiscmp.getAssigned().getScope() == IFScope.EXTERN)
                    {
                        setShouldDefine(thiscmp.getAssigned().getShouldDefine());
                    }
                    object.setAttribute("src", Integer.toString(fSource));
                }
                if (this.size != 0)
                    object.setAttribute("siz", Integer.toString(this.size));

                if (this.typemodifier != 0)
                    object.setAttribute("tmd", long2uint64String( this.typemodifier ));
                if (this.typepragma != 0)
                    object.setAttribute("tpr", long2uint64String( this.typepragma ));
                if (this.variablepragma != 0)
                	object.setAttribute("vpr", long2uint64String( this.variablepragma ));
                if (extendedAttributes != null && extendedAttributes.length() != 0)
                    object.setAttribute("atr", extendedAttributes);
            }

            if (shouldPass)
            {
                // Top-level void objects carry no passing information.
                if (!(fType == IFType.VOID && parent == null))
                {
                    if (thiscmp != null)
                    {
                        // Copies the assigned object's data format and report flag into this
                        // object as a side effect of export.
                        dataformat  = thiscmp.getAssigned().getDataFormat();
                        fUseInReport= thiscmp.getAssigned().useInReport();
                    }
                
                    if (isUnknown())
                    {
                        setTestobjectIncomplete();
                    }
                    if (callRefs != null)
                    {
                        // The references are joined with commas in the set's iteration order,
                        // which is not sorted.
                        String s = "";
                        for (Integer cr : callRefs)
                        {
                            if (s.length() != 0)
                                s = s + ",";
                            s = s + cr.toString();
                        }
                        object.setAttribute("crf", s);
                    }

                    // Arrays carry no passing attributes of their own.
                    if (fType != IFType.ARRAY)
                    {
                        object.setAttribute("pas", Integer.toString(passing.toInt()));
                        object.setAttribute("ips", Integer.toString(initialPassing.toInt()));
                    }

                    if (dataformat != IFDataFormat.NONE)
                        object.setAttribute("df", dataformat.toString());

                    if (!fUseInReport)
                        object.setAttribute("uir", "0");
                }
            }
        }

        return object;
    }

    protected void setTestobjectIncomplete()
    {
        // Only a function that is not extern is marked as having an incomplete interface.
        if (DB instanceof IDBFunctionImpl)
        {
            IDBFunctionImpl f = (IDBFunctionImpl) DB;

            if (f.getScope() != IFScope.EXTERN)
            {
                f.setInterfaceComplete(false);
            }
        }
    }

    /**
     * Create internal name mapping table
     */
    protected boolean createNamemapEntry(IDBNameMapImpl namemap)
    {
        // Returns true when the object was handled: elements under a pointer or an array count as
        // handled without any entry, and others are stored under their bracket-free qualified name
        // with their id. Irrelevant objects, static locals and advanced-stub variables return
        // false.
        boolean result = false;

        if (passing != IFPass.IRRELEVANT && fScope != IFScope.STATIC_LOCAL && !advancedStub)
        {
            boolean statemap = true;
            if (parent != null)
            {
                IFType pt = parent.getType();
                if (pt.isPointer() || pt == IFType.ARRAY)
                {
                    statemap = false;
                    result = true;
                }
            }
            if (statemap)
            {
                String name = getQualifiedName(false);
                namemap.put( name, fId);
                result = true;
            }
        }
        return result;
    }

    @Override
    public String toString()
    {
    	// Prints the name (or "(no_name)" when it is null), the id in angle brackets and the
    	// current passing in square brackets.
    	return	(fName == null ? "(no_name)" : fName) +	"<"+fId+">[" + passing + "]";
    }

}
