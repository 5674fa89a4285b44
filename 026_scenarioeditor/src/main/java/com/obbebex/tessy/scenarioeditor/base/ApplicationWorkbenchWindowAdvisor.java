/*
 * Shapes the workbench window's lifecycle for the scenario editor. It supplies the application's
 * action bar advisor and, once the window is open, stores the shell's native handle in the
 * PreferenceManager. Before the shell closes, it asks whether unsaved scenario changes should be
 * saved, and it frees cached images only when the close goes ahead. After the window is created,
 * it removes several contributed entries from the File and Help menus by their contribution ids.
 */
package com.obbebex.tessy.scenarioeditor.base;

import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.helper.GraphicsHelper;
import com.obbebex.tessy.scenarioeditor.helper.PreferenceManager;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * 
 * This class controlls the global structure and shape of the Workbench
 * Window.
 * 
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	public ApplicationWorkbenchWindowAdvisor(
			IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	public ActionBarAdvisor createActionBarAdvisor(
			IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}

	public void preWindowOpen() {

	}
	
	public void postWindowOpen(){
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		// The handle field is SWT's platform-specific native window handle for this shell.
		PreferenceManager.getInstance().putWindowHandle(shell.handle);
	}
	
	/**
	 * checks first if dirty state of the system -> prompts for save if necessary
	 * @return true if the window can be closed, otherwise false
	 */
	public boolean preWindowShellClose(){
		boolean canClose = true;
		
		// test if dirty
		if(ScenarioEditorController.getInstance().isDirty()){
			MessageBox msgBox = new MessageBox(Display.getDefault().getActiveShell(), SWT.YES | SWT.NO | SWT.CANCEL | SWT.ICON_WARNING);
			msgBox.setText("Scenario Editor");
			msgBox.setMessage("Save changes?");
			int result = msgBox.open();
			// Yes saves and then lets the window close. No closes without saving. Cancel keeps the
			// window open.
			switch(result){
				case SWT.YES:
					ScenarioEditorController.getInstance().doSave();
					break;
				case SWT.NO:
					canClose = true;
					break;
				case SWT.CANCEL:
					canClose = false;
			}
		}
		// The cached images are disposed only on an actual close, so a cancelled close leaves them
		// in place for the still-open window.
		if(canClose){
			// frees images storage
			GraphicsHelper.disposeCachedImages();
		}
		
		return canClose;
	}

	public void postWindowCreate(){
		IContributionItem[] itemsMenu = getWindowConfigurer().getActionBarConfigurer().getMenuManager().getItems();
		
		for(int i=0; i<itemsMenu.length; i++){
			if(itemsMenu[i] instanceof MenuManager){
				IContributionItem[] sub = ((MenuManager)itemsMenu[i]).getItems();
				for(int j=0; j<sub.length; j++){
					// Entries are removed only from the top-level menus whose ids are "file" or
					// "help". The inner loop runs once per child item, so a menu with no children
					// has nothing removed.
					if(itemsMenu[i].getId().equals("file")){
						((MenuManager)itemsMenu[i]).remove("org.eclipse.ui.openLocalFile");
					}
					else if(itemsMenu[i].getId().equals("help")){
						((MenuManager)itemsMenu[i]).remove("group.updates");
						((MenuManager)itemsMenu[i]).remove("org.eclipse.update.ui.updateMenu");
						((MenuManager)itemsMenu[i]).remove("org.eclipse.ui.actions.showKeyAssistHandler");
					}
				}
			}
		}
	}
}
