/*
 * Parses an XML list of project entries and answers three queries over it. read maps each listed
 * location attribute to a project file derived through ProjectFiles, getName finds the name for a
 * given location, and getDescription finds the description for a given name. Each public method
 * parses the file afresh with the same parser setup and walks every project element under the
 * first projects element in document order. No state is kept between calls, so they can be made in
 * any order. Lookups ignore case and the first match wins, and a missing attribute or no match
 * yields an empty string.
 */
package com.obbebex.tessy.model.project.impl;

import com.obbebex.tessy.model.project.api.ProjectFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.Assert;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads ITE project list files.
 * 
 */
final class IteProjectListReader
    {
    /**
     * Returns one File per project element in document order, so an entry listed twice gives two
     * equal files. Each location goes through two ProjectFiles steps: first to a derived project
     * location, then to the default project file within that location.
     */
    public List<File> read( final File xmlFile ) throws Exception
        {
        // The file is a required argument; the assertion stops a null before any parsing starts.
        Assert.isNotNull( xmlFile, "xmlFile" );

        // Parse and normalize XML file.
        final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Disallow external entities and external DTDs.
        documentBuilderFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false ); //$NON-NLS-1$
        documentBuilderFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false ); //$NON-NLS-1$
        documentBuilderFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false ); //$NON-NLS-1$
        final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        // Parse errors, such as malformed XML or an unreadable file, propagate to the caller
        // because the method declares throws Exception.
        final Document xmlDocument = documentBuilder.parse( xmlFile );
        final Element rootElement = xmlDocument.getDocumentElement();
        // Merges adjacent text nodes under the root into a normal form before any element is
        // searched.
        rootElement.normalize();

        // Retrieve root element.
        final Element projectListElement = ( (Element) xmlDocument.getElementsByTagName( IteProjectListXmlNames.TAG_PROJECTS ).item( 0 ) );

        // Retrieve all project elements.
        final NodeList projectNodeList = projectListElement.getElementsByTagName( IteProjectListXmlNames.TAG_PROJECT );
        // The length is read once and reused for both the list capacity and the loop bound.
        final int projectNodeListLength = projectNodeList.getLength();
        // Presizing to the element count means the list never grows while it is filled.
        final List<File> projectFiles = new ArrayList<File>( projectNodeListLength );

        // Extract data from project elements.
        for (int i = 0; i < projectNodeListLength; i++)
            {
            // Retrieve element attributes.
            final Element projectElement = (Element) projectNodeList.item( i );
            // The raw attribute text becomes the file path unchanged, so a relative location stays
            // relative here.
            final File iteProjectLocation = new File( getAttribute( projectElement, IteProjectListXmlNames.ATTR_LOCATION ) );
            final File tessyProjectLocation = ProjectFiles.getTessyProjectLocation( iteProjectLocation );
            final File tessyProjectFile = ProjectFiles.getDefaultProjectFile( tessyProjectLocation );
            projectFiles.add( tessyProjectFile );
            }

        // A list with no project elements gives an empty list, not null.
        return projectFiles;
        }

    /**
     * Returns the name of the first project element whose location attribute equals
     * projectLocation ignoring case, so "C:\Proj" matches "c:\proj". The comparison is on text
     * only, so paths that differ in separators or in relative form do not match.
     */
    public String getName( final File xmlFile, final String projectLocation ) throws Exception
        {
        Assert.isNotNull( xmlFile, "xmlFile" );
        Assert.isNotNull( projectLocation, "projectLocation" );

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
        final Element projectListElement = ( (Element) xmlDocument.getElementsByTagName( IteProjectListXmlNames.TAG_PROJECTS ).item( 0 ) );

        // Retrieve all project elements.
        final NodeList projectNodeList = projectListElement.getElementsByTagName( IteProjectListXmlNames.TAG_PROJECT );
        final int projectNodeListLength = projectNodeList.getLength();

        // Extract data from project elements.
        for (int i = 0; i < projectNodeListLength; i++)
            {
            // Retrieve element attributes.
            final Element projectElement = (Element) projectNodeList.item( i );
            // Elements are searched by location here, whereas getDescription searches by name.
            final String currentProjectLocation = getAttribute( projectElement, IteProjectListXmlNames.ATTR_LOCATION );
            // String.equalsIgnoreCase returns false for a null argument, so elements without a
            // location attribute are skipped.
            if (projectLocation.equalsIgnoreCase( currentProjectLocation ))
                {
                final String name = getAttribute( projectElement, IteProjectListXmlNames.ATTR_NAME );
                // A matching element without a name gives "", the same result as no match at all.
                return name == null ? "" : name;
                }
            }

        // Reached when no element matched, including an empty list.
        return ""; //$NON-NLS-1$
        }

    /**
     * Works like getName but keys on the name attribute and returns the description; for example,
     * "Demo" matches name="demo" and returns its description attribute.
     */
    public String getDescription( final File xmlFile, final String projectName ) throws Exception
        {
        Assert.isNotNull( xmlFile, "xmlFile" );
        Assert.isNotNull( projectName, "projectName" );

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
        final Element projectListElement = ( (Element) xmlDocument.getElementsByTagName( IteProjectListXmlNames.TAG_PROJECTS ).item( 0 ) );

        // Retrieve all project elements.
        final NodeList projectNodeList = projectListElement.getElementsByTagName( IteProjectListXmlNames.TAG_PROJECT );
        final int projectNodeListLength = projectNodeList.getLength();

        // Extract data from project elements.
        for (int i = 0; i < projectNodeListLength; i++)
            {
            // Retrieve element attributes.
            final Element projectElement = (Element) projectNodeList.item( i );
            final String currentProjectName = getAttribute( projectElement, IteProjectListXmlNames.ATTR_NAME );
            // A project element without a name attribute yields null here, which never matches.
            if (projectName.equalsIgnoreCase( currentProjectName ))
                {
                final String description = getAttribute( projectElement, IteProjectListXmlNames.ATTR_DESCRIPTION );
                // A match without a description returns "", so callers cannot tell it from a
                // missing project.
                return description == null ? "" : description;
                }
            }

        // Reached when no project element has a matching name.
        return ""; //$NON-NLS-1$
        }

    /*
     * Helpers
     */

    private static String getAttribute( final Element element, final String name )
        {
        Assert.isNotNull( element, "element" );
        Assert.isNotNull( name, "name" );

        // Uses the attribute node instead of Element.getAttribute, which gives "" for an absent
        // attribute, so callers can tell an absent attribute (null) from one that is present but
        // empty ("").
        final Attr attributeNode = element.getAttributeNode( name );
        return attributeNode == null ? null : attributeNode.getValue();
        }
    }
