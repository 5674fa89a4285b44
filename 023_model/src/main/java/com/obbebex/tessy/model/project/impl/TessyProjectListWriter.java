package com.obbebex.tessy.model.project.impl;

import com.obbebex.ite.common.util.xml.XmlOutputStreamWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;

import org.eclipse.core.runtime.Assert;

/**
 * Writes lists of TESSY project files, storing the absolute path of each project file.
 * 
 * @see File#getAbsolutePath()
 */
final class TessyProjectListWriter
    {
    /**
     * Writes one project element per file, storing absolute paths, in the collection's iteration
     * order; an empty collection writes an empty projects element.
     */
    public void write( final File xmlFile, final Collection<File> projectFiles ) throws IOException
        {
        Assert.isNotNull( xmlFile, "xmlFile" );
        Assert.isNotNull( projectFiles, "projectFiles" );

        // Resources.
        FileOutputStream outputStream = null;
        XmlOutputStreamWriter xmlWriter = null;

        try
            {
            // Initialization.
            outputStream = new FileOutputStream( xmlFile );
            // Uses the default writer options, unlike the project file writer, which passes three
            // flags.
            xmlWriter = new XmlOutputStreamWriter( outputStream );

            // Write XML header.
            xmlWriter.writeHeader();

            // Write projects.
            xmlWriter.startElement( TessyProjectListXmlNames.TAG_PROJECTS, new String[ 0 ] );
            for (final File projectFile : projectFiles)
                {
                // Absolute paths mean the list does not depend on the working directory when it is
                // read again.
                xmlWriter.writeElement( TessyProjectListXmlNames.TAG_PROJECT, new String[] { TessyProjectListXmlNames.ATTR_FILE, projectFile.getAbsolutePath() } );
                }
            xmlWriter.endElement();

            // Close in the normal path so that a failure while flushing is reported.
            xmlWriter.close();
            xmlWriter = null;
            }
        finally
            {
            // Cleanup.
            if (xmlWriter != null)
                {
                try
                    {
                    xmlWriter.close();
                    }
                catch (IOException e)
                    {
                    // Don't care.
                    }
                }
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
