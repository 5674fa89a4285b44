/*
 * Holds one test data value of a tree node as a private copy of a TDBValue, plus flags telling
 * whether the value was inherited from another node and whether it was overwritten there. Setting
 * a value unwraps any nested CteValue down to the plain TDBValue and stores the result of clone()
 * on it rather than the caller's object. inherit, clone and overwrite each build a new instance
 * with its own copy and differ only in node and flags. Almost every other method forwards to the
 * wrapped value, and save first adds flag bit 1 to it.
 */
package com.obbebex.tessy.cte.impl;

import com.obbebex.tessy.cte.api.CteTreeNode;
import com.obbebex.tessy.cte.api.CteValue;
import com.obbebex.tessy.tdb.api.TDBConverter;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.TestDatabase;

public class CteValueImpl implements CteValue {

    private final CteTreeNode fTreeNode;
    private TDBValue fTDBValue;
    private boolean fInherited;
    private boolean fOverwritten;

    /**
     * Leaves the value null; until setTDBValue is called, the forwarding methods fail on the null
     * field and only toString copes, returning an empty string.
     */
    CteValueImpl(CteTreeNode node) {
        fTreeNode = node;
        fTDBValue = null;
        fInherited = false;
        fOverwritten = false;
    }

    /**
     * Throws RuntimeException when the value is null or unwraps to null, so instances built this
     * way always hold a value.
     */
    CteValueImpl(CteTreeNode node, TDBValue value) {
        this(node);
        doSetTDBValue(value);
    }

    /**
     * Sets fInherited after the value is stored, so a null value still throws before the flag is
     * set.
     */
    CteValueImpl(CteTreeNode node, TDBValue tdb_value, boolean inherited) {
        this(node, tdb_value);
        fInherited = inherited;
    }

    /**
     * Keeps this node and copies the value; the copy is marked inherited but not overwritten.
     */
    CteValue inherit() {
        CteValueImpl result = new CteValueImpl(fTreeNode, fTDBValue);
        result.fInherited = true;
        return result;
    }

    @Override
    public CteValue clone() {
        return new CteValueImpl(fTreeNode, fTDBValue);
    }

    @Override
    public CteValue overwrite(CteTreeNode node, TDBValue tdb_value) {
        CteValueImpl result = new CteValueImpl(node, tdb_value);
        result.fInherited = true;
        result.fOverwritten = true;
        return result;
    }

    @Override
    public CteTreeNode getTreeNode() {
        return fTreeNode;
    }

    @Override
    public boolean isInherited() {
        return fInherited;
    }

    @Override
    public boolean isOverwritten() {
        return fOverwritten;
    }

    private void doSetTDBValue(TDBValue value) {
        // The field is assigned before the null test, so a failing call leaves fTDBValue null
        // rather than keeping the old value.
        if ((fTDBValue = doClone(value)) == null) throw new RuntimeException("null test data value has been passed");
    }

    private TDBValue doClone(TDBValue value) {
        value = doGetTDBValue(value);
        if (value == null) return null;
        return value.clone();
    }

    /**
     * Recurses through wrappers: a CteValue wrapping another CteValue that holds plain value v
     * yields v, so only the innermost plain value is ever cloned.
     */
    private TDBValue doGetTDBValue(TDBValue value) {
        if (value == null) return null;

        if (value instanceof CteValue) {
            return doGetTDBValue(((CteValue) value).getTDBValue());
        }

        if (value instanceof TDBValue) return value;

        return null;
    }

    @Override
    public void setTDBValue(TDBValue tdb_value) {
        doSetTDBValue(tdb_value);
    }

    @Override
    public TDBValue getTDBValue() {
        return fTDBValue;
    }

    @Override
    public void clearActualValue() {
        fTDBValue.clearActualValue();
    }

    @Override
    public TDBEvaluationMode getEvaluationMode() {
        return fTDBValue.getEvaluationMode();
    }

    @Override
    public void setEvaluationMode(TDBEvaluationMode mode) {
        fTDBValue.setEvaluationMode(mode);
    }

    @Override
    public long getTypeId() {
        return fTDBValue.getTypeId();
    }

    @Override
    public String getValue(DataType data_type) {
        return fTDBValue.getValue(data_type);
    }

    @Override
    public long getValueId() {
        return fTDBValue.getValueId();
    }

    @Override
    public boolean hasValue(DataType data_type) {
        return fTDBValue.hasValue(data_type);
    }

    @Override
    public void save(TestDatabase database, DataType data_type, long value_id, TDBObject tdb_object) {
        // Stamps the flags with bit 1 added onto the wrapped value before saving; for example,
        // wrapped flags 4 are saved as 5 and stay 5 afterwards.
        fTDBValue.setFlags(getFlags());
        fTDBValue.save(database, data_type, value_id, tdb_object);
    }

    @Override
    public void setExpectedValue(String value) {
        fTDBValue.setExpectedValue(value);
    }

    @Override
    public void setInputValue(String value) {
        fTDBValue.setInputValue(value);
    }

    public boolean canModify() {
        return true;
    }

    @Override
    public int getFlags() {
        // ORs in bit 1, so the result is odd whatever the wrapped flags are: 0 gives 1, and 6
        // gives 7.
        return fTDBValue.getFlags() | 1;
    }

    @Override
    public void setFlags(int flags) {
        fTDBValue.setFlags(flags);
    }

    @Override
    public TDBValue.Result getResult() {
        return fTDBValue.getResult();
    }

    @Override
    public void setResult(TDBValue.Result result) {
        fTDBValue.setResult(result);
    }

    @Override
    public String getInputValue(TDBInterfaceObject tdb_object, TDBConverter tdb_converter) {
        return fTDBValue.getInputValue(tdb_object, tdb_converter);
    }

    @Override
    public String getExpectedValue(TDBInterfaceObject tdb_object, TDBConverter tdb_converter) {
        return fTDBValue.getExpectedValue(tdb_object, tdb_converter);
    }

    @Override
    public String getActualValue(TDBInterfaceObject tdb_object, TDBConverter tdb_converter) {
        return fTDBValue.getActualValue(tdb_object, tdb_converter);
    }

    /**
     * Has no effect; actual values are not copied through this wrapper.
     */
    public void copyActualToExpected() {
    }

    /**
     * Actual values cannot be written through this wrapper; every call throws.
     */
    public void setActualValue(TDBInterfaceObject tdb_object, TDBConverter tdb_converter, String value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        if (fTDBValue == null) return "";
        return fTDBValue.toString();
    }

    @Override
    public boolean isIgnoreValue(TDBInterfaceObject tdb_object) {
        return fTDBValue.isIgnoreValue(tdb_object);
    }

    /**
     * Overloads rather than overrides equals(Object). It is true for the same instance; otherwise
     * it compares the input or expected strings chosen by the data type of tdb_object, using a
     * null converter. Any other data type gives false, and tdb_object must not be null.
     */
    public boolean equals(TDBInterfaceObject tdb_object, CteValueImpl value) {
        if (value == null) return false;
        if (super.equals(value)) return true;

        DataType data_type = tdb_object.getDataType();

        if (DataType.Input == data_type) {
            return getInputValue(tdb_object, null).equals(value.getInputValue(tdb_object, null));
        } else

        if (DataType.Expected == data_type) {
            return getExpectedValue(tdb_object, null).equals(value.getExpectedValue(tdb_object, null));
        }

        return false;
    }

}
