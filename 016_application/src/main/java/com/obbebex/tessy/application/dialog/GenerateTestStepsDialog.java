/*
 * Lets the user give each variable a permutation rule (none, min/max, or a list of whole-number
 * values) and shows how many test steps all the rules together produce. The constructor creates
 * one rule per variable name. createDialogArea builds a table of those rules, radio buttons for
 * the rule type, a values text field and radio buttons for overwriting or appending. Selecting a
 * table row makes that rule current through showPermutationRule, and the type radios and text
 * field then edit only that rule, refreshing its row and the step count shown in the last
 * section's title. Callers read the outcome through getPermutationRules, getOverwriteExisting and
 * getTestStepCount.
 */
package com.obbebex.tessy.application.dialog;

import com.obbebex.ui.commons.dialog.PersistableDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class GenerateTestStepsDialog extends PersistableDialog {

	private static final String TITLE = "Generate Test Steps";

	private static final String FORM_TITLE = "Generate Test Steps";

	private static final String VARIABLES_TITLE = "Variables";

	private static final String VARIABLES_TABLE_HEADER = "Variable";

	private static final String PERMUTATION_RULE_TABLE_HEADER = "Permutation Rule";

	private static final String PERMUTATION_RULE_TITLE = "Permutation Rule";

	private static final String NONE_LABEL = "None";

	/**
	 * Also returned by PermutationRule.toString, so the table shows the same text as the radio
	 * button.
	 */
	private static final String MINMAX_LABEL = "Min / Max";

	private static final String VALUES_LABEL = "Values";

	/**
	 * The current step count is appended to this prefix, giving a title such as "Test Steps: 6".
	 */
	private static final String TESTSTEPS_TITLE = "Test Steps: ";

	private static final String OVERWRITE_LABEL = "Overwrite Existing";

	private static final String APPEND_LABEL = "Append to Existing";

	/**
	 * Resolved when the class is loaded, so that must happen on a thread that has a current
	 * Display; otherwise getCurrent returns null.
	 */
	private static final Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);

	private TableViewer viewer;

	private Button noneButton;

	private Button minMaxButton;

	private Button valuesButton;

	private Text valuesText;

	/**
	 * Kept so updateTestStepCount can rewrite the section title whenever a rule changes.
	 */
	private Section testStepSection;

	private Button overwriteExistingButton;

	private Button appendToExistingButton;

	/**
	 * Keyed by variable name; the LinkedHashMap keeps the constructor's order, which is the order
	 * of table rows and of getPermutationRules. Duplicate names collapse into a single rule.
	 */
	private final Map<String, PermutationRule> rules = new LinkedHashMap<>();

	/**
	 * Starts true to match initUI, which selects the overwrite radio button.
	 */
	private boolean overwriteExisting = true;

	/* Permutation rule which is currently being displayed */
	private PermutationRule currentRule;

	/**
	 * Construct a new Dialog
	 *
	 * @param parentShell
	 *            parent shell
	 * @param variableNames
	 *            list of variable names
	 */
	public GenerateTestStepsDialog(final Shell parentShell, final String[] variableNames) {
		super(parentShell);
		if (variableNames == null) {
			throw new NullPointerException("variableNames");
		}
		// An empty array is rejected because initUI selects input[0].
		if (variableNames.length == 0) {
			throw new IllegalArgumentException("variableNames must not be empty");
		}
		for (final String name : variableNames) {
			// Every rule starts as NONE, which counts as one test step.
			rules.put(name, new PermutationRule(name, PermutationRule.Type.NONE));
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets .Shell)
	 */
	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		shell.setText(GenerateTestStepsDialog.TITLE);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonBar(org.eclipse.swt.widgets .Composite)
	 */
	@Override
	protected Control createButtonBar(final Composite parent) {
		final Control buttonBar = super.createButtonBar(parent);
		buttonBar.setBackground(WHITE);
		parent.setBackground(WHITE);
		return buttonBar;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.
	 * Composite)
	 */
	@Override
	protected Control createDialogArea(final Composite parent) {

		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		final FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		final Form form = toolkit.createForm(parent);
		form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		form.setText(GenerateTestStepsDialog.FORM_TITLE);
		Composite container = form.getBody();
		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The form body gets an inner composite, and the three sections below are stacked in it.
		container = toolkit.createComposite(container);
		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Section section = toolkit.createSection(container, Section.TITLE_BAR | Section.EXPANDED);
		section.setText(GenerateTestStepsDialog.VARIABLES_TITLE);
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite composite = toolkit.createComposite(section);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		section.setClient(composite);

		// SWT.SINGLE allows at most one selected row, so there is only ever one current rule.
		final Table table = toolkit.createTable(composite,
				SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		table.setHeaderVisible(true);

		final TableColumn variableColumn = new TableColumn(table, SWT.NONE);
		variableColumn.setText(GenerateTestStepsDialog.VARIABLES_TABLE_HEADER);
		variableColumn.setWidth(200);

		final TableColumn permutationRuleColumn = new TableColumn(table, SWT.NONE);
		permutationRuleColumn.setText(GenerateTestStepsDialog.PERMUTATION_RULE_TABLE_HEADER);
		permutationRuleColumn.setWidth(200);

		viewer = new TableViewer(table);

		viewer.setContentProvider(ArrayContentProvider.getInstance());

		new TableViewerColumn(viewer, variableColumn).setLabelProvider(new CellLabelProvider() {

			@Override
			public void update(final ViewerCell cell) {
				// Each element is a PermutationRule because initUI supplies the rule map's values
				// as input.
				cell.setText(((PermutationRule) cell.getElement()).getVariableName());
			}

		});

		new TableViewerColumn(viewer, permutationRuleColumn).setLabelProvider(new CellLabelProvider() {

			@Override
			public void update(final ViewerCell cell) {
				cell.setText(((PermutationRule) cell.getElement()).toString());
			}

		});

		// An empty selection passes null, which disables the rule type radio buttons.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				PermutationRule rule = null;
				final IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				if (selection.isEmpty() == false) {
					rule = (PermutationRule) selection.getFirstElement();
				}
				GenerateTestStepsDialog.this.showPermutationRule(rule);
			}

		});

		section = toolkit.createSection(container, Section.TITLE_BAR | Section.EXPANDED);
		section.setText(GenerateTestStepsDialog.PERMUTATION_RULE_TITLE);
		section.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		composite = toolkit.createComposite(section);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		section.setClient(composite);

		noneButton = toolkit.createButton(composite, GenerateTestStepsDialog.NONE_LABEL, SWT.RADIO);
		noneButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				// SWT sends widgetSelected to a radio button both when it becomes selected and
				// when it is deselected; the deselection event is ignored so only the newly chosen
				// type is applied.
				if (((Button) e.widget).getSelection() == false) {
					return;
				}
				GenerateTestStepsDialog.this.setCurrentRuleType(PermutationRule.Type.NONE);
			}

		});

		// An empty label fills the second column of the two-column grid so each radio button
		// starts a new row; only the Values row uses that column, for the text field.
		toolkit.createLabel(composite, "").setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		minMaxButton = toolkit.createButton(composite, GenerateTestStepsDialog.MINMAX_LABEL, SWT.RADIO);
		minMaxButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				if (((Button) e.widget).getSelection() == false) {
					return;
				}
				GenerateTestStepsDialog.this.setCurrentRuleType(PermutationRule.Type.MINMAX);
			}

		});

		toolkit.createLabel(composite, "").setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		valuesButton = toolkit.createButton(composite, GenerateTestStepsDialog.VALUES_LABEL, SWT.RADIO);
		valuesButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				if (((Button) e.widget).getSelection() == false) {
					return;
				}
				GenerateTestStepsDialog.this.setCurrentRuleType(PermutationRule.Type.VALUES);
			}

		});

		valuesText = toolkit.createText(composite, "");
		valuesText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Modify events also fire on programmatic setText, so showPermutationRule and
		// setCurrentRuleType reach updateValues too; by then currentRule already points at the
		// shown rule.
		valuesText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent e) {
				GenerateTestStepsDialog.this.updateValues();
			}

		});

		section = toolkit.createSection(container, Section.TITLE_BAR | Section.EXPANDED);
		section.setText(GenerateTestStepsDialog.TESTSTEPS_TITLE);
		section.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		testStepSection = section;

		composite = toolkit.createComposite(section);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		section.setClient(composite);

		overwriteExistingButton = toolkit.createButton(composite, GenerateTestStepsDialog.OVERWRITE_LABEL, SWT.RADIO);
		overwriteExistingButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		overwriteExistingButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Both radio listeners fire when the choice changes. Choosing Append deselects
				// Overwrite, so this handler sets false and the append handler sets !true, which
				// is also false.
				GenerateTestStepsDialog.this.overwriteExisting = overwriteExistingButton.getSelection();
			}

		});

		appendToExistingButton = toolkit.createButton(composite, GenerateTestStepsDialog.APPEND_LABEL, SWT.RADIO);
		appendToExistingButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		appendToExistingButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				GenerateTestStepsDialog.this.overwriteExisting = !appendToExistingButton.getSelection();
			}

		});

		// Must run after every widget exists, because selecting the first row calls
		// showPermutationRule, which touches the buttons and the text field.
		initUI();

		return parent;
	}

	/**
	 * Initialize the UI
	 */
	private void initUI() {
		final Object[] input = rules.values().toArray();
		// The constructor guarantees at least one rule, so index 0 exists.
		final Object firstElement = input[0];
		viewer.setInput(input);
		// The selection change fires the viewer's listener, which shows the first rule's type in
		// the radio buttons.
		viewer.setSelection(new StructuredSelection(firstElement));
		overwriteExistingButton.setSelection(true);
	}

	/**
	 * Display a permutation rule
	 *
	 * @param rule
	 *            permutation rule to display or <code>null</code>
	 */
	private void showPermutationRule(final PermutationRule rule) {
		// Reselecting the current rule does nothing, so the text field keeps its contents and does
		// not take focus again.
		if (rule == currentRule) {
			return;
		}
		currentRule = rule;
		final boolean enableRuleSection = rule != null;
		// A programmatic setSelection on an SWT radio button does not clear its siblings, so all
		// three are cleared before one is set.
		for (final Button button : new Button[] { noneButton, minMaxButton, valuesButton }) {
			button.setEnabled(enableRuleSection);
			button.setSelection(false);
		}
		if (rule != null) {
			switch (rule.getType()) {
			case NONE:
				noneButton.setSelection(true);
				valuesText.setEnabled(false);
				valuesText.setText("");
				break;

			case MINMAX:
				minMaxButton.setSelection(true);
				valuesText.setEnabled(false);
				valuesText.setText("");
				break;

			case VALUES:
				valuesButton.setSelection(true);
				valuesText.setEnabled(true);
				// toString joins the values with ", ", for example "1, 5, 9", a form that
				// updateValues parses back to the same array.
				valuesText.setText(rule.getValues() == null ? "" : rule.toString());
				valuesText.setFocus();
				valuesText.selectAll();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Set the type of the current permutation rule
	 *
	 * @param type
	 *            type of the permutation rule
	 */
	private void setCurrentRuleType(final PermutationRule.Type type) {
		// currentRule is non-null here because the type radio buttons are disabled while no row is
		// selected.
		if (type == currentRule.getType()) {
			// nothing to do
			return;
		}

		// update permutation rule
		currentRule.setType(type);

		// update UI
		valuesText.setEnabled(type == PermutationRule.Type.VALUES);
		// After a type switch getValues is null, so the field is cleared, and the resulting modify
		// event passes null to setValues.
		valuesText.setText(currentRule.getValues() == null ? "" : currentRule.toString());
		if (type == PermutationRule.Type.VALUES) {
			valuesText.setFocus();
		}
		// A null property list refreshes every column of the rule's row, including the rule text.
		viewer.update(currentRule, null);
		updateTestStepCount();
	}

	/**
	 * Update the values of the current permutation rule from the values text
	 */
	private void updateValues() {
		final String text = valuesText.getText();
		long[] result = null;
		// Empty text yields null values, which count as one test step.
		if (text.isEmpty() == false) {
			// Tokens that do not parse as a long are dropped without warning: "3, x, 7" gives [3,
			// 7]. "abc" gives an empty array, which setValues stores as null.
			final String[] tokens = text.split(",");
			final List<Long> values = new ArrayList<Long>(tokens.length);
			for (final String token : tokens) {
				try {
					final Long value = Long.valueOf(token.trim());
					values.add(value);
				} catch (final NumberFormatException e) {
					// not a parseable value
				}
			}
			result = new long[values.size()];
			for (int i = 0; i < result.length; ++i) {
				result[i] = values.get(i).longValue();
			}
		}

		// setValues ignores this unless the current type is VALUES, so clearing the field for NONE
		// or MINMAX changes nothing.
		currentRule.setValues(result);
		viewer.update(currentRule, null);
		updateTestStepCount();
	}

	/**
	 * Update the test step count
	 */
	private void updateTestStepCount() {
		final int testStepCount = getTestStepCount();
		testStepSection.setText(GenerateTestStepsDialog.TESTSTEPS_TITLE + testStepCount);
		// The title text changes length, so the section is laid out again.
		testStepSection.layout();
	}

	/**
	 * @return list of permutation rules
	 */
	public List<PermutationRule> getPermutationRules() {
		// The list is new, but it holds the same rule objects the dialog edited.
		return new ArrayList<PermutationRule>(rules.values());
	}

	/**
	 * @return <code>true</code> iff all existing test steps should be overwritten
	 */
	public boolean getOverwriteExisting() {
		return overwriteExisting;
	}

	/**
	 * @return the total number of test steps that will be generated
	 */
	public int getTestStepCount() {
		// The product of each rule's count: NONE (1) × MINMAX (2) × VALUES [1, 5, 9] (3) gives 6.
		// The int product is not checked for overflow.
		int result = 1;
		for (final PermutationRule rule : rules.values()) {
			result *= rule.getTestStepCount();
		}
		return result;
	}

	/**
	 * Simple class for describing a variable's permutation rule
	 */
	public static class PermutationRule {

		/**
		 * Enum that represents the permutation type
		 */
		public enum Type {

			/**
			 * No permutation rule
			 */
			NONE,

			/**
			 * Use min and max values of the variable for test steps
			 */
			MINMAX,

			/**
			 * Values based permutation rule
			 */
			VALUES

		}

		/**
		 * Name of the variable
		 */
		private final String variableName;

		/**
		 * Permutation rule type
		 */
		private Type type;

		/**
		 * Array of values used for test step calculation if the type is VALUES
		 */
		private long[] values;

		/**
		 * Create a permutation rule for a variable with a given name
		 *
		 * @param variableName
		 *            name of the variable
		 * @param type
		 *            permutation rule type
		 */
		protected PermutationRule(final String variableName, final Type type) {
			// Both arguments are required because toString and getTestStepCount switch on type and
			// the table shows the name.
			if (variableName == null || type == null) {
				throw new NullPointerException();
			}
			this.variableName = variableName;
			this.type = type;
		}

		/**
		 * @return name of the variable
		 */
		public String getVariableName() {
			return variableName;
		}

		/**
		 * @return permutation rule type
		 */
		public Type getType() {
			return type;
		}

		/**
		 * @param type
		 *            new permutation type
		 */
		public void setType(final Type type) {
			this.type = type;
			// Only a VALUES rule keeps values, so getTestStepCount and toString never see stale
			// values for another type.
			if (type != PermutationRule.Type.VALUES) {
				values = null;
			}
		}

		/**
		 * @return string representation of this permutation rule
		 */
		@Override
		public String toString() {
			// Used both as the table's rule column label and as the text put back into the values
			// field.
			switch (type) {
			case NONE:
				return "--";
			case MINMAX:
				return GenerateTestStepsDialog.MINMAX_LABEL;
			case VALUES:
				if (values == null) {
					return "--";
				} else {
					final StringBuilder sb = new StringBuilder();
					// values is never empty here because setValues stores an empty array as null.
					sb.append(values[0]);
					for (int i = 1; i < values.length; ++i) {
						sb.append(", ").append(values[i]);
					}
					return sb.toString();
				}
			default:
				return "--";
			}
		}

		/**
		 * @return the number of test steps that would be generated for this permutation
		 *         rule
		 */
		public int getTestStepCount() {
			switch (type) {
			case NONE:
				return 1;
			case MINMAX:
				return 2;
			case VALUES:
				// A VALUES rule with no parsed values counts as one step, the same as NONE.
				return values == null ? 1 : values.length;
			default:
				return 1;
			}
		}

		/**
		 * @return values used for test step calculation if the type is VALUES
		 */
		public long[] getValues() {
			if (values == null) {
				return null;
			}
			// Returns a copy, so callers cannot change the rule's stored values.
			final long[] result = new long[values.length];
			System.arraycopy(values, 0, result, 0, values.length);
			return result;
		}

		/**
		 * @param values
		 *            Values used for test step calculation if the type is VALUES
		 */
		protected void setValues(long[] values) {
			// Values are ignored unless the type is VALUES. An accepted array is stored as passed,
			// without a copy.
			if (type != PermutationRule.Type.VALUES) {
				return;
			}
			if ((values != null) && (values.length == 0)) {
				values = null;
			}
			this.values = values;
		}

	}

}
