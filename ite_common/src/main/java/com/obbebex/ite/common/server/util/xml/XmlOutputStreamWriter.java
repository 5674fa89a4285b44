/*
 * Writes the XML as UTF-8, the encoding that writeHeader declares, through an OutputStreamWriter
 * that the base class flushes and, when asked, closes together with the stream.
 */
package com.obbebex.ite.common.server.util.xml;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * XmlWriter writing UTF-8 to an output stream, which {@link #close()} closes.
 */
public class XmlOutputStreamWriter extends XmlAppendableWriter {

    public XmlOutputStreamWriter(final OutputStream stream) {
        super(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
    }

    protected XmlOutputStreamWriter(final OutputStream stream, final boolean indent, final boolean lineBreaks,
        final boolean closeStream) {
        super(new OutputStreamWriter(stream, StandardCharsets.UTF_8), indent, lineBreaks, closeStream);
    }
}
