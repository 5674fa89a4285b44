package com.obbebex.ui.commons.dialog;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

import com.obbebex.ui.commons.Activator;

/**
 * The settings sections of the persistable dialogs: one per dialog class and mode, kept in the
 * dialog settings of the UI base plug-in (in memory while the plug-in is not started).
 */
final class DialogSettingsStore {

    /**
     * The fallback root lives as long as the class. Settings then last for the session but are not
     * written to disk.
     */
    private static final IDialogSettings MEMORY = new DialogSettings("com.obbebex.ui.commons");

    private DialogSettingsStore() {
    }

    static IDialogSettings getSection(Class<?> dialogClass, String mode) {
        IDialogSettings root = Activator.getDefault() != null ? Activator.getDefault().getDialogSettings() : MEMORY;
        // A class com.x.MyDialog in mode "edit" gets the section "com.x.MyDialog#edit". With no
        // mode it gets "com.x.MyDialog".
        String name = mode == null ? dialogClass.getName() : dialogClass.getName() + "#" + mode;
        IDialogSettings section = root.getSection(name);
        return section != null ? section : root.addNewSection(name);
    }

    /** Makes the shell as high as its content needs at its current width, when that is higher. */
    static void growToPreferredSize(Shell shell) {
        if (shell == null || shell.isDisposed()) {
            return;
        }
        Point size = shell.getSize();
        // -1 is SWT.DEFAULT: the height is computed freely at the fixed width.
        Point preferred = shell.computeSize(size.x, -1, true);
        // Only grows the shell; a shell already taller is left as it is.
        if (preferred.y > size.y) {
            shell.setSize(size.x, preferred.y);
        }
    }
}
