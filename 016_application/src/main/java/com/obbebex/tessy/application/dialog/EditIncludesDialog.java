/*
 * Lets the user edit a list of include directories as free text. On every edit, updateUI splits
 * the text into tokens and validate expands each one through the AttributeProvider. validate
 * rejects empty or repeated paths and paths already in the caller's set, and requires each path to
 * be an existing directory. When a token alone is not a directory, it rejoins the following tokens
 * with spaces. Only a fully valid text replaces the includes list returned by getIncludes, which
 * holds the expanded paths.
 */
package com.obbebex.tessy.application.dialog;

import com.obbebex.ui.commons.form.MessageClient;
import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.tessy.model.attributes.AttributeProvider;
import com.obbebex.ui.commons.dialog.PersistableDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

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

public class EditIncludesDialog extends PersistableDialog {
    private final AttributeProvider provider;

    private static final String DIALOG_TITLE = "Edit Includes";
    private static final String FORM_TITLE = "Edit Includes As Text";

    private final String input;
    /**
     * Private copy of paths already in use elsewhere; validate compares expanded paths against it.
     */
    private final Set<String> namesInUse;

    private MessageClient messageClient;

    private Text text;

    private final List<String> includes = new ArrayList<String>();

    /**
     * Output slot of numberOfMatchingFragments: reset to "" before each search and left holding
     * the longest joined path that is a directory.
     */
    private String appendedPath;

    public EditIncludesDialog(Shell parentShell, AttributeProvider provider, String input, Collection<String> namesInUse) {
        super(parentShell);
        this.provider = provider;
        this.input = input == null ? "" : input;
        this.namesInUse = new HashSet<String>(namesInUse);
    }

    @Override
    public void create() {
        super.create();
        updateUI();
    }

    @Override
    protected Point getDefaultSize() {
        return new Point(700, 400);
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
        text.setText(input);

        text.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                updateUI();
            }
        });

        return parent;
    }

    private void updateUI() {

        List<String> includes = new LinkedList<String>();
        String content = text.getText().trim();
        String error = null;

        if (!content.isEmpty()) {
            // Tokens are separated by semicolon, comma, carriage return, line feed or tab, but not
            // by spaces; empty tokens are dropped. This local list shadows the field, which only
            // validate updates.
            for (String token : text.getText().trim().split("[;,\\r\\n\\t]")) {
                String include = token.trim();

                if (!include.isEmpty()) {
                    includes.add(include);
                }
            }

            error = validate(includes);
            messageClient.setErrorMessage(error);
        } else {
            // Empty text needs no validation, so the result list is emptied directly.
            this.includes.clear();
            messageClient.setErrorMessage(null);
        }

        super.getButton(IDialogConstants.OK_ID).setEnabled(error == null);
    }

    private String validate(List<String> includes) {

        if (includes.isEmpty()) {
            return null;
        }

        List<String> namesInUse = new ArrayList<String>();

        for (int i = 0; i < includes.size(); ++i) {

            String include = includes.get(i);
            // Each token is expanded by provider.expand before any check, so the duplicate and
            // directory tests compare expanded paths.
            String path = provider.expand(include.trim());

            if (path.isEmpty()) {
                return "Path must not be empty.";
            } else if (namesInUse.contains(path) || this.namesInUse.contains(path)) {
                return "The path \"" + path + "\" is already included.";
            } else {
                if (!new File(path).isDirectory()) {
                    // the path may contain spaces and thus be split into several tokens
                    appendedPath = "";
                    // Only the tokens after i are candidates. When some join is a directory, i
                    // skips the consumed tokens and the joined path replaces the token. For
                    // example, with tokens "/opt/my" and "dir" where only "/opt/my dir" exists,
                    // fragments is 1, i moves past "dir", and "/opt/my dir" is recorded. Following
                    // tokens are joined as written, without expansion.
                    int fragments = numberOfMatchingFragments(path, includes.subList(i + 1, includes.size()));
                    if (fragments <= 0) {
                        return "The path \"" + path + "\" does not exist or is not a directory.";
                    } else {
                        i += fragments;
                        path = appendedPath;
                    }

                }
                namesInUse.add(path);
            }
        }

        this.includes.clear();
        // Reached only when every entry passed, so an invalid text leaves the previous list in
        // place.
        this.includes.addAll(namesInUse);

        return null;
    }

    /**
     * Appends each following token with one space and checks the result after every append, so the
     * last hit wins. If both "a b" and "a b c" are directories, it returns 2 and appendedPath is
     * "a b c". It returns 0 when no join is a directory.
     */
    private int numberOfMatchingFragments(String path, List<String> moreFragments) {

        int matchingFragments = 0;
        for (int i = 0; i < moreFragments.size(); ++i) {
            path += " " + moreFragments.get(i);

            if (new File(path).isDirectory()) {
                appendedPath = path;
                matchingFragments = i + 1;
            }
        }
        return matchingFragments;
    }

    public List<String> getIncludes() {
        return new ArrayList<String>(includes);
    }
}
