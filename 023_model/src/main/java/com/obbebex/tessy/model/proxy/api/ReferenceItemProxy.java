package com.obbebex.tessy.model.proxy.api;

import com.obbebex.ite.procedure.api.ReferenceItem;

/**
 * Proxies Objects will be used by the gui element to aggregate multiple representations of the same domain object.
 * Third party gui elements may use such proxy object to extend them with addition functionality.
 * This is the proxy version of {@link ReferenceItem}.
 */
public interface ReferenceItemProxy extends IteProxyObject<ReferenceItem>
{
    /**
     * {@inheritDoc}
     */
    ReferenceItem getDelegate();
    
}
