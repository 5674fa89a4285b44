/*
 * Abstract public base for attribute providers that passes a persistence object and an attribute
 * set to DefaultAttributeProviderImpl. Its two overrides only delegate to the superclass.
 */
package com.obbebex.tessy.model.attributes;

import com.obbebex.tessy.model.attributes.impl.DefaultAttributeProviderImpl;
import com.obbebex.tessy.model.persistence.api.IAttributeProviderDAO;

public abstract class DefaultAttributeProvider extends DefaultAttributeProviderImpl
{

    public DefaultAttributeProvider( IAttributeProviderDAO persistence, AttributeSet attribute_set )
    {
        super( persistence, attribute_set );
    }

    @Override
    public void assignedSetChanged( AttributeSet newSet )
    {
        super.assignedSetChanged( newSet );
    }

    @Override
    public long getTimeStamp()
    {
        return super.getTimeStamp();
    }

}
