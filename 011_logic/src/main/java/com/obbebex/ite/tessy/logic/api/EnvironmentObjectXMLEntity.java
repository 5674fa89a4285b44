package com.obbebex.ite.tessy.logic.api;

/**
 * This interface defines entity which may contain environment information.
 */

public interface EnvironmentObjectXMLEntity extends PropertyObjectXMLEntity {

    /**
     * Returns the name of this environment; the same getName() also appears on ITEObjectXMLEntity.
     */
    String getName();
}
