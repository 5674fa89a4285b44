package com.obbebex.targets.crosscore;

import com.obbebex.targets.crosscore.api.SessionHandler;
import com.obbebex.targets.crosscore.api.TargetAdapter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles one client connection: reads newline-terminated commands, drives the target adapter and
 * answers with length-prefixed messages.
 */
public class CROSSCORESessionHandler implements SessionHandler {
	// Return values of command processor
	private static final int CLOSE_SERVER = 0;
	/**
	 * go() ends the whole server only on CLOSE_SERVER; CLOSE_SESSION and CONTINUE_SESSION keep the
	 * server alive.
	 */
	private static final int CLOSE_SESSION = 1;
	private static final int CONTINUE_SESSION = 2;

	// Currently connected target adapter
	private TargetAdapter targetAdapter;

	// Stream for master process 
	private BufferedReader bufferedReader;
	private BufferedWriter bufferedWriter;
	private Socket socket;
	private String remoteAddress;

	// Actual connetion state
	private boolean fIsConnected = false;
	// Actual specification of debugging level
	private boolean fDoDebug = false;
	// Legth of the target data types
	private int fTypeSize = 8;

	// Server that owns this session
	private TessyServer tessyServer;

	/**
	 * The socket must already be connected, because the remote address is read from it here and a
	 * null socket throws.
	 */
	public CROSSCORESessionHandler(TargetAdapter ta, BufferedReader br, BufferedWriter bw, Socket s, TessyServer ts) {
		this.targetAdapter = ta;
		this.bufferedReader = br;
		this.bufferedWriter = bw;
		this.socket = s;
		this.tessyServer = ts;
		this.remoteAddress = s.getInetAddress().getHostAddress() + ":" + s.getPort();
	}

	@Override
	public String getRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * This is the TESSY protocol driver. It continuously reads commands from
	 * master tool and forwards this commands to target system.
	 * @throws IOException 
	 */
	public boolean go() throws IOException {
		// Read command from input stream as long there is a connection
		fIsConnected = true;
		try {
			String fullCommand;
			// The loop stops on end of stream (client closed), on a CLOSE_SESSION result, or when
			// sendToMaster finds the socket gone and clears fIsConnected.
			while (fIsConnected && ((fullCommand = bufferedReader.readLine()) != null)) {
				// A command that returns CLOSE_SESSION still runs the finally block, which closes
				// the streams and deregisters this session.
				switch (processCommand(fullCommand)) {
				case CLOSE_SERVER:
					return false;
				case CLOSE_SESSION:
					fIsConnected = false;
					break;
				case CONTINUE_SESSION:
					break;
				}
			}
		} catch (IOException e) {
			// The error reply is sent before the finally block closes the writer; if the order
			// changed, the reply would never reach the client.
			String errorMessage = e.getMessage(); 
			System.err.println("IOException");
			sendToMaster(ProtocolConstants.INTERNAL_ERROR + " " + errorMessage + ProtocolConstants.END_OF_ERROR);
			return true;
		} catch (NumberFormatException e) {
			String errorMessage = e.getMessage();
			System.err.println("NumberFormatException");
			sendToMaster(ProtocolConstants.INTERNAL_ERROR + " " + errorMessage + ProtocolConstants.END_OF_ERROR);
			return true;
		} finally {
			// The session is closed and removed on every exit path, including CLOSE_SERVER, so
			// removeSession is always called exactly once per go().
			closeSession();
			tessyServer.removeSession(this);
		}
		// True means the server keeps running; only the QUIT SERVER path returns false.
		return true;
	}

	/**
	 * This method closes the communication with Tessy.
	 * 
	 * @throws IOException
	 */
	public void closeSession() throws IOException {
		// Each resource is set to null after closing, so a second call (from go() and from
		// quitServer) closes nothing twice.
		try {
			if (targetAdapter != null) {
				targetAdapter.closeSession();
				targetAdapter = null;
			}
			if (bufferedReader != null) {
				bufferedReader.close();
				bufferedReader = null;
			}
			if (bufferedWriter != null) {
				bufferedWriter.close();
				bufferedWriter = null;
			}
		} catch (Exception e) {
			String errorMessage = e.getMessage();
			// After the writer is closed or nulled, this error report itself can fail and its
			// exception propagates to the caller.
			sendToMaster(ProtocolConstants.DEBUGGER_ERROR + " " + errorMessage + ProtocolConstants.END_OF_ERROR);
		}
	}

	/**
	 * This method sends a given String to master and flushes the output stream.
	 * 
	 * @param s
	 *            the String
	 * @throws IOException
	 */
	protected void sendToMaster(String s) throws IOException {
		// Socket.isConnected stays true after a peer disconnect; a broken pipe is caught below as
		// SocketException instead.
		if (socket.isConnected()) {
			try {
				// Write message length in the beginning
				String toSend = s.length() + " " + s;
				if (fDoDebug)
					System.err.print("< '" + toSend + "'");
				bufferedWriter.write(toSend);			
				bufferedWriter.flush();
			} catch (SocketException e) {
				fIsConnected = false;
			}
		} else
			fIsConnected = false;
	}

	/**
	 * This method is responsible for command processing.
	 * 
	 * @param command
	 *            the command as String
	 * @return the command level
	 * @throws IOException
	 * @throws NumberFormatException
	 */
	private int processCommand(String command) throws IOException, NumberFormatException {
		if (fDoDebug)
			System.err.println("> " + command);
		// Split command as ("CMD command" or "CMD")
		String[] args = command.split("[ ]+", 2);
		// Extract command 
		String cmd = args[0].trim();
		// Every command needs an argument; a bare word such as "QUIT" ends the session with a
		// protocol error.
		if (args.length == 1) {
			sendToMaster(ProtocolConstants.WRONG_PROTOCOL_ERROR);
			return CLOSE_SESSION;
		}
		// Extract the command arguments 
		String arg = args[1].trim();
		if (ProtocolConstants.STATE.equals(cmd)) {
			if (ProtocolConstants.STATE_WAIT.equals(arg)){
				waitForSyncState();
			} else if (ProtocolConstants.STATE_SYNC.equals(arg)) {
				getSyncState();
			} else {
				sendToMaster(ProtocolConstants.UNKNOWN_COMMAND_ERROR(cmd + " " + arg));
				System.err.println(remoteAddress + " send an unknown command (" + cmd + " " + arg + ").");
			}
		} else if (ProtocolConstants.OUTPUT_BUFFER_DATA.equals(cmd)) {
			// The size is decimal text; for example "RBUFFER 16" asks the adapter for 16 elements.
			int transferSize = Integer.parseInt(arg);
			readOutputBuffer(transferSize);
		} else if (ProtocolConstants.INPUT_BUFFER_DATA.equals(cmd)) {
			writeInputBuffer(arg);
		} else if (ProtocolConstants.TARGET_COMMAND.equals(cmd)){
			if (ProtocolConstants.TARGET_RESTART_COMMAND.equals(arg)) {
				targetAdapter.targetRestart();
				sendToMaster(ProtocolConstants.COMMAND_OK);
			} else if (ProtocolConstants.TARGET_RUN_COMMAND.equals(arg)) {
				targetAdapter.targetRun();
				sendToMaster(ProtocolConstants.COMMAND_OK);
			} else {
				sendToMaster(ProtocolConstants.UNKNOWN_COMMAND_ERROR(cmd + " " + arg));
				System.err.println(remoteAddress + " send an unknown command (" + cmd + " " + arg + ").");
			}
		} else if (ProtocolConstants.SET_BREAKPOINT.equals(cmd)){
			// A failed breakpoint request is answered with a debugger error.
			if (targetAdapter.addBreakpoint(arg)) {
				sendToMaster(ProtocolConstants.COMMAND_OK);
			} else {
				sendToMaster(ProtocolConstants.DEBUGGER_ERROR + " " + cmd + " " + arg + ProtocolConstants.END_OF_ERROR);
			}
		} else if (ProtocolConstants.UNSET_BREAKPOINT.equals(cmd)){
			if (targetAdapter.removeBreakpoint(arg)) {
				sendToMaster(ProtocolConstants.COMMAND_OK);
			} else {
				sendToMaster(ProtocolConstants.DEBUGGER_ERROR + " " + cmd + " " + arg + ProtocolConstants.END_OF_ERROR);
			}
		} else if (ProtocolConstants.BEGIN_DEBUGGER_CONFIGURATION.equals(cmd)) {
			// COMMAND OK goes out first to acknowledge BEGINCONF, and setupTargetServer then sends
			// a second reply for the final result.
			sendToMaster(ProtocolConstants.COMMAND_OK);
			if (!setupTargetServer(arg)){
				return CLOSE_SESSION;
			}			
		} else if(ProtocolConstants.QUIT_COMMAND.equals(cmd)) {			
			if (ProtocolConstants.QUIT_SERVER_COMMAND.equals(arg)) {
				sendToMaster(ProtocolConstants.COMMAND_OK);
				System.err.println("Server was terminated by " + remoteAddress + ".");
				return CLOSE_SERVER;
			} else if (ProtocolConstants.QUIT_SESSION_COMMAND.equals(arg)) {
				sendToMaster(ProtocolConstants.COMMAND_OK);
				return CLOSE_SESSION;
			} else {
				sendToMaster(ProtocolConstants.UNKNOWN_COMMAND_ERROR(cmd + " " + arg));
				System.err.println(remoteAddress + " send an unknown command (" + cmd + " " + arg + ").");
			}
		} else if (ProtocolConstants.DEBUG_LEVEL.equals(cmd)) {
			// Any value other than "true", ignoring case, turns debug logging off.
			if("true".equals(arg.toLowerCase())){
				System.err.println("> " + command);
				fDoDebug = true;
			} else {
				fDoDebug = false;
			}
			sendToMaster(ProtocolConstants.COMMAND_OK);
		} else {
			sendToMaster(ProtocolConstants.UNKNOWN_COMMAND_ERROR(cmd));
			System.err.println(remoteAddress + " send an unknown command (" + cmd + ").");
		}
		return CONTINUE_SESSION;
	}
	
	/**
	 * Reads target data and forwards them to master 
	 * @param transferSizeFromMaster 
	 */
	private void readOutputBuffer(int transferSizeFromMaster) throws IOException {
		// Start reading data
		long[] readData = targetAdapter.readData(ProtocolConstants.OUTPUT_BUFFER, fTypeSize, transferSizeFromMaster);
		// A null result means no adapter session, while an empty array means the buffer could not
		// be read; the two give different errors.
		if (readData == null) {
			sendToMaster(ProtocolConstants.SESSION_ERROR);
			return;
		} else if (readData.length == 0){
			sendToMaster(ProtocolConstants.OUTPUT_BUFFER_ERROR);
			return;
		} else {
			// Build a string to represent an answer for the master
			StringBuffer sb = new StringBuffer();
			sb.append(ProtocolConstants.OUTPUT_BUFFER_DATA);
			for (long b : readData) {
				sb.append(" ");
				// Only the low byte of each element is sent, as lowercase hex with no leading
				// zero: 0x1F4 becomes "f4", and 5 becomes "5".
				String res2 = Long.toHexString(b);
				if (res2.length() > 2)
					res2 = res2.substring(res2.length() - 2, res2.length());
				sb.append(res2);
			}
			sb.append("\n");
			sendToMaster(sb.toString());
		}
	}
	
	/**
	 * Writes Tessy data to target through the CROSSCORE connection 
	 * @param dataToWriteFromMaster 
	 */
	private void writeInputBuffer(String dataToWriteFromMaster) throws IOException {
		// args[1] is trimmed and never empty, so this check only applies when the method is called
		// with other input.
		if (dataToWriteFromMaster == null || dataToWriteFromMaster.length() == 0){
			sendToMaster(ProtocolConstants.WRONG_PROTOCOL_ERROR);
			return;
		}
		// Parse Tessy data
		String[] parsedData = dataToWriteFromMaster.split("[ ]+");
		// Build the array of bytes to be write to target
		long[] dataToWrite = new long[parsedData.length];
		for (int i = 0; i < dataToWrite.length; i++) {
			// Values are hexadecimal, so "WBUFFER 0a ff" writes 10 and 255; parse errors propagate
			// to go().
			dataToWrite[i] = Long.parseLong(parsedData[i], 16);
		}
		// Start writing data
		if (!targetAdapter.writeData(ProtocolConstants.INPUT_BUFFER, dataToWrite, fTypeSize)) {
			// On a write failure the client receives only the error.
			sendToMaster(ProtocolConstants.WRONG_PROTOCOL_ERROR);
			return;
		}
		sendToMaster(ProtocolConstants.COMMAND_OK);
	}

	/**
	 * Reads the status of test execution and forwards it to master 
	 */
	private void waitForSyncState() throws IOException {
		long[] state;
		// Waits until an other state will be established
		while (true) {
			// Waits until target system stops
			targetAdapter.waitForHalt();
			// Read target state
			state = targetAdapter.readData(ProtocolConstants.SYNC_STATE, fTypeSize, 1);
			// A failed read leaves the loop at once and gives STATE_ERROR below.
			if (state == null || state.length == 0){
				break;
			} else {
				// Wait to give target chance to set different test state before reading next time
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				// The loop polls until the sync state differs from TS_SYNC_NONE, with no time
				// limit.
				if (state[0] != ProtocolConstants.TS_SYNC_NONE) {
					break;
				}				
			}
		}

		// Designates state to master process
		if (state != null && state.length != 0){
			// The state is sent in decimal, for example "STATE 4\n".
			sendToMaster("STATE " + state[0] + "\n");
		} else {
			sendToMaster(ProtocolConstants.STATE_ERROR);
		}
	}

	/**
	 * Forwards the target state to master
	 */
	private void getSyncState() throws IOException {
		long[] state;
		// Read target state
		state = targetAdapter.readData(ProtocolConstants.SYNC_STATE, fTypeSize, 1);		

		// Designates state to master process
		if (state != null && state.length != 0){
			sendToMaster("STATE " + state[0] + "\n");
		} else {
			sendToMaster(ProtocolConstants.STATE_ERROR);
		}		
	}

	/**
	 * This method handles the debugger configuration during the startup.
	 * @param toolId 
	 * 
	 * @throws IOException
	 */
	private boolean setupTargetServer(String toolId) throws IOException {
		// The adapter receives DEBUG as a Boolean, CHTOOLID as the BEGINCONF argument, every other
		// configuration line by its keyword, and ENDCONF's argument under BINARY.
		Map<String, Object> settings = new HashMap<String, Object>();
		boolean fIsOk = true;
		
		// Generates HashMap with the configuration values
		settings.put(ProtocolConstants.DEBUG_LEVEL, fDoDebug);
		settings.put(ProtocolConstants.CHANGE_TOOL, toolId);
		String configurationLine;		
		// Parses configuration parameters from debugger
		while ((configurationLine = bufferedReader.readLine()) != null) {
			if (fDoDebug)
				System.err.println("> " + configurationLine);
			// Extract configured parameters
			String[] pair = configurationLine.split("[ ]+", 2);
			String cmd = pair[0];
			// This exits without calling the adapter setup or sending the final reply.
			if (pair.length == 1) {
				sendToMaster(ProtocolConstants.WRONG_PROTOCOL_ERROR);
				return false;
			}
			String arg = pair[1];
			if (ProtocolConstants.END_DEBUGGER_CONFIGURATION.equals(cmd)) {
				settings.put(ProtocolConstants.TARGET_BINARY, arg);
				break;
			} else {
				// Adding the parameter to internal HashMap
				settings.put(cmd, arg);
				// Each parameter line gets its own acknowledgement; ENDCONF does not, and its
				// reply is sent after the setup.
				sendToMaster(ProtocolConstants.COMMAND_OK);
			}
		}		
		// Forwards configured parameters to target side
		fIsOk = targetAdapter.setup(settings, this);

		if (fDoDebug)
			targetAdapter.targetInfo();
		// Check if everything was OK
		if (!fIsOk) {
			// Send error
			sendToMaster(ProtocolConstants.TARGET_SETUP_ERROR);
		} else {
			sendToMaster(ProtocolConstants.COMMAND_OK);
		}
		return fIsOk;
	}
	
}
