/*
 * Holds one value of a pointer variable in a test: the target's name as input, expected or actual
 * text, the target's value id, type id and kind, and an optional live target object. Values come
 * from the private database constructor reached through load, from the copy constructor, or from
 * constructors that build a NULL, address or interface-object target in memory. save writes the
 * value back as one Pointer record, taking target ids, kind and name from the owning pointer's
 * current target. The target object field is transient, so default Java serialization writes only
 * the ids, kind and name.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.idb.api.types.IFPointerBase;
import com.obbebex.tessy.tdb.api.TDBAddressPointerTarget;
import com.obbebex.tessy.tdb.api.TDBDynamic;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBIgnoreValueTarget;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBNullPointerTarget;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBPointerTarget;
import com.obbebex.tessy.tdb.api.TDBPointerValue;
import com.obbebex.tessy.tdb.api.TDBType;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.Pointer;
import com.obbebex.tessy.tdb.database.TestDatabase;

/**
 * Implementierung eines Werte eines Zeigers.
 */
class TDBPointerValueImpl
    extends TDBAbstractValueImpl
    implements TDBPointerValue
{

    /**
     * Transient, so default Java serialization does not write it; save never reads this field and
     * takes the target from the owning pointer instead.
     */
    private transient TDBInterfaceObject fTargetObject;
    /**
     * Target ids and kind as read from the database; with no Expected record they are set to 0, 0
     * and Interface.
     */
    private long fTargetValueId;
    private long fTargetTypeId;
    private TDBType fTargetDataType;

    /**
     * Copy-Konstruktor
     */
    TDBPointerValueImpl(final TDBPointerValueImpl other) {
        super(other);
        // The target object reference is shared with the source, not duplicated.
        fTargetObject = other.fTargetObject;
        fTargetValueId = other.fTargetValueId;
        fTargetTypeId = other.fTargetTypeId;
        fTargetDataType = other.fTargetDataType;
    }

    /**
     * Konstruktor zum erzeugen eines TDBPointer-Objektes aus einer Datenbank.
     * @param database TestDatabase
     * @param data_type DataType - Quelle der Daten (z.B. Input, Expected, ...)
     * @param value_id long id des Wertes
     * @param type_id long id des Typ's
     */
    private TDBPointerValueImpl(final TestDatabase database, final DataType data_type, final long value_id,
            final long type_id) {
        super(value_id, type_id);
        fTargetObject = null;
        Pointer pointer = null;

        // Only the Input and Expected data types read anything; for any other type the ids and
        // texts keep their defaults.
        if (DataType.Input == data_type) {
            if ((pointer = database.getPointer(DataType.Input, value_id, type_id)) != null) {
                // The flags are assigned inside the test so they are already set when the EMPTY
                // bit causes the early return; load relies on this to return null.
                if (((fFlags = pointer.getFlags()) & TDBValue.VALUE_FLAG_EMPTY) == TDBValue.VALUE_FLAG_EMPTY) {
                    return;
                }
                fTargetTypeId = pointer.getTargetTypeId();
                fTargetValueId = pointer.getTargetValueId();
                fTargetDataType = pointer.getTargetDataType();
                fInput = pointer.getTargetName();
            }
        }
        else if (DataType.Expected == data_type) {
            if ((pointer = database.getPointer(DataType.Expected, value_id, type_id)) != null) {
                if (((fFlags = pointer.getFlags()) & TDBValue.VALUE_FLAG_EMPTY) == TDBValue.VALUE_FLAG_EMPTY) {
                    return;
                }
                fTargetTypeId = pointer.getTargetTypeId();
                fTargetValueId = pointer.getTargetValueId();
                fTargetDataType = pointer.getTargetDataType();
                fExpected = pointer.getTargetName();
                // The target name "*none*" in the expected column switches evaluation to Ignore;
                // any other name compares with Equal.
                if (fExpected.equals("*none*")) {
                    fMode = TDBEvaluationMode.Ignore;
                }
                else {
                    fMode = TDBEvaluationMode.Equal;
                }
            }
            else {
                // A missing Expected record still yields a usable value with zero ids, kind
                // Interface and Equal mode.
                fTargetTypeId = 0L;
                fTargetValueId = 0L;
                fTargetDataType = TDBType.Interface;
                fMode = TDBEvaluationMode.Equal;
            }

            // Werte, die vom Testtreiber ermittelt wurden.
            if ((pointer = database.getPointer(DataType.Actual, value_id, type_id)) != null) {
                fActual = pointer.getTargetName();
                // Passed only when the PASSED bit is set in the Actual record's flags; otherwise
                // Failed.
                fResult = (pointer.getFlags() & TDBValue.VALUE_FLAG_PASSED) == TDBValue.VALUE_FLAG_PASSED ? TDBValue.Result.Passed
                                                             : TDBValue.Result.Failed;
            }
        }
        // Flags come from the last record read; for example, if the Expected record has flags X
        // and the Actual record has flags Y, fFlags ends up as Y. If no record was found, the
        // superclass value is kept.
        if (pointer != null) {
            fFlags = pointer.getFlags();
        }
    }

    /**
     * Konstruktor, der einen TDBPointer als Dummy-Variable erzeugt.
     */
    TDBPointerValueImpl(final long value_id, final long type_id) {
        // Dummy value: the target ids stay 0 and the target kind stays null.
        super(value_id, type_id);
        fTargetObject = null;
    }

    /**
     * Kontruktor, der einen Zeiger mit einem Specialwert <code>NULL</code> erzeugt.
     * @param data_type DataType Typ der Daten (z.B. Input, Expected, ...)
     */
    TDBPointerValueImpl(final DataType data_type) {
        super(0L, 0L);
        // The target kind stays null here. "NULL" is stored only in the input or expected column;
        // other data types get no text.
        fTargetObject = new TDBNullPointerTarget();
        if (DataType.Input == data_type) {
            fInput = "NULL";
        }
        else if (DataType.Expected == data_type) {
            fExpected = "NULL";
        }
    }

    /**
     * Kontruktor, der einen Zeiger mit einer Addresse erzeugt.
     * @param data_type DataType Typ der Daten (z.B. Input, Expected, ...)
     * @param value wert
     */
    TDBPointerValueImpl(final DataType data_type, final String value) {
        super(0L, 0L);
        // The address text is both the target and the column text.
        fTargetDataType = TDBType.Address;
        fTargetObject = new TDBAddressPointerTarget(value);
        if (DataType.Input == data_type) {
            fInput = value;
        }
        else if (DataType.Expected == data_type) {
            fExpected = value;
        }
    }

    /**
     * Konstruktor zum erzeugen eines TDBPointer aus einem TDBInterfaceObject
     * @param tdb_pointer TDBPointer der zu erzeugendes Wert
     * @param tdb_target TDBInterfaceObject, auf das <code>tdb_pointer</code> zeigt.
     */
    TDBPointerValueImpl(final TDBPointer tdb_pointer, TDBInterfaceObject tdb_target) {
        // This value's own ids are the target's ids, so the value ids and the target ids are
        // equal.
        super(tdb_target.getValueId(), tdb_target.getTypeId());
        fTargetObject = tdb_target;
        fTargetValueId = tdb_target.getValueId();
        fTargetTypeId = tdb_target.getTypeId();
        fTargetDataType = tdb_target.getType();

        // The name is taken before a TDBDynamic wrapper is unwrapped, so non-dynamic wrapped
        // objects keep the wrapper's qualified name.
        String target_name = tdb_target.getQualifiedName();
        DataType data_type = tdb_pointer.getDataType();

        if (tdb_target instanceof TDBDynamic) {
            tdb_target = ((TDBDynamic) tdb_target).getTDBObject();
        }

        if (tdb_target.isDynamicObject()) {
            // Dynamic objects drop the first dot-separated segment of the unwrapped object's
            // qualified name: "a.b.c" becomes "b.c".
            target_name = tdb_target.getQualifiedName().split("\\.", 2)[1];
        }

        if (DataType.Input == data_type) {
            fInput = target_name;
        }
        else if (DataType.Expected == data_type) {
            fExpected = target_name;
        }
    }

    public long getTargetTypeId() {
        return fTargetTypeId;
    }

    public long getTargetValueId() {
        return fTargetValueId;
    }

    public TDBType getTargetDataType() {
        return fTargetDataType;
    }

    /**
     * Erzeugt aus einer Datenbank ein TDBPointer-Objekt.
     * @param database TestDatabase Datenbank-Objekt, das zum laden verwendet wird.
     * @param data_type DataType - Typ der Daten (z.B. Input, Expected, ...)
     * @param value_id long id des Wertes
     * @param type_id long id des Typ's
     * @return TDBPointer konvertiertes Objekt
     */
    static TDBPointerValueImpl load(final TestDatabase database, final DataType data_type, final long value_id,
            final long type_id) {
        TDBPointerValueImpl result = new TDBPointerValueImpl(database, data_type, value_id, type_id);

        // An EMPTY flag from the Input or Expected record turns into a null result, so callers see
        // no value at all.
        if ((result.fFlags & TDBValue.VALUE_FLAG_EMPTY) == TDBValue.VALUE_FLAG_EMPTY) {
            return null;
        }

        return result;
    }

    /**
     * Speichert diesen Wert in die Datenbank.
     * @param database TestDatabase Datenbank Objekt, das zum speichern verwendet wird.
     * @param data_type DataType Typ der Daten (z.B. Input, Expected, ...)
     * @param value_id long id des Wertes
     * @param tdb_object TDBObject Zeiger, zu dem dieser Wert gehört
     */
    @Override
    public void save(final TestDatabase database, final DataType data_type, final long value_id, final TDBObject tdb_object) {
        // Only TDBPointerImpl owners are accepted; anything else throws with the owner's class
        // name.
        if (!(tdb_object instanceof TDBPointerImpl)) {
            throw new RuntimeException("bad parameter; " + tdb_object.getClass().getCanonicalName());
        }

        TDBPointerImpl tdb_pointer = (TDBPointerImpl) tdb_object;
        TDBInterfaceObject tdb_target = (TDBInterfaceObject) tdb_pointer.getPointerTarget();

        // Defaults for every branch: zero ids and kind Other, which the null and ignore targets
        // keep.
        long target_value_id = 0;
        long target_type_id = 0;
        TDBType target_data_type = TDBType.Other;
        // The record's type id is the pointer's interface object id, not this value's type id.
        long type_id = tdb_pointer.getInterfaceObject().getId();
        String target_name = TDBType.Other == fTargetDataType ? "" : tdb_target.getName();

        // Kind Other stores zero ids and the column text matching data_type; other data types keep
        // "".
        if (TDBType.Other == fTargetDataType) {
            if (DataType.Input == data_type) {
                target_name = fInput;
            }
            else if (DataType.Expected == data_type) {
                target_name = fExpected;
            }
        }
        else if (tdb_target instanceof TDBIgnoreValueTarget) {
            target_value_id = tdb_target.getValueId();
            target_type_id = tdb_target.getTypeId();
        }
        else if (tdb_target instanceof TDBNullPointerTarget) {
            target_value_id = tdb_target.getValueId();
            target_type_id = tdb_target.getTypeId();
        }
        else {
            target_value_id = tdb_target.getValueId();
            target_type_id = tdb_target.getTypeId();
            if (tdb_target instanceof TDBDynamic) {
                // A dynamic wrapper is stored with kind Dynamic under its plain name.
                target_data_type = TDBType.Dynamic;
                target_name = tdb_target.getName();
            }
            else {
                // A pointer target supplies its own stored name, kind and ids.
                if (tdb_target instanceof TDBPointerTarget) {
                    TDBPointerTarget tdb_pointer_target = (TDBPointerTarget) tdb_target;
                    target_name = tdb_pointer_target.getTargetName();
                    target_data_type = tdb_pointer_target.getTargetDataType();
                    target_type_id = tdb_pointer_target.getTypeId();
                    target_value_id = tdb_pointer_target.getValueId();

                    // For an address target, the type id becomes the id of the pointer's final
                    // target type.
                    if (TDBType.Address == target_data_type) {
                        IFPointerBase pointer = (IFPointerBase)tdb_pointer.getInterfaceObject();
                        target_type_id = pointer.getFinalTarget().getId();
                    }
                    // wenn ein Objekt den Namen vorgibt, dann diesen verwenden
                    // und nicht den Namen aus der Datenbank
                    if (tdb_pointer_target.getTargetObject() != null) {
                        tdb_target = tdb_pointer_target.getTargetObject();
                    }
                    else {
                        tdb_target = null;
                    }
                }

                if (tdb_target != null) {
                    // An object target is stored as Interface under its qualified name, or as
                    // Dynamic with the first segment cut off, e.g. "x.y.z" is stored as "y.z".
                    target_name = tdb_target.getQualifiedName();
                    target_data_type = TDBType.Interface;

                    if (tdb_target.isDynamicObject()) {
                        target_name = target_name.split("\\.", 2)[1];
                        target_data_type = TDBType.Dynamic;
                    }
                }
            }
        }

        // The record id is passed as 0 and the flags are this value's current flags.
        database.putData(new Pointer(0L, data_type, value_id, type_id, target_value_id, target_type_id,
                target_data_type, target_name, getFlags()));
    }

    @Override
    public TDBValue clone() {
        // Uses the copy constructor, so the clone shares the target object.
        return new TDBPointerValueImpl(this);
    }

    @Override
    public TDBInterfaceObject getTargetObject() {
        return fTargetObject;
    }

    @Override
    public void setTargetObject(final TDBInterfaceObject tdb_object) {
        // Only the live reference changes; the stored target ids and kind stay as they are.
        fTargetObject = tdb_object;
    }
}
