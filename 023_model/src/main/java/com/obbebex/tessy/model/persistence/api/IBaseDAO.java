package com.obbebex.tessy.model.persistence.api;

/**
 * <p>
 * DAO representing an abstract element.
 * </p>
 */

public interface IBaseDAO extends ICoreDAO {

	/**
	 * @return DAO id
	 */
	public long getId();
	
	
	/**
	 * The id of the matching model element, as distinct from the DAO's own id.
	 */
	public long getForeignId();
	
	
	/**
	 * @param foreignId
	 */
	public void setForeignId(long foreignId);
	
	
	/**
	 * @return DAO name
	 */
	public String getName();
	
	
	/**
	 * @param s new name
	 */
	public void setName(String s);
		
	
	/**
	 * @return DAO description
	 */
	public String getDescription();
	
	
	/**
	 * @param s new description
	 */
	public void setDescription(String s);
	
	
	/**
	 * @return DAO specification
	 */
	public String getSpecification();
	
	
	/**
	 * @param s new specification
	 */
	public void setSpecification(String s);
	
	
	/**
	 * @return DAO comment
	 */
	public String getComment();
	
	
	/**
	 * @param s new comment
	 */
	public void setComment(String s);
	
	
	/**
	 * @return DAO custom data
	 */
	public String getCustomData();
	
	
	/**
	 * Sets the free-form custom data string.
	 */
	public void setCustomData(String s);
	
	
	/**
	 * @return DAO tessy state
	 */
	public long getTessyState();
	
	
	/**
	 * Sets the tessy state value.
	 */
	public void setTessyState(long state);
	
	
	/**
	 * @return last known index in the model
	 */
	public int getIndex();
	
	
	/**
	 * @param index last known index in the model
	 */
	public void setIndex(final int index);
	
	
	/**
	 * @return parent if exists, null otherwise
	 */
	public IBaseDAO getParentDAO();
}
