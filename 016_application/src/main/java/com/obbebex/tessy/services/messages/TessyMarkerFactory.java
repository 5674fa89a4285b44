package com.obbebex.tessy.services.messages;

import com.obbebex.event.api.EventService;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.tessy.model.service.Services;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Turns a parsed message into a problem marker on the workspace root and announces it with a
 * CREATED event, which opens the problems view when the preference asks for it.
 */
public class TessyMarkerFactory {

	private TessyMarkerFactory() {
	}

	/**
	 * Returns null for a null message, or when the workspace takes no marker.
	 */
	public static IMarker createMarker(TessyMessageObject message) {
		if (message == null) {
			return null;
		}
		String text = message.getFile() + " line " + message.getLine() + ": " + message.getText();
		IMarker marker;
		try {
			// On the workspace root, not a file, so the file name is kept as LOCATION.
			marker = ResourcesPlugin.getWorkspace().getRoot().createMarker(IMarker.PROBLEM);
			marker.setAttribute(IMarker.MESSAGE, text);
			marker.setAttribute(IMarker.SEVERITY, message.getSeverity());
			marker.setAttribute(IMarker.LINE_NUMBER, message.getLine());
			marker.setAttribute(IMarker.LOCATION, message.getFile());
		} catch (CoreException | IllegalStateException e) {
			return null;
		}
		// Fired only once every attribute is set, and never for a failed marker.
		Services.require(EventService.class).fireEvent(marker, CommonEvent.CREATED);
		return marker;
	}
}
