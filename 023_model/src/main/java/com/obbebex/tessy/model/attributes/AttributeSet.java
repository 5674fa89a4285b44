/*
 * Named collection of attributes that can be queried by key and merged with another set.
 */
package com.obbebex.tessy.model.attributes;

import java.util.Set;

public interface AttributeSet
{
    public String getName();

    public Set<Attribute<?>> getAttributeSet();

    public boolean contains( String key );

    public Attribute<?> getAttribute( String key );

    public void merge( AttributeSet otherSet );
}
