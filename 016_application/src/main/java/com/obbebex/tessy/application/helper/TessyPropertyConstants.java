/*
 * Section and key name strings for properties: three section names, plus keys for the default
 * report directory, logo image and editor.
 */
package com.obbebex.tessy.application.helper;

public class TessyPropertyConstants {
    
    public static final String DIRECTORIES_SECTION = "Directories";
    public static final String REPORT_SECTION = "Test Report";
    public static final String OPTIONS_SECTION = "Options";
    
    public static final String DEFAULT_REPORT_DIRECTORY = "DefaultReportDirectory";
    public static final String LOGO_IMAGE = "LogoImage";
    public static final String EDITOR = "Editor";
    
}
