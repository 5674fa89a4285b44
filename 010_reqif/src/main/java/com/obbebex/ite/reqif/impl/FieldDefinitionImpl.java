/*
 * Collects what is known about one named field across ReqIF attribute definitions, which may come
 * from several SpecTypes. addAttribute records each definition, the MappingType derived from its
 * concrete class, and the SpecType it came from. The per-MappingClass mapping state lives in
 * ClassMappingImpl objects that getClassMapping creates lazily and caches. Every mapping getter,
 * setter and check is routed through getClassMapping. Definitions order themselves by field name.
 */
package com.obbebex.ite.reqif.impl;

import com.obbebex.ite.reqif.api.FieldDefinition;
import com.obbebex.ite.reqif.api.MappingClass;
import com.obbebex.ite.reqif.api.MappingField;
import com.obbebex.ite.reqif.api.MappingType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rmf.reqif10.AttributeDefinition;
import org.eclipse.rmf.reqif10.AttributeDefinitionBoolean;
import org.eclipse.rmf.reqif10.AttributeDefinitionDate;
import org.eclipse.rmf.reqif10.AttributeDefinitionEnumeration;
import org.eclipse.rmf.reqif10.AttributeDefinitionInteger;
import org.eclipse.rmf.reqif10.AttributeDefinitionReal;
import org.eclipse.rmf.reqif10.AttributeDefinitionString;
import org.eclipse.rmf.reqif10.AttributeDefinitionXHTML;
import org.eclipse.rmf.reqif10.SpecType;

/**
 * The Class FieldDefinitionImpl.
 */
public class FieldDefinitionImpl implements FieldDefinition
{

    /** The name. */
    private final String name;

    /** The mapping types. */
    private final Set<MappingType> mappingTypes;

    /** The attributes. */
    private final List<AttributeDefinition> attributes;

    /** The spec type. */
    private final Set<SpecType> specTypes;

    /**
     * At most one ClassMappingImpl per MappingClass. Entries are added on first access and never
     * removed, so the same object keeps its state across calls.
     */
    private final Map<MappingClass, ClassMappingImpl> classMapping;

    /**
     * Instantiates a new field definition impl.
     * 
     * @param name the name
     */
    public FieldDefinitionImpl(String name)
    {
        // Rejecting null here guarantees that getFieldName and compareTo always see a name.
        if (name == null)
        {
            throw new IllegalArgumentException("Field name is null.");
        }
        this.name = name;
        // The sets remove duplicates, so two string attributes give a single STRING type, while
        // the attributes list keeps every definition in the order added.
        this.mappingTypes = new HashSet<>();
        this.attributes = new LinkedList<>();
        this.specTypes = new HashSet<>();
        this.classMapping = new HashMap<>();
    }

    /**
     * Find type.
     * 
     * @param attributeDefinition the attribute definition
     * @return the mapping type
     */
    private MappingType findType(AttributeDefinition attributeDefinition)
    {
        // The checks run in order and the first matching subtype decides. Any other
        // AttributeDefinition subtype raises IllegalArgumentException, which propagates to
        // addAttribute.
        if (attributeDefinition instanceof AttributeDefinitionEnumeration)
        {
            return MappingType.ENUM;
        }
        if (attributeDefinition instanceof AttributeDefinitionString)
        {
            return MappingType.STRING;
        }
        if (attributeDefinition instanceof AttributeDefinitionBoolean)
        {
            return MappingType.BOOLEAN;
        }
        if (attributeDefinition instanceof AttributeDefinitionDate)
        {
            return MappingType.DATE;
        }
        if (attributeDefinition instanceof AttributeDefinitionInteger)
        {
            return MappingType.INTEGER;
        }
        if (attributeDefinition instanceof AttributeDefinitionReal)
        {
            return MappingType.REAL;
        }
        if (attributeDefinition instanceof AttributeDefinitionXHTML)
        {
            return MappingType.XHTML;
        }
        throw new IllegalArgumentException("Unsupported attribute definition.");
    }

    /*
     * (non-Javadoc)
     * @see com.obbebex.ite.reqif.api.FieldDefinition#getFieldName()
     */
    @Override
    public String getFieldName()
    {
        return name;
    }

    /*
     * (non-Javadoc)
     * @see com.obbebex.ite.reqif.api.FieldDefinition#getFieldTypes()
     */
    @Override
    public Set<MappingType> getFieldTypes()
    {
        // Returns the live set, so callers see types added later and can modify it.
        return this.mappingTypes;
    }

    /*
     * (non-Javadoc)
     * @see com.obbebex.ite.reqif.api.FieldDefinition#isMappingComplete()
     */
    @Override
    public boolean isMappingComplete()
    {
        // Checks every MappingClass constant and stops at the first incomplete one. Because
        // getClassMapping creates missing entries, this call fills the map for all classes.
        for (MappingClass mappingClass : MappingClass.values())
        {
            ClassMappingImpl classMapping2 = getClassMapping(mappingClass);

            if (!classMapping2.isMappingComplete())
            {
                return false;
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.obbebex.ite.reqif.api.FieldDefinition#getTooltip()
     */
    @Override
    public String getTooltip()
    {
        // Uses the runtime class simple names of the SpecTypes, deduplicated and sorted. Two spec
        // types of the same class give one name, and the result reads like "SpecTypes: [A, B]"
        // through List.toString.
        Set<String> specClasses = new HashSet<>();
        for (SpecType specType : specTypes)
        {
            specClasses.add(specType.getClass().getSimpleName());
        }

        List<String> list = new ArrayList<String>(specClasses);
        Collections.sort(list);

        return "SpecTypes: " + list;
    }

    /**
     * Lazily creates and caches the per-class mapping, so repeated calls for one class return the
     * same object; a null class is rejected.
     */
    private ClassMappingImpl getClassMapping(MappingClass mappingClass)
    {
        if (mappingClass == null)
        {
            throw new IllegalArgumentException("Mapping class is null");
        }

        ClassMappingImpl clazzMapping = classMapping.get(mappingClass);
        if (clazzMapping == null)
        {
            clazzMapping = new ClassMappingImpl(this, mappingClass);
            classMapping.put(mappingClass, clazzMapping);
        }

        return clazzMapping;
    }

    /*
     * (non-Javadoc)
     * @see com.obbebex.ite.reqif.api.FieldDefinition#getFieldMapping(com.obbebex.ite.reqif.api.MappingClass)
     */
    @Override
    public MappingField<?> getFieldMapping(MappingClass mappingClass)
    {
        ClassMappingImpl clazzMapping = getClassMapping(mappingClass);
        return clazzMapping.getFieldMapping();
    }

    /*
     * (non-Javadoc)
     * @see com.obbebex.ite.reqif.api.FieldDefinition#setFieldMapping(com.obbebex.ite.reqif.api.MappingClass, com.obbebex.ite.reqif.api.MappingField)
     */
    @Override
    public void setFieldMapping(MappingClass mappingClass, MappingField<?> mappingField)
    {
        ClassMappingImpl clazzMapping = getClassMapping(mappingClass);
        clazzMapping.setFieldMapping(mappingField);
    }

    /*
     * (non-Javadoc)
     * @see com.obbebex.ite.reqif.api.FieldDefinition#getPossibleMappings(com.obbebex.ite.reqif.api.MappingClass)
     */
    @Override
    public List<MappingField<?>> getPossibleMappings(MappingClass mappingClass)
    {
        ClassMappingImpl clazzMapping = getClassMapping(mappingClass);
        return clazzMapping.getPossibleMappings();

    }

    /*
     * (non-Javadoc)
     * @see com.obbebex.ite.reqif.api.FieldDefinition#compareTo(com.obbebex.ite.reqif.api.FieldDefinition)
     */
    @Override
    public int compareTo(FieldDefinition o)
    {
        // Orders by field name using case-sensitive String ordering, so "B" sorts before "a".
        return getFieldName().compareTo(o.getFieldName());
    }

    /**
     * Adds the attribute.
     * 
     * @param attribute the attribute
     * @param specType the spec type
     */
    public void addAttribute(AttributeDefinition attribute, SpecType specType)
    {
        // Both arguments are required; each call appends the attribute, derives its type and
        // records the spec type.
        if (attribute == null)
        {
            throw new IllegalArgumentException("AttributeDefinition is null.");
        }

        if (specType == null)
        {
            throw new IllegalArgumentException("SpecType is null.");
        }

        attributes.add(attribute);

        // If findType throws for an unsupported definition, neither the type nor the spec type is
        // recorded.
        mappingTypes.add(findType(attribute));
        specTypes.add(specType);

    }

    @Override
    public void ignoreFieldMapping(MappingClass mappingClass)
    {
        ClassMappingImpl clazzMapping = getClassMapping(mappingClass);
        clazzMapping.ignoreFieldMapping();

    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<SpecType> getSpecTypes()
    {
        return specTypes;
    }

    @Override
    public void setAttributeMapping(MappingClass mappingClass, boolean versionedAttribute)
    {
        // The flag selects a versioned attribute mapping; the handling is left to the per-class
        // mapping.
        ClassMappingImpl clazzMapping = getClassMapping(mappingClass);
        clazzMapping.setAttributeMapping(versionedAttribute);
    }

    @Override
    public boolean isFieldMappingSupported(MappingClass mappingClass)
    {
        // May create the per-class mapping as a side effect of the lookup.
        ClassMappingImpl clazzMapping = getClassMapping(mappingClass);
        return clazzMapping.isSupported();
    }

}
