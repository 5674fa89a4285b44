package com.obbebex.tessy.model.proxy.api;

import com.obbebex.ite.model.common.api.service.IdProvider;

/**
 * Proxies Objects will be used by the gui element to aggregate multiple representations of the same domain object.
 * Third party gui elements may use such proxy object to extend them with addition functionality.<br>
 * 
 */
public interface IteProxyObject<T extends IdProvider>
{
    /**
     * Get the domain object of this proxy.<br>
     * 
     * @return the domain object
     */
    T getDelegate();
    
}
