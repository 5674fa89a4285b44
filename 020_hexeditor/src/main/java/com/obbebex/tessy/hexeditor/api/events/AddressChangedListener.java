package com.obbebex.tessy.hexeditor.api.events;

/**
 * Listener listens for changes of the address.
 */
public interface AddressChangedListener {

	/**
	 * Will be called when the address changes.
	 * 
	 * @param event
	 */
	public void addressChanged(AddressChangedEvent event);
}
