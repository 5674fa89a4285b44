/*
 * A single shared provider that behaves like an empty test database. getValue hands back one inert
 * value object for any interface object. That value's getters report null, 0, false or Result.NA,
 * and its setters and save do nothing. The dynamic-object list and the array map are empty
 * collections built once in the constructor. Mutators such as setValue, setPointerValue,
 * addDynamicObject and commit are no-ops, canModify is false, and adapt throws, so callers get
 * neutral answers from every query except adapt.
 */
package com.obbebex.tessy.cte.api;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBConverter;
import com.obbebex.tessy.tdb.api.TDBDynamic;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the {@link CteTestdataProvider} which simulates an empty test database.
 * 
 */
public class EmptyTestdataProvider implements CteTestItemTestdataProvider
{
    /**
     * Filled by the first getInstance call; every later call returns this same object.
     */
    private static EmptyTestdataProvider fInstance;
    /**
     * The one value returned by getValue for every interface object, so all lookups share this
     * instance.
     */
    private final EmptyTDBValue fTDBValue;
    /**
     * Created with capacity 0. addDynamicObject stores nothing, so this list stays empty, and
     * getDynamicObjects returns it for every pass.
     */
    private final List<TDBDynamic> fDynamicObjects;
    /**
     * Stays empty because nothing in this class adds entries. getArrayObjects returns this map
     * itself to every caller.
     */
    private final Map<TDBArray, List<TDBArrayElement>> fArrayObjects;

    /**
     * An inner class tied to the enclosing provider. Each query answers as if nothing is stored,
     * and each setter leaves no trace.
     */
    private class EmptyTDBValue implements TDBValue
    {
        EmptyTDBValue()
        {
            super();
        }

        public boolean canModify()
        {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void clearActualValue()
        {

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public TDBEvaluationMode getEvaluationMode()
        {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setEvaluationMode(TDBEvaluationMode evaluationMode)
        {

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getTypeId()
        {
            return 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getValue(DataType dataType)
        {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getValueId()
        {
            return 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasValue(DataType dataType)
        {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void save(TestDatabase testDatabase, DataType dataType, long id, TDBObject tdbElement)
        {

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setExpectedValue(String expectedValue)
        {

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setInputValue(String inputValue)
        {

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public EmptyTDBValue clone()
        {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getFlags()
        {
            return 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setFlags(final int flags)
        {

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Result getResult()
        {
            // NA stands for "no result", matching the value's lack of any input, expected or
            // actual data.
            return Result.NA;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setResult(final Result result)
        {

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getInputValue(TDBInterfaceObject testElement, TDBConverter converter)
        {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getExpectedValue(TDBInterfaceObject testElement, TDBConverter converter)
        {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getActualValue(TDBInterfaceObject testElement, TDBConverter converter)
        {
            return null;
        }

        public void copyActualToExpected()
        {

        }

        public void setActualValue(TDBInterfaceObject object, TDBConverter converter, String actualValue)
        {

        }

        @Override
        public boolean isIgnoreValue(TDBInterfaceObject iObject)
        {
            return false;
        }

    };

    /**
     * Private, so getInstance is the only way to obtain a provider. The collections are built here
     * once rather than on each getter call.
     */
    private EmptyTestdataProvider()
    {
        fTDBValue = new EmptyTDBValue();
        fDynamicObjects = new ArrayList<TDBDynamic>(0);
        fArrayObjects = new HashMap<TDBArray, List<TDBArrayElement>>(0);
    }

    /**
     * Returns the single instance of this class.
     * 
     * @return the single instance
     */
    public static EmptyTestdataProvider getInstance()
    {
        // Lazy creation: the instance is built the first time it is requested.
        if (fInstance == null)
        {
            fInstance = new EmptyTestdataProvider();
        }
        return fInstance;
    }

    public void commit()
    {

    }

    public void commitActual()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TDBValue getValue(TDBInterfaceObject tdbObject)
    {
        // The argument is not inspected, so every object, including null, maps to the same empty
        // value.
        return fTDBValue;
    }

    public String getInputValue(TDBInterfaceObject iObject, TDBValue value)
    {
        return null;
    }

    public String getExpectedValue(TDBInterfaceObject iObject, TDBValue value)
    {
        return null;
    }

    public String getActualValue(TDBInterfaceObject iObject, TDBValue value)
    {
        return null;
    }

    /**
     * Read-only status is reported separately from canModify, which returns false for this
     * provider.
     */
    public boolean isReadOnly()
    {
        return false;
    }

    public void addDynamicObject(final IFPass pass, final TDBDynamic object)
    {

    }

    /**
     * The pass argument is ignored, and the shared empty list is returned.
     */
    public List<TDBDynamic> getDynamicObjects(final IFPass pass)
    {
        return fDynamicObjects;
    }

    public void removeDynamicObject(final IFPass pass, final TDBDynamic object)
    {

    }

    public Map<TDBArray, List<TDBArrayElement>> getArrayObjects()
    {
        return fArrayObjects;
    }

    public void setPointerValue(TDBInterfaceObject tdbObject, DataType type, TDBValue value, String addr,
            TDBObject shape_object)
    {
    }

    public void setValue(TDBInterfaceObject tdb_object, DataType data_type, TDBValue value)
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        // An empty display name. The marker keeps this literal out of translation.
        return ""; //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canModify()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TDBTestobject getTDBTestObject()
    {
        return null;
    }

    public boolean hasValue(TDBObject object)
    {
        return false;
    }

    public void setComponentIndex(TDBUnion union, int index)
    {
    }

    public String getComponentName(TDBUnion union)
    {
        // Reports the union's first component name, because setComponentIndex records no index.
        // For example, with components "a" and "b", this returns "a". A null union, or one with no
        // component names, makes this line throw.
        return union.getComponentNames()[0];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasTestData()
    {
        // Tells callers there is no test data behind this provider.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TDBTestStep adapt()
    {
        // This provider has no test step adapter, so any call ends in an
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("adapt not supported");
    }

}
