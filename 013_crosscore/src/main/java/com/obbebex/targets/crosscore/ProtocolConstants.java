package com.obbebex.targets.crosscore;

/**
 * Holds the command words and replies of the line protocol, plus the target variable names and
 * sync state codes. Replies end in "\n", and sendToMaster adds the length prefix.
 */
public class ProtocolConstants {
	/** Protocol command to read the output buffer from target */ 
	public final static String			OUTPUT_BUFFER_DATA            = "RBUFFER";
	/** Protocol command to write to the input buffer in target */
	public final static String			INPUT_BUFFER_DATA             = "WBUFFER";
	/** Protocol command to begin debugger configuration */
	public final static String			BEGIN_DEBUGGER_CONFIGURATION  = "BEGINCONF";
	/** Protocol command to end debugger configuration */
	public final static String			END_DEBUGGER_CONFIGURATION    = "ENDCONF";
	/** Protocol command to check server's name */
	public final static String			DEBUG_SERVER_NAME             = "SERVER";
	/** Protocol command to send a command to target */
	public static final String			TARGET_COMMAND                = "TARGET";
	/** Protocol command to restart target */
	public final static String			TARGET_RESTART_COMMAND        = "RESTART";
	/** Protocol parameter to load solution of target in multicore system */
	public final static String			TARGET_BINARY             = "BINARY";
	/** Protocol command to run target */
	public final static String			TARGET_RUN_COMMAND            = "RUN";
	/** Protocol command to set breakpoint */
	public final static String			SET_BREAKPOINT                = "BREAK";
	/** Protocol command to remove breakpoint */
	public final static String			UNSET_BREAKPOINT              = "UNBREAK";
	/** Protocol command to check board type */
	public final static String			BOARD_NAME                    = "BOARD";
	/** Protocol command to check CPU type */
	public final static String			CPU_NAME                      = "CPU";
	/** Protocol command to send the size of data types, that are configured on master process */
	public final static String			TYPE_SIZE                     = "TYPESIZE";
	/** Protocol command to get state of test system on target */
	public final static String			STATE                         = "STATE";
	/** Protocol command to wait for changing of state of test system on target */
	public final static String			STATE_WAIT                    = "WAIT";
	/** Protocol command to get state of test system on target */
	public final static String			STATE_SYNC                    = "GET";
	/** Protocol command to terminate the server or the session between debugger and server */
	public final static String			QUIT_COMMAND                  = "QUIT";
	/** Protocol command to terminate the server */
	public final static String			QUIT_SERVER_COMMAND           = "SERVER";
	/** Protocol command to terminate the session between debugger and server */
	public static final String			QUIT_SESSION_COMMAND          = "SESSION";
	/** Protocol command to send when a Tessy command was successfully executed */
	public final static String			COMMAND_OK                    = "COMMAND OK\n";
	/** Protocol parameter to set the level for logging into the console */
	public final static String			DEBUG_LEVEL                   = "DEBUG";
	/** Protocol parameter to connect to one board (core) on multicore system */
	public final static String			CHANGE_TOOL          		  = "CHTOOLID";	
	/** Protocol parameter to select erasing of the flash */
	public final static String			FLASH_ERASE_SELECTION		  = "OPTFES";
	/** Protocol parameter to display details of the flash tool options */
	public final static String			PRINT_FLASH_OPTIONS			  = "OPTPFO";
	/** Protocol parameter to enable file tracing option */
	public final static String			FILE_TRACING_BEGIN			  = "FTBEGIN";
	/** Protocol parameter to disable file tracing option */
	public final static String			FILE_TRACING_END			  = "FTEND";	
	/** Protocol parameter to define tracing option */
	public final static String			CONSOLE_TRACING			      = "CTRACING";	

/*
 *   ============= Messages to display ================
 */		
	/** Protocol message to display if a session was not established yet */
	public final static String  SESSION_ERROR        = "ERROR There's no debug session! Please, check your target configuration." + "\n";
	/** Protocol message to display if a test state wasn't received from debugger */
	public final static String STATE_ERROR          = "ERROR State couldn't be determined! Please, check your memory map and/or linker command file." + "\n";
	/** Protocol message to display if configuration couldn't be read */
	public final static String  CONFIG_FILE_ERROR    = "ERROR Configuration couldn't be read! Please, check your target configuration." + "\n";
	/** Protocol message to display if output buffer reading wasn't successfully */
	public final static String OUTPUT_BUFFER_ERROR  = "ERROR Output buffer couldn't be read! Please, check your memory map and/or linker command file." + "\n";
	/** Protocol message to display if communication between Tessy and Crosscore breaks */
	public final static String WRONG_PROTOCOL_ERROR = "ERROR Wrong protocol! Please, update your Tessy Crosscore adapter." + "\n";
	/** Protocol message to display if parameters for target setup weren't set correctly */
	public final static String TARGET_SETUP_ERROR   = "ERROR Target setup failed! Please, update your Tessy Crosscore adapter." + "\n";
	/** Protocol message to display if a debugger error occurs */
	public final static String DEBUGGER_ERROR       = "ERROR The debugger signaled the following error:" + "\n";
	/** Protocol message to display if any other internal error occurs */
	public final static String INTERNAL_ERROR       = "ERROR The following error was signaled:" + "\n";
	/** Protocol message to indicate end of the error message */
	public final static String END_OF_ERROR         = "\n";
	/** Protocol message when a command is not supported by Tessy Crosscore adapter */
	public static final String UNKNOWN_COMMAND_ERROR(String cmd) { return "ERROR Unknown command: " + cmd + ". Please, update your Tessy Crosscore adapter." + "\n"; }

	
	/*
	 *   ============= Internal configuration  ================
	 */		
	/** The name of the {@link INPUT_BUFFER} variable. */
	public final static String			INPUT_BUFFER                  = "ts_input_buffer";
	/** The name of the {@link OUTPUT_BUFFER} variable. */
	public final static String			OUTPUT_BUFFER                 = "ts_output_buffer";
	/** The name of the {@link SYNC_STATE} variable. */
	public final static String			SYNC_STATE                    = "ts_sync_state";
	// Values for the ts_sync_state variable
	/**
	 * The value for the {@link SYNC_STATE} to inform internal control program that there is no active test.
	 * */
	public static final int				TS_SYNC_NONE                  = 0;
	/** This state of the {@link SYNC_STATE} is set by the TESSY. The GET
	 * command of the control unit sets this state. */
	public final static int				TS_SYNC_GET                   = 1;
	/** This state of the {@link SYNC_STATE} is set by the TESSY. The PUT command of
	 * the control unit sets this state. */
	public final static int				TS_SYNC_PUT                   = 2;
	/** This state of the {@link SYNC_STATE} is set by the TESSY. The ERROR command
	 * of the control unit sets this state. */
	public final static int				TS_SYNC_ERROR                 = 3;
	/** This state of the {@link SYNC_STATE} is set by the TESSY. The DONE command of
	 * the control unit sets this state. */
	public final static int				TS_SYNC_DONE                  = 4;
	/** This state of the {@link SYNC_STATE} is set by the TESSY. The TIMER command of
	 * the control unit sets this state. */
	public final static int				TS_SYNC_TIMER                 = 5;
	/** This state of the {@link SYNC_STATE} is set by the TESSY. The USER command of
	 * the control unit sets this state. */
	public final static int				TS_SYNC_USER                  = 6;
	/** This state of the {@link SYNC_STATE} is set by the TESSY. The TIMEOUT command of
	 * the control unit sets this state. */
	public final static int				TS_SYNC_TIMEOUT               = 7;
	/**
	 * This state of the {@link SYNC_STATE} is set by the TESSY. The GET or PUT callback function which is
	 * called by the control unit task sets this state.
	 */
	public final static int				TS_SYNC_CALLBACK              = 8;
	/** Test is enabled for a multicore. */
	public final static String			TARGET_PLATFORM               = "TARGETPLATFORM";
	/** Set internal use the multicore is emulated. */
	public final static String			MULTICORE_EMULATOR            = "MULTICOREEMULATOR";

}
