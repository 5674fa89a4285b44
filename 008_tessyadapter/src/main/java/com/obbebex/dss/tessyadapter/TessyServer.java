/*
 * Runs a loopback socket server on a port the system chooses, stores that port in the user
 * preference store under server_port, and serves each accepted connection with its own
 * SessionHandler thread. Sessions remove themselves through removeSession when they end. A session
 * whose go() returns false triggers quitServer, which closes every session, clears isRunning and
 * closes the server socket, so the blocked accept fails and the loop exits. On exit the remaining
 * threads are interrupted and server_port is reset to 0.
 */
package com.obbebex.dss.tessyadapter;

import com.ti.ccstudio.scripting.environment.ScriptingException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.Preferences;

public class TessyServer
{
	private final DSSAdapter dssAdapter;
	/**
	 * Maps each live session to its thread. It is changed by the accept loop and by session
	 * threads, so a concurrent map is used.
	 */
	private final Map<SessionHandler, Thread> sessionMap = new ConcurrentHashMap<SessionHandler, Thread>();
	private final ServerSocket serverSocket;
	private boolean verbose = false;
	private final Preferences prefs = Preferences.userNodeForPackage(TessyServer.class);
	private boolean isRunning = false;
	
	public TessyServer(DSSAdapter dssAdapter) throws ScriptingException, IOException
	{
		this.dssAdapter = dssAdapter;
		// Port 0 lets the system pick a free port and the backlog is 50; binding to the loopback
		// address accepts connections only from this machine.
		this.serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	} 

	/**
	 * Starts a socket server that waits for clients.
	 */
	public void waitForClients()
	{
		try
		{
			// The verbose flag is read from the same preference node and defaults to false.
			this.verbose = this.prefs.getBoolean("verbose", false);
			this.serverSocket.setReuseAddress(true);
			final int socketNumber = this.serverSocket.getLocalPort();
			this.isRunning = true;
			if (verbose)
			{
				System.err.println("Listening on port " + socketNumber + ".");
				System.err.println("Ready for Tessy tests.");
			}
			
			while(isRunning && serverSocket.isBound())
			{
				try
				{
					// store the socket information in preference store
					prefs.putInt("server_port", socketNumber);
					// Blocks until a client connects; when quitServer closes the server socket,
					// this call throws SocketException.
					Socket socket = serverSocket.accept();
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
					
					final SessionHandler sessionHandler = new SessionHandler(
							dssAdapter, 
							bufferedReader, 
							bufferedWriter, 
							socket,
							this);
					if (verbose)
					{
						System.err.println("Session opened for " + sessionHandler.getRemoteAddress() + ".");
					}
					Thread client = new Thread (new Runnable()
						{
							@Override
							public void run() 
							{
								try
								{
									if (!sessionHandler.go())
									{
										quitServer();
									}
								} 
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}					
						}
					);
					this.sessionMap.put(sessionHandler, client);
					client.start();
				}
				catch (SocketException e)
				{
					// A SocketException while the server is still running is ignored, and accept
					// is tried again.
					if (!isRunning)
					{
						break;
					}
				}
			}
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			for (Map.Entry<SessionHandler, Thread> entry: this.sessionMap.entrySet())
			{
				SessionHandler sessionHandler = entry.getKey();
				entry.getValue().interrupt();
				if (verbose)
				{
					System.err.println("Session closed for " + sessionHandler.getRemoteAddress() + ".");
				}
			}

			// remove the socket information in preference store
			prefs.put("server_port", "0");
		}
	}
	
	
	/**
	 * Removes a session from the session map.
	 * @param sessionHandler The session that shall be removed.
	 */
	protected void removeSession(SessionHandler sessionHandler)
	{
		// Called from the session's own thread at the end of go(), so the thread it interrupts is
		// that same thread.
		this.sessionMap.remove(sessionHandler).interrupt();
		if (verbose)
		{
			System.err.println("Session closed for " + sessionHandler.getRemoteAddress() + ".");
		}
	}

	
	/**
	 * Runs on the session thread whose go() returned false.
	 */
	private void quitServer() throws IOException 
	{
		for (Map.Entry<SessionHandler, Thread> entry: this.sessionMap.entrySet())
		{
			SessionHandler sessionHandler = entry.getKey();
			sessionHandler.closeSession();
			Thread thread = entry.getValue();
			thread.interrupt();
			if (verbose)
			{
				System.err.println("Session closed for " + sessionHandler.getRemoteAddress() + ".");
			}
		}

		isRunning = false;
		serverSocket.close();
		// remove the socket information in preference store
		prefs.put("server_port", "0");
	}

}
