/*
 * Holds one attribute as a fixed name and type plus a value that can change. One class serves both
 * attribute interfaces, so Element stores its plain and its versioned attributes with the same
 * type.
 */
package com.obbebex.ite.testdefinition.impl;

import com.obbebex.ite.model.common.api.attributes.Attribute;
import com.obbebex.ite.model.common.api.attributes.AttributeType;
import com.obbebex.ite.model.common.api.versionedattributes.VersionedAttribute;

import java.io.Serializable;

/**
 * A named, typed value of an element; serves both the plain and the versioned attributes.
 */
public class AttributeImpl implements Attribute, VersionedAttribute, Serializable
{
    private static final long serialVersionUID = 1L;

    private final String name;
    private final AttributeType type;
    /**
     * Stays null until setValue is called. It is not checked against the attribute's type, so any
     * object is accepted.
     */
    private Object value;

    public AttributeImpl(AttributeType type, String name)
    {
        this.type = type;
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public AttributeType getType()
    {
        return type;
    }

    public Object getValue()
    {
        return value;
    }

    public String getValueAsString()
    {
        // A null value gives null, not the text "null"; any other value gives its toString().
        return value == null ? null : value.toString();
    }

    public void setValue(Object value)
    {
        this.value = value;
    }
}
