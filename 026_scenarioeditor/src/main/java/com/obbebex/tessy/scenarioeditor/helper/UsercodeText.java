/*
 * Adds a right-click menu to the C-highlighted text widget that inserts TESSY_EVAL macro calls at
 * the caret. Each menu request disposes the previous popup and builds a fresh one. The handler on
 * each item checks again that the text is editable before it inserts a call template.
 */
package com.obbebex.tessy.scenarioeditor.helper;

import com.obbebex.tessy.scenarioeditor.helper.highlight.C_StyledText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Widget;

public class UsercodeText extends C_StyledText {
	/**
	 * Menu labels; each label is also the macro name written into the text.
	 */
	private final String[] itemNames = { "TESSY_EVAL_U8", "TESSY_EVAL_S8",
			"TESSY_EVAL_U16", "TESSY_EVAL_S16", "TESSY_EVAL_U32",
			"TESSY_EVAL_S32", "TESSY_EVAL_U64", "TESSY_EVAL_S64",
			"TESSY_EVAL_FLOAT", "TESSY_EVAL_DOUBLE", "TESSY_EVAL_LONGDOUBLE" };
	Menu evalMacroMenu;

	public UsercodeText(Composite parent, int style) {
		super(parent, style);
		addMenuDetectListener(new MenuDetectListener() {

			public void menuDetected(MenuDetectEvent e) {
				// Read-only text gets no popup at all.
				if (getEditable() == false)
					return;
				// The previous popup is disposed so that repeated right-clicks don't pile up
				// menus.
				if (evalMacroMenu != null)
					evalMacroMenu.dispose();
				evalMacroMenu = createEvalMacroPopupMenu();
				evalMacroMenu.setLocation(e.x, e.y);
				evalMacroMenu.setVisible(true);

			}
		});

	}

	private Menu createEvalMacroPopupMenu() {
		Menu menu = new Menu(
				Display.getDefault().getActiveShell(), SWT.POP_UP);
		MenuItem menuItem = null;
		for (String string : itemNames) {

			menuItem = new MenuItem(menu, SWT.PUSH);
			menuItem.setText(string);
			menuItem.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					Widget selItemWidget = event.widget;					
					// Ignores events that don't come from a menu item, since the item's label
					// supplies the macro name.
					if (selItemWidget == null
							|| !(selItemWidget instanceof MenuItem)) {
						return;
					}
					if (getEditable() == false)
						return;
					// The caret is read before the insert. For example, caret 10 and TESSY_EVAL_U8
					// give a 45-character line, so the caret moves to 55, just after the inserted
					// newline.
					int offset = getCaretOffset();
					StringBuilder target = new StringBuilder();
					target.append(((MenuItem) selItemWidget).getText());
					target.append("(\"name\", actual, ==, expected);\n");
					insert(target.toString());
					setCaretOffset(offset + target.length());

				}
			});

		}
		return menu;
	}
}
