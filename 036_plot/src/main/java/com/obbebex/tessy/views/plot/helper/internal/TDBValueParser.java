/*
 * Turns a list of TDBValue entries into plot signals, each a double[2][] whose row [0] holds y
 * values and row [1] the 1-based list position used as x. For IN passing only the input series is
 * built; for OUT passing the evaluation mode of the first usable entry picks which expected-value
 * builder runs, and the actual and failed series are added when evaluated is set. Every builder
 * allocates arrays as long as the whole list, fills them from the front while skipping null and
 * Ignore entries, then trims them to the count filled.
 */
package com.obbebex.tessy.views.plot.helper.internal;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.plots.SignalType;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.api.TDBValue.Result;
import com.obbebex.tessy.views.plot.model.Signal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TDBValueParser
{
	private List<TDBValue> tdbValues;
	private IFPass         passing;
	private boolean        evaluated;

	/**
	 * passing selects input or output handling and evaluated controls whether actual results are
	 * added; the list is kept by reference and read each time getSignals runs.
	 */
	public TDBValueParser(List<TDBValue> tdbValues, IFPass passing, boolean evaluated)
	{
		this.tdbValues = tdbValues;
		this.passing = passing;
		this.evaluated = evaluated;
	}

	/**
	 * Returns null for a null or empty list and for IN passing without an input series; a passing
	 * that is neither IN nor OUT yields an empty list.
	 */
	public List<Signal> getSignals()
	{
		if (tdbValues == null || tdbValues.isEmpty())
		{
			System.out.println("TDBValueList empty or null");
			return null;
		}

		Map<SignalType, double[][]> series = new HashMap<SignalType, double[][]>();

		if (passing == IFPass.IN)
		{
			Map<SignalType, double[][]> inputSeries = getInputSeries(tdbValues);

			if (inputSeries == null || inputSeries.size() == 0)
			{
				return null;
			}

			//
			//  Now we should have the current input values as one series
			// ---------------------------------------------------
			series.putAll(inputSeries);
		}

		boolean enableExpectedSeries = true;

		if (passing == IFPass.OUT)
		{
			TDBEvaluationMode evaluationMode = TDBEvaluationMode.Unknown;

			//
			//  Get the evaluationMode by looking for the first entry
			// ---------------------------------------------------

			for (int i = 0; i < tdbValues.size(); i++)
			{
				// Null and Ignore entries are passed over, so the mode comes from the first entry
				// that will be plotted; if there is none it stays Unknown and no expected series
				// is built.
				TDBValue firstValue = tdbValues.get(i);

				if (firstValue != null && firstValue.getEvaluationMode() != TDBEvaluationMode.Ignore)
				{
					evaluationMode = firstValue.getEvaluationMode();
					break;
				}
			}

			// Each builder returns null when any plotted entry has a different mode, so a list
			// mixing modes gets no expected series at all.
			switch (evaluationMode)
			{
				case Range:
				{
					Map<SignalType, double[][]> rangeSeries = getRangeSeries(tdbValues);

					if (rangeSeries != null && rangeSeries.size() != 0)
					{
						series.putAll(rangeSeries);
					}
				}
				break;

				case Diff:
				{
					Map<SignalType, double[][]> diffSeries = getDiffSeries(tdbValues);

					if (diffSeries != null && diffSeries.size() != 0)
					{
						series.putAll(diffSeries);

						enableExpectedSeries = false;
					}
				}
				break;

				case Equal:
				{
					Map<SignalType, double[][]> expectedSeries = getExpectedSeries(tdbValues);

					if (expectedSeries != null && expectedSeries.size() != 0)
					{
						series.putAll(expectedSeries);
					}
				}
				break;

				default:
					break;
			}

			if (evaluated)
			{
				Map<SignalType, double[][]> resultSeries = getResultSeries(tdbValues);

				if (resultSeries == null || resultSeries.size() > 0)
				{
					series.putAll(resultSeries);
				}
			}
		}

		List<Signal> result = new ArrayList<Signal>(series.size());

		for (Map.Entry<SignalType, double[][]> entry : series.entrySet())
		{
			SignalType signalType = entry.getKey();

			Signal	signal	= new Signal(signalType);

			signal.setSeries(entry.getValue());

			// Only the Expected signal gets an explicit enabled flag: false after a non-empty Diff
			// result, true otherwise.
			if (signalType == SignalType.Expected)
			{
				signal.setEnabled(enableExpectedSeries);
			}

			result.add(signal);
		}

		return result;
	}

	private Map<SignalType, double[][]> getInputSeries(List<TDBValue> tdbValues)
	{
		Map<SignalType, double[][]> resultSeries = new HashMap<SignalType, double[][]>();

		//
		//  We need 2 dimension arrays
		//  [0] is the values
		//  [1] is the x-axis / indices
		// ---------------------------------------------------

		int numValues = tdbValues.size();

		double [][] inputSeries			= new double[2][];
		inputSeries[0]					= new double[numValues];
		inputSeries[1]					= new double[numValues];

		double lastInputValue 			= 0;
		int    numInput 				= 0;

		// Ignore rows get no point, so x can skip positions: rows Equal, Ignore, Equal give x
		// values 1 and 3.
		for (int i = 0; i < numValues; i++)
		{
			TDBValue tdbValue = tdbValues.get(i);

			if (tdbValue != null)
			{
				TDBEvaluationMode evaluationMode = tdbValue.getEvaluationMode();

				if (evaluationMode != TDBEvaluationMode.Ignore)
				{
					String input 		= tdbValue.getInputValue(null, null);

					Double inputValue 	= parseValueString(input);

					// An unparsable input repeats the previous point, or 0 before any point;
					// inputs "1", "x", "3" give y values 1, 1, 3.
					if (inputValue == null)
					{
						inputValue = lastInputValue;
					}

					lastInputValue = inputValue;

					inputSeries[0][numInput] = inputValue;
					inputSeries[1][numInput] = i+1;

					numInput++;
				}
			}
		}

		// Trimming to numInput keeps only filled slots; without it the unused slots would stay in
		// the series as (0, 0) pairs.
		inputSeries[0] = Arrays.copyOfRange(inputSeries[0], 0, numInput);
		inputSeries[1] = Arrays.copyOfRange(inputSeries[1], 0, numInput);

		resultSeries.put(SignalType.Input, inputSeries);

		return resultSeries;
	}

	private Map<SignalType, double[][]> getRangeSeries(List<TDBValue> tdbValues)
	{
		Map<SignalType, double[][]> resultSeries = new HashMap<SignalType, double[][]>();

		//
		//  We need the x-axis (index) and two valueSeries
		//  this is for the range (MIN, MAX)
		// ---------------------------------------------------

		int numValues = tdbValues.size();

		double[][] lowerSeries			= new double[2][];
		lowerSeries[0]					= new double[numValues];
		lowerSeries[1]					= new double[numValues];

		double[][] upperSeries			= new double[2][];
		upperSeries[0]					= new double[numValues];
		upperSeries[1]					= new double[numValues];

		int numExpected 				= 0;

		for (int i = 0; i < numValues; i++)
		{
			TDBValue tdbValue = tdbValues.get(i);

			if (tdbValue != null)
			{
				TDBEvaluationMode evaluationMode = tdbValue.getEvaluationMode();

				if (evaluationMode != TDBEvaluationMode.Ignore)
				{
					switch (evaluationMode)
					{
						case Range:
						{
							String value = tdbValue.getExpectedValue(null, null);

							// A range comes as "[lower:upper]", e.g. "[1:5]"; it is split at the
							// colon into its two bounds.
							int colon = value != null ? value.indexOf(':') : -1;
							// With the colon at index 2 of "[1:5]", the lower bound is
							// substring(1, 2) and the upper substring(3, 4), dropping the
							// brackets; without a colon both bounds are the whole string, giving
							// equal lower and upper.
							String lower = colon != -1 ? value.substring(1, colon).trim() : value;
							String upper = colon != -1 ? value.substring(colon + 1, value.length() - 1).trim() : value;

							// A row is plotted only when both bounds parse, which keeps the two
							// series aligned on the same x values.
							Double lowerValue = parseValueString(lower);

							if (lowerValue != null)
							{
								Double upperValue = parseValueString(upper);

								if (upperValue != null)
								{
									lowerSeries[0][numExpected] = lowerValue;
									lowerSeries[1][numExpected] = i+1;

									upperSeries[0][numExpected] = upperValue;
									upperSeries[1][numExpected] = i+1;

									numExpected++;
								}
							}
						}
						break;

						default:
							return null;
					}
				}
			}
		}

		lowerSeries[0] = Arrays.copyOfRange(lowerSeries[0], 0, numExpected);
		lowerSeries[1] = Arrays.copyOfRange(lowerSeries[1], 0, numExpected);

		upperSeries[0] = Arrays.copyOfRange(upperSeries[0], 0, numExpected);
		upperSeries[1] = Arrays.copyOfRange(upperSeries[1], 0, numExpected);

		resultSeries.put(SignalType.Lower, lowerSeries);
		resultSeries.put(SignalType.Upper, upperSeries);

		return resultSeries;
	}

	private Map<SignalType, double[][]> getDiffSeries(List<TDBValue> tdbValues)
	{
		Map<SignalType, double[][]> resultSeries = new HashMap<SignalType, double[][]>();

		//
		//  We need the x-axis (index) and three valueSeries
		//  this is for the diff (MIN, MAX, EXPECTED)
		// ---------------------------------------------------

		int numValues = tdbValues.size();

		double[][] lowerSeries			= new double[2][];
		lowerSeries[0]					= new double[numValues];
		lowerSeries[1]					= new double[numValues];

		double[][] upperSeries 			= new double[2][];
		upperSeries[0]					= new double[numValues];
		upperSeries[1]					= new double[numValues];

		double[][] expectedSeries 		= new double[2][];
		expectedSeries[0]				= new double[numValues];
		expectedSeries[1]				= new double[numValues];

		int numExpected 				= 0;

		for (int i = 0; i < numValues; i++)
		{
			TDBValue tdbValue = tdbValues.get(i);

			if (tdbValue != null)
			{
				TDBEvaluationMode evaluationMode = tdbValue.getEvaluationMode();

				if (evaluationMode != TDBEvaluationMode.Ignore)
				{
					switch (evaluationMode)
					{
						case Diff:
						{
							String diffValue = tdbValue.getExpectedValue(null, null);

							// The expected text is split at the plus-minus sign into value and
							// tolerance: "10 ± 5%" gives "10" and "5%", which getRangeFromDiff
							// turns into lower 9.5, upper 10.5 and expected 10.
							String[] values 		= diffValue.split("\u00B1");

							String expected 		= values[0].trim();
							String diff 			= values[1].trim();

							double[] range 			= getRangeFromDiff(expected, diff);

							if (range != null)
							{
								lowerSeries[0][numExpected] = range[0];
								lowerSeries[1][numExpected] = i+1;

								upperSeries[0][numExpected] = range[1];;
								upperSeries[1][numExpected] = i+1;

								expectedSeries[0][numExpected] = range[2];;
								expectedSeries[1][numExpected] = i+1;

								numExpected++;
							}
						}
						break;

						default:
							return null;
					}
				}
			}
		}

		lowerSeries[0] = Arrays.copyOfRange(lowerSeries[0], 0, numExpected);
		lowerSeries[1] = Arrays.copyOfRange(lowerSeries[1], 0, numExpected);

		upperSeries[0] = Arrays.copyOfRange(upperSeries[0], 0, numExpected);
		upperSeries[1] = Arrays.copyOfRange(upperSeries[1], 0, numExpected);

		expectedSeries[0] = Arrays.copyOfRange(expectedSeries[0], 0, numExpected);
		expectedSeries[1] = Arrays.copyOfRange(expectedSeries[1], 0, numExpected);

		resultSeries.put(SignalType.Lower, lowerSeries);
		resultSeries.put(SignalType.Upper, upperSeries);
		resultSeries.put(SignalType.Expected, expectedSeries);

		return resultSeries;
	}

	private Map<SignalType, double[][]> getExpectedSeries(List<TDBValue> tdbValues)
	{
		Map<SignalType, double[][]> resultSeries = new HashMap<SignalType, double[][]>();

		//
		//  We need the x-axis (index) and one valueSeries
		//  this is for the expected value at position x (in the index array)
		// ---------------------------------------------------

		int numValues = tdbValues.size();

		double[][] expectedSeries			= new double[2][];
		expectedSeries[0]					= new double[numValues];
		expectedSeries[1]					= new double[numValues];

		int numExpected 					= 0;

		for (int i = 0; i < numValues; i++)
		{
			TDBValue tdbValue = tdbValues.get(i);

			if (tdbValue != null)
			{
				TDBEvaluationMode evaluationMode = tdbValue.getEvaluationMode();

				if (evaluationMode != TDBEvaluationMode.Ignore)
				{
					switch (evaluationMode)
					{
						case Equal:
						{
							Double expectedValue = null;

							String expected = tdbValue.getExpectedValue(null, null);

							// Rows with a missing or unparsable expected value get no point,
							// leaving a gap in x.
							if (expected != null)
							{
								expectedValue = parseValueString(expected);
							}

							if (expectedValue != null)
							{
								expectedSeries[0][numExpected] = expectedValue;
								expectedSeries[1][numExpected] = i+1;

								numExpected++;
							}
						}
						break;

						default:
							return null;
					}
				}
			}
		}

		expectedSeries[0] = Arrays.copyOfRange(expectedSeries[0], 0, numExpected);
		expectedSeries[1] = Arrays.copyOfRange(expectedSeries[1], 0, numExpected);

		resultSeries.put(SignalType.Expected, expectedSeries);

		return resultSeries;
	}

	private Map<SignalType, double[][]> getResultSeries(List<TDBValue> tdbValues)
	{
		Map<SignalType, double[][]> resultSeries = new HashMap<SignalType, double[][]>();

		//
		//  We need the x-axis (index) and two valueSeries
		//  one for the actual value as a series, and one series for failed values
		// ---------------------------------------------------

		int numValues = tdbValues.size();

		double[][] actualSeries			= new double[2][];
		actualSeries[0]					= new double[numValues];
		actualSeries[1]					= new double[numValues];

		int numActual 					= 0;

		double[][] failedSeries 		= new double[2][];
		failedSeries[0]					= new double[numValues];
		failedSeries[1]					= new double[numValues];

		int numFailed 					= 0;

		for (int i = 0; i < numValues; i++)
		{
			TDBValue tdbValue = tdbValues.get(i);

			if (tdbValue != null)
			{
				TDBEvaluationMode evaluationMode = tdbValue.getEvaluationMode();

				if (evaluationMode != TDBEvaluationMode.Ignore)
				{
					//
					//  The result is always the actual value
					// ---------------------------------------------------

					String actual = tdbValue.getActualValue(null, null);

					// Actual values are plotted for every non-Ignore row regardless of mode;
					// Failed is the subset whose result is Failed, drawn at the same x and y.
					Result result = tdbValue.getResult();

					Double actualValue = parseValueString(actual);

					// A row whose actual value does not parse is left out of both series, even if
					// it failed.
					if (actualValue != null)
					{
						//
						//  To the result series, we also add failed values
						// 	to a new series related to the index
						// ---------------------------------------------------

						actualSeries[0][numActual] = actualValue;
						actualSeries[1][numActual] = i+1;

						numActual++;

						if (result == Result.Failed)
						{
							failedSeries[0][numFailed] = actualValue;
							failedSeries[1][numFailed] = i+1;

							numFailed++;
						}
					}
				}
			}
		}

		actualSeries[0] = Arrays.copyOfRange(actualSeries[0], 0, numActual);
		actualSeries[1] = Arrays.copyOfRange(actualSeries[1], 0, numActual);

		failedSeries[0] = Arrays.copyOfRange(failedSeries[0], 0, numFailed);
		failedSeries[1] = Arrays.copyOfRange(failedSeries[1], 0, numFailed);

		resultSeries.put(SignalType.Actual, actualSeries);
		resultSeries.put(SignalType.Failed, failedSeries);

		return resultSeries;
	}

	/**
	 * Reads hexadecimal after "0x" and binary after "0b" as a signed long widened to double, and
	 * decimal otherwise: "0x1F" gives 31.0, "0b101" gives 5.0, "2.5" gives 2.5. Null input and any
	 * parse failure, including hex or binary too large for a long, return null.
	 */
	private Double parseValueString(String value)
	{
		try
		{
			if (value == null)
			{
				return null;
			}

			Double result 		= null;

			if ( value.startsWith("0x"))
			{
				value = value.substring(2, value.length());

				result = (double) Long.parseLong(value, 16);
			}
			else if (value.startsWith("0b"))
			{
				value = value.substring(2, value.length());

				result = (double) Long.parseLong(value, 2);
			}
			else
			{
				result = Double.parseDouble(value);
			}

			return result;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Returns lower, upper and expected in that order, or null if either number does not parse; a
	 * leading sign limits the tolerance to one side.
	 */
	private double[] getRangeFromDiff(String expected, String diff)
	{
		diff = diff.trim();

		boolean upper 	= false;
		boolean lower 	= false;

		boolean percent = false;

		//
		//  Scan in percent tag
		// ---------------------------------------------------
		if (diff.endsWith("%"))
		{
			// The percent sign is removed before the sign check, so "+5%" becomes an upper-only
			// tolerance of 5 percent.
			diff = diff.substring(0, diff.length() - 1);

			percent = true;
		}

		//
		//  Check if it's a positive or negative diff
		// ---------------------------------------------------

		if (diff.startsWith("+"))
		{
			// A leading "+" widens only upward: expected 10 with "+2" gives lower 10, upper 12;
			// "-2" gives 8 and 10; "2" gives 8 and 12.
			diff 	= diff.substring(1, diff.length() - 0);
			upper 	= true;
		}
		else if (diff.startsWith("-"))
		{
			diff 	= diff.substring(1, diff.length() - 0);
			lower 	= true;
		}
		else
		{
			upper 	= true;
			lower 	= true;
		}

		Double diffValue = parseValueString(diff);

		if (diffValue == null)
		{
			return null;
		}

		Double expectedValue = parseValueString(expected);

		if (expectedValue == null)
		{
			return null;
		}

		double[] result = new double[3];

		if (lower)
		{
			if (percent)
			{
				// A percent tolerance scales the expected value: expected 50 with "10%" gives
				// lower 45 and upper 55.
				result[0] = expectedValue * ( 1 - (diffValue / 100));
			}
			else
			{
				result[0] = expectedValue - diffValue;
			}
		}
		else
		{
			result[0] = expectedValue;
		}

		if (upper)
		{
			if (percent)
			{
				result[1] = expectedValue * ( 1 + (diffValue / 100));
			}
			else
			{
				result[1] = expectedValue + diffValue;
			}
		}
		else
		{
			result[1] = expectedValue;
		}

		result[2] = expectedValue;

		return result;
	}
}
