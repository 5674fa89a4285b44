/*
 * Defines the contract for a named attribute that has a type, a value and a changeable set of
 * behaviour flags. It also holds the converters between those types and flags and their external
 * forms. Type.parseType and Type.toExternalForm translate type names. Flag.parseFlags decodes a
 * long bit mask into a new set of Flag values, and Flag.toExternalForm packs such a set back into
 * a mask, both using the PROPERTY_FLAG constants as the shared bit layout. The rest of the
 * interface is a catalogue of predefined attribute name strings, several of which share one value.
 */
package com.obbebex.tessy.model.attributes;

import java.util.HashSet;
import java.util.Set;

/**
 * Ordering comes from Comparable, so each implementation decides how attributes sort. The type
 * parameter T only fixes what getValue returns. setValue accepts any Object, so the implementing
 * class must check or convert the incoming value.
 */
public interface Attribute<T> extends Comparable<Attribute<T>> {

	/**
	 * The possible types of an attribute, the type may be different in visual
	 * representation and in database representation.
	 * 
	 */
	public enum Type {
		/**
		 * The external names come from the explicit strings in toExternalForm, not from name(), so
		 * renaming a constant leaves the written text unchanged.
		 */
		STRING, BOOLEAN, INTEGER, REAL, FILE, FOLDER, URL;

		/**
		 * Compares the text case-insensitively against a fixed list of spellings, several of which
		 * are aliases: "Integer" and "Number" give INTEGER, "Real" and "Float" give REAL,
		 * "Directory" and "Folder" give FOLDER. For example, "float" returns REAL. Surrounding
		 * spaces are not trimmed, so " String" does not match. Unmatched text, null included, ends
		 * in an unchecked RuntimeException that quotes the value, so callers reading external data
		 * must be ready to catch it.
		 */
		public static Type parseType(String value) {

			// The literal is the receiver, so a null value passes every comparison without a
			// NullPointerException and simply matches nothing, reaching the throw at the end.
			if ("String".equalsIgnoreCase(value)) {
				return STRING;
			}

			if ("Boolean".equalsIgnoreCase(value)) {
				return BOOLEAN;
			}

			if ("Integer".equalsIgnoreCase(value)) {
				return INTEGER;
			}

			if ("Number".equalsIgnoreCase(value)) {
				return INTEGER;
			}

			if ("Real".equalsIgnoreCase(value)) {
				return REAL;
			}

			if ("Float".equalsIgnoreCase(value)) {
				return REAL;
			}

			if ("File".equalsIgnoreCase(value)) {
				return FILE;
			}

			if ("Directory".equalsIgnoreCase(value)) {
				return FOLDER;
			}

			if ("Folder".equalsIgnoreCase(value)) {
				return FOLDER;
			}

			if ("URL".equalsIgnoreCase(value)) {
				return URL;
			}

			throw new RuntimeException("illegal Type `" + value + "`");
		}

		/**
		 * Inverse of parseType: INTEGER produces "Number", REAL "Float" and FOLDER "Directory"
		 * rather than "Folder". Every result is parsed back to the same Type.
		 */
		public String toExternalForm() {
			// Every constant has its own case, so the default branch is reached only by a constant
			// that has no case here; such a constant would be written out as "String".
			switch (this) {
			case STRING: return "String";
			case BOOLEAN: return "Boolean";
			case INTEGER: return "Number";
			case REAL: return "Float";
			case FILE: return "File";
			case FOLDER: return "Directory";
			case URL: return "URL";
			default: return "String";
			}
		}
	};

	/**
	 * The attribute flags specify the behavior or the attribute in different
	 * situations.
	 * 
	 */
	public enum Flag {
		/**
		 * These constants are the in-memory form, and the PROPERTY_FLAG bits below are the
		 * external form. The two are linked only by the if chain in parseFlags and the switch in
		 * toExternalForm, so a new constant needs an entry in both to survive a round trip.
		 */
		INHERITABLE, 
		INHERITED, 
		VISIBLE, 
		NOT_EMPTY, 
		READ_ONLY, 
		VOLATILE, 
		SYSTEM, 
		INTERNAL, 
		OVERWRITTEN, 
		/**
		 * This attribute contains a list of values.
		 */
		LIST, 
		/**
		 * This attribute has to be written to the make file.
		 */
		MAKEFILE,
		/**
		 * This attribute should be added to the PATH environment variable.
		 */
		ADD_TO_PATH, 
		/**
		 * Appropriate GUI representation is multilined.
		 */
		MULTILINE_FORMAT, 
		/**
		 * Must be displayed as hexadecimal number.
		 */
		HEX_FORMAT, 
		/**
		 * Must be displayed as octal number.
		 */
		OCT_FORMAT, 
		/**
		 * Must be displayed as binary number.
		 */
		BIN_FORMAT, 
		/**
		 * Be treated as signed value.
		 */
		SIGNED,
		/**
		 * The attribute value is marked as invalid.
		 */
		IS_INVALID,
		/**
		 * The attribute value is marked as valid.
		 */
		IS_VALID,
		/**
		 * GUI should validate this Atributte on any change.
		 */
		VALIDATE,
		/**
		 * Shares its bit with FROM_ATTRIBUTE_SET, because PROPERTY_FLAG_FROM_ATTRIBUTE_SET is
		 * defined as PROPERTY_FLAG_ENVIRONMENT, so in a mask the two cannot be told apart.
		 */
		ENVIRONMENT,
		/**
		 * This flag is set by Tessy to indicate that this functional attribute is derived from a base 
		 * attribute and must be removed as soon as the base attribute has changed.
		 */
		FROM_ATTRIBUTE_SET;

		// simple flags
		public static final long PROPERTY_FLAG_INHERITABLE = (1 << 0);
		/**
		 * RECURSIVE, OVERWRITE_FLAGS, REOVERWRITE, NOT_ACTIVE and INHERITED_ONLY have no matching
		 * Flag constant, so parseFlags ignores these bits and toExternalForm never sets them.
		 */
		public static final long PROPERTY_FLAG_RECURSIVE = (1 << 1);
		public static final long PROPERTY_FLAG_VISIBLE = (1 << 2);
		public static final long PROPERTY_FLAG_INHERITED = (1 << 3);
		public static final long PROPERTY_FLAG_VALIDATE = (1 << 4);
		public static final long PROPERTY_FLAG_NOT_EMPTY = (1 << 5);
		public static final long PROPERTY_FLAG_OVERWRITTEN = (1 << 6);
		public static final long PROPERTY_FLAG_READ_ONLY = (1 << 7);
		public static final long PROPERTY_FLAG_OVERWRITE_FLAGS = (1 << 8);
		public static final long PROPERTY_FLAG_REOVERWRITE = (1 << 16);

		/**
		 * These shifts are done in int and then widened to long, which is exact for shifts up to
		 * 30; for example, 1 << 29 is 536870912.
		 */
		public static final long PROPERTY_FLAG_VOLATILE = (1 << 29);
		public static final long PROPERTY_FLAG_SYSTEM = (1 << 30);
		/**
		 * The 1L literal is needed for bit 31. The int expression 1 << 31 is Integer.MIN_VALUE,
		 * which would widen to a negative long with bits 31 to 63 all set. 1L << 31 is 2147483648,
		 * with only bit 31 set.
		 */
		public static final long PROPERTY_FLAG_INTERNAL = (1L << 31);
		public static final long PROPERTY_FLAG_LIST = (1 << 28);
		/**
		 * IS_INVALID (bit 24) and IS_VALID (bit 25) are separate bits, so a mask may carry both,
		 * one or neither; nothing here keeps them exclusive.
		 */
		public static final long PROPERTY_FLAG_IS_INVALID = (1 << 24);
		public static final long PROPERTY_FLAG_IS_VALID = (1 << 25);
		public static final long PROPERTY_FLAG_NOT_ACTIVE = (1 << 26);
		public static final long PROPERTY_FLAG_ENVIRONMENT = (1 << 27);
		// extended flags
		public static final long PROPERTY_FLAG_MAKEFILE = (1 << 18);
		public static final long PROPERTY_FLAG_ADD_TO_PATH = (1 << 19);
		public static final long PROPERTY_FLAG_MULTILINE_FORMAT = (1 << 20);
		public static final long PROPERTY_FLAG_HEX_FORMAT = (1 << 20);
		public static final long PROPERTY_FLAG_OCT_FORMAT = (1 << 21);
		public static final long PROPERTY_FLAG_SIGNED = (1 << 22);
		/**
		 * This flag is set by Tessy to indicate that this functional attribute 
		 * is derived from a base attribute and must be removed as soon as the 
		 * base attribute has changed.
		 */
		public static final long PROPERTY_FLAG_FROM_ATTRIBUTE_SET = PROPERTY_FLAG_ENVIRONMENT;
		public static final long PROPERTY_FLAG_INHERITED_ONLY = (1 << 23);

		/**
		 * Tests each known bit in turn and adds the matching Flag to a new HashSet created on
		 * every call. The tests are independent, so their order does not affect the result, and a
		 * zero mask gives an empty set. Each constant has a single bit, so (flags & X) == X
		 * amounts to a nonzero test. Example: flags = 132 (bit 2 = 4 plus bit 7 = 128) yields
		 * {VISIBLE, READ_ONLY}, and toExternalForm of that set returns 132 again.
		 */
		public static Set<Flag> parseFlags(long flags) {
			Set<Flag> result = new HashSet<Flag>();
			// Bit 27 is tested here and again further down for FROM_ATTRIBUTE_SET, so a mask
			// containing 134217728 yields both ENVIRONMENT and FROM_ATTRIBUTE_SET.
			if ((flags & PROPERTY_FLAG_ENVIRONMENT) == PROPERTY_FLAG_ENVIRONMENT) {
				result.add(Flag.ENVIRONMENT);
			}
			
			if ((flags & PROPERTY_FLAG_INHERITABLE) == PROPERTY_FLAG_INHERITABLE) {
				result.add(Flag.INHERITABLE);
			}

			if ((flags & PROPERTY_FLAG_VISIBLE) == PROPERTY_FLAG_VISIBLE) {
				result.add(Flag.VISIBLE);
			}

			if ((flags & PROPERTY_FLAG_INHERITED) == PROPERTY_FLAG_INHERITED) {
				result.add(Flag.INHERITED);
			}

			if ((flags & PROPERTY_FLAG_VALIDATE) == PROPERTY_FLAG_VALIDATE) {
				result.add(Flag.VALIDATE);
			}

			if ((flags & PROPERTY_FLAG_NOT_EMPTY) == PROPERTY_FLAG_NOT_EMPTY) {
				result.add(Flag.NOT_EMPTY);
			}

			if ((flags & PROPERTY_FLAG_OVERWRITTEN) == PROPERTY_FLAG_OVERWRITTEN) {
				result.add(Flag.OVERWRITTEN);
			}

			if ((flags & PROPERTY_FLAG_READ_ONLY) == PROPERTY_FLAG_READ_ONLY) {
				result.add(Flag.READ_ONLY);
			}

			if ((flags & PROPERTY_FLAG_VOLATILE) == PROPERTY_FLAG_VOLATILE) {
				result.add(Flag.VOLATILE);
			}

			if ((flags & PROPERTY_FLAG_SYSTEM) == PROPERTY_FLAG_SYSTEM) {
				result.add(Flag.SYSTEM);
			}

			// Widening an int mask to long keeps bit 31, so a negative int passed in as flags also
			// turns on INTERNAL here.
			if ((flags & PROPERTY_FLAG_INTERNAL) == PROPERTY_FLAG_INTERNAL) {
				result.add(Flag.INTERNAL);
			}

			if ((flags & PROPERTY_FLAG_LIST) == PROPERTY_FLAG_LIST) {
				result.add(Flag.LIST);
			}

			if ((flags & PROPERTY_FLAG_IS_INVALID) == PROPERTY_FLAG_IS_INVALID) {
				result.add(Flag.IS_INVALID);
			}

			if ((flags & PROPERTY_FLAG_IS_VALID) == PROPERTY_FLAG_IS_VALID) {
				result.add(Flag.IS_VALID);
			}
			
			// The test uses PROPERTY_FLAG_ENVIRONMENT, which equals
			// PROPERTY_FLAG_FROM_ATTRIBUTE_SET, so any mask that produced ENVIRONMENT above also
			// produces this flag.
			if ((flags & PROPERTY_FLAG_ENVIRONMENT) == PROPERTY_FLAG_ENVIRONMENT) {
				result.add(Flag.FROM_ATTRIBUTE_SET);
			}
			
			if ((flags & PROPERTY_FLAG_MAKEFILE) == PROPERTY_FLAG_MAKEFILE) {
				result.add(Flag.MAKEFILE);
			}

			if ((flags & PROPERTY_FLAG_ADD_TO_PATH) == PROPERTY_FLAG_ADD_TO_PATH) {
				result.add(Flag.ADD_TO_PATH);
			}

			if ((flags & PROPERTY_FLAG_MULTILINE_FORMAT) == PROPERTY_FLAG_MULTILINE_FORMAT) {
				result.add(Flag.MULTILINE_FORMAT);
			}

			if ((flags & PROPERTY_FLAG_HEX_FORMAT) == PROPERTY_FLAG_HEX_FORMAT) {
				result.add(Flag.HEX_FORMAT);
			}

			if ((flags & PROPERTY_FLAG_OCT_FORMAT) == PROPERTY_FLAG_OCT_FORMAT) {
				result.add(Flag.OCT_FORMAT);
			}

			if ((flags & PROPERTY_FLAG_SIGNED) == PROPERTY_FLAG_SIGNED) {
				result.add(Flag.SIGNED);
			}

			// The set is created inside this call and shared with nothing else, so the caller may
			// change it freely.
			return result;
		}

		/**
		 * ORs the bit of each flag into a long that starts at zero. The set holds no duplicates,
		 * and OR does not depend on order, so the HashSet iteration order never changes the
		 * result. An empty set gives 0, and a null set fails with a NullPointerException in the
		 * for-each loop. Example: {INHERITABLE, READ_ONLY} gives 1 | 128 = 129.
		 */
		public static long toExternalForm(Set<Flag> flags) {
			long result = 0;
			for (Flag flag : flags) {
				switch (flag) {
				case INHERITABLE:
					result |= PROPERTY_FLAG_INHERITABLE;
					break;
				case INHERITED:
					result |= PROPERTY_FLAG_INHERITED;
					break;
				case VISIBLE:
					result |= PROPERTY_FLAG_VISIBLE;
					break;
				case NOT_EMPTY:
					result |= PROPERTY_FLAG_NOT_EMPTY;
					break;
				case READ_ONLY:
					result |= PROPERTY_FLAG_READ_ONLY;
					break;
				case VOLATILE:
					result |= PROPERTY_FLAG_VOLATILE;
					break;
				case SYSTEM:
					result |= PROPERTY_FLAG_SYSTEM;
					break;
				// With this bit the result is 2147483648 or more, beyond the int range, so callers
				// must keep the mask as a long.
				case INTERNAL:
					result |= PROPERTY_FLAG_INTERNAL;
					break;
				case OVERWRITTEN:
					result |= PROPERTY_FLAG_OVERWRITTEN;
					break;
				case LIST:
					result |= PROPERTY_FLAG_LIST;
					break;
				case MAKEFILE:
					result |= PROPERTY_FLAG_MAKEFILE;
					break;
				case ADD_TO_PATH:
					result |= PROPERTY_FLAG_ADD_TO_PATH;
					break;
				case MULTILINE_FORMAT:
					result |= PROPERTY_FLAG_MULTILINE_FORMAT;
					break;
				case HEX_FORMAT:
					result |= PROPERTY_FLAG_HEX_FORMAT;
					break;
				case OCT_FORMAT:
					result |= PROPERTY_FLAG_OCT_FORMAT;
					break;
				case SIGNED:
					result |= PROPERTY_FLAG_SIGNED;
					break;
				case IS_INVALID:
					result |= PROPERTY_FLAG_IS_INVALID;
					break;
				case IS_VALID:
					result |= PROPERTY_FLAG_IS_VALID;
					break;
				case VALIDATE:
					result |= PROPERTY_FLAG_VALIDATE;
					break;
				case ENVIRONMENT:
					result |= PROPERTY_FLAG_ENVIRONMENT;
					break;
				// Encodes to the ENVIRONMENT bit, so {FROM_ATTRIBUTE_SET}, {ENVIRONMENT} and the
				// set with both all give 134217728, and parsing that value returns both flags.
				case FROM_ATTRIBUTE_SET:
					result |= PROPERTY_FLAG_ENVIRONMENT;
					break;
				// A flag without a case above adds no bit, so it does not appear in the external
				// form and is missing after parseFlags.
				default:
					break;
				}
			}
			return result;
		}
	}

	// Predefined attribute names
	public static final String TESSY_BIN_PATH = "TESSY_BIN_PATH";
	public static final String TESSY_SYS_PATH = "TESSY_SYS_PATH";
	public static final String TESSY_TESTAREA = "TESSY_TESTAREA";
	/**
	 * Field names and stored text differ in places; PROJECT_ROOT holds "PROJECTROOT" without the
	 * underscore. Matching must use the string value, not the field name.
	 */
	public static final String PROJECT_ROOT = "PROJECTROOT";
	public static final String SOURCE_ROOT = "SOURCEROOT";
	public static final String MODULE_PATH = "MODULEPATH";
	public static final String PROJECT_NAME = "PROJECT";
	public static final String MODULE_NAME = "MODULE";
	public static final String TESTOBJECT_NAME = "TESTOBJECT";

	public static final String STARTUP_CODE = "Startup Code";
	/**
	 * Holds the same text as STARTUP_CODE, so the two constants denote one attribute name.
	 */
	public static final String STARTUP_FILE = "Startup Code";
	public static final String CTE_FILE = "CTE File";
	public static final String DATA_SEGMENT_BEGIN = "Data Segment Begin";
	public static final String CODE_SEGMENT_BEGIN = "Code Segment Begin";
	public static final String COMPILER_VERSION = "Compiler Version";
	public static final String TARGET_VERSION = "Target Version";

	public static final String RAM_BEGIN = "Ram Begin";
	public static final String RAM_END = "Ram End";
	public static final String ROM_BEGIN = "Rom Begin";
	public static final String ROM_END = "Rom End";

	/**
	 * Same text as RAM_BEGIN, so RAM_START and RAM_BEGIN cannot be told apart.
	 */
	public static final String RAM_START = "Ram Begin";
	public static final String VECTOR_TABLE_BEGIN = "Vector Table Begin";
	public static final String VECTOR_TABLE_FILE = "Vector Table File";

	public static final String ZEROPAGE_BEGIN = "Zero Page Begin";
	public static final String CPU = "CPU";

	public static final String CODE_BEGIN = "Code Start";
	/**
	 * CODE_BEGIN and CODE_START both hold "Code Start" and denote one attribute name.
	 */
	public static final String CODE_START = "Code Start";

	public static final String CONVERSION_DLL = "Conversion DLL"; // File
	public static final String CONVERSION_PARAMETER = "Conversion Parameter"; // String
	public static final String PROJECT_FILE = "Project File"; // File
	public static final String GDI_PARAMS = "GDI Parameter"; // String

	public static final String GDI_PARAMETER = "GDI Parameter"; // duplicate of
																// GDI_PARAMS

	public static final String HEAP_SIZE = "Heap Size";
	public static final String INIT_SCRIPT = "Init Script"; // File

	public static final String INIT_STACK_POINTER = "Stack Begin";

	public static final String LIBRARY = "Library";
	public static final String LIBRARY_FILE = "Library File";
	public static final String OBTI_LIBRARY_PATH = "OBTI Library Path";

	// same value as LINKER_FILE
	public static final String LINKER_COMMAND_FILE = "Linker File";	
	public static final String LINKER_FILE = "Linker File";

	public static final String LOADER_NAME = "Loader Name";
	public static final String LOAD_OPTIONS = "Load Options";
	public static final String MCU = "MCU";
	public static final String MODEL = "Model";
	/**
	 * IDE_SETTINGS and TARGET_GDI also hold "GDI Parameter", so GDI_PARAMS, GDI_PARAMETER,
	 * IDE_SETTINGS and TARGET_GDI all name the same attribute.
	 */
	public static final String IDE_SETTINGS = "GDI Parameter";
	public static final String TARGET_GDI = "GDI Parameter";
	public static final String SETUP_FILE = "Setup File";

	public static final String STACK_SIZE = "Stack Size";
	public static final String STACK_START = "Stack Start";

	public static final String TRI_FILE = "Tri File";

	public static final String USE_AUF32 = "Use AUFS2";
	/**
	 * Holds the same text as USE_AUF32, so either constant refers to one attribute name.
	 */
	public static final String USE_AUF_32 = "Use AUFS2";
	public static final String WORKSPACE_FILE = "Workspace File";

	public static final String DEVICE_HEADER = "Device Header";
	public static final String HOST = "Host";
	public static final String PORT = "Port";
	public static final String HIDE_FUNCTION = "Hide Functions";
	public static final String LOCAL_VALUES = "Local Values";
	public static final String ASAP_FILE = "ASAP File";

	public static final String ASAP_PROJECT = "ASAP Project";
	public static final String ASAP_MODULE = "ASAP Module";
	public static final String COMPILER_NAME = "Compiler Name";

	// test type settings
	public static final String UNIT_TEST = "Unit Test";
	public static final String COMPONENT_TEST = "Component Test";
	public static final String COMPONENT_TEST_TYPE = "Component Test Type";

	public static final String EVOLUTIONARY_TEST = "Evolutionary Test";
	public static final String TPT_TEST = "TPT Test";
	public static final String TPT_STRUCT_SEPARATOR = "TPT Struct Separator";

	/**
	 * Unlike most names here, this text has no space between its words, so it must be spelled
	 * exactly as stored.
	 */
	public static final String CURRENT_TEST = "CurrentTest";

	public static final String ENABLE_STATIC_FUNCTIONS = "Enable Static Functions";
	public static final String ENABLE_INLINE_FUNCTIONS = "Enable Inline Functions";
	public static final String ENABLE_STATIC_LOCALS = "Enable Static Locals";
	public static final String ENABLE_SETJMP = "Enable setjmp/longjmp";
	public static final String ENABLE_ISO99 = "Enable C99";
	public static final String USE_ORIGINAL_BINARY = "Use Original Binary";
	public static final String BINARY_PATH = "Binary Path";
	public static final String GO_UNTIL_TESTOBJECT = "Go Until TestObject";
	public static final String RESET_TARGET_FOR_TESTCASE = "Reset Target For TestCase";
	public static final String BATCH_WAIT_TIME = "Batchtest Wait Time";

	public static final String MAKE_CALL = "Make Call";
	public static final String MAKEFILE_TEMPLATE = "Makefile Template";
	public static final String PREPROCESSOR_CALL = "Preprocessor Call";
	public static final String SCANNER_CALL = "Scanner Call";
	public static final String COMPILER_CALL = "Compiler Call";
	public static final String LINKER_OPTIONS = "Linker Options";
	public static final String MASTER_CALL = "Master Call";
	public static final String SLAVE_CALL = "Slave Call";
	public static final String SOURCEFILE_EXTENSION = "SourceFile Extension";
	public static final String OBJFILE_EXTENSION = "ObjFile Extension";
	public static final String EXEFILE_EXTENTION = "ExeFile Extension";
	public static final String TIMER_PRESCALE = "Timer Prescale";
	public static final String TIMER_RESOLUTION = "Timer Resolution";
	public static final String TIMER_FILE = "Timer File";
	public static final String TIME_UNIT = "Time Unit";
	public static final String STACK_UNIT = "Stack Unit";
	public static final String PRELOAD_WAIT_TIME = "Preload Wait Time";
	public static final String POSTLOAD_SCRIPT = "Postload Script";
	public static final String POSTLOAD_WAIT_TIME = "Postload Wait Time";

	public static final String ALIAS_FILE = "Alias File";
	public static final String USE_ALIASNAMES = "Use Alias Names";

	public static final String COMPILER_DEFINES = "Compiler Defines";
	public static final String COMPILER_INCLUDES = "Compiler Includes";
	public static final String COMPILER_COMMANDLINE = "Compiler Commandline";
	public static final String COMPILER_ID = "Compiler Id";
	public static final String TARGET_ID = "Target Id";
	public static final String START_SCRIPT = "Start Script";
	public static final String STOP_SCRIPT = "Stop Script";
	public static final String TIMER_ENABLED = "Timer Enabled";
	public static final String COMPILER_INSTALL_PATH = "Compiler Install Path";
	public static final String TARGET_INSTALL_PATH = "Target Install Path";

	public static final String UDE_CONFIG_FILE = "UDE Config File";
	public static final String START_ADDRESS = "Start Address";
	public static final String BUFFER_SIZE = "Buffer Size";

	public static final String TYPETABLE = "Type Table File";
	public static final String FLOAT_PRECISION = "Float Precision";
	public static final String FLOAT_EVAL_EPSILON = "Float Eval Epsilon";
	public static final String CALL_COUNT_SIZE = "Call Count Size";
	public static final String C1_COUNTER_TYPE = "C1 Counter Type";

	public static final String DISPLAY_NAME = "Display Name";
	public static final String FLASH_PROGRAM = "Flash Program";
	public static final String SCRIPT_TEMPLATE = "Master Script Template";
	public static final String INCLUDE_PATH_PATTERN = "Include Path Pattern";

	public static final String ENABLE_ASAP = "Enable ASAP";

	public static final String ENABLE_HITEX_HIL = "Enable Tanto2 multiTEST";
	public static final String HITEX_HIL_CONFIGFILE = "Tanto2 multiTEST Configuration File";
	public static final String HITEX_HIL_TIMERFILE = "Tanto2 multiTEST Timer File";
	public static final String EXECUTE_TESTCASES_SEPARATLY = "Execute Testcases Separately";

	// attributes for load program
	public static final String EXECUTION_MODE = "Execution Mode";
	public static final String COMPILER = "Compiler";
	/**
	 * This string is unrelated to Flag.ENVIRONMENT. Inside Flag, an unqualified ENVIRONMENT
	 * resolves to the enum constant, which shadows this field.
	 */
	public static final String ENVIRONMENT = "Environment";
	public static final String TARGET = "Target";

	public static final String TARGET_KEEPS_RUNNING = "Target Keeps Running";
	public static final String MAKE_CONTROL_FILE = "Make Control File";
	public static final String TARGET_MAKE_CONTROL_FILE = "Target Make Control File";
	public static final String WAIT_TIMEOUT = "Wait Timeout";
	public static final String IDBMAKE_MAKEFILE = "IDBMake Makefile";

	public static final String LAST_MODIFIED_TIME = "Last Modified Time";

	public static final String MAKE_COMMAND = "Make Command";
	public static final String INCLUDE_POSITION = "Include Position";
	public static final String INIT_CODE = "Init Code";
	public static final String INIT_DEFINITIONS = "Init Definitions";
	public static final String TARGET_INTERFACE = "Target Interface";

	public static final String DEFINE_EXCLUDES = "Defines Exclude List";
	public static final String CPLUSPLUS_MODULE = "C++ Module";
	public static final String CPLUSPLUS_CLASS = "C++ Class";
	public static final String INSTRUMENTED_SOURCE_OPTIONS = "Instrumented Source Compiler Options";
	public static final String ORIGINAL_SOURCE_OPTIONS = "Original Source Compiler Options";

	public static final String ENABLE_USER_INCLUDES = "Enable User Includes";
	public static final String IDBMAKE_PREPROCESSING = "IDBMake Preprocessing";

	public static final String METHOD_EXCLUDES = "Method Exclude List";

	// enable/disable coverage settings
	public static final String ENABLE_C0_COVERAGE = "Enable C0 Coverage";
	public static final String ENABLE_DC_COVERAGE = "Enable DC Coverage";
	public static final String ENABLE_C1_COVERAGE = "Enable C1 Coverage";
	public static final String ENABLE_MCDC_COVERAGE = "Enable MC/DC Coverage";
	public static final String ENABLE_MCC_COVERAGE = "Enable MCC Coverage";
	public static final String ENABLE_EPC_COVERAGE = "Enable EPC Coverage";
	public static final String ENABLE_FC_COVERAGE = "Enable FC Coverage";
	public static final String ENABLE_CPC_COVERAGE = "Enable CPC Coverage";

	// target specific minimum coverage settings
	public static final String MINIMUM_C0_COVERAGE = "Minimum C0 Coverage";
	/**
	 * The eight MINIMUM_ names pair one to one with the eight ENABLE_ names above, with the same
	 * metric in both texts, e.g. "Enable C1 Coverage" and "Minimum C1 Coverage".
	 */
	public static final String MINIMUM_DC_COVERAGE = "Minimum DC Coverage";
	public static final String MINIMUM_C1_COVERAGE = "Minimum C1 Coverage";
	public static final String MINIMUM_MCDC_COVERAGE = "Minimum MC/DC Coverage";
	public static final String MINIMUM_MCC_COVERAGE = "Minimum MCC Coverage";
	public static final String MINIMUM_EPC_COVERAGE = "Minimum EPC Coverage";
	public static final String MINIMUM_FC_COVERAGE = "Minimum FC Coverage";
	public static final String MINIMUM_CPC_COVERAGE = "Minimum CPC Coverage";

	public static final String IDBMAKE_PREPROCESSING_COMPILER_ID = "IDBMake Preprocessing Compiler Id";

	public static final String RELATIVE_PATH_VARIABLES = "Relative Path Variables";
	public static final String IDBMAKE_EXCLUDE_DEPENDENCIES = "IDBMake Exclude Dependencies";

	public static final String EXECUTION_TIMEOUT = "Execution Timeout";
	public static final String EXECUTION_TIMEOUT_CALL = "Execution Timeout Call";
	
	public static final String UNKNOWN_ENVIRONMENT = "Unknown Environment";

	public static final String DEFAULT_CALLTRACE = "Default Call Trace Evaluation";

	public static final String CALLTRACE_IGNORE = "Ignore Call Trace";
	public static final String CALLTRACE_NOCALL = "No Call Expected";

	public static final String CTE_MARK_ALGORITHM = "CTE Mark Algorithm";

	public static final String VALIDATE_SCENARIO_DURATION = "Validate Scenario Duration";

	/**
	 * Returns the attribute name.
	 * 
	 * @return the attributes name.
	 */
	public String getName();

	/**
	 * Returns the value type.
	 * 
	 * @return the value type.
	 */
	public Type getType();

	/**
	 * Returns the attribute value.
	 * 
	 * @return the attribute value.
	 */
	public T getValue();

	/**
	 * Sets the attribute value.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setValue(Object value);

	/**
	 * Returns the flags of this attribute.
	 * 
	 * @return the flags of this attribute.
	 */
	public Set<Flag> getFlags();

	/**
	 * Returns the state of the specified flag
	 * 
	 * @param flag
	 *            the flag which state is requested
	 * @return <code>true</code> when flag is set, <code>false</code> otherwise.
	 */
	public boolean getFlag(Flag flag);

	/**
	 * Sets the specified flag.
	 * 
	 * @param flag
	 *            the flag which state is changed
	 */
	public void setFlag(Flag flag);

	/**
	 * Sets the specified flag set.
	 * 
	 * @param flagsToSet
	 *            the flags to be set.
	 * @param flagsToClear
	 *            the flags to be cleared.
	 */
	public void setFlags(Flag[] flagsToSet, Flag[] flagsToClear);

	/**
	 * Sets the specified flag set.
	 * 
	 * @param flags
	 *            the flags to be set.
	 */
	public void addFlags(Set<Flag> flags);

	/**
	 * Redeclared here as public with a covariant return, so callers get an Attribute<T> without a
	 * cast, and each implementing class must declare clone public. The interface does not extend
	 * Cloneable, so each implementation decides how the value and the flag set are copied.
	 */
	public Attribute<T> clone();

	/**
	 * Clears the specified flag.
	 * 
	 * @param flag
	 *            the flag which state is changed
	 */
	public void clearFlag(Flag flag);

	/**
	 * Clears the specified flag set.
	 * 
	 * @param flags
	 *            the flags to be cleared.
	 */
	public void clearFlags(Set<Flag> flags);
}
