/*
 * Lets an object expose and replace its assigned coverage selection.
 */
package com.obbebex.tessy.model.common.api;

public interface CoverageSelectionProvider
{

    public CoverageSelection getCoverageSelection();

    public void setCoverageSelection(CoverageSelection coverageSelection);

}
