package com.obbebex.tessy.coverageviewer.misc;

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
    return actions.get(id);
  }
  
  public static void removeAction(String id) {
    actions.remove(id);
  }
  
  public static void removeAll() {
    actions.clear();
  }
  
  
}
