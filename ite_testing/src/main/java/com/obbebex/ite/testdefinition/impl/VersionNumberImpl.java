/*
 * Immutable major.minor pair that acts as its own version meta data and combined number; it
 * orders, compares, hashes and prints version numbers, and next builds the following number.
 */
package com.obbebex.ite.testdefinition.impl;

import com.obbebex.ite.model.common.api.versioning.CombinedVersionNumber;
import com.obbebex.ite.model.common.api.versioning.VersionMetaData;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;

import java.io.Serializable;

/**
 * A version number major.minor; it is its own meta data.
 */
public final class VersionNumberImpl implements VersionNumber, VersionMetaData, CombinedVersionNumber, Serializable
{
    private static final long serialVersionUID = 1L;

    private final int major;
    private final int minor;

    public VersionNumberImpl(int major, int minor)
    {
        this.major = major;
        this.minor = minor;
    }

    public int getMajorNumber()
    {
        return major;
    }

    public int getMinorNumber()
    {
        return minor;
    }

    public VersionNumber getVersionNumber()
    {
        return this;
    }

    /** The number that follows this one: the next major version, or the next minor one. */
    public VersionNumberImpl next(boolean majorStep)
    {
        // A major step resets the minor number to zero: from 1.3, true gives 2.0 and false gives
        // 1.4.
        return majorStep ? new VersionNumberImpl(major + 1, 0) : new VersionNumberImpl(major, minor + 1);
    }

    public int compareTo(VersionNumber other)
    {
        // The major number decides first and the minor number only breaks ties, so 1.10 sorts
        // after 1.9.
        int result = Integer.compare(major, other.getMajorNumber());
        return result != 0 ? result : Integer.compare(minor, other.getMinorNumber());
    }

    @Override
    public boolean equals(Object other)
    {
        // Equal to any VersionNumber with the same two numbers, whatever its class, which keeps
        // equals in line with compareTo.
        return other instanceof VersionNumber && compareTo((VersionNumber)other) == 0;
    }

    @Override
    public int hashCode()
    {
        // For example, 1.2 hashes to 1 * 31 + 2 = 33.
        return major * 31 + minor;
    }

    @Override
    public String toString()
    {
        return major + "." + minor;
    }
}
