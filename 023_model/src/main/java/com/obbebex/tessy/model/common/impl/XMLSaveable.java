package com.obbebex.tessy.model.common.impl;

import com.obbebex.ite.common.server.util.xml.XmlWriter;

import java.io.File;
import java.io.IOException;

/**
 * Objects that can be written as XML, either to their own file, to a named file, or into an
 * existing writer.
 */
public interface XMLSaveable {
	
	/**
	 * rewrites this object
	 */
	public void save();
	
	/**
	 * writes this object to an xml file with the specified filename
	 * 
	 * @param fileName
	 */
	public void save(String fileName);

	/**
	 * writes this object to an xml file
	 * 
	 * @param file
	 */
	public void save(File file);
	
	/**
	 * Writes this object into an already open writer without creating a file.
	 */
	public void write(XmlWriter writer) throws IOException;
}
