/*
 * Accepts client connections on an OS-chosen loopback port and publishes that port under
 * "server_port" in user preferences for the adapter class's package. Each accepted socket gets a
 * session handler on its own thread, tracked in sessionMap, and all sessions share the single
 * target adapter. When a session reports QUIT SERVER, quitServer closes the remaining sessions and
 * the listening socket; accept then throws, the loop returns, and the finally block interrupts any
 * threads left and resets the published port to "0".
 */
package com.obbebex.targets.mplabx;

import com.obbebex.targets.mplabx.api.SessionHandler;
import com.obbebex.targets.mplabx.api.TargetAdapter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

public class TessyServer {
	private final TargetAdapter			targetAdapter;
	private final Map<SessionHandler, Thread> sessionMap;
	private final ServerSocket 			serverSocket;
	private boolean verbose;
	private final Preferences prefs;
	
	private boolean isRunning = false;

	public TessyServer(TargetAdapter targetAdapter_a) throws Exception {
		sessionMap = new HashMap<SessionHandler, Thread>();
		verbose = false;
		this.targetAdapter = targetAdapter_a;
		// Port 0 lets the system pick a free port, with a backlog of 50 and loopback-only binding.
		this.serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		this.prefs = Preferences.userNodeForPackage(targetAdapter_a.getAdapterClass());
	}

	public void waitForClients() {
		try {
			Socket socket = null;
			verbose = prefs.getBoolean("verbose", false);
		
			serverSocket.setReuseAddress(true);
			int localPort = serverSocket.getLocalPort();
			isRunning = true;
			
			if(verbose) {
				System.err.println("Listening on port "+ localPort +".");
				System.err.println("Ready for Tessy tests.");
			}

			while (isRunning && serverSocket.isBound()) {
				try {
					// The port is written again before each accept.
					prefs.putInt("server_port", localPort);
					socket = serverSocket.accept();

					final BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(socket.getInputStream()));
					final BufferedWriter bufferedWriter = new BufferedWriter(
							new OutputStreamWriter(socket.getOutputStream()));
					
					final SessionHandler sessionHandler = new MPLABXSessionHandler(targetAdapter, 
																			  bufferedReader, 
																			  bufferedWriter,
																			  socket,
																			  this);
					
					if (verbose)
						System.err.println("Session opened for " + sessionHandler.getRemoteAddress()+ ".");
					
					// go() returning false means the peer sent QUIT SERVER, so this session thread
					// shuts the whole server down.
					Thread thread = new Thread(new Runnable() {
						public void run() {
							try {
								if (!sessionHandler.go())
									quitServer();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
					
					// The entry is added before start so that removeSession, called from the
					// handler's finally block, always finds it.
					sessionMap.put(sessionHandler,thread);
					
					thread.start();
					
				} catch (SocketException e) {
					// If we call close the ServerSocket then an Exception 
					// will be thrown with the message "socket closed".
					// This allows us to end the thread.
					if (isRunning == false) {
						// isRunning is false only after quitServer, so a socket closed by shutdown
						// ends the loop, while any other SocketException just retries accept.
						return;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			for (SessionHandler sessionHandler : sessionMap.keySet()) {
				Thread thread = sessionMap.get(sessionHandler);
				if(thread != null)
					thread.interrupt();
				if(verbose)
					System.err.println("Session closed for "+sessionHandler.getRemoteAddress()+".");
			}
			prefs.put("server_port", "0");
		}
	}
	
	protected void removeSession(SessionHandler sessionHandler){
		sessionMap.remove(sessionHandler).interrupt();
		if(verbose)
			System.err.println("Session closed for "+sessionHandler.getRemoteAddress()+".");
	}
	
	/**
	 * Closes each remaining session and interrupts its thread. isRunning is cleared before the
	 * socket closes, so the SocketException from the blocked accept reaches the return path.
	 */
	private void quitServer() throws IOException {
		for (SessionHandler sessionHandler : sessionMap.keySet()) {
			sessionHandler.closeSession();
			Thread thread = sessionMap.get(sessionHandler);
			if(thread != null)
				thread.interrupt();
			if(verbose)
				System.err.println("Session closed for "+sessionHandler.getRemoteAddress()+".");
		}

		isRunning = false;
		serverSocket.close();
		prefs.put("server_port", "0");
	}
}
