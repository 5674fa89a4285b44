/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.serialization.ReqIF10ResourceImpl: reads a ReqIF 1.0
 * file (REQ-IF in the namespace http://www.omg.org/spec/ReqIF/20110401/reqif.xsd) into the ReqIF model and
 * writes the model back. It holds THE-HEADER and, in CORE-CONTENT, the DATATYPES (enumerations with their
 * ENUM-VALUEs), the SPEC-TYPES with their attribute definitions and default values, the SPEC-OBJECTS, the
 * SPEC-RELATIONS and the SPECIFICATIONS with their SPEC-HIERARCHY trees, each with all its XML attributes;
 * ALTERNATIVE-ID, SPEC-RELATION-GROUPS and TOOL-EXTENSIONS are not held and so not written back. A reference
 * (...-REF) names the IDENTIFIER of an element the file defines in an earlier section (datatypes, spec
 * types, spec objects, in this order), or of the attribute definition holding it for a default value.
 */
package org.eclipse.rmf.reqif10.serialization;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.rmf.reqif10.AttributeDefinition;
import org.eclipse.rmf.reqif10.AttributeDefinitionBoolean;
import org.eclipse.rmf.reqif10.AttributeDefinitionDate;
import org.eclipse.rmf.reqif10.AttributeDefinitionEnumeration;
import org.eclipse.rmf.reqif10.AttributeDefinitionInteger;
import org.eclipse.rmf.reqif10.AttributeDefinitionReal;
import org.eclipse.rmf.reqif10.AttributeDefinitionString;
import org.eclipse.rmf.reqif10.AttributeDefinitionXHTML;
import org.eclipse.rmf.reqif10.AttributeValue;
import org.eclipse.rmf.reqif10.AttributeValueBoolean;
import org.eclipse.rmf.reqif10.AttributeValueDate;
import org.eclipse.rmf.reqif10.AttributeValueEnumeration;
import org.eclipse.rmf.reqif10.AttributeValueInteger;
import org.eclipse.rmf.reqif10.AttributeValueReal;
import org.eclipse.rmf.reqif10.AttributeValueString;
import org.eclipse.rmf.reqif10.AttributeValueXHTML;
import org.eclipse.rmf.reqif10.DatatypeDefinition;
import org.eclipse.rmf.reqif10.DatatypeDefinitionEnumeration;
import org.eclipse.rmf.reqif10.DatatypeDefinitionString;
import org.eclipse.rmf.reqif10.EnumValue;
import org.eclipse.rmf.reqif10.Identifiable;
import org.eclipse.rmf.reqif10.ReqIF;
import org.eclipse.rmf.reqif10.ReqIFContent;
import org.eclipse.rmf.reqif10.ReqIFHeader;
import org.eclipse.rmf.reqif10.SpecElementWithAttributes;
import org.eclipse.rmf.reqif10.SpecHierarchy;
import org.eclipse.rmf.reqif10.SpecObject;
import org.eclipse.rmf.reqif10.SpecObjectType;
import org.eclipse.rmf.reqif10.SpecRelation;
import org.eclipse.rmf.reqif10.SpecType;
import org.eclipse.rmf.reqif10.Specification;
import org.eclipse.rmf.reqif10.SpecificationType;
import org.eclipse.rmf.serialization.XMLPersistenceMappingResourceImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ReqIF10ResourceImpl extends XMLPersistenceMappingResourceImpl
{
    public static final String REQIF_NS = "http://www.omg.org/spec/ReqIF/20110401/reqif.xsd";

    public static final String XHTML_NS = "http://www.w3.org/1999/xhtml";

    private static final List<String> KINDS = List.of("BOOLEAN", "DATE", "ENUMERATION", "INTEGER", "REAL", "STRING", "XHTML");

    /** The elements read so far by IDENTIFIER. */
    private final Map<String, Identifiable> identified = new HashMap<String, Identifiable>();

    public ReqIF10ResourceImpl(URI uri)
    {
        super(uri);
    }

    // ========================================================================
    // Reading.
    // ========================================================================

    @Override
    protected EObject readRoot(Document document) throws IOException
    {
        Element root = document.getDocumentElement();
        if (!REQIF_NS.equals(root.getNamespaceURI()) || !"REQ-IF".equals(root.getLocalName()))
        {
            throw new IOException("Not a ReqIF 1.0 document: root element " + root.getTagName());
        }
        identified.clear();
        ReqIF reqIF = new ReqIF();
        Element headerElement = child(child(root, "THE-HEADER"), "REQ-IF-HEADER");
        if (headerElement != null)
        {
            ReqIFHeader header = new ReqIFHeader();
            readAttributes(headerElement, header.getXmlAttributes());
            for (Element field : children(headerElement))
            {
                header.getFields().put(field.getLocalName(), field.getTextContent());
            }
            reqIF.setTheHeader(header);
        }
        Element contentElement = child(child(root, "CORE-CONTENT"), "REQ-IF-CONTENT");
        ReqIFContent content = reqIF.getCoreContent();
        for (Element element : children(child(contentElement, "DATATYPES")))
        {
            content.getDatatypes().add(readDatatype(element));
        }
        for (Element element : children(child(contentElement, "SPEC-TYPES")))
        {
            content.getSpecTypes().add(readSpecType(element));
        }
        for (Element element : children(child(contentElement, "SPEC-OBJECTS")))
        {
            content.getSpecObjects().add(readSpecElement(element, new SpecObject(), SpecObjectType.class));
        }
        for (Element element : children(child(contentElement, "SPEC-RELATIONS")))
        {
            SpecRelation relation = readSpecElement(element, new SpecRelation(), SpecType.class);
            relation.setSource(reference(element, "SOURCE", SpecObject.class));
            relation.setTarget(reference(element, "TARGET", SpecObject.class));
            content.getSpecRelations().add(relation);
        }
        for (Element element : children(child(contentElement, "SPECIFICATIONS")))
        {
            Specification specification = readSpecElement(element, new Specification(), SpecificationType.class);
            readHierarchy(element, specification.getChildren());
            content.getSpecifications().add(specification);
        }
        return reqIF;
    }

    private DatatypeDefinition readDatatype(Element element) throws IOException
    {
        String kind = kind(element, "DATATYPE-DEFINITION-");
        DatatypeDefinition datatype;
        if ("STRING".equals(kind))
        {
            datatype = new DatatypeDefinitionString();
        }
        else if ("ENUMERATION".equals(kind))
        {
            DatatypeDefinitionEnumeration enumeration = new DatatypeDefinitionEnumeration();
            for (Element valueElement : children(child(element, "SPECIFIED-VALUES")))
            {
                EnumValue value = identify(valueElement, new EnumValue());
                Element embedded = child(child(valueElement, "PROPERTIES"), "EMBEDDED-VALUE");
                if (embedded != null)
                {
                    readAttributes(embedded, value.getEmbeddedValue());
                }
                enumeration.getSpecifiedValues().add(value);
            }
            datatype = enumeration;
        }
        else
        {
            datatype = new DatatypeDefinition(kind);
        }
        return identify(element, datatype);
    }

    private SpecType readSpecType(Element element) throws IOException
    {
        String name = element.getLocalName();
        SpecType specType;
        if ("SPEC-OBJECT-TYPE".equals(name))
        {
            specType = new SpecObjectType();
        }
        else if ("SPECIFICATION-TYPE".equals(name))
        {
            specType = new SpecificationType();
        }
        else if ("SPEC-RELATION-TYPE".equals(name) || "RELATION-GROUP-TYPE".equals(name))
        {
            specType = new SpecType(name);
        }
        else
        {
            throw new IOException("Unsupported spec type: " + name);
        }
        identify(element, specType);
        for (Element definitionElement : children(child(element, "SPEC-ATTRIBUTES")))
        {
            AttributeDefinition definition = identify(definitionElement, newDefinition(kind(definitionElement, "ATTRIBUTE-DEFINITION-")));
            definition.setType(reference(definitionElement, "TYPE", DatatypeDefinition.class));
            List<Element> defaultValue = children(child(definitionElement, "DEFAULT-VALUE"));
            if (!defaultValue.isEmpty())
            {
                definition.setDefaultValue(readValue(defaultValue.get(0)));
            }
            specType.getSpecAttributes().add(definition);
        }
        return specType;
    }

    private static AttributeDefinition newDefinition(String kind)
    {
        switch (kind)
        {
            case "BOOLEAN":
                return new AttributeDefinitionBoolean();
            case "DATE":
                return new AttributeDefinitionDate();
            case "ENUMERATION":
                return new AttributeDefinitionEnumeration();
            case "INTEGER":
                return new AttributeDefinitionInteger();
            case "REAL":
                return new AttributeDefinitionReal();
            case "STRING":
                return new AttributeDefinitionString();
            default:
                return new AttributeDefinitionXHTML();
        }
    }

    private static AttributeValue newValue(String kind)
    {
        switch (kind)
        {
            case "BOOLEAN":
                return new AttributeValueBoolean();
            case "DATE":
                return new AttributeValueDate();
            case "ENUMERATION":
                return new AttributeValueEnumeration();
            case "INTEGER":
                return new AttributeValueInteger();
            case "REAL":
                return new AttributeValueReal();
            case "STRING":
                return new AttributeValueString();
            default:
                return new AttributeValueXHTML();
        }
    }

    private <T extends SpecElementWithAttributes> T readSpecElement(Element element, T specElement, Class<? extends SpecType> type) throws IOException
    {
        identify(element, specElement);
        specElement.setType(reference(element, "TYPE", type));
        for (Element valueElement : children(child(element, "VALUES")))
        {
            specElement.getValues().add(readValue(valueElement));
        }
        return specElement;
    }

    private AttributeValue readValue(Element element) throws IOException
    {
        AttributeValue value = newValue(kind(element, "ATTRIBUTE-VALUE-"));
        readAttributes(element, value.getXmlAttributes());
        value.setDefinition(reference(element, "DEFINITION", AttributeDefinition.class));
        if (value instanceof AttributeValueEnumeration)
        {
            for (Element reference : children(child(element, "VALUES")))
            {
                ((AttributeValueEnumeration) value).getValues().add(resolve(reference, EnumValue.class));
            }
        }
        // XHTML stays markup text here, whereas RMF's AttributeValueXHTML holds THE-VALUE and
        // ORIGINAL-VALUE as XhtmlContent objects.
        if (value instanceof AttributeValueXHTML)
        {
            ((AttributeValueXHTML) value).setTheValue(markup(child(element, "THE-VALUE")));
            ((AttributeValueXHTML) value).setOriginalValue(markup(child(element, "ORIGINAL-VALUE")));
        }
        return value;
    }

    private void readHierarchy(Element parent, EList<SpecHierarchy> children) throws IOException
    {
        for (Element element : children(child(parent, "CHILDREN")))
        {
            SpecHierarchy hierarchy = identify(element, new SpecHierarchy());
            hierarchy.setObject(reference(element, "OBJECT", SpecObject.class));
            readHierarchy(element, hierarchy.getChildren());
            children.add(hierarchy);
        }
    }

    private <T extends Identifiable> T identify(Element element, T identifiable)
    {
        readAttributes(element, identifiable.getXmlAttributes());
        identified.put(identifiable.getXmlAttributes().get("IDENTIFIER"), identifiable);
        return identifiable;
    }

    /** The element named in the reference inside the holder element; null without holder. */
    private <T> T reference(Element element, String holder, Class<T> type) throws IOException
    {
        List<Element> references = children(child(element, holder));
        return references.isEmpty() ? null : resolve(references.get(0), type);
    }

    /**
     * A reference to an element not read yet throws IOException here, whereas RMF's loader
     * resolves references to elements that come later in the file.
     */
    private <T> T resolve(Element reference, Class<T> type) throws IOException
    {
        Object target = identified.get(reference.getTextContent().trim());
        if (!type.isInstance(target))
        {
            throw new IOException("Unresolved reference " + reference.getLocalName() + " " + reference.getTextContent().trim());
        }
        return type.cast(target);
    }

    private static String kind(Element element, String prefix) throws IOException
    {
        String name = element.getLocalName();
        String kind = name.startsWith(prefix) ? name.substring(prefix.length()) : null;
        if (!KINDS.contains(kind))
        {
            throw new IOException("Unsupported element: " + name);
        }
        return kind;
    }

    private static void readAttributes(Element element, Map<String, String> attributes)
    {
        attributes.clear();
        NamedNodeMap map = element.getAttributes();
        for (int i = 0; i < map.getLength(); i++)
        {
            Attr attribute = (Attr) map.item(i);
            if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI()))
            {
                attributes.put(attribute.getName(), attribute.getValue());
            }
        }
    }

    /** The XHTML elements inside the element as markup text; null without element. */
    private static String markup(Element element) throws IOException
    {
        if (element == null)
        {
            return null;
        }
        StringWriter writer = new StringWriter();
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            for (Element content : children(element))
            {
                transformer.transform(new DOMSource(content), new StreamResult(writer));
            }
        }
        catch (TransformerException e)
        {
            throw new IOWrappedException(e);
        }
        return writer.toString();
    }

    private static Element child(Element parent, String localName)
    {
        for (Element element : children(parent))
        {
            if (localName.equals(element.getLocalName()))
            {
                return element;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent)
    {
        List<Element> children = new ArrayList<Element>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node instanceof Element)
            {
                children.add((Element) node);
            }
        }
        return children;
    }

    // ========================================================================
    // Writing.
    // ========================================================================

    @Override
    protected void writeRoot(Document document, EObject root) throws IOException
    {
        if (!(root instanceof ReqIF))
        {
            throw new IOException("Not a ReqIF model: " + root);
        }
        ReqIF reqIF = (ReqIF) root;
        Element rootElement = document.createElementNS(REQIF_NS, "REQ-IF");
        rootElement.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns", REQIF_NS);
        rootElement.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xhtml", XHTML_NS);
        document.appendChild(rootElement);
        ReqIFHeader header = reqIF.getTheHeader();
        if (header != null)
        {
            Element headerElement = add(add(rootElement, "THE-HEADER"), "REQ-IF-HEADER");
            writeAttributes(headerElement, header.getXmlAttributes());
            for (Map.Entry<String, String> field : header.getFields().entrySet())
            {
                add(headerElement, field.getKey()).setTextContent(field.getValue());
            }
        }
        ReqIFContent content = reqIF.getCoreContent();
        Element contentElement = add(add(rootElement, "CORE-CONTENT"), "REQ-IF-CONTENT");
        Element datatypes = section(contentElement, "DATATYPES", content.getDatatypes());
        for (DatatypeDefinition datatype : content.getDatatypes())
        {
            Element element = add(datatypes, "DATATYPE-DEFINITION-" + datatype.getKind(), datatype);
            if (datatype instanceof DatatypeDefinitionEnumeration)
            {
                EList<EnumValue> values = ((DatatypeDefinitionEnumeration) datatype).getSpecifiedValues();
                Element valuesElement = section(element, "SPECIFIED-VALUES", values);
                for (EnumValue value : values)
                {
                    Element valueElement = add(valuesElement, "ENUM-VALUE", value);
                    if (!value.getEmbeddedValue().isEmpty())
                    {
                        writeAttributes(add(add(valueElement, "PROPERTIES"), "EMBEDDED-VALUE"), value.getEmbeddedValue());
                    }
                }
            }
        }
        Element specTypes = section(contentElement, "SPEC-TYPES", content.getSpecTypes());
        for (SpecType specType : content.getSpecTypes())
        {
            Element element = add(specTypes, specType.getElementName(), specType);
            Element attributes = section(element, "SPEC-ATTRIBUTES", specType.getSpecAttributes());
            for (AttributeDefinition definition : specType.getSpecAttributes())
            {
                String kind = kind(definition, "AttributeDefinition");
                Element definitionElement = add(attributes, "ATTRIBUTE-DEFINITION-" + kind, definition);
                if (definition.getDefaultValue() != null)
                {
                    writeValue(add(definitionElement, "DEFAULT-VALUE"), definition.getDefaultValue());
                }
                writeReference(definitionElement, "TYPE", "DATATYPE-DEFINITION-" + kind + "-REF", definition.getType());
            }
        }
        Element specObjects = section(contentElement, "SPEC-OBJECTS", content.getSpecObjects());
        for (SpecObject specObject : content.getSpecObjects())
        {
            Element element = writeSpecElement(specObjects, "SPEC-OBJECT", specObject);
            writeReference(element, "TYPE", "SPEC-OBJECT-TYPE-REF", specObject.getType());
        }
        Element specRelations = section(contentElement, "SPEC-RELATIONS", content.getSpecRelations());
        for (SpecRelation relation : content.getSpecRelations())
        {
            Element element = writeSpecElement(specRelations, "SPEC-RELATION", relation);
            writeReference(element, "SOURCE", "SPEC-OBJECT-REF", relation.getSource());
            writeReference(element, "TARGET", "SPEC-OBJECT-REF", relation.getTarget());
            writeReference(element, "TYPE", "SPEC-RELATION-TYPE-REF", relation.getType());
        }
        Element specifications = section(contentElement, "SPECIFICATIONS", content.getSpecifications());
        for (Specification specification : content.getSpecifications())
        {
            Element element = writeSpecElement(specifications, "SPECIFICATION", specification);
            writeHierarchy(element, specification.getChildren());
            writeReference(element, "TYPE", "SPECIFICATION-TYPE-REF", specification.getType());
        }
    }

    private Element writeSpecElement(Element parent, String name, SpecElementWithAttributes specElement) throws IOException
    {
        Element element = add(parent, name, specElement);
        Element values = section(element, "VALUES", specElement.getValues());
        for (AttributeValue value : specElement.getValues())
        {
            writeValue(values, value);
        }
        return element;
    }

    private void writeValue(Element parent, AttributeValue value) throws IOException
    {
        String kind = kind(value, "AttributeValue");
        Element element = add(parent, "ATTRIBUTE-VALUE-" + kind);
        writeAttributes(element, value.getXmlAttributes());
        writeReference(element, "DEFINITION", "ATTRIBUTE-DEFINITION-" + kind + "-REF", value.getDefinition());
        if (value instanceof AttributeValueEnumeration)
        {
            EList<EnumValue> values = ((AttributeValueEnumeration) value).getValues();
            Element valuesElement = section(element, "VALUES", values);
            for (EnumValue enumValue : values)
            {
                add(valuesElement, "ENUM-VALUE-REF").setTextContent(enumValue.getXmlAttributes().get("IDENTIFIER"));
            }
        }
        if (value instanceof AttributeValueXHTML)
        {
            writeMarkup(element, "THE-VALUE", ((AttributeValueXHTML) value).getTheValue());
            writeMarkup(element, "ORIGINAL-VALUE", ((AttributeValueXHTML) value).getOriginalValue());
        }
    }

    private void writeHierarchy(Element parent, EList<SpecHierarchy> children)
    {
        Element childrenElement = section(parent, "CHILDREN", children);
        for (SpecHierarchy hierarchy : children)
        {
            Element element = add(childrenElement, "SPEC-HIERARCHY", hierarchy);
            writeHierarchy(element, hierarchy.getChildren());
            writeReference(element, "OBJECT", "SPEC-OBJECT-REF", hierarchy.getObject());
        }
    }

    private static void writeReference(Element parent, String holder, String name, Identifiable target)
    {
        if (target != null)
        {
            add(add(parent, holder), name).setTextContent(target.getXmlAttributes().get("IDENTIFIER"));
        }
    }

    /** Parses the markup (the xhtml prefix and default namespace declared around it) into the new element. */
    private static void writeMarkup(Element parent, String name, String markup) throws IOException
    {
        if (markup == null)
        {
            return;
        }
        Element element = add(parent, name);
        String wrapped = "<wrapper xmlns=\"" + XHTML_NS + "\" xmlns:xhtml=\"" + XHTML_NS + "\">" + markup + "</wrapper>";
        try
        {
            Document fragment = newDocumentBuilder().parse(new InputSource(new StringReader(wrapped)));
            for (Node node = fragment.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling())
            {
                element.appendChild(element.getOwnerDocument().importNode(node, true));
            }
        }
        catch (SAXException e)
        {
            throw new IOWrappedException(e);
        }
    }

    private static String kind(Object element, String classPrefix)
    {
        return element.getClass().getSimpleName().substring(classPrefix.length()).toUpperCase(Locale.ROOT);
    }

    private static Element add(Element parent, String name)
    {
        Element element = parent.getOwnerDocument().createElementNS(REQIF_NS, name);
        parent.appendChild(element);
        return element;
    }

    private static Element add(Element parent, String name, Identifiable identifiable)
    {
        Element element = add(parent, name);
        writeAttributes(element, identifiable.getXmlAttributes());
        return element;
    }

    /** The list's container element, in the parent only when the list holds something. */
    private static Element section(Element parent, String name, Collection<?> items)
    {
        Element element = parent.getOwnerDocument().createElementNS(REQIF_NS, name);
        if (!items.isEmpty())
        {
            parent.appendChild(element);
        }
        return element;
    }

    private static void writeAttributes(Element element, Map<String, String> attributes)
    {
        for (Map.Entry<String, String> attribute : attributes.entrySet())
        {
            element.setAttributeNS(null, attribute.getKey(), attribute.getValue());
        }
    }
}
