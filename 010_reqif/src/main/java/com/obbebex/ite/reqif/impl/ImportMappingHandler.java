/*
 * Rebuilds saved field mappings from XML through SAX callbacks. A reqifclassmapping element is
 * ignored, and a fielddefinition element selects the current definition by name through the import
 * job. Each mappingclass element then applies one saved choice to that current definition. The
 * mapping therefore depends on document order, and any other element name aborts parsing with a
 * SAXException.
 */
package com.obbebex.ite.reqif.impl;

import com.obbebex.ite.reqif.api.ChapterMappingFields;
import com.obbebex.ite.reqif.api.DocumentMappingFields;
import com.obbebex.ite.reqif.api.FieldDefinition;
import com.obbebex.ite.reqif.api.InfoMappingFields;
import com.obbebex.ite.reqif.api.MappingClass;
import com.obbebex.ite.reqif.api.MappingField;
import com.obbebex.ite.reqif.api.RequirementMappingFields;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Helper class, to read previously saved mapping.
 */
public class ImportMappingHandler extends DefaultHandler
{

    private final ReqIFImportJobImpl importJob;

    /**
     * Holds the most recent fielddefinition's lookup result and is replaced by each new one; it is
     * null when the job knows no field by that name.
     */
    private FieldDefinition fieldDefinition;

    public ImportMappingHandler(ReqIFImportJobImpl importJob)
    {
        this.importJob = importJob;
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        if ("reqifclassmapping".equals(qName))
        {
            // there nothing to do.
            return;
        }

        if ("fielddefinition".equals(qName))
        {
            String fieldName = attributes.getValue("name");
            // May be null, which makes the following mappingclass elements be skipped.
            fieldDefinition = importJob.getFieldMapping(fieldName);

            return;
        }

        if ("mappingclass".equals(qName))
        {

            if (fieldDefinition == null)
            {
                // no known field definition for this mapping, skip it
                return;
            }
            String name = attributes.getValue("name");
            // Enum.valueOf throws if the name is not a MappingClass constant.
            MappingClass mappingClass = MappingClass.valueOf(name);

            String field = attributes.getValue("field");
            // An empty field attribute means no mapping was saved for this class, so the defaults
            // stay in place.
            if ("".equals(field))
            {
                return;
            }
            // The keywords IGNORE, ATTRIBUTE and VERSIONEDATTRIBUTE are checked before any enum
            // lookup; any other text is taken as a mapping field name.
            if ("IGNORE".equals(field))
            {
                fieldDefinition.ignoreFieldMapping(mappingClass);
            }
            else if ("ATTRIBUTE".equals(field))
            {
                fieldDefinition.setAttributeMapping(mappingClass, false);
            }
            else if ("VERSIONEDATTRIBUTE".equals(field))
            {
                fieldDefinition.setAttributeMapping(mappingClass, true);
            }
            else
            {
                MappingField<?> mf = getFieldMapping(mappingClass, field);
                fieldDefinition.setFieldMapping(mappingClass, mf);
            }

            return;
        }

        throw new SAXException("Unsupported xml element: " + qName);
    }

    /**
     * Gets the field mapping.
     * 
     * @param mappingClass the mapping class
     * @param target the name of the mapping field
     * @return the field mapping
     */
    private MappingField<?> getFieldMapping(MappingClass mappingClass, String target)
    {
        // Resolves the name against the enum of the given class. Example: DOCUMENT with "TITLE"
        // gives DocumentMappingFields.TITLE, and an unknown name makes valueOf throw
        // IllegalArgumentException.
        switch (mappingClass)
        {
            case DOCUMENT:
                return DocumentMappingFields.valueOf(target);
            case CHAPTER:
                return ChapterMappingFields.valueOf(target);
            case REQUIREMENT:
                return RequirementMappingFields.valueOf(target);
            case INFO:
                return InfoMappingFields.valueOf(target);

            default:
                break;
        }

        // Reached only for a MappingClass constant without a case above, and the caller then
        // stores a null mapping.
        return null;
    }

}
