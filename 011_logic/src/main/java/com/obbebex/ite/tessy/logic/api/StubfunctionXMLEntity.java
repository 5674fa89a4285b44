package com.obbebex.ite.tessy.logic.api;

/**
 * This interface defines XML Entity to handle <code>Stubfunction</code> XML tag.
 */

public interface StubfunctionXMLEntity {

    /**
     * Returns the ID of this stub function.
     */
    long getId();

    /**
     * Returns the name of this stub function.
     */
    String getName();

    /**
     * Returns the signature of this stub function.
     */
    String getSignature();

    /**
     * Returns the source code of this stub function.
     */
    String getBody();

    /**
     * Sets the body for this stub function.
     */
    void setBody(String body);

    /**
     * Returns true if this stub function is used or false if it is unused.
     */
    boolean isUsed();

    /**
     * Sets whether this stub function is used or not.
     */
    void setUsed(boolean used);

}
