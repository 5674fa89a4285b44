package com.obbebex.tessy.headless;

import com.obbebex.ite.workspace.api.WorkspaceLocationService;
import com.obbebex.library.kernel32.Kernel32;
import com.obbebex.tessy.model.service.Services;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.prefs.Preferences;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Process-wide singleton that binds one UDP socket, acknowledges each datagram and hands its text
 * to a writer thread.
 */
public final class MessageReceiver {

	private static MessageReceiver fInstance;
	
	private int						fPort;
	private DatagramSocket			fSocket;
	private MessageReceiverThread 	fInThread;
	private MessageOutputThread 	fOutThread;
	
	private Preferences				fPreferences;
	private Queue<String>			fMessageQueue;
	
	/**
	 * Lazy creation with no synchronization; two threads calling this at the same time could each
	 * build an instance and bind two sockets.
	 */
	public static MessageReceiver getInstance() {
		
		if (fInstance == null)
			fInstance = new MessageReceiver();
		
		return fInstance;
		
	}
	
	/**
	 * Creates a new message receiver, which binds itself to an arbitrary UDP port.
	 * The port is stored in the preferences. 
	 */
	private MessageReceiver() {

		// Always false inside a fresh constructor, because fSocket starts as null; only the single
		// static instance prevents a second socket.
		if (fSocket != null)
			throw new RuntimeException("Cannot create a second instance");
		
		try {
			fPreferences = Preferences.userRoot().node("Obbebex/Tessy-31/MessageServer");
		} catch (Throwable t) {
			throw new RuntimeException("Failed to get preferences node; " + t.getMessage());
		}
		
		try {
			// Port 0 binds to a free loopback port chosen by the system, so clients
			// must read the port back from the preferences node written below.
			fSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		} catch (Throwable t) {
			throw new RuntimeException("Failed to create server socket; " + t.getMessage());
		}
		
		try {
			fPort = fSocket.getLocalPort();
			fPreferences.putInt("Port", fPort);
		} catch (Throwable t) {
			throw new RuntimeException("Failed to put server port; " + t.getMessage());
		}
		
	}
	
	public boolean isRunning() {
		// Stays false until the receiver thread has created the output thread, even after start()
		// has returned.
		return fInThread != null && fOutThread != null;
	}
	
	public void start() {
		
		if (fSocket == null)
			throw new RuntimeException("Receiver socket not available");
		
		// A second call to start() throws, because the receiver thread never ends and never clears
		// fInThread.
		if (fInThread != null)
			throw new RuntimeException("Receiver thread already running");
		
		fInThread = new MessageReceiverThread();
		fInThread.start();
		
	}
	
	/**
	 * Reads incoming messages
	 */
	private class MessageReceiverThread extends Thread {

		public MessageReceiverThread() {
			super("Message Receiver");
			// The queue is created here, on the calling thread, so it exists before either thread
			// adds to it or polls it.
			fMessageQueue = new ConcurrentLinkedQueue<String>();
		}

		@Override
		public void run() {

			// Get the UDP port being used by the socket
			final int port = fSocket.getLocalPort();

			// Get the receive buffer size, put it in the preferences node
			final int length;
			try {
				length = fSocket.getReceiveBufferSize();
			} catch (Throwable t) {
				throw new RuntimeException("Failed to get receive buffer size; " + t.getMessage());
			}

			try {
				fPreferences.putInt("ReceiveBufferSize", length);
			} catch (Throwable t) {
				throw new RuntimeException("Failed to put buffer size; " + t.getMessage());
			}
			
			// Run ti.exe with the id of the current process
			try{
			    // Runs only after the port and buffer size are in the preferences, so the launched
			    // process can read them; a launch failure is printed and the receiver keeps
			    // running.
			    Runtime.getRuntime().exec(String.format("ti.exe -tessy %d -restart -setup", Kernel32.getpid())); 
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			// Start the output thread
			fOutThread = new MessageOutputThread();
			fOutThread.start();

			// Ready message
			fMessageQueue.add("Message Receiver ready at UDP Port " + port + " with buffer size " + length + "\n");

			// Create an in and out buffer to be re-used.
			final byte[] buffer = new byte[length];
			// A datagram longer than the buffer is cut to buffer length; each receive resets the
			// packet length to the datagram's size.
			DatagramPacket in_packet = new DatagramPacket(buffer, length);
			DatagramPacket out_packet = new DatagramPacket(new byte[]{'\n'}, 1);

			// Now go in and endless loop
			while (true) {

				try {

					fSocket.receive(in_packet);
					
					out_packet.setAddress(in_packet.getAddress());
					out_packet.setPort(in_packet.getPort());
					
					// The one-byte newline reply goes back to the sender's address and port as an
					// acknowledgement, and it is sent before the text is queued.
					fSocket.send(out_packet);
					
					// Decoded with the platform default charset, and only the received length is
					// used, so leftover bytes from older, longer packets are ignored.
					fMessageQueue.add(new String(in_packet.getData(), 0, in_packet.getLength()));

				} catch (Throwable t) {
					t.printStackTrace();
				}

			}

		}

	}

	/**
	 * Pulls messages from the message queue and writes them to the console log
	 */
	private class MessageOutputThread extends Thread {
		
		/**
		 * Makes the open happen once, even when it fails; after a failed open os stays null, so
		 * every later write throws and is logged.
		 */
		private boolean isFirstPackage = true;
		
		public MessageOutputThread() {
			super("Message Output");
		}

		@Override
		public void run() {

			FileOutputStream os = null;
			
			while (true) {

				try {
					
					String message;
					while ((message = fMessageQueue.poll()) != null)  {
							
						// Open the output file *once* on the first message to come through,
						// based on either the console.log system property or the workspace location
						if (isFirstPackage) {
						
							try {
								
								WorkspaceLocationService service = Services.require(WorkspaceLocationService.class);
								File workspace = service.getWorkspaceLocation();
								File metadata = new File(workspace, ".metadata");
								File defaultLogFile = new File(metadata, "console.log");
										
								String log = System.getProperty("console.log");
								if (log == null) {
									os = new FileOutputStream(defaultLogFile);
								} else {
									File logFile = new File(log);
									try {
										// If the console.log property names a path that cannot be
										// opened, a warning is logged and the default workspace
										// log is used.
										os = new FileOutputStream(logFile);
									} catch(Exception e) {
										Activator.getDefault().getLog().log(new Status(IStatus.WARNING, Activator.PLUGIN_ID, "Failed to create console log at " + log, e));
										os = new FileOutputStream(defaultLogFile);
									}
								}
								
							} catch (Throwable t) {
								Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Failed to create console log", t));
							}
							
							isFirstPackage = false;
							
						} // end on First Package section
						
						// Write to the OutputStream
						try {
							// Encoded with the platform default charset; the flush after each
							// message keeps the log current while the application runs.
							os.write(message.getBytes());
							os.flush();
						} catch (Throwable t) {
							Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Failed to write console log", t));
						}

					}

					// Polls every 100 ms once the queue is empty; the loop never exits.
					sleep(100);

				} catch (Throwable t) {
					t.printStackTrace();
				}

			}

		}

	}

}
