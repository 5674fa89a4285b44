/*
 * Shared base of the define dialogs. It holds the name check: a name matching C_VARIABLE_PATTERN,
 * or such a name followed by a parenthesised, comma-separated list whose entries each match it.
 */
package com.obbebex.tessy.application.dialog;

import com.obbebex.tessy.application.helper.Patterns;
import com.obbebex.ui.commons.dialog.PersistableDialog;

import org.eclipse.swt.widgets.Shell;

public abstract class DefinesDialog extends PersistableDialog {

    protected DefinesDialog(Shell parentShell) {
        super(parentShell);
    }

    protected boolean isValidName(String name) {

        if (name.isEmpty()) {
            return false;
        }

        int index = name.indexOf('(');

        if (index == -1) {
            return Patterns.C_VARIABLE_PATTERN.matcher(name).matches();
        }

        if (!name.endsWith(")")) {
            return false;
        }

        String s = name.substring(0, index);

        if (!Patterns.C_VARIABLE_PATTERN.matcher(s).matches()) {
            return false;
        }

        s = name.substring(index + 1, name.length() - 1);

        // An empty list, as in "F()", is accepted.
        if (s.isEmpty()) {
            return true;
        }

        // Limit -1 keeps trailing empty strings, so "F(a,)" yields an empty last token that must
        // match too; "MAX(a, b)" checks "MAX", then "a" and "b" after trimming.
        for (String token : s.split(",", -1)) {
            if (!Patterns.C_VARIABLE_PATTERN.matcher(token.trim()).matches()) {
                return false;
            }
        }

        return true;
    }
}
