package com.obbebex.tessy.model.persistence.api;

import com.obbebex.tessy.model.common.api.TestItemType;

import java.util.Set;

/**
 * DAO representing an abstract test item, all possible test element types
 * derive from this class.<br/>
 * The test item types are: case, group, step and scenario.<br/>
 * 
 */
public interface ITestItemDAO extends IBaseDAO {
	
	/**
	 * The type is a set, so one item can carry several test item types.
	 */
	public Set<TestItemType> getType();
	
	
	public void setType(Set<TestItemType> item_types);
	
	
	public ITestObjectDAO getTestObjectDAO();
	
	
	/**
	 * The parent test item container, if there is one.
	 */
	public ITestItemContainerDAO getParentTestItemDAO();
	
	
	public void setParentTestItemDAO(ITestItemContainerDAO container);
	
}
