/*
 * A check-box action that, when toggled, does no filtering itself and only asks the CallTraceView
 * passed at construction to refresh its viewer.
 */
package com.obbebex.tessy.scenarioeditor.actions;

import com.obbebex.tessy.scenarioeditor.helper.PluginImages;
import com.obbebex.tessy.scenarioeditor.views.CallTraceView;

import org.eclipse.jface.action.Action;

public class EmptyCallTraceFilterAction extends Action {
	
	public static final String ID = "empty_calltrace_filter";

		private CallTraceView view;

		
		public EmptyCallTraceFilterAction(CallTraceView view) {
			// AS_CHECK_BOX makes the action flip its checked state each time it is triggered.
			super("Hide Timesteps containing only the WorkTask",Action.AS_CHECK_BOX);
			setId(ID);
		    setImageDescriptor(PluginImages.getImageDescriptorMap("timestep_hide").get("obj16"));
			this.view = view;
		}

		@Override
		public void run() {
			// The refresh is what applies the new checked state to the view.
			view.refreshViewer();
		}
		
		

}
