package com.obbebex.tessy.model.proxy.api;

import com.obbebex.ite.testdefinition.api.TestDefinitionDocument;

/**
 * Proxy for documents.
 */
public interface DocumentProxy extends IteProxyObject<TestDefinitionDocument>
{
}
