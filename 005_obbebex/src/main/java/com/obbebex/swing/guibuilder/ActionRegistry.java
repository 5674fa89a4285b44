package com.obbebex.swing.guibuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Action;

/**
 * The actions of a GUI by their name (Action.NAME), and the resource bundle that describes the
 * menus and toolbars built from them.
 */
public class ActionRegistry {

    private final ResourceBundle resourceBundle;

    private final Map<String, Action> actions = new HashMap<String, Action>();

    public ActionRegistry(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    /** Registers each action under its name; a later action of the same name replaces the earlier. */
    public void putActions(Action[] newActions) {
        for (int i = 0; i < newActions.length; i++) {
            // The key is the action's NAME value cast to String. An action without a name is
            // stored under null.
            actions.put((String) newActions[i].getValue(Action.NAME), newActions[i]);
        }
    }

    /** The action of that name, or null. */
    public Action getAction(String name) {
        return actions.get(name);
    }

    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }
}
