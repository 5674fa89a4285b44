/*
 * Collects string identifiers for perspectives, views, view context ids, commands and
 * drag-and-drop transfers as public constants, with no behavior of its own. It extends a base
 * class of the same simple name, so the base class's constants can also be reached through this
 * type. Each value only works if it equals the id under which the matching perspective, view,
 * context or command is declared, so changing a value here without changing that declaration
 * breaks every lookup that uses it.
 */
package com.obbebex.tessy.ui.commons.helper;

public class GlobalPluginIds extends com.obbebex.ite.ui.views.helper.GlobalPluginIds {
	
	 /**
	  * Id of the overview perspective; the perspective ids below share the same prefix, with one
	  * final segment per perspective.
	  */
	 public static final String OVERVIEW_PERSPECTIVE_ID = "com.obbebex.tessy.perspective.overview";

	 public static final String TIE_PERSPECTIVE_ID = "com.obbebex.tessy.perspective.tie";
	 public static final String TDE_PERSPECTIVE_ID = "com.obbebex.tessy.perspective.tde";
	 public static final String CTE_PERSPECTIVE_ID = "com.obbebex.tessy.perspective.cte";
	 public static final String SCE_PERSPECTIVE_ID = "com.obbebex.tessy.perspective.sce";
	 public static final String CV_PERSPECTIVE_ID = "com.obbebex.tessy.perspective.cv";
	 
	 public static final String REPORT_PERSPECTIVE_ID = "com.obbebex.tessy.perspective.report";
	 
	 public static final String UCE_PERSPECTIVE_ID = "com.obbebex.tessy.perspective.uce";
	 public static final String IDA_PERSPECTIVE_ID = "com.obbebex.tessy.perspective.ida";
	 
	 public static final String SCRIPT_PERSPECTIVE_ID = "com.obbebex.tessy.perspective.script";
	 public static final String SUPPORT_PERSPECTIVE_ID = "com.obbebex.tessy.perspective.support";
	 /**
	  * Perspective id of the Eclipse C/C++ tooling, outside this namespace, so its value must stay
	  * exactly as that plugin declares it.
	  */
	 public static final String CDT_PERSPECTIVE_ID = "org.eclipse.cdt.ui.CPerspective";
	 
	 /**
	  * Ids under the plain views namespace rather than under a perspective namespace.
	  */
	 public static final String DOCUMENT_TREE_VIEW = "com.obbebex.tessy.views.DocumentTreeView";
	 public static final String TESTITEM_TREE_VIEW = "com.obbebex.tessy.views.TestItemView";
	 public static final String TESTRESULT_VIEW = "com.obbebex.tessy.views.TestResultView";
	 public static final String ATTRIBUTES_VIEW = "com.obbebex.tessy.views.AttributesView";
	 
	 /**
	  * This view id is nested under the overview perspective's namespace, not the views namespace.
	  */
	 public final static String LINKED_RQMT_VIEW = "com.obbebex.tessy.perspective.overview.LinkedRQMTView";
	 
	 public final static String TESSY_TIE_VIEW = "com.obbebex.tessy.perspective.tie.TIEView";
	 
	 public final static String TESSY_TDE_VIEW = "com.obbebex.tessy.perspective.tde.TestdataView";
	 public final static String TESSY_IDA_VIEW = "com.obbebex.tessy.perspective.ida.CompareView";
	 /**
	  * Differs from TESSY_IDA_VIEW only by its suffix, so the two are separate ids.
	  */
	 public final static String TESSY_IDA_PLACEHOLDER = "com.obbebex.tessy.perspective.ida.CompareViewPlaceholder";
	 public final static String TESSY_CTE_VIEW = "com.obbebex.tessy.perspective.cte.ClassificationTreeView";
	 /**
	  * Id of the standard Eclipse properties view, defined by the platform rather than by this
	  * code.
	  */
	 public final static String PROPERTIES_VIEW =  "org.eclipse.ui.views.PropertySheet";
	 /**
	  * Holds the same string as TESSY_TDE_VIEW, so both names refer to one view id; changing one
	  * value does not change the other.
	  */
	 public final static String TESTDATA_VIEW = "com.obbebex.tessy.perspective.tde.TestdataView";	 
	 public final static String PROLOG_EPILOG_VIEW = "com.obbebex.tessy.views.usercode.PrologEpilogView";
	 public final static String STUBFUNCTIONS_VIEW = "com.obbebex.tessy.views.stubfunctions.StubfunctionsView";
	 public final static String DECLARATIONS_VIEW = "com.obbebex.tessy.views.declarations.DeclarationsView";
	 public final static String CALLTRACE_VIEW = "com.obbebex.tessy.views.calltrace.CalltraceView";
	 public final static String PLOT_VIEW = "com.obbebex.tessy.views.PlotView";
	 public final static String PLOT_PRINT_VIEW = "com.obbebex.tessy.views.PlotPrintView";
	 public final static String RQMT_COVERAGE_VIEW = "com.obbebex.tessy.views.RequirementsCoverageView";
	 public final static String USERCODE_OUTLINE_VIEW = "com.obbebex.tessy.views.UsercodeOutlineView";
	 public final static String TESTDEFINITION_VIEW = "com.obbebex.tessy.perspective.tde.TestDefinitionView";
	 public final static String SUPPORT_FILESYSTEM_VIEW = "com.obbebex.tessy.perspective.support.views.FilesystemView";
	 public final static String EVALMACRO_VIEW = "com.obbebex.tessy.views.EvaluationMacroView";
	 /**
	  * This id sits outside the com.obbebex.tessy namespace, so it must match the id registered
	  * by that other plugin.
	  */
	 public final static String SUSPICIOUS_VIEW = "com.obbebex.ui.views.SuspiciousView";
	 
	
	 
	 public static final String PROBLEMS_VIEW = "com.obbebex.tessy.views.ProblemsView";
	 
	 /**
	  * Context ids tied to individual views; they are separate strings from the view ids
	  * themselves.
	  */
	 public static final String ATTRIBUTES_VIEW_CONTEXT = "com.obbebex.tessy.views.attributes.context";
	 public static final String DOCUMENT_TREE_VIEW_CONTEXT = "com.obbebex.tessy.views.documenttree.context";
	 public static final String TESTITEM_TREE_VIEW_CONTEXT = "com.obbebex.tessy.views.testitem.context";
	 
	 public static final String TESSY_CTE_VIEW_CONTEXT = "com.obbebex.tessy.views.cte.context";
	 
	 
	 /**
	  * Command ids for creating elements in the document tree view.
	  */
	 public static final String ADD_DOCUMENT = "com.obbebex.tessy.views.documenttree.AddDocument";
	 public static final String ADD_FOLDER = "com.obbebex.tessy.views.documenttree.AddFolder";
	 public static final String ADD_MODULE = "com.obbebex.tessy.views.documenttree.AddModule";
	 public static final String ADD_TESTOBJECT = "com.obbebex.tessy.views.documenttree.AddTestObject";
	 public static final String ADD_TESTRUN = "com.obbebex.tessy.views.documenttree.AddTestRun";
	 
	 /**
	  * Command ids for the test item view; ADD_TESTITEM_GROUP ends in AddFolder but lives under
	  * the testitem namespace, so it differs from ADD_FOLDER.
	  */
	 public static final String ADD_TESTITEM_GROUP = "com.obbebex.tessy.views.testitem.AddFolder";
	 public static final String ADD_TESTCASE = "com.obbebex.tessy.views.testitem.AddTestCase";
	 public static final String ADD_TESTSTEP = "com.obbebex.tessy.views.testitem.AddTestStep";
	 public static final String ADD_TESTCASES = "com.obbebex.tessy.views.testitem.AddTestCases";
	 public static final String ADD_TESTSTEPS = "com.obbebex.tessy.views.testitem.AddTestSteps";
	 public static final String SET_PARTITIONING = "com.obbebex.tessy.views.testitem.SetPartitioning";
	 
	 
	 
	 /** The drag and drop identifiers */
	 public static final String DND_REQUIREMENT_IDENTIFIER = "RQMT_DRAG_ID";
	 /**
	  * Plain-string transfer ids without a namespace prefix; DND_TESTCASE_IDENTIFIER holds
	  * REFERENCE_ITEM_DRAG_ID, so drag sources and drop targets have to agree on that exact value.
	  */
	 public static final String DND_MODULE_IDENTIFIER = "MODULE_DRAG_ID";
	 public static final String DND_TESTOBJECT_IDENTIFIER = "TESTOBJECT_DRAG_ID";
	 public static final String DND_TESTCASE_IDENTIFIER = "REFERENCE_ITEM_DRAG_ID";

}
