/*
 * Shows a form dialog in which the user picks one way to fill values (a hex byte pattern, a fixed
 * value, a random range, or ignoring values) and sets two option checkboxes. createDialogArea
 * builds the widgets and seeds them from static fields shared by every instance, so the last
 * accepted input reappears the next time the dialog opens. On OK, setValues parses and checks the
 * chosen input. Only when that passes are the results and the static defaults stored and the
 * dialog closed. Callers read the results through the getters after the dialog returns. The result
 * for each mode that was not selected stays null.
 */
package com.obbebex.tessy.ui.commons.dialog;

import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.ui.commons.dialog.PersistableDialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class InitValuesDialog extends PersistableDialog {

    private static final String TITLE = "Initialize Values";
    private static final String FORM_TITLE = "Choose Options";
    private static final String FILL_WITH_TITLE = "Fill with";
    private static final String OPTIONS_TITLE = "Options";

    private static final String PATTERN_LABEL = "Pattern";
    private static final String VALUE_LABEL = "Value";
    private static final String RANDOM_LABEL = "Random";
    private static final String IGNORE_VALUES_LABEL = "Ignore values";

    private static final String PATTERN_PREFIX = "0x";
    private static final String RANDOM_FROM_LABEL = "from";
    private static final String RANDOM_TO_LABEL = "to";

    private static final String INIT_ALL_ARRAY_ELEMENTS_LABEL = "Initialize all array elements";
    private static final String OVERWRITE_LABEL = "Overwrite existing test data";

    private static final String WRONG_NUMBER_FORMAT_TITLE = "Check Values";
    private static final String WRONG_NUMBER_FORMAT_MESSAGE = "The input format is not correct or not a number.";
    private static final String INVALID_RANGE_TITLE = "Check Values";
    private static final String INVALID_RANGE_MESSAGE = "The given range is not valid.";
    private static final String INVALID_PATTERN_TITLE = "Check Values";
    private static final String INVALID_PATTERN_MESSAGE = "The given pattern is not valid.";

    /**
     * Two hex digits, that is one byte, typed after the "0x" label.
     */
    private static final int BYTE_TEXT_LIMIT = 2;

    /**
     * Used with String.matches, so the whole text must consist of hex digits and at least one is
     * needed. For example "a0" passes, while "" and "G1" fail.
     */
    private static final String PATTERN = "[a-fA-F0-9]+";

    /**
     * Captured in create() once the shell exists; it is the parent of the error dialogs raised by
     * setValues.
     */
    private Shell shell;

    private Button btnPattern;
    private Button btnValue;
    private Button btnRandom;
    private Button btnIgnoreValues;
    /**
     * Array position is the index stored in defaultFillWithSelection: 0 pattern, 1 value, 2
     * random, 3 ignore.
     */
    private Button[] fillWithButtons;

    private Text txtPattern;
    private Text txtValue;
    private Text txtRandomLower;
    private Text txtRandomUpper;

    private Button btnInitAllArrayElements;
    private Button btnOverwriteTestData;

    /**
     * Results of the last accepted OK. Only the field for the selected mode is non-null.
     */
    private String pattern;
    private String value;
    /**
     * Holds lower and upper bounds, in that order, with lower strictly below upper once accepted.
     */
    private Long[] random;
    /**
     * Either TRUE or null, never FALSE.
     */
    private Boolean ignoreValues;

    private boolean initAllArrayElements;
    private boolean overwriteTestData;

    /**
     * Static, so these survive between dialog instances. The texts and checkbox defaults are
     * written back only on an accepted OK.
     */
    private static String defaultPattern = "00";
    private static String defaultValue = "0";
    private static String defaultRandomLower = "0";
    private static String defaultRandomUpper = "0";
    /**
     * Index into fillWithButtons; the initial 1 selects Value. Unlike the other defaults, a radio
     * click updates it immediately, even if the dialog is then cancelled.
     */
    private static int defaultFillWithSelection = 1;
    private static boolean defaultInitAllArrayElements = false;
    private static boolean defaultOverwriteTestData = false;

    public InitValuesDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    public void create() {
        // getShell() returns the shell only after super.create() has built it.
        super.create();
        shell = getShell();
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(TITLE);
    }

    @Override
    protected void okPressed() {
        // On failed validation setValues has already shown an error, so the dialog stays open for
        // correction.
        if (setValues()) {
            super.okPressed();
        }
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        Control buttonBar = super.createButtonBar(parent);
        buttonBar.setBackground(ColorDescriptor.WHITE.getColor());
        // The parent is coloured too, so the area around the buttons matches the white form.
        parent.setBackground(ColorDescriptor.WHITE.getColor());
        return buttonBar;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        final FormToolkit toolkit = new FormToolkit(parent.getDisplay());

        final Form form = toolkit.createForm(parent);
        form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        form.setText(FORM_TITLE);
        form.setForeground(ColorDescriptor.BLACK.getColor());

        final Composite body = form.getBody();
        body.setLayout(new GridLayout());
        body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        final Composite top = toolkit.createComposite(body);
        top.setLayout(new GridLayout());
        top.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Section section = toolkit.createSection(top,
                Section.TITLE_BAR | Section.EXPANDED);
        section.setText(FILL_WITH_TITLE);
        section.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Composite client = toolkit.createComposite(section);
        // Two columns: each radio button on the left, with its input controls on the right.
        client.setLayout(new GridLayout(2, false));
        client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        section.setClient(client);

        btnPattern = toolkit.createButton(client, PATTERN_LABEL, SWT.RADIO);
        btnPattern.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));

        Composite patternComposite = toolkit.createComposite(client);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        patternComposite.setLayout(layout);
        toolkit.createLabel(patternComposite, PATTERN_PREFIX);
        GridData layoutData = new GridData();
        layoutData.widthHint = 20;
        txtPattern = toolkit.createText(patternComposite, "", SWT.BORDER);
        txtPattern.setTextLimit(BYTE_TEXT_LIMIT);
        txtPattern.setLayoutData(layoutData);

        btnValue = toolkit.createButton(client, VALUE_LABEL, SWT.RADIO);
        btnValue.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
        txtValue = toolkit.createText(client, "", SWT.BORDER);
        txtValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        btnRandom = toolkit.createButton(client, RANDOM_LABEL, SWT.RADIO);
        btnRandom.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));

        Composite randomComposite = toolkit.createComposite(client);
        layout = new GridLayout(4, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        randomComposite.setLayout(layout);

        layoutData = new GridData();
        layoutData.widthHint = 40;
        toolkit.createLabel(randomComposite, RANDOM_FROM_LABEL);
        txtRandomLower = toolkit.createText(randomComposite, "", SWT.BORDER);
        txtRandomLower.setLayoutData(layoutData);
        toolkit.createLabel(randomComposite, RANDOM_TO_LABEL);
        txtRandomUpper = toolkit.createText(randomComposite, "", SWT.BORDER);
        txtRandomUpper.setLayoutData(layoutData);

        btnIgnoreValues = toolkit.createButton(client, IGNORE_VALUES_LABEL, SWT.RADIO);
        btnIgnoreValues.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));

        // This order must match the index meaning of defaultFillWithSelection used in
        // setDefaultValues.
        fillWithButtons = new Button[] { btnPattern, btnValue, btnRandom, btnIgnoreValues };
        for (int i = 0; i < fillWithButtons.length; i++) {
            final int index = i;
            fillWithButtons[index].addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Remembers the clicked mode for later dialogs and enables only that mode's
                    // text fields.
                    defaultFillWithSelection = index;
                    updateUI();
                }
            });
        }

        Text[] texts = new Text[] { txtPattern, txtValue, txtRandomLower, txtRandomUpper };
        for (Text text : texts) {
            text.addFocusListener(new FocusAdapter() {

                @Override
                public void focusGained(FocusEvent e) {
                    // Selecting all on focus lets typing replace the whole old value.
                    Text text = (Text) e.widget;
                    text.selectAll();
                }
            });
        }

        section = toolkit.createSection(top,
                Section.TITLE_BAR | Section.EXPANDED);
        section.setText(OPTIONS_TITLE);
        section.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        client = toolkit.createComposite(section);
        client.setLayout(new GridLayout());
        client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        section.setClient(client);

        btnInitAllArrayElements = toolkit.createButton(client, INIT_ALL_ARRAY_ELEMENTS_LABEL,
                SWT.CHECK);
        btnInitAllArrayElements.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        btnOverwriteTestData = toolkit.createButton(client, OVERWRITE_LABEL, SWT.CHECK);
        btnOverwriteTestData.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Must run last, because it touches widgets from both sections.
        setDefaultValues();

        return parent;
    }

    /**
     * Ignore values has no text field, so choosing it disables all four fields.
     */
    private void updateUI() {
        txtPattern.setEnabled(btnPattern.getSelection());
        txtValue.setEnabled(btnValue.getSelection());
        txtRandomLower.setEnabled(btnRandom.getSelection());
        txtRandomUpper.setEnabled(btnRandom.getSelection());
    }

    /**
     * Only the random bounds are parsed as numbers. The value text is passed on as typed, and the
     * pattern is checked only against the regex. Example: "abc" as a bound gives the number format
     * error, while bounds "10" and "5" give the range error.
     */
    private boolean setValues() {
        try {
            pattern = btnPattern.getSelection() ? txtPattern.getText() : null;
            value = btnValue.getSelection() ? txtValue.getText() : null;
            // Long.valueOf rejects surrounding spaces and numbers outside the long range, which
            // lands in the catch below.
            random = btnRandom.getSelection()
                    ? new Long[] { Long.valueOf(txtRandomLower.getText()),
                            Long.valueOf(txtRandomUpper.getText()) }
                    : null;
            ignoreValues = btnIgnoreValues.getSelection() ? new Boolean(true) : null;
        } catch (NumberFormatException e) {
            MessageDialog.openError(shell, WRONG_NUMBER_FORMAT_TITLE,
                    WRONG_NUMBER_FORMAT_MESSAGE);
            return false;
        }

        // Checked only in pattern mode; an empty pattern field fails here.
        if (pattern != null && !pattern.matches(PATTERN)) {
            MessageDialog.openError(shell, INVALID_PATTERN_TITLE, INVALID_PATTERN_MESSAGE);
            return false;
        }

        // Equal bounds are rejected too: 3 to 3 fails, while 3 to 4 passes.
        if (random != null && random[0] >= random[1]) {
            MessageDialog.openError(shell, INVALID_RANGE_TITLE, INVALID_RANGE_MESSAGE);
            return false;
        }

        initAllArrayElements = btnInitAllArrayElements.getSelection();
        overwriteTestData = btnOverwriteTestData.getSelection();

        // All four texts are saved, including those of modes that were not selected, so every
        // field reappears as it was left.
        defaultPattern = txtPattern.getText();
        defaultValue = txtValue.getText();
        defaultRandomLower = txtRandomLower.getText();
        defaultRandomUpper = txtRandomUpper.getText();
        defaultInitAllArrayElements = initAllArrayElements;
        defaultOverwriteTestData = overwriteTestData;

        return true;
    }

    private void setDefaultValues() {

        // Selects the remembered radio; the other radios are freshly created and stay unselected.
        fillWithButtons[defaultFillWithSelection].setSelection(true);

        btnInitAllArrayElements.setSelection(defaultInitAllArrayElements);
        btnOverwriteTestData.setSelection(defaultOverwriteTestData);

        txtPattern.setText(defaultPattern);
        txtValue.setText(defaultValue);
        txtRandomLower.setText(defaultRandomLower);
        txtRandomUpper.setText(defaultRandomUpper);

        // setSelection and setText fire no selection events, so the fields' enabled state has to
        // be set explicitly here.
        updateUI();
    }

    /**
     * Null unless pattern mode was chosen and OK was accepted.
     */
    public String getPattern() {
        return pattern;
    }

    public String getValue() {
        return value;
    }

    public Long[] getRandom() {
        return random;
    }

    public Boolean getIgnoreValues() {
        return ignoreValues;
    }

    /**
     * False until an accepted OK with this box checked.
     */
    public boolean initAllArrayElements() {
        return initAllArrayElements;
    }

    public boolean overwriteTestData() {
        return overwriteTestData;
    }
}
