/*
 * String constants naming workbench parts: perspective, view, context and command IDs, plus
 * drag-and-drop identifiers and three underscore-style keys. The class holds only public static
 * final fields and no behavior. The platform looks parts up by exact string, so a changed value
 * here must match the ID the part is registered under, or the lookup fails to find it.
 */
package com.obbebex.tessy.application.helper;

import org.eclipse.ui.IPageLayout;

/**
 * Central holder for all string-IDs
 */
public class GlobalPluginIds {
  // Perspectives
  public static final String OVERVIEW_PERSPECTIVE_ID = "com.obbebex.tessy.perspective.overview";
  /**
   * Each perspective ID is one shared dotted prefix plus a lowercase suffix; a perspective's own
   * view IDs extend it, e.g. TESSY_TIE_VIEW is TIE_PERSPECTIVE_ID followed by .TIEView.
   */
  public static final String TIE_PERSPECTIVE_ID      = "com.obbebex.tessy.perspective.tie";
  public static final String TDE_PERSPECTIVE_ID      = "com.obbebex.tessy.perspective.tde";
  public static final String CTE_PERSPECTIVE_ID      = "com.obbebex.tessy.perspective.cte";
  public static final String SCE_PERSPECTIVE_ID      = "com.obbebex.tessy.perspective.sce";
  public static final String CV_PERSPECTIVE_ID       = "com.obbebex.tessy.perspective.cv";
  public static final String REPORT_PERSPECTIVE_ID   = "com.obbebex.tessy.perspective.report";
  public static final String UCE_PERSPECTIVE_ID      = "com.obbebex.tessy.perspective.uce";
  public static final String IDA_PERSPECTIVE_ID      = "com.obbebex.tessy.perspective.ida";
  public static final String SCRIPT_PERSPECTIVE_ID   = "com.obbebex.tessy.perspective.script";
  public static final String SUPPORT_PERSPECTIVE_ID  = "com.obbebex.tessy.perspective.support";
  
  // shared Views
  public static final String DOCUMENT_TREE_VIEW      = "com.obbebex.tessy.views.DocumentTreeView";
  /**
   * Unlike the perspective-specific views further down, these IDs sit directly under the views
   * segment.
   */
  public static final String TESTITEM_TREE_VIEW      = "com.obbebex.tessy.views.TestItemView";
  public static final String TESTRESULT_VIEW		 = "com.obbebex.tessy.views.TestResultView";
  public static final String ATTRIBUTES_VIEW         = "com.obbebex.tessy.views.AttributesView";
  // Specific Views
  public static final String LINKED_RQMT_VIEW        = "com.obbebex.tessy.perspective.overview.LinkedRQMTView";
  /**
   * TESSY_IDA_VIEW is IDA_PERSPECTIVE_ID plus .CompareView, and TESSY_IDA_PLACEHOLDER is that same
   * ID with Placeholder appended, so renaming the view means editing both.
   */
  public static final String TESSY_TIE_VIEW          = "com.obbebex.tessy.perspective.tie.TIEView";
  public static final String TESSY_TDE_VIEW          = "com.obbebex.tessy.perspective.tde.TestdataView";
  public static final String TESSY_IDA_VIEW          = "com.obbebex.tessy.perspective.ida.CompareView";
  public static final String TESSY_IDA_PLACEHOLDER   = "com.obbebex.tessy.perspective.ida.CompareViewPlaceholder";
  public static final String TESSY_CTE_VIEW          = "com.obbebex.tessy.perspective.cte.ClassificationTreeView"; 
  /**
   * Taken from IPageLayout.ID_PROP_SHEET, the platform's standard property sheet view, rather than
   * a local literal.
   */
  public static final String PROPERTIES_VIEW 		 = IPageLayout.ID_PROP_SHEET; 
  
  
  /**
   * Holds the same literal as TESSY_TDE_VIEW, so both constants name one view only while the two
   * strings agree.
   */
  public static final String TESTDATA_VIEW           = "com.obbebex.tessy.perspective.tde.TestdataView"; 
  public static final String PROLOG_EPILOG_VIEW      = "com.obbebex.tessy.views.usercode.PrologEpilogView"; 
  public static final String STUBFUNCTIONS_VIEW      = "com.obbebex.tessy.views.stubfunctions.StubfunctionsView"; 
  public static final String DECLARATIONS_VIEW       = "com.obbebex.tessy.views.declarations.DeclarationsView"; 
  public static final String CALLTRACE_VIEW          = "com.obbebex.tessy.views.calltrace.CalltraceView"; 
  public static final String PLOT_VIEW               = "com.obbebex.tessy.views.PlotView"; 
  public static final String PLOT_PRINT_VIEW		 = "com.obbebex.tessy.views.PlotPrintView"; 
  public static final String RQMT_COVERAGE_VIEW	     = "com.obbebex.tessy.views.RequirementsCoverageView"; 
  public static final String USERCODE_OUTLINE_VIEW	 = "com.obbebex.tessy.views.UsercodeOutlineView";
  public static final String TESTDEFINITION_VIEW     = "com.obbebex.tessy.perspective.tde.TestDefinitionView"; 
  
   /**
    * Nested one level deeper than the other perspective views, under the support perspective's
    * views segment.
    */
   public static final String SUPPORT_FILESYSTEM_VIEW= "com.obbebex.tessy.perspective.support.views.FilesystemView";

  public static final String EVALMACRO_VIEW   		= "com.obbebex.tessy.views.EvaluationMacroView"; 
  public static final String SUSPICIOUS_VIEW   		= "com.obbebex.tessy.views.SuspiciousView"; 
  public static final String PROBLEMS_VIEW          = "com.obbebex.tessy.views.ProblemsView"; 
  // Context of Views
  public static final String ATTRIBUTES_VIEW_CONTEXT = "com.obbebex.tessy.views.attributes.context";
  /**
   * Context IDs follow views.<name>.context with a short lowercase name, e.g. cte for the
   * classification tree view.
   */
  public static final String DOCUMENT_TREE_VIEW_CONTEXT  = "com.obbebex.tessy.views.documenttree.context";
  public static final String TESTITEM_TREE_VIEW_CONTEXT  = "com.obbebex.tessy.views.testitem.context";
  public static final String TESSY_CTE_VIEW_CONTEXT      = "com.obbebex.tessy.views.cte.context";
  
  
  // comnmands for Views
  public static final String ADD_DOCUMENT			  = "com.obbebex.tessy.views.documenttree.AddDocument";
  /**
   * Command IDs are a view segment plus a command name; documenttree commands are listed first,
   * then testitem ones.
   */
  public static final String ADD_FOLDER			      = "com.obbebex.tessy.views.documenttree.AddFolder";
  public static final String ADD_MODULE			      = "com.obbebex.tessy.views.documenttree.AddModule";
  public static final String ADD_TESTOBJECT	      = "com.obbebex.tessy.views.documenttree.AddTestObject";
  public static final String ADD_TESTRUN 	          = "com.obbebex.tessy.views.documenttree.AddTestRun";	
  /**
   * Ends in testitem.AddFolder while ADD_FOLDER ends in documenttree.AddFolder, so only the view
   * segment tells these two apart.
   */
  public static final String ADD_TESTITEM_GROUP	      = "com.obbebex.tessy.views.testitem.AddFolder";
  public static final String ADD_TESTCASE 	          = "com.obbebex.tessy.views.testitem.AddTestCase";	
  public static final String ADD_TESTSTEP 	          = "com.obbebex.tessy.views.testitem.AddTestStep";	
  public static final String ADD_TESTCASES 	          = "com.obbebex.tessy.views.testitem.AddTestCases";	
  public static final String ADD_TESTSTEPS 	          = "com.obbebex.tessy.views.testitem.AddTestSteps";	
  public static final String SET_PARTITIONING         = "com.obbebex.tessy.views.testitem.SetPartitioning";	
  
  // drag and drop properties
  public static final String DND_REQUIREMENT_IDENTIFIER 	= "RQMT_DRAG_ID";
  public static final String DND_MODULE_IDENTIFIER 			= "MODULE_DRAG_ID";
  public static final String DND_TESTOBJECT_IDENTIFIER	    = "TESTOBJECT_DRAG_ID";
  /**
   * Drag-and-drop identifiers are bare uppercase strings; this one's value is
   * REFERENCE_ITEM_DRAG_ID rather than a test-case name, so searching for the constant's name
   * won't find the literal.
   */
  public static final String DND_TESTCASE_IDENTIFIER 	    = "REFERENCE_ITEM_DRAG_ID";


  /**
   * These three keys use a lowercase underscore form instead of the dotted ID style used above.
   */
  public static final String TESSY_IMPORT_PROJECT_PDBX = "tessy_importProjectPdbx";
  public static final String TESSY_LAST_PROJECT_NAME   = "tessy_lastProjectName";
  public static final String TESSY_DO_PROCESS_ARGUMENTS = "tessy_doProcessArguments";
}
