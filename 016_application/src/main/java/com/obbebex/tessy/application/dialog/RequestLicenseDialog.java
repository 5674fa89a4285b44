/*
 * Shows how to request a license key. Fixed instructions and contact lines come first, then a
 * section with a text field filled with the registration information passed in, plus a link to an
 * online request form. Focusing the field selects its contents so they can be copied. The link
 * sends whatever the field holds when it is clicked, so user edits carry through. The only button
 * is Done, which closes the dialog with OK, and nothing is handed back to the caller.
 */
package com.obbebex.tessy.application.dialog;

import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.ui.commons.dialog.PersistableDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.Section;

public class RequestLicenseDialog extends PersistableDialog {
	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Constants
	// ///////////////////////////////////////////////////////////////////////////////////////////
	private static final String DIALOG_TITLE = "Request";
	private static final String FORM_TITLE = "License Key Request";

	private static final String MESSAGE_1 = "Please send the following registration information to\nExample Software Company or complete our online form.";
	private static final String EMAIL = "support@vendor.example";
	private static final String FAX = "+00 (00) 000 000 - 00";
	private static final String MESSAGE_2 = "We will send you a key file via email or fax.";

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Attributes
	// ///////////////////////////////////////////////////////////////////////////////////////////
	private Text txtKey;
	/**
	 * Registration text offered for copying; RegistrationDialog passes the registration
	 * information from Registry.
	 */
	private final String key;

	private Hyperlink link;

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	// ///////////////////////////////////////////////////////////////////////////////////////////
	public RequestLicenseDialog(Shell parentShell, String key) {
		super(parentShell);
		// Null becomes empty, so createText and the link always get a string.
		this.key = key == null ? "" : key;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Overridden Operations
	// ///////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(DIALOG_TITLE);
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Control buttonBar = super.createButtonBar(parent);

		// The bar and its parent take the white color so the area under the form matches it.
		buttonBar.setBackground(ColorDescriptor.WHITE.getColor());
		parent.setBackground(ColorDescriptor.WHITE.getColor());

		return buttonBar;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Replaces the inherited OK and Cancel with one default button labelled Done. It uses
		// OK_ID, so pressing it runs the inherited okPressed and closes the dialog.
		createButton(parent, IDialogConstants.OK_ID, "Done", true);
	}

	protected Control createDialogArea(Composite parent) {
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		FormToolkit toolkit = new FormToolkit(parent.getDisplay());

		final Form form = toolkit.createForm(parent);
		form.setLayoutData(new GridData(GridData.FILL_BOTH));
		form.setText(FORM_TITLE);
		// Gives the title the toolkit's heading decoration, whereas RegistrationDialog only sets a
		// black title color.
		toolkit.decorateFormHeading(form);

		Composite body = form.getBody();
		body.setLayout(new GridLayout());
		body.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite top = toolkit.createComposite(body);
		top.setLayout(new GridLayout());
		top.setLayoutData(new GridData(GridData.FILL_BOTH));

		toolkit.createLabel(top, MESSAGE_1).setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite infoComposite = toolkit.createComposite(top);
		infoComposite.setLayout(new GridLayout(2, false));
		infoComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false));

		toolkit.createLabel(infoComposite, "    email:  ");
		// Contact values are bold so they stand out from the indented captions before them.
		toolkit.createLabel(infoComposite, EMAIL).setFont(
				JFaceResources.getFontRegistry().getBold(
						JFaceResources.DEFAULT_FONT));

		toolkit.createLabel(infoComposite, "    fax:  ");
		toolkit.createLabel(infoComposite, FAX).setFont(
				JFaceResources.getFontRegistry().getBold(
						JFaceResources.DEFAULT_FONT));

		toolkit.createLabel(top, MESSAGE_2).setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, true, false));

		Section section = toolkit.createSection(top,
				ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED);
		section.setText("Registration Information");
		section.setLayout(new FillLayout());
		section.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite client = toolkit.createComposite(section);
		client.setLayout(new GridLayout());
		section.setClient(client);

		// The border marks the field as editable on the flat form; it starts with the normalized
		// key.
		txtKey = toolkit.createText(client, key, SWT.BORDER);
		txtKey.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtKey.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// Selecting everything on focus lets one copy take the whole registration text.
				txtKey.selectAll();
			}
		});

		link = toolkit.createHyperlink(client, "Online Request", SWT.NONE);
		link.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				// Read when the link is clicked, so edits in the field are what gets sent. The
				// text is appended to the form address as the value of its last query parameter.
				final String key = txtKey.getText();
				Program.launch("http://www.vendor.example/cgi-bin/tessy_key_form.cgi?setHostID=1;hostid="
						+ key);
			}
		});

		// Returns the parent rather than the form; the form is already added to it.
		return parent;
	}

} // RequestLicenseDialog
