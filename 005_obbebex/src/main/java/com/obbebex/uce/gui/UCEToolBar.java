/*
 * Builds the toolbar from shared UCEAction actions. Save sits on the left; copy, paste, cut, the
 * specific-mode toggle, TDE and compile sit on the right, with vertical separators. Each button
 * takes its icon from its action's SMALL_ICON. The specific, TDE and compile buttons are also
 * registered with UCEAction by command name, so other code can reach them; for example,
 * UCEStubfunctionPane sets the specific toggle that way.
 */
package com.obbebex.uce.gui;

import com.obbebex.uce.model.UsercodeDocument;
import com.obbebex.uce.swing.JToolBarButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class UCEToolBar extends JToolBar {

	UCEToolBar(UsercodeDocument usercodeDocument) {
		JPanel flowLeft = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		JPanel flowRight = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		
		setLayout(new BorderLayout());
		setMargin(new Insets(0, 0, 0, 0));
		setBorder(BorderFactory.createEmptyBorder());

		flowLeft.setBorder(BorderFactory.createEmptyBorder());

		// save button
		Action action0 = UCEAction.getAction("CMD_FILE_SAVE");
		JToolBarButton button0 = new JToolBarButton(((Icon)action0.getValue(Action.SMALL_ICON)));
		button0.setAction(action0);
		flowLeft.add(button0);
		JSeparator separator0 = new JSeparator(SwingConstants.VERTICAL);
		// FlowLayout sizes children by preferred size, so without this the vertical separator
		// would get no height.
		separator0.setSize(new Dimension(3, 20));
		separator0.setPreferredSize(new Dimension(3, 20));
		flowLeft.add(separator0);
		
		// copy button
		flowRight.setBorder(BorderFactory.createEmptyBorder());
		Action action1 = UCEAction.getAction("CMD_EDIT_COPY");
		JToolBarButton button1 = new JToolBarButton(((Icon)action1.getValue(Action.SMALL_ICON)));
		button1.setAction(action1);
		flowRight.add(button1);

		// paste button
		Action action2 = UCEAction.getAction("CMD_EDIT_PASTE");
		JToolBarButton button2 = new JToolBarButton(((Icon)action2.getValue(Action.SMALL_ICON)));
		button2.setAction(action2);
		flowRight.add(button2);
		
		// cut button
		Action action15 = UCEAction.getAction("CMD_EDIT_CUT");
		JToolBarButton button15 = new JToolBarButton(((Icon)action15.getValue(Action.SMALL_ICON)));
		button15.setAction(action15);
		flowRight.add(button15);
		
		// change stubfunction mode button
		Action action3 = UCEAction.getAction("CMD_EDIT_SPECIFIC");
		JToolBarButton button3 = new JToolBarButton(((Icon)action3.getValue(Action.SMALL_ICON)));
		// Selectable so it can show the current function's specific flag, which
		// UCEStubfunctionPane sets through UCEAction.
		button3.setSelectable(true);
		button3.setAction(action3);
		// Registered under its command name and class so UCEAction.getToolBarButton can return
		// this button.
		UCEAction.putComponent("CMD_EDIT_SPECIFIC", button3.getClass(), button3);
		flowRight.add(button3);

		JSeparator separator1 = new JSeparator(SwingConstants.VERTICAL);
		separator1.setSize(new Dimension(3, 20));
		separator1.setPreferredSize(new Dimension(3, 20));
		flowRight.add(separator1);
		
		// TDE client button
		Action action8 = UCEAction.getAction("CMD_TOOLS_START_TDE");
		JToolBarButton button8 = new JToolBarButton(((Icon)action8.getValue(Action.SMALL_ICON)));
		button8.setSelectable(true);
		button8.setLockedAction(true);
		button8.setAction(action8);
		UCEAction.putComponent("CMD_TOOLS_START_TDE", button8.getClass(), button8);
		flowRight.add(button8);

		// compile button
		Action compile = UCEAction.getAction("CMD_COMPILE_USERCODE");
		JToolBarButton compileButton = new JToolBarButton(((Icon) compile.getValue(Action.SMALL_ICON)));
		compileButton.setSelectable(false);
		compileButton.setLockedAction(true);
		compileButton.setAction(compile);
		UCEAction.putComponent("CMD_COMPILE_USERCODE", compileButton.getClass(), compileButton);
		flowRight.add(compileButton);

		// The left group keeps its own width, and the right group fills the rest of the bar.
		add(flowLeft, BorderLayout.WEST);
		add(flowRight,BorderLayout.CENTER);
	}
	
	/**
	 * Keeps the toolbar out of keyboard focus traversal.
	 */
	public boolean isFocusable() {
		return false;
	}
}
