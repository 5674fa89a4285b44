/*
 * Callbacks for three server notifications (test object change, data change, exit), each passed a
 * FileServerEvent.
 */
package com.obbebex.tessy.scenarioeditor.server;

public interface FileServerListener {

    public void testobjectChanged(FileServerEvent e);
    
    public void dataChanged(FileServerEvent e);
    
    public void exitCommand(FileServerEvent e);

}
