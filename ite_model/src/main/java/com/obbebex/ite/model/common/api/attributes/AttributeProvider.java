package com.obbebex.ite.model.common.api.attributes;

import java.util.Iterator;
import java.util.List;

/**
 * A model element that holds attributes.
 */
public interface AttributeProvider {

	Attribute createAttribute(AttributeType type, String name);

	/**
	 * Returns the attribute, or null when there is none of that name.
	 */
	Attribute getAttribute(String name);

	Iterator<? extends Attribute> getAttributeIterator();

	List<? extends Attribute> getAttributeList();

	List<? extends Attribute> getOwnAttributeList();

	/**
	 * Looks up by the same name as getAttribute.
	 */
	Object getAttributeValue(String name);

	Object setAttributeValue(String name, Object value);

	/**
	 * Takes the name used by getAttribute; afterwards the attribute is no longer found there.
	 */
	void removeAttribute(String name);
}
