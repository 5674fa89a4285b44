package com.obbebex.ite.common.server.util.xml;

import java.io.IOException;

/**
 * Writes an XML document element by element. Attributes are given as a flat sequence of name,
 * value, name, value...; a null array means no attributes and a null value is written as "".
 */
public interface XmlWriter {

    /**
     * Writes the declaration naming UTF-8, so it must come before any element.
     */
    void writeHeader() throws IOException;

    void startElement(String name, String... attributes) throws IOException;

    void writeElement(String name, String... attributes) throws IOException;

    /** Ends the element last started and not yet ended. */
    void endElement() throws IOException;

    /**
     * Pushes buffered text to the target without closing it.
     */
    void flush() throws IOException;

    /** Ends the elements still open, then closes the output. */
    void close() throws IOException;
}
