/*
 * Coverage figures for one coverage type: an enabled switch, a boolean result, total and reached
 * counts as longs, and a minimum coverage as an int. The type itself has no setter.
 */
package com.obbebex.tessy.model.persistence.api;

import com.obbebex.tessy.model.common.api.CoverageType;

public interface ICoverageDataDAO {

	public CoverageType getType();
	
	
	public boolean isEnabled();
	
	
	public void setEnabled(boolean enabled);
	
	
	public boolean getResult();
	
	
	public void setResult(boolean result);
	
	
	public long getTotal();
	
	
	public void setTotal(long total);
	
	
	public long getReached();
	
	
	public void setReached(long reached);
	
	
	public int getMinimumCoverage();
	
	
	public void setMinimumCoverage(int minimum_coverage);
}
