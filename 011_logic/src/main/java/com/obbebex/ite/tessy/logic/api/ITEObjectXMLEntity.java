package com.obbebex.ite.tessy.logic.api;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This interface defines basic properties of an object.
 */

public interface ITEObjectXMLEntity extends PropertyObjectXMLEntity {

        /** This enumeration defines all possible states of an object */
        public static enum State {
            /**
             * Object was created and has not been committed yet.
             */
            NEW,
            /**
             * Object matches its stored state; ExecutionSettingsXMLEntity expects the test object
             * to be CURRENT before it is executed.
             */
            CURRENT,
            /**
             * If a file is newer than a depending file, its state is set to this value.
             */
            OUT_OF_DATE,
            /**
             * If a file is equal to a depending file but its content is not similar, its state is set to this value.
             */
            MODIFIED,
            /**
             * Object content needs to be merged with a depending file before it can be used as
             * current.
             */
            MERGE,
        /**
         * If no working file exists, meaning that the file is currently not managed by the local CM tool, its state is set to this value.
         */
        MISSING

    }

    /**
     * Get the parent object of this object or null, if there is no parent.
     */
    ITEObjectXMLEntity getParent();

    /**
     * Set the parent to this object.
     */
    void setParent(ITEObjectXMLEntity parent);

    /**
     * Returns the ID which is unique within its parents list of children,
     * if such an ID has already been assigned, a valid long value greater than 0 is returned.
     * If no such ID has been assigned, 0 is returned.
     */
    long getId();

    /**
     * Returns the State of this entity which tells how is the state of this entity
     */
    State getState();

    /**
     * Returns the StateMask of this entity which incapsulates some addition State info about the entity
     */
    long getStateMask();

    /**
     * Returns the name of this object.
     */
    String getName();

    /**
     * Sets the name of this object.
     */
    void setName(String name);

    /**
     * Returns the description of this object.
     */
    String getDescription();

    /**
     * Sets the description of this object.
     */
    void setDescription(String desc);

    /**
     * Returns the specification of this object.
     */
    String getSpecification();

    /**
     * Sets the specification of this object.
     */
    void setSpecification(String spec);

    /**
     * Returns the comment of this object.
     */
    String getComment();

    /**
     * Sets the comment of this object.
     */
    void setComment(String comment);

    /**
     * Get the environment XML Entity object for this object.
     */
    EnvironmentObjectXMLEntity getEnvironment();

    /**
     * Set the environment XML Entity object for this object.
     */
    void setEnvironment(EnvironmentObjectXMLEntity environment);

    /**
     * Commit changes of this object.
     */
    void commit();

    /**
     * next Child Id.
     */
    long nextChildId();

    /**
     * Get path for data folder.
     * @return data folder path
     */
    String getDataFolder();

    /**
     * Get path for work folder.
     * @return work folder path
     */
    String getWorkFolder();

    /**
     * Marshall this object into appropriate XML element. This XML Element should has appropriate header tag an ready for output.
     * @return the element
     */
    Element toXML(Document doc);

}
