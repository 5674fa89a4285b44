/*
 * Pairs a descriptor adapter, fixed for the entry's lifetime, with a project configuration that
 * setValue can replace. Both are checked for null at construction, and TessyProjectFileReader
 * builds one per file it reads.
 */
package com.obbebex.tessy.model.project.impl;

import com.obbebex.tessy.model.project.api.ProjectConfiguration;

import java.util.Map;

import org.eclipse.core.runtime.Assert;

/**
 * A project entry, mapping a project descriptor to its configuration.
 * 
 */
final class ProjectEntry implements Map.Entry<ProjectDescriptorAdapter, ProjectConfiguration>
    {
    /*
     * Private properties.
     */

    private final ProjectDescriptorAdapter descriptor;

    private ProjectConfiguration configuration;

    /*
     * Construction.
     */

    public ProjectEntry( final ProjectDescriptorAdapter descriptorAdapter, final ProjectConfiguration config )
        {
        Assert.isNotNull( descriptorAdapter, "descriptor" ); //$NON-NLS-1$
        Assert.isNotNull( config, "configuration" ); //$NON-NLS-1$
        // The descriptor field is final, so the key of an entry never changes.
        descriptor = descriptorAdapter;
        configuration = config;
        }

    /*
     * Map.Entry interface.
     */

    /**
     * {@inheritDoc}
     */
    public ProjectDescriptorAdapter getKey( )
        {
        return descriptor;
        }

    /**
     * {@inheritDoc}
     */
    public ProjectConfiguration getValue( )
        {
        return configuration;
        }

    /**
     * {@inheritDoc}
     */
    public ProjectConfiguration setValue( final ProjectConfiguration value )
        {
        // The previous configuration is returned, as the Map.Entry contract for setValue requires.
        final ProjectConfiguration oldValue = configuration;
        configuration = value;
        return oldValue;
        }
    }
