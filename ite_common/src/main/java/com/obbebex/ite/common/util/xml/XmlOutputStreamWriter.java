package com.obbebex.ite.common.util.xml;

import java.io.OutputStream;

/**
 * The stream XmlWriter with its layout chosen by the caller.
 */
public class XmlOutputStreamWriter extends com.obbebex.ite.common.server.util.xml.XmlOutputStreamWriter {

    /** Indented, one tag a line; {@link #close()} closes the stream. */
    public XmlOutputStreamWriter(final OutputStream stream) {
        // The default layout: indented, one tag a line, and the stream closed by close().
        super(stream);
    }

    /**
     * @param indent indent nested elements by their depth
     * @param lineBreaks end each tag with a line break
     * @param closeStream close the stream on {@link #close()}
     */
    public XmlOutputStreamWriter(final OutputStream stream, final boolean indent, final boolean lineBreaks,
        final boolean closeStream) {
        // The three choices are passed on unchanged and in the same order; this class adds no
        // behaviour of its own.
        super(stream, indent, lineBreaks, closeStream);
    }
}
