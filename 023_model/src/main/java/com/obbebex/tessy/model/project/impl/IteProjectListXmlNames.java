package com.obbebex.tessy.model.project.impl;

/**
 * XML names in ITE project list files.
 * 
 */
final class IteProjectListXmlNames
    {
    /**
     * The root element of an ITE project list, which holds zero or more project elements.
     */
    public static final String TAG_PROJECTS = "projects"; //$NON-NLS-1$
    public static final String TAG_PROJECT = "project"; //$NON-NLS-1$

    /**
     * The location attribute of each project entry; lookups compare it ignoring case.
     */
    public static final String ATTR_LOCATION = "location"; //$NON-NLS-1$
    public static final String ATTR_NAME = "name"; //$NON-NLS-1$
    public static final String ATTR_DESCRIPTION = "description"; //$NON-NLS-1$

    }
