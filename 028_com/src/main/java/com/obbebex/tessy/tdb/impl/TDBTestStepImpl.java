/*
 * Keeps the test data of one test step in memory: values, pointer targets, selected union
 * components and dynamic objects, each held in the maps of a TDBTestDataImpl. The maps start out
 * null and are filled on first use by loadValues. While holding the test object's lock, loadValues
 * points the test object at this step, registers dynamic objects and walks the step interface with
 * LoadVisitor. Readers and writers such as getValue, setValue, setPointerValue and
 * setComponentIndex trigger that load when needed. Changes go through setModified, which raises
 * the modified flag and fires a TESTDATA event. commit and commitActual apply dynamic type ids and
 * give pointer targets a value holder, hand the step to the test object for saving, then clear the
 * modified flag and prune empty values.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.event.api.EventService;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBAddressPointerTarget;
import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBDynamic;
import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBIgnoreValueTarget;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBNullPointerTarget;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBObjectList;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBPointerTarget;
import com.obbebex.tessy.tdb.api.TDBPointerValue;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBStruct;
import com.obbebex.tessy.tdb.api.TDBTestData;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBTypedNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements TDBTestStep on top of a TDBTestobjectImpl. All test data lives in fTestData;
 * invalidateTestData and clearTestData drop its maps, and the next accessor rebuilds them.
 */
public class TDBTestStepImpl implements TDBTestStep
{
/***************************************************************************************************************************
 * Inner classes                                                                                                           *
 ***************************************************************************************************************************/

    private class MyValueMap extends HashMap<TDBInterfaceObject, TDBValue>
    {
        /**
         * Secondary index from each key's toString text (see getQualifiedName) to the key object
         * last put under it. A different object instance with the same text can then find the
         * stored value. A later put under the same text replaces the earlier key here.
         */
        Map<String, TDBInterfaceObject> fInterfaceObjectMap = new HashMap<>();

        MyValueMap() {}

        /**
         * Copies both the entries and the name index. The index is copied explicitly, so the copy
         * does not depend on whether super.putAll routes through the overridden put.
         */
        MyValueMap(MyValueMap other)
        {
            super.putAll(other);
            fInterfaceObjectMap.putAll(other.fInterfaceObjectMap);
        }

        /**
         * Tries the exact key first. When that yields null (missing key or a null value), it drops
         * the name-index entry for the key's text and removes the object registered under it. A
         * direct hit leaves the name index untouched. On the fallback path, a key of another type
         * fails the cast in getQualifiedName.
         */
        public TDBValue remove(Object key)
        {
            TDBValue result = super.remove(key);
            if (result == null)
            {
                // If no key is registered under that text, the inner remove yields null and
                // nothing further is removed, because put never stores a null key.
                result = super.remove(fInterfaceObjectMap.remove(getQualifiedName(key)));
            }
            return result;
        }

        /**
         * Removes every entry whose value carries VALUE_FLAG_EMPTY; entries with null values stay.
         * It walks the step's current map (fTestData.fValueMap) through its iterator, so removal
         * during the walk is allowed. The name index is left as it is.
         */
        void removeEmptyValues()
        {
            for (Iterator<Entry<TDBInterfaceObject, TDBValue>> i = fTestData.fValueMap.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry<TDBInterfaceObject, TDBValue> next = i.next();
                if (next.getValue() != null && (next.getValue().getFlags() & TDBValue.VALUE_FLAG_EMPTY) == TDBValue.VALUE_FLAG_EMPTY)
                {
                    i.remove();
                }
            }
        }

        /**
         * Returns true as soon as one entry has a non-null value. A map whose keys all map to null
         * counts as having no test data.
         */
        boolean hasTestData()
        {
            for (Map.Entry<TDBInterfaceObject, TDBValue> i : entrySet())
            {
                if (i.getValue() != null)
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Clears the value held by each interface object registered in the name index, not the map
         * entries. get therefore still returns the earlier values afterwards.
         */
        void clearTestData()
        {
            for (TDBInterfaceObject i : fInterfaceObjectMap.values())
            {
                i.setValue(null);
            }
        }

        /**
         * Records the key under its text before storing it, so later lookups through another
         * instance with the same text resolve to this key.
         */
        public TDBValue put(TDBInterfaceObject key, TDBValue value)
        {
            fInterfaceObjectMap.put(getQualifiedName(key), key);
            return super.put(key, value);
        }

        /**
         * Exact lookup first; on a null result, the key's text is mapped to the registered key and
         * looked up again. Example: after put(a, v) where a.toString() is "S.x", get(b) for a
         * distinct b whose text is also "S.x" misses the first lookup and returns v through the
         * index.
         */
        public TDBValue get(Object key)
        {
            TDBValue result = super.get(key);
            if (result == null)
            {
                result = super.get(map(key));
            }
            return result;
        }

        /**
         * The key's toString serves as its qualified name here;
         * TDBInterfaceObject.getQualifiedName is not used. The cast fails for keys of another
         * type.
         */
        String getQualifiedName(Object key)
        {
            return ((TDBInterfaceObject)key).toString();
        }

        /**
         * Returns the key registered under the same text, or null when there is none.
         */
        TDBInterfaceObject map(Object key)
        {
            return fInterfaceObjectMap.get(getQualifiedName(key));
        }
    }

/***************************************************************************************************************************
 * Constants                                                                                                               *
 ***************************************************************************************************************************/

    private static boolean fTrace      = Boolean.parseBoolean(System.getProperty("com.obbebex.tessy.tdb.trace.teststep", "false"));
    /**
     * Enables timing traces of load and save through FileUtilities.trace. Like fTrace, it is read
     * from a system property once, when the class loads, and defaults to false.
     */
    private static boolean fTraceTimes = Boolean.parseBoolean(System.getProperty("com.obbebex.tessy.tdb.database.trace.times", "false"));

/***************************************************************************************************************************
 * Attributes                                                                                                              *
 ***************************************************************************************************************************/

    private final TDBTestobjectImpl fTDBTestObject;
    private final TestStep          fTestStep;
    /**
     * Cache of the "case.step" text built by getNumber; null until getNumber first builds it.
     */
    private String                  fNumber;

    /**
     * True only while convert runs loadValues; it tells LoadVisitor.putValue to rewrite flagged
     * values.
     */
    private boolean                 fConvert;
    /**
     * All cached test data of this step. setTestData replaces it wholesale, while
     * invalidateTestData, clearTestData and loadValues work on its maps in place.
     */
    private TDBTestDataImpl         fTestData;

    /**
     * Looked up when the step is constructed; setModified uses it to publish TESTDATA events.
     */
    private final EventService      fEventService = Services.require(EventService.class);

/***************************************************************************************************************************
 * Interface TDBTestStepImpl                                                                                               *
 ***************************************************************************************************************************/

// Initialization

    TDBTestStepImpl(TDBTestobject tdb_testobject, TestStep teststep)
    {
        // The cast ties this step to TDBTestobjectImpl, whose doSave, setTestStep and
        // getTestStepInterface are called later. Any other implementation fails here with
        // ClassCastException.
        fTDBTestObject = (TDBTestobjectImpl) tdb_testobject;
        fTestStep      = teststep;
        // Every map in the new container is null, so the first data accessor triggers loadValues.
        fTestData      = new TDBTestDataImpl();
    }

    /**
     * Drops the loaded dynamics, pointer targets, unions and values and clears the modified flag,
     * so the next accessor reloads from the test object. Unsaved changes in these maps are lost.
     * fArrays and the queued dynamic type ids are kept.
     */
    @Override
    public synchronized void invalidateTestData()
    {
        fTestData.fDynamics = null;
        fTestData.fPointerTargetMap = null;
        fTestData.fUnions = null;
        fTestData.fValueMap = null;
        fTestData.fModified = false;
    }

    @Override
    public TDBTestobject getTDBTestObject()
    {
        return fTDBTestObject;
    }

    @Override
    public TestStep getTestStep()
    {
        return fTestStep;
    }

// TDBObjectInterface implementation

    @Override
    public boolean isExecuted()
    {
        return fTestStep.getTestDataState().contains(TestDataState.EXECUTED);
    }

    /**
     * Returns the test step's own name only when the cached number is exactly "0.0". In every
     * other case, including before the number has been cached, it returns getNumber().
     */
    public String getName()
    {
        if ("0.0".equals(fNumber))
        {
            return fTestStep.getName();
        }
        return getNumber();
    }

/***************************************************************************************************************************
 * Test data operations                                                                                                    *
 ***************************************************************************************************************************/

    private String getNumber()
    {
        // A cached number ending in ".0" is rebuilt on every call; any other cached value is kept.
        // Example: test case 3, step 2 is formatted once as "3.2" and then served from the cache.
        if (fNumber == null || fNumber.endsWith(".0"))
        {
            fNumber = String.format("%d.%d", fTestStep.getTestCaseNumber(), fTestStep.getTestStepNumber());
        }
        return fNumber;
    }

    /**
     * Unlike invalidateTestData, this also drops fArrays and reports the whole step as modified,
     * firing a TESTDATA event with a null object. The next accessor reloads from the test object.
     */
    @Override
    public void clearTestData()
    {
        fTestData.fValueMap = null;
        fTestData.fDynamics = null;
        fTestData.fPointerTargetMap = null;
        fTestData.fUnions = null;
        fTestData.fArrays = null;
        fTestData.fValueMap = null;
        setModified(null, true);
    }

    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    public boolean hasData(TDBArray tdb_object)
    {
        return tdb_object.hasData(this);
    }

    /**
     * Decides whether an object takes part in this step's data. Dynamic objects count only while
     * some pointer targets them or their linked dynamic object. Union components count only when
     * their union has a value and they are its selected component. Objects that are not interface
     * objects answer true, and so do interface objects that are neither dynamic nor union
     * components. Array elements are judged as their array type.
     */
    public boolean hasValue(TDBObject tdb_object)
    {
        TDBInterfaceObject tdb_interface_object = null;
        Boolean result = null;
        if (fTestData.fValueMap == null)
        {
            loadValues();
        }
        if (tdb_object instanceof TDBInterfaceObject)
        {
            tdb_interface_object = (TDBInterfaceObject) tdb_object;
            if (tdb_interface_object instanceof TDBArrayElement)
            {
                tdb_interface_object = ((TDBArrayElement)tdb_interface_object).getArrayType();
            }
            final boolean is_dynamic = tdb_interface_object.isDynamicObject();
            final boolean is_union_component = tdb_interface_object.isUnionComponent();

            // Handle dynamic types
            if (is_dynamic)
            {
                TDBDynamic tdb_dynamic  =  tdb_interface_object.getDynamicObject();
                DynamicObject dynamic   = fTestData.fDynamics.get(tdb_dynamic);
                // A dynamic object without a record is reported as absent. One with a record is
                // present only while its pointer set is non-empty.
                if (dynamic != null)
                {
                    result = dynamic.Pointer.isEmpty() ? Boolean.FALSE : Boolean.TRUE;
                    // Look for dynamic link
                    if (result == false && (tdb_dynamic = dynamic.Dynamic.getLink()) != null &&
                        (dynamic = fTestData.fDynamics.get(tdb_dynamic)) != null
                       )
                    {
                        result = dynamic.Pointer.isEmpty() ? Boolean.FALSE : Boolean.TRUE;
                    }
                }
                else
                {
                    result = Boolean.FALSE;
                }
            }

            // Handle unions
            if (result == null || ((result == Boolean.TRUE) && is_union_component))
            {
                // Reached when the dynamic check left the answer open, or said true for a union
                // component; a false from the dynamic check is final. For a component, the parent
                // union is checked recursively first, then the component must be the one selected
                // in the union record, compared by identity. Example: if union U selects component
                // b, hasValue(U.b) is true and hasValue(U.a) is false; both are false when U
                // itself has no value.
                if (is_union_component)
                {
                    final TDBInterfaceObject tdb_component = tdb_interface_object.getUnionComponent();
                    if (hasValue(tdb_component.getParent()))
                    {
                        final UnionObject union = fTestData.fUnions.get(tdb_component.getParent());
                        if (union == null)
                        {
                            // A component whose parent has a value but no union record means the
                            // loaded data is inconsistent, and the call aborts.
                            throw new RuntimeException(String.format("Union `%s` not found for component `%s`", tdb_component.getParent(), tdb_component));
                        }
                        result = (tdb_component == union.Component) ? Boolean.TRUE : Boolean.FALSE;
                    }
                    else
                    {
                        result = Boolean.FALSE;
                    }
                }
                else
                {
                    result = Boolean.TRUE;
                }
            }
            // The trace unboxes result, which every branch above has assigned by this point.
            trace("TDBTestStepImpl(%s).hasValue(%d@%s)=%s\n", fNumber, tdb_interface_object.hashCode(), tdb_interface_object.getQualifiedName(), result ? "true" : "false");
            return result;
        }
        else
        {
            return true;
        }
    }

    /**
     * Returns the target recorded for the pointer by loading or by setPointerValue, or null when
     * the pointer has none.
     */
    @Override
    public TDBInterfaceObject getPointerTarget(TDBPointer tdb_object)
    {
        if (fTestData.fValueMap == null)
        {
            loadValues();
        }
        TDBInterfaceObject result = fTestData.fPointerTargetMap == null ? 
                                    null : fTestData.fPointerTargetMap.get(tdb_object);
        return result;
    }

    /**
     * Throws when the union has no record from loading or from a dynamic object. An empty string
     * means no component is selected.
     */
    @Override
    public String getComponentName(TDBUnion tdb_union)
    {
        if (fTestData.fValueMap == null)
        {
            loadValues();
        }
        UnionObject union = fTestData.fUnions.get(tdb_union);
        if (union == null)
        {
            throw new RuntimeException(String.format("Union `%s` not found", tdb_union));
        }
        if (union.Component == null)
        {
            return "";
        }
        return union.Component.getName();
    }

    /**
     * Returns the selected component, possibly null, and throws for a union without a record.
     */
    @Override
    public TDBInterfaceObject getComponentObject(TDBUnion tdb_union)
    {
        if (fTestData.fValueMap == null)
        {
            loadValues();
        }
        UnionObject union = fTestData.fUnions.get(tdb_union);
        if (union == null)
        {
            throw new RuntimeException(String.format("Union `%s` not found", tdb_union));
        }
        return union.Component;
    }

    /**
     * A union without a record yields -1 when it belongs to a dynamic object; for any other union
     * it throws.
     */
    @Override
    public int getComponentIndex(TDBUnion tdb_union)
    {
        if (fTestData.fValueMap == null)
        {
            loadValues();
        }
        UnionObject union = fTestData.fUnions.get(tdb_union);
        if (union == null)
        {
            if (tdb_union.isDynamicObject())
            {
                return -1;
            }
            throw new RuntimeException(String.format("Union `%s` not found", tdb_union));
        }
        return union.Index;
    }

    /**
     * Selects the component at the given index in the union's component list and records both. A
     * union without components is left as is, and no event fires. The index is passed to the list
     * without a range check.
     */
    @Override
    public void setComponentIndex(TDBUnion tdb_union, int index)
    {
        if (fTestData.fValueMap == null)
        {
            loadValues();
        }
        UnionObject union = fTestData.fUnions.get(tdb_union);
        if (union == null)
        {
            throw new RuntimeException(String.format("Union `%s` not found", tdb_union));
        }
        if (union.Union.getComponents().isEmpty())
        {
            return;
        }
        union.Component = (TDBInterfaceObject) union.Union.getComponents().get(index);
        union.Index = index;
        setModified(tdb_union, true);
    }

    /**
     * Registers a dynamic object for the given passing direction and throws if it already has a
     * record. INOUT also registers the linked dynamic object, replacing any record that link
     * already had. IN and OUT register only the object itself, and any other passing value, null
     * included, registers nothing. Records are created with collect set, so unions inside the
     * object get records that select their first component.
     */
    public void addDynamicObject(IFPass passing, TDBDynamic tdb_object)
    {
        if (fTestData.fValueMap == null)
        {
            loadValues();
        }
        if (fTestData.fDynamics.get(tdb_object) != null)
        {
            throw new RuntimeException(String.format("Duplicate dynamic object `%s`", tdb_object));
        }
        if (IFPass.INOUT == passing)
        {
            fTestData.fDynamics.put(tdb_object, new DynamicObject(tdb_object, true));
            fTestData.fDynamics.put(tdb_object.getLink(), new DynamicObject(tdb_object.getLink(), true));
        }
        else if (IFPass.IN == passing)
        {
            fTestData.fDynamics.put(tdb_object, new DynamicObject(tdb_object, true));            
        }
        else if (IFPass.OUT == passing)
        {
            fTestData.fDynamics.put(tdb_object, new DynamicObject(tdb_object, true));            
        }
    }

/***************************************************************************************************************************
 * Implementation details                                                                                                  *
 ***************************************************************************************************************************/

    @Override
    public boolean isModified()
    {
        return fTestData.fModified;
    }

    /**
     * Raises the flag without firing a TESTDATA event, unlike the private setModified.
     */
    @Override
    public void setModified()
    {
        fTestData.fModified = true;
    }

// Value processing

    void convert()
    {
        // Forces a full reload with fConvert set, so LoadVisitor rewrites flagged values while
        // reading them. The step is marked modified first, and loadValues does not reset that
        // flag. loadValues recreates every map, discarding any data loaded before.
        fTestData.fModified = true;
        fConvert = true;
        loadValues();
        fConvert = false;
    }

    /**
     * True only when at least one loaded entry carries a non-null value; an empty map
     * short-circuits to false.
     */
    @Override
    public boolean hasTestData()
    {
        if (fTestData.fValueMap == null)
        {
            loadValues();
        }
        if (fTestData.fValueMap.isEmpty() == false)
        {
            return fTestData.fValueMap.hasTestData();
        }
        return false;
    }

    /**
     * For each loaded non-null value whose interface object reports a valid stub vector of size 0,
     * reduces a vector text to its first element. Example: "{4,5,6}" loses its braces, splits on
     * commas and becomes "4"; a plain "7" stays "7". Only Input and Expected values are rewritten.
     * No modified flag or event is raised.
     */
    @Override
    public void fixAdvancedStubVectors()
    {
        if (fTestData.fValueMap == null)
        {
            loadValues();
        }
        for (Map.Entry<TDBInterfaceObject, TDBValue> i : fTestData.fValueMap.entrySet())
        {
            final TDBInterfaceObject tdb_object = i.getKey();
            final TDBValue tdb_value            = i.getValue();
            if(tdb_value != null)
            {
                final IFObject if_object = tdb_object.getInterfaceObject();
                if (if_object.validStubVector())
                {
                    final DataType data_type    = tdb_object.getDataType();
                    final String value          = tdb_value.getValue(data_type);
                    if (value != null)
                    {
                        if (if_object.getAdvancedStubVariableVectorSize() == 0)
                        {
                            // Keep only the first element of the vector
                            final String[] vector = value.replace("{", "").replace("}", "").split(",");
                            if (vector.length > 0)
                            {
                                if (DataType.Input == data_type)
                                {
                                    tdb_value.setInputValue(vector[0]);
                                }
                                else if (DataType.Expected == data_type)
                                {
                                    tdb_value.setExpectedValue(vector[0]);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Both commit variants save through doCommit under this step's monitor; they differ only in
     * the flag passed to the test object's doSave.
     */
    @Override
    public synchronized void commitActual()
    {
        doCommit(true);
    }

    @Override
    public synchronized void commit()
    {
        doCommit(false);
    }

    /**
     * Before saving, applies queued dynamic type ids and stores an empty value in the holder of
     * each pointer target that lacks one. Those empty values are in the map when doSave runs and
     * are pruned right after, together with any other EMPTY-flagged value. Clearing the modified
     * flag after saving also undoes the flag that preparePointerTargets raised through setValue.
     */
    private void doCommit(boolean actual)
    {
        long now = 0;
        if (fTraceTimes)
        {
                now = System.currentTimeMillis();
        }
        prepareDynamicObjects();
        preparePointerTargets();
        fTDBTestObject.doSave(this, actual);
        fTestData.fModified = false;
        if (fTestData.fValueMap != null)
        {
            fTestData.fValueMap.removeEmptyValues();
        }
        if (fTraceTimes)
        {
            FileUtilities.trace("TDBTestStep.save(%d)\n", (System.currentTimeMillis() - now));
        }
    }

    @Override
    public Map<TDBArray, List<TDBArrayElement>> getArrayObjects()
    {
        return null;
    }

    /**
     * IN selects dynamic objects whose data type is Input, and OUT those whose data type is
     * Expected; INOUT or any other passing value yields an empty list. Records of linked dynamic
     * objects are included when their data type matches. A new list is built on each call.
     */
    @Override
    public List<TDBDynamic> getDynamicObjects(IFPass passing)
    {
        final List<TDBDynamic> result = new ArrayList<>();
        if (fTestData.fValueMap == null)
        {
            loadValues();
        }
        if(fTestData.fDynamics != null)
        {
            DataType data_type = (IFPass.IN == passing) ? DataType.Input :
                                 (IFPass.OUT == passing) ? DataType.Expected : null;
            if (data_type != null)
            {
                for(DynamicObject i : fTestData.fDynamics.values())
                {
                    if (data_type == i.Dynamic.getDataType())
                    {
                        result.add(i.Dynamic);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Array elements are read through their array type. Arrays, structs and unions never have a
     * value of their own here, so null is returned for them. Leaf objects go through
     * MyValueMap.get, which also matches another instance with the same text. A null object
     * returns null, but only after the data has been loaded.
     */
    @Override
    public TDBValue getValue(TDBInterfaceObject tdb_object)
    {
        TDBValue result = null;
        if (fTestData.fValueMap == null)
        {
            loadValues();
        }
        if (tdb_object == null)
        {
            return null;
        }
        if (tdb_object instanceof TDBArrayElement)
        {
            tdb_object = ((TDBArrayElement)tdb_object).getArrayType();
        }
        if (!(tdb_object instanceof TDBArray) && !(tdb_object instanceof TDBStruct) && !(tdb_object instanceof TDBUnion))
        {
            result = fTestData.fValueMap.get(tdb_object);
        }
        trace("TDBTestStepImpl(%s).get(%d@%s)=%s\n", fNumber, tdb_object.hashCode(), tdb_object.getQualifiedName(), result == null ? 0 : result.toString());
        return result;
    }

    /**
     * Drops the target and value of each pointer that targets the dynamic object, firing one event
     * per pointer, then removes the record itself. The removal passes the record rather than its
     * TDBDynamic key. It still matches, because DynamicObject hashes like its Dynamic and its
     * equals accepts a TDBDynamic.
     */
    @Override
    public void removeDynamicObject(IFPass passing, TDBDynamic tdb_object)
    {
        if (fTestData.fValueMap == null)
        {
            loadValues();
        }
        final DynamicObject dynamic = fTestData.fDynamics.get(tdb_object);
        if (dynamic != null)
        {
            for (TDBPointer i : dynamic.Pointer)
            {
                fTestData.fPointerTargetMap.remove(i);
                fTestData.fValueMap.remove(i);
                setModified(i, true);
            }
            fTestData.fDynamics.remove(dynamic);
        }
    }

    /**
     * Replaces the target and value of a pointer in three steps. First it detaches the pointer
     * from a previous dynamic target, then clears the old target and value. Finally it records the
     * new target and either the given value or one built from the target. A null target with a
     * null value leaves the pointer with neither, and a given value is stored as is. A null object
     * or data type throws NullPointerException, and a non-pointer throws RuntimeException, all
     * before any loading.
     */
    @Override
    public void setPointerValue(TDBInterfaceObject tdb_object, DataType data_type, TDBValue tdb_value, String value, TDBObject target)
    {
        if (tdb_object == null)
        {
            throw new NullPointerException("tdb_object");
        }
        if (data_type == null)
        {
            throw new NullPointerException("data_type");
        }
        if (!(tdb_object instanceof TDBPointer))
        {
            throw new RuntimeException(String.format("Not a pointer object `%s`", tdb_object));
        }
        if (fTestData.fValueMap == null)
        {
            loadValues();
        }
        final TDBPointer tdb_pointer= (TDBPointer) tdb_object;
        /**
         * Get previous target object or set current value as target
         */
        String target_name                      = value;
        TDBInterfaceObject tdb_target           = null;
        if ((tdb_target = fTestData.fPointerTargetMap.get(tdb_pointer)) != null)
        {
            if (tdb_target.isDynamicObject())
            {
                final TDBDynamic tdb_dynamic    = tdb_target.getDynamicObject();
                final DynamicObject dynamic     = fTestData.fDynamics.get(tdb_dynamic);
                if (dynamic == null)
                {
                    throw new RuntimeException(String.format("Dynamic pointer target `%s` not found", tdb_dynamic));
                }
                if (dynamic.Pointer.remove(tdb_pointer) == false)
                {
                    throw new RuntimeException(String.format("Pointer `%s` not found for dynamic object `%s`", tdb_pointer, dynamic));
                }
                if (dynamic.Pointer.isEmpty())
                {
                    fTestData.fDynamics.remove(tdb_dynamic);
                }
            }
        }
        fTestData.fPointerTargetMap.remove(tdb_pointer);
        fTestData.fValueMap.remove(tdb_pointer);
        if (target != null)
        {
            tdb_target = (TDBInterfaceObject)target;
            // Without a value, the text for the new TDBPointerValueImpl depends on the kind of
            // target, tested in this order with the first match winning. Null-pointer and address
            // targets use their names, and an ignore target uses "*none*". A TDBPointerTarget is
            // unwrapped to the object it refers to, whose qualified name is the default text.
            // Dynamic objects are registered with the pointer. Any other target keeps the passed
            // value text, which may be null.
            if (tdb_value == null)
            {
                if (tdb_target instanceof TDBNullPointerTarget)
                {
                    target_name = ((TDBNullPointerTarget)tdb_target).getName();
                }
                else if (tdb_target instanceof TDBIgnoreValueTarget)
                {
                    target_name = "*none*";
                }
                else if (tdb_target instanceof TDBAddressPointerTarget)
                {
                    target_name = ((TDBAddressPointerTarget)tdb_target).getName();
                }
                else if (tdb_target instanceof TDBPointerTarget)
                {
                    tdb_target = ((TDBPointerTarget)tdb_target).getTargetObject();
                    if (target_name == null)
                    {
                        target_name = tdb_target.getQualifiedName();
                    }
                }
                else if (tdb_target.isDynamicObject())
                {
                    final TDBDynamic tdb_dynamic = tdb_target.getDynamicObject();
                    addDynamicObject(tdb_pointer, tdb_dynamic);
                    if (tdb_target instanceof TDBDynamic)
                    {
                        target_name = tdb_dynamic.getName();
                    }
                    else
                    {
                        // Drops the first dot-separated segment of the qualified name: "d.s.x"
                        // becomes "s.x". A name without a dot fails with
                        // ArrayIndexOutOfBoundsException.
                        target_name = tdb_target.getQualifiedName().split("\\.", 2)[1];
                    }
                }
                tdb_value = new TDBPointerValueImpl(tdb_pointer, tdb_target);
                // An Input value carries the name as its input; an Expected value compares for
                // equality against it. Other data types get a value with neither set.
                if (DataType.Input == data_type)
                {
                    tdb_value.setInputValue(target_name);
                }
                else if (DataType.Expected == data_type)
                {
                    tdb_value.setEvaluationMode(TDBEvaluationMode.Equal);
                    tdb_value.setExpectedValue(target_name);
                }
            }
            else
            {
                // A caller-supplied value is kept unchanged; only the dynamic bookkeeping for the
                // target is done.
                if (tdb_target.isDynamicObject())
                {
                    addDynamicObject(tdb_pointer, tdb_target.getDynamicObject());
                }
            }
            // For a TDBPointerTarget wrapper without a value, the stored target is the unwrapped
            // object; otherwise it is the passed target.
            fTestData.fPointerTargetMap.put(tdb_pointer, tdb_target);
        }
        if (tdb_value != null)
        {
            fTestData.fValueMap.put(tdb_pointer, tdb_value);
        }
        // The event fires even when the pointer ends up with no target and no value.
        setModified(tdb_pointer, true);
    }

    /**
     * Adds the pointer to the dynamic object's record, creating the record with collect set if it
     * is missing. It also makes sure the linked dynamic object has a record; the linked record
     * gets no pointer.
     */
    private void addDynamicObject(TDBPointer tdb_pointer, TDBDynamic tdb_dynamic)
    {
        DynamicObject dynamic = fTestData.fDynamics.get(tdb_dynamic);
        if (dynamic == null)
        {
            fTestData.fDynamics.put(tdb_dynamic, dynamic = new DynamicObject(tdb_dynamic, true));
        }
        dynamic.Pointer.add(tdb_pointer);

        // Handle dynamic link
        if ((tdb_dynamic = tdb_dynamic.getLink()) != null && (dynamic = fTestData.fDynamics.get(tdb_dynamic)) == null)
        {
            fTestData.fDynamics.put(tdb_dynamic, dynamic = new DynamicObject(tdb_dynamic, true));
        }
    }

    /**
     * Routes values by object kind. Array elements act as their array, and arrays, structs and
     * unions are ignored without an event. Pointers go through setPointerValue, with the target
     * taken from a TDBPointerValue and null otherwise. Every other object gets the value both on
     * itself and in the map. A null value is stored as an entry with a null value, which
     * hasTestData ignores and removeEmptyValues keeps.
     */
    @Override
    public void setValue(TDBInterfaceObject tdb_object, DataType data_type, TDBValue tdb_value)
    {
        if (fTestData.fValueMap == null)
        {
            loadValues();
        }
        if (tdb_object == null)
        {
            return;
        }
        if (tdb_object instanceof TDBArrayElement)
        {
            tdb_object = ((TDBArrayElement)tdb_object).getArrayType();
        }
        if (tdb_object instanceof TDBArray)
        {
            return;
        }
        if (tdb_object instanceof TDBStruct)
        {
            return;
        }
        if (tdb_object instanceof TDBUnion)
        {
            return;
        }
        if (tdb_object instanceof TDBPointer)
        {
            if (tdb_value instanceof TDBPointerValue)
            {
                setPointerValue(tdb_object, data_type, tdb_value, null, ((TDBPointerValue)tdb_value).getTargetObject());
            }
            else
            {
                setPointerValue(tdb_object, data_type, tdb_value, null, null);
            }
        }
        else
        {
            tdb_object.setValue(tdb_value);
            fTestData.fValueMap.put(tdb_object, tdb_value);
            trace("TDBTestStepImpl(%s).set(%d@%s)=%s\n", fNumber, tdb_object.hashCode(), tdb_object.getQualifiedName(), tdb_value == null ? 0 : tdb_value.toString());
            setModified(tdb_object, true);
        }
    }

    /**
     * Reports whether a value map exists, whether it came from loadValues or from setTestData.
     */
    boolean valuesLoaded()
    {
        if (fTestData.fValueMap != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Queues a type id for a dynamic object; a later call for the same object replaces the queued
     * id. The ids reach the objects through prepareDynamicObjects on the next load or commit. The
     * queue survives invalidateTestData and clearTestData.
     */
    void setDynamicTypeId(TDBDynamic tdb_dynamic, long type_id)
    {
        if (fTestData.fDynamicTypeIds == null)
        {
            fTestData.fDynamicTypeIds = new HashMap<>();
        }
        fTestData.fDynamicTypeIds.put(tdb_dynamic, type_id);
    }

    /**
     * Applies each queued type id to its dynamic object. The queue is kept, so the same ids are
     * applied again at every load and commit.
     */
    private void prepareDynamicObjects()
    {
        if (fTestData.fDynamicTypeIds != null)
        {
            for (Map.Entry<TDBDynamic, Long> i : fTestData.fDynamicTypeIds.entrySet())
            {
                i.getKey().setTypeId(i.getValue());
            }
        }
    }

    /**
     * Finds a leaf below the given object that can take an empty value for preparePointerTargets,
     * or returns null. An array is searched only when it has no data, and then only through its
     * first element. A struct or union yields the first child that produces a holder, and any
     * other object is its own candidate. A candidate that already has data is rejected. Example:
     * in a struct with leaves a and b where only a has data, the call on a returns null, so the
     * loop goes on and returns b.
     */
    private TDBInterfaceObject getEmpyValueHolder(TDBInterfaceObject tdb_object)
    {
        TDBInterfaceObject result = null;
        if (tdb_object instanceof TDBArrayElement)
        {
            tdb_object = ((TDBArrayElement) tdb_object).getArrayType();
        }
        if (tdb_object instanceof TDBArray)
        {
            if (tdb_object.hasData(this) == false)
            {
                // Arrays are a special case where the first element works as the catch all...
                result = getEmpyValueHolder((TDBInterfaceObject)((TDBArray)tdb_object).getChildren().get(0));
            }
        }
        else if ((tdb_object instanceof TDBStruct) || (tdb_object instanceof TDBUnion))
        {
            for (TDBObject i : tdb_object.getChildren())
            {
                if ((result = getEmpyValueHolder((TDBInterfaceObject) i)) != null)
                {
                    // Hurray, we found something...
                    break;
                }
            }
        }
        else
        {
            // Found!
            result = tdb_object;
        }
        if (result != null)
        {
            // Except if the object already has a value
            if (result.hasData(this))
            {
                result = null;
            }
        }
        return result;
    }

    /**
     * For each recorded pointer target, stores an empty value from TDBFactory in its value holder
     * if the holder has no value yet. Each such setValue fires an event and raises the modified
     * flag; doCommit clears the flag afterwards.
     */
    private void preparePointerTargets()
    {
        if (fTestData.fPointerTargetMap != null)
        {
            for (TDBInterfaceObject i : fTestData.fPointerTargetMap.values())
            {
                TDBInterfaceObject value_holder;
                if (((value_holder = getEmpyValueHolder(i)) != null) && (getValue(value_holder) == null))
                {
                    setValue(value_holder, value_holder.getDataType(), TDBFactory.createEmptyValue(value_holder));
                }
            }
        }
    }

    /**
     * Rebuilds all maps from the test object under its lock, in a fixed order. Fresh maps come
     * first, then setTestStep, then the queued type ids, then records for every dynamic object of
     * the interface, and only then the LoadVisitor pass. The dynamic records must exist before the
     * visit, because visitPointer throws when a pointer targets a dynamic object without one. They
     * are made with collect false, so no union records exist before the visit, and LoadVisitor
     * records each union's stored selection.
     */
    private void loadValues()
    {
        long start = 0;
        long now = 0;

        if (fTraceTimes)
        {
            FileUtilities.trace("\n*****************\n");
        }
        // Holding the test object's monitor keeps any other load that locks the same test object
        // from switching it to a different step in the middle of this read.
        synchronized (fTDBTestObject)
        {
            if (fTraceTimes)
            {
                    start = System.currentTimeMillis();
            }
            // this.new binds the map to this step, whose fTestData its removeEmptyValues walks.
            fTestData.fValueMap = this.new MyValueMap();
            fTestData.fPointerTargetMap = new HashMap<>();
            fTestData.fUnions = new HashMap<>();
            fTestData.fDynamics = new HashMap<>();
            fTestData.fArrays = new HashMap<>();

            trace("TDBTestStepImpl(%s [%d]).loadValues()\n", getNumber(), fTestStep.getId());

            if (fTraceTimes)
            {
                    now = System.currentTimeMillis();
            }
            // Called before any interface object's value is read below.
            fTDBTestObject.setTestStep(this);
            if (fTraceTimes)
            {
                FileUtilities.trace("TestStep.loadData(%d)\n", (System.currentTimeMillis() - now));
            }
            if (fTraceTimes)
            {
                    now = System.currentTimeMillis();
            }
            prepareDynamicObjects();
            if (fTraceTimes)
            {
                FileUtilities.trace("TestStep.prepareDynamics(%d)\n", (System.currentTimeMillis() - now));
            }

            Collection<TDBInterfaceObject> interface_object = fTDBTestObject.getTestStepInterface();
            LoadVisitor visitor = new LoadVisitor();

            for (TDBInterfaceObject i : interface_object)
            {
                // Make sure all dynamic objects are known
                if (i instanceof TDBDynamic)
                {
                    TDBDynamic tdb_dynamic = (TDBDynamic)i;
                    if (fTestData.fDynamics.get(tdb_dynamic) == null)
                    {
                        fTestData.fDynamics.put(tdb_dynamic, new DynamicObject(tdb_dynamic, false));
                    }
                    // Handle dynamic link
                    if ((tdb_dynamic = tdb_dynamic.getLink()) != null && fTestData.fDynamics.get(tdb_dynamic) == null)
                    {
                        fTestData.fDynamics.put(tdb_dynamic, new DynamicObject(tdb_dynamic, false));
                    }
                }
            }
            if (fTraceTimes)
            {
                FileUtilities.trace("TestStep.processDynamics(%d)\n", (System.currentTimeMillis() - now));
            }

            if (fTraceTimes)
            {
                    now = System.currentTimeMillis();
            }
            // Interface objects are visited in the order the test object returns them. A pointer
            // met twice outside an array element aborts the load.
            for (TDBInterfaceObject i : interface_object)
            {
                i.accept(visitor);
            }
            if (fTraceTimes)
            {
                FileUtilities.trace("TestStep.accept(%d)\n", (System.currentTimeMillis() - now));
            }
            // With tracing on, prints each object's own value next to the map contents just
            // loaded.
            if (fTrace)
            {
                Collection<TDBObject> _interface_object = new ArrayList<>();
                _interface_object.addAll(interface_object);
                dump("load", _interface_object);
            }
            if (fTraceTimes)
            {
                FileUtilities.trace("TDBTestStep.load(%d)\n", (System.currentTimeMillis() - start));
            }
        }
    }

    /**
     * Prints nothing unless fTrace is set. Without arguments, the format is printed literally, so
     * a percent sign in it is not interpreted.
     */
    private void trace(String format, Object... args)
    {
        if (fTrace)
        {
            if (args == null || args.length == 0)
            {
                System.out.print(format);
            }
            else
            {
                System.out.printf(format, args);
            }
        }
    }

    /**
     * A null value gives null; otherwise the value formats itself for the object, with null as the
     * second argument. The input and expected variants below work the same way.
     */
    @Override
    public String getActualValue(TDBInterfaceObject tdb_object, TDBValue tdb_value)
    {
        return tdb_value == null ? null : tdb_value.getActualValue(tdb_object, null);
    }

    @Override
    public String getExpectedValue(TDBInterfaceObject tdb_object, TDBValue tdb_value)
    {
        return tdb_value == null ? null : tdb_value.getExpectedValue(tdb_object, null);
    }

    @Override
    public String getInputValue(TDBInterfaceObject tdb_object, TDBValue tdb_value)
    {
        return tdb_value == null ? null : tdb_value.getInputValue(tdb_object, null);
    }

    public void copyValue(TDBTestStep tdb_teststep, TDBInterfaceObject tdb_source_object, TDBInterfaceObject tdb_target_object)
    {
        if (tdb_teststep != null)
        {
            if (tdb_source_object != tdb_target_object)
            {
                final DataType source_data_type = tdb_source_object.getDataType();
                final DataType target_data_type = tdb_target_object.getDataType();
            }
        }
        else
        {
            // Hands over to the private copyValue with no source step, so any scalar or enum value
            // it sets on this step is null.
            copyValue(tdb_teststep, this, tdb_source_object, tdb_target_object);
        }
    }
    /**
     * Copies a value from one step's object to another step's object. The value is cloned first,
     * so the target receives the clone rather than the source step's instance. A missing source
     * step or value results in null being set. Scalars and enums are set directly, and structs
     * copy their members pairwise. Unions first give the target the source's component index and
     * then copy their members.
     */
    private void copyValue(TDBTestStep tdb_source_teststep, TDBTestStep tdb_target_teststep, TDBInterfaceObject tdb_source_object, TDBInterfaceObject tdb_target_object)
    {
        TDBValue tdb_value = tdb_source_teststep == null ? null : tdb_source_teststep.getValue(tdb_source_object);
        DataType data_type = tdb_target_object.getDataType();
        if (tdb_value != null)
        {
            tdb_value = tdb_value.clone();
        }
        if (tdb_target_object instanceof TDBScalar)
        {
            tdb_target_teststep.setValue(tdb_target_object, data_type, tdb_value);
        }
        else if (tdb_target_object instanceof TDBEnum)
        {
            tdb_target_teststep.setValue(tdb_target_object, data_type, tdb_value);
        }
        else if (tdb_target_object instanceof TDBPointer)
        {
        }
        else if (tdb_target_object instanceof TDBArray)
        {
        }
        else if (tdb_target_object instanceof TDBStruct)
        {
            copyChildren(tdb_source_teststep, tdb_target_teststep, tdb_source_object, tdb_target_object);
        }
        else if (tdb_target_object instanceof TDBUnion)
        {
            TDBUnion tdb_source_union = (TDBUnion)tdb_source_object;
            TDBUnion tdb_target_union = (TDBUnion)tdb_target_object;
            tdb_target_teststep.setComponentIndex(tdb_target_union, tdb_source_teststep.getComponentIndex(tdb_source_union));
            copyChildren(tdb_source_teststep, tdb_target_teststep, tdb_source_object, tdb_target_object);
        }
    }

    /**
     * Walks the target's children and pairs each one with the source child at the same position.
     * With no source step or source object, every target child is copied from null. Example:
     * target members x and y with source members p and q copy p into x and q into y.
     */
    private void copyChildren(TDBTestStep tdb_source_teststep, TDBTestStep tdb_target_teststep, TDBInterfaceObject tdb_source_object, TDBInterfaceObject tdb_target_object)
    {
        Iterator<TDBObject> source = null;
        Iterator<TDBObject> target = tdb_target_object.getChildren().iterator();
        if ((tdb_source_teststep != null) && (tdb_source_object != null))
        {
            source = tdb_source_object.getChildren().iterator();
        }
        while (target.hasNext())
        {
            tdb_source_object = source == null ? null : (TDBInterfaceObject) source.next();
            tdb_target_object = (TDBInterfaceObject) target.next();
            copyValue(tdb_source_teststep, tdb_target_teststep, tdb_source_object, tdb_target_object);
        }
    }

    /**
     * The single place where changes are published: it sets the flag and fires a TESTDATA event
     * for the test step, carrying the changed object, or null for a change to the whole step.
     * Every caller here passes true.
     */
    private void setModified(TDBInterfaceObject tdb_object, boolean value)
    {
        fTestData.fModified = value;
        // Notify listeners that the test data of this test step has changed
        fEventService.fireEvent(fTestStep, TessyEvent.TESTDATA, tdb_object);
    }

/***************************************************************************************************************************
 * Visitors                                                                                                                *
 ***************************************************************************************************************************/

    private class SaveVisitor extends TDBTypedNodeVisitor
    {
    }

    /**
     * This visitor is used to load all test data of the test step interface.
     */
    private class LoadVisitor extends TDBTypedNodeVisitor
    {
        /**
         * Copies a non-null value from the object into the map. During conversion, values flagged
         * VALUE_FLAG_DEFINE have every ',' turned into '#'. The input text is converted whole. The
         * expected text is converted per range part around ':', keeping at most the first two
         * parts and resetting the result to NA. Example: expected "1,2:3,4" becomes "1#2:3#4", and
         * "a:b:c" becomes "a:b".
         */
        private void putValue(TDBInterfaceObject tdb_object)
        {
            TDBValue tdb_value = tdb_object.getValue();
            if (tdb_value != null)
            {
                // On conversion, replace ',' by '#' in flagged values
                if (fConvert && (tdb_value.getFlags() & TDBValue.VALUE_FLAG_DEFINE) != 0)
                {
                    String value;
                    if ((value = tdb_value.getValue(DataType.Input)) != null)
                    {
                        tdb_value.setInputValue(value.replace(',', '#'));
                    }
                    if ((value = tdb_value.getValue(DataType.Expected)) != null)
                    {
                        String[] range = value.split(":");
                        for (int i = 0; i < range.length; ++i)
                        {
                            range[i] = range[i].replace(',', '#');
                        }
                        if (range.length > 1)
                        {
                            value = String.format("%s:%s", range[0], range[1]);
                        }
                        else
                        {
                            value = range[0];
                        }
                        tdb_value.setExpectedValue(value);
                        tdb_value.setResult(TDBValue.Result.NA);
                    }
                }
                fTestData.fValueMap.put(tdb_object, tdb_value);
            }
        }

        /**
         * Scalars and enums are handled as leaves: their value goes into the map through putValue.
         */
        @Override
        public boolean visitScalar(TDBScalar tdb_object)
        {
            putValue(tdb_object);
            return false;
        }

        @Override
        public boolean visitEnum(TDBEnum tdb_object)
        {
            putValue(tdb_object);
            return false;
        }

        /**
         * The first visit of a union records the selection stored on it; a repeated visit leaves
         * that record alone and returns false.
         */
        @Override
        public boolean visitUnion(TDBUnion tdb_object)
        {
            if (fTestData.fUnions.containsKey(tdb_object) == false)
            {
                fTestData.fUnions.put(tdb_object, new UnionObject(tdb_object));
                return true;
            }
            return false;
        }

        /**
         * A pointer already in the target map is accepted again only when its parent is an array
         * element; otherwise the load aborts. A pointer with a target gets its target and its
         * value, possibly null, recorded. For a dynamic target it is also added to the dynamic
         * record, which loadValues must have created. A pointer without a target keeps a value
         * only when it is an Expected pointer with data.
         */
        @Override
        public boolean visitPointer(TDBPointer tdb_object)
        {
            if (fTestData.fPointerTargetMap.containsKey(tdb_object) == true)
            {
                if (tdb_object.getParent() instanceof TDBArrayElement)
                {
                    return true;
                }
                throw new RuntimeException(String.format("Duplicate pointer object `%s`", tdb_object));
            }
            TDBObject target = tdb_object.getPointerTarget();
            final TDBValue value = tdb_object.getValue();
            if (target != null)
            {
                final TDBInterfaceObject tdb_target = (TDBInterfaceObject)target;
                fTestData.fPointerTargetMap.put(tdb_object, tdb_target);
                fTestData.fValueMap.put(tdb_object, value);

                // Register dynamic objects as pointer targets
                if (tdb_target.isDynamicObject())
                {
                    final TDBDynamic tdb_dynamic = tdb_target.getDynamicObject();
                    DynamicObject dynamic        = fTestData.fDynamics.get(tdb_dynamic);
                    if (dynamic == null)
                    {
                        throw new RuntimeException(String.format("Dynamic pointer target `%s` not found", tdb_dynamic));
                    }
                    dynamic.Pointer.add(tdb_object);
                }
            }
            else if ((value != null) && (DataType.Expected == tdb_object.getDataType()) && tdb_object.hasData())
            {
                fTestData.fValueMap.put(tdb_object, tdb_object.getValue());
            }
            return true;
        }

        /**
         * Remembers, for Expected arrays only, whether they had data at load time.
         */
        @Override
        public boolean visitArray(TDBArray tdb_object)
        {
            if (DataType.Expected == tdb_object.getDataType())
            {
                fTestData.fArrays.put(tdb_object, tdb_object.hasData());
            }
            return true;
        }

        @Override
        public boolean visitDynamic(TDBDynamic tdb_object)
        {
            return true;
        }
    }

    private class DynamicObjectResolver extends TDBTypedNodeVisitor
    {
        private Set<DynamicObject> fDynamicObjects = new HashSet<>(); 

        /**
         * The visit starts as soon as the resolver is constructed.
         */
        DynamicObjectResolver(TDBInterfaceObject tdb_object)
        {
            tdb_object.accept(this);
        }

        public Set<DynamicObject> getDynamicObject()
        {
            return fDynamicObjects;
        }

        @Override
        public boolean visitPointer(TDBPointer tdb_object)
        {
            return false;
        }
    }

    /**
     * Record of a union, its selected component and that component's index. The selection is read
     * from the union, or chosen later by setComponentIndex or DynamicObject.
     */
    private class UnionObject
    {
        final TDBUnion          Union;
        TDBInterfaceObject      Component;
        int                     Index;

        /**
         * Takes the selection stored on the union itself.
         */
        UnionObject(TDBUnion tdb_union)
        {
            Union       = tdb_union;
            Component   = (TDBInterfaceObject)Union.getSelectedComponent();
            Index       = Union.getSelectedComponentIndex();
        }

        /**
         * Takes an explicit component and asks the union for its index.
         */
        UnionObject(TDBUnion tdb_union, TDBInterfaceObject tdb_component)
        {
            Union       = tdb_union;
            Component   = tdb_component;
            Index       = Union.getComponentIndex(Component);
        }

        /**
         * Hashing follows the wrapped union.
         */
        @Override
        public int hashCode()
        {
            return Union.hashCode();
        }

        @Override
        public boolean equals(Object other)
        {
            if (other instanceof UnionObject)
            {
                return Union.equals(((UnionObject)other).Union);
            }
            else if (other instanceof TDBDynamic)
            {
                return Union.equals(other);
            }
            return super.equals(other);
        }

        @Override
        public String toString()
        {
            return Union.toString();
        }
    }

    /**
     * Record of a dynamic object and the set of pointers that target it; hasValue treats the
     * dynamic object as present while the set is non-empty. When created with collect, the record
     * also walks the object's tree as a visitor to give the unions inside it records.
     */
    private class DynamicObject extends TDBTypedNodeVisitor
    {
        final TDBDynamic        Dynamic;
        Set<TDBPointer>         Pointer;

        DynamicObject(TDBDynamic tdb_dynamic, boolean collect)
        {
            Dynamic = tdb_dynamic;
            Pointer = new HashSet<TDBPointer>();
            if (collect)
            {
                Dynamic.getTDBObject().accept(this);
            }
        }

        /**
         * Hashing and equality delegate to the wrapped TDBDynamic, and equals also accepts a bare
         * TDBDynamic. This lets removeDynamicObject remove a record from a map keyed by
         * TDBDynamic.
         */
        @Override
        public int hashCode()
        {
            return Dynamic.hashCode();
        }

        @Override
        public boolean equals(Object other)
        {
            if (other instanceof DynamicObject)
            {
                return Dynamic.equals(((DynamicObject)other).Dynamic);
            }
            else if (other instanceof TDBDynamic)
            {
                return Dynamic.equals(other);
            }
            return super.equals(other);
        }

        @Override
        public String toString()
        {
            return Dynamic.toString();
        }

        /**
         * Leaves existing union records untouched and skips unions without components. Otherwise
         * it records the first component as selected and returns true.
         */
        @Override
        public boolean visitUnion(TDBUnion tdb_object)
        {
            UnionObject union = fTestData.fUnions.get(tdb_object);
            if (union == null)
            {
                TDBObjectList components = tdb_object.getComponents();
                if (components.isEmpty())
                {
                    return false;
                }
                fTestData.fUnions.put(tdb_object, new UnionObject(tdb_object, (TDBInterfaceObject)components.get(0)));
                return true;
            }
            return false;
        }
    }

/***************************************************************************************************************************
 * Visitor for trace output                                                                                                *
 ***************************************************************************************************************************/

    private class Dumper extends TDBTypedNodeVisitor
    {
        /**
         * Array elements bypass super.visit and are answered with true.
         */
        @Override
        public boolean visit(TDBObject object)
        {
            if (object instanceof TDBArrayElement)
            {
                return true;
            }
            return super.visit(object);
        }

        @Override
        public boolean visitScalar(TDBScalar tdb_object)
        {
            doVisitInterfaceObject(tdb_object);
            return false;
        }

        @Override
        public boolean visitEnum(TDBEnum tdb_object)
        {
            doVisitInterfaceObject(tdb_object);
            return false;
        }

        /**
         * Prints the pointer's own target and value beside the ones held in this step's maps,
         * showing any difference between the two.
         */
        @Override
        public boolean visitPointer(TDBPointer tdb_object)
        {
            if (fTrace)
            {
                TDBObject    tdb_target     = tdb_object.getPointerTarget();
                TDBInterfaceObject map_target = fTestData.fPointerTargetMap.get(tdb_object);
                TDBValue     tdb_value      = tdb_object.getValue();
                TDBValue     map_value      = fTestData.fValueMap.get(tdb_object);
                System.out.printf("%s object_target=%s, map_target=%s, object_value=%s, map_value=%s\n",
                                  tdb_object.toString(),
                                  tdb_target == null ? "<null>" : tdb_target.toString(),
                                  map_target == null ? "<null>" : map_target.toString(),
                                  tdb_value == null ? "<null>" : tdb_value.toString(),
                                  map_value == null ? "<null>" : map_value.toString()
                                 );
            }
            return false;
        }

        @Override
        public boolean visitUnion(TDBUnion tdb_object)
        {
            if (fTrace)
            {
                TDBObject tdb_component        = tdb_object.getSelectedComponent();
                // getComponentObject throws for a union without a record, so dumping such a union
                // fails.
                TDBInterfaceObject map_component = getComponentObject(tdb_object);
                TDBValue tdb_value             = tdb_object.getValue();
                TDBValue map_value             = fTestData.fValueMap.get(tdb_object);
                System.out.printf("%s object_component=%s, map_component=%s, object_value=%s, map_value=%s\n",
                                  tdb_object.toString(),
                                  tdb_component == null ? "<null>" : tdb_component.toString(),
                                  map_component == null ? "<null>" : map_component.toString(),
                                  tdb_value == null ? "<null>" : tdb_value.toString(),
                                  map_value == null ? "<null>" : map_value.toString()
                                 );
            }
            return true;
        }

        /**
         * Dynamic objects without a record are reported when tracing and answered with false.
         */
        @Override
        public boolean visitDynamic(TDBDynamic tdb_object)
        {
            if (fTestData.fDynamics.containsKey(tdb_object) == false)
            {
                if (fTrace)
                {
                    System.out.printf("Unknown dynamic `%s`\n", tdb_object);
                }
                return false;
            }
            return true;
        }

        /**
         * Prints the object's own value beside the value held in the map.
         */
        public void doVisitInterfaceObject(TDBInterfaceObject tdb_object)
        {
            if (fTrace)
            {
                TDBValue tdb_value = tdb_object.getValue();
                TDBValue map_value = fTestData.fValueMap.get(tdb_object);
                System.out.printf("%s object_value=%s, map_value=%s\n", tdb_object.toString(), tdb_value == null ? "<null>" : tdb_value.toString(), map_value == null ? "<null>" : map_value.toString());
            }
        }
    }

    /**
     * Prints a header such as "load.TestStep(3.2)" for action "load", case 3 and step 2, then
     * visits each object with a fresh Dumper and ends with an empty line. The header and closing
     * line print regardless of fTrace; only the per-object lines depend on it.
     */
    void dump(String action, final Collection<TDBObject> collection)
    {
        final Dumper dumper = this.new Dumper();
        System.out.printf("%s.TestStep(%d.%d)\n", action, fTestStep.getTestCaseNumber(), fTestStep.getTestStepNumber());
        for (TDBObject i : collection)
        {
                i.accept(dumper);
        }
        System.out.println();
    }

    /**
     * This class collects all test data within the TDB test object.
     * 
     * 1. Dynamic types
     * 2. Pointer targets
     * 3. Unions
     * 4. Values
     * 5. Arrays
     */
    private class TDBTestDataImpl implements TDBTestData
    {
        /**
         * Raised by every change and by convert and setTestData. Commit and invalidateTestData
         * clear it; loadValues leaves it alone.
         */
        private boolean fModified;
        /**
         * One record per dynamic object, linked ones included, holding the pointers that target
         * it.
         */
        private Map<TDBDynamic, DynamicObject> fDynamics;
        /**
         * Queued type ids. Unlike the other maps, loading, clearing and invalidating never reset
         * it.
         */
        private Map<TDBDynamic, Long> fDynamicTypeIds;
        /**
         * For Expected arrays, whether they had data when loaded.
         */
        private Map<TDBArray, Boolean> fArrays;
        /**
         * Current target per pointer.
         */
        private Map<TDBPointer, TDBInterfaceObject> fPointerTargetMap;
        /**
         * Selected component per union.
         */
        private Map<TDBUnion, UnionObject> fUnions;
        /**
         * Values per leaf interface object; null means the data has not been loaded yet.
         */
        private MyValueMap fValueMap;

        TDBTestDataImpl()
        {
        }

        /**
         * Copies each map, so the two containers can gain or lose entries independently, while the
         * UnionObject, DynamicObject and TDBValue instances inside are shared. A map missing in
         * the source becomes empty rather than null, so the copy counts as loaded. Queued type ids
         * and the modified flag are not taken over.
         */
        TDBTestDataImpl(TDBTestDataImpl other)
        {
            if (other.fDynamics != null)
            {
                fDynamics = new HashMap<>(other.fDynamics);
            }
            else
            {
                fDynamics = new HashMap<>();
            }
            if (other.fArrays != null)
            {
                fArrays = new HashMap<>(other.fArrays);
            }
            else
            {
                fArrays = new HashMap<>();
            }
            if (other.fPointerTargetMap != null)
            {
                fPointerTargetMap = new HashMap<>(other.fPointerTargetMap);
            }
            else
            {
                fPointerTargetMap = new HashMap<>();
            }
            if (other.fUnions != null)
            {
                fUnions = new HashMap<>(other.fUnions);
            }
            else
            {
                fUnions = new HashMap<>();
            }
            if (other.fValueMap != null)
            {
                fValueMap = TDBTestStepImpl.this.new MyValueMap(other.fValueMap);
            }
            else
            {
                fValueMap = TDBTestStepImpl.this.new MyValueMap();
            }
        }

        /**
         * Returns a copy of this data to which the other data's non-null values are added for keys
         * that have no value here; existing values win. Keys are also matched by text through
         * MyValueMap.get. Example: this holds x=1 and the other holds x=2 and y=3, so the result
         * holds x=1 and y=3. Data of another implementation adds nothing. Pointer targets, unions
         * and dynamics come from this side alone.
         */
        @Override
        public TDBTestData merge(TDBTestData other)
        {
            TDBTestDataImpl _other = null;
            if (fValueMap == null)
            {
                loadValues();
            }
            TDBTestDataImpl result = new TDBTestDataImpl(this);
            if (other instanceof TDBTestDataImpl == false)
            {
                return result;
            }
            _other = (TDBTestDataImpl)other;
            for (Map.Entry<TDBInterfaceObject, TDBValue> i : _other.getValues().entrySet())
            {
                TDBInterfaceObject key  = i.getKey();
                TDBValue value          = i.getValue();
                if (fValueMap.get(key) == null && value != null)
                {
                    result.fValueMap.put(key, value);
                }
            }
            return result;
        }

        /**
         * Returns the live map rather than a copy, so changes made through it bypass setModified
         * and its events.
         */
        @Override
        public Map<TDBInterfaceObject, TDBValue> getValues()
        {
            if (fValueMap == null)
            {
                loadValues();
            }
            return fValueMap;
        }
    }

    /**
     * Returns the live container; loadValues later refills its maps in place.
     */
    @Override
    public TDBTestData getTestData()
    {
        return fTestData;
    }

    /**
     * Installs a copy of the given data and marks it modified, without firing an event; null or
     * another implementation is ignored. The copy's maps are never null, so the step uses them as
     * loaded and does not reload until invalidated or cleared.
     */
    @Override
    public void setTestData(TDBTestData testdata)
    {
        if (testdata != null && testdata instanceof TDBTestDataImpl)
        {
            fTestData = this.new TDBTestDataImpl((TDBTestDataImpl)testdata);
            fTestData.fModified = true;
        }
    }
}
