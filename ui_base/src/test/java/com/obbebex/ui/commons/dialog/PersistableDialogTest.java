/*
 * Checks that a choice saved in the dialog settings and the shell size set before OK come back
 * when a new instance of the same dialog class opens. ChoiceDialog stores its choice under
 * "choice" when saving and reads that key when settings are applied. The second instance must see
 * the choice and the 420x330 size instead of its 300x200 default.
 */
package com.obbebex.ui.commons.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class PersistableDialogTest {

    private static class ChoiceDialog extends PersistableDialog {
        String choice;
        String restored;

        ChoiceDialog(Shell shell) {
            super(shell);
            // Without blocking, open() returns at once, so the test can resize and confirm the
            // shell without running an event loop.
            setBlockOnOpen(false);
        }

        @Override
        protected Point getDefaultSize() {
            return new Point(300, 200);
        }

        @Override
        protected void applyDialogSettings(IDialogSettings settings) {
            restored = settings.get("choice");
        }

        @Override
        protected void saveDialogSettings(IDialogSettings settings) {
            settings.put("choice", choice);
        }

        void pressOk() {
            // Exposes the protected OK handling, which is where the test expects the settings and
            // size to be saved.
            okPressed();
        }
    }

    @Test
    public void choiceAndSizeConfirmedWithOkComeBackWithTheNextOpening() {
        Shell parent = new Shell(Display.getDefault());
        try {
            ChoiceDialog first = new ChoiceDialog(parent);
            first.open();
            // The test expects no stored choice before any instance has been confirmed with OK.
            assertNull(first.restored);
            first.getShell().setSize(420, 330);
            first.choice = "ALL_TESTSTEPS";
            first.pressOk();

            ChoiceDialog second = new ChoiceDialog(parent);
            second.open();
            assertEquals("ALL_TESTSTEPS", second.restored);
            assertEquals(new Point(420, 330), second.getShell().getSize());
            second.close();
        } finally {
            parent.dispose();
        }
    }
}
