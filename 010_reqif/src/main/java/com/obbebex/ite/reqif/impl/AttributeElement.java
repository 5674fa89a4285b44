/*
 * Holds one attribute built from string inputs: a name, a description, a type parsed by constant
 * name, a value kept as the given string, and optional flags decoded from a numeric string. Name,
 * description and type are readable only within the package.
 */
package com.obbebex.ite.reqif.impl;

import com.obbebex.ite.model.common.api.attributes.AttributeFlag;
import com.obbebex.ite.model.common.api.attributes.AttributeType;

import java.util.Set;

public class AttributeElement {
	private String name;
	private String description;
	private AttributeType type;
	private Object value;
	private Set<AttributeFlag> flags;

	public AttributeElement(String name, String description, String type, String value, String flags) {
		this.name = name;
		this.description = description;
		// The type must match an AttributeType constant name exactly; any other string makes
		// valueOf throw IllegalArgumentException.
		this.type = AttributeType.valueOf(type);
		// The value is stored as the raw String even though the field is typed Object, so callers
		// get a String back.
		this.value = value;
		// Without a flags string the flags stay null rather than empty. A flags string that is not
		// a valid long makes Long.valueOf throw NumberFormatException.
		if (flags != null) {
			this.flags = AttributeFlag.parseFlags(Long.valueOf(flags));
		}
	}

	protected String getName() {
		return name;
	}

	protected String getDescription() {
		return description;
	}

	protected AttributeType getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	public Set<AttributeFlag> getFlags() {
		return flags;
	}

}
