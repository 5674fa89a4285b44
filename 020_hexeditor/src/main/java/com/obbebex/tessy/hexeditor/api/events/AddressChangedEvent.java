package com.obbebex.tessy.hexeditor.api.events;

import org.eclipse.swt.widgets.Event;

/**
 * Event that will be fired when the address changes.
 */
public class AddressChangedEvent extends Event {

	/**
	 * Holds the new address string exactly as it was passed to the editor.
	 */
	public final String address;

	/**
	 * Constructs a new AddressChangedEvent.
	 * 
	 * @param newAddress
	 */
	public AddressChangedEvent(String newAddress) {
		this.address = newAddress;
	}

}
