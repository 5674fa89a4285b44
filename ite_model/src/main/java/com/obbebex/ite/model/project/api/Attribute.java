package com.obbebex.ite.model.project.api;

import com.obbebex.ite.model.common.api.exception.MissingRightException;

/**
 * A named value stored with a project.
 */
public interface Attribute {

	/**
	 * Value types of a project attribute.
	 */
	enum Type {
		/**
		 * The only type; LocalProject stores every attribute as text.
		 */
		STRING
	}

	String getName();

	String getValueAsString();

	void setValue(String value) throws MissingRightException;

	void delete() throws MissingRightException;
}
