/*
 * Contract for model objects that write themselves through an XmlWriter and pass I/O failures on
 * to the caller.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.ite.common.server.util.xml.XmlWriter;

import java.io.IOException;

public interface XmlWriteable {

    public void write(XmlWriter writer) throws IOException;

}
