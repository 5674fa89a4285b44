package com.obbebex.ui.commons.dialog;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/**
 * A resizable dialog that keeps its bounds and its own settings between openings, one
 * settings section per dialog class and {@link #getDialogMode() mode}. Subclasses read their
 * settings in {@link #applyDialogSettings(IDialogSettings)} once the dialog is created, and write
 * them in {@link #saveDialogSettings(IDialogSettings)} when OK is pressed.
 */
public abstract class PersistableDialog extends Dialog {

    protected PersistableDialog(Shell parentShell) {
        super(parentShell);
        // Resizable, so the stored bounds are worth keeping.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    public void create() {
        super.create();
        // Runs after super.create, so the controls exist when subclasses fill them from the
        // settings.
        applyDialogSettings(getSettings());
    }

    @Override
    protected void okPressed() {
        // Runs before super.okPressed, which closes the dialog and disposes the controls whose
        // values subclasses save.
        saveDialogSettings(getSettings());
        super.okPressed();
    }

    @Override
    protected IDialogSettings getDialogBoundsSettings() {
        // getClass is the runtime class, so every concrete subclass gets its own section.
        return DialogSettingsStore.getSection(getClass(), getDialogMode());
    }

    /** The stored size, else the {@link #getDefaultSize() default size}, else the computed one. */
    @Override
    protected Point getInitialSize() {
        Point defaultSize = getDefaultSize();
        // No stored width means no bounds have been kept yet. Only then is the default size used.
        if (defaultSize != null && getDialogBoundsSettings().get("DIALOG_WIDTH") == null) {
            return defaultSize;
        }
        return super.getInitialSize();
    }

    /** Grows the shell to the height its content needs at the current width. */
    protected void setPreferredSize() {
        DialogSettingsStore.growToPreferredSize(getShell());
    }

    /** The size of the first opening; null for the size the content computes. */
    protected Point getDefaultSize() {
        return null;
    }

    /** Dialogs that look different per mode keep one settings section per mode; null for one. */
    protected String getDialogMode() {
        return null;
    }

    protected void applyDialogSettings(IDialogSettings settings) {
    }

    protected void saveDialogSettings(IDialogSettings settings) {
    }

    private IDialogSettings getSettings() {
        IDialogSettings bounds = getDialogBoundsSettings();
        IDialogSettings section = bounds.getSection("settings");
        // A "settings" subsection keeps the subclasses' keys apart from the bounds keys in the
        // same section.
        return section != null ? section : bounds.addNewSection("settings");
    }
}
