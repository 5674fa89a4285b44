/*
 * Builds attribute lists and typed attributes through one lazily created instance handed out by
 * getInstance. Creating an attribute first picks a concrete class from the Type, then may set a
 * value from text and add flags decoded from a bit word. A list is backed by a new ArrayList
 * filled from the set's attributes, so adding to or removing from the list does not change the
 * set's own collection.
 */
package com.obbebex.tessy.model.attributes.impl;

import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.AttributeList;
import com.obbebex.tessy.model.attributes.AttributeSet;

import java.util.ArrayList;
import java.util.Set;

public class AttributeFactoryImpl
{
    private static AttributeFactoryImpl fInstance;

    public static AttributeFactoryImpl getInstance()
    {
        // Created on the first call and reused on every later call.
        if ( fInstance == null )
        {
            fInstance = new AttributeFactoryImpl();
        }
        return fInstance;
    }

    private AttributeFactoryImpl()
    {}

    // ************************************************************************
    // PUBLIC
    // ************************************************************************

    public AttributeList createAttributeList( AttributeSet set )
    {
        return new AttributeListImpl( new ArrayList<Attribute<?>>( set.getAttributeSet() ) );
    }

    public Attribute<?> createAttribute( String name, Attribute.Type type, String value, long flags )
    {
        final AbstractAttribute<?> result = createAttribute( name, type );

        // A null value leaves the attribute's value as its constructor set it.
        if ( value != null )
        {
            result.setValue( value );
        }

        // Zero means no extra flags. Otherwise Flag.parseFlags turns the bits into a set, which is
        // added to the flags the attribute already has rather than replacing them.
        if ( 0 != flags )
        {
            final Set<Attribute.Flag> flags_set = Attribute.Flag.parseFlags( flags );

            result.addFlags( flags_set );
        }

        return result;
    }

    public AbstractAttribute<?> createAttribute( String name, Attribute.Type type )
    {
        // Name is checked before type, so a call with both null reports the name.
        if ( name == null )
        {
            throw new IllegalArgumentException( "name is null" );
        }

        if ( type == null )
        {
            throw new IllegalArgumentException( "type is null" );
        }

        switch ( type )
        {
            case STRING:
                return new StringAttributeImpl( name );
            case BOOLEAN:
                return new BooleanAttributeImpl( name );
            case INTEGER:
                return new IntegerAttributeImpl( name );
            case REAL:
                return new RealAttributeImpl( name );
            case FILE:
                return new FileAttributeImpl( name );
            case FOLDER:
                return new FolderAttributeImpl( name );
            case URL:
                return new URLAttributeImpl( name );
        }

        // Reached only for a Type constant not handled by the switch above.
        throw new RuntimeException( new StringBuilder( "illegal Type `" ).append( type.toString() ).append( "`" ).toString() );
    }
}
