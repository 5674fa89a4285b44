/*
 * Publishes a UDP message endpoint on the loopback interface and forwards each received message to
 * the application log. The singleton binds a socket to a free loopback port and stores that port
 * under "Port" in the user preferences node, so another process can find it. start() runs a
 * receiver thread, and that thread launches an external process with this process id and then
 * starts the output thread. The receiver sends a one-byte reply to each datagram and puts its text
 * on a queue shared by both threads. The output thread waits for the console, then drains the
 * queue into the log.
 */
package com.obbebex.tessy.application;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.library.kernel32.Kernel32;
import com.obbebex.library.support.Support;
import com.obbebex.tessy.services.messages.MessageParser;
import com.obbebex.tessy.services.messages.TessyMarkerFactory;
import com.obbebex.tessy.services.messages.TessyMessageObject;
import com.obbebex.tessy.services.messages.parser.DefaultMessageParser;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.prefs.Preferences;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.preference.IPreferenceStore;

public class MessageReceiver {

	/**
	 * The system property wsIdentifier selects the node; without it the path is
	 * "Obbebex/tessy/MessageServer".
	 */
	private static final String PREF_NODE =
			"Obbebex/" + System.getProperty( "wsIdentifier", "tessy" ) + "/MessageServer";

	/**
	 * volatile is required by the double-checked locking in getInstance, so other threads never
	 * see a partly constructed receiver.
	 */
	private static volatile MessageReceiver fInstance = null;
	private static final Object fLock = new Object();

	private int fPort;
	private DatagramSocket fSocket;
	private Preferences fPreferences;
	private MessagerReceiverThread fInThread;
	private MessageOutputThread fOutThread;
	private Queue<String> fMessageQueue;

	/**
	 * If the constructor throws, fInstance stays null and the next call tries the whole setup
	 * again.
	 */
	public static MessageReceiver getInstance() {
		if ( fInstance == null ) {
			synchronized ( fLock ) {
				if ( fInstance == null ) {
					fInstance = new MessageReceiver();
				}
			}
		}
		return fInstance;
	}

	/**
	 * fOutThread is assigned inside the receiver thread's run, so this can still return false for
	 * a short time after start() has returned.
	 */
	public boolean isRunning() {
		if ( fInThread != null && fOutThread != null ) {
			return true;
		}
		return false;
	}

	/**
	 * The steps run in order because the port is only known after binding: the preferences node
	 * comes first, then a socket on port 0 (the system picks a free port), then the chosen port is
	 * stored. Every failure becomes a RuntimeException that keeps only the cause's message.
	 */
	private MessageReceiver() {
		try {
			fPreferences = Preferences.userRoot().node( PREF_NODE );
		} catch ( Throwable t ) {
			throw new RuntimeException( "Failed to get preferences node; " + t.getMessage() );
		}
		try {
			fSocket = new DatagramSocket( 0, InetAddress.getLoopbackAddress() );
		} catch ( Throwable t ) {
			throw new RuntimeException( "Failed to create server socket; " + t.getMessage() );
		}
		try {
			fPort = fSocket.getLocalPort();
			fPreferences.putInt( "Port", fPort );
		} catch ( Throwable t ) {
			throw new RuntimeException( "Failed to put server port; " + t.getMessage() );
		}
	}

	/**
	 * Only the receiver thread is created here, and it creates the output thread itself; a second
	 * call throws instead of starting another thread.
	 */
	public void start() {
		if ( fSocket == null ) {
			throw new RuntimeException( "Receiver socket not available" );
		}
		if ( fInThread != null ) {
			throw new RuntimeException( "Receiver thread already running" );
		}
		fInThread = new MessagerReceiverThread();
		fInThread.start();
	}

	class MessagerReceiverThread extends Thread {

		MessagerReceiverThread() {
			super( "Message Receiver" );
			// Never ends, so it must not keep the process alive once the workbench has closed.
			setDaemon( true );
			// The shared queue is created here, before either thread runs, so every add and poll
			// sees the same instance.
			fMessageQueue = new ConcurrentLinkedQueue<String>();
		}

		@Override
		public void run() {
			final int port = fSocket.getLocalPort();
			int length;
			try {
				// The receive buffer is sized to the socket's receive buffer size and stored as
				// "ReceiveBufferSize"; a datagram longer than this is cut to the buffer length.
				length = fSocket.getReceiveBufferSize();
			}
			catch ( Throwable t ) {
				throw new RuntimeException( "Failed to get receive buffer size; " + t.getMessage() );
			}
			try {
				fPreferences.putInt( "ReceiveBufferSize", length );
			}
			catch ( Throwable t ) {
				throw new RuntimeException( "Failed to put buffer size; " + t.getMessage() );
			}
			final byte[] buffer = new byte[length];
			final DatagramPacket in_packet = new DatagramPacket( buffer, length );
			// This one-byte packet is reused as the reply to every sender; only its address and
			// port change.
			final DatagramPacket out_packet = new DatagramPacket( new byte[] { 0xA }, 1 );
			try {
				// Failure to launch the external process is only printed, and the output thread
				// starts anyway.
				Runtime.getRuntime().exec(
						String.format( "ti.exe -tessy %d -restart -setup",
								Kernel32.getpid() ) );
			}
			catch ( Exception exc ) {
				exc.printStackTrace();
			}
			fOutThread = new MessageOutputThread();
			fOutThread.start();

			// The first queued line reports the endpoint, for example "Message Receiver ready at
			// UDP Port 50123 with buffer size 65536".
			fMessageQueue.add( "Message Receiver ready at UDP Port " + port +
					" with buffer size " + length + "\n" );

			while ( true ) {
				try {
					fSocket.receive( in_packet );

					// acknowledge each received message to the sender
					out_packet.setAddress( in_packet.getAddress() );
					out_packet.setPort( in_packet.getPort() );
					fSocket.send( out_packet );

					// Only the received length is decoded, using the platform default charset,
					// because the rest of the reused buffer may hold bytes from an earlier, longer
					// message.
					fMessageQueue.add( new String( in_packet.getData(), 0, in_packet.getLength() ) );
				}
				catch ( Throwable t ) {
					// Errors are printed and the loop goes on, so this thread never ends.
					t.printStackTrace();
				}
			}
		}

	}

	class MessageOutputThread extends Thread {

		private final MessageParser parser = new DefaultMessageParser();

		MessageOutputThread() {
			super( "Message Output" );
			setDaemon( true );
		}

		@Override
		public void run() {
			String message;
			boolean initialised = false;
			// Set when a support root exists; it decides whether the environment variable is set
			// and whether support gets activated.
			boolean file = FileUtilities.getSupportRoot() != null;

			// Messages build up in the queue, checked every 100 ms, until the application console
			// exists.
			while ( !Application.hasConsole() ) {
				try {
					sleep( 100 );
				}
				catch ( InterruptedException exc ) {
					exc.printStackTrace();
				}
			}

			while ( true ) {
				try {

					if ( ( message = fMessageQueue.poll() ) != null ) {

						// The first polled message loads the support flags and may set TI_FLAGS.
						// The next message, if the flag is still set, activates support once and
						// clears the flag, so activation waits for the second message.
						if ( !initialised ) {
							initSupport();
							if ( file ) {
								FileUtilities.setEnvironmentVariable( "TI_FLAGS=-process" );
							}
							initialised = true;
						} else
							if ( file ) {
								file = false;
								Application.activateSupport();
							}

						// If no marker can be built, the raw text is logged as it is. Otherwise
						// the marker's "message" attribute is logged (empty if missing) with a
						// newline added.
						final IMarker marker = createMarker( message );

						if ( marker == null ) {
							Application.log( message );
						} else {
							final String text = marker.getAttribute( "message", "" );
							Application.log( text + "\n" );
						}
					} else {
						// When the queue is empty the thread polls again after 100 ms.
						sleep( 100 );
					}

				}
				catch ( Throwable t ) {
					t.printStackTrace();
				}
			}
		}

		private IMarker createMarker( String message ) {
			final TessyMessageObject messageObject = parser.parse( message );
			return TessyMarkerFactory.createMarker( messageObject );
		}

		/**
		 * Copies the seven SUPPORT_* booleans from the plugin preference store into Support;
		 * LoggingDialog writes these same keys.
		 */
		private void initSupport() {
			final Support support = Support.getInstance();
			final IPreferenceStore preferences = Activator.getDefault().getPreferenceStore();

			support.setProcessCreation( preferences.getBoolean( "SUPPORT_PROCESS_CREATION" ) );
			support.setParser( preferences.getBoolean( "SUPPORT_PARSER" ) );
			support.setInstrumenter( preferences.getBoolean( "SUPPORT_INSTRUMENTER" ) );
			support.setMakefileCommands( preferences
					.getBoolean( "SUPPORT_MAKEFILE_COMMANDS" ) );
			support.setImportProcessing( preferences
					.getBoolean( "SUPPORT_IMPORT_PROCESSING" ) );
			support.setHighLevelTargetCommunication( preferences
					.getBoolean( "SUPPORT_HIGH_LEVEL_TARGET_COMMUNICATION" ) );
			support.setLowLevelTargetCommunication( preferences
					.getBoolean( "SUPPORT_LOW_LEVEL_TARGET_COMMUNICATION" ) );
		}
	}
}
