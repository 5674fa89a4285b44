package com.obbebex.tessy.hexeditor.api.events;

import org.eclipse.swt.widgets.Event;

/**
 * Event that will be fired when the content changes.
 */
public class ContentChangedEvent extends Event {

	/**
	 * Constructs a new ContentChangedEvent.
	 */
	public ContentChangedEvent() {

	}

}
