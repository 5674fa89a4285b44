package com.obbebex.tessy.hexeditor.api;

import com.obbebex.tessy.hexeditor.impl.core.HexEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Factory to create {@link IHexEditor} instances.
 */
public class HexEditorFactory {

	/**
	 * Creates a new IHexEditor instance.
	 * 
	 * @param parent
	 * @return
	 */
	public static IHexEditor createHexEditor(Composite parent) {
		// The editor is created with no SWT style bits and also replaces the layout of the given
		// parent with a single-column grid.
		return new HexEditor(parent, SWT.NONE);
	}

}
