/*
 * Toggles one of the two "failed only" filter commands and keeps the pair from being on at the
 * same time. It then reloads the current test object into the view so the filter takes effect.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tde.commands.AbstractViewCommandHandler;
import com.obbebex.tessy.tde.view.testdata.TestdataView;
import com.obbebex.ui.commons.UI;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

public class ShowFailedOnly extends AbstractViewCommandHandler
{
  public Object execute (ExecutionEvent event) throws ExecutionException
  {
    Command command = event.getCommand ();
    String command_id = command.getId ();
    // toggleCommandState returns the state from before the toggle, so show is true when the
    // command has just been switched on.
    boolean show = !HandlerUtil.toggleCommandState (command);
    
    if (show)
    {
      String opposite_id = null;
      // Only the test-case and test-step filters have a partner. Any other command id leaves
      // opposite_id null and skips the switch-off step.
      if ("TDE.ShowFailedTestCases".equals (command_id))
      {
        opposite_id = "TDE.ShowFailedTestSteps"; 
      }
      else if ("TDE.ShowFailedTestSteps".equals (command_id))
      {
        opposite_id = "TDE.ShowFailedTestCases"; 
      }
      
      // Switching one filter on turns the other off if it was on. Switching one off leaves the
      // other alone.
      if (opposite_id != null && UI.getToggleState (opposite_id))
      {
        Command opposite_command = UI.getCommand (opposite_id);
        HandlerUtil.toggleCommandState (opposite_command);
      }
    }
    
    
    
    // The view is reloaded only when the TDE perspective is active and a test object is loaded.
    // forceSetTestobject sets the same object again.
    if ("com.obbebex.tessy.perspective.tde".equals (UI.getPerspectiveId ()))
    {
      TestdataView view = getTestdataView ();
      TDBTestobject testobject = view.getTestobject ();
      if (testobject != null)
      {
        view.forceSetTestobject (testobject);    
      }
    }
  
    return null;
  }

}
