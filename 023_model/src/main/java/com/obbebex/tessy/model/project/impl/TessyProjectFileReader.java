/*
 * Parses a project file whose first project element carries all settings as attributes and returns
 * them as a ProjectEntry. Descriptor attributes fill a ProjectDescriptorAdapter, which keeps its
 * defaults for any absent one. The other attributes fill a ProjectConfiguration whose project
 * location is derived from the file's own path through ProjectFiles, not from the file content.
 * The configuration then passes through ProjectFiles.expandConfiguration with the identifier
 * before being paired with the descriptor.
 */
package com.obbebex.tessy.model.project.impl;

import com.obbebex.tessy.model.project.api.ProjectConfiguration;
import com.obbebex.tessy.model.project.api.ProjectFiles;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.Assert;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads TESSY project files.
 * 
 */
final class TessyProjectFileReader
    {
    /**
     * Parse failures and number format errors propagate to the caller through throws Exception.
     */
    public ProjectEntry read( final File xmlFile ) throws Exception
        {
        Assert.isNotNull( xmlFile, "xmlFile" );

        // Parse and normalize XML file.
        final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Disallow external entities and external DTDs.
        documentBuilderFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false ); //$NON-NLS-1$
        documentBuilderFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false ); //$NON-NLS-1$
        documentBuilderFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false ); //$NON-NLS-1$
        final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        final Document xmlDocument = documentBuilder.parse( xmlFile );
        final Element rootElement = xmlDocument.getDocumentElement();
        rootElement.normalize();

        // Retrieve root element.
        final Element projectElement = ( (Element) xmlDocument.getElementsByTagName( TessyProjectFileXmlNames.TAG_PROJECT ).item( 0 ) );

        // Extract basic data from project element.
        final ProjectDescriptorAdapter descriptor = new ProjectDescriptorAdapter();

        // Descriptor data.
        String identifier = ""; //$NON-NLS-1$
        // When the attribute is absent the local identifier stays "", and that "" is also what
        // expandConfiguration receives.
        if (projectElement.hasAttribute( TessyProjectFileXmlNames.ATTR_IDENTIFIER ))
            {
            identifier = getAttribute( projectElement, TessyProjectFileXmlNames.ATTR_IDENTIFIER );
            descriptor.setIdentifier( identifier );
            }
        if (projectElement.hasAttribute( TessyProjectFileXmlNames.ATTR_PROJECT_VERSION ))
            {
            // Integer.valueOf throws NumberFormatException for non-numeric text such as "2a". A
            // negative value such as "-1" parses and is then stored as 0 by the setter.
            descriptor.setProjectVersion( Integer.valueOf( getAttribute( projectElement, TessyProjectFileXmlNames.ATTR_PROJECT_VERSION ) ) );
            }
        if (projectElement.hasAttribute( TessyProjectFileXmlNames.ATTR_TESSY_VERSION ))
            {
            descriptor.setTessyVersion( getAttribute( projectElement, TessyProjectFileXmlNames.ATTR_TESSY_VERSION ) );
            }
        if (projectElement.hasAttribute( TessyProjectFileXmlNames.ATTR_IS_TEMPLATE ))
            {
            // Boolean.valueOf gives true only for "true" in any case, so "yes" or "1" give false.
            descriptor.setTemplateProject( Boolean.valueOf( getAttribute( projectElement, TessyProjectFileXmlNames.ATTR_IS_TEMPLATE ) ) );
            }

        // Common data.
        final ProjectConfiguration config = new ProjectConfiguration();
        // Name and location are read without a presence check; getAttribute gives null when either
        // is missing.
        config.setName( getAttribute( projectElement, TessyProjectFileXmlNames.ATTR_NAME ) );
        config.setProjectFileName( xmlFile.getName() );
        // Taken from where the file lies, so the same file read from another directory gets a
        // different project location.
        final String projectLocation = ProjectFiles.getProjectLocation( xmlFile ).getAbsolutePath();
        config.setProjectLocation( projectLocation );
        // The location attribute is expanded against the project location computed just above, so
        // that must be set first.
        final String projectRoot = ProjectFiles.expandProjectRoot( projectLocation, getAttribute( projectElement, TessyProjectFileXmlNames.ATTR_LOCATION ) );
        config.setProjectRoot( projectRoot );
        // The source root is read only when the enable flag is present, so a sourceRoot attribute
        // without that flag is ignored.
        if (projectElement.hasAttribute( TessyProjectFileXmlNames.ATTR_ENABLE_SOURCE_ROOT ))
            {
            config.setSourceRootEnabled( Boolean.valueOf( getAttribute( projectElement, TessyProjectFileXmlNames.ATTR_ENABLE_SOURCE_ROOT ) ) );
            if (projectElement.hasAttribute( TessyProjectFileXmlNames.ATTR_SOURCE_ROOT ))
                {
                config.setSourceRoot( getAttribute( projectElement, TessyProjectFileXmlNames.ATTR_SOURCE_ROOT ) );
                }
            }

        // Relative data (when compared to project location).
        if (projectElement.hasAttribute( TessyProjectFileXmlNames.ATTR_BACKUP ))
            {
            config.setBackupLocation( getAttribute( projectElement, TessyProjectFileXmlNames.ATTR_BACKUP ) );
            }
        if (projectElement.hasAttribute( TessyProjectFileXmlNames.ATTR_DATABASE ))
            {
            config.setDatabaseLocation( getAttribute( projectElement, TessyProjectFileXmlNames.ATTR_DATABASE ) );
            }
        if (projectElement.hasAttribute( TessyProjectFileXmlNames.ATTR_CONFIGURATION ))
            {
            config.setConfigurationFile( getAttribute( projectElement, TessyProjectFileXmlNames.ATTR_CONFIGURATION ) );
            }

        // Optional data.
        if (projectElement.hasAttribute( TessyProjectFileXmlNames.ATTR_DESCRIPTION ))
            {
            config.setDescription( getAttribute( projectElement, TessyProjectFileXmlNames.ATTR_DESCRIPTION ) );
            }

        // Expansion runs only after every attribute has been set on the configuration.
        return new ProjectEntry( descriptor, ProjectFiles.expandConfiguration( config, identifier ) );
        }

    /*
     * Helpers.
     */

    private static String getAttribute( final Element element, final String name )
        {
        Assert.isNotNull( element, "element" );
        Assert.isNotNull( name, "name" );

        // The attribute node distinguishes an absent attribute (null) from an empty one (""),
        // unlike Element.getAttribute.
        final Attr attributeNode = element.getAttributeNode( name );
        return attributeNode == null ? null : attributeNode.getValue();
        }
    }
