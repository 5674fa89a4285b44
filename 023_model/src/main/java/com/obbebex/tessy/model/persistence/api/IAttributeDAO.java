/*
 * Stored attribute record with a fixed name and type, whose flags and string value can both be
 * replaced.
 */
package com.obbebex.tessy.model.persistence.api;

import com.obbebex.tessy.model.attributes.Attribute;

import java.util.Set;

public interface IAttributeDAO {
	String getName();
	
	
	Attribute.Type getType();

	
	Set<Attribute.Flag> getFlags();
	
	
	void setFlags(Set<Attribute.Flag> flags);
	
	
	String getValue();

	
	void setValue(String s);	
}
