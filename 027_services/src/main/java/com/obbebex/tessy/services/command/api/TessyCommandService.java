package com.obbebex.tessy.services.command.api;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;

/**
 * Execute tessy command
 * 
 *
 */
public interface TessyCommandService
{
    /**
     * Execute the specified command without any parameters.
     * 
     * @param commandName
     * @return
     */
    public IStatus execute(String commandName);

    /**
     * Execute the specified with the specified parameters list.
     * 
     * @param commandName
     * @param parameters
     * @return
     */
    public IStatus execute(String commandName, Map<String, String> parameters);

    /**
     * Execute the specified command with the specified flags.
     * 
     * @param commandName
     * @param flags
     * @return
     */
    public IStatus execute(String commandName, Set<String> flags);

    /**
     * Execute the specified command with the specified flags and parameter.
     * 
     * @param commandName
     * @param parameters
     * @param flags
     * @return
     */
    public IStatus execute(String commandName, Map<String, String> parameters, Set<String> flags);

    /**
     * Set or remove the specified command with the specified handler.  
     * 
     * @param commandName
     * @param commandHandler If <code>null</code>, removes the command
     */
    public void setCommandHandler(String commandName, TessyCommandHandler commandHandler);
    
    /**
     * Remove the specified command.
     * 
     * @param commandName
     */
    public void removeCommandHandler(String commandName);

    
    /**
     * Command names sent to the UDP command receiver; the sample client sends shutdown with the
     * force flag.
     */
    public interface Command {
        public final static String RESTART = "restart";
        public final static String SHUTDOWN = "shutdown";

    }
    /**
     * A flag is written after a double dash, so "shutdown --force" yields the flag force.
     */
    public interface Flag {
        public final static String FORCE = "force";
    }
    /**
     * A parameter is a single dash, a name and a value, so "-project 'a b'" maps project to a b
     * once the quotes are stripped.
     */
    public interface Parameter {
        public final static String PROJECT = "project";
        public final static String FILE = "file";
    }
}
