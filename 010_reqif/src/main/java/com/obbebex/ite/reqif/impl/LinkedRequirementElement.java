/*
 * Immutable value describing a referenced requirement by document name, numeric or string id, and
 * major and minor numbers; getStringId prefers the numeric id.
 */
package com.obbebex.ite.reqif.impl;

public class LinkedRequirementElement
{

    private final String documentName;

    private final Integer requirementId;

    private final String requirementStringId;

    private final Integer major;

    private final Integer minor;

    public LinkedRequirementElement(String documentName, Integer requirementId, String requirementStringId, Integer major, Integer minor)
    {
        this.documentName = documentName;
        this.requirementId = requirementId;
        this.requirementStringId = requirementStringId;
        this.major = major;
        this.minor = minor;
    }

    public String getDocumentName()
    {
        return documentName;
    }

    public Integer getRequirementId()
    {
        return requirementId;
    }

    public Integer getMajor()
    {
        return major;
    }

    public Integer getMinor()
    {
        return minor;
    }
    
    public String getRequirementStringId()
    {
        return requirementStringId;
    }

    /**
     * @return the numeric requirement id as string, or the string id if there is no numeric id
     */
    public String getStringId()
    {
        // Example: id 42 with string id "R-7" gives "42"; a null id gives "R-7"; if both are null
        // the result is null.
        if (requirementId == null)
        {
            return requirementStringId;
        }
        return requirementId.toString();
    }

}
