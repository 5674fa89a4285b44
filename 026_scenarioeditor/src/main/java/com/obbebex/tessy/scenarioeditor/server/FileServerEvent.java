/*
 * Carries one untyped payload, in a public field, to FileServerListener callbacks.
 */
package com.obbebex.tessy.scenarioeditor.server;

public class FileServerEvent {
    public Object data;

}
