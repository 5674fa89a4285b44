package com.obbebex.ite.tessy.logic.api;

/**
 * This interface defines simple XML entity which have link to their {@link ProjectXMLEntity}.
 */

public interface ProjectObjectXMLEntity {

    /**
     * Returns the project entity for this project object.
     */
    ProjectXMLEntity getProject();
}
