package com.obbebex.tessy.scenarioeditor.base;

import com.obbebex.tessy.scenarioeditor.actions.ActionStorage;
import com.obbebex.tessy.scenarioeditor.actions.GlobalSaveAction;
import com.obbebex.tessy.scenarioeditor.actions.ResetPerspectiveAction;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * Creates the main window's actions and places them in the menu bar and the cool bar.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	// Actions - important to allocate these only in makeActions, and then use
	// them
	// in the fill methods. This ensures that the actions aren't recreated
	// when fillActionBars is called with FILL_PROXY.
	private ActionFactory.IWorkbenchAction exitAction;

	private ActionFactory.IWorkbenchAction aboutAction;

	private GlobalSaveAction saveAction;
	
	private ResetPerspectiveAction resetPerspectiveAction;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	protected void makeActions(final IWorkbenchWindow window) {
		// Creates the actions and registers them.
		// Registering is needed to ensure that key bindings work.
		// Registering also provides automatic disposal of the actions when
		// the window is closed.

		// "exit" command and action
		exitAction = ActionFactory.QUIT.create(window);
		// Registering enables key bindings and disposes the action when the window closes.
		register(exitAction);

		// "about" command and action that brings up an about dialog
		aboutAction = ActionFactory.ABOUT.create(window);
		register(aboutAction);
		
		// standard global action from eclipse.ui
		saveAction = new GlobalSaveAction();
		// Registering as a global action lets the shared save action serve every view.
		getActionBarConfigurer().registerGlobalAction(saveAction);
		register(saveAction);
		// Stored so other code can find the action by its ID and switch its enabled state.
		ActionStorage.addAction(saveAction);

		// Starts disabled because nothing has changed yet at startup.
		saveAction.setEnabled(false);
		
		resetPerspectiveAction = new ResetPerspectiveAction();
		register(resetPerspectiveAction);
	}

	/**
	 * File menu, then the "additions" group marker, then Help; contributions from elsewhere fall
	 * between the two.
	 */
	protected void fillMenuBar(IMenuManager menuBar) {

		// create "file menu"
		MenuManager fileMenu = new MenuManager("&File", "file"); //$NON-NLS-1$

		// create "help menu"
		MenuManager helpMenu = new MenuManager("&Help", "help"); //$NON-NLS-1$

		// "file menu" contents
		menuBar.add(fileMenu);
		// place group marker
		menuBar.add(new GroupMarker("additions"));
		// help menu
		menuBar.add(helpMenu);
		// Reuses the actions made in makeActions instead of creating new ones.
		fileMenu.add(saveAction);
		fileMenu.add(new Separator());
		fileMenu.add(resetPerspectiveAction);
		fileMenu.add(new Separator());
		fileMenu.add(exitAction);

		// "help menu" contents
		helpMenu.add(aboutAction);
	}

	protected void fillCoolBar(ICoolBarManager coolBar) {

		IToolBarManager toolBarManager = new ToolBarManager(SWT.FLAT
				| SWT.RIGHT);
		// "main" is the ID of the toolbar contribution item.
		coolBar.add(new ToolBarContributionItem(toolBarManager, "main"));
		toolBarManager.add(saveAction);
	}
}
