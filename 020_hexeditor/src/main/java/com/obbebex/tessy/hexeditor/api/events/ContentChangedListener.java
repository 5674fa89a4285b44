package com.obbebex.tessy.hexeditor.api.events;

/**
 * Listener listens for changes of the content.
 */
public interface ContentChangedListener {

	/**
	 * Will be called when the content changes.
	 * 
	 * @param event
	 */
	public void contentChanged(ContentChangedEvent event);
}
