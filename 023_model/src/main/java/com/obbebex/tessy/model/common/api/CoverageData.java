/*
 * Holds one coverage type's measurement: an enabled flag, total and reached counts that are either
 * set or accumulated, an optional minimum percentage, and a pass or fail result that is either set
 * directly or calculated. Reached coverage is available as a number or as a formatted string.
 */
package com.obbebex.tessy.model.common.api;

public interface CoverageData extends Cloneable
{
    public CoverageType getType();

    public boolean isEnabled();

    public void setEnabled(boolean enabled);

    public boolean hasData();

    public void setData(long total, long reached);

    public void addData(long total, long reached);

    public void reset();

    public boolean hasResult();

    public boolean getResult();

    public void setResult(boolean result);

    public void calculateResult();

    public long getTotal();

    public long getReached();

    public long getUnreached();

    public boolean hasMinimumCoverage();

    public int getMinimumCoverage();

    public void setMinimumCoverage(int minimum);

    public double getReachedCoverage();

    public String getReachedCoverage(int minFractionDigits, boolean withPercent);

    public CoverageData clone();
}
