/*
 * Adds a context menu to the user code editor that inserts TESSY evaluation macros while the text
 * is editable. Each menu request disposes the previous popup and builds a new one from the eleven
 * macro names. Choosing an item inserts the name followed by the TessyKeywords argument template
 * and moves the caret past the insertion.
 */
package com.obbebex.tessy.ui.commons.highlight;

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
	
	private final String[] itemNames = {"TESSY_EVAL_U8", "TESSY_EVAL_S8", 
			"TESSY_EVAL_U16", "TESSY_EVAL_S16",
			"TESSY_EVAL_U32", "TESSY_EVAL_S32",
			"TESSY_EVAL_U64", "TESSY_EVAL_S64",
			"TESSY_EVAL_FLOAT", "TESSY_EVAL_DOUBLE", "TESSY_EVAL_LONGDOUBLE"};
	Menu evalMacroMenu;

	public UsercodeText(final Composite parent, int style) {
		super(parent, style);
		
		addMenuDetectListener(new MenuDetectListener() {

			public void menuDetected(MenuDetectEvent event) {
				if(getEditable()) {
					// Disposing the old popup before creating a new one keeps repeated
					// right-clicks from piling up menus.
					if(evalMacroMenu != null) evalMacroMenu.dispose();
					evalMacroMenu = createEvalMacroPopupMenu();
					evalMacroMenu.setLocation(event.x, event.y);
					evalMacroMenu.setVisible(true);
				}				
			}
		});		
	}
	
	private Menu createEvalMacroPopupMenu() {
		
		Menu menu = new Menu(Display.getCurrent().getActiveShell(), SWT.POP_UP);
		
		MenuItem mit = null;
        for (String s : itemNames) {
        	mit = new MenuItem(menu, SWT.PUSH);
            mit.setText(s);
            mit.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event e) {
                    Widget wi = e.widget;
                    if (wi != null && wi instanceof MenuItem) {
                    	/* insert macro eval at current cursor position */
                    	if(getEditable()) {
	                    	int offset = getCaretOffset();
	                    	StringBuilder sb = new StringBuilder();
	                    	sb.append(((MenuItem) wi).getText());
	                    	sb.append(TessyKeywords.TESSY_EVALMACRO);	                    	
	                    	insert(sb.toString());
	                    	// The caret moves to the end of the inserted text, e.g.
	                    	// "TESSY_EVAL_U8" (13) plus the 32-character template gives offset +
	                    	// 45.
	                    	setCaretOffset(offset + sb.length());
                    	}
                    }
                }
            });
        }
        return menu;
	}
}
