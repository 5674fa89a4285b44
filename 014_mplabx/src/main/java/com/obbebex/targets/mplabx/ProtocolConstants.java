/*
 * Holds the wire vocabulary used by the session handler: the command keywords matched against the
 * first word of each line, the complete reply texts, the target symbol names passed to the
 * adapter, and the numeric sync-state codes read back from the target. Each reply text ends in a
 * newline, so the handler only adds the length prefix and, for error details, the message and
 * END_OF_ERROR.
 */
package com.obbebex.targets.mplabx;

public class ProtocolConstants {
	public static final String OUTPUT_BUFFER_DATA			= "RBUFFER";
	public static final String INPUT_BUFFER_DATA			= "WBUFFER";
	public static final String BEGIN_DEBUGGER_CONFIGURATION	= "BEGINCONF";
	public static final String END_DEBUGGER_CONFIGURATION	= "ENDCONF";
	public static final String DEBUG_SERVER_NAME			= "SERVER";
	public static final String TARGET_COMMAND				= "TARGET";
	public static final String TARGET_RESTART_COMMAND		= "RESTART";
	/**
	 * Config-map key under which setupTargetServer stores the argument of the ENDCONF line.
	 */
	public static final String TARGET_BINARY				= "BINARY";
	public static final String TARGET_RUN_COMMAND			= "RUN";
	public static final String SET_BREAKPOINT				= "BREAK";
	public static final String UNSET_BREAKPOINT				= "UNBREAK";
	public static final String BOARD_NAME					= "BOARD";
	public static final String CPU_NAME						= "CPU";
	public static final String MEMORY_TYPE					= "MEMORYTYPE";
	public static final String TYPE_SIZE					= "TYPESIZE";
	public static final String STATE						= "STATE";
	public static final String STATE_WAIT					= "WAIT";
	public static final String STATE_SYNC					= "GET";
	public static final String QUIT_COMMAND					= "QUIT";
	/**
	 * Same text as DEBUG_SERVER_NAME; as the argument of QUIT it stops the whole server, not just
	 * the session.
	 */
	public static final String QUIT_SERVER_COMMAND			= "SERVER";
	public static final String QUIT_SESSION_COMMAND			= "SESSION";
	/**
	 * The acknowledgement for most commands and for each configuration line.
	 */
	public static final String COMMAND_OK					= "COMMAND OK\n";
	public static final String DEBUG_LEVEL					= "DEBUG";
	/**
	 * Config-map key for the argument that came with BEGINCONF.
	 */
	public static final String CHANGE_TOOL					= "CHTOOLID";
	public static final String FLASH_ERASE_SELECTION		= "OPTFES";
	public static final String PRINT_FLASH_OPTIONS			= "OPTPFO";	
	public static final String FILE_TRACING_BEGIN			= "FTBEGIN";
	public static final String FILE_TRACING_END				= "FTEND";
	public static final String CONSOLE_TRACING				= "CTRACING";
	public static final String SESSION_ERROR				= "ERROR There's no debug session! Please, check your target configuration.\n";
	public static final String STATE_ERROR					= "ERROR State couldn't be determined! Please, check your memory map and/or linker command file.\n";
	public static final String CONFIG_FILE_ERROR			= "ERROR Configuration couldn't be read! Please, check your target configuration.\n";
	public static final String OUTPUT_BUFFER_ERROR			= "ERROR Output buffer couldn't be read! Please, check your memory map and/or linker command file.\n";
	public static final String WRONG_PROTOCOL_ERROR			= "ERROR Wrong protocol! Please, update your Tessy MPLAB X adapter.\n";
	public static final String TARGET_SETUP_ERROR			= "ERROR Target setup failed! Please, update your Tessy MPLAB X adapter.\n";
	/**
	 * Ends in a newline because callers append a space, the detail text and END_OF_ERROR, which
	 * makes a two-line message.
	 */
	public static final String DEBUGGER_ERROR				= "ERROR The debugger signaled the following error:\n";
	public static final String INTERNAL_ERROR				= "ERROR The following error was signaled:\n";
	/**
	 * Also ends the STATE reply, e.g. "STATE 4\n".
	 */
	public static final String END_OF_ERROR					= "\n";
	
	/**
	 * Target symbol names that readData and writeData receive to find the sync word and the two
	 * data buffers.
	 */
	public static final String SYNC_STATE					= "ts_sync_state";
	/**
	 * Codes for the value read from ts_sync_state; while it equals TS_SYNC_NONE, waitForSyncState
	 * keeps polling.
	 */
	public static final int TS_SYNC_NONE					= 0;
	public static final int TS_SYNC_GET						= 1;
	public static final int TS_SYNC_PUT						= 2;
	public static final int TS_SYNC_ERROR					= 3;
	public static final int TS_SYNC_DONE					= 4;
	public static final int TS_SYNC_TIMER					= 5;
	public static final int TS_SYNC_USER					= 6;
	public static final int TS_SYNC_TIMEOUT					= 7;
	public static final int TS_SYNC_CALLBACK				= 8;
	public static final String INPUT_BUFFER					= "ts_input_buffer";
	public static final String OUTPUT_BUFFER				= "ts_output_buffer";
	
	public static final int UNKNOWN_BREAKPOINT				= -1;
	
	public static final long UNKNOWN_SYMBOL_ADDRESS			= -2;
	
	/**
	 * Builds the unknown-command reply: "FOO" gives "ERROR Unknown command: FOO." followed by the
	 * fixed advice text and a newline.
	 */
	public static final String UNKNOWN_COMMAND_ERROR(String command){
		return "ERROR Unknown command: "+command+". Please, update your Tessy MPLAB X adapter.\n";
	}
}
