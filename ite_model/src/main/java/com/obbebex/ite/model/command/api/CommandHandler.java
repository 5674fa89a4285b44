/*
 * Handler that receives a command's named parameters and set flags and returns an IStatus.
 */
package com.obbebex.ite.model.command.api;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;

/**
 * Carries out one named command.
 */
public interface CommandHandler {

	IStatus execute(Map<String, String> parameters, Set<String> flags);
}
