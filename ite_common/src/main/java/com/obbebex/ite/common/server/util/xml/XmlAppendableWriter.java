/*
 * Writes XML tags straight to an Appendable and keeps a stack of started element names. That stack
 * sets the indentation depth and supplies the name of each closing tag. A tag is indented by the
 * number of elements open before it, so startElement writes its tag and only then pushes, while
 * endElement pops first so its closing tag lines up with the opening one. For example, starting a,
 * starting b, then writing c puts a at column zero, b two spaces in and c four in; ending both
 * puts each closing tag under its opening tag.
 */
package com.obbebex.ite.common.server.util.xml;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * XmlWriter on any Appendable. Text given straight to {@link #getAppender()} lands at the current
 * place in the document, unescaped.
 */
public class XmlAppendableWriter implements XmlWriter {

    private final Appendable appender;
    private final boolean indent;
    private final boolean lineBreaks;
    private final boolean closeTarget;
    /**
     * Names of the elements started and not yet ended, the latest on top; its size is the
     * indentation depth.
     */
    private final Deque<String> openElements = new ArrayDeque<String>();

    public XmlAppendableWriter(final Appendable appender) {
        // Defaults to indentation, line breaks and closing the target on close.
        this(appender, true, true, true);
    }

    /**
     * @param indent indent nested elements by their depth
     * @param lineBreaks end each tag with a line break
     * @param closeTarget close the appender (if it can be closed) on {@link #close()}
     */
    protected XmlAppendableWriter(final Appendable appender, final boolean indent, final boolean lineBreaks,
        final boolean closeTarget) {
        this.appender = appender;
        this.indent = indent;
        this.lineBreaks = lineBreaks;
        this.closeTarget = closeTarget;
    }

    public Appendable getAppender() {
        return appender;
    }

    @Override
    public void writeHeader() throws IOException {
        appender.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        lineEnd();
    }

    @Override
    public void startElement(final String name, final String... attributes) throws IOException {
        tag(name, attributes, ">");
        openElements.push(name);
    }

    @Override
    public void writeElement(final String name, final String... attributes) throws IOException {
        tag(name, attributes, "/>");
    }

    @Override
    public void endElement() throws IOException {
        // On an empty stack ArrayDeque.pop throws NoSuchElementException, so each call needs a
        // matching startElement.
        final String name = openElements.pop();
        indent();
        appender.append("</").append(name).append('>');
        lineEnd();
    }

    @Override
    public void flush() throws IOException {
        if (appender instanceof Flushable) {
            ((Flushable) appender).flush();
        }
    }

    @Override
    public void close() throws IOException {
        // Open elements are ended before the target is closed, so the document is complete before
        // the output goes away.
        while (!openElements.isEmpty()) {
            endElement();
        }
        flush();
        if (closeTarget && appender instanceof Closeable) {
            ((Closeable) appender).close();
        }
    }

    private void tag(final String name, final String[] attributes, final String end) throws IOException {
        // Checked before anything is appended, so an odd count leaves the output untouched; the
        // last name would have no value.
        if (attributes != null && attributes.length % 2 != 0) {
            throw new IllegalArgumentException("Attributes of <" + name + "> are not name/value pairs");
        }
        indent();
        appender.append('<').append(name);
        if (attributes != null) {
            for (int i = 0; i < attributes.length; i += 2) {
                appender.append(' ').append(attributes[i]).append("=\"");
                // Only values are escaped; attribute names go out as given.
                escape(attributes[i + 1]);
                appender.append('"');
            }
        }
        appender.append(end);
        lineEnd();
    }

    private void escape(final String value) throws IOException {
        // A null value gives an empty attribute, since tag still writes both quotes.
        if (value == null) {
            return;
        }
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '&': appender.append("&amp;"); break;
                case '<': appender.append("&lt;"); break;
                case '>': appender.append("&gt;"); break;
                case '"': appender.append("&quot;"); break;
                // Line breaks and tabs become character references, since an XML parser would turn
                // them into spaces inside an attribute value.
                case '\n': appender.append("&#10;"); break;
                case '\r': appender.append("&#13;"); break;
                case '\t': appender.append("&#9;"); break;
                default:
                    if (c >= 0x20 && c != 0xFFFE && c != 0xFFFF) {
                        appender.append(c);
                    } // other control characters cannot stand in XML 1.0 and are left out
            }
        }
    }

    private void indent() throws IOException {
        if (indent) {
            for (int i = 0; i < openElements.size(); i++) {
                appender.append("  ");
            }
        }
    }

    private void lineEnd() throws IOException {
        if (lineBreaks) {
            appender.append('\n');
        }
    }
}
