/*
 * Defines six string constants: section names Directories, Test Report and Options, and entry
 * names for the default report directory, the logo image and the editor.
 */
package com.obbebex.tessy.ui.commons.helper;

public class TessyPropertyConstants {
	
	public static final String DIRECTORIES_SECTION = "Directories";
    
    public static final String REPORT_SECTION = "Test Report";
    
    public static final String OPTIONS_SECTION = "Options";
    
    public static final String DEFAULT_REPORT_DIRECTORY = "DefaultReportDirectory"; //$NON-NLS-1$

    public static final String LOGO_IMAGE= "LogoImage"; //$NON-NLS-1$
    
    public static final String EDITOR = "Editor";
    

}
