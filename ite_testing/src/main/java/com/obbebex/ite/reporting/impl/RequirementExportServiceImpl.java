/*
 * Turns a requirement document into an XML file by building a DOM tree in memory and then
 * serializing it with indentation. The root element gets the document's title, alias and
 * description, then its attributes, then its parts. writeChildren walks the part tree depth first,
 * so nested chapters become nested chapter elements in document order. writeAttributes and
 * setIfPresent serve every level, and any field or attribute value that is null is left out rather
 * than written as an empty value.
 */
package com.obbebex.ite.reporting.impl;

import com.obbebex.ite.model.common.api.attributes.Attribute;
import com.obbebex.ite.reporting.api.RequirementExportService;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.requirement.impl.RequirementChapterImpl;
import com.obbebex.ite.requirement.impl.RequirementDocumentImpl;
import com.obbebex.ite.requirement.impl.RequirementImpl;
import com.obbebex.ite.testdefinition.impl.AttributeImpl;
import com.obbebex.ite.testdefinition.impl.Part;
import com.obbebex.ite.testdefinition.impl.TextPart;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a requirement document as XML:
 * &lt;requirementdocument title alias description&gt; holding &lt;chapter id title&gt;,
 * &lt;requirement id stringid issue short priority&gt;text&lt;/requirement&gt; and
 * &lt;info id&gt;text&lt;/info&gt; in document order; the document, a chapter and a requirement hold
 * their attributes as &lt;attribute name type value/&gt; (after a requirement's text, which keeps its
 * white space). The import service reads it back.
 */
public class RequirementExportServiceImpl implements RequirementExportService
{
    public void exportRequirementDocument(RequirementDocument document, File file) throws IOException
    {
        // Because of this cast only RequirementDocumentImpl instances can be exported; any other
        // implementation of the interface throws ClassCastException here.
        RequirementDocumentImpl source = (RequirementDocumentImpl)document;
        try
        {
            Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = xml.createElement("requirementdocument");
            root.setAttribute("title", source.getTitle());
            root.setAttribute("alias", source.getAlias());
            root.setAttribute("description", source.getDescription());
            xml.appendChild(root);
            // Attributes are appended before the parts, so the document's attribute elements come
            // first in the file, followed by chapters, requirements and infos.
            writeAttributes(xml, root, source);
            writeChildren(xml, root, source);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Nothing is written to the file until the whole tree has been built.
            transformer.transform(new DOMSource(xml), new StreamResult(file));
        }
        catch(ParserConfigurationException | TransformerException e)
        {
            // Parser and transformer failures are rethrown as IOException with the file in the
            // message and the original exception as cause, so callers handle one checked
            // exception.
            throw new IOException("Cannot write " + file, e);
        }
    }

    private static void writeChildren(Document xml, Element parent, Part part)
    {
        // Each child is handled by its runtime type: chapters recurse, requirements carry their
        // fields and text, and anything else is cast to TextPart as an info, so a child of any
        // other type throws ClassCastException.
        for(Object child : part.getChilds())
        {
            Element element;
            if(child instanceof RequirementChapterImpl)
            {
                element = xml.createElement("chapter");
                element.setAttribute("title", ((RequirementChapterImpl)child).getTitle());
                writeAttributes(xml, element, (Part)child);
                writeChildren(xml, element, (Part)child);
            }
            else if(child instanceof RequirementImpl)
            {
                RequirementImpl requirement = (RequirementImpl)child;
                element = xml.createElement("requirement");
                setIfPresent(element, "stringid", requirement.getStringIdentifier());
                setIfPresent(element, "issue", requirement.getRequirementIssue());
                setIfPresent(element, "short", requirement.getShortDescription());
                setIfPresent(element, "priority", requirement.getPriority());
                // The requirement text becomes the element's text content, xml:space=preserve asks
                // readers to keep its white space, and the attribute elements are appended after
                // the text.
                element.setTextContent(requirement.getRequirementText());
                element.setAttribute("xml:space", "preserve");
                writeAttributes(xml, element, requirement);
            }
            else
            {
                element = xml.createElement("info");
                element.setTextContent(((TextPart)child).getText());
            }
            // Every element, whatever its kind, gets its document part id as id; for example, part
            // id 7 becomes id="7".
            element.setAttribute("id", Integer.toString(((Part)child).getDocumentPartId()));
            parent.appendChild(element);
        }
    }

    private static void writeAttributes(Document xml, Element parent, Part part)
    {
        for(Attribute attribute : part.getAttributeList())
        {
            Element element = xml.createElement("attribute");
            element.setAttribute("name", attribute.getName());
            // The cast requires every attribute to be an AttributeImpl, and its type is written by
            // the constant's name().
            element.setAttribute("type", ((AttributeImpl)attribute).getType().name());
            setIfPresent(element, "value", attribute.getValueAsString());
            parent.appendChild(element);
        }
    }

    private static void setIfPresent(Element element, String name, Object value)
    {
        // A null value leaves the XML attribute out; anything else is written through toString, so
        // an issue of Integer 3 becomes "3".
        if(value != null)
        {
            element.setAttribute(name, value.toString());
        }
    }
}
