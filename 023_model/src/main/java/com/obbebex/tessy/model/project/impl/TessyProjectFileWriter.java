/*
 * Writes a descriptor and configuration as a single project element into an XML file. The
 * configuration is first collapsed through ProjectFiles, and attributes are gathered as
 * alternating name and value strings in the order they are written. The source root is kept only
 * when enabled and starting with $(PROJECTROOT). On the normal path the writer is closed inside
 * the try so that flush errors reach the caller. On an error path both writer and stream are
 * closed and their close errors are ignored.
 */
package com.obbebex.tessy.model.project.impl;

import com.obbebex.ite.common.util.xml.XmlOutputStreamWriter;
import com.obbebex.tessy.model.project.api.ProjectConfiguration;
import com.obbebex.tessy.model.project.api.ProjectDescriptor;
import com.obbebex.tessy.model.project.api.ProjectFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;

/**
 * Writes TESSY project files.
 * 
 */
final class TessyProjectFileWriter
    {
    /**
     * Opening a FileOutputStream truncates any existing file at this path before anything is
     * written.
     */
    public void write( final File xmlFile, final ProjectDescriptor descriptor, final ProjectConfiguration config )
        throws IOException
        {
        Assert.isNotNull( xmlFile, "xmlFile" );
        Assert.isNotNull( descriptor, "descriptor" );
        Assert.isNotNull( config, "configuration" );

        // Resources.
        FileOutputStream outputStream = null;
        XmlOutputStreamWriter xmlWriter = null;

        try
            {
            // Initialization.
            outputStream = new FileOutputStream( xmlFile );
            xmlWriter = new XmlOutputStreamWriter( outputStream, true, true, true );

            // Write XML header.
            xmlWriter.writeHeader();

            // Collapse configuration.
            final ProjectConfiguration newConfig = ProjectFiles.collapseConfiguration( config );

            // Write project.
            final List<String> attributes = new ArrayList<String>();

            // Relative data (when compared to project location).
            attributes.add( TessyProjectFileXmlNames.ATTR_BACKUP );
            attributes.add( newConfig.getBackupLocation() );
            attributes.add( TessyProjectFileXmlNames.ATTR_CONFIGURATION );
            attributes.add( newConfig.getConfigurationFile() );
            attributes.add( TessyProjectFileXmlNames.ATTR_DATABASE );
            attributes.add( newConfig.getDatabaseLocation() );

            // Optional data.
            attributes.add( TessyProjectFileXmlNames.ATTR_DESCRIPTION );
            attributes.add( newConfig.getDescription() );

            // Common data.
            attributes.add( TessyProjectFileXmlNames.ATTR_ENABLE_SOURCE_ROOT );
            // Writes "true" or "false", which the reader's Boolean.valueOf parses back to the same
            // flag.
            attributes.add( String.valueOf( newConfig.isSourceRootEnabled() ) );
            if (newConfig.isSourceRootEnabled())
                {
                final String sourceRoot = newConfig.getSourceRoot();
                // Example: "$(PROJECTROOT)/src" is written, while "C:/src" is dropped, so the
                // reader later sees the flag without a source root.
                if ( sourceRoot.startsWith( "$(PROJECTROOT)" ) ) //$NON-NLS-1$
                    {
                    // Only preserve source roots relative to the project root.
                    attributes.add( TessyProjectFileXmlNames.ATTR_SOURCE_ROOT );
                    attributes.add( sourceRoot );
                    }
                }

            // Descriptor data.
            final String identifier = descriptor.getIdentifier();
            attributes.add( TessyProjectFileXmlNames.ATTR_IDENTIFIER );
            // The identifier and versions come from the descriptor, unlike the other values, which
            // come from the collapsed configuration.
            attributes.add( identifier );
            attributes.add( TessyProjectFileXmlNames.ATTR_LOCATION );
            attributes.add( newConfig.getProjectLocation() );
            attributes.add( TessyProjectFileXmlNames.ATTR_NAME );
            attributes.add( newConfig.getName() );
            attributes.add( TessyProjectFileXmlNames.ATTR_PROJECT_VERSION );
            attributes.add( String.valueOf( descriptor.getProjectVersion() ) );
            attributes.add( TessyProjectFileXmlNames.ATTR_TESSY_VERSION );
            attributes.add( descriptor.getTessyVersion() );
            attributes.add( TessyProjectFileXmlNames.ATTR_IS_TEMPLATE );
            attributes.add( String.valueOf( descriptor.isTemplateProject() ) );

            // The array is sized to the list, so toArray fills it without allocating another.
            xmlWriter.writeElement( TessyProjectFileXmlNames.TAG_PROJECT, attributes.toArray( new String[ attributes.size() ] ) );

            // Flush and close the writer here so that errors are reported to the caller.
            xmlWriter.close();
            // Clearing the reference keeps the finally block from closing the writer a second
            // time.
            xmlWriter = null;
            }
        finally
            {
            // Cleanup.
            if (xmlWriter != null)
                {
                try
                    {
                    // The writer is closed before the stream. On this error path any error during
                    // close is ignored.
                    xmlWriter.close();
                    }
                catch (IOException e)
                    {
                    // Don't care.
                    }
                }
            // Runs on both paths; on the normal path the stream is closed again after the writer,
            // and any error from that is ignored.
            if (outputStream != null)
                {
                try
                    {
                    outputStream.close();
                    }
                catch (IOException e)
                    {
                    // Don't care.
                    }
                }
            }
        }
    }
