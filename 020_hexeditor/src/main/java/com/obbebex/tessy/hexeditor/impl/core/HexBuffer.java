package com.obbebex.tessy.hexeditor.impl.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Byte buffer holding the content of the hex-editor.
 */
public class HexBuffer {
	
	/**
	 * Each byte is boxed and kept in a linked list, so access by index walks the list and costs
	 * time proportional to the address.
	 */
	private List<Byte> data;
	
	protected HexBuffer() {
		this.data = new LinkedList<Byte>();
	}
	
	/**
	 * Removes all data.
	 */
	protected void clear() {
		this.data = new LinkedList<Byte>();
	}
	
	/**
	 * Sets the data.
	 * 
	 * @param data
	 */
	protected void setData(byte[] data) {
		// Any previous content is discarded first, so setting an empty array leaves an empty
		// buffer.
		this.clear();
		for (byte b : data) {
			//each byte will be autoboxed to a Byte object
			this.data.add(b);
		}
	}
	
	/**
	 * Returns the amount of elements in this buffer.
	 * 
	 * @return
	 */
	public int size() {
		return data.size();
	}
	
	/**
	 * For each loop.
	 * 
	 * @return
	 */
	public Iterator<Byte> iterator() {
		return data.iterator();
	}
	
	/**
	 * Returns the byte[] representation of this buffer.
	 * 
	 * @return
	 */
	public byte[] toArray() {
		int size = data.size();
		byte[] result = new byte[size];
		int i = 0;
		for (byte b : data) {
			result[i] = b;
			i++;
		}
		return result;
	}
	
	/**
	 * Returns the data of this buffer (the
	 * linked list).
	 * 
	 * @return
	 */
	public List<Byte> getData() {
		return new LinkedList<Byte>(data);
	}
	
	/**
	 * Appends data to this buffer.
	 * 
	 * @param values
	 */
	protected void append(List<Byte> values) {
		for (byte b : values) {
			data.add(b);
		}
	}
	
	/**
	 * Appends an certain amount of bytes
	 * with the given value to the end of
	 * this buffer.
	 * 
	 * @param amount
	 * @param value
	 */
	protected void append(int amount, byte value) {
		insert(data.size(), amount, value);
	}
	
	/**
	 * Inserts an certain amount of bytes
	 * with the given value at the given address
	 * to this buffer.
	 * 
	 * @param address
	 * @param amount
	 * @param value
	 */
	protected void insert(int address, int amount, byte value) {
		// Inserting repeatedly at the same index pushes the earlier copies right; since all copies
		// are the same value, the order does not matter.
		for (int i = 0; i < amount; i++) {
			data.add(address, value);
		}
	}
	
	/**
	 * Inserts data to this buffer at the given address.
	 * 
	 * @param address
	 * @param values
	 */
	protected void insert(int address, List<Byte> values) {
		// Inserting from the last element backwards at a fixed index leaves the values in their
		// original order, e.g. [A,B] at 3 gives A at 3 and B at 4.
		for (int i = values.size() - 1; i >= 0; i--) {
			data.add(address, values.get(i));
		}
	}
	
	/**
	 * Deletes every byte from the given address to the end of
	 * this buffer.
	 * 
	 * @param address
	 * @return
	 */
	protected List<Byte> delete(int address) {
		// Deletes the tail, e.g. address 10 in a 16-byte buffer removes 6 bytes; an address past
		// the end gives a negative amount and throws.
		return delete(address, data.size() - address);
	}
	
	/**
	 * Deletes an certain amount of bytes starting from
	 * the given address.
	 * 
	 * @param address
	 * @param amount
	 * @return
	 */
	protected List<Byte> delete(int address, int amount) {
		// The bytes are copied before removal so the caller can restore them; a range past the end
		// throws before anything is removed.
		List<Byte> deletedBytes = getBytes(address, amount);
		for (int i = 0; i < amount; i++) {
			// Removing at the same index each time works because the following bytes shift down
			// into it.
			data.remove(address);
		}
		return deletedBytes;
	}
	
	/**
	 * Returns the byte at the given address.
	 * 
	 * @param address
	 * @return
	 */
	public byte getByte(int address) {
		return data.get(address);
	}
	
	/**
	 * Returns an certain amount of bytes starting from
	 * the given address.
	 * 
	 * @param address
	 * @param amount
	 * @return
	 */
	public List<Byte> getBytes(int address, int amount) {
		return new ArrayList<Byte>(data.subList(address, address + amount));
	}
	
	/**
	 * Sets the byte at the given address to the given value.
	 * 
	 * @param address
	 * @param value
	 * @return
	 */
	protected byte setByte(int address, byte value) {
		return data.set(address, value);
	}
	
	/**
	 * Sets the bytes starting from the given address to
	 * the given values.
	 * 
	 * @param address
	 * @param values
	 * @return
	 */
	protected List<Byte> setBytes(int address, List<Byte> values) {
		// The old values are copied first so the caller can undo the change; the whole range must
		// already exist or subList throws before any write.
		List<Byte> oldValues = new ArrayList<Byte>(data.subList(address, address + values.size()));
		for (int i = 0; i < values.size(); i++) {
			data.set(address + i, values.get(i));
		}
		return oldValues;
	}
}
