package com.obbebex.tessy.model.project.impl;

/**
 * XML names in lists of TESSY project files.
 * 
 */
final class TessyProjectListXmlNames
    {
    public static final String TAG_PROJECTS = "projects"; //$NON-NLS-1$
    public static final String TAG_PROJECT = "project"; //$NON-NLS-1$

    /**
     * Holds the absolute path of a TESSY project file.
     */
    public static final String ATTR_FILE = "file"; //$NON-NLS-1$
    }
