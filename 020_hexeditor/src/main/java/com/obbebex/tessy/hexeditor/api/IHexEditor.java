package com.obbebex.tessy.hexeditor.api;

import com.obbebex.tessy.hexeditor.api.events.AddressChangedListener;
import com.obbebex.tessy.hexeditor.api.events.ContentChangedListener;

/**
 * Hex-editor interface.
 */
public interface IHexEditor {
	
	/**
	 * Returns the content of this hex-editor.
	 * 
	 * @return
	 */
	public byte[] getContent();
	
	/**
	 * Sets the content of this hex-editor.
	 * 
	 * @param data
	 */
	public void setContent(byte[] data);
	
	/**
	 * Retrieve the address of this hex-editor.
	 * 
	 * @return
	 */
	public String getAddress();
	
	/**
	 * Sets the address to a String.
	 * 
	 * @param address
	 */
	public void setAddress(String address);
	
	/**
	 * Returns true if the content has been modified
	 * (compared to default or saved content).
	 * 
	 * @return
	 */
	public boolean isDirty();
	
	/**
	 * Sets the dirty flag to false.
	 */
	public void clearDirtyFlag();
	
	/**
	 * Adds an {@link AddressChangedListener} to this hex-editor.
	 * 
	 * @param listener
	 */
	public void addAddressChangedListener(AddressChangedListener listener);
	
	/**
	 * Adds a {@link ContentChangedListener} to this hex-editor.
	 * 
	 * @param listener
	 */
	public void addContentChangedListener(ContentChangedListener listener);
	
	/**
	 * Removes an {@link AddressChangedListener} from this hex-editor.
	 * 
	 * @param listener
	 */
	public void removeAddressChangedListener(AddressChangedListener listener);
	
	/**
	 * Removes a {@link ContentChangedListener} from this hex-editor.
	 * 
	 * @param listener
	 */
	public void removeContentChangedListener(ContentChangedListener listener);
	
	/**
	 * Sets focus to this hex-editor.
	 * 
	 * @return
	 */
	public boolean setFocus();
	
	/**
	 * Returns true if this hex-editor has been disposed of.
	 * 
	 * @return
	 */
	public boolean isDisposed();
}
