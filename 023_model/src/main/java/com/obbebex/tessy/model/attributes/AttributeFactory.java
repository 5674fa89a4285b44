/*
 * Static entry point that forwards each call to the single AttributeFactoryImpl instance fetched
 * once when this class is initialized. Its methods build an attribute list from the contents of an
 * attribute set, or build one attribute from text, or from a name, type, value and flag word.
 */
package com.obbebex.tessy.model.attributes;

import com.obbebex.tessy.model.attributes.impl.AttributeFactoryImpl;

public class AttributeFactory
{
    private final static AttributeFactoryImpl fDelegate;

    static
    {
        fDelegate = AttributeFactoryImpl.getInstance();
    }

    // ************************************************************************
    // PUBLIC
    // ************************************************************************

    public static AttributeList createAttributeList( AttributeSet set )
    {
        return fDelegate.createAttributeList( set );
    }

    /**
     * Creates a STRING attribute whose name is the given text, with no value assigned.
     */
    public static Attribute<?> createAttribute( String text )
    {
        return fDelegate.createAttribute( text, Attribute.Type.STRING );
    }

    public static Attribute<?> createAttribute( String name, Attribute.Type type, String value, long flags )
    {
        return fDelegate.createAttribute( name, type, value, flags );
    }

    // ************************************************************************
    // PRIVATE
    // ************************************************************************

    private AttributeFactory()
    {}
}
