/*
 * Thin static wrappers that open modal JFace message dialogs over a shell. In each method the
 * first string is the dialog title and the second is the message.
 */
package com.obbebex.tessy.scenarioeditor.helper;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class UserMessageFactory {

	public static void openErrorMessage(Shell shell, String string,
			String string2) {
		MessageDialog.openError(shell, string,
				string2);
	}

	public static void openInfoMessage(Shell shell, String string,
			String string2) {
		MessageDialog.openInformation(shell, string,
				string2);		
	}
	
	public static boolean openConfirmMessage(Shell shell, String string,
			String string2) {
		// Returns true when the user presses OK, and false on Cancel or close.
		return MessageDialog.openConfirm(shell, string,
				string2);		
	}
	
	public static boolean openQuestionMessage(Shell shell, String string,
			String string2) {
		// Returns true for Yes and false for No.
		return MessageDialog.openQuestion(shell, string,
				string2);		
	}

	public static void openWarningMessage(Shell shell, String string,
			String string2) {
		MessageDialog.openWarning(shell, string,
				string2);		
	}
	
}
