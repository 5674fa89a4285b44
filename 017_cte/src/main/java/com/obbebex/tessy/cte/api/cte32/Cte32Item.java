package com.obbebex.tessy.cte.api.cte32;

import java.util.Map;

/**
 * Interface to provide access to the properties of the tree node elements.
 * 
 */
public interface Cte32Item extends Comparable<Cte32Item>
{
    /**
     * Defines the constant for a tree item which is a mark in the tree.
     */
    public static byte TREE_ITEM = 0x01 << 0;
    /**
     * Defines the constant for a test item which is a part of the test specification.
     */
    public static byte TEST_ITEM = 0x01 << 1;

    /**
     * Returns the unique identifier of this tree item. This identifier is not persistent and will be changed if
     * the tree is stored.
     * 
     * @return the unique identifier of the tree item
     */
    public long getId();

    /**
     * Returns the name of this tree item.
     * 
     * @return the name of the tree item
     */
    public String getName();

    /**
     * Updates the name for this {@link Cte32Item}. After this method is executed all listeners are notified
     * about the change.
     * 
     * @param name
     *            defines the new name for this item
     */
    public void setName(String name);

    /**
     * Returns the description of this tree item which is modified via the item properties.
     * 
     * @return the description
     */
    public String getDescription();

    /**
     * Updates the description for this {@link Cte32Item}. After this method is executed all listeners are
     * notified about the change.
     * 
     * @param description
     *            defines a tree item description
     */
    public void setDescription(final String description);

    /**
     * Returns the specification of this tree item which is modified via the item properties.
     * 
     * @return the specification
     */
    public String getSpecification();

    /**
     * Updates the specification for this {@link Cte32Item}. After this method is executed all listeners are
     * notified about the change.
     * 
     * @param specification
     *            defines the specification
     */
    public void setSpecification(final String specification);

    /**
     * Returns the attributes for this tree item. The key of the map is the name of the attribute, the value is
     * its value.
     * 
     * @return the tree item attributes
     */
    public Map<String, String> getAttributes();

    /**
     * Updates the attributes for this {@link Cte32Item}. After this method is executed all listeners are
     * notified about the change.
     * 
     * @param attributes
     *            defines the attributes for this tree item as name/value pair
     */
    public void setAttributes(final Map<String, String> attributes);

}
