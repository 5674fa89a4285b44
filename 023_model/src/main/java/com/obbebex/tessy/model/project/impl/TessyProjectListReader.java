/*
 * Parses a list of project files and returns one File per project element under the first projects
 * element, taken from its file attribute in document order. Each call parses the file afresh and
 * keeps no state, and the names match those written by TessyProjectListWriter.
 */
package com.obbebex.tessy.model.project.impl;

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
 * Reads lists of TESSY project files.
 * 
 */
final class TessyProjectListReader
    {
    /**
     * Entries are returned as listed, including duplicates, and with no check that the files
     * exist. TessyProjectListWriter stores absolute paths, so lists it wrote come back as absolute
     * files.
     */
    public List<File> read( final File xmlFile ) throws Exception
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
        final Element projectListElement = ( (Element) xmlDocument.getElementsByTagName( TessyProjectListXmlNames.TAG_PROJECTS ).item( 0 ) );

        // Retrieve all project elements.
        final NodeList projectNodeList = projectListElement.getElementsByTagName( TessyProjectListXmlNames.TAG_PROJECT );
        final int projectNodeListLength = projectNodeList.getLength();
        // Presized to the element count, so the list does not grow while it is filled.
        final List<File> projectFiles = new ArrayList<File>( projectNodeListLength );

        // Extract data from project elements.
        for (int i = 0; i < projectNodeListLength; i++)
            {
            // Retrieve element attributes.
            final Element projectElement = (Element) projectNodeList.item( i );
            // The file attribute is used as the path text unchanged.
            final File xmlProjectFile = new File( getAttribute( projectElement, TessyProjectListXmlNames.ATTR_FILE ) );
            projectFiles.add( xmlProjectFile );
            }

        // No project elements give an empty list.
        return projectFiles;
        }

    /*
     * Helpers.
     */

    private static String getAttribute( final Element element, final String name )
        {
        Assert.isNotNull( element, "element" );
        Assert.isNotNull( name, "name" );

        // An absent attribute gives null here rather than the "" that Element.getAttribute would
        // return.
        final Attr attributeNode = element.getAttributeNode( name );
        return attributeNode == null ? null : attributeNode.getValue();
        }
    }
