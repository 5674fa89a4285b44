package com.obbebex.tessy.model.proxy.api;

import com.obbebex.ite.testdefinition.api.TestDefinition;

/**
 * Proxy for modules.
 */
public interface ModuleProxy extends IteProxyObject<TestDefinition>
{
    /**
     * {@inheritDoc}
     */
    TestDefinition getDelegate();
}
