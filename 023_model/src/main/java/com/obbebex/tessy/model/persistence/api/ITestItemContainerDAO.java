package com.obbebex.tessy.model.persistence.api;

import java.util.Collection;
import java.util.List;

/**
 * DAO representing an element that can contain test items
 *
 */
public interface ITestItemContainerDAO extends ITestItemDAO {
	
	/**
	 * Keeps test items as child DAOs, and their order can be changed.
	 */
	public boolean hasTestItems();
	
	
	public Collection<ITestItemDAO> getTestItems();
	
	
	public void addTestItem(ITestItemDAO t);
	
	
	public void removeTestItem(ITestItemDAO t);
	
	
	public void removeTestItems(Collection<ITestItemDAO> items);
	
		
	/**
	 * Reorders the children.
	 * @param children List of children associated with this parent
	 */
	public void reorderChildren(List<ITestItemDAO> children);
}
