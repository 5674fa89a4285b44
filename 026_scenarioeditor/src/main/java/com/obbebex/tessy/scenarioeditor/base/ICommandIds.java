/*
 * Holds the string identifiers of the open and open-message commands as shared constants.
 */
package com.obbebex.tessy.scenarioeditor.base;

public interface ICommandIds {

    final static public String CMD_OPEN_MESSAGE = "com.obbebex.tessy.scenarioeditor.openMessage";

    final static public String CMD_OPEN = "com.obbebex.tessy.scenarioeditor.open";

}
