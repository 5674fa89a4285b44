/*
 * Text widget that highlights C syntax through a line style listener and shows text in Courier
 * New, sized from the system font. The listener rebuilds its multiline comment state from the full
 * text after each edit while the widget is editable, and again on every setText. Callers can add
 * extra style ranges that the listener takes in.
 */
package com.obbebex.tessy.scenarioeditor.helper.highlight;

import com.obbebex.tessy.ui.commons.highlight.SyntaxData;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class C_StyledText extends StyledText {

	private Font font;
	private ModifyListener modifyListener;
	/**
	 * Set to false by setEditable(false) to skip comment rescans on edits. setText still rescans.
	 */
	private boolean bRefreshMultiline = true;
	private PmpeLineStyleListener linestyleListener;

	public C_StyledText(Composite parent, int style) {
		super(parent, style);
		linestyleListener = new PmpeLineStyleListener(
				SyntaxData.getSimple_C_SyntaxData());

		modifyListener = new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				if (bRefreshMultiline)
					linestyleListener.refreshMultilineComments(C_StyledText.this
							.getText());
			}
		};

		addModifyListener(modifyListener);

		addLineStyleListener(linestyleListener);

		// scale the system font height by 1.25, falling back to 10 without font data
		FontData[] fontData = Display.getCurrent().getSystemFont().getFontData();
		int height = 10;
		if (fontData.length > 0) {
			int base = fontData[0].getHeight();
			int newFontHeight = base;
			// Uses integer arithmetic, so a 9-point system font gives 45 / 4 = 11.
			height = newFontHeight * 5 / 4;
		}
		font = new Font(Display.getCurrent(), "Courier New", height, SWT.NORMAL);
		setFont(font);
		// released also when only the parent is disposed, which does not call dispose() here
		addDisposeListener(e -> font.dispose());
	}

	public void setUserDefinedStyleRanges(List<StyleRange> uddStyleRanges) {
		linestyleListener.setUserDefinedStyleRanges(uddStyleRanges);
	}

	@Override
	public void setEditable(boolean editable) {
		this.bRefreshMultiline = editable;
		super.setEditable(editable);
	}

	@Override
	public void setText(String string) {
		super.setText(string);
		// The null check covers calls made before the constructor has assigned the listener.
		if (linestyleListener != null)
			linestyleListener.refreshMultilineComments(string);
	}

	@Override
	public void dispose() {
		font.dispose();
		super.dispose();
	}

}
