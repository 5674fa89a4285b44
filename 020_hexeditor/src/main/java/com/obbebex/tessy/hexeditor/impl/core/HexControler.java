/*
 * Applies every edit of a hex-editor's buffer, base or address as a command object kept on an undo
 * stack and a redo stack. Each public edit method builds a command, which snaps its address and
 * count to the current base's cell size when it is built. execute then runs it, refreshes the
 * editor, records it for undo and marks the editor dirty. Undo revokes the top command and moves
 * it to the redo stack, redo re-executes it and moves it back, and any new edit discards the redo
 * history.
 */
package com.obbebex.tessy.hexeditor.impl.core;

import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/**
 * Executes undoable commands on the buffer of a hex-editor.
 */
public class HexControler {
	
	private HexEditor editor;
	private HexBuffer buffer;
	private Stack<IHexCommand> undoStack;
	private Stack<IHexCommand> redoStack;
	
	public HexControler(HexEditor editor, HexBuffer buffer) {
		this.editor = editor;
		this.buffer = buffer;
		this.undoStack = new Stack<IHexCommand>();
		this.redoStack = new Stack<IHexCommand>();
	}
	
	private void execute(IHexCommand cmd) {
		cmd.execute();
		editor.refresh();
		// Once the stack holds the limit (10), the oldest entry at the bottom (index 0) is dropped
		// before the push, so only the latest ten edits can be undone.
		if (undoStack.size() >= Pref.UNDOSTACK_MAXSIZE) {
			undoStack.remove(0);
		}
		undoStack.push(cmd);
		// A new edit invalidates any undone commands, so the redo history is discarded.
		emptyRedoStack();
		editor.setDirtyFlag();
	}
	
	public void append(int amount, byte value) {
		// When the resulting size would pass Pref.MAX_SIZE, the editor shows an error and no
		// command is created or recorded.
		if (buffer.size() + amount > Pref.MAX_SIZE) {
			editor.maxSizeExceeded();
		} else {
			execute(new InsertCommand(amount, value));
		}
	}
	
	public void insert(int address, int amount, byte value) {
		if (buffer.size() + amount > Pref.MAX_SIZE) {
			editor.maxSizeExceeded();
		} else {
			execute(new InsertCommand(address, amount, value));
		}
	}

	public void delete(int address) {
		execute(new DeleteCommand(address));
	}
	
	public void delete(int address, int amount) {
		execute(new DeleteCommand(address, amount));
	}
	
	public void modify(int address, byte value) {
		execute(new ModifyCommand(address, value));
	}
	
	public void modify(int address, List<Byte> values) {
		execute(new ModifyCommand(address, values));
	}

	public void changeBase(Base base) {
		execute(new ChangeBaseCommand(base));
	}
	
	public void changeAddress(String newAddress) {
		execute(new ChangeAddressCommand(newAddress));
	}
	
	public void undo() {
		if (undoStack.isEmpty()) {
			return;
		}
		IHexCommand cmd = undoStack.pop();
		cmd.revoke();
		editor.refresh();
		redoStack.push(cmd);
		// Undo also marks the editor dirty and fires a content event, even when it returns to the
		// saved state.
		editor.setDirtyFlag();
	}
	
	public void redo() {
		if (redoStack.isEmpty()) {
			return;
		}
		IHexCommand cmd = redoStack.pop();
		cmd.execute();
		editor.refresh();
		undoStack.push(cmd);
		editor.setDirtyFlag();
	}
	
	protected void emptyStacks() {
		emptyUndoStack();
		emptyRedoStack();
	}
	
	private void emptyUndoStack() {
		this.undoStack = new Stack<IHexCommand>();
	}
	
	private void emptyRedoStack() {
		this.redoStack = new Stack<IHexCommand>();
	}
	
	public boolean isEmptyUndo() {
		return undoStack.isEmpty();
	}
	
	public boolean isEmptyRedo() {
		return redoStack.isEmpty();
	}
	
	private int roundCount(int amount) {
		return roundCount(amount, editor.getBase());
	}

	/**
	 * Rounds up to a multiple of the base's byte length: with INT (4), 5 gives 5 % 4 = 1, then 5 +
	 * 3 = 8, while 8 stays 8.
	 */
	private int roundCount(int amount, Base base) {
		int diff = amount % base.length;
		if (diff != 0) {
			amount += base.length - diff;
		}
		return amount;
	}
	
	/**
	 * Rounds down to the start of its cell: with INT, address 6 becomes 6 - 2 = 4.
	 */
	private int roundIndex(int address) {
		return address - (address % editor.getBase().length); 
	}
	
	private interface IHexCommand {
		public void execute();
		public void revoke();
	}
	
	private class DeleteCommand implements IHexCommand {
		private int address;
		private int amount;
		private List<Byte> backup;
		public DeleteCommand(int address) {
			// The count runs from the address to the end, taken from the buffer size when the
			// command is built.
			this(address, buffer.size() - address);
		}
		public DeleteCommand(int address, int amount) {
			// Rounding happens once here with the base current at construction, so the stored
			// range stays fixed for later undo and redo.
			this.address = roundIndex(address);
			this.amount = roundCount(amount);
		}
		public void execute() {
			// The removed bytes are captured on each execute so revoke can reinsert them in order
			// at the same address.
			this.backup = buffer.delete(address, amount);
		}
		public void revoke() {
			buffer.insert(address, backup);
		}
	}
	
	private class InsertCommand implements IHexCommand {
		private int address;
		private int amount;
		private byte value;
		public InsertCommand(int amount, byte value) {
			this(buffer.size(), amount, value);
		}
		public InsertCommand(int address, int amount, byte value) {
			this.address = roundIndex(address);
			this.amount = roundCount(amount);
			this.value = value;
		}
		public void execute() {
			buffer.insert(address, amount, value);
		}
		public void revoke() {
			buffer.delete(address, amount);
		}
	}

	private class ModifyCommand implements IHexCommand {
		private int address;
		private List<Byte> oldValues;
		private List<Byte> newValues;
		public ModifyCommand(int address, byte newValue) {
			this.address = address;
			this.newValues = new LinkedList<Byte>();
			this.newValues.add(newValue);
		}
		public ModifyCommand(int address, List<Byte> newValues) {
			this.address = address;
			this.newValues = newValues;
		}
		public void execute() {
			this.oldValues = buffer.setBytes(address, newValues);
		}
		public void revoke() {
			buffer.setBytes(address, oldValues);
		}
	}

	private class ChangeBaseCommand implements IHexCommand {
		private Base oldBase;
		private Base newBase;
		private int oldSize;
		private int newSize;
		public ChangeBaseCommand(Base base) {
			this.oldBase = editor.getBase();
			this.newBase = base;
			this.oldSize = buffer.size();
			// Pads the size up to a multiple of the new base, e.g. 5 bytes switched to SHORT gives
			// 6, so one zero byte is appended on execute.
			this.newSize = roundCount(oldSize, base);
		}
		public void execute() {
			buffer.append(newSize - oldSize, (byte)0);
			editor.setBase(newBase);
		}
		public void revoke() {
			// Removes the padding by deleting everything from the old size onward, then restores
			// the old base.
			buffer.delete(oldSize);
			editor.setBase(oldBase);
		}
	}
	
	private class ChangeAddressCommand implements IHexCommand {
		private String oldAddress;
		private String newAddress;
		public ChangeAddressCommand(String newAddress) {
			this.oldAddress = editor.getAddress();
			this.newAddress = newAddress;
		}
		public void execute() {
			editor.changeAddress(newAddress);
		}
		public void revoke() {
			editor.changeAddress(oldAddress);
		}
	}
	
}
