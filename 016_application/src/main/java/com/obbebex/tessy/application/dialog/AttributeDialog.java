/*
 * A modal form dialog that collects an attribute's name, value, type and flags, either for a new
 * attribute or for an existing one whose name and type are then locked. Each edit to the name or
 * value text, the type combo or a flag check box runs updateUI. That method sets which boxes are
 * enabled, shows the single-line or the multi-line value field, and copies name, value, type and
 * flags into fields. It then validates them, showing the first error and enabling OK only when
 * there is none. After the dialog closes, the caller reads that last copy through the getters.
 */
package com.obbebex.tessy.application.dialog;

import com.obbebex.ui.commons.form.MessageClient;
import static com.obbebex.tessy.model.attributes.Attribute.Flag.ADD_TO_PATH;
import static com.obbebex.tessy.model.attributes.Attribute.Flag.ENVIRONMENT;
import static com.obbebex.tessy.model.attributes.Attribute.Flag.FROM_ATTRIBUTE_SET;
import static com.obbebex.tessy.model.attributes.Attribute.Flag.HEX_FORMAT;
import static com.obbebex.tessy.model.attributes.Attribute.Flag.INHERITABLE;
import static com.obbebex.tessy.model.attributes.Attribute.Flag.INHERITED;
import static com.obbebex.tessy.model.attributes.Attribute.Flag.INTERNAL;
import static com.obbebex.tessy.model.attributes.Attribute.Flag.LIST;
import static com.obbebex.tessy.model.attributes.Attribute.Flag.MAKEFILE;
import static com.obbebex.tessy.model.attributes.Attribute.Flag.MULTILINE_FORMAT;
import static com.obbebex.tessy.model.attributes.Attribute.Flag.NOT_EMPTY;
import static com.obbebex.tessy.model.attributes.Attribute.Flag.READ_ONLY;
import static com.obbebex.tessy.model.attributes.Attribute.Flag.VALIDATE;
import static com.obbebex.tessy.model.attributes.Attribute.Flag.VISIBLE;
import static com.obbebex.tessy.model.attributes.Attribute.Flag.VOLATILE;

import com.obbebex.ite.common.util.stringconversion.ListUtilities;
import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.Attribute.Flag;
import com.obbebex.tessy.model.attributes.Attribute.Type;
import com.obbebex.tessy.model.helper.XMLHelper;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.commons.dialog.PersistableDialog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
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
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class AttributeDialog extends PersistableDialog {


	private static final String ERROR_NAME_EXISTS = "An attribute with the given name exists already.";
	private static final String ERROR_EMPTY_NAME = "The name must not be empty.";
	private static final String ERROR_NOT_A_BOOLEAN = "A boolean value must be either \"true\" or \"false\".";
	private static final String ERROR_NUMBER_FORMAT = "The value you entered is not a valid number.";
	private static final String ERROR_MALFORMED_URL = "The URL you entered is not valid.";			
	
 
	/**
	 * Form message area; it shows the mode's info message and whichever validation error updateUI
	 * found last, or none.
	 */
	private MessageClient messageClient;
	private Text txtName;
	/**
	 * Points at whichever of txtValueSingle or txtValueMulti is visible; it stays null until the
	 * first updateUI call assigns it.
	 */
	private Text txtValue;
	private Text txtValueSingle;
	private Text txtValueMulti;
	private ComboViewer typeViewer;
	/**
	 * Maps each flag check box to the flag it adds; updateUI iterates this map both to clear
	 * disabled boxes and to build the flag set.
	 */
	private Map<Button, Flag> buttons = new HashMap<Button, Flag>();
	private Button inheritableButton;
	private Button asListButton;
	private Button visibleButton;
	private Button validateButton;
	private Button multilineButton;
	private Button notEmptyButton;
	private Button readOnlyButton;
	private Button hexFormatButton;
	private Button environmentVariableButton;
	private Button addToPathVariableButton;
	private Button makefileButton;

	private final Mode mode;
	private final Attribute<?> attribute;
	private final List<String> attributeNames;
	/**
	 * Flags of the edited attribute that survive regardless of the check boxes; empty in create
	 * mode.
	 */
	private final Set<Flag> fOriginalFlags;

	/**
	 * Snapshot written by every updateUI call and returned by the getters; all four stay null
	 * until the dialog has been created.
	 */
	private String name;
	private String value;
	private Type type;
	private Set<Flag> flags;

	/**
	 * Instantiates a new attribute dialog for creating a new attribute.
	 *
	 * @param parentShell Parent shell
	 * @param attributeNames The names of the already existing attributes.
	 */
	public AttributeDialog(Shell parentShell, List<String> attributeNames) {
		this(parentShell, null, attributeNames);
	}		
	
	/**
	 * Instantiates a new attribute dialog for editing the properties of an existing attribute.
	 *
	 * @param parentShell Parent shell
	 * @param attribute The attribute to edit
	 */
	public AttributeDialog(Shell parentShell, Attribute<?> attribute) {
		this(parentShell, attribute, null);
	}	
	
	/**
	 * The edit constructor passes null names, so the list is empty and the duplicate-name check in
	 * updateUI can never fire while editing. A given list is copied, so later changes by the
	 * caller do not affect validation.
	 */
	private AttributeDialog(Shell parentShell, Attribute<?> attribute, List<String> attributeNames) {
		super(parentShell);
		this.attribute = attribute;
		
		if (attributeNames == null) {
			this.attributeNames = Collections.emptyList();
		} else {
			this.attributeNames = Collections.unmodifiableList(new ArrayList<String>(attributeNames));
		}
		if (attribute != null) {
			this.mode = Mode.EDIT;
			// Only flags in this fixed set are kept, so an original flag such as INHERITABLE or
			// LIST is carried over only if its check box is still ticked when the snapshot is
			// taken.
			this.fOriginalFlags = new HashSet<Flag>(attribute.getFlags());
			this.fOriginalFlags.retainAll(EnumSet.of(INHERITED, VOLATILE, Flag.SYSTEM, INTERNAL, ENVIRONMENT, ADD_TO_PATH, MAKEFILE, FROM_ATTRIBUTE_SET));
		} else {
			this.mode = Mode.CREATE;
			this.fOriginalFlags = new HashSet<Flag>();
		}
		
	}	

	
	@Override
	public void create() {
		// updateUI must run after super.create(), because it needs the OK button from the button
		// bar and the widgets from createDialogArea. The widgets' initial values were set before
		// any listener was attached, so nothing triggers updateUI earlier.
		super.create();
		updateUI();
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(mode.getTitle());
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
		form.setText(mode.getDescription());
		form.setForeground(ColorDescriptor.BLACK.getColor());

		messageClient = new MessageClient(toolkit, form);
		messageClient.setInfoMessage(mode.getMessage());
		
		Composite body = form.getBody();
		body.setLayout(new GridLayout());
		body.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Section section = toolkit.createSection(body, ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED);
		section.setText("Properties");
		section.setLayoutData(new GridData(GridData.FILL_BOTH));
		Composite client = toolkit.createComposite(section);
		client.setLayout(new GridLayout(2, false));
		client.setLayoutData(new GridData(GridData.FILL_BOTH));
		section.setClient(client);
		
		toolkit.createLabel(client, "Name: ");
		// Create mode preselects the default name so typing replaces it; edit mode shows the fixed
		// name in a disabled field.
		txtName = toolkit.createText(client, "New Attribute", SWT.BORDER);
		txtName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (attribute != null) {
			txtName.setText(attribute.getName());
			txtName.setEnabled(false);
		} else {
			txtName.selectAll();
		}

		toolkit.createLabel(client, "Value: ");
		txtValueSingle = toolkit.createText(client, "", SWT.BORDER);
		txtValueMulti = toolkit.createText(client, "", SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		// Both value fields get the same initial text, so whichever one updateUI later makes
		// visible already shows it.
		if (attribute != null) {
			String initialValue = attribute.toString();
			// A non-empty hex integer is parsed and reformatted through XMLHelper so the field
			// shows its hex form; the emptiness check keeps an empty value from being parsed.
			if (!initialValue.isEmpty() && attribute.getType() == Type.INTEGER && attribute.getFlag(HEX_FORMAT)) {
				initialValue = XMLHelper.toHexString(XMLHelper.parseHexLong(initialValue));
			}
			txtValueSingle.setText(initialValue);
			txtValueMulti.setText(initialValue);
		}
		
		toolkit.createLabel(client, "Type: ");
		typeViewer = new ComboViewer(client);
		typeViewer.getCombo().setLayoutData(new GridData());
		typeViewer.setContentProvider(ArrayContentProvider.getInstance());
	
		typeViewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				if (!(element instanceof Type)) {
					return null;
				}
				// Turns the constant name into capitalised form, for example STRING into "String"
				// and FOLDER into "Folder".
				String type = ((Type)element).name();
				String lowerCasePart = type.substring(1).toLowerCase();
				return String.valueOf(type.charAt(0)) + lowerCasePart;
			}
		});

		Type[] input = Type.values();
		typeViewer.setInput(input);
		// Lets the combo show every type at once without a scrollbar.
		typeViewer.getCombo().setVisibleItemCount(input.length);
		if (attribute != null) {
			typeViewer.setSelection(new StructuredSelection(attribute.getType()));
			// In edit mode the type is locked to the attribute's own type, so the selection
			// listener below is not reached by the user.
			typeViewer.getCombo().setEnabled(false);
		} else {
			typeViewer.setSelection(new StructuredSelection(Type.STRING));

		}
		
		section = toolkit.createSection(body, ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED);
		section.setText("Flags");
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		client = toolkit.createComposite(section);
		client.setLayout(new GridLayout(3, true));
		client.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		section.setClient(client);

		inheritableButton = toolkit.createButton(client, "Inheritable", SWT.CHECK);
		asListButton = toolkit.createButton(client, "As List", SWT.CHECK);
		visibleButton = toolkit.createButton(client, "Visible", SWT.CHECK);
		validateButton = toolkit.createButton(client, "Validate", SWT.CHECK);
		multilineButton = toolkit.createButton(client, "Multiline", SWT.CHECK);
		notEmptyButton = toolkit.createButton(client, "Not Empty", SWT.CHECK);
		readOnlyButton = toolkit.createButton(client, "Read Only", SWT.CHECK);
		hexFormatButton = toolkit.createButton(client, "Hex Format", SWT.CHECK);
		environmentVariableButton = toolkit.createButton(client, "Environment Variable", SWT.CHECK);
		addToPathVariableButton = toolkit.createButton(client, "Add to PATH Variable", SWT.CHECK);
		makefileButton = toolkit.createButton(client, "Makefile Variable", SWT.CHECK);
		
		// Built here because the check boxes exist only now.
		buttons = new HashMap<Button, Flag>();
		buttons.put(inheritableButton, INHERITABLE);
		buttons.put(asListButton, LIST);
		buttons.put(visibleButton, VISIBLE);
		buttons.put(validateButton, VALIDATE);
		buttons.put(multilineButton, MULTILINE_FORMAT);
		buttons.put(notEmptyButton, NOT_EMPTY);
		buttons.put(readOnlyButton, READ_ONLY);
		buttons.put(hexFormatButton, HEX_FORMAT);
		buttons.put(environmentVariableButton, ENVIRONMENT);
		buttons.put(addToPathVariableButton, ADD_TO_PATH);
		buttons.put(makefileButton, MAKEFILE);

		// Edit mode ticks the box of each flag the attribute has; create mode starts with
		// Inheritable and Visible ticked.
		if (attribute != null) {
			for (Entry<Button, Flag> entry : buttons.entrySet()) {
				if (attribute.getFlag(entry.getValue())) {
					entry.getKey().setSelection(true);
				}
			}
		} else {
			inheritableButton.setSelection(true);
			visibleButton.setSelection(true);
		}
		
		for (Text text : new Text[] {txtName, txtValueSingle, txtValueMulti}) {
			text.addModifyListener(new ModifyListener() {
				
				@Override
				public void modifyText(ModifyEvent e) {
					updateUI();
				}
			});
		}
		
		typeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				
				Type type = UI.getSelectedElement(event.getSelection(), Type.class);
				String newValue = null;
				// Choosing FILE or FOLDER opens a chooser whose path replaces the value text.
				// Cancelling returns null and leaves the text unchanged; other types skip the
				// chooser and only move focus to the value.
				switch(type) {
				case FILE:
					FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
					newValue = fileDialog.open();
					break;
				case FOLDER:
					DirectoryDialog directoryDialog = new DirectoryDialog(getShell());
					newValue = directoryDialog.open();
					break;
				default:
				}
				if (newValue != null) {
					// txtValue is already assigned here, because this listener only runs after
					// create() has called updateUI.
					txtValue.setText(newValue);
				}
				txtValue.setFocus();
				txtValue.selectAll();
				updateUI();
				
				
			}	
		});

		for (Button button : buttons.keySet()) {
			button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			button.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					updateUI();
				}
			});
		}
	
		return parent;
	}
	
	private void updateUI() {
		
		type = UI.getSelectedElement(typeViewer.getSelection(), Type.class);
		
		// These three boxes are always disabled, so the loop below unticks them. Their flags can
		// only come from fOriginalFlags.
		addToPathVariableButton.setEnabled(false);
		makefileButton.setEnabled(false);
		environmentVariableButton.setEnabled(false);
		
		
		// An attribute that originally had INHERITED cannot have Inheritable toggled.
		inheritableButton.setEnabled(!fOriginalFlags.contains(Flag.INHERITED));
		hexFormatButton.setEnabled(type == Type.INTEGER);
		multilineButton.setEnabled(type == Type.STRING);
		validateButton.setEnabled(type == Type.FILE || type == Type.FOLDER);
		asListButton.setEnabled(type == Type.FILE || type == Type.FOLDER);
		
		// Unticking disabled boxes drops flags that no longer fit the type. For example, switching
		// an INTEGER with Hex Format ticked to STRING disables and unticks Hex Format, so
		// HEX_FORMAT disappears from the flags.
		for (Button button : buttons.keySet()) {
			if (!button.getEnabled()) {
				button.setSelection(false);
			}
		}
		
		// Swap between the single line and the multi line value field, carrying the text over
		if (multilineButton.getSelection() && txtValue != txtValueMulti) {
			// exclude(true) takes the hidden field out of the grid layout, and layout() reflows
			// the form so the visible field gets the space.
			GridDataFactory.fillDefaults().grab(true, true).exclude(false).applyTo(txtValueMulti);
			GridDataFactory.swtDefaults().grab(true, false).exclude(true).applyTo(txtValueSingle);
			txtValueSingle.setVisible(false);
			txtValue = txtValueMulti;
			txtValue.setVisible(true);
			txtValue.setText(txtValueSingle.getText());
			txtValue.getParent().layout();
		} else if (!multilineButton.getSelection() && txtValue != txtValueSingle) {
			GridDataFactory.swtDefaults().grab(true, true).exclude(true).applyTo(txtValueMulti);
			GridDataFactory.fillDefaults().grab(true, false).exclude(false).applyTo(txtValueSingle);
			txtValueMulti.setVisible(false);
			txtValue = txtValueSingle;
			txtValue.setVisible(true);
			txtValue.setText(txtValueMulti.getText());
			txtValue.getParent().layout();
		}
		
		// These reads come after the swap, so value reflects the field now visible.
		name = txtName.getText();
		value = txtValue.getText();
		
		// Flags start from the originals kept in the constructor (INHERITED, VOLATILE, SYSTEM,
		// INTERNAL, ENVIRONMENT, ADD_TO_PATH, MAKEFILE, FROM_ATTRIBUTE_SET) and checked boxes are added on top.
		// A disabled box is unchecked just above, so it never adds its flag, though an original
		// flag such as ENVIRONMENT or MAKEFILE survives even while its box is disabled.
		flags = new HashSet<Flag>(fOriginalFlags);
		for (Entry<Button, Flag> entry : buttons.entrySet()) {
			if (entry.getKey().getSelection()) {
				flags.add(entry.getValue());
			}
		}		
		
			
		// With LIST the value is split on commas, trimmed, and blank tokens are dropped: " a, ,b"
		// gives ["a","b"]. Without LIST, a non-empty value becomes a single untrimmed entry, and
		// an empty one gives no entries.
		List<String> values = new ArrayList<String>();
		if (flags.contains(LIST)) {
			String[] tokens = value.split(",");
			for (String token : tokens) {
				String value = token.trim();
				if (!value.isEmpty()) {
					values.add(value);
				}
			}
		} else if (!value.isEmpty()) {
			values.add(value);
		}
		
		
		// Each hex integer entry without a case-insensitive "0x" prefix gets one, so "ff" becomes
		// "0xff". The stored value is then rebuilt from the list with ListUtilities, which changes
		// what getValue returns but not the text shown.
		if (type == Type.INTEGER && flags.contains(Flag.HEX_FORMAT)) {
			for (int i = 0; i < values.size(); i++) {
				String value = values.get(i);
				if (!value.toLowerCase().startsWith("0x")) {
					values.set(i, "0x" + value);
				}				
			}
			value = ListUtilities.ListToString(values, null);
		}	
			
			
		String errorMessage = null;
		
		// Checks run in order and only the first failure is reported: empty name, duplicate name,
		// then the values themselves.
		if (name.isEmpty()) {
			errorMessage = ERROR_EMPTY_NAME;
		} else if (attributeNames.contains(name)) {
			errorMessage = ERROR_NAME_EXISTS;
		} else {
			errorMessage = getErrorMessage(type, flags, values);
		}
		
		
		messageClient.setErrorMessage(errorMessage);
		// OK is enabled exactly when no error was found, so a closed dialog with OK always carries
		// a snapshot that passed these checks.
		getButton(Dialog.OK).setEnabled(errorMessage == null);
		
		
		setPreferredSize();
		
	}
	
	

	/**
	 * Returns the message for the first value that does not parse as the given type, or null. An
	 * empty list always passes, so an empty value is accepted for every type.
	 */
	private static String getErrorMessage(Type type, Set<Flag> flags, List<String> values) {

		if (values.isEmpty()) {
			return null;
		}
		
		for (String value : values) {
			switch(type) {
			case BOOLEAN:
				// The comparison ignores case, so "TRUE" and "False" pass.
				if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
					return ERROR_NOT_A_BOOLEAN;
				}
				break;
			case INTEGER:
				try {
					// A hex value has any "0x" prefix stripped and is parsed in base 16, so "0x1F"
					// becomes "1F", which is 31. Decimal parsing rejects "12a". In both cases a
					// number outside the long range throws and yields the number error.
					if (flags.contains(HEX_FORMAT)) {
						if (value.toLowerCase().startsWith("0x")) {
							value = value.substring(2);
						}
						Long.valueOf(value, 16);
					} else {
						Long.parseLong(value);
					}
					// The break leaves the switch after a successful parse; a failure returns from
					// the catch instead, so control never falls into the REAL case.
					break;
				} catch (NumberFormatException e) {
					return ERROR_NUMBER_FORMAT;
				}
			case REAL:
				try {
					// Double.parseDouble also accepts forms such as "1e3" and "NaN".
					Double.parseDouble(value);
					break;
				} catch (NumberFormatException e) {
					return ERROR_NUMBER_FORMAT;	
				}
			case URL:
				try {
					// java.net.URL rejects text without a protocol it knows, so "example" fails
					// while a value with a known scheme passes.
					new URL(value);
					break;
				} catch (MalformedURLException e) {
					return ERROR_MALFORMED_URL;
				}
			// Other types, such as STRING, FILE and FOLDER, are not checked here.
			default:
			
			}
		}
		return null;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		// These getters return the snapshot from the last updateUI, which matches the form as it
		// was when the dialog closed.
		return name;
	}
	
	
	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}
	

	
	/**
	 * @return the type
	 */
	public Type getType() {
		return type;
	}
	

	
	/**
	 * @return the flags
	 */
	public Set<Flag> getFlags() {
		// The empty case is handled separately because EnumSet.copyOf on an empty collection that
		// is not an EnumSet throws IllegalArgumentException. Otherwise the caller gets a copy, not
		// the internal set.
		if (flags == null || flags.isEmpty()) {
			return EnumSet.noneOf(Flag.class);
		}
		return EnumSet.copyOf(flags);
	}
	
	
	/**
	 * Prints the current snapshot to standard output.
	 */
	public void trace() {
		System.out.println("Name: " + name);
		System.out.println("Value: " + value);
		System.out.println("Type: " + type);
		System.out.println("Flags: " + flags);
		
	}
	
	/**
	 * Supplies the texts that differ between creating and editing: the shell title, the form
	 * heading and the initial info message. Both modes use the same heading.
	 */
	private enum Mode {
		
		CREATE("New Attribute", "Edit Attribute Properties", "Specify the name, value, type and flags of the new attribute."),
		EDIT("Edit Attribute", "Edit Attribute Properties","Modify the value and flags of the attribute.");
		
		private final String 	title;
		private final String 	description;
		private final String 	message;
		
		
		private Mode(String title, String description, String message) {
			this.title = title;
			this.description = description;
			this.message = message;
		}


		public String getTitle() {
			return title;
		}


		public String getDescription() {
			return description;
		}


		public String getMessage() {
			return message;
		}
		
	}
}
