/*
 * Defines a named, persisted set of coverage types bound to one test type, and supplies NONE as a
 * shared placeholder that stands for no selection.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.tessy.model.persistence.api.ICoverageSelectionDAO;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public interface CoverageSelection
{

    /**
     * Kept distinct from ID_NONE, which in the code shown is returned only by the NONE
     * placeholder.
     */
    public long ID_UNDEFINED = 0;

    public long ID_NONE = -1;

    /**
     * Null object: every setter and both addCoverageType and removeCoverageType do nothing, so
     * NONE can be held instead of null and can never be changed. It reports the id ID_NONE, the
     * name "None", TestType.NONE, no coverage types and no persistence object.
     */
    public static final CoverageSelection NONE = new CoverageSelection()
    {

        public void setTestType(TestType testType)
        {
        }

        public void setName(String name)
        {
        }

        public void setCoverageTypes(Collection<CoverageType> coverageTypes)
        {
        }

        public void removeCoverageType(CoverageType coverageType)
        {
        }

        public boolean isUserDefined()
        {
            return false;
        }

        public TestType getTestType()
        {
            return TestType.NONE;
        }

        public String getName()
        {
            return "None";
        }

        public long getId()
        {
            return ID_NONE;
        }

        public ICoverageSelectionDAO getPersistence()
        {
            // Returns null, so code that reaches the DAO through a selection which may be NONE
            // needs a null check.
            return null;
        }

        public Set<CoverageType> getCoverageTypes()
        {
            // The set is the immutable empty set, so adding to it throws
            // UnsupportedOperationException.
            return Collections.emptySet();
        }

        public void addCoverageType(CoverageType coverageType)
        {
        }

    };

    public long getId();

    public ICoverageSelectionDAO getPersistence();

    public boolean isUserDefined();

    public String getName();

    public void setName(String name);

    public TestType getTestType();

    public void setTestType(TestType testType);

    public Set<CoverageType> getCoverageTypes();

    public void setCoverageTypes(Collection<CoverageType> coverageTypes);

    public void addCoverageType(CoverageType coverageType);

    public void removeCoverageType(CoverageType coverageType);

}
