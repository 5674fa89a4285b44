package com.obbebex.dss.tessyadapter;

/**
 * Command words and reply texts of the text protocol with the master, plus target-side symbol
 * names and sentinel values. Both sides compare these strings exactly.
 */
public class ProtocolConstants {
	
	/**
	 * Constant that introduces sending data from client to server
	 */
	public static final String OUTPUT_BUFFER_DATA = "RBUFFER";
	
	/**
	 * Constant that introduces writing data in server from client
	 */
	public static final String INPUT_BUFFER_DATA = "WBUFFER";
	
	/**
	 * Constant that introduces debugger configuration transmission
	 */
	public static final String BEGIN_DEBUGGER_CONFIGURATION = "BEGINCONF";
	
	/**
	 * End constant of debugger configuration transmission
	 */
	public static final String END_DEBUGGER_CONFIGURATION = "ENDCONF";
	
	/**
	 * Used to set name of debug server
	 */
	public static final String DEBUG_SERVER_NAME = "SERVER";
	
	/**
	 * Used to execute <var>restart</var> and <var>run</var> debugger functions
	 */
	public static final String TARGET_COMMAND = "TARGET";
	
	/**
	 * Used to execute <var>restart</var> debugger function
	 */
	public static final String TARGET_RESTART_COMMAND = "RESTART";
	
	/**
	 * Used to execute <var>run</var> debugger function
	 */
	public static final String TARGET_RUN_COMMAND = "RUN";
	
	/**
	 * Used to set a breakpoint to a hashtable which contains symbol as Key and breakpoint ID as value
	 */
	public static final String SET_BREAKPOINT = "BREAK";
	
	/**
	 * Used to unset a breakpoint from the same hashtable as its set
	 */
	public static final String UNSET_BREAKPOINT = "UNBREAK";
	
	/**
	 * Used to set name of board file
	 */
	public static final String BOARD_NAME = "BOARD";
	
	/**
	 * Used to set name of cpu
	 */
	public static final String CPU_NAME = "CPU";
	
	/**
	 * Used to set the type size for reading and writing data access
	 */
	public static final String TYPE_SIZE = "TYPESIZE";
	
	/**
	 * Keyword for a target state request; WAIT and GET name the requested state operation.
	 */
	public static final String STATE = "STATE";
	
	public static final String STATE_WAIT = "WAIT";
	
	public static final String STATE_SYNC = "GET";
	
	public static final String FILE_TRACING_BEGIN = "FTBEGIN";
	
	public static final String FILE_TRACING_END = "FTEND";
	
	public static final String CONSOLE_TRACING = "CTRACING";
	
	public static final String QUIT_COMMAND = "QUIT";
	
	/**
	 * Shares the literal "SERVER" with DEBUG_SERVER_NAME, so the meaning depends on whether it
	 * follows QUIT.
	 */
	public static final String QUIT_SERVER_COMMAND = "SERVER";
	
	public static final String QUIT_SESSION_COMMAND = "SESSION";
	
	/**
	 * Replies end in a newline, which the master presumably reads as line-terminated messages. New
	 * replies should keep the trailing newline.
	 */
	public static final String COMMAND_OK = "COMMAND OK\n";
	
	/**
	 * Builds the error reply for an unrecognised command word, ending in a newline like the other
	 * replies.
	 */
	public static final String UNKNOWN_COMMAND_ERROR(String cmd){
		return "ERROR Unknown command: " + cmd + ". Please, update your Tessy DSS adapter.\n";
	}
	
	public static final String DEBUG_LEVEL = "DEBUG";
	
	public static final String FLASH_ERASE_SELECTION = "OPTFES";
	
	public static final String PRINT_FLASH_OPTIONS = "OPTPFO";
	
	public static final String SESSION_ERROR = "ERROR There's no debug session! Please, check your target configuration.\n";
	
	public static final String STATE_ERROR = "ERROR State couldn't be determined! Please, check your memory map and/or linker command file.\n";
	
	public static final String CONFIG_FILE_ERROR = "ERROR Configuration couldn't be read! Please, check your target configuration.\n";
	
	public static final String OUTPUT_BUFFER_ERROR = "ERROR Output buffer couldn't be read! Please, check your memory map and/or linker command file.\n";
	
	public static final String WRONG_PROTOCOL_ERROR = "ERROR Wrong protocol! Please, update your Tessy DSS adapter.\n";
	
	/**
	 * These two only introduce a message; the error text follows, and END_OF_ERROR closes it.
	 */
	public static final String DEBUGGER_ERROR = "ERROR The debugger signaled the following error:\n";
	
	public static final String INTERNAL_ERROR = "ERROR The following error was signaled:\n";
	
	public static final String END_OF_ERROR = "\n";
	
	// Synchronization states of the target
	public static final String SYNC_STATE = "ts_sync_state";
	public static final int TS_SYNC_NONE     = 0;
	public static final int TS_SYNC_GET      = 1;
	public static final int TS_SYNC_PUT      = 2;
	public static final int TS_SYNC_ERROR    = 3;
	public static final int TS_SYNC_DONE     = 4;
	public static final int TS_SYNC_TIMER    = 5;
	public static final int TS_SYNC_USER     = 6;
	public static final int TS_SYNC_TIMEOUT  = 7;
	public static final int TS_SYNC_CALLBACK = 8;
	
	/**
	 * Target symbols used for data exchange. They are read and written through their symbol
	 * addresses.
	 */
	public static final String OUTPUT_BUFFER = "ts_output_buffer";
	public static final String INPUT_BUFFER = "ts_input_buffer";
	
	/**
	 * Sentinel for "no breakpoint cached". It is also compared directly with the id returned by
	 * the breakpoint API.
	 */
	public static final int UNKNOWN_BREAKPOINT = -1;
	
	/**
	 * Sentinel for "address not cached yet". It is kept distinct from UNKNOWN_BREAKPOINT.
	 */
	public static final long UNKNOWN_SYMBOL_ADDRESS = -2;
}
