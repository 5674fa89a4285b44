package com.obbebex.tessy.impex.modellothek;

import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Map keyed by TDB objects that also matches a different key instance with the same qualified
 * name. fNameMap holds one stored key per qualified name.
 */
public class TDBObjectToValueMap implements Map<TDBInterfaceObject, TDBValue> {

    Map<TDBInterfaceObject, TDBValue> fObjectMap;

    Map<String, TDBInterfaceObject> fNameMap;

    TDBObjectToValueMap() {
        fObjectMap = new HashMap<TDBInterfaceObject, TDBValue>();
        fNameMap = new HashMap<String, TDBInterfaceObject>();
    }

    @Override
    public void clear() {
        fObjectMap.clear();
        fNameMap.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        if (fObjectMap.containsKey(key)) {
            return true;
        } else {
            // Falls back to the stored key that has the same qualified name.
            TDBInterfaceObject _key = getObject(key);
            if (null != _key)
                return fObjectMap.containsKey(_key);
            return false;
        }
    }

    @Override
    public boolean containsValue(Object value) {
        return fObjectMap.containsValue(value);
    }

    @Override
    public Set<Entry<TDBInterfaceObject, TDBValue>> entrySet() {
        return fObjectMap.entrySet();
    }

    @Override
    public boolean equals(Object o) {
        return fObjectMap.equals(o);
    }

    @Override
    public TDBValue get(Object key) {
        TDBValue result = fObjectMap.get(key);
        if (null != result)
            return result;

        TDBInterfaceObject _key = getObject(key);
        if (null != _key)
            return fObjectMap.get(_key);

        return null;
    }

    @Override
    public int hashCode() {
        return fObjectMap.hashCode();
    }

    @Override
    public boolean isEmpty() {
        return fObjectMap.isEmpty();
    }

    @Override
    public Set<TDBInterfaceObject> keySet() {
        return fObjectMap.keySet();
    }

    @Override
    public TDBValue put(TDBInterfaceObject key, TDBValue value) {
        // A later key with the same qualified name replaces the name entry, but the earlier key
        // stays in fObjectMap.
        fNameMap.put(key.getQualifiedName(), key);
        return fObjectMap.put(key, value);
    }

    @Override
    public void putAll(Map<? extends TDBInterfaceObject, ? extends TDBValue> m) {
        for (TDBInterfaceObject i : m.keySet())
            fNameMap.put(i.getQualifiedName(), i);
        fObjectMap.putAll(m);
    }

    @Override
    public TDBValue remove(Object key) {
        // Removal uses the stored key for the qualified name, not the instance passed in.
        TDBInterfaceObject _key = getObject(key);
        if (null != _key)
            fNameMap.remove(_key.getQualifiedName());
        return fObjectMap.remove(_key);
    }

    @Override
    public int size() {
        return fObjectMap.size();
    }

    @Override
    public Collection<TDBValue> values() {
        return fObjectMap.values();
    }

    // stored key object with the same qualified name
    TDBInterfaceObject getObject(Object key) {
        // Keys that are not TDB objects, such as plain strings, never match.
        if (key instanceof TDBInterfaceObject)
            return fNameMap.get(((TDBInterfaceObject) key).getQualifiedName());

        return null;
    }
}
