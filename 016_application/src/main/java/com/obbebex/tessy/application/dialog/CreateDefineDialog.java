/*
 * Collects one define as a name plus an optional value in a form-based dialog. OK is enabled only
 * while the name passes validation. Every change to the name field or the "Has Value" checkbox
 * re-runs updateUI, which checks the name against the names passed in and against
 * DefinesDialog.isValidName. Pressing OK copies the widget contents into plain fields, so the
 * getters can still be read after the dialog has closed and its widgets are disposed.
 */
package com.obbebex.tessy.application.dialog;

import com.obbebex.ui.commons.form.MessageClient;
import com.obbebex.ui.commons.ColorDescriptor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class CreateDefineDialog extends DefinesDialog {

    private static final String DIALOG_TITLE = "New Define";
    private static final String FORM_TITLE = "Edit Define Properties";

    /**
     * Private copy of the caller's names, so later changes to the caller's collection do not
     * affect the duplicate check.
     */
    private final Set<String> namesInUse;

    private MessageClient messageClient;

    private Text txtName;
    private Text txtValue;
    private Button chkHasValue;

    private String name;
    private String value;
    private boolean hasValue;

    /**
     * The first updateUI call uses this flag up and shows a prompt instead of an error, so an
     * empty name is not reported before the user has typed anything.
     */
    private boolean isInitial = true;

    public CreateDefineDialog(Shell parentShell, Collection<String> namesInUse) {
        super(parentShell);
        this.namesInUse = new HashSet<String>(namesInUse);
    }

    @Override
    public void create() {
        super.create();
        // updateUI needs the widgets and the OK button, which exist only after super.create() has
        // built the contents, so this first validation pass must come after it.
        updateUI();
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(DIALOG_TITLE);
    }

    @Override
    protected void okPressed() {
        // setValues always returns true here, so pressing OK always stores the values and closes
        // the dialog.
        if (setValues()) {
            super.okPressed();
        }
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

        Section section = toolkit.createSection(body, ExpandableComposite.EXPANDED | ExpandableComposite.TITLE_BAR);
        section.setText("Name");
        section.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite client = toolkit.createComposite(section);
        client.setLayout(new GridLayout());
        client.setLayoutData(new GridData(GridData.FILL_BOTH));
        section.setClient(client);

        txtName = toolkit.createText(client, "", SWT.BORDER);
        txtName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // The modify listener is added further down, so this initial setText does not trigger
        // updateUI before the button bar exists.
        txtName.setText("");
        txtName.selectAll();

        section = toolkit.createSection(body, ExpandableComposite.EXPANDED | ExpandableComposite.TITLE_BAR);
        section.setText("Value");
        section.setLayoutData(new GridData(GridData.FILL_BOTH));

        client = toolkit.createComposite(section);
        client.setLayout(new GridLayout());
        client.setLayoutData(new GridData(GridData.FILL_BOTH));
        section.setClient(client);

        chkHasValue = toolkit.createButton(client, "Has Value", SWT.CHECK);
        chkHasValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Checked by default, so a new define starts with an enabled value field.
        chkHasValue.setSelection(true);

        txtValue = toolkit.createText(client, "", SWT.BORDER);
        txtValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        txtName.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                updateUI();
            }
        });

        chkHasValue.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                updateUI();
            }
        });

        return parent;
    }

    private void updateUI() {
        // Unchecking "Has Value" disables the value field and clears its text, so an old value is
        // not still there when the box is checked again.
        txtValue.setEnabled(chkHasValue.getSelection());
        if (!chkHasValue.getSelection()) {
            txtValue.setText("");
        }

        String name = txtName.getText();
        String error = null;
        String info = null;
        
        // Checks run in order and the first match wins: an empty name reports emptiness, and a
        // name in namesInUse reports the duplicate before any syntax check. The value field has no
        // listener, so edits to the value never trigger validation.
        if (isInitial) {
        	info = "Please enter a define name";
        	isInitial = false;
        } else if (name.isEmpty()) {
            error = "Name must not be empty.";
        } else if (namesInUse.contains(name)) {
            error = "The name you specified is already in use.";
        } else if (!isValidName(name)) {
            error = "The name you specified is not valid.";
        }

        messageClient.setInfoMessage(info);
        messageClient.setErrorMessage(error);
        
        // OK is enabled only when there is neither an error nor an info message, so it stays
        // disabled after the first pass until the name is edited into a valid one.
        super.getButton(IDialogConstants.OK_ID).setEnabled(error == null && info == null);

        setPreferredSize();
    }

    private boolean setValues() {
        name = txtName.getText();
        value = txtValue.getText();
        hasValue = chkHasValue.getSelection();

        return true;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        // Returns null rather than the stored text when the define has no value.
        return hasValue ? value : null;
    }

    public boolean hasValue() {
        return hasValue;
    }

    public void trace() {
        System.out.println("Name: " + name);
        System.out.println("Value: " + value);
    }
}
