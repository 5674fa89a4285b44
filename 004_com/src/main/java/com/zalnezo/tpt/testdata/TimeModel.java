/*
 * Models the time axis of a chunk's sample points, either as an ascending list of stored times
 * (Irregular) or as a start time, step size and sample count (Regular). Lookups use
 * asSamplePointIndex, which gives the index of an existing sample or the negative value
 * -(insertion point + 1). addOrSetSamplePointAt depends on that encoding to decide whether to
 * overwrite, insert or append. The two models differ in how far they accept new times and in what
 * getEndTime means.
 */
package com.zalnezo.tpt.testdata;

import com.zalnezo.tpt.base.typesandconsts.Time;

import org.apache.commons.collections.primitives.ArrayLongList;
import org.apache.commons.collections.primitives.LongList;

/**
 * Internal helper for chunk implementations. A model for the time information
 * of sample points. Abstracts from regular and irregular chunks.
 */
interface TimeModel {

	/**
	 * Irregular empties its list; Regular goes back to start 0, step 1 and no samples.
	 */
	void reset();

	long getStartTime();

	long getEndTime();

	long getSuggestedStepSize();

	int getSamplePointSize();

	/**
	 * Returns the sample's index if the time is present, otherwise -(insertion point + 1), so -1
	 * means "before the first sample".
	 */
	int asSamplePointIndex(long time);

	/**
	 * @param time the time of the sample point
	 * @return the sample point index as returned by
	 *         {@link #asSamplePointIndex(long)} before the sample point was
	 *         added or set
	 * @throws IllegalArgumentException in regular time models, if the time is
	 *             not in sync with the sampling rate.
	 */
	int addOrSetSamplePointAt(long time) throws IllegalArgumentException;

	void removeAtIndex(int index) throws IndexOutOfBoundsException;

	long asTime(int index) throws IndexOutOfBoundsException;

	TimeModel clone();

	/**
	 * Time model which stores the time of every sample point.
	 */
	public static class Irregular implements TimeModel {

		/**
		 * Stays ascending and free of duplicates, because addOrSetSamplePointAt overwrites an
		 * exact match and otherwise inserts at the position asSamplePointIndex reports.
		 */
		protected LongList times = new ArrayLongList();

		Irregular() {
			/* empty */
		}

		public void reset() {
			this.times.clear();
		}

		public final long getStartTime() {
			return this.times.isEmpty() ? 0 : this.times.get(0);
		}

		public final long getEndTime() {
			if (this.times.isEmpty()) {
				return 0;
			}
			return this.times.get(this.times.size() - 1);
		}

		/**
		 * With fewer than two samples there are no distances, so 1 is returned instead.
		 */
		public final long getSuggestedStepSize() {
			if (this.times.size() <= 1) {
				return 1; // avoid div by 0
			} else {
				// Long.MIN_VALUE marks "nothing seen yet" for both the previous time and the
				// result, so the first distance seeds res and each later one is combined with
				// ChunkImpl.getGGT.
				long res = Long.MIN_VALUE;
				long recentT = Long.MIN_VALUE;
				for (int i = 0; i < this.times.size(); i++) {
					final long t = this.times.get(i);
					if (recentT != Long.MIN_VALUE) {
						final long distance = t - recentT;
						res = (res == Long.MIN_VALUE) ? distance
								: ChunkImpl.getGGT(res, distance);
					}
					recentT = t;
				}
				return res;
			}
		}

		@Override
		public int getSamplePointSize() {
			return this.times.size();
		}

		public final int asSamplePointIndex(long time) {
			// A time after the last sample is answered without scanning, which keeps appends
			// cheap.
			if ((this.times.size() > 0)
					&& (this.times.get(this.times.size() - 1) < time)) {
				return -(this.times.size() + 1);
			}

			for (int j = 0; j < this.times.size(); j++) {
				final long item = this.times.get(j);
				if (item == time) {
					return j;
				} else if (item > time) {
					return -(j + 1);
				}
				// continue
			}
			// Reached only for an empty list, meaning "insert at 0".
			return -1;
		}

		@Override
		public int addOrSetSamplePointAt(long time) {
			final int index = this.asSamplePointIndex(time);
			if (index >= 0) {
				this.times.set(index, time);
			} else {
				// Turns the encoded result back into a position, e.g. index -3 inserts at 2.
				this.times.add(-index - 1, time);
			}
			return index;
		}

		@Override
		public void removeAtIndex(int index) throws IndexOutOfBoundsException {
			if ((index < 0) || (index >= this.times.size())) {
				throw new IndexOutOfBoundsException(
						"Index " + index + " is out of bounds for " + this
								+ " with " + this.getSamplePointSize()
								+ " samples");
			}
			this.times.removeElementAt(index);
		}

		public final long asTime(int index) throws IndexOutOfBoundsException {
			if ((index < 0) || (index >= this.times.size())) {
				throw new IndexOutOfBoundsException(
						"Index " + index + " is out of bounds for " + this
								+ " with " + this.getSamplePointSize()
								+ " samples");
			}
			return this.times.get(index);
		}

		/**
		 * @return the clone
		 */
		@Override
		public TimeModel clone() {
			TimeModel.Irregular res = new TimeModel.Irregular();
			// Copies the list so that the clone and the original can change independently.
			res.times = new ArrayLongList(this.times);
			return res;
		}

	}

	/**
	 * Time model with a start time, a fixed step size and a number of sample
	 * points.
	 */
	public static class Regular implements TimeModel {

		/**
		 * Together these define every sample time as starttime + i * stepsize for 0 <= i <
		 * samplePointSize.
		 */
		protected long starttime;
		protected long stepsize;

		protected int samplePointSize;

		Regular() {
			this.reset();
		}

		@Override
		public void reset() {
			this.starttime = 0;
			this.stepsize = 1;
			this.samplePointSize = 0;
		}

		@Override
		public final long getStartTime() {
			return this.starttime;
		}

		public void setStartTime(long starttime) {
			this.starttime = starttime;
		}

		@Override
		public final long getEndTime() {
			// One step past the last sample: start 100, step 10 and 3 samples give 130, although
			// the last sample is at 120.
			return this.starttime + (this.stepsize * this.samplePointSize);
		}

		@Override
		public final long getSuggestedStepSize() {
			return this.stepsize;
		}

		public void setStepSize(long stepsize) {
			this.stepsize = stepsize;
		}

		@Override
		public final int asSamplePointIndex(long time) {
			final long endtime = this.getEndTime();
			if (time < this.getStartTime()) {
				return -1;
			} else if (time >= endtime) {
				return -(this.samplePointSize + 1);
			}

			// With start 100 and step 10, time 120 gives index 2, while time 125 gives index 2
			// with offset 5 and so returns -4, insertion point 3.
			final int index = (int) ((time - this.starttime) / this.stepsize);
			final int offset = (int) ((time - this.starttime) % this.stepsize);
			if (offset != 0) {
				return -(index + 2);
			}
			return index;
		}

		@Override
		public int getSamplePointSize() {
			return this.samplePointSize;
		}

		@Override
		public int addOrSetSamplePointAt(long time)
				throws IllegalArgumentException {
			int index = this.asSamplePointIndex(time);
			if (index < 0) {
				// Only the time one step past the last sample extends the model. For an empty
				// model that is the start time itself, because its end time equals its start time.
				if (time == this.getEndTime()) {
					this.samplePointSize++;
				} else {
					throw new IllegalArgumentException("t="
							+ Time.timeToString(time)
							+ " not in sync with sampling rate "
							+ this.stepsize + " in "
							+ Time.intervalToString(
									this.getStartTime(), this.getEndTime()));
				}
			}

			return index;
		}

		@Override
		public void removeAtIndex(int index) throws IndexOutOfBoundsException {
			if ((index < 0) || (index >= this.getSamplePointSize())) {
				throw new IndexOutOfBoundsException(
						"Index " + index + " is out of bounds for " + this
								+ " with " + this.getSamplePointSize()
								+ " samples");
			}

			this.samplePointSize--;
		}

		@Override
		public final long asTime(int index) throws IndexOutOfBoundsException {
			if ((index < 0) || (index >= this.getSamplePointSize())) {
				throw new IndexOutOfBoundsException(
						"Index " + index + " is out of bounds for " + this
								+ " with " + this.getSamplePointSize()
								+ " samples");
			}

			// The int index is widened to long before the multiplication, so large products don't
			// overflow int.
			return this.starttime + (index * this.stepsize);
		}

		/**
		 * @return the clone
		 */
		@Override
		public TimeModel clone() {
			TimeModel.Regular res = new TimeModel.Regular();
			res.starttime = this.starttime;
			res.stepsize = this.stepsize;
			res.samplePointSize = this.samplePointSize;
			return res;
		}

	}

}
