package com.obbebex.tessy.sdg;

import com.zalnezo.tpt.testdata.viewer.Axis;
import com.zalnezo.tpt.testdata.viewer.AxisModel;

/**
 * This class could be used as axis when you need 
 * integer values to be shown with an axis.
 * This could be useful if you create viewers showing 
 * test steps only. 
 */
public class IntegerAxis extends Axis {
	/**
	 * Constructs a new {@link IntegerAxis} with the given
	 * standards.
	 * @see Axis#Axis(AxisModel, com.zalnezo.tpt.testdata.viewer.Axis.Orientation, int)
	 */
	public IntegerAxis(AxisModel model, Orientation orientation, int size) {
		super(model, orientation, size);
	}

	@Override
	protected void updateTickIterator() {
		// Rebuilt from the current axis interval and pixel range, so integer ticks follow every
		// zoom or resize.
		ticks = new IntegerTickIterator(getModel().getInterval().getFrom(), getModel().getInterval().getTo(), pixelFrom, pixelTo, pMinDist);
	}
	
	/**
	 * This TickIterator should be used as iterator with an 
	 * {@link IntegerAxis}.
	 */
	public static class IntegerTickIterator extends TickIterator {
		public IntegerTickIterator(double from, double to, int pixelFrom,
				int pixelTo, int minPixelTick) {
			super(from, to, pixelFrom, pixelTo, minPixelTick);
		}
		
		/**
		 * Formats logical double values as integers.
		 * 
		 * @param	logicalValue
		 * 			The logical value.
		 * 
		 * @return	The formatted logical value as a string.
		 */
		public String format(final double logicalValue) {
			// Rounds half up: 2.5 gives "3", -2.5 gives "-2".
			return Long.toString(Math.round(logicalValue));
		}
		
		@Override
		protected void compute(int pixelSize) {
			super.compute(pixelSize);
			boolean recalculate = false;
			//Values should represent integer steps...
			if (minorValueTick < 1) {
				minorValueTick = 1;
				recalculate = true;
			}
			if (majorValueTick < 1) {
				majorValueTick = 1;
				recalculate = true;
			}
			if (majorValueTick != Math.round(majorValueTick)) {
				majorValueTick = Math.round(majorValueTick); //value >= 1
				recalculate = true;
			}			
			if (recalculate) {
				// The derived values must follow the new spacing. With major 3 and minor 1 there
				// are 3 minor steps per major tick.
				minorTickCount = (int)Math.round(majorValueTick / minorValueTick);
				majorOffset = (int)Math.rint((Math.ceil(logicalFrom / majorValueTick) * majorValueTick - lFirst) / minorValueTick);
			}
		}
	}
}
