/*
 * Tells the user that a restart is needed, unless a stored boolean preference has turned that
 * notice off. Ticking the dialog's toggle clears the preference, so later calls return at once.
 */
package com.obbebex.tessy.ui.commons.dialog;

import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.ui.commons.UI;

import org.eclipse.jface.dialogs.MessageDialogWithToggle;

public final class MessageDialogs {
    
    /**
     * The argument becomes the window title; the TITLE constant is the message body.
     */
    public static void restartRequired(String title) {
        PreferenceService preferences = Services.require(PreferenceService.class);
        if (!preferences.getBoolean(CONFIRM_RESTART)) {
            return;
        }
        
        // Blocks until closed. The toggle starts unchecked, and with no preference store given,
        // its state is persisted by the code below.
        MessageDialogWithToggle dialog = MessageDialogWithToggle.openInformation(UI.getShell(), title,
                                                                                 TITLE,
                                                                                 TOGGLE, false, null, null);
        if (dialog.getToggleState()) {
            preferences.setValue(CONFIRM_RESTART, false);
        }
    }
    
    /**
     * Throwing blocks instantiation even through reflection.
     */
    private MessageDialogs() {
      throw new AssertionError();
    }
    
    private static final String CONFIRM_RESTART = "dialog.confirmRestart";
    private static final String TITLE = "Tessy needs to restart now.";
    private static final String TOGGLE = "Don't show this again";
}
