/*
 * Empty FileServerListener callbacks, so subclasses override only those they need.
 */
package com.obbebex.tessy.scenarioeditor.server;

public class FileServerListenerAdapter implements FileServerListener {

	public void dataChanged(FileServerEvent event) {
	}

	public void exitCommand(FileServerEvent event) {
	}

	public void testobjectChanged(FileServerEvent event) {
	}
}
