package com.obbebex.tessy.model.project.api;

/**
 * ProjectAction.
 */
public enum ProjectAction {

	/** Project clone action. */
	CLONE("Clone Project", "Cloning Project"),
	/** Project close action. */
	CLOSE("Close Project", "Closing Project"),
	/** Project create action. */
	CREATE("Create Project", "Creating Project"),
	/** Project delete action. */
	DELETE("Delete Project", "Deleting Project"),
	/** Project edit action. */
	EDIT("Edit Project", "Editing Project"),
	/** Project import action. */
	IMPORT("Import Project", "Importing Project"),
	/** Project add to list action. */
	LIST("Add to Project List", "Adding to Project List"),
	/** Project open action. */
	OPEN("Open Project", "Opening Project"),
	/** Project remove action. */
	REMOVE("Remove Project", "Removing Project"),
	/** Project select action. */
	SELECT("Select Project", "Selecting Project"),
	/** Toggle template action */
	TOGGLE_TEMPLATE("Use as Template Project", "Setting Use as Template Project"),
	/** Project update action. */
	UPDATE("Update Project", "Updating Project"),
	/** Project none action. */
	NONE("", "");

	/**
	 * Infinitive label for the action, used where the action is named.
	 */
	private final String wording;
	/**
	 * Ongoing-form label; NONE keeps both labels empty.
	 */
	private final String progressiveWording;

	/**
	 * Both labels are fixed per constant and never change after construction.
	 */
	private ProjectAction(String wording, String progressiveWording) {
		this.wording = wording;
		this.progressiveWording = progressiveWording;
	}

	public String getWording() {
		return wording;
	}

	public String getProgressiveWording() {
		return progressiveWording;
	}
}
