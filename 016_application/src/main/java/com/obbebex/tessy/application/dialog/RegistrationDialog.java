/*
 * Lets the user choose a local or remote license server, enter its host and port, and set notebook
 * license check-out options. The constructor seeds the result fields, and createDialogArea builds
 * the form and copies those fields into the widgets. The overridden create then calls update, so
 * OK is enabled only while the host is non-empty and the port parses as an integer. Edits to host
 * or port run update again through modify listeners. Pressing OK copies widget state back into the
 * fields through setValues, and the getters read those fields after the dialog has closed.
 */
package com.obbebex.tessy.application.dialog;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.ui.commons.helper.Registry;
import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.ui.commons.dialog.PersistableDialog;
import com.obbebex.ui.icons.common.Icon;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.Section;

public class RegistrationDialog extends PersistableDialog {
	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Constants
	// ///////////////////////////////////////////////////////////////////////////////////////////
	private static final String DIALOG_TITLE = "Register TESSY";
	private static final String FORM_TITLE = "Edit Registration Details";

	/**
	 * Custom id passed to createButton. The License button's action comes from its own selection
	 * listener, not from a check on this id.
	 */
	private static final int LICENSE_BUTTON_ID = 1000;

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Attributes
	// ///////////////////////////////////////////////////////////////////////////////////////////
	private Button useLocalServerButton;
	private Button useRemoteServerButton;

	private Text hostText;
	private Text portText;

	private Button checkOutLicenseButton;
	private Spinner daysSpinner;
	private Button remindToCheckOutButton;

	private Button licenseButton;

	/**
	 * The six result fields are seeded by the constructor, shown in createDialogArea, and
	 * overwritten from the widgets only when OK is pressed. After cancel the getters therefore
	 * return the constructor values and defaults.
	 */
	private boolean useLocalServer;
	private String host;
	private int port;
	private boolean checkOutLicense;
	private int days;
	private boolean remindToCheckOut;

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	// ///////////////////////////////////////////////////////////////////////////////////////////
	public RegistrationDialog(Shell parentShell, boolean useLocalServer,
			String host, int port) {
		super(parentShell);

		this.useLocalServer = useLocalServer;
		this.host = host;
		this.port = port;
		checkOutLicense = false;
		// Check-out starts unchecked with a one-day period, which is the spinner's minimum.
		days = 1;
		remindToCheckOut = false;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Overridden Operations
	// ///////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void create() {
		super.create();
		// super.create builds the dialog area before the button bar, so the OK button exists only
		// now. This first update sets OK's enabled state for the initial host and port.
		update();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(DIALOG_TITLE);
	}

	@Override
	protected void okPressed() {
		// setValues must run before super.okPressed closes the dialog and disposes the widgets it
		// reads.
		if (setValues()) {
			super.okPressed();
		}
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Control buttonBar = super.createButtonBar(parent);

		// Both the bar and its parent get the white color, so the strip below the form matches it.
		buttonBar.setBackground(ColorDescriptor.WHITE.getColor());
		parent.setBackground(ColorDescriptor.WHITE.getColor());

		return buttonBar;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Created before the standard buttons, so it sits ahead of OK and Cancel in the bar; false
		// keeps it from being the default button.
		licenseButton = createButton(parent, LICENSE_BUTTON_ID,
				"License...", false);
		licenseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Opens a nested request dialog filled with the registration information from
				// Registry. Its result is not used here.
				new RequestLicenseDialog(getShell(),
						Registry.getRegistrationInformation()).open();
			}
		});

		super.createButtonsForButtonBar(parent);
	}

	protected Control createDialogArea(Composite parent) {
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		FormToolkit toolkit = new FormToolkit(parent.getDisplay());

		final Form form = toolkit.createForm(parent);
		form.setLayoutData(new GridData(GridData.FILL_BOTH));
		form.setText(FORM_TITLE);
		form.setForeground(ColorDescriptor.BLACK.getColor());

		Composite body = form.getBody();
		body.setLayout(new GridLayout());
		body.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite top = toolkit.createComposite(body);
		top.setLayout(new GridLayout(2, false));
		top.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite left = toolkit.createComposite(top);

		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		left.setLayout(layout);
		left.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite logoComposite = toolkit.createComposite(left);
		logoComposite.setLayout(new GridLayout());

		Label logo = toolkit.createLabel(logoComposite, "", SWT.NONE);
		logo.setImage(Icon.OBBEBEX_LOGO.getImage());

		toolkit.createLabel(logoComposite,
				String.format("TESSY %s", FileUtilities.getTessyVersion()));
		toolkit.createLabel(logoComposite, "Example Software Company");

		Composite contactComposite = toolkit.createComposite(left);
		contactComposite.setLayout(new GridLayout(2, false));

		Label supportLabel = toolkit.createLabel(contactComposite,
				"Support and Distribution:");
		GridDataFactory.fillDefaults().span(2, 1).applyTo(supportLabel);

		toolkit.createLabel(contactComposite, "Tel: ");
		toolkit.createLabel(contactComposite, "+00 00 0000000");

		toolkit.createLabel(contactComposite, "Fax: ");
		toolkit.createLabel(contactComposite, "+00 00 00000000");

		toolkit.createLabel(contactComposite, "E-Mail: ");
		Hyperlink mailLink = toolkit.createHyperlink(contactComposite,
				"support@vendor.example", SWT.NONE);
		mailLink.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				Program.launch("mailto:support@vendor.example");
			}
		});

		toolkit.createLabel(contactComposite, "Web: ");
		Hyperlink webLink = toolkit.createHyperlink(contactComposite,
				"www.vendor.example", SWT.NONE);
		webLink.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				Program.launch("http://www.vendor.example");
			}
		});

		Composite right = toolkit.createComposite(top);
		right.setLayout(new GridLayout());

		Section section = toolkit.createSection(right,
				ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED);
		section.setText("License Server");
		section.setLayout(new FillLayout());
		section.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite client = toolkit.createComposite(section);
		client.setLayout(new GridLayout());
		section.setClient(client);

		useLocalServerButton = toolkit.createButton(client,
				"Use local license server", SWT.RADIO);
		useLocalServerButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				true, false));
		useLocalServerButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Choosing the local server forces the host to localhost and locks the field. This
				// setText fires the host modify listener, so update checks OK again.
				hostText.setText("localhost");
				hostText.setEnabled(false);
			}
		});

		useRemoteServerButton = toolkit.createButton(client,
				"Use remote license server", SWT.RADIO);
		useRemoteServerButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				true, false));
		useRemoteServerButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Restores the field host, which holds the constructor value while the dialog is
				// open. Text typed before choosing local is therefore replaced.
				hostText.setText(host);
				hostText.setEnabled(true);
			}
		});

		section = toolkit.createSection(right,
				ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED);
		section.setText("Server Settings");
		section.setLayout(new FillLayout());
		section.setLayoutData(new GridData(GridData.FILL_BOTH));

		client = toolkit.createComposite(section);
		client.setLayout(new GridLayout());
		section.setClient(client);

		toolkit.createLabel(client, "Host: ");
		hostText = toolkit.createText(client, "");
		hostText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Every edit re-validates, so OK tracks the current host and port text.
		hostText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				update();
			}
		});

		toolkit.createLabel(client, "Port: ");
		portText = toolkit.createText(client, "");
		portText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Caps the field at five characters, e.g. 65535. update still has to confirm that the text
		// parses as an integer.
		portText.setTextLimit(5);
		portText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				update();
			}
		});

		section = toolkit.createSection(right,
				ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED);
		section.setText("Notebook License");
		section.setLayout(new FillLayout());
		section.setLayoutData(new GridData(GridData.FILL_BOTH));

		client = toolkit.createComposite(section);
		client.setLayout(new GridLayout(3, false));
		section.setClient(client);

		checkOutLicenseButton = toolkit.createButton(client,
				"Check out license for", SWT.CHECK);
		// Created directly rather than through the toolkit, so it does not get the toolkit's
		// styling.
		daysSpinner = new Spinner(client, SWT.BORDER);
		// The spinner clamps its value to 1 through 99, so days stays in that range after OK.
		daysSpinner.setMinimum(1);
		daysSpinner.setMaximum(99);

		toolkit.createLabel(client, "days");

		remindToCheckOutButton = toolkit.createButton(client,
				"Remind me to check out", SWT.CHECK);
		// Spans all three columns, putting the reminder checkbox on its own row under the
		// checkbox, spinner and days label.
		GridData tmp = new GridData(SWT.FILL, SWT.CENTER, true, false);
		tmp.horizontalSpan = 3;
		remindToCheckOutButton.setLayoutData(tmp);

		// Widgets are filled only after all of them exist. The setText calls below fire the modify
		// listeners, whose update calls return early because the button bar is not built yet.
		useLocalServerButton.setSelection(useLocalServer);
		useRemoteServerButton.setSelection(!useLocalServer);
		hostText.setText(host);
		// Turns the int into text, e.g. 8080 becomes "8080".
		portText.setText(port + "");
		checkOutLicenseButton.setSelection(checkOutLicense);
		daysSpinner.setSelection(days);
		remindToCheckOutButton.setSelection(remindToCheckOut);

		return parent;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Operations
	// ///////////////////////////////////////////////////////////////////////////////////////////
	private void update() {
		Button okButton = super.getButton(IDialogConstants.OK_ID);

		// the button bar does not exist yet while the dialog area is built
		if (okButton == null) {
			return;
		}

		// The locked "localhost" value always passes this check.
		boolean isValidHost = !hostText.getText().isEmpty();
		boolean isValidPort;
		try {
			// The parsed number is discarded; only whether parsing succeeds matters. "8080"
			// enables OK, while "" or "80a" throws and disables it.
			Integer.parseInt(portText.getText());
			isValidPort = true;
		} catch (NumberFormatException ex) {
			isValidPort = false;
		}

		okButton.setEnabled(isValidHost && isValidPort);
	}

	private boolean setValues() {
		useLocalServer = useLocalServerButton.getSelection();
		host = hostText.getText();
		// OK is disabled whenever the port text fails to parse, so this parse runs on text update
		// already accepted.
		port = Integer.parseInt(portText.getText());
		checkOutLicense = checkOutLicenseButton.getSelection();
		days = daysSpinner.getSelection();
		remindToCheckOut = remindToCheckOutButton.getSelection();

		return true;
	}

	public boolean useLocalServer() {
		return useLocalServer;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean checkOutLicense() {
		return checkOutLicense;
	}

	public int getDays() {
		return days;
	}

	public boolean remindToCheckOut() {
		return remindToCheckOut;
	}

	public void trace() {
		// Prints the saved result fields, not the widgets, so the output reflects the last OK or
		// the constructor values.
		System.out.println("Use Local Server: " + useLocalServer);
		System.out.println("Host: " + host);
		System.out.println("Port: " + port);
		// Prints the day count, e.g. "5 days", when check-out is on, and otherwise the boolean
		// false.
		System.out.println("Check Out License: "
				+ (checkOutLicense ? days + " days" : checkOutLicense));
		System.out.println("Remind To Check Out: " + remindToCheckOut);
	}

} // RegistrationDialog
