package com.obbebex.tessy.model.persistence.api;

/**
 * 
 * Version Information
 * 
 */
public interface IVersionDAO {

    /**
     * 
     * Returns major version
     * 
     * @return the major version
     */
    public int getMajor();

    /**
     * 
     * Returns minor version
     * 
     * @return the minor version
     */
    public int getMinor();
}
