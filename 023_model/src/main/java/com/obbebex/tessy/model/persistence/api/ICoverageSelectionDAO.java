/*
 * Named selection of coverage types tied to one test type, with an id and a user-defined flag. The
 * types can be set from any collection but are read back as a set.
 */
package com.obbebex.tessy.model.persistence.api;

import com.obbebex.tessy.model.common.api.CoverageType;
import com.obbebex.tessy.model.common.api.TestType;

import java.util.Collection;
import java.util.Set;

public interface ICoverageSelectionDAO {
	
	public long getId();
	

	public boolean isUserDefined();
	
	
	public void setUserDefined(boolean user_defined);
	
	
	public String getName();
	
	
	public void setName(String name);
	
	
	public TestType getTestType();
	
	
	public void setTestType(TestType type);
	
	
	public Set<CoverageType> getCoverageTypes();
	
	
	public void setCoverageTypes(Collection<CoverageType> types);
}
