/*
 * Checks Parser against one configuration text: attribute and child lookup, flag strings, the
 * property list and its round trip through XMLWriter, the merge keys of named siblings, and the
 * error for unreadable files.
 */
package com.obbebex.ee.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.obbebex.ee.property.Property;
import com.obbebex.ee.property.PropertyList;

public class ParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * enabled="0" and readonly="1" exercise getBooleanValue's "1" rule; the flags are hex text
     * read by NumberProperty.parseLong; the umlaut in the Test Bench value checks that non-ASCII
     * text survives the round trip.
     */
    private static final String CONFIG = "<configuration><environments>"
            + "<compiler name=\"GNU GCC\" enabled=\"0\" readonly=\"1\"><properties>"
            + "<property type=\"String\" name=\"Compiler Executable\" value=\"gcc-12\" flags=\"0x05\"/>"
            + "<property type=\"Number\" name=\"Timeout\" value=\"30\" flags=\"0x05\"/>"
            + "<property type=\"Boolean\" name=\"Verbose\" value=\"true\" flags=\"0x04\"/>"
            + "<property type=\"String\" name=\"Test Bench\" value=\"Pr\u00fcfstand\" flags=\"0x05\"/>"
            + "</properties><target name=\"Host\"/><target name=\"Board\"/></compiler>"
            + "</environments></configuration>";

    @Test
    public void propertiesWrittenAreReadBack() throws Exception {
        File in = tmp.newFile("configuration.xml");
        // Written as UTF-8 bytes, the encoding an XML parser assumes when the text has no
        // declaration.
        Files.write(in.toPath(), CONFIG.getBytes("UTF-8"));
        Node root = Parser.parseFile(in.getPath());
        Node compiler = Parser.getChild(Parser.getChild(root, "environments"), "compiler");
        assertEquals("GNU GCC", Parser.getStringValue(compiler, "name"));
        assertFalse(Parser.getBooleanValue(compiler, "enabled"));
        assertTrue(Parser.getBooleanValue(compiler, "readonly"));
        // getStringValue gives null, not an empty string, for an attribute the element lacks.
        assertNull(Parser.getStringValue(compiler, "display"));
        assertEquals(2, Parser.getElements(compiler, "target").size());

        PropertyList list = Parser.getPropertyList(Parser.getChild(compiler, "properties"));
        assertEquals("gcc-12", list.get("Compiler Executable").toString());
        assertEquals("Number", list.get("Timeout").getType());
        assertEquals(Property.PROPERTY_FLAG_INHERITABLE | Property.PROPERTY_FLAG_VISIBLE, list.get("Timeout").getFlags());

        File out = tmp.newFile("saved.xml");
        // parseFile returns the saved file's root element and getPropertyList reads that node
        // directly, so toXML has to produce an element whose children are the property elements.
        new XMLWriter(list.toXML()).write(out.getPath());
        PropertyList back = Parser.getPropertyList(Parser.parseFile(out.getPath()));
        assertEquals(list.keySet(), back.keySet());
        // The key is the assertion message, so a failure names the property whose type, value text
        // or flags changed.
        for (String key : list.keySet()) {
            assertEquals(key, list.get(key).getType(), back.get(key).getType());
            assertEquals(key, list.get(key).toString(), back.get(key).toString());
            assertEquals(key, list.get(key).getFlags(), back.get(key).getFlags());
        }
    }

    @Test
    public void nodePathTellsNamedSiblingsApart() throws Exception {
        File in = tmp.newFile("c.xml");
        Files.write(in.toPath(), CONFIG.getBytes("UTF-8"));
        Node compiler = Parser.getChild(Parser.getChild(Parser.parseFile(in.getPath()), "environments"), "compiler");
        Element host = Parser.getElements(compiler, "target").get(0);
        Element board = Parser.getElements(compiler, "target").get(1);
        // Each ancestor element adds "/name", plus "[name attribute]" where it has one;
        // configuration and environments have none, and the walk stops at the document node, which
        // is not an element.
        assertEquals("/configuration/environments/compiler[GNU GCC]/target[Host]", Parser.getNodePath(host));
        assertNotEquals(Parser.getNodePath(host), Parser.getNodePath(board));
    }

    @Test
    public void missingOrBrokenFileIsReportedWithItsName() throws Exception {
        File broken = tmp.newFile("broken.xml");
        Files.write(broken.toPath(), "<configuration>".getBytes("UTF-8"));
        for (String name : new String[] { new File(tmp.getRoot(), "none.xml").getPath(), broken.getPath() }) {
            try {
                Parser.parseFile(name);
                // fail throws an AssertionError, which the RuntimeException catch does not take,
                // so a file that parses without error still fails the test.
                fail(name);
            } catch (RuntimeException e) {
                assertTrue(e.getMessage().contains(name));
            }
        }
    }
}
