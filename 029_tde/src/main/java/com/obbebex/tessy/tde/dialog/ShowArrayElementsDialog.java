/*
 * Lets the user pick which elements of a multi-dimensional array to show by typing indices, and
 * turns that text into a set of flat element positions. Each edit of the text field runs update,
 * which passes the input to the nested parser. On success the dialog stores the set, shows a count
 * and enables OK; an IllegalArgumentException instead empties the set, shows its message on an
 * error decoration and disables OK. The parser accepts plain flat indices and ranges, or bracketed
 * per-dimension lists where an empty or missing bracket means every index of that dimension, and
 * combines the per-dimension choices in row-major order. Callers read the result through
 * getElements.
 */
package com.obbebex.tessy.tde.dialog;

import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.ui.commons.dialog.PersistableDialog;
import com.obbebex.ui.commons.form.MessageClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class ShowArrayElementsDialog extends PersistableDialog {

	private static final String DIALOG_TITLE = "Show Array Elements";
	private static final String FORM_TITLE = "Specify Array Indices";

	/**
	 * Holds the flat row-major indices of the last successful parse; it is cleared on every edit
	 * and stays empty after a failed parse.
	 */
	private final Set<Integer> elements = new HashSet<>();
	private final ArrayIndexParser parser;
	private MessageClient messageClient;
	private Text text;
	private ControlDecoration decoration;
	private Label label;

	public ShowArrayElementsDialog(Shell parentShell, int[] dimensions) {
		super(parentShell);
		parser = new ArrayIndexParser(dimensions);
	}

	@Override
	public void create() {
		super.create();
		// update needs the OK button, which exists only after super.create has built the button
		// bar, so the count for the default "0" is first shown here.
		update();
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
		messageClient
				.setInfoMessage("Enter indices or ranges with or without array brackets, separating multiple entries by a comma or semicolon. "
						+ "Use empty array brackets to show all array elements.");

		Composite body = form.getBody();
		body.setLayout(new GridLayout());
		body.setLayoutData(new GridData(GridData.FILL_BOTH));

		Section section = toolkit.createSection(body, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Array Elements");
		section.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite client = toolkit.createComposite(section);
		client.setLayout(new GridLayout());
		client.setLayoutData(new GridData(GridData.FILL_BOTH));
		section.setClient(client);

		text = toolkit.createText(client, "", SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The default is set before the modify listener is attached, so it does not trigger
		// update; selecting it lets the first keystroke replace it.
		text.setText("0");
		text.selectAll();

		decoration = new ControlDecoration(text, SWT.BOTTOM | SWT.LEFT);
		// The error icon and its message are visible only while the text field has focus.
		decoration.setShowOnlyOnFocus(true);

		label = toolkit.createLabel(client, "");
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		label.setForeground(ColorDescriptor.getColor(SWT.COLOR_DARK_GRAY));

		text.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				update();
			}
		});

		return parent;
	}

	private void update() {
		String input = text.getText();
		elements.clear();
		try {
			// Any format or bounds problem surfaces as IllegalArgumentException, whose message
			// becomes the decoration text below.
			Set<Integer> newElements = parser.parse(input);
			elements.addAll(newElements);
			int count = elements.size();
			label.setText(String.format("%d array %s", count, count == 1 ? "element" : "elements"));
			decoration.setImage(null);
			decoration.setDescriptionText(null);
			getButton(Dialog.OK).setEnabled(true);
		} catch (IllegalArgumentException e) {
			label.setText("");
			decoration.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR));
			decoration.setDescriptionText(e.getMessage());
			getButton(Dialog.OK).setEnabled(false);
		}
	}

	public Set<Integer> getElements() {
		// Returns a new set, so later changes by the caller do not reach the dialog's own set.
		return new HashSet<Integer>(elements);
	}

	/**
	 * Checks the whole input against one composed regular expression, then walks it again with the
	 * smaller patterns to collect indices. size is the product of the dimensions and is the
	 * exclusive bound for a flat index; for dimensions {3, 4} it is 12.
	 */
	private static class ArrayIndexParser {

		private final Pattern number;
		private final Pattern range;
		private final Pattern rangeOrNumber;
		private final Pattern numberSeries;
		private final Pattern arrayElement;
		private final Pattern array;
		private final Pattern arrayOrNumber;
		private final Pattern arraySeries;
		private final int[] dimensions;
		private final int size;

		public ArrayIndexParser(int[] dimensions) {
			// Each pattern is composed from the simpler ones before it
			Pattern separator = Pattern.compile("(\\,|\\;)");
			// Accepts "0" or a number without leading zeros, so "12" matches but "07" does not.
			number = Pattern.compile("(([1-9][0-9]*)|0)");
			range = Pattern.compile(String.format("(%s\\-%s)", number, number));
			rangeOrNumber = Pattern.compile(String.format("(%s|%s)", range, number));
			// Entries may be joined by several separators in a row, as in "1,,3-4", but may not
			// start or end with one.
			numberSeries = Pattern.compile(String.format("((%s%s*)*%s)", rangeOrNumber, separator, rangeOrNumber));
			// Brackets may be empty, as in "[]".
			arrayElement = Pattern.compile(String.format("(\\[%s?\\])", numberSeries));
			// Allows at most one bracket group per dimension, so with two dimensions "[1][2]"
			// matches but "[1][2][0]" does not.
			array = Pattern.compile(String.format("(%s{1,%d})", arrayElement, dimensions.length));
			arrayOrNumber = Pattern.compile(String.format("(%s|%s)", array, rangeOrNumber));
			// Terms are split by single separators, and one trailing separator is allowed, so
			// "[1][0-2];5," matches.
			arraySeries = Pattern.compile(String.format("((%s%s)*%s%s?)", arrayOrNumber, separator, arrayOrNumber, separator));
			this.dimensions = dimensions;
			int size = 1;
			for(int dimension : dimensions) {
				size *= dimension;
			}
			this.size = size;
		}

		public Set<Integer> parse(String input) {
			// Whitespace is removed first, so "[ 1 , 2 ]" is handled like "[1,2]".
			String token = input.replaceAll("\\s", "");
			if(!arraySeries.matcher(token).matches()) {
				throw new IllegalArgumentException("Input does not match the required format");
			}
			// Sorting makes last() the largest index; this is the only bounds check for plain
			// numbers written outside brackets.
			TreeSet<Integer> result = new TreeSet<>(parseArraySeries(token));
			int maxIndex = result.last().intValue();
			if(maxIndex >= size) {
				throw new IllegalArgumentException(String.format("Index '%d' is out of bounds", maxIndex));
			}
			System.err.println(result);
			return result;
		}

		private Set<Integer> parseArraySeries(String input) {
			Set<Integer> result = new HashSet<>();
			// find scans from left to right and skips separators. Each match is either a whole
			// bracketed term or a plain range or number, and the results are merged into one set,
			// so duplicates collapse.
			Matcher matcher = arrayOrNumber.matcher(input);
			while(matcher.find()) {
				String token = matcher.group();
				Set<Integer> indices = parseArrayOrNumber(token);
				result.addAll(indices);
			}
			return result;
		}

		private Set<Integer> parseArrayOrNumber(String input) {
			if(array.matcher(input).matches()) {
				return parseArray(input);
			}
			if(rangeOrNumber.matcher(input).matches()) {
				// Plain numbers and ranges are already flat indices and are not converted.
				return parseRangeOrNumber(input);
			}
			throw new IllegalArgumentException(String.format("'%s' is not a valid range or number", input));
		}

		private Set<Integer> parseArray(String input) {
			// With dimensions {3, 4}, "[1]" gives {1} for the first dimension, and the padding
			// below gives {0..3} for the second, which maps to flat indices 4 to 7.
			List<Set<Integer>> indexList = new ArrayList<>(dimensions.length);
			Matcher matcher = arrayElement.matcher(input);
			while(matcher.find()) {
				String token = matcher.group();
				Set<Integer> indices = parseArrayElement(token);
				indexList.add(indices);
			}
			// Dimensions without a bracket group get an empty set, which the next loop reads as
			// every index.
			for(int i = indexList.size(); i < dimensions.length; i++) {
				indexList.add(new HashSet<Integer>());
			}
			// Missing or empty brackets select every index of that dimension
			for(int i = 0; i < dimensions.length; i++) {
				Set<Integer> indices = indexList.get(i);
				if(indices.isEmpty()) {
					for(int j = 0; j < dimensions[i]; j++) {
						indices.add(j);
					}
				}
			}
			for(int i = 0; i < dimensions.length; i++) {
				// Each dimension's largest index is checked against its own length, so "[3]" fails
				// when the first dimension is 3. A range inside brackets is first checked only
				// against the flat size in parseRange.
				TreeSet<Integer> indices = new TreeSet<Integer>(indexList.get(i));
				int maxIndex = indices.last().intValue();
				if(maxIndex >= dimensions[i]) {
					throw new IllegalArgumentException(String.format("Index '%d' is out of bounds in '%s'", maxIndex, input));
				}
			}
			return convertArrayIndices(indexList);
		}

		// Maps per-dimension indices to flat row-major element indices
		private Set<Integer> convertArrayIndices(List<Set<Integer>> indexList) {
			// offsets[i] is the product of all later dimensions: {3, 4} gives {4, 1}, and {2, 3,
			// 4} gives {12, 4, 1}.
			int[] offsets = new int[dimensions.length];
			for(int i = 0; i < offsets.length; i++) {
				int offset = 1;
				for(int j = i + 1; j < offsets.length; j++) {
					offset *= dimensions[j];
				}
				offsets[i] = offset;
			}
			Integer[][] allOffsets = new Integer[dimensions.length][];
			for(int i = 0; i < allOffsets.length; i++) {
				Set<Integer> set = indexList.get(i);
				Integer[] integers = set.toArray(new Integer[set.size()]);
				allOffsets[i] = new Integer[integers.length];
				for(int j = 0; j < integers.length; j++) {
					allOffsets[i][j] = integers[j].intValue() * offsets[i];
				}
			}
			// Builds the cross product of the dimensions by adding every partial sum to every
			// offset of the next dimension. For dimensions {3, 4}, "[1][2-3]" gives {4} and {2,
			// 3}, which yield 6 and 7.
			List<Integer> currentRow = Arrays.asList(allOffsets[0]);
			for(int i = 1; i < allOffsets.length; i++) {
				List<Integer> nextRow = Arrays.asList(allOffsets[i]);
				List<Integer> combinedRow = new ArrayList<Integer>(currentRow.size() * nextRow.size());
				for(Integer j : currentRow) {
					for(Integer k : nextRow) {
						combinedRow.add(j + k);
					}
				}
				currentRow = combinedRow;
			}
			return new HashSet<Integer>(currentRow);
		}

		private Set<Integer> parseArrayElement(String input) {
			Matcher matcher = numberSeries.matcher(input);
			// "[]" contains no number series, so it yields an empty set, which parseArray expands
			// to the full dimension.
			if(!matcher.find()) {
				return new HashSet<>();
			}
			return parseNumberSeries(matcher.group());
		}

		private Set<Integer> parseNumberSeries(String input) {
			Set<Integer> result = new HashSet<>();
			// Like parseArraySeries, this scans from left to right, skips separators and merges
			// each range or number into one set.
			Matcher matcher = rangeOrNumber.matcher(input);
			while(matcher.find()) {
				String token = matcher.group();
				Set<Integer> indices = parseRangeOrNumber(token);
				result.addAll(indices);
			}
			return result;
		}

		private Set<Integer> parseRangeOrNumber(String input) {
			if(range.matcher(input).matches()) {
				return parseRange(input);
			}
			if(number.matcher(input).matches()) {
				return Collections.singleton(parseNumber(input));
			}
			throw new IllegalArgumentException(String.format("'%s' is not a valid range or number", input));
		}

		private Set<Integer> parseRange(String input) {
			Set<Integer> result = new HashSet<>();
			Matcher matcher = number.matcher(input);
			// The range pattern guarantees exactly two numbers, so neither find call can miss.
			matcher.find();
			int min = parseNumber(matcher.group());
			matcher.find();
			int max = parseNumber(matcher.group());
			// A reversed range such as "5-2" is treated as 2 to 5.
			if(min > max) {
				int tmp = min;
				min = max;
				max = tmp;
			}
			// This checks only against the flat size, which also stops very large ranges before
			// the loop fills the set.
			if(max >= size) {
				throw new IllegalArgumentException(String.format("Index '%d' is out of bounds", max));
			}
			for(int i = min; i <= max; i++) {
				result.add(i);
			}
			return result;
		}

		private int parseNumber(String input) {
			try {
				// The pattern allows any digit count, so a value beyond int range, such as
				// "99999999999", fails here and becomes an IllegalArgumentException that update
				// can show.
				return Integer.parseInt(input);
			} catch(NumberFormatException e) {
				throw new IllegalArgumentException(String.format("'%s' is not a valid number", input));
			}
		}
	}
}
