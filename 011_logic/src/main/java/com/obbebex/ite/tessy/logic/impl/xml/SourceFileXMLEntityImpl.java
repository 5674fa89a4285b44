/*
 * A source file entry holding an absolute path and local properties, stored in a source element
 * that splits the path into directory and filename and nests any properties.
 */
package com.obbebex.ite.tessy.logic.impl.xml;

import com.obbebex.ite.tessy.logic.api.SourceFileXMLEntity;
import com.obbebex.ite.tessy.logic.impl.util.Helper;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * @brief Source file entity.<br>
 */
public class SourceFileXMLEntityImpl extends PropertyObjectXMLEntityImpl implements SourceFileXMLEntity {

    ModuleXMLEntityImpl fModule;
    String              fFilename;

    SourceFileXMLEntityImpl(ModuleXMLEntityImpl module, String filename) {
        // With no owner object, the property view holds only local properties and inherits
        // nothing.
        super(null);
        fFilename = filename;
    }

    SourceFileXMLEntityImpl(ModuleXMLEntityImpl module, Element element) {
        super(null, Helper.getElementByTagName(element, "properties"));
        // The path is rebuilt from directory and filename and made absolute; a relative directory
        // resolves against the process working directory.
        fFilename = new File(
            element.getAttribute("directory"),
            element.getAttribute("filename")).getAbsolutePath();
    }

    public String getFilename() {
        return fFilename;
    }

    @Override
    Element toXML(Document document) {
        Element element = document.createElement("source");
        File file = new File(fFilename);
        // Splitting with getName() and getParent() reverses the element constructor, so directory
        // and filename round-trip.
        element.setAttribute("filename", file.getName());
        element.setAttribute("directory", file.getParent());

        Element properties = super.toXML(document);
        if (properties != null) {
            element.appendChild(properties);
        }

        return element;
    }

}
