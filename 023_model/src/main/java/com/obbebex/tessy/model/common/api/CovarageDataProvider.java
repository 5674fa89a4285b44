/*
 * Defines an accessor pair for reading and replacing a CoverageData value.
 */
package com.obbebex.tessy.model.common.api;

public interface CovarageDataProvider {

    public CoverageData getCoverageData();

    public void setCoverageData(CoverageData cd);
}
