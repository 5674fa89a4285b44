/*
 * Asks the user, through yes/no/cancel dialogs over the main frame, whether a modified document or
 * one with invalid call-trace functions should be cleaned up and saved before the editor closes.
 * The window-closing handler compares the returned JOptionPane code with CANCEL_OPTION to decide
 * whether to keep the frame open.
 */
package com.obbebex.uce.gui;

import com.obbebex.uce.model.UsercodeDocument;

import javax.swing.JOptionPane;

/**
 The <code>UCEDialog</code> class is responsible for the different
 <code>JOptionPane</code> dialogs used by the <code>UCEFrame</code>.
 */
class UCEDialog
{

	// =======================================================================
	// variables
	// =======================================================================

	private final static String SAVE =
		 "The document has been modified. Do you whish to save changes?";
	private final static String REMOVE_INVALID_SAVE =
		 "There are invalid functions in call traces. Remove them and save the changes?";
	private final static String REMOVE_INVALID_BEFORE_SAVE =
		 "There are invalid functions in call traces. Remove them before saving?";
	private final static String TITLE =
		 "Usercode Editor";

	// =======================================================================
	// methods
	// =======================================================================

	/**
	 Asks whether to save the document and remove invalid functions before closing.
	 @return <code>JOptionPane.CANCEL_OPTION</code> if closing is to be cancelled
	 */
	static int confirmClose()
	{
		UsercodeDocument document = UCEFrame.getUsercodeDocument();
		// NO_OPTION is the default result, so a document that is neither modified nor holds
		// invalid functions closes without any dialog.
		int              confirm = JOptionPane.NO_OPTION;
		boolean          invalid = document.hasInvalidFunctions();

		if (document.getModified())
		{
			confirm = JOptionPane.showConfirmDialog(UCEFrame.THIS,
					SAVE, TITLE,
				   JOptionPane.YES_NO_CANCEL_OPTION);

			// Closing the save dialog with the window button counts as cancel, so the frame stays
			// open.
			if (JOptionPane.CLOSED_OPTION == confirm)
			{
				confirm = JOptionPane.CANCEL_OPTION;
			}

			if (JOptionPane.YES_OPTION == confirm)
			{
				if (invalid)
				{
					int remove = JOptionPane.showConfirmDialog(UCEFrame.THIS,
							REMOVE_INVALID_BEFORE_SAVE, TITLE,
							JOptionPane.YES_NO_CANCEL_OPTION);

					// Answering No here keeps the invalid functions and still saves; only Cancel
					// or closing this second dialog aborts the close.
					if (JOptionPane.CANCEL_OPTION == remove || JOptionPane.CLOSED_OPTION == remove)
					{
						return JOptionPane.CANCEL_OPTION;
					}
					else if (JOptionPane.YES_OPTION == remove)
					{
						document.removeInvalidFunctions();
					}
				}

				// A save that returns false turns the result into CANCEL_OPTION, so the window is
				// not closed over unsaved work.
				if (!UCEFrame.save())
				{
					// user wants to cancel
					//
					confirm = JOptionPane.CANCEL_OPTION;
				}
			}
		}
		else if (invalid)
		{
			// An unmodified document still prompts when it has invalid functions: Yes removes them
			// and saves, No closes without changes.
			confirm = JOptionPane.showConfirmDialog(UCEFrame.THIS,
					REMOVE_INVALID_SAVE, TITLE,
					JOptionPane.YES_NO_CANCEL_OPTION);

			if (JOptionPane.YES_OPTION == confirm)
			{
				document.removeInvalidFunctions();

				if (!UCEFrame.save())
				{
					// user wants to cancel
					//
					confirm = JOptionPane.CANCEL_OPTION;
				}
			}
		}

		return confirm;
	}  // confirmClose


}  // UCEDialog
