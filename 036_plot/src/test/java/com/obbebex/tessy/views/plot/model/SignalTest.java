package com.obbebex.tessy.views.plot.model;

import static org.junit.Assert.assertArrayEquals;

import com.obbebex.tessy.idb.api.plots.SignalType;

import org.junit.Test;

/**
 * A signal as the plot parser makes it: row 0 the values, row 1 the test step numbers the chart
 * draws them over.
 */
public class SignalTest {

	@Test
	public void thePointsBetweenTwoStepNumbersAreThoseInThatRange() {
		Signal signal = new Signal(SignalType.Actual);
		signal.setSeries(new double[][] { { 10, 20, 30 }, { 1, 2, 3 } });

		double[][] points = signal.getSeries(2.0, 5.0);
		assertArrayEquals(new double[] { 20, 30 }, points[0], 0);
		assertArrayEquals(new double[] { 2, 3 }, points[1], 0);

		// no step lies between 1.5 and 1.8
		assertArrayEquals(new double[0], signal.getSeries(1.5, 1.8)[1], 0);
	}
}
