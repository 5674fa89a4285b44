package com.obbebex.ite.testdefinition.api;

/**
 * How an element is linked to a requirement.
 */
public enum LinkState
{
    NO_LINK, LATEST_LINK, SEMANTIC_EQUAL_LINK, SUSPICIOUS_LINK
}
