/*
 * Creates the workbench quit, preferences and about actions for a window in makeActions and
 * registers them. fillMenuBar then puts them at the bottom of the File, Window and Help menus.
 * Each menu starts with an additions group marker and a separator, so items contributed to that
 * group appear above the standard action.
 */
package com.obbebex.tessy.application;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * Builds the File, Window and Help menus of the main window. The program's own commands are
 * added to them by the menu contributions of the plug-ins (group "additions").
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	private IWorkbenchAction fExitAction;
	private IWorkbenchAction fPreferencesAction;
	private IWorkbenchAction fAboutAction;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	@Override
	protected void makeActions(IWorkbenchWindow window) {
		fExitAction = ActionFactory.QUIT.create(window);
		// register ties the action's key binding and disposal to this advisor. fillMenuBar reads
		// these fields, so makeActions has to run before it.
		register(fExitAction);
		fPreferencesAction = ActionFactory.PREFERENCES.create(window);
		register(fPreferencesAction);
		fAboutAction = ActionFactory.ABOUT.create(window);
		register(fAboutAction);
	}

	@Override
	protected void fillMenuBar(IMenuManager menuBar) {
		MenuManager fileMenu = new MenuManager("&File", IWorkbenchActionConstants.M_FILE);
		fileMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		fileMenu.add(new Separator());
		fileMenu.add(fExitAction);

		MenuManager windowMenu = new MenuManager("&Window", IWorkbenchActionConstants.M_WINDOW);
		windowMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		windowMenu.add(new Separator());
		windowMenu.add(fPreferencesAction);

		MenuManager helpMenu = new MenuManager("&Help", IWorkbenchActionConstants.M_HELP);
		helpMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		helpMenu.add(new Separator());
		helpMenu.add(fAboutAction);

		menuBar.add(fileMenu);
		// A top-level additions marker between File and Window is where plug-ins can insert whole
		// menus.
		menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		menuBar.add(windowMenu);
		menuBar.add(helpMenu);
	}
}
