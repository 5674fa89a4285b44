/*
 * Holds the element and attribute names of the XML format as string constants, so every reader and
 * writer spells each name the same way. Tag constants name elements such as test objects, modules,
 * scenarios and call traces, and attribute constants name their attributes. The class has no state
 * or methods beyond these constants.
 */
package com.obbebex.tessy.model.common.api;

public class XMLConstants {

    // test data tags
    public static final String XML_Tag_testobjects = "testobjects";
    public static final String XML_Tag_testobject = "testobject";
    public static final String XML_Tag_testitems = "testitems";
    public static final String XML_Tag_testcase = "testcase";
    public static final String XML_Tag_teststep = "teststep";
    public static final String XML_Tag_folder = "folder";

    // module tags
    public static final String XML_Tag_module = "module";
    public static final String XML_Tag_properties = "properties";
    public static final String XML_Tag_property = "property";
    public static final String XML_Tag_sources = "sources";
    public static final String XML_Tag_source = "source";
    /**
     * The same string "includes" is also XML_Attr_includes further down; it stands for an element
     * here and for an attribute there.
     */
    public static final String XML_Tag_includes = "includes";
    public static final String XML_Tag_include = "include";
    public static final String XML_Tag_requirements = "requirements";
    public static final String XML_Tag_requirement = "requirement";
    public static final String XML_Tag_compiler_options = "compiler_options";

    /**
     * The Java name carries a scenario prefix, but the element name matched or written is plain
     * "project".
     */
    public static final String XML_Tag_scenario_project = "project";
    public static final String XML_Tag_scenario = "scenario";
    /**
     * The element name is "step", which is distinct from "teststep" in XML_Tag_teststep.
     */
    public static final String XML_Tag_timestep = "step";

    public static final String XML_Tag_worktasks = "worktasks";

    public static final String XML_Tag_called_function = "calledfunction";
    public static final String XML_Tag_function_call = "functioncall";
    public static final String XML_Tag_calltraces = "calltraces";
    public static final String XML_Tag_coverage_selection = "coverage_selection";

    // common attributes
    public static final String XML_Attr_type = "type";
    public static final String XML_Attr_id = "id";
    public static final String XML_Attr_foreign_id = "foreign_id";
    public static final String XML_Attr_state = "state";
    public static final String XML_Attr_state_mask = "state_mask";
    public static final String XML_Attr_name = "name";
    public static final String XML_Attr_description = "description";
    public static final String XML_Attr_specification = "specification";
    public static final String XML_Attr_comment = "comment";
    public static final String XML_Attr_repeat_count = "repeat_count";
    public static final String XML_Attr_last_id = "last_id";
    public static final String XML_Attr_child_count = "child_count";
    public static final String XML_Attr_environment = "environment";
    public static final String XML_Attr_environment_file = "environment_file";
    public static final String XML_Attr_hide_functions = "hide_functions";
    public static final String XML_Attr_flags = "flags";

    /**
     * XML_Attr_order_no below uses this same string, so both constants name one attribute.
     */
    public static final String XML_Attr_value = "value";

    // project attributes
    public static final String XML_Attr_doc_name = "doc_name";
    public static final String XML_Attr_doc_alias = "doc_alias";
    public static final String XML_Attr_version = "version";
    public static final String XML_Attr_minor_version = "minor_version";

    public static final String XML_Attr_short = "short";
    public static final String XML_Attr_text = "text";

    /**
     * Shares the string "value" with XML_Attr_value, so an order number and a value go under the
     * same attribute name, and an element can hold only one of them.
     */
    public static final String XML_Attr_order_no = "value";

    // source/include attributes
    public static final String XML_Attr_directory = "directory";
    /**
     * The trailing spaces in this and the following declarations are only layout; the string
     * values have no padding.
     */
    public static final String XML_Attr_filename  = "filename";

    // module attributes
    public static final String XML_Attr_includes  = "includes";
    /**
     * Its counterpart under includes is the attribute XML_Attr_includes, which has the same string
     * as the element tag XML_Tag_include's plural form, XML_Tag_includes.
     */
    public static final String XML_Attr_defines   = "defines";

    // compiler attributes
    public static final String XML_Attr_commandline   = "commandline";

    // calltrace attributes
    public static final String XML_Attr_testcase_number  = "testcase_number";
    /**
     * A generic attribute name listed under call traces; nothing here ties it to one element.
     */
    public static final String XML_Attr_path  = "path";

}
