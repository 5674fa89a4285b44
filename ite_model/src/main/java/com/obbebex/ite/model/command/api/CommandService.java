package com.obbebex.ite.model.command.api;

/**
 * Hands the commands sent to the running program to the handlers set for their names.
 */
public interface CommandService {

	/**
	 * Handlers are keyed by command name, and removeCommandHandler takes that same name.
	 */
	void setCommandHandler(String commandName, CommandHandler commandHandler);

	void removeCommandHandler(String commandName);
}
