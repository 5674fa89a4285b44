/*
 * Serves one client connection of a line-based debugging protocol. go() reads each request line,
 * and processCommand() splits it into a command word and an argument and dispatches it. Each reply
 * from this class goes back through sendToMaster() with its length prepended. Target commands rely
 * on the debug session that a BEGINCONF request opens; until then debugSession is null. Buffer and
 * state commands read or write the target variables ts_output_buffer, ts_input_buffer and
 * ts_sync_state in elements of typeSize. When the loop ends, the session and streams are closed
 * and the handler removes itself from its server.
 */
package com.obbebex.dss.tessyadapter;

import com.ti.ccstudio.scripting.environment.ScriptingException;
import com.ti.debug.engine.scripting.DebugSession;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

public class SessionHandler
{
	/**
	 * Shared adapter that performs the debugger operations; closeSession sets it to null once the
	 * debug session is closed.
	 */
	private DSSAdapter dssAdapter;
	/**
	 * Null until setupTargetServer opens it at the end of a BEGINCONF block.
	 */
	private DebugSession debugSession = null;
	/**
	 * Element size passed to every adapter read and write of the target variables; it is 8 until a
	 * TYPESIZE configuration line replaces it.
	 */
	private int typeSize = 8;
	private BufferedReader bufferedReader;
	private BufferedWriter bufferedWriter;
	private TessyServer tessyServer;
	private Socket socket;
	/**
	 * Loop flag for go(); it is cleared by a CLOSE_SESSION result, or by sendToMaster when the
	 * socket is gone or a write fails.
	 */
	private boolean isConnected = false;
	/**
	 * Set by the DEBUG command; when true, requests and replies are echoed to standard error with
	 * > and < prefixes.
	 */
	private boolean doDebug = false;
	private String remoteAddress;
	/**
	 * Results of processCommand that tell go() to stop the whole server, end only this session, or
	 * read the next line.
	 */
	private static final int CLOSE_SERVER = 0;
	private static final int CLOSE_SESSION = 1;
	private static final int CONTINUE_SESSION = 2;
	
	public SessionHandler(
			DSSAdapter dssAdapter,
			BufferedReader bufferedReader,
			BufferedWriter bufferedWriter, 
			Socket socket, 
			TessyServer tessyServer)
	{
		this.dssAdapter = dssAdapter;
		this.bufferedReader = bufferedReader;
		this.bufferedWriter = bufferedWriter;
		this.socket = socket;
		this.tessyServer = tessyServer;
		this.remoteAddress = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
	}
	
	public String getRemoteAddress()
	{
		return remoteAddress;
	}
	
	/**
	 * Reads a buffer composed of integers of payload size.
	 * @param length No of elements of the type payload size.
	 * @throws IOException 
	 * @throws ScriptingException 
	 */
	private void readOutputBuffer(int length) throws ScriptingException, IOException
	{
		// A null result is reported as a missing debug session and an empty one as an unreadable
		// buffer; any other result is sent as values.
		long[] data = this.dssAdapter.readData(this.debugSession, "ts_output_buffer", this.typeSize, length);
		if (data == null)
		{
			sendToMaster("ERROR There's no debug session! Please, check your target configuration.\n");
		}
		else if (data.length == 0)
		{
			sendToMaster("ERROR Output buffer couldn't be read! Please, check your memory map and/or linker command file.\n");
		}
		else
		{
			// Values are sent as unpadded hex, e.g. 10, 255 and 0 give RBUFFER a ff 0.
			StringBuffer buffer = new StringBuffer();
			buffer.append("RBUFFER");
			for (long value: data)
			{
				buffer.append(" ");
				buffer.append(Long.toHexString(value));
			}
			buffer.append("\n");
			sendToMaster(buffer.toString());
		}
	}
	
	/**
	 * Writes a buffer composed of integers of payload size.
	 * @param commandData The data that shall be written to the server controlled buffer.
	 * @throws ScriptingException 
	 * @throws IOException 
	 */
	private void writeInputBuffer(String commandData) throws IOException, ScriptingException
	{
		// A WBUFFER request followed only by spaces reaches this point with an empty argument.
		if ((commandData == null) || (commandData.length() == 0))
		{
			sendToMaster("ERROR Wrong protocol! Please, update your Tessy DSS adapter.\n");
		}
		else
		{
			// Values are space-separated hex, e.g. 1 ff 10 becomes 1, 255, 16. A bad token throws
			// NumberFormatException, which go() reports before it ends the session.
			String[] stringValues = commandData.split("[ ]+");
			long[] data = new long[stringValues.length];
			for (int counter = 0; counter < data.length; counter++)
			{
				data[counter] = Long.parseLong(stringValues[counter], 16);
			}
		
			// All values are written in one call as elements of typeSize; a false result is
			// answered with a protocol error.
			if (!this.dssAdapter.writeData(debugSession, "ts_input_buffer", data, this.typeSize))
			{
				sendToMaster("ERROR Wrong protocol! Please, update your Tessy DSS adapter.\n");
			}
			else
			{
				// Sent only when the write succeeded, so each command gets exactly one reply.
				sendToMaster("COMMAND OK\n");
			}
		}
	}
	
	/**
	 * Polls ts_sync_state until it holds a value other than TS_SYNC_NONE and sends that value as
	 * STATE n; a failed read ends the wait with an error instead.
	 */
	private void waitForSyncState() throws ScriptingException, IOException
	{
		while (true)
		{
			long[] syncState = this.dssAdapter.readData(this.debugSession, "ts_sync_state", this.typeSize, 1);
			if ((syncState == null) || (syncState.length == 0))
			{
				break;
			}
			try
			{
				// Every reading, even one that is already set, is checked only after this 10 ms
				// pause; an interrupt only cuts the pause short, and polling goes on.
				Thread.sleep(10L);
			} 
			catch (InterruptedException e) 
			{
			}
			if (syncState[0] != ProtocolConstants.TS_SYNC_NONE)
			{
				sendToMaster("STATE " + syncState[0] + "\n");
				return;
			}
		}
		sendToMaster("ERROR State couldn't be determined! Please, check your memory map and/or linker command file.\n");
	}
	
	/**
	 * Reads ts_sync_state once without waiting and answers with STATE n or an error.
	 */
	private void getSyncState() throws ScriptingException, IOException
	{
		long[] syncState = this.dssAdapter.readData(this.debugSession, "ts_sync_state", this.typeSize, 1);
		if ((syncState == null) || (syncState.length == 0))
		{
			sendToMaster("ERROR State couldn't be determined! Please, check your memory map and/or linker command file.\n");
		}
		else
		{
			sendToMaster("STATE " + syncState[0] + "\n");
		}
	} 	

	/**
	 * Closes the debug session and both streams, nulling each reference after it is closed so that
	 * a second call, from quitServer or from go(), skips it. A ScriptingException is reported to
	 * the client rather than thrown.
	 */
	public void closeSession() throws IOException
	{
		try
		{
			if ((this.dssAdapter != null) && (this.debugSession != null))
			{
				this.dssAdapter.closeSession(this.debugSession);
				this.dssAdapter = null;
				this.debugSession = null;
			}
			if (this.bufferedReader != null)
			{
				this.bufferedReader.close();
				this.bufferedReader = null;
			}
			if (this.bufferedWriter != null)
			{
				this.bufferedWriter.close();
				this.bufferedWriter = null;
			}	
		} 
		catch (ScriptingException e) 
		{
			String error = e.getMessage();
			sendToMaster("ERROR The debugger signaled the following error:\n " + error + "\n");
		}
	}
	
	/**
	 * Runs the request loop until end of input, a session-ending command or a failed send. It
	 * returns false only for QUIT SERVER or a debugger exception, and the server treats false as a
	 * shutdown request. I/O and number errors return true, so only this session ends. The finally
	 * block closes and removes the session on every exit path, including the returns in the catch
	 * blocks.
	 */
	public boolean go() throws IOException
	{
		this.isConnected = true;
		try
		{
			while(this.isConnected)
			{
				// A null line means the client closed its side, which ends the loop as QUIT
				// SESSION would.
				String input = bufferedReader.readLine();
				if (null == input)
				{
					break;
				}
				int returncode = this.processCommand(input);
				switch(returncode)
				{
					case CONTINUE_SESSION:
						continue;
					case CLOSE_SESSION:
						// Clearing the flag ends the while loop at its next check.
						this.isConnected = false;
						continue;
					case CLOSE_SERVER:
						return false;
				}
			}
		} 
		catch (IOException e) 
		{
			String error = e.getMessage();
			System.err.println("IOException");
			sendToMaster("ERROR The following error was signaled:\n " + error + "\n");
			return true;
		}
		catch (NumberFormatException e)
		{
			String error = e.getMessage();
			System.err.println("NumberFormatException");
			sendToMaster("ERROR The following error was signaled:\n " + error + "\n");
			return true;
		}
		catch (ScriptingException e)
		{
			String error = e.getMessage();
			sendToMaster("ERROR The debugger signaled the following error:\n " + error + "\n");
			return false;
		}
		finally 
		{
			this.closeSession();
			this.tessyServer.removeSession(this);
		}
		return true;
	}
	
	/**
	 * Splits the line at the first run of spaces, e.g. RBUFFER 4 gives the command RBUFFER and the
	 * argument 4. A line with no argument closes the session. Sub-arguments that match no branch,
	 * such as STATE with neither WAIT nor GET, get no reply.
	 */
	private int processCommand(String commandLine) throws IOException, NumberFormatException, ScriptingException
	{
		if (this.doDebug)
		{
			System.err.println("> " + commandLine);
		}
		
		String[] commandWithoutArgument = commandLine.split("[ ]+", 2);
		// trim, just to be sure
		String command = commandWithoutArgument[0].trim();
		if (commandWithoutArgument.length == 1)
		{
			sendToMaster("ERROR Wrong protocol! Please, update your Tessy DSS adapter.\n");
			return CLOSE_SESSION;
		}
		String data = commandWithoutArgument[1].trim();			
		
		if ("STATE".equals(command))
		{
			if ("WAIT".equals(data))
			{
				this.waitForSyncState();
			}
			else if ("GET".equals(data))
			{
				this.getSyncState();
			}
		}
		else if ("RBUFFER".equals(command))
		{
			// The argument is a decimal element count, unlike the hex values of WBUFFER.
			this.readOutputBuffer(Integer.parseInt(data));
		}
		else if ("WBUFFER".equals(command))
		{
			this.writeInputBuffer(data);
		}
		else if ("TARGET".equals(command))
		{
			if ("RESTART".equals(data))
			{
				this.dssAdapter.targetRestart(this.debugSession);
				sendToMaster("COMMAND OK\n");
			}
			else if ("RUN".equals(data))
			{
				this.dssAdapter.targetRun(this.debugSession);
				sendToMaster("COMMAND OK\n");
			}
		}
		else if ("BREAK".equals(command))
		{
			// Replies only on success; when the adapter returns false, no reply is sent from here.
			if (this.dssAdapter.addBreakpoint(this.debugSession, data))
			{
				sendToMaster("COMMAND OK\n");
			}
		}
		else if ("UNBREAK".equals(command))
		{
			if (this.dssAdapter.removeBreakpoint(this.debugSession, data))
			{
				sendToMaster("COMMAND OK\n");
			}
		}
		else if ("BEGINCONF".equals(command))
		{
			// The file is only checked for readability here; its path is later handed to the
			// adapter to open the session.
			File configurationFile = new File(data);
			if (!configurationFile.canRead())
			{
				sendToMaster("ERROR Configuration couldn't be read! Please, check your target configuration.\n");
				return CLOSE_SESSION;
			}
			// This acknowledgement comes before the configuration lines are read, so the client
			// knows it can send them.
			sendToMaster("COMMAND OK\n");
			if (!this.setupTargetServer(data))
			{
				return CLOSE_SESSION;
			}
		}
		else if ("QUIT".equals(command))
		{
			if ("SERVER".equals(data))
			{
				sendToMaster("COMMAND OK\n");
				System.err.println("Server was terminated by " + remoteAddress + ".");
				return CLOSE_SERVER;
			}
			else if ("SESSION".equals(data))
			{
				sendToMaster("COMMAND OK\n");				
				return CLOSE_SESSION;
			}
		}
		else if ("DEBUG".equals(command))
		{
			if ("true".equals(data.toLowerCase()))
			{
				// Echoed here because doDebug was still false when this line arrived, so the echo
				// at the top skipped it.
				System.err.println("> " + commandLine);
				this.doDebug = true;
			}
			else
			{
				this.doDebug = false;
			}
			sendToMaster("COMMAND OK\n");
		}
		else if ("FTBEGIN".equals(command))
		{
			if (this.dssAdapter.enableFileTracing(this.debugSession, data))
			{
				sendToMaster("COMMAND OK\n");	
			}
		}
		else if ("FTEND".equals(command))
		{
			if (this.dssAdapter.disableFileTracing(this.debugSession))
			{
				sendToMaster("COMMAND OK\n");	
			}
		}
		else if ("CTRACING".equals(command))
		{
			if (this.dssAdapter.setConsoleTracing(this.debugSession, data))
			{
				sendToMaster("COMMAND OK\n");	
			}
		}
		else
		{
			// Unknown commands get an error reply, but the session continues.
			sendToMaster(ProtocolConstants.UNKNOWN_COMMAND_ERROR(command));
			System.err.println(remoteAddress + " send an unknown command (" + command + ").");
		}
		return CONTINUE_SESSION;
	}
	
	/**
	 * Read the server configuration from the already opened session and open the debug session. 
	 * @return false on a protocol error or if flash options were requested, true otherwise 
	 */
	private boolean setupTargetServer(String configurationFileName) throws IOException, ScriptingException
	{
		// Each configuration line is a keyword and a value, e.g. TYPESIZE 2. Every keyword except
		// ENDCONF is acknowledged, and ENDCONF carries the executable path and ends the block.
		String boardName = null;
		String deviceName = null;
		String serverName = null;
		String executablePath = null;
		// Extra adapter options keyed by name, filled from OPTFES and OPTPFO lines.
		Map<String, String> contextSensibleParameters = new HashMap<String, String>();
		boolean standAloneSession = true;
		
		String line = null;
		while ((line = this.bufferedReader.readLine()) != null)
		{
			if (this.doDebug)
			{
				System.err.println("> " + line);
			}
		
			// Unlike processCommand, this splits on a single space and does not trim, so extra
			// spaces stay in the value.
			String[] commandWithoutArgument = line.split(" ", 2);
			
			String command = commandWithoutArgument[0];
			if (commandWithoutArgument.length == 1)
			{
				sendToMaster("ERROR Wrong protocol! Please, update your Tessy DSS adapter.\n");
				return false;
			}
			String data = commandWithoutArgument[1];
			
			if ("BOARD".equals(command))
			{
				boardName = commandWithoutArgument[1];
				sendToMaster("COMMAND OK\n");
				continue;
			}
			if ("CPU".equals(command))
			{
				deviceName = data;
				sendToMaster("COMMAND OK\n");
				continue;
			}
			if ("SERVER".equals(command))
			{
				serverName = data;
				sendToMaster("COMMAND OK\n");
				continue;
			}
			if ("OPTFES".equals(command))
			{
				contextSensibleParameters.put("FlashEraseSelection", data);
				sendToMaster("COMMAND OK\n");
				continue;
			}
			if ("OPTPFO".equals(command))
			{
				// Requesting flash options makes this method return false, so the session closes
				// after the debug session has been opened.
				standAloneSession = false;
				contextSensibleParameters.put("PrintFlashOptions", data);
				sendToMaster("COMMAND OK\n");
				continue;
			}
			if ("TYPESIZE".equals(command))
			{
				// Changes the element size for every later buffer and state access in this
				// handler; a non-numeric value throws NumberFormatException up to go().
				this.typeSize = Integer.parseInt(data); 
				sendToMaster("COMMAND OK\n");
				continue;
			}
			if ("ENDCONF".equals(command))
			{
				executablePath = data;
				break;
			}
			
			// Unknown keywords get an error reply, and reading continues with the next line.
			sendToMaster(ProtocolConstants.UNKNOWN_COMMAND_ERROR(command));
			System.err.println(remoteAddress + " send an unknown command (" + command + ").");
		}
		
		// Reached after ENDCONF or at end of input. At end of input, any values not yet received
		// are still null when passed on.
		this.debugSession = this.dssAdapter.getDebugSession(
				contextSensibleParameters, 
				serverName, 
				configurationFileName, 
				boardName, 
				deviceName, 
				executablePath,
				this);
		if (this.doDebug)
		{
			this.dssAdapter.targetInfo(this.debugSession);
		}
		// A second COMMAND OK, sent once the debug session is open, completes the BEGINCONF
		// exchange.
		sendToMaster("COMMAND OK\n");
		return standAloneSession;
	}
	
	/**
	 * Helper method to send an answer to the client.
	 * @param message A correctly formated answer.
	 * @throws IOException 
	 */
	protected void sendToMaster(String message) throws IOException
	{
		// If the socket is not connected, or the write raises a SocketException, the message is
		// dropped and isConnected is cleared, so go() stops after the current command.
		if (this.socket.isConnected())
		{
			try
			{
				// Prefixes the character count, e.g. COMMAND OK plus its newline is 11 characters
				// and is sent as 11 COMMAND OK.
				String messageWithSize = message.length() + " " + message;
				if (this.doDebug)
				{
					System.err.print("< " + messageWithSize);
				}
				this.bufferedWriter.write(messageWithSize);
				this.bufferedWriter.flush();
			} 
			catch (SocketException e) 
			{
				this.isConnected = false;
			}
		}
		else
		{
			this.isConnected = false;
		}
	}

}
