/*
 * Manages the set of named coverage selections. Selections can be looked up by id or by name,
 * filtered by test type, created and removed. The whole set can be reset to its defaults, or
 * imported from and exported to a file.
 */
package com.obbebex.tessy.model.common.api;

import java.io.File;
import java.util.Set;

public interface CoverageConfiguration
{
    public static final String PROPERTY_NAME = "coverageConfiguration";

    public Set<CoverageSelection> getAllCoverageSelections();

    public Set<CoverageSelection> getAllCoverageSelections(TestType testType);

    public CoverageSelection findCoverageSelection(long id);

    public CoverageSelection findCoverageSelection(String name);

    public CoverageSelection createCoverageSelection(String name);

    public void removeCoverageSelection(CoverageSelection coverageSelection);

    public void restoreDefaultConfiguration();

    public void importFromFile(File file);

    public void exportToFile(File file);

}
