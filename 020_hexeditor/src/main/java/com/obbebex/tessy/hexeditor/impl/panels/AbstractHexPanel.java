/*
 * Base for the editor's SWT panels: each one reads the editor, its controler and its buffer once,
 * at construction, and each subclass implements refresh to redraw its widgets from that state.
 */
package com.obbebex.tessy.hexeditor.impl.panels;

import com.obbebex.tessy.hexeditor.impl.core.HexBuffer;
import com.obbebex.tessy.hexeditor.impl.core.HexControler;
import com.obbebex.tessy.hexeditor.impl.core.HexEditor;

import org.eclipse.swt.widgets.Composite;

public abstract class AbstractHexPanel extends Composite {

	protected HexControler controler;

	protected HexEditor editor;

	protected HexBuffer buffer;

	/**
	 * The editor must already supply its controler and buffer when a panel is created, because the
	 * panel keeps these references for its whole life.
	 */
	public AbstractHexPanel(Composite parent, int style, HexEditor editor) {
		super(parent, style);
		this.editor = editor;
		this.controler = editor.getControler();
		this.buffer = editor.getBuffer();
	}

	/**
	 * Copies the editor's current state into the widgets; nothing calls it here except the
	 * subclasses themselves.
	 */
	public abstract void refresh();

}
