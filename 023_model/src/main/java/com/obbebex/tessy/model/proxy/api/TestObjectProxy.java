package com.obbebex.tessy.model.proxy.api;

import com.obbebex.ite.procedure.api.Procedure;

/**
 * Proxy for test objects/procedures. Represent a procedure version.
 */
public interface TestObjectProxy extends IteProxyObject<Procedure>
{
    /**
     * {@inheritDoc}
     */
    Procedure getDelegate();
}
