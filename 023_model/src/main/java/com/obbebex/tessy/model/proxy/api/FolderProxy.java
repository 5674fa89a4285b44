package com.obbebex.tessy.model.proxy.api;

import com.obbebex.ite.testdefinition.api.TestDefinitionChapter;

/**
 * Proxy for test definition chapter/folder.
 */
public interface FolderProxy extends IteProxyObject<TestDefinitionChapter>
{
    
}
