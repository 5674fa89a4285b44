package com.obbebex.ite.requirement.api;

/**
 * Helpers for requirements.
 */
public final class RequirementHelper
{
    private RequirementHelper()
    {
    }

    /**
     * The id a requirement is shown and exported with: its string identifier when it was imported
     * with one (such as "REQ-12"), else its number.
     */
    public static String getRequirementId(Requirement requirement)
    {
        String identifier = requirement.getStringIdentifier();
        // An empty string identifier is still returned as is; only null falls back to the number.
        // For example, number 7 with no identifier gives "7".
        return identifier != null ? identifier : Integer.toString(requirement.getRequirementId());
    }
}
