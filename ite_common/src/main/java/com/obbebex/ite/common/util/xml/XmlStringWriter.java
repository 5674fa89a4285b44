package com.obbebex.ite.common.util.xml;

import com.obbebex.ite.common.server.util.xml.XmlAppendableWriter;

/**
 * XmlWriter collecting the document in memory; {@link #getString()} returns what is written.
 */
public class XmlStringWriter extends XmlAppendableWriter {

    /**
     * @param indent indent nested elements by their depth
     * @param lineBreaks end each tag with a line break
     * @param closeTarget has no effect: a string needs no closing
     */
    public XmlStringWriter(final boolean indent, final boolean lineBreaks, final boolean closeTarget) {
        // Each writer gets a fresh builder, so no two writers share output.
        super(new StringBuilder(), indent, lineBreaks, closeTarget);
    }

    /**
     * Reads back that same builder through the parent, so it holds everything written up to this
     * call.
     */
    public String getString() {
        return getAppender().toString();
    }
}
