package com.obbebex.tessy.views.documenttree.handler;

import org.eclipse.jface.dialogs.IInputValidator;

/**
 * Refuses an empty name (or one of blanks only) for a new or renamed tree item; the message shows
 * in the input dialog, whose OK button stays disabled meanwhile. Names already used beside the item
 * are refused by the model when the item is created or renamed.
 */
public class NameValidator implements IInputValidator {

	static final String EMPTY_NAME = "The name must not be empty.";

	@Override
	public String isValid(String newText) {
		// Null counts as empty, and so does "   ". Returning null tells the dialog the name is
		// valid.
		if (newText == null || newText.trim().isEmpty()) {
			return EMPTY_NAME;
		}
		return null;
	}
}
