package com.obbebex.dss.tessyadapter;

import com.ti.debug.engine.scripting.DebugServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-session state: the owning debug server, the handler used to reach the master, and caches for
 * breakpoint ids and symbol addresses. A missing key is reported as the matching sentinel in
 * ProtocolConstants.
 */
public class DSSAdapterCache {
	
	private SessionHandler sessionHandler;
	
	private DebugServer debugServer;
	
	private Map<String, Integer> bpIdMap = new HashMap<String, Integer>();
	
	private Map<String, Long> symbolAddressMap = new HashMap<String, Long>();
	
	public DSSAdapterCache(DebugServer debugServer, SessionHandler sessionHandler) {
		this.debugServer = debugServer;
		this.sessionHandler = sessionHandler;
	}
	
	/**
	 * Adds a breakpoint id to its symbol name
	 * 
	 * @param symbol Name of the symbol
	 * @param id Breakpoint identifier
	 */
	public void addBreakpointId(String symbol, int id){
		// Overwrites any earlier id for the same symbol.
		bpIdMap.put(symbol, id);
	}
	
	/**
	 * Gets the breakpoint id of the specified symbol name
	 * 
	 * @param symbol Name of the symbol
	 * @return Breakpoint identifier. If its <var>UNKNOWN_BREAKPOINT</var>, there's no BP at this symbol position
	 */
	public int getBreakpointId(String symbol){
		Integer value = bpIdMap.get(symbol);
		if(value != null){
			// Auto-unboxed. A stored -1 cannot be told apart from a missing entry.
			return value;
		}
		return ProtocolConstants.UNKNOWN_BREAKPOINT;
	}
	
	/**
	 * Adds a symbol address to its symbol name
	 * 
	 * @param symbol Name of the symbol
	 * @param symbolAddress Address which points to the corresponding symbol
	 */
	public void addSymbolAddress(String symbol, long symbolAddress){
		symbolAddressMap.put(symbol, symbolAddress);
	}
	
	/**
	 * Gets the symbol address of the specified symbol name
	 * 
	 * @param symbol Name of the symbol
	 * @return Address of the symbol. If its <var>UNKNOWN_SYMBOL_ADDRESS</var>, the address wasn't requested yet
	 */
	public long getSymbolAddress(String symbol){
		Long value = symbolAddressMap.get(symbol);
		if(value != null){
			// A stored -2 reads the same as "not requested yet" and would be looked up again.
			return value;
		}
		return ProtocolConstants.UNKNOWN_SYMBOL_ADDRESS;
	}
	
	/**
	 * Returns the stored Debug Server instance
	 * 
	 * @return instance of an Debug Server which is used for a session
	 */
	public DebugServer getDebugServer(){
		return debugServer;
	}
	
	/**
	 * Sends a message to the master via the session handler
	 * 
	 * @param msg Message which should be sent to the master
	 */
	public void sendToMaster(String msg){
		try{
			// A failed send is reported locally by printing the stack trace and the message to
			// stderr, so callers never see the IOException.
			sessionHandler.sendToMaster(msg);
		} catch (IOException e) {
			e.printStackTrace();
			
			// Fallback: print the message to the error stream
			System.err.println(msg);
		}
	}
}
