/*
 * Holds package-private string constants for the editor's menus and actions, in three groups: TXT_
 * texts shown as labels, HELP_ texts describing the trace and compile actions, and CMD_ strings
 * naming each command. A label, its help text and its command share a suffix. For example,
 * TXT_COMPILE_USERCODE, HELP_COMPILE_USERCODE and CMD_COMPILE_USERCODE belong together.
 */
package com.obbebex.uce.gui;

/**
 * Holder for all the command constants.
 * 
 */
class UCECommand
{
    /**
     * 
     * All menus get their Label from the following texts.
     * 
     */

    final static String TXT_FILE                         = "File";
    /**
     * Entry texts carry their menu's name as prefix, such as TXT_FILE_SAVE under the TXT_FILE menu
     * title.
     */
    final static String TXT_FILE_SAVE                    = "Save";
    final static String TXT_FILE_EXIT                    = "Exit";

    final static String TXT_EDIT                         = "Edit";
    final static String TXT_EDIT_CUT                     = "Cut";
    final static String TXT_EDIT_COPY                    = "Copy";
    final static String TXT_EDIT_PASTE                   = "Paste";
    final static String TXT_EDIT_DELETE_ALL              = "Delete All Usercode";
    final static String TXT_EDIT_SELECT_ALL              = "Select All";
    /**
     * Label for the testobject-specific code toggle. UCECodeLanguagePane answers hasSpecificCode
     * with false and ignores setSpecificCode.
     */
    final static String TXT_EDIT_SPECIFIC                = "Testobject Specific Code";

    final static String TXT_TOOLS                        = "Tools";
    final static String TXT_TOOLS_START_TDE              = "Edit Testdata";
    
    /**
     * Configuration editor labels exist for C, Python and PRACTICE only; there is no HiScript
     * entry.
     */
    final static String TXT_TOOLS_START_CFG_C            = "C Editor";
    final static String TXT_TOOLS_START_CFG_PY           = "Python Editor";
    final static String TXT_TOOLS_START_CFG_PR           = "Practice Editor";

    final static String TXT_HELP                         = "Help";
    final static String TXT_HELP_USERCODE                = "Usercode";
    final static String TXT_HELP_STARTING_THE_UCE        = "Starting The Usercode Editor";
    final static String TXT_HELP_USING_THE_UCE           = "Using The Usercode Editor";
    final static String TXT_HELP_ENTER_C_CODE            = "Enter C Code";
    final static String TXT_HELP_ENTER_SCRIPT_COMMANDS   = "Enter Script Commands";

    /**
     * Labels for the six call-trace editing actions; the HELP_ group below gives a matching
     * description for each.
     */
    final static String TXT_ADD_FUNC_TO_TRACE            = "Add Function";
    final static String TXT_REMOVE_FUNC_FROM_TRACE       = "Remove Function";
    final static String TXT_LIFT_FUNC_IN_TRACE           = "Up";
    final static String TXT_DROP_FUNC_IN_TRACE           = "Down";
    /**
     * Short label for the action that HELP_APPLY_TRACE_ON_THE_WHOLE spells out in full.
     */
    final static String TXT_APPLY_TRACE_ON_THE_WHOLE     = "Actual -> Expected";
    final static String TXT_CLEAR_TRACE                  = "Remove ALL Functions";
    /**
     * This text is used on both Button and Menu item.
     */
    final static String TXT_COMPILE_USERCODE             = "Compile Usercode";

    /**
     * 
     * help messages for some of the actions.
     * 
     */
    
    final static String HELP_ADD_FUNC_TO_TRACE            = "Add the selected function to the call trace";
    /**
     * Pairs with TXT_REMOVE_FUNC_FROM_TRACE and CMD_REMOVE_FUNC_FROM_TRACE, despite the TO in its
     * own name.
     */
    final static String HELP_REMOVE_FUNC_TO_TRACE         = "Remove the selected function(s) from the call trace";
    final static String HELP_LIFT_FUNC_IN_TRACE           = "Move up the selected function(s)";
    final static String HELP_DROP_FUNC_IN_TRACE           = "Move down the selected function(s)";
    final static String HELP_APPLY_TRACE_ON_THE_WHOLE     = "Applies the actual calltrace on the whole trace and removes all non-matching items";
    final static String HELP_CLEAR_TRACE                  = "Clear trace by removing all referenced functions";
    /**
     * This text is used on both Button and Menu item.
     */
    final static String HELP_COMPILE_USERCODE             = "Compiles the given usercode";
    

    /**
     * 
     * Implementation of all known commands
     * 
     */
    // Editor
    final static String CMD_FILE_SAVE                     = "CMD_FILE_SAVE";
    /**
     * Each command string equals its constant's name, so all values are distinct.
     */
    final static String CMD_FILE_EXIT                     = "CMD_FILE_EXIT";
    
    final static String CMD_EDIT_CUT                      = "CMD_EDIT_CUT";
    final static String CMD_EDIT_COPY                     = "CMD_EDIT_COPY";
    final static String CMD_EDIT_PASTE                    = "CMD_EDIT_PASTE";
    final static String CMD_EDIT_DELETE_ALL               = "CMD_EDIT_DELETE_ALL";
    final static String CMD_EDIT_SELECT_ALL               = "CMD_EDIT_SELECT_ALL";
    final static String CMD_EDIT_SPECIFIC                 = "CMD_EDIT_SPECIFIC";
    
    final static String CMD_TOOLS_START_TDE               = "CMD_TOOLS_START_TDE";
    
    /**
     * Command counterparts of the three configuration editor labels above.
     */
    final static String CMD_TOOLS_START_CFG_C             = "CMD_TOOLS_START_CFG_C";
    final static String CMD_TOOLS_START_CFG_PY            = "CMD_TOOLS_START_CFG_PY";
    final static String CMD_TOOLS_START_CFG_PR            = "CMD_TOOLS_START_CFG_PR";
    
    final static String CMD_ADD_FUNC_TO_TRACE             = "CMD_ADD_FUNC_TO_TRACE";
    final static String CMD_REMOVE_FUNC_FROM_TRACE        = "CMD_REMOVE_FUNC_FROM_TRACE";
    final static String CMD_LIFT_FUNC_IN_TRACE            = "CMD_LIFT_FUNC_IN_TRACE";
    final static String CMD_DROP_FUNC_IN_TRACE            = "CMD_DROP_FUNC_IN_TRACE";
    final static String CMD_APPLY_TRACE_ON_THE_WHOLE      = "CMD_APPLY_TRACE_ON_THE_WHOLE";
    final static String CMD_CLEAR_TRACE                   = "CMD_CLEAR_TRACE";
    final static String CMD_COMPILE_USERCODE              = "CMD_COMPILE_USERCODE";
    // Help
    final static String CMD_HELP_USERCODE                 = "CMD_HELP_USERCODE";
    /**
     * One help command for each TXT_HELP_ entry under the Help menu title.
     */
    final static String CMD_HELP_STARTING_THE_UCE         = "CMD_HELP_STARTING_THE_UCE";
    final static String CMD_HELP_USING_THE_UCE            = "CMD_HELP_USING_THE_UCE";
    final static String CMD_HELP_ENTER_C_CODE             = "CMD_HELP_ENTER_C_CODE";
    final static String CMD_HELP_ENTER_SCRIPT_COMMANDS    = "CMD_HELP_ENTER_SCRIPT_COMMANDS";

    // Key Actions for the TestCaseTree
    final static String CMD_KEY_PREV_NODE                 = "CMD_KEY_PREV_NODE";
    /**
     * Commands for stepping to the previous or next tree node by keyboard; they have no TXT_ or
     * HELP_ text.
     */
    final static String CMD_KEY_NEXT_NODE                 = "CMD_KEY_NEXT_NODE";


}
