/*
 * Reads XML requirement files in two passes and writes them into the project's requirement
 * documents. addFile queues the files, and startFileImport parses each one into its root element.
 * startCommitImport then matches each root to a document by its title attribute and feeds the
 * root's child elements through a RequirementImportHandlerImpl, which commits the document at the
 * end. Both passes write the shared progress field, which getImportProgressInPercent reads.
 */
package com.obbebex.ite.importer.impl;

import com.obbebex.ite.importer.api.ImportJob;
import com.obbebex.ite.importer.impl.requirement.RequirementImportHandlerImpl;
import com.obbebex.ite.model.common.api.attributes.AttributeProvider;
import com.obbebex.ite.model.common.api.attributes.AttributeType;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.requirement.impl.RequirementDocumentImpl;
import com.obbebex.ite.requirement.impl.RequirementDocumentServiceImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Imports requirement document files: startFileImport reads them (first half of the progress),
 * startCommitImport stores each as the project's requirement document of the same title, made
 * when there is none (second half).
 */
public class ImportJobImpl implements ImportJob
{
    private final Project project;
    private final List<File> files = new ArrayList<File>();
    /**
     * Holds the root elements from the last startFileImport, with index i coming from
     * files.get(i); startCommitImport relies on this pairing for the file name it gives the
     * handler.
     */
    private final List<Element> roots = new ArrayList<Element>();
    /**
     * This is volatile so that a thread polling getImportProgressInPercent sees each write made by
     * the importing thread.
     */
    private volatile int progress;

    ImportJobImpl(Project project)
    {
        this.project = project;
    }

    public void addFile(File file)
    {
        files.add(file);
    }

    /** The baseline names the import of the file; the local store keeps no baselines. */
    public void defineFileBaseline(File file, String baseline)
    {
    }

    public void startFileImport()
    {
        // Cleared so that a second call parses again from scratch instead of adding duplicate
        // roots.
        roots.clear();
        for(File file : files)
        {
            try
            {
                roots.add(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
            }
            catch(Exception e)
            {
                // Stops at the first unreadable file; roots keeps the files read before it, and
                // progress stays at its last value.
                throw new IllegalStateException("Cannot read " + file, e);
            }
            // For example, with 4 files the second parse gives 50 * 2 / 4 = 25.
            progress = 50 * roots.size() / files.size();
        }
        // Also sets the value for an empty file list, where the loop never runs.
        progress = 50;
    }

    /** Stores the read documents, or only checks them when dryRun is set. */
    public void startCommitImport(boolean dryRun)
    {
        RequirementDocumentServiceImpl service = new RequirementDocumentServiceImpl();
        // With no roots, for example before startFileImport, nothing is stored and progress goes
        // straight to 100.
        for(int i = 0; i < roots.size(); i++)
        {
            Element root = roots.get(i);
            if(!dryRun)
            {
                RequirementDocumentImpl document = null;
                // There is no break, so if several documents share the title, the last one listed
                // is used.
                for(RequirementDocument existing : service.getRequirementDocuments(project))
                {
                    if(existing.getTitle().equals(root.getAttribute("title")))
                    {
                        document = (RequirementDocumentImpl)existing;
                    }
                }
                if(document == null)
                {
                    // A new document is made only when no title matched; either way its fields are
                    // set just below.
                    document = (RequirementDocumentImpl)service.createRequirementDocument(project);
                }
                document.setTitle(root.getAttribute("title"));
                document.setAlias(root.getAttribute("alias"));
                document.setDescription(root.getAttribute("description"));
                RequirementImportHandlerImpl handler = new RequirementImportHandlerImpl(null, project,
                        files.get(i).getName(), new MessageSupport());
                // The document becomes the bottom of the handler's parent stack; the -1 levels
                // passed here are not read by the handler.
                handler.beginElement(document, -1);
                importChildren(root, handler, document);
                // endElement commits the document with a message that names the file.
                handler.endElement(-1);
            }
            // Advances in a dry run too. For example, with 4 roots the first one gives 50 + 50 * 1
            // / 4 = 62, because integer division drops the half.
            progress = 50 + 50 * (i + 1) / roots.size();
        }
        progress = 100;
    }

    /** Reads the parts below parent, and the attributes of owner, the part parent was read into. */
    private static void importChildren(Element parent, RequirementImportHandlerImpl handler, AttributeProvider owner)
    {
        for(Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            // Text, comment and other non-element nodes are skipped.
            if(!(node instanceof Element))
            {
                continue;
            }
            Element element = (Element)node;
            if(element.getTagName().equals("attribute"))
            {
                // An attribute child sets an attribute on owner, which is the document, chapter or
                // requirement being filled; the value is null when the value attribute is absent.
                owner.createAttribute(AttributeType.valueOf(element.getAttribute("type")), element.getAttribute("name"))
                        .setValue(attribute(element, "value"));
                continue;
            }
            // Every other child needs a numeric id attribute, or Integer.valueOf throws
            // NumberFormatException.
            Integer id = Integer.valueOf(element.getAttribute("id"));
            if(element.getTagName().equals("chapter"))
            {
                // beginChapter pushes the chapter onto the handler's parent stack, so parts read
                // inside it land in it; endChapter pops it once all its children are read.
                importChildren(element, handler, handler.beginChapter(-1, id, element.getAttribute("title")));
                handler.endChapter();
            }
            else if(element.getTagName().equals("requirement"))
            {
                // A requirement is never pushed as a parent: its nested attribute children apply
                // to it, but any chapter or requirement nested in it goes to the enclosing parent.
                // issue stays null when the attribute is absent.
                importChildren(element, handler, handler.addRequirement(id, attribute(element, "stringid"),
                        element.hasAttribute("issue") ? Integer.valueOf(element.getAttribute("issue")) : null,
                        attribute(element, "short"), element.getTextContent(), attribute(element, "priority"), null, -1));
            }
            else
            {
                // Any other tag becomes an info text part, and its children are not read.
                handler.addInfo(id, element.getTextContent(), -1);
            }
        }
    }

    private static String attribute(Element element, String name)
    {
        // Returns null instead of the DOM's empty string when the attribute is absent.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    public int getImportProgressInPercent()
    {
        return progress;
    }
}
