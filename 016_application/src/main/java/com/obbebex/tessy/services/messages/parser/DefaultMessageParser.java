package com.obbebex.tessy.services.messages.parser;

import com.obbebex.tessy.services.messages.MessageParser;
import com.obbebex.tessy.services.messages.TessyMessageObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IMarker;

/**
 * Reads compiler-style messages of the tools, "file:line: error: text" or
 * "file(line): warning: text" (the severity word is error, warning or info/note, in any case);
 * any other message is not recognised.
 */
public class DefaultMessageParser implements MessageParser {

	private static final Pattern MESSAGE = Pattern.compile(
			"\\s*(.+?)(?::(\\d+)(?::\\d+)?:|\\((\\d+)\\)\\s*:)\\s*(error|warning|info|note)\\s*:?\\s*(.*?)\\s*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	public TessyMessageObject parse(String message) {
		if (message == null) {
			return null;
		}
		Matcher matcher = MESSAGE.matcher(message);
		if (!matcher.matches()) {
			return null;
		}
		// Exactly one of groups 2 and 3 is set, by the form that matched.
		String line = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
		String kind = matcher.group(4).toLowerCase();
		// Info and note both map to SEVERITY_INFO.
		int severity = kind.equals("error") ? IMarker.SEVERITY_ERROR
				: kind.equals("warning") ? IMarker.SEVERITY_WARNING : IMarker.SEVERITY_INFO;
		return new TessyMessageObject(matcher.group(1), Integer.parseInt(line), severity, matcher.group(5));
	}
}
