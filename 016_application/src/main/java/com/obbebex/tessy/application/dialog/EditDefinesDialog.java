/*
 * Lets the user edit a whole set of defines as free text separated by semicolons. Every edit
 * re-splits the text into the defines list and validates the name part of each entry, enabling OK
 * only when no error is found. getDefines hands out a copy of the last parsed list, with each
 * entry kept in its "name=value" text form.
 */
package com.obbebex.tessy.application.dialog;

import com.obbebex.ui.commons.form.MessageClient;
import com.obbebex.ui.commons.ColorDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class EditDefinesDialog extends DefinesDialog {

    private static final String DIALOG_TITLE = "Edit Defines";
    private static final String FORM_TITLE = "Edit Defines As Text";

    private final String input;

    private MessageClient messageClient;

    private Text text;

    /**
     * Rebuilt on each text change, whether or not validation passes; holds the trimmed, non-empty
     * entries in input order.
     */
    private final List<String> defines = new ArrayList<String>();

    public EditDefinesDialog(Shell parentShell, String input) {
        super(parentShell);
        // A null input is shown as empty text.
        this.input = input == null ? "" : input;
    }

    @Override
    public void create() {
        super.create();
        // Must follow super.create(), since updateUI reads the text widget and the OK button built
        // there.
        updateUI();
    }

    @Override
    protected Point getDefaultSize() {
        return new Point(400, 400);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(DIALOG_TITLE);
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        Control buttonBar = super.createButtonBar(parent);
        buttonBar.setBackground(ColorDescriptor.WHITE.getColor());
        parent.setBackground(ColorDescriptor.WHITE.getColor());
        return buttonBar;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        parent.setLayoutData(new GridData(GridData.FILL_BOTH));

        FormToolkit toolkit = new FormToolkit(parent.getDisplay());
        Form form = toolkit.createForm(parent);
        form.setLayoutData(new GridData(GridData.FILL_BOTH));
        form.setText(FORM_TITLE);
        form.setForeground(ColorDescriptor.BLACK.getColor());
        messageClient = new MessageClient(toolkit, form);
        Composite body = form.getBody();

        body.setLayout(new GridLayout());
        body.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite client = toolkit.createComposite(body);
        client.setLayout(new GridLayout());
        client.setLayoutData(new GridData(GridData.FILL_BOTH));

        text = toolkit.createText(client, "", SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
        text.setLayoutData(new GridData(GridData.FILL_BOTH));
        // The listener is attached after this setText, so filling in the input does not call
        // updateUI before the OK button exists.
        text.setText(input);

        text.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                updateUI();
            }
        });

        return parent;
    }

    private void updateUI() {

        defines.clear();

        // For example, "A=1; B ;;A=2" gives "A=1", "B" and "A=2"; the empty piece between the two
        // semicolons is dropped.
        for (String token : text.getText().trim().split(";")) {

            String define = token.trim();

            if (!define.isEmpty()) {
                defines.add(define);
            }
        }

        // A null result means valid, and empty text also gives null, so an empty define list can
        // be confirmed.
        String error = validate(defines);
        messageClient.setErrorMessage(error);

        super.getButton(IDialogConstants.OK_ID).setEnabled(error == null);
    }

    private String validate(List<String> defines) {

        if (defines.isEmpty()) {
            return null;
        }

        List<String> namesInUse = new ArrayList<String>();

        for (String define : defines) {

            // Only the part before the first "=" is the name, so "X=a=b" gives the name "X" and
            // the value part is never checked. Entries are checked in order and the first failure
            // is returned: for "A=1;B;A=2", the third entry yields 'The name "A" is already in
            // use.'.
            String[] tokens = define.split("=", 2);
            String name = tokens[0].trim();

            if (name.isEmpty()) {
                return "Name must not be empty.";
            } else if (namesInUse.contains(name)) {
                return "The name \"" + name + "\" is already in use.";
            } else if (!isValidName(name)) {
                return "The name \"" + name + "\" is not valid.";
            } else {
                namesInUse.add(name);
            }
        }

        return null;
    }

    public List<String> getDefines() {
        return new ArrayList<String>(defines);
    }
}
