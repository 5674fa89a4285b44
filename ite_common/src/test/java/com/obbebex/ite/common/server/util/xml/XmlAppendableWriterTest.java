/*
 * Writes a small XML document through the stream writer and parses it back with the JDK DOM
 * parser, checking that an attribute value full of markup and whitespace characters comes back
 * unchanged.
 */
package com.obbebex.ite.common.server.util.xml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class XmlAppendableWriterTest {

    @Test
    public void attributeValuesSurviveParsing() throws Exception {
        // Holds <, &, >, a double quote, CR, LF and tab; XML attribute normalisation turns raw CR,
        // LF and tab into spaces, so they only survive if the writer emits character references.
        String body = "int a = b < c && d > \"e\";\r\n\tint f;";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlWriter writer = new XmlOutputStreamWriterFactory().createXmlWriter(out);
        writer.writeHeader();
        // The cast passes null as the whole array rather than an array holding one null.
        writer.startElement("usercode", (String[]) null);
        writer.writeElement("declarations", "body", body);
        writer.close(); // ends the open element

        // Parsing throws if the output is not well-formed, such as an unclosed usercode element.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();
        assertEquals("usercode", root.getTagName());
        assertEquals(body, ((Element) root.getElementsByTagName("declarations").item(0)).getAttribute("body"));
    }
}
