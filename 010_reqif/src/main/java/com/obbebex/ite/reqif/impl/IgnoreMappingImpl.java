package com.obbebex.ite.reqif.impl;

import com.obbebex.ite.reqif.api.FieldDefinition;
import com.obbebex.ite.reqif.api.IgnoreMappingField;
import com.obbebex.ite.reqif.api.MappingClass;
import com.obbebex.ite.reqif.api.MappingType;

import java.util.Set;

/**
 * Implementation for {@link IgnoreMappingField}
 */
public class IgnoreMappingImpl implements IgnoreMappingField<Object>
{

    /** The field definition. */
    private final FieldDefinition fieldDefinition;

    /** The mapping class. */
    private final MappingClass mappingClass;

    /**
     * Instantiates a new ignore mapping impl.
     * 
     * @param fieldDefinition the field definition
     * @param mappingClass the mapping class
     */
    public IgnoreMappingImpl(FieldDefinition fieldDefinition, MappingClass mappingClass)
    {
        this.fieldDefinition = fieldDefinition;
        this.mappingClass = mappingClass;
    }

    /*
     * (non-Javadoc)
     * @see com.obbebex.ite.reqif.api.MappingField#getMappingInterface()
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Class<Object> getMappingInterface()
    {
        // The raw cast bridges the interface class to Class<Object> to satisfy the generic
        // signature.
        return (Class) mappingClass.getInterfaceClass();
    }

    /*
     * (non-Javadoc)
     * @see com.obbebex.ite.reqif.api.MappingField#getFieldType()
     */
    @Override
    public MappingType getFieldType()
    {
        // Takes an arbitrary element of the set. It throws NoSuchElementException when the field
        // has no types yet.
        Set<MappingType> types = fieldDefinition.getFieldTypes();
        return types.iterator().next();
    }

    /*
     * (non-Javadoc)
     * @see com.obbebex.ite.reqif.api.MappingField#getName()
     */
    @Override
    public String getName()
    {
        return "IGNORE";
    }

    /*
     * (non-Javadoc)
     * @see com.obbebex.ite.reqif.api.MappingField#getMappingClass()
     */
    @Override
    public MappingClass getMappingClass()
    {
        return mappingClass;
    }
}
