package com.obbebex.ite.common.server.util.xml;

import java.io.OutputStream;

public class XmlOutputStreamWriterFactory {

    /**
     * @return a writer putting UTF-8 XML on the stream; closing the writer closes the stream
     */
    public XmlWriter createXmlWriter(final OutputStream stream) {
        // Indents and breaks lines. Output stays buffered until the writer is flushed or closed.
        return new XmlOutputStreamWriter(stream);
    }
}
