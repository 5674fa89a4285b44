package com.obbebex.dss.tessyadapter;

import com.ti.ccstudio.scripting.environment.ScriptingEnvironment;
import com.ti.ccstudio.scripting.environment.ScriptingException;
import com.ti.debug.engine.scripting.DebugServer;
import com.ti.debug.engine.scripting.DebugSession;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Wraps one scripting environment and keeps a cache entry per opened debug session. Every
 * session-taking method looks its session up in sessionMap, so sessions not opened through
 * getDebugSession are refused or ignored.
 */
public class DSSAdapter {
	
	private ScriptingEnvironment scriptingEnvironment;
	
	/**
	 * Keyed by DebugSession identity as the scripting API hands it out; an entry is added in
	 * getDebugSession and never removed, even by closeSession.
	 */
	private Map<DebugSession, DSSAdapterCache> sessionMap = new HashMap<DebugSession, DSSAdapterCache>();
	
	public DSSAdapter() throws ScriptingException {

		// Launch the scripting environment
		scriptingEnvironment = ScriptingEnvironment.instance();
		// A null environment is only reported here, not thrown, so the first later use of
		// scriptingEnvironment fails instead.
		if(scriptingEnvironment == null){
			System.err.println("Couldn't launch scripting environment.");
		}
	}
	
	/**
	 * Returns a new DSS session
	 * 
	 * @param options HashMap that contains all needed Options to configurate the target
	 * @param debugServerName Server name which should be instantiated
	 * @param configuration Loads the configuration with filename configuration into debug server
	 * @param boardName Debug server uses the name of the board to select a session
	 * @param cpuName Debug server uses the name of the cpu to pick the correct session
	 * @param targetFileName Name of the program file which should be loaded to the target
	 * @param sessionHandler Handler used to send messages back to the master
	 * @return A new <var>DebugSession</var> which is identified with <var>boardName</var> and <var>cpuName</var>
	 * @exception ScriptingException
	 */
	public DebugSession getDebugSession(Map<String, String> options, String debugServerName, String configuration, String boardName, String cpuName, String targetFileName, SessionHandler sessionHandler) throws ScriptingException{
		// Check for empty strings and simple null-values
		if(debugServerName == null || debugServerName.length() == 0){
			// Empty or null names fall back to defaults; "*" for board and CPU lets openSession
			// match any board or CPU.
			debugServerName = "DebugServer.1";
		}
		if(boardName == null || boardName.length() == 0){
			boardName = "*";
		}
		if(cpuName == null || cpuName.length() == 0){
			cpuName = "*";
		}
		
		// Start Debug Server
		DebugServer debugServer = (DebugServer) scriptingEnvironment.getServer(debugServerName);
		
		// Configure the debug server for the board and CPU
		debugServer.setConfig(configuration);
		
		// Open a session for the given board and CPU ("*" matches any)
		DebugSession debugSession = debugServer.openSession(boardName, cpuName);
		
		// Get a session
		debugServer.getSession(".*");
		
		// Remember this server-session pair
		sessionMap.put(debugSession, new DSSAdapterCache(debugServer, sessionHandler));
		
		// Set console trace level to warning (hide CCS information notes)
		scriptingEnvironment.traceSetConsoleLevel("WARNING");
		
		// Connect to target
		System.err.println("Connecting to target.");
		// A failed connect is only printed; the reset below still runs and may then throw on an
		// unconnected target.
		try{
			debugSession.target.connect();
		}
		catch (ScriptingException se) {
			System.err.println(se.getMessage());				
		}
		
		// Reset target after connecting
		debugSession.target.reset();
		
		// Options are applied after reset and before loadProgram, so flash-related settings are in
		// effect when the program is written.
		if(options.size() > 0){
			if(options.containsKey("PrintFlashOptions")){
				// "PrintFlashOptions" set to true (any case) only lists the flash options and
				// returns early: no other option is applied, no program is loaded and breakpoints
				// are not cleared. The session is still registered.
				if(options.get("PrintFlashOptions").toLowerCase().equals("true")){
					System.err.println("Flash Options List:");
					debugSession.options.printOptions("Flash");
					return debugSession;
				}
				else
					options.remove("PrintFlashOptions");
			}
				
			// The map is not copied: any other value of "PrintFlashOptions" was removed above,
			// which changes the caller's map, and the key is never passed to the target.
			Set<Map.Entry<String, String>> entrySet = options.entrySet();
			Iterator<Map.Entry<String, String>> iter = entrySet.iterator();
			while(iter.hasNext()){
				Map.Entry<String, String> entry = iter.next();
				String name = entry.getKey();
				String value = entry.getValue();
				// A null value skips the boolean check and is passed to setString unchanged.
				String lcValue = value != null ? value.toLowerCase() : null;
				System.err.println("Setting option '" + name + "' to '" + value + "'.");
				// Only "true" or "false" in any case become booleans; every other value, including
				// numbers, is set as a string.
				if("true".equals(lcValue)){
					debugSession.options.setBoolean(name, true);
				}
				else
				if("false".equals(lcValue)){
					debugSession.options.setBoolean(name, false);
				}
				else
				{
					debugSession.options.setString(name, value);
				}
			}
		}
		
		// Load target file
		System.err.println("Loading Program.");
		// Breakpoints are cleared after loading, so no breakpoint from an earlier load or session
		// stays active; the cache starts empty for a new session.
		debugSession.memory.loadProgram(targetFileName);
		
		// Remove all breakpoints
		debugSession.breakpoint.removeAll();
		
		System.err.println("Ready for testing.");
		
		return debugSession;
	}
	
	/**
	 * Adds a breakpoint to the specified symbol
	 * 
	 * @param debugSession The targeted debug session for this action
	 * @param symbol Debug symbol to which a breakpoint should be added
	 * @return <var>True</var> on success, otherwise a fatal error was occured
	 * @exception ScriptingException
	 */
	public boolean addBreakpoint(DebugSession debugSession, String symbol) throws ScriptingException{
		// Returns false without a message to the master, because the handler is only reachable
		// through the session's cache entry.
		if(debugSession == null){
			System.err.println("ERROR DSSAdapter: addBreakpoint: Debug session must not be null.");
			return false;
		}
		
		DSSAdapterCache dssAdapterCache = sessionMap.get(debugSession);
		// An unknown session gets no message for the same reason.
		if(dssAdapterCache == null){
			return false;
		}
		
		if(symbol == null){
			dssAdapterCache.sendToMaster("ERROR DSSAdapter: addBreakpoint: Debug symbol must not be null.");
			return false;
		}
		
		// Did the breakpoint already exist?
		if(sessionMap.get(debugSession).getBreakpointId(symbol) == ProtocolConstants.UNKNOWN_BREAKPOINT){
			// Set breakpoint
			int bpId = debugSession.breakpoint.add(symbol);
			// The breakpoint API result is compared with UNKNOWN_BREAKPOINT (-1), which this code
			// treats as the failure marker.
			if(bpId == ProtocolConstants.UNKNOWN_BREAKPOINT){
				dssAdapterCache.sendToMaster("ERROR DSSAdapter: addBreakpoint: Setting breakpoint to " + symbol + " failed.");
				return false;
			}
			else {
				// Logging
				scriptingEnvironment.traceWrite(debugSession, "Adding breakpoint " + symbol + ".");
				
				// Remember breakpoint
				sessionMap.get(debugSession).addBreakpointId(symbol, bpId);
			}
		}
		// Adding a symbol that is already cached sets no second breakpoint and still returns true.
		return true;
	}
	
	/**
	 * Removes a breakpoint from the specified symbol
	 * 
	 * @param debugSession The targeted debug session for this action
	 * @param symbol Debug symbol from which a breakpoint should be removed
	 * @return <var>True</var> on success, otherwise a fatal error was occured
	 * @exception ScriptingException
	 */
	public boolean removeBreakpoint(DebugSession debugSession, String symbol) throws ScriptingException{
		if(debugSession == null){
			System.err.println("ERROR DSSAdapter: removeBreakpoit: Debug session must not be null.");
			return false;
		}
		
		DSSAdapterCache dssAdapterCache = sessionMap.get(debugSession);
		if(dssAdapterCache == null){
			return false;
		}
		
		if(symbol == null){
			dssAdapterCache.sendToMaster("ERROR DSSAdapter: removeBreakpoit: Debug symbol must not be null.");
			return false;
		}
		
		// The cached value is a breakpoint id, not an address. After removal the cached id is
		// reset to UNKNOWN_BREAKPOINT, so a later addBreakpoint for the same symbol sets it
		// again.
		int symbolAddress = dssAdapterCache.getBreakpointId(symbol);
		if(symbolAddress != ProtocolConstants.UNKNOWN_BREAKPOINT){
			// Logging
			scriptingEnvironment.traceWrite(debugSession, "Removing breakpoint " + symbol + ".");
				
			debugSession.breakpoint.remove(symbolAddress);
			dssAdapterCache.addBreakpointId(symbol, ProtocolConstants.UNKNOWN_BREAKPOINT);
			return true;
		}
		// False means no breakpoint was cached for the symbol; no message is sent.
		return false;
	}
	
	/**
	 * Closes the specified session
	 * 
	 * @param debugSession The targeted debug session for this action
	 * @exception ScriptingException
	 */
	public void closeSession(DebugSession debugSession) throws ScriptingException{
		// Breakpoints are removed before terminate, and the server is stopped last. Each session
		// has its own server entry, so stopping it ends only that pairing as this class tracks it.
		if(debugSession == null){
			System.err.println("ERROR DSSAdapter: closeSession: Debug session must not be null.");
			return;
		}
		
		DSSAdapterCache dssAdapterCache = sessionMap.get(debugSession);
		if(dssAdapterCache == null){
			return;
		}
		
		// Shut down specified session
		if(dssAdapterCache != null){
			DebugServer debugServer = dssAdapterCache.getDebugServer();
			
			if(debugServer != null){		
				// Logging
				scriptingEnvironment.traceWrite(debugSession, "Terminating session.");
				
				// First remove breakpoints
				debugSession.breakpoint.removeAll();
				
				// Afterwards, close session
				debugSession.terminate();
				
				// Close debug server
				debugServer.stop();
			}
		}
	}
	
	/**
	 * Reads data from the target
	 * 
	 * @param debugSession The targeted debug session for this action
	 * @param symbol Debug symbol which points to the data
	 * @param typeSize Size of each read elements
	 * @param numValues Number of elements to be read
	 * @return Array of read values
	 * @exception ScriptingException
	 */
	public long[] readData(DebugSession debugSession, String symbol, int typeSize, int numValues) throws ScriptingException{
		if(debugSession == null){
			System.err.println("ERROR DSSAdapter: readData: Debug session must not be null.");
			return null;
		}
		
		DSSAdapterCache dssAdapterCache = sessionMap.get(debugSession);
		if(dssAdapterCache == null){
			return null;
		}
		
		if(symbol == null){
			dssAdapterCache.sendToMaster("ERROR DSSAdapter: readData: Debug symbol must not be null.");
			return null;
		}
		
		if(numValues < 1){
			dssAdapterCache.sendToMaster("ERROR DSSAdapter: readData: Number of bytes to read must be bigger than zero.");
			return null;
		}
		
		long symbolAddress = dssAdapterCache.getSymbolAddress(symbol);
		// Addresses are looked up once per symbol and then reused. A reloaded program with moved
		// symbols would still use the old address. UNKNOWN_SYMBOL_ADDRESS is -2, so a real address
		// of -2 would never be cached.
		if(symbolAddress == ProtocolConstants.UNKNOWN_SYMBOL_ADDRESS){
			symbolAddress = debugSession.symbol.getAddress(symbol);
			dssAdapterCache.addSymbolAddress(symbol, symbolAddress);
		}
		// numValues counts elements of typeSize each, not bytes, despite the log text. A single
		// element uses the scalar read and is wrapped into a one-element array. Page 0 is always
		// used.
		if(numValues == 1){
			// Logging
			scriptingEnvironment.traceWrite(debugSession, "Reading one byte from " + symbol + ".");
			
			return new long[] {debugSession.memory.readData(0, symbolAddress, typeSize, false)};
		}
		else {
			// Logging
			scriptingEnvironment.traceWrite(debugSession, "Reading " + numValues + " bytes from " + symbol + ".");
			
			return debugSession.memory.readData(0, symbolAddress, typeSize, numValues, false);
		}
	}
	
	/**
	 * Writes data to the target
	 * 
	 * @param debugSession The targeted debug session for this action
	 * @param symbol Debug symbol which points to the data
	 * @param values Array of values to be written
	 * @param typeSize Size of each values elements
	 * @return <var>True</var> on success, otherwise a fatal error was occured
	 * @exception ScriptingException
	 */
	public boolean writeData(DebugSession debugSession, String symbol, long[] values, int typeSize) throws ScriptingException{
		if(debugSession == null){
			System.err.println("ERROR DSSAdapter: writeData: Debug session must not be null.");
			return false;
		}
		
		DSSAdapterCache dssAdapterCache = sessionMap.get(debugSession);
		if(dssAdapterCache == null){
			return false;
		}
		
		if(symbol == null){
			dssAdapterCache.sendToMaster("ERROR DSSAdapter: writeData: Debug symbol must not be null.");
			return false;
		}
		
		// Null and empty arrays are both rejected. One value uses the scalar write and more values
		// the array write, both at page 0.
		if(values == null || values.length == 0){
			dssAdapterCache.sendToMaster("ERROR DSSAdapter: writeData: Number of bytes to write must be bigger than zero.");
			return false;
		}
		
		// Logging
		scriptingEnvironment.traceWrite(debugSession, "Writing " + values.length + " bytes into " + symbol + ".");
		
		long symbolAddress = dssAdapterCache.getSymbolAddress(symbol);
		if(symbolAddress == ProtocolConstants.UNKNOWN_SYMBOL_ADDRESS){
			symbolAddress = debugSession.symbol.getAddress(symbol);
			dssAdapterCache.addSymbolAddress(symbol, symbolAddress);
		}
		if(values.length == 1){
			debugSession.memory.writeData(0, symbolAddress, values[0], typeSize);
		}
		else {
			debugSession.memory.writeData(0, symbolAddress, values, typeSize);
		}
		return true;
	}
	
	/**
	 * Enables file tracing for the specified session
	 * 
	 * @param debugSession The targeted debug session for this action
	 * @param fileName Filename of trace file
	 * @return <var>True</var> if enabling was successful, otherwise <var>False</var>
	 * @exception ScriptingException
	 */
	public boolean enableFileTracing(DebugSession debugSession, String fileName) throws ScriptingException{
		if(debugSession == null){
			System.err.println("ERROR DSSAdapter: enableFileTracing: Debug session must not be null.");
			return false;
		}
		
		// Trace all messages into the file
		scriptingEnvironment.traceSetFileLevel(debugSession, "ALL");
		
		// Start tracing into the specified file name
		scriptingEnvironment.traceBegin(debugSession, fileName);
		return true;
	}
	
	/**
	 * Disables file tracing for the specified session
	 * 
	 * @param debugSession The targeted debug session for this action
	 * @return <var>True</var> if disabling was successful, otherwise <var>False</var>
	 * @exception ScriptingException
	 */
	public boolean disableFileTracing(DebugSession debugSession) throws ScriptingException{
		if(debugSession == null){
			System.err.println("ERROR DSSAdapter: disableFileTracing: Debug session must not be null.");
			return false;
		}
		
		// Stop tracing
		scriptingEnvironment.traceEnd(debugSession);
		
		// File Trace Level to OFF
		scriptingEnvironment.traceSetFileLevel(debugSession, "OFF");
		
		return true;
	}
	
	/**
	 * Sets the console trace level for the specified session
	 * 
	 * @param debugSession The targeted debug session for this action
	 * @param value Name of the trace level to be used by the console
	 * @return <var>True</var> if setting the console level was successful, otherwise <var>False</var>
	 * @exception ScriptingException
	 */
	public boolean setConsoleTracing(DebugSession debugSession, String value) throws ScriptingException{
		if(debugSession == null){
			System.err.println("ERROR DSSAdapter: setConsoleTracing: Debug session must not be null.");
			return false;
		}
		
		// Set console trace level
		String level = value.toLowerCase();
		// Matching ignores case, and the level is passed in upper case. A null value throws on
		// toLowerCase. An unknown level changes nothing and still returns true after warning the
		// master; it returns false only when the session has no cache entry.
		if("all".equals(level))
			scriptingEnvironment.traceSetConsoleLevel("ALL");
		else
		if("fine".equals(level))
			scriptingEnvironment.traceSetConsoleLevel("FINE");
		else
		if("finer".equals(level))
			scriptingEnvironment.traceSetConsoleLevel("FINER");
		else
		if("finest".equals(level))
			scriptingEnvironment.traceSetConsoleLevel("FINEST");
		else
		if("info".equals(level))
			scriptingEnvironment.traceSetConsoleLevel("INFO");
		else
		if("off".equals(level))
			scriptingEnvironment.traceSetConsoleLevel("OFF");
		else
		if("severe".equals(level))
			scriptingEnvironment.traceSetConsoleLevel("SEVERE");
		else
		if("warning".equals(level))
			scriptingEnvironment.traceSetConsoleLevel("WARNING");
		else {
			DSSAdapterCache dssAdapterCache = sessionMap.get(debugSession);
			if(dssAdapterCache == null){
				return false;
			}
			dssAdapterCache.sendToMaster("WARNING: Unknown trace level '" + value + "'.");
		}
		
		return true;
	}
	
	/**
	 * Forwards the restart function to the aggregated debug session
	 * 
	 * @param debugSession The targeted debug session for this action
	 * @exception ScriptingException
	 */
	public void targetRestart(DebugSession debugSession) throws ScriptingException{
		// These forwarders skip the null and registration checks, so a null session throws
		// NullPointerException.
		debugSession.target.restart();
	}
	
	/**
	 * Forwards the run function to the aggregated debug session
	 * 
	 * @param debugSession The targeted debug session for this action
	 * @exception ScriptingException
	 */
	public void targetRun(DebugSession debugSession) throws ScriptingException{
		debugSession.target.run();
	}
	
	/**
	 * Prints out debug session informations to the Error-Out stream
	 * 
	 * @param debugSession The targeted debug session for this action
	 * @exception ScriptingException
	 */
	public void targetInfo(DebugSession debugSession) throws ScriptingException{
		System.err.println("Name...: " + debugSession.getName());
		System.err.println("Board..: " + debugSession.getBoardName());
		System.err.println("CPU....: " + debugSession.getCPUName());
		System.err.println("Config.: " + debugSession.getConfig());
		System.err.println("Family.: " + debugSession.getFamily());
	}
}
