/*
 * Base class for the hex editor's modal dialogs. The constructor stores the editor, and the
 * buffer, controller and table it returns, in protected fields that subclasses use when building
 * widgets and applying changes; setBlockOnOpen(true) makes open() wait until the dialog closes.
 */
package com.obbebex.tessy.hexeditor.impl.dialogs;

import com.obbebex.tessy.hexeditor.impl.core.HexBuffer;
import com.obbebex.tessy.hexeditor.impl.core.HexControler;
import com.obbebex.tessy.hexeditor.impl.core.HexEditor;
import com.obbebex.tessy.hexeditor.impl.panels.TablePanel;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.widgets.Shell;

public abstract class AbstractDialog extends TitleAreaDialog {
	
	protected HexEditor editor;
	
	protected HexBuffer buffer;
	protected HexControler controler;
	protected TablePanel table;
	
	public AbstractDialog (Shell parentShell, HexEditor editor) {
		super (parentShell);
		this.editor = editor;
		this.buffer = editor.getBuffer();
		this.controler = editor.getControler();
		this.table = editor.getTable();
		setBlockOnOpen (true);
	}
}
