/*
 * Collects shared constants for the scenario editor: string ids of workbench views, integer ids
 * for editor actions, and a few string keys and labels.
 */
package com.obbebex.tessy.scenarioeditor.helper;

public class GlobalSCEPluginIds {
	
	/**
	 * Id of the standard Eclipse Properties view, so it can be opened or looked up by this id.
	 */
	public final static String DEFAULT_PROPERTIESVIEW = "org.eclipse.ui.views.PropertySheet";
	
	public final static String FUNCTIONS_VIEW_ID = "com.obbebex.tessy.scenarioeditor.FunctionsView";
	
	/**
	 * Id for the add Child action.
	 */
	public final static int ADD_CHILD_ACTION_ID = 1000;
	/**
	 * Id for the delete action.
	 */
	public final static int DELETE_ACTION_ID = 1001;
	/**
	 * Id for the save action.
	 */
	public final static int SAVE_ACTION_ID = 1002;
	
	/**
	 * Action ids count up from 1000 one at a time, so the next free number after the hex variable
	 * action is 1006.
	 */
	public final static int REFRESH_ACTION_ID = 1003;

	public final static int ADD_C_CODE_ACTION_ID = 1004;
	public final static int ADD_HEX_VAR_ACTION_ID = 1005;
	public final static String CALLED_FUNCTIONS_VIEW = "com.obbebex.tessy.scenarioeditor.views.CalledFunctionsView";
	/**
	 * Unlike the other action ids, this one is 0 rather than in the 1000 range.
	 */
	public static final int SET_WORK_TASK_ACTION_ID = 0;
	public final static String NAVIGATION_VIEW ="com.obbebex.tessy.scenarioeditor.navigationView";
	public final static String GLOBAL_VARIABLES_VIEW = "com.obbebex.tessy.scenarioeditor.views.VariablesView";
	public final static String USERCODE_VIEW = "com.obbebex.tessy.scenarioeditor.views.CommentsView";
	public final static String HEX_VIEW = "com.obbebex.tessy.scenarioeditor.views.HexView";

	
	/**
	 * Plain string keys, unlike the dotted view ids above.
	 */
	public final static String ADDVARIABLE ="ADD_VARIABLE";
	
	public final static String PROPERTY_CONTRIBUTOR =  "SCENARIOEDITOR_PROPERTY_CONTRIBUTOR";
	
	
	public final static String SCENARIO_LIST_VIEW = "com.obbebex.tessy.scenarioeditor.ScenarioListView";
	
	public final static String NV = "NV_";
	/**
	 * Type label written as "8 bit", with a space.
	 */
	public final static String BYTE_TYPE = "8 bit";


}
