package com.obbebex.ite.tessy.logic.api;

import java.util.List;

/**
 * This interface define entity which may contains {@link ITEObjectXMLEntity}
 */
public interface ITEObjectContainerXMLEntity {

    /**
     * Returns a list of the child elements for this object.
     * This list may be empty (if no children exist).
     */
    List<? extends ITEObjectXMLEntity> getChildren();

    /**
     * Deletes the child with the specified name, if it exists.
     * @param name name of the child
     */
    public void remove(String name);

    /**
     * Checks if there is a child with specified name.
     * @param name name of the child
     * @return true if a child with specified name exists.
     */
    public boolean contains(String name);


    /**
     *  Adds the new child to internal list of children.
     * Throws exceptions if there is already a child with same name as new child or
     * if object id of new child is already set and is not unique or
     * if object id of child is set to 0 and generating of new IDs is not possible or
     * if input parameter is null
     */
    <T extends ITEObjectXMLEntity> T add(T elem);


    /**
     * Gets the child with the specified name.
     * @param name name of the child
     * @return the element or null if none was found
     */
    <T extends ITEObjectXMLEntity> T get(String name);

    /**
     * Gets the child with the specified ID.
     * @param id of the Object
     * @return the element or null if none was found
     */
    <T extends ITEObjectXMLEntity> T get(long id);

}
