/*
 * Dispatches named commands to registered handlers, either from direct calls or from text received
 * as UDP datagrams on the loopback interface. activate creates the handler map and starts a
 * receiver whose socket port is published in the user preferences; deactivate drops the map and
 * stops the receiver. A receiver thread acknowledges each datagram and queues its text, and an
 * execution thread polls that queue, parses each string into command, parameters and flags, and
 * runs it through execute. Every execute overload and every queued command reaches a handler
 * through doExecute.
 */
package com.obbebex.tessy.services.command.impl;

import com.obbebex.ite.model.command.api.CommandHandler;
import com.obbebex.ite.model.command.api.CommandService;
import com.obbebex.tessy.services.command.api.TessyCommandHandler;
import com.obbebex.tessy.services.command.api.TessyCommandService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.prefs.Preferences;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class TessyCommandServiceImpl implements TessyCommandService, CommandService
{

    private CommandReceiver commandReceiver = new CommandReceiver();
    /**
     * Maps command name to handler; it exists only between activate and deactivate, which sets it
     * to null.
     */
    private ConcurrentMap<String, TessyCommandHandler> handlers;

    /**
     * Must run before any execute or setCommandHandler, since those read handlers; the map is
     * created before the receiver starts, so queued commands find it.
     */
    protected void activate() {
        handlers = new ConcurrentHashMap<String, TessyCommandHandler>();
        commandReceiver = new CommandReceiver();
        commandReceiver.start();
    }

    /**
     * Writes 0 for the published port and buffer size, and signals both receiver threads to end.
     */
    protected void deactivate() {
        handlers = null;
        commandReceiver.stop();
        commandReceiver = null;
    }


    /**
     * Each overload passes null for what it lacks; doExecute turns those nulls into empty
     * collections.
     */
    @Override
    public IStatus execute(String command)
    {
        return doExecute(command, null, null);
    }


    @Override
    public IStatus execute(String command, Map<String, String> parameters)
    {
        return doExecute(command, parameters, null);
    }


    @Override
    public IStatus execute(String command, Set<String> flags)
    {
        return doExecute(command, null, flags);
    }


    @Override
    public IStatus execute(String command, Map<String, String> parameters, Set<String> flags)
    {
        return doExecute(command, parameters, flags);
    }


    @Override
    public void setCommandHandler(String command, TessyCommandHandler handler)
    {
        // A null handler means unregister, as the interface documents.
        if(handler == null)
        {
            removeCommandHandler(command);
        }
        else
        {
            // putIfAbsent makes registration atomic: of two callers registering the same name, one
            // wins and the other gets IllegalArgumentException, so replacing a handler needs
            // removeCommandHandler first.
            TessyCommandHandler currentHandler = handlers.putIfAbsent(command, handler);
            if(currentHandler != null)
            {
                throw new IllegalArgumentException(String.format("Handler for command %s is already set.",
                    command));
            }
        }
    }


    @Override
    public void setCommandHandler(String command, CommandHandler handler)
    {
        // The cast makes the method reference a TessyCommandHandler that forwards parameters and
        // flags to the given handler, so both handler kinds share one map; null still unregisters.
        setCommandHandler(command, handler == null ? null : (TessyCommandHandler) handler::execute);
    }


    @Override
    public void removeCommandHandler(String command)
    {
        // Removing a name that has no handler does nothing.
        handlers.remove(command);
    }




    /**
     * Turns every outcome into a status: an unregistered name gives OK_STATUS without running
     * anything, a null result also gives OK_STATUS, and any Throwable becomes an ERROR status
     * carrying its message and cause.
     */
    private IStatus doExecute(String command, Map<String, String> parameters, Set<String> flags)
    {
        TessyCommandHandler handler = handlers.get(command);
        if(handler == null)
        {
            return Status.OK_STATUS;
        }

        // Fresh mutable copies mean a handler always gets non-null collections and cannot change
        // the caller's map or set.
        Map<String,String> commandParameters = new HashMap<String, String>();
        if(parameters != null)
        {
            commandParameters.putAll(parameters);
        }
        Set<String> commandFlags = new HashSet<String>();
        if(flags != null)
        {
            commandFlags.addAll(flags);
        }
        
        try
        {
            IStatus result = handler.execute(commandParameters, commandFlags);
            if(result != null)
            {
                return result;
            }
            else
            {
                return Status.OK_STATUS;
            }
        }
        catch(Throwable t)
        {
            return new Status(IStatus.ERROR, 
                "com.obbebex.tessy.services", 
                t.getMessage(), 
                t); 
        }
    }

    /**
     * Receives commands on a UDP socket and hands them over
     * to an execution thread.
     */
    private class CommandReceiver
    {

        private int fPort;
        private DatagramSocket fSocket;
        private CommandReceiverThread fInThread;
        private CommandExecutionThread fExecutionThread;
        private Preferences fPreferences;
        /**
         * Filled by the receiver thread and polled by the execution thread; the receiver thread's
         * constructor creates it, so it exists before either thread runs.
         */
        private Queue<String> fCommandQueue;

        
        /**
         * Binds the socket and publishes its port, so a client in another process can find it by
         * reading the same preferences node.
         */
        public CommandReceiver()
        {
            // Store the port number of the command server in the preferences.
            {   // Open a socket for the command server
                if(fSocket != null) throw new RuntimeException("Cannot create a second instance");

                // Get preferences node
                try
                {
                    // This is the node path that main reads; each failure here is rethrown
                    // unchecked with the cause's message.
                    fPreferences = Preferences.userRoot().node("Obbebex/Tessy-31/CommandServer");
                }
                catch(Throwable t)
                {
                    throw new RuntimeException("Failed to get preferences node; "+t.getMessage());
                }

                // Open server socket
                try
                {
                    // Port 0 lets the system choose a free port, and the loopback address makes
                    // the socket reachable only through the loopback interface.
                    fSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                }
                catch(Throwable t)
                {
                    throw new RuntimeException("Failed to create server socket; "+t.getMessage());
                }

                // Put server port
                try
                {
                    fPort = fSocket.getLocalPort();
                    // Stored under key Port; stop writes 0 back, which is also what a reader gets
                    // when the entry is absent.
                    fPreferences.putInt("Port", fPort);
                }
                catch(Throwable t)
                {
                    throw new RuntimeException("Failed to put server port; "+t.getMessage());
                }
            }
        }

        /**
         * The guards keep a second receiver thread from sharing the socket; the receiver thread
         * itself starts the execution thread.
         */
        public void start()
        {
            if(fSocket == null) throw new RuntimeException("Receiver socket not available");
            if(fInThread != null) throw new RuntimeException("Receiver thread already running");

            fInThread = new CommandReceiverThread();
            fInThread.start();
        }

        public void stop()
        {
            // Clear state in preferences node
            fPreferences.putInt("Port", 0);
            fPreferences.putInt("ReceiveBufferSize", 0);

            // Make sure the execution thread stops
            if(fExecutionThread != null)
                fExecutionThread.stopRunning();

            // Make sure the receiver thread stops
            if(fInThread != null)
            {
                // The flag alone cannot end the receiver thread while it is blocked in receive;
                // the loop checks it only after a datagram arrives.
                fInThread.stopRunning();

                // This one-byte newline datagram wakes the blocked receive, after which the thread
                // replies, queues it, leaves its loop and clears the queue; send errors are
                // ignored.
                try // to send a packet to yourself to unblock the receive method
                {
                    DatagramSocket socket = new DatagramSocket();
                    DatagramPacket packet = new DatagramPacket(new byte[] { '\n' }, 1, InetAddress.getLoopbackAddress(), fPort);
                    socket.send(packet);
                    socket.close();
                }
                catch(Exception e) { }
            }
        }


        private class CommandReceiverThread extends Thread
        {
            /**
             * volatile, so a write from stopRunning on another thread is seen by the loop.
             */
            private volatile boolean keepRunning;

            public CommandReceiverThread()
            {
                super("Command Receiver");

                // Create the queue shared by the command receiver and the command executer
                fCommandQueue = new ConcurrentLinkedQueue<String>();
            }

            @Override
            public void run()
            {
                // Get receive buffer size 
                int length;
                try
                {
                    // This size becomes the packet buffer, so longer datagrams are truncated to
                    // it; it is also published as ReceiveBufferSize.
                    length = fSocket.getReceiveBufferSize();
                }
                catch(Throwable t)
                {
                    throw new RuntimeException("Failed to get receive buffer size; "+t.getMessage());
                }

                try 
                {
                    fPreferences.putInt("ReceiveBufferSize", length);
                }
                catch(Throwable t)
                {
                    throw new RuntimeException("Failed to put buffer size; "+t.getMessage());
                }

                // Start command execution thread
                fExecutionThread = new CommandExecutionThread();
                // Started here rather than in start, so it runs only after the buffer size was
                // read and published.
                fExecutionThread.start();

                // Packets for incoming commands and for the reply to the sender
                byte[] buffer = new byte[length];
                DatagramPacket in_packet = new DatagramPacket(buffer, length);
                // One reply packet is reused for every sender; only its address and port change
                // per datagram.
                DatagramPacket out_packet = new DatagramPacket(new byte[] { '\n' }, 1);

                // Main loop
                keepRunning = true;
                do
                {
                    try
                    {
                        // Wait for packet
                        fSocket.receive(in_packet);

                        // Notify sender. Send any packet.
                        out_packet.setAddress(in_packet.getAddress());
                        out_packet.setPort(in_packet.getPort());
                        // The sender is acknowledged before the text is queued, so the reply
                        // confirms receipt, not execution; the text is then decoded with the
                        // platform default charset from exactly the received length.
                        fSocket.send(out_packet);

                        // Queue command
                        fCommandQueue.add( new String(in_packet.getData(), 0, in_packet.getLength()));
                    }
                    catch(Throwable t)
                    {
                        // An error in one round is printed and the loop goes on with the next
                        // datagram.
                        t.printStackTrace();
                    }
                }
                while(keepRunning);

                // Remove commands from the queue
                fCommandQueue.clear();
            }

            /**
             * Takes effect only after the next datagram; on leaving the loop the thread clears the
             * queue, dropping commands not yet polled.
             */
            public void stopRunning()
            {
                keepRunning = false;
            }
        }


        private class CommandExecutionThread extends Thread
        {
            /**
             * One parser serves every command: parse resets it first and its getters return
             * copies, so a handler never holds the parser's own collections.
             */
            private final CommandParser commandParser = new CommandParser();
            private volatile boolean keepRunning;

            public CommandExecutionThread()
            {
                super("Command Execution");
            }

            @Override
            public void run()
            {
                keepRunning = true;
                do
                {
                    try
                    {
                        // poll does not block; an empty queue makes the thread sleep 100 ms, so a
                        // queued command waits up to about that long.
                        String commandString = fCommandQueue.poll();
                        if ( commandString != null)
                        {
                            // The status returned by execute below is not used here.
                            commandParser.parse(commandString);

                            // Execute command
                            TessyCommandServiceImpl.this.execute(commandParser.getCommand(), 
                                commandParser.getParameters(),
                                commandParser.getFlags());
                        }
                        else
                        {
                            sleep(100);
                        }
                    }
                    catch(Throwable t)
                    {
                        // Errors from parsing or from execute itself are printed and the loop
                        // continues.
                        t.printStackTrace();
                    }
                }
                while(keepRunning);
            }

            /**
             * The loop ends after its current sleep or command.
             */
            public void stopRunning()
            {
                keepRunning = false;
            }
        }
    }
    
    /**
     * Command parser that can be used to parse the command statements issued 
     * by a command line tool.
     *
     */
    private static class CommandParser
    {
        /**
         * Hold the result of the last parse; init resets them to an empty command and empty
         * collections.
         */
        private String command;
        private Map<String,String> parameters;
        private Set<String> flags;

        public CommandParser() {
            init();
        }

        private void init() {
            command = "";
            parameters = new HashMap<String, String>();
            flags = new HashSet<String>();
        }

        /**
         * Splits at each whitespace followed by a dash, so "shutdown --force" gives the tokens
         * "shutdown" and "-force": a token still starting with a dash is a flag (force), any other
         * is a parameter, so flags take two dashes and parameters one.
         */
        public void parse(String commandString)
        {
            init();

            if(commandString == null) return;

            String[] tokens = commandString.split("\\s-");

            // A string made only of such separators yields no tokens and leaves the empty command.
            if(tokens.length == 0) return;

            // Get command
            command = tokens[0].trim();
            
            // Traverse remaining tokens
            for(int i=1; i<tokens.length; i++)
            {
                String token = tokens[i];


                if(token.startsWith("-"))
                {
                    // Process flag
                    flags.add(token.substring(1).trim());
                }
                else
                {
                    // Process parameter
                    String[] parameter = token.split("\\s",2);
                    String parameterName = parameter[0].trim();
                    // A parameter token without whitespace yields a one-element array, so this
                    // read throws and the execution thread prints the error without running the
                    // command.
                    String parameterValue = parameter[1].trim();
                    if(parameterValue.startsWith("\"") && parameterValue.endsWith("\""))
                    {
                        parameterValue = parameterValue.substring(1,parameterValue.length()-1);
                    }
                    else if(parameterValue.startsWith("\'") && parameterValue.endsWith("\'"))
                    {
                        parameterValue = parameterValue.substring(1,parameterValue.length()-1);
                    }
                    // A repeated parameter name keeps its last value; repeated flags collapse in
                    // the set.
                    parameters.put(parameterName,parameterValue);
                }
            }
        }

        public String getCommand() {
            return command;
        }

        /**
         * Returns a copy, so the caller may keep or change it while the parser is reused.
         */
        public Map<String,String> getParameters() {
            return new HashMap<String, String>(parameters);
        }

        public Set<String> getFlags() {
            return new HashSet<String>(flags);
        }

    }

    /**
     * Sends one command datagram to the port stored in the node the receiver writes, using 0 if
     * the entry is absent; "shutdown --force" parses to the command shutdown, which is
     * Command.SHUTDOWN, with the flag force.
     */
    public static void main(String[] args) throws Exception
    {
        // Build command string
        String command = "shutdown --force";

        // Open preferences node
        Preferences preferences = Preferences.userRoot().node("Obbebex/Tessy-31/CommandServer");

        // Get the server's port number
        int port = preferences.getInt("Port", 0);

        DatagramSocket socket = null;
        try
        {
            // Send command
            socket = new DatagramSocket();
            InetAddress address = InetAddress.getByName("localhost");
            // The character count serves as the byte length, which matches for this ASCII command.
            DatagramPacket packet = new DatagramPacket( command.getBytes(), command.length(), address, port);
            socket.send(packet);
        }
        finally
        {
            if(socket != null) socket.close();
        }
    }
}
