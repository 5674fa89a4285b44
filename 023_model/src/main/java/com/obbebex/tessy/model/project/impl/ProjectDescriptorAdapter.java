/*
 * Holds project descriptor values in mutable fields, copied once at construction from another
 * ProjectDescriptor or set to defaults, then changed through setters. Every string setter turns
 * null into an empty string and trims whitespace, and the version setter raises negative values to
 * zero. Because the constructors always go through these setters, the getters never return a null
 * string or a negative version. The no-argument constructor delegates with null, which yields
 * empty strings, version 0 and a non-template flag.
 */
package com.obbebex.tessy.model.project.impl;

import com.obbebex.tessy.model.project.api.ProjectDescriptor;

/**
 * A mutable adapter for TESSY project descriptors (immutable interface).
 * 
 */
final class ProjectDescriptorAdapter implements ProjectDescriptor
    {
    /*
     * Private properties.
     */

    private String identifier;
    private String location;
    private String tessyVersion;

    /**
     * This initializer is always overwritten by the constructor through setProjectVersion.
     */
    private int projectVersion = 0;
    private boolean isTemplateProject;

    /*
     * Construction.
     */

    public ProjectDescriptorAdapter( )
        {
        // A null descriptor selects the defaults in every branch of the copy constructor.
        this( null );
        }

    public ProjectDescriptorAdapter( final ProjectDescriptor descriptor )
        {
        // Going through the setters rather than the fields means copied values are trimmed and
        // range-checked too.
        setIdentifier( descriptor == null ? null : descriptor.getIdentifier() );
        setLocation( descriptor == null ? null : descriptor.getLocation() );
        setTessyVersion( descriptor == null ? null : descriptor.getTessyVersion() );
        setProjectVersion( descriptor == null ? 0 : descriptor.getProjectVersion() );
        setTemplateProject( descriptor == null ? false : descriptor.isTemplateProject() );
        }

    /*
     * ProjectDescriptor interface.
     */

    /**
     * {@inheritDoc}
     */
    public String getIdentifier( )
        {
        return identifier;
        }

    /**
     * {@inheritDoc}
     */
    public String getLocation( )
        {
        return location;
        }

    /**
     * {@inheritDoc}
     */
    public String getTessyVersion( )
        {
        return tessyVersion;
        }

    /**
     * {@inheritDoc}
     */
    public int getProjectVersion( )
        {
        return projectVersion;
        }

    public void setIdentifier( final String identifier )
        {
        // Example: "  abc " is stored as "abc", and null is stored as "".
        this.identifier = identifier == null ? "" : identifier.trim();  //$NON-NLS-1$
        }

    public void setLocation( final String location )
        {
        this.location = location == null ? "" : location.trim(); //$NON-NLS-1$
        }
    
    public void setTessyVersion( final String tessyVersion )
        {
        this.tessyVersion = tessyVersion == null ? "" : tessyVersion.trim(); //$NON-NLS-1$
        }

    public void setProjectVersion( final int projectVersion )
        {
        // Example: -3 is stored as 0; zero and positive values are kept.
        this.projectVersion = projectVersion < 0 ? 0 : projectVersion;
        }

    /**
     * {@inheritDoc}
     */
    public boolean isTemplateProject( )
        {
        return isTemplateProject;
        }

    public void setTemplateProject( final boolean isTemplateProject )
        {
        this.isTemplateProject = isTemplateProject;
        }

    /*
     * Helpers.
     */

    public String toString( )
        {
        // Fields are appended directly; after construction no string field is null.
        final StringBuilder builder = new StringBuilder();
        builder.append( "ProjectDescriptor { " ); //$NON-NLS-1$
        builder.append( "identifier=" ).append( identifier ); //$NON-NLS-1$
        builder.append( ", location=" ).append( location ); //$NON-NLS-1$
        builder.append( ", tessyVersion=" ).append( tessyVersion ); //$NON-NLS-1$
        builder.append( ", projectVersion=" ).append( projectVersion ); //$NON-NLS-1$
        builder.append( ", isTemplateProject=" ).append( isTemplateProject ); //$NON-NLS-1$
        builder.append( " }" ); //$NON-NLS-1$
        return builder.toString();
        }
    }
