package com.obbebex.tessy.scenarioeditor.actions;

import java.util.HashMap;

import org.eclipse.jface.action.Action;

/**
 * this class collects all actions of the tesseract scenario editor view
 * 
 */
public class ActionStorage {

	/**
	 * Keyed by action ID and static, so every view shares one storage for the whole application;
	 * adding a second action with the same ID replaces the first.
	 */
	private static HashMap<String, Action> actions = new HashMap<String, Action>();

	/**
	 * adds an action to the storage
	 * 
	 * @param action
	 *            the action to add
	 */
	public static void addAction(Action action) {
		// The action's ID is the key, so it must be set before the action is added.
		actions.put(action.getId(), action);
	}

	/**
	 * looks up an action from the storage by its ID
	 * 
	 * @param id
	 *            the ID of the action
	 * @return null if no action is found
	 */
	public static Action getAction(String id) {
		// Returns null for an ID that was never added or has been removed.
		return actions.get(id);
	}
	
	/**
	 * removes an action from the storage
	 * @param id the id of the action to remove
	 */
	public static void removeAction(String id){
		actions.remove(id);
	}
	
	/**
	 * removes all actions
	 */
	public static void removeAll(){
		actions.clear();
	}
}
