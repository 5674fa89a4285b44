package com.obbebex.ite.tessy.logic.api;

import java.util.List;

/**
 * This interface defines entity which contain properties.
 */

public interface PropertyObjectXMLEntity {

    /**
     * Returns a list of all properties, so that each of them should only appear once.
     * If possible then the properties are sorted by name.<br/>
     * This list may be empty (if no properties exist) but not null.
     */
    List<PropertyXMLEntity> getProperties();

    /**
     * Returns the value of the property with the given name.
     */
    String getValue(String name);


    /**
     * Defines new value or existing property OR creates new property with value and returns old value if property existed.
     * @param name of the property
     * @param value of the property
     * @return old value of property or null otherwise
     */
    String putValue(String name, String value);

    /**
     * Gets the property with the given name.
     * Returns the property or null if the property is not available.
     */
    PropertyXMLEntity getProperty(String name);

    /**
     * Removes the property with the given name.<br/>
     * Default implementation checks parent for the property;
     * if there is property in parent with this name than marks removed property as overwritten property in place
     */
    PropertyXMLEntity removeProperty(String name);



    /**
     * Creates property if not already exists else overwrites property values.<br/>
     * New property gets same environment as source environment plus the value from property from Parent.<br/>
     * If there is a property value in parent, the 'overwritten' bit is set.<br/>
     * Does nothing if property is inherited from the parent
     */
    PropertyXMLEntity putProperty(PropertyXMLEntity property);

    /**
     * Removes the property. But removeProperty takes in mind parent properties and will mark object property as overwritten if parent has same property.
     * On the contrary method removeProperty() always removes only property in place.
     */
    PropertyXMLEntity removeProperty(PropertyXMLEntity property);



}
