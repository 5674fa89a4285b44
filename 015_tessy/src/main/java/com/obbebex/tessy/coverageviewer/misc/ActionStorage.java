package com.obbebex.tessy.coverageviewer.misc;

import com.obbebex.tessy.coverageviewer.actions.NextUncoveredDecisionAction;
import com.obbebex.tessy.coverageviewer.actions.NextUnreachedConnectionAction;
import com.obbebex.tessy.coverageviewer.actions.PreviousUncoveredDecisionAction;
import com.obbebex.tessy.coverageviewer.actions.PreviousUnreachedConnectionAction;
import com.obbebex.tessy.coverageviewer.actions.SaveC1Action;
import com.obbebex.tessy.coverageviewer.actions.SaveChartAction;
import com.obbebex.tessy.coverageviewer.actions.SaveMCCAction;
import com.obbebex.tessy.coverageviewer.actions.SaveMCDCAction;
import com.obbebex.tessy.coverageviewer.actions.ToggleCoverageAction;
import com.obbebex.tessy.coverageviewer.actions.ZoomMinusAction;
import com.obbebex.tessy.coverageviewer.actions.ZoomPlusAction;

import java.util.HashMap;

import org.eclipse.jface.action.Action;

/**
 * with this helper class actions can be stored and each control (or view) may receive an action 
 * by id.
 *
 */
public class ActionStorage {
  /**
   * Static and shared by every caller; a second action with the same id replaces the first, and
   * removeAll empties it for all views.
   */
  private static HashMap<String, Action> actions = new HashMap<String, Action>();

  public static void addAction(Action action) {
	actions.put(action.getId(), action);
  }
  
  public static Action getAction(String id) {
    if (actions.isEmpty()) {
      addViewerActions();
    }
    return actions.get(id);
  }
  
  public static void removeAction(String id) {
    actions.remove(id);
  }
  
  public static void removeAll() {
    actions.clear();
  }

  /**
   * Inside the desktop program the viewer's action bar advisor does not run: the actions it stores
   * are made here as it makes them (disabled until data is loaded).
   */
  private static void addViewerActions() {
    Action[] stored = { new ZoomPlusAction(), new ZoomMinusAction(), new NextUncoveredDecisionAction(),
        new PreviousUncoveredDecisionAction(), new PreviousUnreachedConnectionAction(),
        new NextUnreachedConnectionAction(), new SaveC1Action(), new SaveMCDCAction(), new SaveMCCAction(),
        new SaveChartAction() };
    for (Action action : stored) {
      action.setEnabled(false);
      addAction(action);
    }
    addAction(new ToggleCoverageAction());
  }
  
  
}
