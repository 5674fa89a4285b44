/*
 * Shared base for typed attributes: a fixed name and type, a mutable set of flags, and a value of
 * type T. A new attribute starts with only the INHERITABLE flag. Subclasses supply clone, which
 * overwrite and inherit use to build derived copies; each copy is marked INHERITED, and overwrite
 * also marks it OVERWRITTEN and gives it a new value. Ordering groups attributes by type ordinal
 * and then by name, and toExternalForm writes name=type:hexflags:text.
 */
package com.obbebex.tessy.model.attributes.impl;

import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.helper.XMLHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

abstract class AbstractAttribute<T> implements Attribute<T>
{
    protected final String fName;
    protected final Type fType;
    /**
     * Not final. The flag methods tolerate null here: setFlag and addFlags create a new set, while
     * clearFlag and clearFlags do nothing.
     */
    protected Set<Flag> fFlags;
    /**
     * Null means no value. equals treats a null value as unequal to every other attribute, so only
     * the identity check can match it.
     */
    protected T fValue;

    // ************************************************************************
    // PUBLIC
    // ************************************************************************

    AbstractAttribute( String name, Type type )
    {
        fName = name;
        fType = type;
        fFlags = new HashSet<Flag>();
        fFlags.add( Flag.INHERITABLE );
    }

    // ************************************************************************
    // Attribute
    // ************************************************************************

    @Override
    public abstract Attribute<T> clone();

    @Override
    public Set<Flag> getFlags()
    {
        // Read-only view, so callers must go through setFlag, clearFlag and the other flag methods
        // to change flags.
        return Collections.unmodifiableSet( fFlags );
    }

    @Override
    public String getName()
    {
        return fName;
    }

    @Override
    public Type getType()
    {
        return fType;
    }

    @Override
    public boolean getFlag( Flag flag )
    {
        return fFlags.contains( flag );
    }

    /**
     * Removals run before additions, so a flag listed in both arrays ends up set. Either array may
     * be null and is then skipped.
     */
    @Override
    public void setFlags( Flag[] set, Flag[] remove )
    {
        if ( remove != null )
        {
            for ( Flag flag : remove )
            {
                clearFlag( flag );
            }
        }

        if ( set != null )
        {
            for ( Flag flag : set )
            {
                setFlag( flag );
            }
        }
    }

    @Override
    public void setFlag( Flag flag )
    {
        if ( fFlags == null )
        {
            fFlags = new HashSet<Flag>();
        }

        fFlags.add( flag );
    }

    @Override
    public void clearFlag( Flag flag )
    {
        if ( fFlags != null )
        {
            fFlags.remove( flag );
        }
    }

    @Override
    public void clearFlags( Set<Flag> set_to_clear )
    {
        if ( fFlags != null )
        {
            for ( Flag to_clear_flag : set_to_clear )
            {
                fFlags.remove( to_clear_flag );
            }
        }
    }

    @Override
    public T getValue()
    {
        return fValue;
    }

    @Override
    public void addFlags( Set<Flag> flags )
    {
        if ( fFlags == null )
        {
            fFlags = new HashSet<Flag>();
        }

        fFlags.addAll( flags );
    }

    // ************************************************************************
    // Comparable
    // ************************************************************************

    @Override
    public int compareTo( Attribute<T> other )
    {
        // With the same type, attributes order by name, so "a" comes before "b". With different
        // types, the result is the difference of the enum ordinals, so the earlier-declared type
        // sorts first whatever the names.
        if ( fType == other.getType() )
        {
            return fName.compareTo( other.getName() );
        }

        return fType.ordinal() - other.getType().ordinal();
    }

    // ************************************************************************
    // Object
    // ************************************************************************

    @Override
    @SuppressWarnings( "unchecked" )
    public boolean equals( Object other )
    {
        if ( this == other )
        {
            return true;
        }

        if ( other instanceof Attribute )
        {
            final Attribute<?> a = (Attribute<?>) other;
            // Both values must be non-null. Two attributes with the same name and type but null
            // values are therefore not equal, although each still equals itself through the
            // identity check above.
            if ( fType == a.getType() && fName.equals( a.getName() ) && fValue != null && a.getValue() != null && fValue.equals( a.getValue() ) )
            {
                return true;
            }
        }

        return false;
    }

    public String toExternalForm()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( fName );
        sb.append( "=" );
        sb.append( fType.toExternalForm() );
        sb.append( ":" );
        // The flag set is encoded by Flag.toExternalForm and written through
        // XMLHelper.toHexString. The text after the last colon comes from the subclass's toString.
        sb.append( XMLHelper.toHexString( Flag.toExternalForm( getFlags() ) ) );
        sb.append( ":" );
        sb.append( toString() );

        return sb.toString();
    }

    // ************************************************************************
    // PROTECTED
    // ************************************************************************

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    Attribute<T> overwrite( Object value )
    {
        // Changes go to the result of clone, not to this attribute. The new value is passed
        // through the raw-typed setValue, so it is not checked against T at compile time.
        final Attribute<T> result = clone();

        result.setFlag( Flag.INHERITED );
        result.setFlag( Flag.OVERWRITTEN );
        ( (AbstractAttribute) result ).setValue( value );

        return result;
    }

    /**
     * Copy marked INHERITED; every other flag and the value come from clone.
     */
    Attribute<T> inherit()
    {
        final Attribute<T> result = clone();

        result.setFlag( Flag.INHERITED );

        return result;
    }

    /**
     * Adds one more flag on top of the INHERITED mark set by inherit().
     */
    Attribute<T> inherit( Flag additionalFlag )
    {
        final Attribute<T> result = inherit();

        result.setFlag( additionalFlag );

        return result;

    }

    /**
     * Adds a whole set of flags on top of the INHERITED mark set by inherit().
     */
    Attribute<T> inherit( Set<Flag> additionalFlags )
    {
        final Attribute<T> result = inherit();

        result.addFlags( additionalFlags );

        return result;
    }

    /**
     * Returns a new HashSet, empty when fFlags is null, so changing the copy never changes this
     * attribute's flags.
     */
    Set<Flag> cloneFlags()
    {
        Set<Flag> flagsClone = new HashSet<Flag>();
        if ( fFlags != null )
        {
            flagsClone.addAll( fFlags );
        }
        return flagsClone;
    }

}
