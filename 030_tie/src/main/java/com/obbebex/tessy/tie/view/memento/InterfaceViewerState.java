package com.obbebex.tessy.tie.view.memento;

import com.obbebex.ite.ui.views.memento.TreePath;
import com.obbebex.ite.ui.views.memento.TreeViewerState;
import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.model.service.Services;

/**
 * Used for stored viewer state.
 *
 */
public class InterfaceViewerState extends TreeViewerState 
{
   
   private static final long serialVersionUID = -5253428981249892640L;
   
   
   /*--------------------------------------------------------------------------*/
   /**
    * Checks if all tree element should be expanded. 
    */
   protected boolean alwaysAutoExpand()
   {
      // The preference is read on every call, so a change takes effect the next time the viewer
      // state is restored.
      PreferenceService preferenceService = Services.require(PreferenceService.class);
      return preferenceService.getBoolean("interface.expandAll");
   }/*alwaysAutoExpand*/
   
   /*--------------------------------------------------------------------------*/
   /** {@inheritDoc} */
   @Override
   protected int getAutoExpandLevel() 
   {
      // The preference overrides the default depth of 2 levels.
      if (alwaysAutoExpand())
         return -1; // expand all levels
      return 2;
   }/*getAutoExpandLevel*/

   /**
    * Creates tree walking functionality.
    * 
    * @return Instance of TreePath class.
    */
   protected TreePath createTreePath() {
      return new InterfaceTreePath();
   }
   
}/*InterfaceViewerState*/
