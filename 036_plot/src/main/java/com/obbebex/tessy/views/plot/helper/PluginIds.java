/*
 * Holds the string identifiers of the plot view, the plot print view, the document tree view and
 * the test item view as shared constants.
 */
package com.obbebex.tessy.views.plot.helper;

public class PluginIds {

	public static final String PLOT_VIEW = "com.obbebex.tessy.views.plot.PlotView"; //$NON-NLS-1$
	public static final String PLOT_PRINT_VIEW = "com.obbebex.tessy.views.plot.PlotPrintView"; //$NON-NLS-1$
	public static final String DOCUMENT_TREE_VIEW = "com.obbebex.tessy.views.DocumentTreeView"; //$NON-NLS-1$
	public static final String TESTITEM_TREE_VIEW = "com.obbebex.tessy.views.TestItemView"; //$NON-NLS-1$
	
	
}
