package com.obbebex.tessy.services.messages;

/**
 * One message of the program's tools, as a MessageParser reads it: the source file and line it
 * refers to (null and 0 when none), its severity (an IMarker.SEVERITY_* value) and its text.
 */
public class TessyMessageObject {

	private final String fFile;
	private final int fLine;
	private final int fSeverity;
	private final String fText;

	public TessyMessageObject(String file, int line, int severity, String text) {
		fFile = file;
		fLine = line;
		fSeverity = severity;
		fText = text;
	}

	public String getFile() {
		return fFile;
	}

	public int getLine() {
		return fLine;
	}

	public int getSeverity() {
		return fSeverity;
	}

	public String getText() {
		return fText;
	}
}
