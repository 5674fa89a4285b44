/*
 * Value kinds a field or target can carry; AttributeMappingImpl stores ENUM and XHTML as string
 * attributes.
 */
package com.obbebex.ite.reqif.api;

public enum MappingType {
	STRING, INTEGER, ENUM, BOOLEAN, REAL, DATE, XHTML;
}
