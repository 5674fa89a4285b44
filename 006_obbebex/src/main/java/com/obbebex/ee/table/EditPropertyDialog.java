/*
 * Modal dialog for creating a property or editing an existing one. It collects a name, a value, a
 * type and a set of flag check boxes. The constructor builds the controls, lays them out and
 * packs, and only then fills them from the given property, or from defaults when it is null.
 * execute shows the dialog and blocks until OK or Cancel hides it, then reports which one closed
 * it; callers read the result afterwards through getName, getValue, getType_2 and getFlags. Type
 * radio buttons and the multiline check box report clicks to actionPerformed, which keeps the
 * type-specific flags and the value field's enabled state in line with the current type.
 */
package com.obbebex.ee.table;

import com.obbebex.ee.property.Property;
import com.obbebex.ee.property.StringProperty;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class EditPropertyDialog extends JDialog implements ActionListener {

	private static final long	serialVersionUID	= -2773733255618599426L;

	public static final long	PROPERTY_FLAGS_MASK	= 0xD81802B5L;

	private JTextField			tfName;

	private JTextField			tfValue;

	private JButton				butOk;

	private JButton				butCancel;

	private ButtonGroup			bgGroup;

	private JRadioButton		rbString;

	private JRadioButton		rbBoolean;

	private JRadioButton		rbNumber;

	private JRadioButton		rbFloat;

	private JRadioButton		rbFile;

	private JRadioButton		rbDirectory;

	private JCheckBox			cbInheritable;

	private JCheckBox			cbVisible;

	private JCheckBox			cbValidate;

	private JCheckBox			cbNotEmpty;

	private JCheckBox			cbReadOnly;

	private JCheckBox			cbSystem;

	private JCheckBox			cbInternal;

	private JCheckBox			cbList;

	private JCheckBox			cbAlwaysValid;

	private JCheckBox			cbMultilineFormat;

	private JCheckBox			cbHexFormat;

	private JCheckBox			cbEnvironment;

	private JCheckBox			cbAddToPath;

	/**
	 * Name passed in by the caller; it is shown in the name field only when an existing property
	 * is edited.
	 */
	private String				fName;

	/**
	 * Property being edited, or null for a new one; null selects the new-attribute path
	 * throughout, leaves the type buttons enabled and applies the default flags.
	 */
	private Property			fProperty;

	/**
	 * Set true only by the OK action, so it stays false after Cancel, Escape or closing the
	 * window; execute returns it.
	 */
	private boolean				fOK;

	/**
	 * Current type label. It starts as "String" or as the property's type and is replaced by the
	 * caption of whichever radio button is clicked, so type strings and button captions must match
	 * exactly.
	 */
	private String				fPropertyType;

	public EditPropertyDialog(final Frame owner, final String name,
			final Property property) {
		super(owner, "New Attribute", true);
		// The fixed preferred size gives both text fields the same width regardless of content,
		// and pack sizes the dialog from it.
		tfName = new JTextField("") {
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(285, 20);
			}
		};
		tfValue = new JTextField("") {
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(285, 20);
			}
		};
		butOk = new JButton("OK");
		butCancel = new JButton("Cancel");
		// Adding a button to this group also registers the dialog as that button's action
		// listener, so every type radio button reports its clicks to actionPerformed.
		bgGroup = new ButtonGroup() {
			@Override
			public void add(final AbstractButton b) {
				super.add(b);
				b.addActionListener(EditPropertyDialog.this);
			}
		};
		rbString = new JRadioButton("String");
		rbBoolean = new JRadioButton("Boolean");
		rbNumber = new JRadioButton("Number");
		rbFloat = new JRadioButton("Float");
		rbFile = new JRadioButton("File");
		rbDirectory = new JRadioButton("Directory");
		cbInheritable = new JCheckBox("Inheritable");
		cbVisible = new JCheckBox("Visible");
		cbValidate = new JCheckBox("Validate");
		cbNotEmpty = new JCheckBox("Not Empty");
		cbReadOnly = new JCheckBox("Read Only");
		cbSystem = new JCheckBox("System");
		cbInternal = new JCheckBox("Internal");
		cbList = new JCheckBox("As List");
		cbAlwaysValid = new JCheckBox("Always Valid");
		cbMultilineFormat = new JCheckBox("Multiline");
		cbHexFormat = new JCheckBox("Hex Format");
		cbEnvironment = new JCheckBox("Environment Variable");
		cbAddToPath = new JCheckBox("Add to PATH Variable");
		fName = name;
		fProperty = property;
		if (fProperty == null) {
			fPropertyType = "String";
			setTitle("New Attribute");
		} else {
			fPropertyType = fProperty.getType();
			setTitle("Modify Attribute");
		}
		// The controls must exist before pack computes the size; setupControls runs after pack and
		// placement because it only sets states, text and actions.
		createControls();
		pack();
		setLocationRelativeTo(owner);
		setupControls();
	}

	/**
	 * setVisible(true) blocks on the modal dialog until an action hides it. The invokeLater task
	 * runs once the dialog is up, so the focus request reaches a field that is showing: the name
	 * for a new property, the value otherwise. The dialog is disposed before returning, and the
	 * results are then read through the getters from the fields, which still exist.
	 */
	public boolean execute() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				EditPropertyDialog.this.setResizable(false);
				if (fProperty == null) {
					tfName.requestFocus();
				} else {
					tfValue.requestFocus();
				}
			}
		});
		setVisible(true);
		dispose();
		return fOK;
	}

	/**
	 * Stacks the name and value fields at the top, then a two-row grid of type buttons and a grid
	 * of flag boxes, with OK and Cancel on the right. Here only the multiline check box is wired
	 * to actionPerformed; the type buttons are wired by the group's add.
	 */
	private void createControls() {
		final JPanel p1 = new JPanel(new BorderLayout(0, 1));
		p1.add(new JLabel("Name:"), BorderLayout.NORTH);
		p1.add(tfName, BorderLayout.SOUTH);
		final JPanel p2 = new JPanel(new BorderLayout(0, 1));
		p2.add(new JLabel("Value:"), BorderLayout.NORTH);
		p2.add(tfValue, BorderLayout.SOUTH);
		final JPanel p3 = new JPanel(new BorderLayout(0, 3));
		p3.setBorder(new EmptyBorder(0, 5, 5, 5));
		p3.add(p1, BorderLayout.NORTH);
		p3.add(p2, BorderLayout.SOUTH);
		final JPanel p4 = new JPanel(new GridLayout(2, 3));
		bgGroup.add(rbString);
		bgGroup.add(rbFloat);
		bgGroup.add(rbBoolean);
		bgGroup.add(rbFile);
		bgGroup.add(rbNumber);
		bgGroup.add(rbDirectory);
		p4.add(rbString);
		p4.add(rbFloat);
		p4.add(rbBoolean);
		p4.add(rbFile);
		p4.add(rbNumber);
		p4.add(rbDirectory);
		p4.setBorder(new TitledBorder("Type"));
		final JPanel p5 = new JPanel(new GridLayout(5, 3));
		p5.add(cbInheritable);
		p5.add(cbList);
		p5.add(cbVisible);
		p5.add(cbValidate);
		p5.add(cbMultilineFormat);
		p5.add(cbNotEmpty);
		p5.add(cbReadOnly);
		p5.add(cbSystem);
		p5.add(cbInternal);
		p5.add(cbAlwaysValid);
		p5.add(cbHexFormat);
		p5.add(cbEnvironment);
		p5.add(cbAddToPath);
		p5.setBorder(new TitledBorder("Flags"));
		cbMultilineFormat.addActionListener(this);
		final JPanel p6 = new JPanel(new BorderLayout(0, 4));
		p6.add(butOk, BorderLayout.NORTH);
		p6.add(butCancel, BorderLayout.SOUTH);
		final JPanel p7 = new JPanel(new BorderLayout(0, 2));
		p7.add(p3, BorderLayout.NORTH);
		p7.add(p4, BorderLayout.CENTER);
		p7.add(p5, BorderLayout.SOUTH);
		p7.setBorder(new EmptyBorder(8, 8, 8, 8));
		final JPanel p8 = new JPanel(new BorderLayout());
		p8.add(p6, BorderLayout.NORTH);
		p8.setBorder(new EmptyBorder(8, 8, 8, 8));
		setLayout(new BorderLayout());
		getContentPane().add(p7, BorderLayout.WEST);
		getContentPane().add(p8, BorderLayout.EAST);
	}

	/**
	 * True only for a StringProperty whose flags contain the multiline bit; any other property
	 * class counts as single-line even if that bit is set.
	 */
	private boolean isMultiline(final Property property) {
		if (property instanceof StringProperty) {
			return (property.getFlags() & Property.PROPERTY_FLAG_MULTILINE_FORMAT) != 0L;
		}
		return false;
	}

	private void setupControls() {
		getRootPane().setDefaultButton(butOk);
		setupType(fPropertyType);
		if (fProperty == null) {
			// A new property starts with this fixed flag mask, decoded through the same checks as
			// an existing property's flags.
			setupFlags(5);
		} else {
			// The name of an existing property cannot be changed here.
			tfName.setEditable(false);
			tfName.setText(fName);
			// A multiline value is shown only up to its first line break, with "..." appended, and
			// the field is disabled. For example, "a\r\nb" finds '\r' at index 1 and shows "a...".
			// '\n' is searched for only when the value has no '\r'.
			if (isMultiline(fProperty)) {
				String mValue = fProperty.toString();
				int x = mValue.indexOf('\r');
				if (x == -1) {
					x = mValue.indexOf('\n');
				}
				if (x != -1) {
					mValue = mValue.substring(0, x) + "...";
				}
				tfValue.setText(mValue);
				tfValue.setEnabled(false);
			} else {
				tfValue.setText(fProperty.toString());
			}
			setupFlags(fProperty.getFlags());
		}
		// OK and Cancel both just record the outcome and hide the dialog, which releases the
		// blocked setVisible call in execute.
		final AbstractAction okAction = new AbstractAction("OK") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				fOK = true;
				setVisible(false);
			}
		};
		butOk.setAction(okAction);

		final AbstractAction cancelAction = new AbstractAction("Cancel") {

			@Override
			public void actionPerformed(final ActionEvent e) {
				fOK = false;
				setVisible(false);
			}
		};
		cancelAction.putValue(Action.ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
		butCancel.setAction(cancelAction);

		// Escape is also bound on the root pane to the same cancel action.
		getRootPane().getActionMap().put("cancelAction", cancelAction);
		getRootPane()
				.getInputMap()
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
						"cancelAction");

		// Keeps OK disabled while the name is empty or only whitespace, and re-checks this after
		// every edit of the name field.
		tfName.getDocument().addDocumentListener(new DocumentListener() {

			public void removeUpdate(final DocumentEvent e) {
				checkText();
			}

			public void insertUpdate(final DocumentEvent e) {
				checkText();
			}

			public void changedUpdate(final DocumentEvent e) {
				checkText();
			}

			private void checkText() {
				if (tfName.getText().trim().length() == 0) {
					butOk.setEnabled(false);
				} else {
					butOk.setEnabled(true);
				}
			}
		});
	}

	/**
	 * Compares type against a fixed list of strings and selects the matching button; no match
	 * leaves every button unselected. When an existing property is edited, all type buttons are
	 * disabled, so the type can be chosen only for a new one.
	 */
	private void setupType(final String type) {
		if ("String".equals(type)) {
			rbString.setSelected(true);
		} else if ("Float".equals(type)) {
			rbFloat.setSelected(true);
		} else if ("Boolen".equals(type)) {
			rbBoolean.setSelected(true);
		} else if ("File".equals(type)) {
			rbFile.setSelected(true);
		} else if ("Number".equals(type)) {
			rbNumber.setSelected(true);
		} else if ("Directory".equals(type)) {
			rbDirectory.setSelected(true);
		}
		if (fProperty != null) {
			rbString.setEnabled(false);
			rbFloat.setEnabled(false);
			rbBoolean.setEnabled(false);
			rbFile.setEnabled(false);
			rbNumber.setEnabled(false);
			rbDirectory.setEnabled(false);
		}
	}

	/**
	 * Returns the current type label, which follows the last type button clicked.
	 */
	public String getType_2() {
		return fPropertyType;
	}

	public String getName() {
		return tfName.getText();
	}

	public String getValue() {
		return tfValue.getText();
	}

	/**
	 * Turns a flag mask into check box states with one bit test per box. Type-specific boxes are
	 * enabled only for their type: multiline for String, hex for Number, add-to-path for
	 * Directory. For other types these boxes are cleared as well as disabled, so getFlags cannot
	 * pick them up.
	 */
	private void setupFlags(final long flags) {
		cbInheritable.setSelected((flags & Property.PROPERTY_FLAG_INHERITABLE) != 0);
		cbVisible.setSelected((flags & Property.PROPERTY_FLAG_VISIBLE) != 0);
		cbValidate.setSelected((flags & Property.PROPERTY_FLAG_VALIDATE) != 0);
		cbNotEmpty.setSelected((flags & Property.PROPERTY_FLAG_NOT_EMPTY) != 0);
		cbReadOnly.setSelected((flags & Property.PROPERTY_FLAG_READ_ONLY) != 0);
		cbAlwaysValid.setSelected((flags & Property.PROPERTY_FLAG_ALWAYS_VALID) != 0);
		if (fPropertyType.equals("String")) {
			cbMultilineFormat
					.setSelected((flags & Property.PROPERTY_FLAG_MULTILINE_FORMAT) != 0);
			cbMultilineFormat.setEnabled(true);
			cbHexFormat.setSelected(false);
			cbHexFormat.setEnabled(false);
		} else if (fPropertyType.equals("Number")) {
			cbHexFormat.setSelected((flags & Property.PROPERTY_FLAG_HEX_FORMAT) != 0);
			cbHexFormat.setEnabled(true);
			cbMultilineFormat.setSelected(false);
			cbMultilineFormat.setEnabled(false);
		} else {
			cbMultilineFormat.setSelected(false);
			cbMultilineFormat.setEnabled(false);
			cbHexFormat.setSelected(false);
			cbHexFormat.setEnabled(false);
		}
		cbList.setSelected((flags & Property.PROPERTY_FLAG_LIST) != 0);
		cbSystem.setSelected((flags & Property.PROPERTY_FLAG_SYSTEM) != 0);
		cbInternal.setSelected((flags & Property.PROPERTY_FLAG_INTERNAL) != 0);
		cbEnvironment.setSelected((flags & Property.PROPERTY_FLAG_ENVIRONMENT) != 0);
		if (fPropertyType.equals("Directory")) {
			cbAddToPath.setSelected((flags & Property.PROPERTY_FLAG_ADD_TO_PATH) != 0);
			cbAddToPath.setEnabled(true);
		} else {
			cbAddToPath.setSelected(false);
			cbAddToPath.setEnabled(false);
		}
		// A new property inherits nothing, so these boxes stay editable; for an inherited property
		// the inheritable, list, system and internal boxes are locked.
		final boolean canChangeInherited = fProperty == null ? true
				: !fProperty.isInherited();
		cbInheritable.setEnabled(canChangeInherited);
		cbVisible.setEnabled(true);
		cbValidate.setEnabled(true);
		cbNotEmpty.setEnabled(true);
		cbReadOnly.setEnabled(true);
		cbAlwaysValid.setEnabled(true);
		cbList.setEnabled(canChangeInherited);
		cbSystem.setEnabled(canChangeInherited);
		cbInternal.setEnabled(canChangeInherited);
	}

	/**
	 * Rebuilds the mask by OR-ing the constant of each selected box. For example, selecting only
	 * Visible and Read Only yields PROPERTY_FLAG_VISIBLE | PROPERTY_FLAG_READ_ONLY. A disabled box
	 * still counts if it is selected, which is why the type handling clears the boxes it disables.
	 */
	public long getFlags() {
		long flags = 0;
		if (cbInheritable.isSelected()) {
			flags |= Property.PROPERTY_FLAG_INHERITABLE;
		}
		if (cbVisible.isSelected()) {
			flags |= Property.PROPERTY_FLAG_VISIBLE;
		}
		if (cbValidate.isSelected()) {
			flags |= Property.PROPERTY_FLAG_VALIDATE;
		}
		if (cbNotEmpty.isSelected()) {
			flags |= Property.PROPERTY_FLAG_NOT_EMPTY;
		}
		if (cbReadOnly.isSelected()) {
			flags |= Property.PROPERTY_FLAG_READ_ONLY;
		}
		if (cbAlwaysValid.isSelected()) {
			flags |= Property.PROPERTY_FLAG_ALWAYS_VALID;
		}
		if (cbMultilineFormat.isSelected()) {
			flags |= Property.PROPERTY_FLAG_MULTILINE_FORMAT;
		}
		// hex format shares the bit used for multiline format
		if (cbHexFormat.isSelected()) {
			flags |= Property.PROPERTY_FLAG_HEX_FORMAT;
		}
		if (cbInternal.isSelected()) {
			flags |= Property.PROPERTY_FLAG_INTERNAL;
		}
		if (cbList.isSelected()) {
			flags |= Property.PROPERTY_FLAG_LIST;
		}
		if (cbSystem.isSelected()) {
			flags |= Property.PROPERTY_FLAG_SYSTEM;
		}
		if (cbEnvironment.isSelected()) {
			flags |= Property.PROPERTY_FLAG_ENVIRONMENT;
		}
		if (cbAddToPath.isSelected()) {
			flags |= Property.PROPERTY_FLAG_ADD_TO_PATH;
		}
		return flags;
	}

	/**
	 * Handles type button clicks and the multiline check box, which is the only check box
	 * registered with this listener.
	 */
	public void actionPerformed(final ActionEvent e) {
		final Object src = e.getSource();
		if (src instanceof JRadioButton) {
			// The button caption becomes the type, so renaming a caption changes the type string
			// that callers receive.
			fPropertyType = ((AbstractButton) src).getText();
			if (fPropertyType.equals("String")) {
				cbMultilineFormat.setEnabled(true);
				cbHexFormat.setSelected(false);
				cbHexFormat.setEnabled(false);
			} else if (fPropertyType.equals("Number")) {
				cbHexFormat.setEnabled(true);
				cbMultilineFormat.setSelected(false);
				cbMultilineFormat.setEnabled(false);
			} else {
				cbMultilineFormat.setSelected(false);
				cbMultilineFormat.setEnabled(false);
				cbHexFormat.setSelected(false);
				cbHexFormat.setEnabled(false);
			}
			// The value field is usable only while multiline is off. Switching to a type other
			// than String clears multiline and so re-enables the field.
			tfValue.setEnabled(!cbMultilineFormat.isSelected());
			if (fPropertyType.equals("Directory")) {
				cbAddToPath.setEnabled(true);
			} else {
				cbAddToPath.setSelected(false);
				cbAddToPath.setEnabled(false);
			}
		} else if (src instanceof JCheckBox) {
			final JCheckBox cb = (JCheckBox) src;
			// Unchecking multiline on an existing property refills the field with its value
			// flattened to one line, each '\n' replaced by a space; for example, "a\nb" becomes "a
			// b".
			if (fProperty != null && !cb.isSelected()) {
				tfValue.setText(fProperty.toString().replaceAll("\n", " "));
			}
			// Checking the box disables the field, matching how multiline values are shown in
			// setupControls.
			if (cb.isSelected()) {
				tfValue.setEnabled(false);
			} else {
				tfValue.setEnabled(true);
			}
		}
	}
}
