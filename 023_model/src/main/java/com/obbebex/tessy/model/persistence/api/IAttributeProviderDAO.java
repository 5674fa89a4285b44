/*
 * Attributes can be added as existing attribute DAOs or as Attribute model objects, and removed by
 * name, singly or as a set. They can be updated in place and read back either as DAOs or as a list
 * of model attributes. A timestamp is also exposed.
 */
package com.obbebex.tessy.model.persistence.api;

import com.obbebex.tessy.model.attributes.Attribute;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * DAO representing an element that can store attributes
 *
 */
public interface IAttributeProviderDAO {
	
	public long getTimestamp();
	
	
	public void addAttribute(IAttributeDAO dao);
	
	
	public void addAttribute(Attribute<?> attribute);
		
	
	public void removeAttribute(String name);
	
	
	public void removeAttributes(Set<String> names);
	
	
	public void updateAttribute(Attribute<?> attribute);	
	
	
	public Collection<IAttributeDAO> getAttributes();
	
	
	public List<Attribute<?>> getAttributeList();	
}
