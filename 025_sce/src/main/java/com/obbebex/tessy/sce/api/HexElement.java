/*
 * Raw memory block, described by its byte content, an address kept as a string and a size.
 */
package com.obbebex.tessy.sce.api;

public interface HexElement {
	public byte[] getContent();	
	public String getAddress();
	public int getSize();
	
	public void setAddress(String address);
	public void setContent(byte[] content);
}
