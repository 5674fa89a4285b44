package com.obbebex.tessy.model.persistence.api;

/**
 * DAO representing an element for which attributes can be inherited 
 * from its parent. 
 *
 */
public interface IHierarchicalAttributeDAO extends IHierarchicalDAO,
												   IAttributeProviderDAO {
}
