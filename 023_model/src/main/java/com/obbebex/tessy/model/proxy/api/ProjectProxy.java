package com.obbebex.tessy.model.proxy.api;

import com.obbebex.ite.model.project.api.Project;

/**
 * Proxy for projects.
 */
public interface ProjectProxy extends IteProxyObject<Project>
{
    /**
     * {@inheritDoc}
     */
    Project getDelegate();
}
