package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.idb.api.IFDataFormat;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.asap.ASAPInfo;
import com.obbebex.tessy.idb.api.asap.TabVerbTable;
import com.obbebex.tessy.idb.api.defines.IFDefine;
import com.obbebex.tessy.idb.api.defines.IFDefineList;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tdb.api.TDBConverter;
import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBEnumValue;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.TestDatabase;
import com.obbebex.tessy.tdb.parser.TDEASTAbstractNode;
import com.obbebex.tessy.tdb.parser.TDEASTNodeRange;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Base for a test cell holding input, expected and actual strings plus a cache of their display
 * forms; each display field is reset to null whenever its raw value changes and rebuilt lazily by
 * the getters.
 */
abstract class TDBAbstractValueImpl implements TDBValue {

	static {
		try {
			// A failure to load the native library is only printed, so the class still loads and
			// any later native call fails instead.
			System.loadLibrary("jtessy-mingw");
		} catch (Throwable t) {
			System.out.println(t);
		}
	}

	// identifier of the cell
	protected long fValueId;
	// identifier of the owner object
	protected long fTypeId;
	// evaluation mode
	protected TDBEvaluationMode fMode;
	// input value
	protected String fInput;
	// expected value
	protected String fExpected;
	// actual value
	protected String fActual;

	// converted input value
	protected String fDisplayInput;
	// converted expected value
	protected String fDisplayExpected;
	// converted actual value
	protected String fDisplayActual;

	// parameter flags
	protected int fFlags;
	// result of value evaluation
	protected Result fResult;

	/**
	 * Copy constructor: display caches are not copied and are rebuilt on first access in the copy.
	 */
	protected TDBAbstractValueImpl(TDBAbstractValueImpl rhs) {
		fValueId = rhs.fValueId;
		fTypeId = rhs.fTypeId;
		fMode = rhs.fMode;
		fInput = rhs.fInput;
		fActual = rhs.fActual;
		fFlags = rhs.fFlags;
		fResult = rhs.fResult;
		fExpected = rhs.fExpected;
	}

	TDBAbstractValueImpl(long value_id, long type_id) {
		fValueId = value_id;
		fTypeId = type_id;
		fResult = Result.NA;
		fMode = TDBEvaluationMode.Equal;
	}

	@Override
	public int getFlags() {
		return fFlags;
	}

	@Override
	public void setFlags(int flags) {
		fFlags = flags;
	}

	@Override
	public boolean hasValue(DataType data_type) {
		switch (data_type) {
		case Input:
			return hasValue(fInput);
		case Expected:
			// An expected cell counts as filled when either the expected or the actual string is
			// non-empty, so a cell with only an actual result is still reported as having a value.
			if (hasValue(fExpected) || hasValue(fActual))
				return true;
			else
				return false;
		case Actual:
			return hasValue(fActual);
		default:
			return false;
		}
	}

	@Override
	public String getValue(DataType data_type) {
		switch (data_type) {
		case Input:
			return fInput;
		case Expected:
			return fExpected;
		case Actual:
			return fActual;
		default:
			return null;
		}

	}

	@Override
	public long getValueId() {
		return fValueId;
	}

	@Override
	public long getTypeId() {
		return fTypeId;
	}

	@Override
	public void clearActualValue() {
		fResult = null;
		fActual = null;
		fDisplayActual = null;
	}

	// set expected value
	@Override
	public void setExpectedValue(String value) {
		// Clearing the result marks the previous evaluation as stale; getResult then reports NA.
		fResult = null;
		fExpected = value;
		fDisplayExpected = null;
		// check if we have an value and not the evalutation mode
		if (null == fMode) {
			fMode = TDBEvaluationMode.Equal;
		}

		// Any casing of *none* switches the cell to Ignore and is stored in lower case, because
		// isIgnoreValue compares with case-sensitive equals.
		if (value != null && "*none*".equalsIgnoreCase(value)) {
			// treat none value as Ignore mode
			fMode = TDBEvaluationMode.Ignore;
			// replace *none* always with lower case *none*
			fExpected = "*none*";
		}
	}

	// set input value
	@Override
	public void setInputValue(String value) {
		fInput = value;
		fDisplayInput = null;
	}

	@Override
	public TDBEvaluationMode getEvaluationMode() {
		if (null == fMode) {
			// return Equal if current mode is not set
			return TDBEvaluationMode.Equal;
		} else {
			return fMode;
		}
	}

	// set evaluation mode
	@Override
	public void setEvaluationMode(TDBEvaluationMode mode) {
		// the evaluation results are not valid anymore
		fResult = null;
		fActual = null;
		// for now lets just clear the display values
		fDisplayActual = null;
		fDisplayExpected = null;

		// Without an expected value the mode stays unchanged, although actual value, result and
		// display caches are still cleared above.
		if (null == fExpected)
			return;

		if (fMode == mode)
			return;

		// A set mode only changes to another single-value mode; a switch into or out of a
		// multi-value mode is silently refused.
		if (fMode != null) {
			if (!(fMode.singleValue() == mode.singleValue()))
				return;
			if (!mode.singleValue())
				return;
		}
		// change mode if value and mode are passed
		fMode = mode;

		// replace ignore mode always with the same string
		if (TDBEvaluationMode.Ignore == fMode)
			fExpected = "*none*";
	}

	@Override
	public abstract void save(TestDatabase test_database, DataType data_type,
			long owner_id, TDBObject tdb_object);

	@Override
	// check if object ignore his actual value
	public boolean isIgnoreValue(TDBInterfaceObject tdb_object) {
		// With no object both input and expected are checked, so a *none* in either one makes the
		// cell ignored.
		if (null == tdb_object) {
			// check for input or expected ignore value
			if ((null != fInput && "*none*".equals(fInput))
					|| (null != fExpected && "*none*".equals(fExpected))) {
				return true;
			} else {
				return false;
			}
		} else if (DataType.Input == tdb_object.getDataType()) {
			// check input
			if (null != fInput && "*none*".equals(fInput)) {
				return true;
			} else {
				return false;
			}
		} else if (DataType.Expected == tdb_object.getDataType()) {
			// check expected
			if (null != fExpected && "*none*".equals(fExpected)) {
				return true;
			} else {
				return false;
			}
		} else {
			// other data types are never ignored
			return false;
		}
	}

	@Override
	public boolean canModify() {
		return true;
	}

	// set result of value evaluation
	@Override
	public void setResult(Result result) {
		fResult = result;
		// set or remove passed flag
		if (Result.Passed == fResult) {
			// Bit 0x10 in fFlags mirrors the Passed result; it is set or cleared on every call, so
			// the flags stay in step with the result.
			fFlags |= 0x10;
		} else {
			fFlags &= ~0x10;
		}
		// no converted string at the moment
		fDisplayActual = null;
	}

	@Override
	public Result getResult() {
		if (fResult == null) {
			return Result.NA;
		} else {
			return fResult;
		}
	}

	@Override
	public String getInputValue(TDBInterfaceObject tdb_object, TDBConverter tdb_converter) {
		if (fDisplayInput != null) {
			// return converted value
			return fDisplayInput;
		}
		if (fInput == null) {
			// no input value
			return null;
		}
		// Input starting with '[' is parsed as a range list; everything else goes through plain
		// value conversion.
		if (fInput.length() > 0 && fInput.startsWith("[")) {
			// input value is a range
			fDisplayInput = getRangeValues(DataType.Input, fInput, tdb_object, tdb_converter);

		} else {
			fDisplayInput = convertValue(fInput, tdb_object, tdb_converter);
		}

		return fDisplayInput;
	}

	@Override
	public String getExpectedValue(TDBInterfaceObject tdb_object, TDBConverter tdb_converter) {
		if (fDisplayExpected != null) {
			// converted value
			return fDisplayExpected;
		}

		if (null == fExpected) {
			// no expected value - nothing todo
			return null;
		}

		// With a null mode nothing is cached and null is returned even though an expected value
		// exists.
		if (null != fMode) {

			String[] values = null;

			switch (fMode) {
			case Unknown:
				fDisplayExpected = "*unknown*";
				break;
			case Equal:
				fDisplayExpected = convertValue(fExpected, tdb_object, tdb_converter);
				break;
			case Range:
				// Range expected values are stored without brackets, so they are wrapped before
				// parsing, e.g. "1:5" becomes "[1:5]".
				fDisplayExpected = getRangeValues(DataType.Expected, "[" + fExpected + "]", tdb_object, tdb_converter);
				break;
			case Ignore:
				fDisplayExpected = "*none*";
				break;
			case Diff:
				// Only an exact "value ± deviation" pair is formatted; any other split count
				// leaves the display null, so conversion is retried on every call.
				values = fExpected.split("±");
				if (values != null && values.length == 2) {
					// split value and devation from value and convert it again
					fDisplayExpected = String.format("%s %s %s",
							convertValue(values[0].trim(), tdb_object, tdb_converter), "±", convertDeviationValue(values[1].trim(), tdb_object, tdb_converter));
				}
				break;

			default:
				fDisplayExpected = String.format("%s %s",
						fMode.toString(),
						convertValue(fExpected, tdb_object, tdb_converter));
				break;
			}
		}
		return fDisplayExpected;
	}

	private String getExpectedValue(TDBInterfaceObject tdb_object, TDBConverter tdb_converter, TDEASTAbstractNode node) {
		// Enum expected values written as number literals are shown by member name; "0x" or "0b"
		// prefixes are cut before parsing with base 16 or 2, and an unparsable or unknown number
		// keeps the node text.
		if (tdb_object instanceof TDBEnum) {
			TDBEnum tdbEnum = (TDBEnum) tdb_object;
			TDBEnumValue enum_value = null;
			String text = node.getText();
			int base = 10;
			switch (node.getType()) {
			case HEX_VALUE:
				text = text.substring(2);
				base = 16;
				break;
			case BIN_VALUE:
				text = text.substring(2);
				base = 2;
				break;
			default:
				break;
			}

			try {
				int intValue = Integer.parseInt(text, base);
				enum_value = tdbEnum.getEnumValue(intValue);
			} catch (NumberFormatException e) {
			}
			// check if we have a value and can convert it
			return enum_value != null ? enum_value.getName() : node.getText();
		}
		// non enum
		return convertValue(node.getText(), tdb_object, tdb_converter);
	}

	private String getRangeValue(DataType type, TDEASTAbstractNode node, TDBInterfaceObject tdb_object, TDBConverter tdb_converter) {
		// check type
		if (type == DataType.Input)
			return convertValue(node.getText(), tdb_object, tdb_converter);
		else if (type == DataType.Expected)
			return getExpectedValue(tdb_object, tdb_converter, node);
		else
			// append text instant otherwise
			return node.getText();
	}

	private String getRangeValues(DataType type, String value, TDBInterfaceObject tdb_object, TDBConverter tdb_converter) {
		final String open = "[";
		final String close = "]";
		final String start_value = ":";
		final String end_value = ";";
		final String separator = ",";

		String result = open;
		TDEASTNodeRange rangeNode = TDBFactory.parseRange(tdb_object, value, tdb_converter);
		for (TDEASTAbstractNode node : rangeNode.getChildren()) {
			// The result already holds "[", so a length above 1 means an element was appended and
			// a separator is needed.
			if (result.length() > 1) {
				result += separator;
			}
			// check node type
			if (node.getType() == TDEASTAbstractNode.TDEASTNodeType.RANGE_VALUE) {
				List<TDEASTAbstractNode> children = node.getChildren();
				TDEASTAbstractNode startNode = children.get(0);
				TDEASTAbstractNode endNode = children.get(1);
				result += String.format("%s%s%s",
						getRangeValue(type, startNode, tdb_object, tdb_converter),
						start_value,
						getRangeValue(type, endNode, tdb_object, tdb_converter));
				// check range step child
				if (children.size() == 3) {
					TDEASTAbstractNode stepNode = children.get(2);
					result += end_value + getRangeValue(type, stepNode, tdb_object, tdb_converter);
				}
			} else {
				// append single and step value
				result += getRangeValue(type, node, tdb_object, tdb_converter);
			}
		}
		result += close;

		return result;
	}

	@Override
	public String getActualValue(TDBInterfaceObject tdb_object, TDBConverter tdb_converter) {
		if (fDisplayActual != null) {
			// return formated display value
			return fDisplayActual;
		}

		if (fActual == null) {
			// no value set
			return null;
		} else if (tdb_object instanceof TDBEnum) {
			// try to map the enum
			fDisplayActual = convertEnumValue((TDBEnum) tdb_object, fActual);
		} else {
			// set display actual and format values from defines
			fDisplayActual = formatActualValue(tdb_object, fActual, fExpected);
		}

		// get tab verb value
		String tabVerbValue = getAsapTabVerbDisplayValue(fActual, tdb_object);
		// An ASAP verbal table entry overrides the enum or define formatting chosen above.
		if (tabVerbValue != null) {
			fDisplayActual = tabVerbValue;
		}

		return fDisplayActual;
	}

	@Override
	public void setActualValue(TDBInterfaceObject tdb_object, TDBConverter tdb_converter, String value) {
		// set actual value for cell and evaluate it now
		clearActualValue();
		fActual = value;
		// evaluation is done by the interface object
		((TDBInterfaceObjectImpl) tdb_object).evaluate(this);
	}

	@Override
	public abstract TDBValue clone();

	@Override
	public boolean equals(Object other) {
		// use identity compare first - fast
		if (super.equals(other))
			return true;

		// not the same cell but can be an deep copy or comming from an other cell
		if (other instanceof TDBValue) {
			TDBValue _other = (TDBValue) other;
			TDBEvaluationMode _otherMode = _other.getEvaluationMode();

			// Cells without modes compare by input; cells with modes compare by mode and expected
			// value, or by input when neither has an expected value; a mix of one null and one set
			// mode is never equal.
			if (fMode == null && _otherMode == null) {
				// check input if no evaluation mode set for both cells
				if (Objects.equals(fInput, _other.getValue(DataType.Input)))
					return true;
			} else if (fMode != null && _otherMode != null) {

				// check evalution mode
				if (fMode.equals(_otherMode)) {
					String _otherExpected = _other.getValue(DataType.Expected);
					// check that expected def exist in both cells
					if (fExpected == null && _otherExpected == null)
						return Objects.equals(fInput, _other.getValue(DataType.Input));
					else if (fExpected != null && _otherExpected != null)
						return fExpected.equals(_otherExpected);
				}
			}
		}

		return false;
	}

	private String convertEnumValue(TDBEnum tdbEnum, String value) {
		String result = value;
		try {
			int v = Integer.parseInt(value);
			result = tdbEnum.getName(v);
			// An empty name from the enum means no member for that number, so the raw text is
			// kept.
			if (result.isEmpty())
				return value;
		} catch (NumberFormatException e) {

		}
		return result;
	}

	private String convertDeviationValue(String value, TDBInterfaceObject tdb_object, TDBConverter tdb_converter) {
		if (tdb_object instanceof TDBEnum) {
			// deviation of an enum is returned as is
			return value;
		} else {
			return convertValue(value, tdb_object, tdb_converter);
		}
	}

	private String convertValue(String value, TDBInterfaceObject tdb_object, TDBConverter tdb_converter) {
		String result = value;
		// Vector values are split on braces, commas and spaces and each non-empty element is
		// converted recursively, e.g. "{1, 2}" gives "{c1, c2}"; a string element containing
		// spaces is split apart as well.
		if (value.contains("{")) {// check is a vector value
			final String char_separator = "[{, }]";
			String[] vector_values = value.split(char_separator);
			StringBuilder sb = new StringBuilder("{");
			String delimiter = null;
			for (String v : vector_values) {
				if (!v.isEmpty()) {
					if (delimiter == null) {
						delimiter = ", ";
					} else {
						sb.append(delimiter);
					}
					sb.append(convertValue(v, tdb_object, tdb_converter));
				}
			}
			sb.append("}");
			return sb.toString();
		} else if (tdb_object instanceof TDBEnum) {
			result = convertEnumValue((TDBEnum) tdb_object, value);
		} else {
			// get the define value
			result = getDefine(tdb_object, value);
			if (tdb_object != null) {
				// numeric values of character types with char data format
				// are shown as quoted characters
				IFObject interfaceObject = tdb_object.getInterfaceObject();
				IFType type = interfaceObject.getType();
				if (type.isCharacter()
						&& interfaceObject.getDataFormat().equals(IFDataFormat.CHAR)) {
					try {
						int val;
						// hex or dec value
						if (value.startsWith("0x") || value.startsWith("0X")) {
							val = Integer.parseInt(value.substring(2), 16);
						} else if (value.startsWith("0b")
								|| value.startsWith("0B")) {
							// binary
							val = Integer.parseInt(value.substring(2), 2);
						} else {
							// dec value
							val = Integer.parseInt(value);
						}

						// Negative values of signed char are mapped to 0..255, e.g. -1 becomes
						// 255.
						if (val < 0)
							val += 256;

						// char
						if (val > 32 && val != 127) {
							// convert ascii to character
							result = String.format("'%c'", val);
						}
					} catch (NumberFormatException e) {
					}
				}
			}
		}

		// get tab verb value
		String tabVerbValue = getAsapTabVerbDisplayValue(value, tdb_object);
		if (tabVerbValue != null) {
			result = tabVerbValue;
		}

		return result;
	}

	private String getAsapTabVerbDisplayValue(String value, TDBInterfaceObject tdb_object) {
		if (tdb_object == null)
			return null;

		ASAPInfo asapInfo = tdb_object.getInterfaceObject().getASAPInfo();
		if (asapInfo != null) {
			TabVerbTable tabVerbTable = asapInfo.getTabVerbTable();
			if (tabVerbTable != null) {
				try {
					int v = Integer.parseInt(value);
					TabVerbTable.TableEntry tableEntry = tabVerbTable.getTabVerb(v);
					if (tableEntry == null) {
						// A missing entry falls back to the entry stored under Integer.MIN_VALUE,
						// which acts as a default for unlisted numbers.
						tableEntry = tabVerbTable.getTabVerb(Integer.MIN_VALUE);
					}
					if (tableEntry == null)
						return null;

					String name = tableEntry.getName();
					// Names with spaces are quoted so they stay one token when shown inside
					// vectors or ranges.
					if (name.contains(" "))
						name = "\"" + name + "\"";
					return name;
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
		return null;
	}

	private boolean hasValue(Object object) {
		if (null == object)
			return false;
		else if (object instanceof String[]) {
			String[] array = (String[]) object;
			if (array.length > 0)
				return hasValue(array[0]);
		} else if (object instanceof String) {
			return !((String) object).isEmpty();
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (fInput != null) {
			sb.append("Input:");
			sb.append(fInput);
		} else if (fExpected != null) {
			sb.append("Expected:");
			sb.append(fExpected);
			if (fActual != null) {
				sb.append(" Actual:");
				sb.append(fActual);
			}
		} else
			return "<null>";

		return sb.toString();
	}

	private String formatActualValue(TDBInterfaceObject tdb_object, String actual_value, String expected_value) {
		// value will not be formated in any other mode:
		if (TDBEvaluationMode.Equal != fMode)
			return actual_value;

		if (actual_value == null)
			return null;

		if (tdb_object == null)
			return actual_value;

		if (expected_value == null)
			return actual_value;

		// check is a vector value
		if (actual_value.contains("{")) {
			final String char_separator = "[{, }]";
			String[] actual_vector_values = actual_value.split(char_separator);
			String[] expected_vector_values = expected_value.split(char_separator);
			// split up expected value and remove empty entries
			List<String> expected_vector = new LinkedList<String>();
			for (String s : expected_vector_values) {
				if (!s.isEmpty())
					expected_vector.add(s);
			}
			// Actual and expected vector elements are paired by position after empty tokens are
			// dropped; extra actual elements get a null expected and are shown raw.
			Iterator<String> expected_iterator = expected_vector.iterator();

			StringBuilder sb = new StringBuilder("{");
			String delimiter = null;
			// for each actual array element we will format it as single element
			for (String act : actual_vector_values) {
				if (!act.isEmpty()) {
					if (delimiter == null) {
						delimiter = ", ";
					} else {
						sb.append(delimiter);
					}

					String exp = null;
					if (expected_iterator.hasNext())
						exp = expected_iterator.next();

					// format value
					sb.append(formatActualValue(tdb_object, act, exp));
				}
			}
			sb.append("}");
			return sb.toString();
		}

		// get define chapters
		if ((fFlags & VALUE_FLAG_DEFINE) != 0) {
			IFDefineList defines = getDefineList(tdb_object);
			if (defines != null && !defines.isEmpty()) {
				// expected value comming as id#value string
				String[] values = expected_value.split("#");
				if (values != null && values.length == 2) {
					try {
						// raw value as string
						String expected_raw_value = values[1];
						BigInteger actual = null;
						BigInteger expected = null;
						// expected value
						if (expected_raw_value.startsWith("0x")
								|| expected_raw_value.startsWith("0X")) {
							expected = new BigInteger(
									expected_raw_value.substring(2), 16);
						} else {
							expected = new BigInteger(expected_raw_value);
						}
						// actual value
						if (actual_value.startsWith("0x")
								|| actual_value.startsWith("0X")) {
							actual = new BigInteger(actual_value.substring(2),
									16);
						} else {
							actual = new BigInteger(actual_value);
						}

						// The define name is shown only when the actual number equals the numeric
						// part of the expected value, e.g. expected "3#0x10" and actual "16" show
						// the name of define 3; hex and decimal compare by value through
						// BigInteger.
						if (actual.compareTo(expected) != 0)
							return actual_value;

						// find define by id
						IFDefine define = defines.findById(Integer
								.parseInt(values[0]));

						if (define != null)
							return define.getName();
						else
							return actual_value;

					} catch (NumberFormatException e) {
						return actual_value;
					}
				}
			}
		}

		// do nothing here
		return actual_value;
	}

	private String getDefine(TDBInterfaceObject tdb_object, String value) {
		if (value == null)
			return null;

		if (tdb_object == null)
			return value;

		// get define chapters
		if ((fFlags & VALUE_FLAG_DEFINE) != 0) {
			IFDefineList defines = getDefineList(tdb_object);
			if (defines != null && !defines.isEmpty()) {
				// value comming as id#value string
				String[] values = value.split("#");
				// Only a single '#' qualifies; text without it or with several is shown unchanged.
				if (values != null && values.length == 2) {
					try {
						// find define by id
						IFDefine define = defines.findById(Integer
								.parseInt(values[0]));

						if (define != null)
							return define.getName();
						else
							return value;

					} catch (NumberFormatException e) {
						return value;
					}
				}
			}
		}

		// do nothing here
		return value;
	}

	private IFDefineList getDefineList(TDBInterfaceObject tdb_object) {
		if (tdb_object != null) {
			IFObject if_object = tdb_object.getInterfaceObject();
			if (if_object != null) {
				return if_object.getParentDB().getIDBDatabase().getDefines();
			}
		}
		return null;
	}

	@Override
	public void copyActualToExpected() {
		// An empty or missing actual value leaves the expected value and mode untouched.
		if (fActual == null || fActual.isEmpty())
			return;

		fExpected = fActual;
		fResult = null;
		fDisplayExpected = null;
		// switch evaluation mode to equal
		fMode = TDBEvaluationMode.Equal;
	}

}
