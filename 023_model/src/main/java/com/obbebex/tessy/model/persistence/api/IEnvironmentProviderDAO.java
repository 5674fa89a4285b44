package com.obbebex.tessy.model.persistence.api;

/**
 * DAO representing an element that provides environment settings
 *
 */
public interface IEnvironmentProviderDAO extends IBaseDAO,
												 ISoureFileProviderDAO {
	/**
	 * @return name of the used environment file
	 */
	public String getEnvironmentName();
	
	
	/**
	 * (Re)sets the environment file name
	 * @param name
	 */
	public void setEnvironmentName(String name);
}
