/*
 * Serves one client connection: it reads newline-terminated text commands, passes each to the
 * shared target adapter, and sends every reply through sendToMaster with a length prefix. go()
 * runs the read loop and uses each processCommand result to keep reading, end the session, or
 * report a server shutdown to its caller. A BEGINCONF command hands control to setupTargetServer,
 * which reads further lines itself until ENDCONF and then returns to the main loop. The fDoDebug
 * flag, set by the DEBUG command, turns on console echo and is also copied into the target
 * configuration, so it must arrive before BEGINCONF to reach the adapter.
 */
package com.obbebex.targets.mplabx;

import com.obbebex.targets.mplabx.api.SessionHandler;
import com.obbebex.targets.mplabx.api.TargetAdapter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

public class MPLABXSessionHandler implements SessionHandler {
	/**
	 * Result codes of processCommand that go() switches on; CONTINUE_SESSION matches no case and
	 * so keeps the loop reading.
	 */
	private static final int CLOSE_SERVER	 = 0;
	private static final int CLOSE_SESSION	 = 1;
	private static final int CONTINUE_SESSION= 2;
	
	private String remoteAddress;
	private Socket socket;
	private TargetAdapter targetAdapter;
	private BufferedWriter bufferedWriter;
	private BufferedReader bufferedReader;
	private TessyServer tessyServer;
	/**
	 * Loop condition for go(); it is cleared by CLOSE_SESSION or when sendToMaster finds the
	 * socket unusable, and reading stops after the current command.
	 */
	private boolean fIsConnected = false;
	private boolean fDoDebug = false;
	private int fTypeSize = 8; // Fixed type size used for all target reads and writes.
	
	public MPLABXSessionHandler(TargetAdapter targetAdapter_a, BufferedReader bufferedReader_a, BufferedWriter bufferedWriter_a, Socket socket_a, TessyServer tessyServer_a){
		targetAdapter = targetAdapter_a;
		bufferedReader = bufferedReader_a;
		bufferedWriter = bufferedWriter_a;
		socket = socket_a;
		tessyServer = tessyServer_a;
		remoteAddress = socket.getInetAddress().getHostAddress()+":"+socket.getPort();
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * Returns false only when the peer sent QUIT SERVER, which tells the server thread to shut
	 * down. End of stream, QUIT SESSION, a protocol error or a caught exception all return true.
	 * In every case the finally block closes this session and unregisters it from the server
	 * before the caller sees the value.
	 */
	public boolean go() throws IOException {
		fIsConnected = true;
    	try{
			String line = null;
	        while(fIsConnected && (line = bufferedReader.readLine()) != null){
	        	switch(processCommand(line)){
	        		case CLOSE_SERVER:
	        			return false;
	        		case CLOSE_SESSION:
	        			fIsConnected = false;
	        			break;
	        	}
	        }
		} catch (IOException e){
			// The error goes to the peer here while the writer is still open, because the finally
			// block closes it right after; a bad number in RBUFFER or WBUFFER reaches the
			// NumberFormatException branch the same way.
			String msg = e.getMessage();
			System.err.println("IOException");
			this.sendToMaster(ProtocolConstants.INTERNAL_ERROR + " " + msg + ProtocolConstants.END_OF_ERROR);
			return true;
		} catch (NumberFormatException e){
			String msg = e.getMessage();
			System.err.println("NumberFormatException");
			this.sendToMaster(ProtocolConstants.INTERNAL_ERROR + " " + msg + ProtocolConstants.END_OF_ERROR);
			return true;
		} finally {
			closeSession();
			tessyServer.removeSession(this);
    	}
		return true;
	}

	public void closeSession() throws IOException {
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
			String msg = e.getMessage();
			sendToMaster(ProtocolConstants.DEBUGGER_ERROR + " " + msg + ProtocolConstants.END_OF_ERROR);
		}
	}
	
	/**
	 * Frames a reply as its character count, a space, then the text, so "COMMAND OK\n" (11
	 * characters) goes out as "11 COMMAND OK\n". A SocketException or an unconnected socket only
	 * clears fIsConnected; other IOExceptions propagate.
	 */
	protected void sendToMaster(final String strBuff) throws IOException{
		if(socket.isConnected()){
			try{
				String sendBuff = strBuff.length() + " " + strBuff;
				showInfoMsg("< "+sendBuff); 
				bufferedWriter.write(sendBuff);
				bufferedWriter.flush();
			} catch (SocketException e){
				fIsConnected = false;
			}
		} else
			fIsConnected = false;
	}
	
	/**
	 * The line is split at the first run of spaces: "STATE GET" gives command STATE and data GET.
	 * A line with no space, such as "QUIT", is rejected and ends the session.
	 */
	private int processCommand(String line) throws IOException, NumberFormatException{
		showInfoMsg("> "+line);

		// Every command must carry an argument.
		String[] pairs = line.split("[ ]+", 2);
		String command = pairs[0].trim();
		if (pairs.length == 1) {
			sendToMaster(ProtocolConstants.WRONG_PROTOCOL_ERROR);
			return CLOSE_SESSION;
		}
		// Trimming leaves data empty for a line like "WBUFFER " with a trailing space, and
		// writeInputBuffer then rejects it.
		String data = pairs[1].trim();
		
		if(ProtocolConstants.STATE.equals(command)){
			if(ProtocolConstants.STATE_WAIT.equals(data))
				waitForSyncState();
            else if(ProtocolConstants.STATE_SYNC.equals(data))
            	getSyncState();
            else{
            	sendToMaster(ProtocolConstants.UNKNOWN_COMMAND_ERROR(command + " " + data));
				System.err.println(remoteAddress+" send an unknown command ("+command+" "+data+").");
            }
        } else if(ProtocolConstants.OUTPUT_BUFFER_DATA.equals(command)){
        	readOutputBuffer(Integer.parseInt(data));
        } else if(ProtocolConstants.INPUT_BUFFER_DATA.equals(command)){
        	writeInputBuffer(data);
        } else if(ProtocolConstants.TARGET_COMMAND.equals(command)) {
        	if(ProtocolConstants.TARGET_RESTART_COMMAND.equals(data)) {
        		targetAdapter.targetRestart();
        		sendToMaster(ProtocolConstants.COMMAND_OK);
        	} else if(ProtocolConstants.TARGET_RUN_COMMAND.equals(data)) {
        		targetAdapter.targetRun();
        		sendToMaster(ProtocolConstants.COMMAND_OK);
        	} else {
	        	sendToMaster(ProtocolConstants.UNKNOWN_COMMAND_ERROR(command+" "+data));
	      		System.err.println(remoteAddress+" send an unknown command ("+command+" "+data+").");
        	}
        } else if(ProtocolConstants.SET_BREAKPOINT.equals(command)) {
        	// A debugger error is sent when the adapter rejects the breakpoint, so the peer always
        	// gets a reply for BREAK or UNBREAK.
        	if(targetAdapter.addBreakpoint(data))
        		sendToMaster(ProtocolConstants.COMMAND_OK);
        	else
        		sendToMaster(ProtocolConstants.DEBUGGER_ERROR + " " + data + ProtocolConstants.END_OF_ERROR);
        } else if(ProtocolConstants.UNSET_BREAKPOINT.equals(command)) {
        	if(targetAdapter.removeBreakpoint(data))
        		sendToMaster(ProtocolConstants.COMMAND_OK);
        	else
        		sendToMaster(ProtocolConstants.DEBUGGER_ERROR + " " + data + ProtocolConstants.END_OF_ERROR);
        } else if(ProtocolConstants.BEGIN_DEBUGGER_CONFIGURATION.equals(command)) {
        	// OK is sent before the configuration lines are read, so the peer knows it can start
        	// sending them; a failed setup ends the session.
        	sendToMaster(ProtocolConstants.COMMAND_OK);
        	if (!setupTargetServer(data))
        		return CLOSE_SESSION;
        } else if(ProtocolConstants.QUIT_COMMAND.equals(command)) {
        	if(ProtocolConstants.QUIT_SERVER_COMMAND.equals(data)) {
        		sendToMaster(ProtocolConstants.COMMAND_OK);
        		System.err.println("Server was terminated by " + remoteAddress + ".");
        		return CLOSE_SERVER;
        	} else if(ProtocolConstants.QUIT_SESSION_COMMAND.equals(data)) {
        		sendToMaster(ProtocolConstants.COMMAND_OK);
				return CLOSE_SESSION;
        	} else {
	        	sendToMaster(ProtocolConstants.UNKNOWN_COMMAND_ERROR(command+" "+data));
	      		System.err.println(remoteAddress+" send an unknown command ("+command+" "+data+").");
        	}
		} else if(ProtocolConstants.DEBUG_LEVEL.equals(command)){
        	// Only "true" in any letter case turns debugging on, and any other argument turns it
        	// off. The line is echoed here because showInfoMsg ran before the flag was set.
        	if("true".equals(data.toLowerCase())){
				System.err.println("> "+line);
        		fDoDebug = true;
        	} else {
        		fDoDebug = false;
        	}
        	sendToMaster(ProtocolConstants.COMMAND_OK);
        } else{
        	sendToMaster(ProtocolConstants.UNKNOWN_COMMAND_ERROR(command));
      		System.err.println(remoteAddress+" send an unknown command ("+command+").");
        }
		
		return CONTINUE_SESSION;
	}
	
	/**
	 * Reads size words of fTypeSize from the output buffer and replies in lowercase hex without a
	 * prefix, so values 255 and 16 give "RBUFFER ff 10\n". A null result gets SESSION_ERROR and an
	 * empty one gets OUTPUT_BUFFER_ERROR.
	 */
	private void readOutputBuffer(int size) throws IOException{
		long[] data = targetAdapter.readData(ProtocolConstants.OUTPUT_BUFFER, fTypeSize, size);
		if(data == null){
			sendToMaster(ProtocolConstants.SESSION_ERROR);
			return;
		}
		
		if(data.length == 0){
			sendToMaster(ProtocolConstants.OUTPUT_BUFFER_ERROR);
		} else{
			StringBuffer strBuff = new StringBuffer();
			strBuff.append(ProtocolConstants.OUTPUT_BUFFER_DATA);
			for(long temp : data){
				strBuff.append(" ");
				strBuff.append(Long.toHexString(temp));
			}
			strBuff.append("\n");
			sendToMaster(strBuff.toString());
		}
	}
	
	/**
	 * Parses the argument as space-separated hex, so "ff 10" becomes 255 and 16; a bad digit
	 * throws NumberFormatException up to go().
	 */
	private void writeInputBuffer(String strBuff) throws IOException{
		// If the strBuff is null or of zero length then don't write.
		if (strBuff == null || strBuff.length() == 0) {
			sendToMaster(ProtocolConstants.WRONG_PROTOCOL_ERROR);
			return;
		}
		// To support multiple values we need to split the string.
		String[] dataStr = strBuff.split("[ ]+");
		long[] data = new long[dataStr.length];
		for(int j=0; j<data.length; j++) {
			data[j] = Long.parseLong(dataStr[j],16);
		}
		if(!targetAdapter.writeData(ProtocolConstants.INPUT_BUFFER, data, fTypeSize))
			sendToMaster(ProtocolConstants.WRONG_PROTOCOL_ERROR);
		else
			sendToMaster(ProtocolConstants.COMMAND_OK);
	}

	/**
	 * Waits for a halt, reads the sync word and pauses one second, repeating until the word
	 * differs from TS_SYNC_NONE or cannot be read. The pause runs once more after the final read,
	 * and an interrupt during it is ignored. The reply is the decimal value, e.g. "STATE 4\n", or
	 * STATE_ERROR.
	 */
	private void waitForSyncState() throws IOException{
		long[] syncState;
		do{
			targetAdapter.waitForHalt();
			syncState = targetAdapter.readData(ProtocolConstants.SYNC_STATE, fTypeSize, 1);
			if (syncState == null || syncState.length == 0)
				break;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			
		} while(syncState[0] == ProtocolConstants.TS_SYNC_NONE);
		
		if (syncState == null || syncState.length == 0){
			sendToMaster(ProtocolConstants.STATE_ERROR);
		} else{
			sendToMaster(ProtocolConstants.STATE+" "+syncState[0]+ProtocolConstants.END_OF_ERROR);
		}
	}
	
	private void getSyncState() throws IOException{
		long[] syncState = targetAdapter.readData(ProtocolConstants.SYNC_STATE, fTypeSize, 1);
		if(syncState == null || syncState.length == 0)
			sendToMaster(ProtocolConstants.STATE_ERROR);
		else
			sendToMaster(ProtocolConstants.STATE+" "+syncState[0]+ProtocolConstants.END_OF_ERROR);
	}
	
	/**
	 * Fills the map passed to the adapter's setup: first the DEBUG flag and the BEGINCONF argument
	 * under CHTOOLID, then each KEY VALUE line, stored untrimmed and acknowledged, where a
	 * repeated key overwrites the earlier value. ENDCONF's value goes under BINARY without its own
	 * OK. If the stream ends before ENDCONF, setup still runs with what was collected.
	 */
	private boolean setupTargetServer(String data) throws IOException{
		Map<String, Object> config = new HashMap<String, Object>();
		boolean result = true;
		

		// Adding debug option.
		config.put(ProtocolConstants.DEBUG_LEVEL, fDoDebug);
		
		config.put(ProtocolConstants.CHANGE_TOOL, data);

		String line;
		while ((line = bufferedReader.readLine()) != null) {
			showInfoMsg("> "+line);
			String[] pairs = line.split("[ ]+", 2);
			String key = pairs[0];
			// A line without a value stops setup before the adapter is called, and the caller then
			// ends the session.
			if (pairs.length == 1) {
				sendToMaster(ProtocolConstants.WRONG_PROTOCOL_ERROR);
				return false;
			}
			String value = pairs[1];

			if(ProtocolConstants.END_DEBUGGER_CONFIGURATION.equals(key)){
				config.put(ProtocolConstants.TARGET_BINARY, value);
				break;
			}
			config.put(key, value);
			sendToMaster(ProtocolConstants.COMMAND_OK);
		}
		
		result = targetAdapter.setup(config, this);
		if(fDoDebug)
			targetAdapter.targetInfo();
		if(!result)
			sendToMaster(ProtocolConstants.TARGET_SETUP_ERROR);
		else
			sendToMaster(ProtocolConstants.COMMAND_OK);
		
		return result;
	}
	private void showInfoMsg(final String msg){
		if(fDoDebug){
			System.out.println(msg);
			System.out.flush();
		}
	}
}
