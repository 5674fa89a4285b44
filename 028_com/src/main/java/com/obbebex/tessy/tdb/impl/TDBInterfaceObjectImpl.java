/*
 * Provides the shared base for test-data objects built from interface types, binding each one to
 * its test object and, in most cases, to the interface object that describes its type. A
 * sub-object's constructor copies three references from its parent: the enclosing dynamic object,
 * the union member it lies under, and the enclosing array. Later queries answer from these copies
 * without walking the tree. Names, qualified names and declarations are built on demand;
 * declarations and qualified names are then cached. Actual and expected values are compared
 * through a native library loaded when the class initializes, and min/max keywords are resolved
 * through the same library. An environment variable switches on tracing of those native calls.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBDynamic;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBObjectList;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBType;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.api.TDBVariable;
import com.obbebex.tessy.tdb.database.DataType;

import java.util.Set;

abstract class TDBInterfaceObjectImpl extends TDBObjectImpl implements TDBInterfaceObject {
    final protected TDBTestobject fTDBTestObject;

    protected TDBDynamic fDynamicObject;
    protected TDBInterfaceObject fUnionComponent;
    protected TDBArray fArrayObject;

    protected IFObject fIFObject;

    protected String fDeclaration;

    protected TDBValue fTDBValue;

    protected long fValueId;

    protected String fQualifiedName;

    static private boolean fTraceCompare;

    // load native library for usage of getMinMaxValueImpl and evaluateImpl
    static {

        // The variable is parsed as an integer; any non-zero value turns tracing on, and an unset
        // variable leaves it off.
        if (System.getenv("TESSY_TRACE_IMPEX_EVALUATION") != null) {
            fTraceCompare = Integer.parseInt(System.getenv("TESSY_TRACE_IMPEX_EVALUATION")) != 0;
        }
        else {
            fTraceCompare = false;
        }

        // A failed load is only printed, so the class still initializes; the native methods below
        // then cannot be resolved when called.
        try {
                System.loadLibrary("jtessy-mingw");
        }
        catch (Throwable t) {
            System.out.println(t);
        }
    }

    /*
     * Creates a new test object instance using an interface object.
     *
     * @throws RuntimeException if the tdb_testobject or interface object are not valid
     */
    TDBInterfaceObjectImpl(TDBTestobject tdb_testobject, DataType data_type, IFObject if_object) {
        super(TDBType.Interface, data_type, null);

        // Root objects need both a test object and an interface object; either one null aborts
        // construction.
        if (tdb_testobject == null) {
            throw new RuntimeException("bad parameter; tdb_testobject = null");
        }

        if (if_object == null) {
            throw new RuntimeException("bad parameter; if_object = null");
        }

        fTDBTestObject = tdb_testobject;
        fIFObject = if_object;
        fUnionComponent = null;
        fDynamicObject = null;
        fArrayObject = null;

        // New objects start with value id 0; resetValueId later uses -1 instead.
        fValueId = 0;
        getTestObject();    // to check if testobject is not null
    }

    /**
     * Creates a new object instance as a sub object.
     *
     * @throws RuntimeException if the parent or interface object are not valid
     */
    TDBInterfaceObjectImpl(TDBObject parent, IFObject if_object) {
        // The name is passed as null, so getName falls back to the interface object's name.
        super(TDBType.Interface, parent, null);

        // _getParent yields null for any parent that is not an interface object, so such parents
        // are rejected here.
        if (_getParent() == null) {
            throw new RuntimeException("bad parameter; parent must be an interface object");
        }
        if (if_object == null) {
            throw new RuntimeException("bad parameter; if_object = null");
        }
        // build helper references for IDs calculation
        if (parent instanceof TDBDynamic) {
            fDynamicObject = (TDBDynamic)parent;
        }
        else if (parent instanceof TDBInterfaceObjectImpl) {
            fDynamicObject = ((TDBInterfaceObjectImpl)parent).fDynamicObject;
        }
        else {
            fDynamicObject = null;
        }
        // The direct child of a union records itself, and deeper descendants inherit that child.
        // For union U with struct member s holding field x, both s and x get s as their union
        // component.
        if (parent instanceof TDBUnion) {
            fUnionComponent = this;
        }
        else if (parent instanceof TDBInterfaceObjectImpl) {
            fUnionComponent = ((TDBInterfaceObjectImpl)parent).fUnionComponent;
        }
        else {
            fUnionComponent = null;
        }
        // Records the nearest enclosing array, taken from the parent or inherited through it.
        if (parent instanceof TDBArray) {
            fArrayObject = (TDBArray)parent;
        }
        else if (parent instanceof TDBInterfaceObjectImpl) {
            fArrayObject = ((TDBInterfaceObjectImpl)parent).fArrayObject;
        }
        else {
            fArrayObject = null;
        }
        fTDBTestObject = _getParent().getTestObject();
        fIFObject = if_object;
        fValueId = 0;
        getTestObject();    // to check if testobject is not null
    }

    /**
     * Creates a new Dynamic object.
     *
     * @throws RuntimeException if the tdb_testobject are not valid
     */
    TDBInterfaceObjectImpl(TDBTestobject tdb_testobject, DataType data_type, String name) {
        // Only classes implementing TDBDynamic may use this form, and they carry no interface
        // object. Their own dynamic reference is null, so isDynamicObject returns false for the
        // dynamic object itself.
        super(TDBType.Interface, data_type, name);

        if ((this instanceof TDBDynamic) == false) {
            throw new RuntimeException("illegal usage; not a dynamic object");
        }
        fTDBTestObject = tdb_testobject;
        fUnionComponent = null;
        fDynamicObject = null;
        fIFObject = null;

        getTestObject();    // to check if testobject is not null
    }

    /**
     * Creates a new pointer target object.
     *
     * @throws RuntimeException if this is not a pointer target object
     */
    TDBInterfaceObjectImpl(TDBTestobject tdb_testobject, String pointer_target_name) {
        // Unlike the other constructors, this one does not call getTestObject, so a null test
        // object is accepted here and fails only on a later getTestObject call.
        super(TDBType.Interface, (DataType)null, pointer_target_name);

        if ((this instanceof TDBPointerTargetImpl) == false) {
            throw new RuntimeException("illegal usage; not a pointer target object");
        }
        fTDBTestObject = tdb_testobject;
        fUnionComponent = null;
        fDynamicObject = null;
        fIFObject = null;
    }


    @Override
    public TDBTestobject getTestObject() {
        if (fTDBTestObject == null) {
            throw new RuntimeException("testobject can not be null");
        }
        return fTDBTestObject;
    }

    abstract void loadData(long testdata_id);

    abstract Set<TestDataState> saveData(long id, boolean attributes_only);

    @Override
    abstract public void resetValue();

    abstract boolean isComplete(DataType data_type);


    @Override
    public long getValueId() {
        return fValueId;
    }

    @Override
    public void setValueId(long id) {
        fValueId = id;
    }

    @Override
    public void resetValueId() {
        fValueId = -1;
    }

    @Override
    public long getTypeId() {
        // Objects without an interface object, such as dynamic objects and pointer targets, report
        // type id 0.
        IFObject if_object = getInterfaceObject();
        if (if_object != null) {
            return if_object.getId();
        }
        return 0;
    }

    @Override
    public String getIds() {
        // For value id 5 and type id 12 this yields "[vid=5,  tid=12]".
        return String.format("[vid=%d,  tid=%d]", getValueId(), getTypeId());
    }

    @Override
    public TDBValue getValue() {
        return fTDBValue;
    }

    @Override
    public void setValue(TDBValue value) {
        fTDBValue = value;
    }

    @Override
    public IFObject getInterfaceObject() {
        return fIFObject;
    }

    @Override
    public String getName() {
        // An explicit name wins over the interface object's name. If both are null or empty, the
        // superclass name is used.
        String name = null;

        if (fName != null) {
            name = fName;
        }
        else if (fIFObject != null) {
            name = fIFObject.getName();
        }

        return name == null || name.length() == 0 ? super.getName() : name;
    }

    @Override
    public String getDeclaration() {

        // Read once from the interface object and cached, so later changes to the interface
        // object's declaration are not seen.
        if (fDeclaration == null) {
            fDeclaration = fIFObject.getDeclaration();
        }
        return fDeclaration;
    }

    /**
     * Search for an ancestor variable type of this test object.
     */
    @Override
    public TDBVariable getVariable() {

        // Recurses to the topmost interface ancestor and wraps that root in a new variable object
        // on every call.
        if (fParent instanceof TDBInterfaceObject) {
            return ((TDBInterfaceObject)fParent).getVariable();
        }
        return new TDBVariableImpl(this);
    }

    @Override
    public String getQualifiedName() {
        // Computed once and cached. A parent "s" and name "x" give "s.x"; a null name gives just
        // the parent's qualified name, and a root uses its name or "".
        if (fQualifiedName == null) {
            String name = getName();

            if (fParent instanceof TDBInterfaceObject) {
                fQualifiedName = ((TDBInterfaceObject)fParent).getQualifiedName();

                if (name != null) {
                    fQualifiedName += ("." + name);
                }
            }
            else {
                fQualifiedName = (name == null) ? "" : name;
            }
        }
        return fQualifiedName;
    }

    /**
     * Overrides the cached qualified name, which is otherwise computed only once.
     */
    void setQualifiedfName(String qualified_name) {
        fQualifiedName = qualified_name;
    }




    static TDBValue.Result evaluate(IFType type, TDBEvaluationMode mode, String actual_value, String expected_value_1,
                                    String expected_value_2, double float_eval_epsilon, int size) {

        // Any missing type, mode, actual value or first expected value yields NA without calling
        // native code; the second expected value may be null.
        if (type == null) {
            return TDBValue.Result.NA;
        }
        if (mode == null) {
            return TDBValue.Result.NA;
        }
        if (actual_value == null) {
            return TDBValue.Result.NA;
        }
        if (expected_value_1 == null) {
            return TDBValue.Result.NA;
        }
        if (doEvaluateImpl(actual_value, expected_value_1, expected_value_2, type.getSACCTypeCode(), mode.ordinal(), float_eval_epsilon, false, size)) {
            return TDBValue.Result.Passed;
        }
        else {
            return TDBValue.Result.Failed;
        }
    }

    protected void evaluate (TDBValue tdb_value) {

        if (tdb_value == null) {
            return;
        }

        // The result stays NA unless an interface object exists, the mode is set and is not
        // Ignore, and both the expected and actual strings are present. Whatever the outcome, it
        // is written back to tdb_value.
        TDBValue.Result result = TDBValue.Result.NA;

        if (fIFObject != null) {
            TDBEvaluationMode evaluation_mode = tdb_value.getEvaluationMode();

            if (evaluation_mode != null && TDBEvaluationMode.Ignore != evaluation_mode) {
                String expected_value = tdb_value.getValue(DataType.Expected);

                if (expected_value != null) {
                    String actual_value = tdb_value.getValue(DataType.Actual);

                    if (actual_value != null) {
                        // The float tolerance is the test object's "Float Eval Epsilon" setting,
                        // defaulting to 0.0, and the size comes from the interface object.
                        if (doEvaluateImpl(actual_value, expected_value, null, fIFObject.getType().getSACCTypeCode(), evaluation_mode.ordinal(),
                                        getTestObject().getTestObject().getReal("Float Eval Epsilon", 0.0), false, getInterfaceObject().getSize())) {
                            result = TDBValue.Result.Passed;
                        }
                        else {
                            result = TDBValue.Result.Failed;
                        }
                    }
                }
            }
        }
        tdb_value.setResult(result);
    }

    @Override
    public boolean isDynamicObject() {
        // True when an ancestor is dynamic, which is decided by the reference copied at
        // construction.
        if (fDynamicObject != null) {
            return true;
        }
        return false;
    }

    @Override
    public TDBDynamic getDynamicObject() {
        return fDynamicObject;
    }

    @Override
    public boolean isUnionComponent() {
        if (fUnionComponent != null) {
            return true;
        }
        return false;
    }

    @Override
    public TDBInterfaceObject getUnionComponent() {
        return fUnionComponent;
    }

    @Override
    public boolean isArrayObject() {
        if (fArrayObject != null) {
            return true;
        }
        return false;
    }

    @Override
    public TDBArray getArrayObject() {
        return fArrayObject;
    }

    @Override
    public TDBArrayElement getArrayElementObject() {
        // Only objects inside an array search further. The search starts at this object and climbs
        // interface parents until it finds an array element, returning null if it reaches the top
        // first.
        if (fArrayObject != null) {
            TDBInterfaceObjectImpl pt = this;

            while (pt != null) {

                if (pt instanceof TDBArrayElement) {

                    return (TDBArrayElement)pt;
                }
                pt = pt._getParent();
            }
        }
        return null;
    }

    // /////////////////////////////////////////////////////////////////////////////
    //
    // Internal Implementation
    //
    // /////////////////////////////////////////////////////////////////////////////
    protected TDBInterfaceObjectImpl _getParent() {
        // Any TDBInterfaceObject parent is cast to this class, so parents are expected to extend
        // it.
        TDBObject parent = getParent();
        if (parent instanceof TDBInterfaceObject) {
            return (TDBInterfaceObjectImpl)parent;
        }
        return null;
    }

    @Override
    public String toString() {
        // Produces "<data type>.<qualified name>", for example "Input.s.x". When the qualified
        // name is empty, the superclass string is used instead.
        String result = getQualifiedName();

        if (result == null || result.isEmpty()) {
            result = super.toString();
        }
        return String.format("%s.%s", fDataType, result == null ? getName() : result);
    }


    @Override
    public TDBObjectList getChildren() {
        // Returns the child list field itself, not a copy.
        return fChildren;
    }

    @Override
    public String getMinMaxValue(String min_or_max) {
        return doGetMinMaxValue(min_or_max);
    }

    private String doGetMinMaxValue(String min_or_max) {
        if (min_or_max == null) {
            return null;
        }

        // Only these four keywords are resolved natively, from the interface type code and size;
        // any other string, such as "42", is returned unchanged.
        if (   "*min*".equals(min_or_max)
            || "*max*".equals(min_or_max)
            || "*max-1*".equals(min_or_max)
            || "*min+1*".equals(min_or_max)) {

            int type_code = getInterfaceObject().getType().getSACCTypeCode();
            int size = getInterfaceObject().getSize();

            if (fTraceCompare) {
                FileUtilities.trace("getMinMaxValueImpl(type_code=%d, size=%d, min_or_max=%s)\n", type_code, size, min_or_max);
            }
            return getMinMaxValueImpl(type_code, size, min_or_max);
        }
        return min_or_max;
    }

    @SuppressWarnings("javadoc")
    private native String getMinMaxValueImpl(int type_code, int size, String min_or_max);

    protected static boolean doEvaluateImpl(String actual_value, String expected_value_1, String expected_value_2, int type_code, int evaluation_mode, double float_eval_epsilon, boolean asap, int size) {

        // When tracing, a null second expected value is printed as "<null>" before the native
        // comparison runs.
        if (fTraceCompare) {
            FileUtilities.trace("evaluateImpl(actual_value=%s, expected_value_1=%s, expected_value_2=%s, type_code=%d, evaluation_mode=%d, float_eval_epsilon=%g, asap=%s, size=%d)\n",
                                actual_value, expected_value_1, expected_value_2 == null ? "<null>" : expected_value_2, type_code, evaluation_mode, float_eval_epsilon, asap ? "true" : "false", size);
        }
        // The size argument is passed to the native call and shown in the trace.
        return evaluateImpl(actual_value, expected_value_1, expected_value_2, type_code, evaluation_mode, float_eval_epsilon, asap, size);
    }

    private static native boolean evaluateImpl(String actual_value, String expected_value_1, String expected_value_2, int type_code, int evaluation_mode, double float_eval_epsilon, boolean asap, int size);
}
