/*
 * Holds the element and attribute names shared by TessyProjectFileReader and
 * TessyProjectFileWriter. Changing a value changes the file format in both directions, so files
 * written with the old name would no longer be read.
 */
package com.obbebex.tessy.model.project.impl;

/**
 * XML names in TESSY project files.
 * 
 */
final class TessyProjectFileXmlNames
    {
    public static final String TAG_PROJECT = "project"; //$NON-NLS-1$

    public static final String ATTR_BACKUP = "backup"; //$NON-NLS-1$
    public static final String ATTR_CONFIGURATION = "configuration"; //$NON-NLS-1$
    public static final String ATTR_DATABASE = "database"; //$NON-NLS-1$
    public static final String ATTR_DESCRIPTION = "description"; //$NON-NLS-1$
    /**
     * Read with Boolean.valueOf and written with String.valueOf, so the value is "true" or
     * "false".
     */
    public static final String ATTR_ENABLE_SOURCE_ROOT = "enableSourceRoot"; //$NON-NLS-1$
    public static final String ATTR_IDENTIFIER = "identifier"; //$NON-NLS-1$
    public static final String ATTR_IS_TEMPLATE = "isTemplate"; //$NON-NLS-1$
    public static final String ATTR_LOCATION = "location"; //$NON-NLS-1$
    public static final String ATTR_NAME = "name"; //$NON-NLS-1$
    public static final String ATTR_PROJECT_VERSION = "projectVersion"; //$NON-NLS-1$
    public static final String ATTR_SOURCE_ROOT = "sourceRoot"; //$NON-NLS-1$
    public static final String ATTR_TESSY_VERSION = "tessyVersion"; //$NON-NLS-1$
    }
