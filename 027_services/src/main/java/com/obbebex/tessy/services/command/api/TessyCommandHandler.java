/*
 * Callback run for one named command, given its parameter map and flag set; it returns a status.
 */
package com.obbebex.tessy.services.command.api;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;

public interface TessyCommandHandler
{
    IStatus execute(Map<String, String> parameters, Set<String> flags);
}
