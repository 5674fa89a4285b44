/*
 * Lets an object describe itself as an XMLWriter.Node tree for writing.
 */
package com.obbebex.ee.util;

public interface XMLWritable {
	XMLWriter.Node toXML();
}
