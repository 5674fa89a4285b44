package com.obbebex.tessy.model.persistence.api;

/**
 * DAO representing an element that can contain test objects
 *
 */
public interface ITestObjectContainerDAO extends IContainerDAO {

}
