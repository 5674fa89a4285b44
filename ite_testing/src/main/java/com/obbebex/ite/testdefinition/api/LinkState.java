package com.obbebex.ite.testdefinition.api;

public enum LinkState
{
    NO_LINK, LATEST_LINK, SEMANTIC_EQUAL_LINK, SUSPICIOUS_LINK
}
