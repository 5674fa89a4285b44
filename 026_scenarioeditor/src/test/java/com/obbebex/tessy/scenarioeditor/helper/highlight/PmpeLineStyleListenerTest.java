/*
 * Tests C_StyledText, the C code widget, on a live SWT display. Each test reuses the thread's
 * current display or creates one, then builds a shell for the widget.
 */
package com.obbebex.tessy.scenarioeditor.helper.highlight;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/** The C highlighting of the scenario editor's code text. */
public class PmpeLineStyleListenerTest {

	@Test
	public void keywordAfterABlockCommentEndingOnALaterLineIsHighlighted() {
		Display display = Display.getCurrent() != null ? Display.getCurrent() : new Display();
		Shell shell = new Shell(display);
		try {
			C_StyledText text = new C_StyledText(shell, SWT.NONE);
			String code = "int a;\n/* one\n two */ int b;";
			text.setText(code);
			// the styles the highlighting gives the last line, as the widget lays it out
			List<StyleRange> styles = new ArrayList<StyleRange>();
			text.addLineStyleListener(event -> styles.addAll(Arrays.asList(event.styles)));
			int keyword = code.lastIndexOf("int");
			// Asking for text bounds makes the widget lay out that line, which raises the line
			// style event that the listener records.
			text.getTextBounds(keyword, keyword);
			assertTrue(styles.toString(), styles.stream().anyMatch(s -> s.start == keyword && s.length == 3
					&& display.getSystemColor(SWT.COLOR_BLUE).equals(s.foreground)));
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void fontIsReleasedWhenTheShellIsDisposed() {
		Display display = Display.getCurrent() != null ? Display.getCurrent() : new Display();
		Shell shell = new Shell(display);
		// Only the font is kept; disposing of the shell must also dispose of the font the widget
		// created.
		Font font = new C_StyledText(shell, SWT.NONE).getFont();
		shell.dispose();
		assertTrue(font.isDisposed());
	}
}
