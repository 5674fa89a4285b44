package com.obbebex.ite.reqif.impl.wrapper;

import com.obbebex.ite.reqif.api.MappingType;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.rmf.reqif10.AttributeValue;

/**
 * Maps mapping fields of type T to value wrappers. Lookups of an unknown field yield null or false
 * instead of throwing.
 */
public class ValueMap<T> {
    
    // ========================================================================
    // Data.
    // ========================================================================
    
    /**
     * Map that stores the value wrapper for each mapping field.
     */
    private final Map<T,ValueWrapper> map = new HashMap<T, ValueWrapper>();

    // ========================================================================
    // Construction.
    // ========================================================================
    public ValueMap() { }


    // ========================================================================
    // Summary: Map operations.
    // ========================================================================

    /**
     * Maps mappingField to the given ValueWrapper.
     * @throws IllegalArgumentException if mappingField or valueWrapper is null.
     */
    public void add(T mappingField, ValueWrapper valueWrapper) {
        // A null key is rejected up front even though HashMap would accept it, so get never has to
        // treat null as a stored field.
        if(mappingField==null)
            throw new IllegalArgumentException("Mapping field is null.");
        if(valueWrapper==null)
            throw new IllegalArgumentException("Value wrapper is null.");
        // A second add for the same field replaces the earlier wrapper.
        map.put(mappingField, valueWrapper);
    }
    
    /**
     * Maps mappingField to instance if ValueWrapper class based on the class  
     * of <code>attributeValue</code>.
     * @throws IllegalArgumentException if mappingField or attributeValue is null.
     */
    public void add(T mappingField, AttributeValue attributeValue) {
        // The factory throws for a null or unsupported value before anything is stored.
        ValueWrapper valueWrapper = WrapperFactory.createValueWrapper(attributeValue);
        add(mappingField, valueWrapper);
    }

    public ValueWrapper get(T mappingField) {
        return map.get(mappingField);
    }
    
    public String getAsString(T mappingField) {
        ValueWrapper valueWrapper = get(mappingField);
        if(valueWrapper==null) 
            return null;
        return valueWrapper.getStringValue();
    }

    public Integer getAsInteger(T mappingField) {
        ValueWrapper valueWrapper = get(mappingField);
        if(valueWrapper==null) 
            return null;
        // Returns null for an unknown field, but a wrapper that cannot convert its value throws
        // instead.
        return valueWrapper.getIntegerValue();
    }
    
    public boolean isMappingType(T mappingField, MappingType mappingType) {
        ValueWrapper valueWrapper = get(mappingField);
        if(valueWrapper == null)
            return false; 
        if(valueWrapper.getMappingType() == mappingType)
            return true;
        else
            return false;
    }

}
