/*
 * Public attribute set that forwards every call, including equals, hashCode and toString, to a
 * DefaultAttributeSetImpl. The implementation is created in the constructor from an id and,
 * optionally, a file name. Equality and hashing are therefore decided entirely by that
 * implementation object.
 */
package com.obbebex.tessy.model.attributes;

import com.obbebex.tessy.model.attributes.impl.DefaultAttributeSetImpl;

import java.util.Set;

public class DefaultAttributeSet implements AttributeSet
{
    /**
     * Implementation object owned by this wrapper; it is final, so it is never replaced after
     * construction.
     */
    private final DefaultAttributeSetImpl fProxy;

    // ************************************************************************
    // PUBLIC
    // ************************************************************************

    public DefaultAttributeSet( String id ) {
        fProxy = new DefaultAttributeSetImpl( id );
    }

    /**
     * Same as the one-argument constructor, but also passes a file name on to the implementation.
     */
    public DefaultAttributeSet( String id, String filename ) {
        fProxy = new DefaultAttributeSetImpl( id, filename );
    }

    @Override
    public boolean equals( Object other ) {
        return fProxy.equals( other );
    }

    @Override
    public Set<Attribute<?>> getAttributeSet() {
        return fProxy.getAttributeSet();
    }

    /**
     * Declared final, so subclasses cannot change the name reported by the proxy.
     */
    @Override
    public final String getName() {
        return fProxy.getName();
    }

    @Override
    public int hashCode() {
        return fProxy.hashCode();
    }

    @Override
    public String toString() {
        return fProxy.toString();
    }

    @Override
    public void merge( AttributeSet otherSet ) {
        fProxy.merge( otherSet );
    }

    @Override
    public boolean contains( String key ) {
        return fProxy.contains( key );
    }

    @Override
    public Attribute<?> getAttribute( String key ) {
        return fProxy.getAttribute( key );
    }
}
