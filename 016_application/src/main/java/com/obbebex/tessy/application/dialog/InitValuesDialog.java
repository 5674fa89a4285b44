/*
 * Collects how values should be initialized: fill with a one-byte hex pattern, a fixed value or a
 * random range, or ignore values, plus two option checkboxes. createDialogArea builds four radio
 * buttons with their text fields. setDefaultValues then loads the static default fields into them,
 * and updateUI enables only the text fields of the selected radio. When OK is pressed, setValues
 * parses and checks the input, and only if that succeeds does the dialog close and the getters
 * carry results. The static defaults are written on radio clicks and on each accepted OK, so later
 * instances open with the last entries.
 */
package com.obbebex.tessy.application.dialog;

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

public class InitValuesDialog
extends PersistableDialog
{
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
     * The pattern field takes at most two characters, so with the fixed 0x prefix it describes one
     * byte such as A5. The value and range fields allow 20 characters, exactly the length of the
     * smallest long, -9223372036854775808.
     */
    private static final int BYTE_TEXT_LIMIT = 2;
    private static final int LONG_TEXT_LIMIT = 20;
    /**
     * Applied with String.matches, which must match the whole text: one or more hex digits in
     * either case. So a5 passes, while an empty field or G1 is rejected.
     */
    private static final String PATTERN = "[a-fA-F0-9]+";
    
    /**
     * Parent for the error message boxes; it is assigned in create once the window exists.
     */
    private Shell shell;
    private Button btnPattern,
    btnValue,
    btnRandom,
    btnIgnoreValues;
    /**
     * Holds the radios in the order Pattern, Value, Random, Ignore values; the index into this
     * array is what defaultFillWithSelection stores.
     */
    private Button[] fillWithButtons;
    private Text txtPattern,
    txtValue,
    txtRandomLower,
    txtRandomUpper;
    private Button btnInitAllArrayElements,
    btnOverwriteTestData;
    
    /**
     * Results read through the getters after OK. Of the fill options, only the one belonging to
     * the selected radio is set; the others are left null.
     */
    private String pattern,
    value;
    /**
     * Holds the lower and then the upper random bound; once setValues has accepted them, lower is
     * strictly below upper.
     */
    private Long[] random;
    private Boolean ignoreValues;
    private boolean initAllArrayElements,
    overwriteTestData;
    
    /**
     * These are static, so they are shared by all instances. They keep the last accepted text of
     * every field, the last clicked radio and the checkbox states, and seed each new dialog in
     * setDefaultValues.
     */
    private static String defaultPattern = "00";
    private static String defaultValue = "0";
    private static String defaultRandomLower = "0";
    private static String defaultRandomUpper = "0";
    /**
     * Index into fillWithButtons; 1 selects Value until a radio has been clicked.
     */
    private static int defaultFillWithSelection = 1;
    private static boolean defaultInitAllArrayElements = false,
    defaultOverwriteTestData = false;
    
    /**
     * @param parentShell
     */
    public InitValuesDialog(final Shell parentShell)
    {
        super(parentShell);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.window.Window#create()
     */
    @Override
    public void create()
    {
        super.create();
        // Stored after super.create because the shell only exists from that point; setValues uses
        // it as the parent of its error dialogs.
        shell = this.getShell();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
    protected void configureShell(final Shell shell)
    {
        super.configureShell(shell);
        shell.setText(TITLE);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    @Override
    protected void okPressed()
    {
        // The dialog stays open when validation fails so the input can be corrected; setValues has
        // already shown an error box by then.
        if (this.setValues())
        {
            super.okPressed();
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createButtonBar(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createButtonBar(final Composite parent)
    {
        // The button bar and its parent are painted white to match the forms-toolkit area above.
        Control buttonBar = super.createButtonBar(parent);
        buttonBar.setBackground(ColorDescriptor.WHITE.getColor());
        parent.setBackground(ColorDescriptor.WHITE.getColor());
        return buttonBar;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(final Composite parent)
    {
        // create main composite
        parent.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        // Create a FormToolkit
        FormToolkit toolkit = new FormToolkit(parent.getDisplay());
        
        // create base form
        Form form = toolkit.createForm(parent);
        form.setLayoutData(new GridData(GridData.FILL_BOTH));
        form.setText(FORM_TITLE);
        form.setForeground(ColorDescriptor.BLACK.getColor());
        Composite body = form.getBody();
        {
            body.setLayout(new GridLayout());
            body.setLayoutData(new GridData(GridData.FILL_BOTH));
            
            // create top composite holding both sections one below the other
            Composite top = toolkit.createComposite(body);
            {
                top.setLayout(new GridLayout());
                top.setLayoutData(new GridData(GridData.FILL_BOTH));
                
                // create first section
                Section section = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
                {
                    section.setText(FILL_WITH_TITLE);
                    section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                    
                    // create composite to make layout look beauty
                    Composite client = toolkit.createComposite(section);
                    {
                        // Two columns: each radio on the left with its input control on the right;
                        // Ignore values has no input and fills only the left cell of its row.
                        client.setLayout(new GridLayout(2, false));
                        client.setLayoutData(new GridData(GridData.FILL_BOTH));
                        
                        // set client
                        section.setClient(client);
                        
                        // create pattern
                        this.btnPattern = toolkit.createButton(client, PATTERN_LABEL, SWT.RADIO);
                        this.btnPattern.setLayoutData(new GridData(
                                                                   GridData.GRAB_HORIZONTAL));
                        Composite patternComposite = toolkit.createComposite(client);
                        {
                            // Zero margins keep the nested 0x label and field aligned with the
                            // other rows.
                            GridLayout layout = new GridLayout(2, false);
                            layout.marginWidth = 0;
                            layout.marginHeight = 0;
                            patternComposite.setLayout(layout);
                            toolkit.createLabel(patternComposite, PATTERN_PREFIX);
                            GridData gridData = new GridData();
                            gridData.widthHint = 20;
                            this.txtPattern = toolkit.createText(patternComposite, "", SWT.BORDER);
                            this.txtPattern.setTextLimit(BYTE_TEXT_LIMIT);
                            this.txtPattern.setLayoutData(gridData);
                        }
                        
                        // create value
                        this.btnValue = toolkit.createButton(client, VALUE_LABEL, SWT.RADIO);
                        this.btnValue.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL));
                        this.txtValue = toolkit.createText(client, "", SWT.BORDER);
                        this.txtValue.setTextLimit(LONG_TEXT_LIMIT);
                        this.txtValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                        
                        // create random
                        this.btnRandom = toolkit.createButton(client, RANDOM_LABEL, SWT.RADIO);
                        this.btnRandom.setLayoutData(new GridData(
                                                                  GridData.GRAB_HORIZONTAL));
                        Composite randomComposite = toolkit.createComposite(client);
                        {
                            GridLayout layout = new GridLayout(4, false);
                            layout.marginWidth = 0;
                            layout.marginHeight = 0;
                            randomComposite.setLayout(layout);
                            GridData gridData = new GridData();
                            // The same GridData object is set on both bound fields, giving each a
                            // 40-pixel width hint.
                            gridData.widthHint = 40;
                            toolkit.createLabel(randomComposite, RANDOM_FROM_LABEL);
                            this.txtRandomLower = toolkit.createText(randomComposite, "", SWT.BORDER);
                            this.txtRandomLower.setTextLimit(LONG_TEXT_LIMIT);
                            this.txtRandomLower.setLayoutData(gridData);
                            toolkit.createLabel(randomComposite, RANDOM_TO_LABEL);
                            this.txtRandomUpper = toolkit.createText(randomComposite, "", SWT.BORDER);
                            this.txtRandomUpper.setTextLimit(LONG_TEXT_LIMIT);
                            this.txtRandomUpper.setLayoutData(gridData);
                        }
                        
                        // create ignore values
                        this.btnIgnoreValues = toolkit.createButton(client, IGNORE_VALUES_LABEL,
                                                                    SWT.RADIO);
                        this.btnIgnoreValues.setLayoutData(new GridData(
                                                                        GridData.GRAB_HORIZONTAL));
                    }
                }
                
                // fill button array and add listener
                this.fillWithButtons = new Button[] { this.btnPattern, this.btnValue, this.btnRandom,
                    this.btnIgnoreValues };
                for (int i = 0; i < this.fillWithButtons.length; ++i)
                {
                    // A final copy of the loop counter lets each listener capture its own radio's
                    // index.
                    final int index = i;
                    this.fillWithButtons[index].addSelectionListener(new SelectionAdapter()
                    {
                        @Override
                        public void widgetSelected(final SelectionEvent e)
                        {
                            // SWT sends selection events to the radio being deselected as well as
                            // to the one being selected, so only the now-selected button records
                            // its index. The index is stored at once, whether or not OK is pressed
                            // later, and updateUI runs for both events.
                            if (((Button) e.widget).getSelection())
                            {
                                defaultFillWithSelection = index;
                            }
                            updateUI();
                        }
                    });
                }
                
                // add selection handling for text fields
                Text[] texts = new Text[] { this.txtPattern, this.txtValue, this.txtRandomLower,
                    this.txtRandomUpper };
                // Focusing any of the four fields selects its whole content, so typing replaces
                // the old value.
                for (Text text : texts)
                {
                    text.addFocusListener(new FocusAdapter()
                    {
                        @Override
                        public void focusGained(final FocusEvent e)
                        {
                            ((Text)e.widget).selectAll();
                        }
                    });
                }
                
                // create second section
                section = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
                {
                    section.setText(OPTIONS_TITLE);
                    section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                    
                    // create composite to make layout look beauty
                    Composite client = toolkit.createComposite(section);
                    {
                        client.setLayout(new GridLayout());
                        client.setLayoutData(new GridData(GridData.FILL_BOTH));
                        
                        // set client
                        section.setClient(client);
                        
                        // create init all array elements
                        this.btnInitAllArrayElements = toolkit.createButton(client,
                                                                            INIT_ALL_ARRAY_ELEMENTS_LABEL,
                                                                            SWT.CHECK);
                        this.btnInitAllArrayElements.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                        
                        // create overwrite test data
                        this.btnOverwriteTestData = toolkit.createButton(client, OVERWRITE_LABEL,
                                                                         SWT.CHECK);
                        this.btnOverwriteTestData.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                    }
                }
            }
        }
        
        // apply the default values
        this.setDefaultValues();
        
        return parent;
    }
    
    /**
     * Updates the UI depending on the selection.
     */
    private void updateUI()
    {
        // Fields of non-selected options are disabled, not cleared, so their text survives and is
        // still saved as a default.
        this.txtPattern.setEnabled(this.btnPattern.getSelection());
        this.txtValue.setEnabled(this.btnValue.getSelection());
        this.txtRandomLower.setEnabled(this.btnRandom.getSelection());
        this.txtRandomUpper.setEnabled(this.btnRandom.getSelection());
    }
    
    /**
     * Tries to set the values from the text fields. If the values are not correct and some check
     * fails, an error message is shown.
     * 
     * @return <code>true</code> if the values are set, <code>false</code> if an error occurred.
     */
    private boolean setValues()
    {
        
        // Pattern and value are taken as raw text, so only the random bounds can throw here:
        // Long.valueOf rejects an empty field, 1.5 or 9223372036854775808.
        try
        {
            // set the values
            pattern = this.btnPattern.getSelection() ? this.txtPattern.getText() : null;
            value = this.btnValue.getSelection() ? this.txtValue.getText() : null;
            random = this.btnRandom.getSelection() ? new Long[] {
                                                                 Long.valueOf(this.txtRandomLower.getText()),
                                                                 Long.valueOf(this.txtRandomUpper.getText()) }
                            : null;
            // Ignore values becomes Boolean true when selected and null otherwise, never false.
            ignoreValues = this.btnIgnoreValues.getSelection() ? new Boolean(true) : null;
        }
        catch (NumberFormatException e)
        {
            // wrong formatting of values
            MessageDialog.openError(shell, WRONG_NUMBER_FORMAT_TITLE, WRONG_NUMBER_FORMAT_MESSAGE);
            return false;
        }
        
        // check different things
        if (pattern != null && !pattern.matches(PATTERN))
        {
            // the pattern does not matches the pattern
            MessageDialog.openError(shell, INVALID_PATTERN_TITLE, INVALID_PATTERN_MESSAGE);
            return false;
        }
        // The bounds must be strictly increasing: from 3 to 10 passes, while 10 to 3 or 5 to 5
        // shows the range error.
        if (random != null
            && random[0].longValue() >= random[1].longValue())
        {
            // the range is invalid
            MessageDialog.openError(shell, INVALID_RANGE_TITLE, INVALID_RANGE_MESSAGE);
            return false;
        }
        
        // save additional values
        initAllArrayElements = this.btnInitAllArrayElements.getSelection();
        overwriteTestData = this.btnOverwriteTestData.getSelection();
        
        // set the default values
        defaultPattern = this.txtPattern.getText();
        defaultValue = this.txtValue.getText();
        defaultRandomLower = this.txtRandomLower.getText();
        defaultRandomUpper = this.txtRandomUpper.getText();
        defaultInitAllArrayElements = initAllArrayElements;
        defaultOverwriteTestData = overwriteTestData;
        
        // values are set correctly
        return true;
    }
    
    /**
     * Tries to set the default values in the text fields.
     */
    private void setDefaultValues()
    {
        
        // Runs at the end of createDialogArea, after fillWithButtons and all widgets exist. In
        // SWT, setSelection emits no selection event, so updateUI is called explicitly at the end
        // to enable the matching text field.
        this.fillWithButtons[defaultFillWithSelection].setSelection(true);
        this.btnInitAllArrayElements.setSelection(defaultInitAllArrayElements);
        this.btnOverwriteTestData.setSelection(defaultOverwriteTestData);
        this.txtPattern.setText(defaultPattern);
        this.txtValue.setText(defaultValue);
        this.txtRandomLower.setText(defaultRandomLower);
        this.txtRandomUpper.setText(defaultRandomUpper);
        this.updateUI();
    }
    
    /**
     * @return the pattern to set for variable initialization.
     */
    public String getPattern()
    {
        // Returns the pattern text without the 0x prefix, or null when another option was chosen
        // or OK was never accepted.
        return pattern;
    }
    
    /**
     * @return the value to set for variable initialization.
     */
    public String getValue()
    {
        // The value text is not parsed or range-checked by this dialog; it is null unless Value
        // was selected.
        return value;
    }
    
    /**
     * @return the range of random values for variable initialization.
     */
    public Long[] getRandom()
    {
        // Returns a two-element array of lower and upper bound, or null unless Random was
        // selected.
        return random;
    }
    
    /**
     * @return true if values should be ignored during initialization.
     */
    public Boolean getIgnoreValues()
    {
        // Returns Boolean true or null, never false.
        return ignoreValues;
    }
    
    /**
     * @return true if all array elements should be initialized
     */
    public boolean initAllArrayElements()
    {
        // Checkbox state captured at the last accepted OK; it is false before that.
        return initAllArrayElements;
    }
    
    /**
     * @return true if existing test data should be overwritten
     */
    public boolean overwriteTestData()
    {
        return overwriteTestData;
    }
}
