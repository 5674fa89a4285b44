/*
 * Serializes TDB values into a temporary file, reads them back through TDBFactory, hands the list
 * to TDBValueParser for an input or output pass and checks the signals it returns, indexed by
 * their type. In each series row 0 holds the values and row 1 the one-based test step numbers they
 * belong to. The cases cover a skipped ignored step, hexadecimal input, percent and absolute
 * tolerances, ranges and an ignored first step.
 */
package com.obbebex.tessy.views.plot.helper.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.plots.SignalType;
import com.obbebex.tessy.model.ModelPlatform;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.views.plot.model.Signal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plot values of a variable come as a file of serialized TDB values, one per test step
 * (written by the TDB for each plot parameter and direction); the parser turns them into the
 * signals the chart draws over the test step numbers. Its rules for ignored steps, hexadecimal
 * input and tolerances.
 */
public class TDBValueParserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The TDB factory works with the program's services (the event service). */
	@BeforeClass
	public static void startPlatform() throws Exception {
		// Started once for the class, in a new temporary directory, before any test calls
		// TDBFactory.
		ModelPlatform.start(Files.createTempDirectory("plot").toFile(), "plot");
	}

	private static TDBValue input(String value) {
		// An input value is an expected value with Equal mode and no expected text, whose input is
		// then set.
		TDBValue result = TDBFactory.createExpectedValue(null, TDBEvaluationMode.Equal, null);
		result.setInputValue(value);
		return result;
	}

	private static TDBValue expected(TDBEvaluationMode mode, String value) {
		return TDBFactory.createExpectedValue(null, mode, value);
	}

	private List<TDBValue> writeAndRead(String name, TDBValue... values) throws Exception {
		File file = folder.newFile(name + ".plot");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			for (TDBValue value : values) {
				out.writeObject(value);
			}
		}
		// Read only after the try block has closed the stream, so every written object is flushed
		// to the file.
		return TDBFactory.createTDBValueList(file);
	}

	/**
	 * If two signals share a type, the later one replaces the earlier in the map.
	 */
	private static Map<SignalType, Signal> byType(List<Signal> signals) {
		Map<SignalType, Signal> result = new HashMap<SignalType, Signal>();
		for (Signal signal : signals) {
			result.put(signal.getType(), signal);
		}
		return result;
	}

	@Test
	public void ignoredStepLeavesAGapAndHexInputIsRead() throws Exception {
		TDBValue ignored = expected(TDBEvaluationMode.Ignore, TDBValue.IGNORE_VALUE);
		ignored.setInputValue("7");
		// Step 3 is ignored, so the input series keeps steps 1, 2 and 4, and the text 0x10 is read
		// as hexadecimal, giving 16.
		List<TDBValue> values = writeAndRead("a_IN", input("1"), input("0x10"), ignored, input("3"));

		Map<SignalType, Signal> in = byType(new TDBValueParser(values, IFPass.IN, false).getSignals());

		// An input pass yields just the Input signal.
		assertEquals(1, in.size());
		double[][] series = in.get(SignalType.Input).getSeries();
		assertArrayEquals(new double[] { 1, 16, 3 }, series[0], 0);
		assertArrayEquals(new double[] { 1, 2, 4 }, series[1], 0);
	}

	@Test
	public void toleranceGivesLowerAndUpperBoundsAndHidesTheExpectedCurve() throws Exception {
		List<TDBValue> values = writeAndRead("c_OUT", expected(TDBEvaluationMode.Diff, "200 \u00b1 10%"),
				expected(TDBEvaluationMode.Diff, "50 \u00b1 -3"));

		Map<SignalType, Signal> out = byType(new TDBValueParser(values, IFPass.OUT, false).getSignals());

		// 200 ± 10% gives 180 to 220, and 50 ± -3 gives 47 to 50, so the negative tolerance moves
		// only the lower bound.
		assertArrayEquals(new double[] { 180, 47 }, out.get(SignalType.Lower).getSeries()[0], 1e-9);
		assertArrayEquals(new double[] { 220, 50 }, out.get(SignalType.Upper).getSeries()[0], 1e-9);
		assertArrayEquals(new double[] { 200, 50 }, out.get(SignalType.Expected).getSeries()[0], 1e-9);
		// The expected curve still carries 200 and 50 but is turned off in the chart.
		assertFalse(out.get(SignalType.Expected).isEnabled());
	}

	@Test
	public void aRangeGivesItsMinimumAsLowerAndItsMaximumAsUpperBound() throws Exception {
		List<TDBValue> values = writeAndRead("r_OUT", expected(TDBEvaluationMode.Range, "1:5"),
				expected(TDBEvaluationMode.Range, "-3:0x10"));

		Map<SignalType, Signal> out = byType(new TDBValueParser(values, IFPass.OUT, false).getSignals());

		// The range 1:5 gives bounds 1 and 5, and -3:0x10 gives -3 and 16, with a hexadecimal
		// upper end.
		assertArrayEquals(new double[] { 1, -3 }, out.get(SignalType.Lower).getSeries()[0], 0);
		assertArrayEquals(new double[] { 5, 16 }, out.get(SignalType.Upper).getSeries()[0], 0);
		assertArrayEquals(new double[] { 1, 2 }, out.get(SignalType.Upper).getSeries()[1], 0);
	}

	@Test
	public void anIgnoredFirstStepStillShowsTheExpectedCurveOfTheLaterSteps() throws Exception {
		List<TDBValue> values = writeAndRead("d_OUT", expected(TDBEvaluationMode.Ignore, TDBValue.IGNORE_VALUE),
				expected(TDBEvaluationMode.Equal, "5"), expected(TDBEvaluationMode.Equal, "7"));

		Map<SignalType, Signal> out = byType(new TDBValueParser(values, IFPass.OUT, false).getSignals());

		// The ignored first step is left out, and the Equal values 5 and 7 of the later steps
		// still form the expected curve.
		assertArrayEquals(new double[] { 5, 7 }, out.get(SignalType.Expected).getSeries()[0], 0);
	}
}
