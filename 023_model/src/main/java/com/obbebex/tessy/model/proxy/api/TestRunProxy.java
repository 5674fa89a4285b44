package com.obbebex.tessy.model.proxy.api;

import com.obbebex.ite.execution.api.TestRun;

/**
 * Proxy for test runs.
 */
public interface TestRunProxy extends IteProxyObject<TestRun>
{
    /**
     * {@inheritDoc}
     */
    TestRun getDelegate();
}
