/*
 * Provides a toolbar drop-down action for inserting time steps into the scenario shown by the
 * owning NavigationView. Pressing the button itself calls run(), which inserts a time step through
 * the view. Opening the drop-down calls getMenu, which builds a fresh two-item menu each time. The
 * second item asks for a time in a dialog and inserts at that time while a busy cursor is shown.
 */
package com.obbebex.tessy.scenarioeditor.actions;

import com.obbebex.tessy.scenarioeditor.helper.Helper;
import com.obbebex.tessy.scenarioeditor.helper.PluginImages;
import com.obbebex.tessy.scenarioeditor.views.AddTimestepDialog;
import com.obbebex.tessy.scenarioeditor.views.NavigationView;

import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;

/**
 * This action extends the Action, thus represents a function, that is bound to a certain menu item
 * 
 */
public class AddTimestepAction extends Action implements IMenuCreator {

	/**
	 * The single live drop-down menu; it is replaced on every getMenu call and released by
	 * dispose.
	 */
	private Menu menu;
	
	private NavigationView view;
	
	public final static String ID = "add_timestep";
	
	/**
	 * @param view view that owns this action 
	 */
	public AddTimestepAction(NavigationView view) {
		// AS_DROP_DOWN_MENU gives the toolbar item an arrow, and its menu comes from the creator
		// registered below.
		super("Insert Time Step", AS_DROP_DOWN_MENU);
		this.view = view;
		
		setId(ID);
		
		Map<String, ImageDescriptor> map = PluginImages.getImageDescriptorMap("timestepAdd");
		
		setDisabledImageDescriptor(map.get("dlcl16"));
		setImageDescriptor(map.get("elcl16"));

		setMenuCreator(this);
	}
	
	@Override
	public void run(){
		view.insertTimeStep();
	}
	
	@Override
	public Menu getMenu(Menu parent) {
		// Disposing the previous menu before building a new one keeps at most one menu alive per
		// action.
		if (menu != null) {
			menu.dispose();
	    }
	     
	    menu = new Menu(parent);
	     
	    fillMenu(menu);
	     
	    return menu;
	}

	@Override
	public Menu getMenu(Control parent) {
		if (menu != null) {
			menu.dispose();
	    }
	     
	    menu = new Menu(parent);
	     
	    fillMenu(menu);
	     
	    return menu;
	}
	
	private void fillMenu(Menu menu){
		Helper.createMenuItem(menu, "Insert Time Step", null, new Listener() {		            
            public void handleEvent(Event event) {
                run();
            }
        });
		Helper.createMenuItem(menu, "Insert Time Step At...", null, new Listener() {		            
            public void handleEvent(Event event) {
            	AddTimestepDialog inputDialog = new AddTimestepDialog(view.getSite().getShell(), "Insert Time Step At", "Time:");
            	
                // The value returned by the dialog is passed unchanged to the view as the
                // insertion time.
                final int amount = inputDialog.openCenteredInControl(view.getTreeViewer().getTree());
                BusyIndicator.showWhile(view.getSite().getShell().getDisplay(), new Runnable() {
					@Override
					public void run() {
						view.insertTimeStepAtTime(amount);						
					}					
				});
            }
        });
	}

	@Override
	public void dispose() {
		if(menu != null){
			menu.dispose();
			// Clearing the field keeps a later getMenu call from disposing the same menu a second
			// time.
			menu = null;
		}
	}

	
}
