package com.obbebex.ite.reqif.impl;

/**
 * Helper class for ReqIF log messages.
 */
public class LogMessages
{

    /**
     * Creates a message "File \"<fileName>\" is not Supported".
     * 
     * @param fileName the file name
     * @return the file not supported message
     */
    public static String getFileNotSupportedMessage(String fileName)
    {
        // A null name appears as the text "null".
        return "File \"" + fileName + "\" is not Supported";
    }

    /**
     * Gets the file param message: ", file: \"<fileName>\"".
     * 
     * @param fileName the file name
     * @return the file param message
     */
    public static String getFileParamMessage(String fileName)
    {
        return ", file: \"" + fileName + "\"";
    }

    /**
     * Gets the file line param message: ", file: \"<fileName>\", Linenumber: <lineNumber>".
     * 
     * @param fileName the file name
     * @param lineNumber the line number
     * @return the file line param message
     */
    public static String getFileLineParamMessage(String fileName, int lineNumber)
    {
        // This is meant to be appended to another message, so it starts with a comma.
        return ", file: \"" + fileName + "\", Linenumber: " + lineNumber;
    }
}
