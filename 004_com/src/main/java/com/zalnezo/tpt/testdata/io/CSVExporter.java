package com.zalnezo.tpt.testdata.io;

import com.zalnezo.tpt.testdata.Chunk;
import com.zalnezo.tpt.testdata.TimedVariable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Test data exporter for CSV files.
 * 
 */
public class CSVExporter extends Exporter {

	/** The supported extensions of the CSV format. */
	private static final String[] SUPPORTED_EXTENSIONS =
			new String[] { ".csv" };

	/**
	 * Euclid's algorithm for the greatest common divisor, e.g. (20, 30) gives 10; getGGT(x, 0)
	 * returns x.
	 */
	public static long getGGT(long x, long y) {
		long t;
		while (y != 0) {
			t = x % y;
			x = y;
			y = t;
		}
		return x;
	}

	/**
	 * Returns the name of CSV format.
	 * 
	 * @return The name of the supported data format.
	 */
	@Override
	public String getName() {
		return "CSV";
	}

	/**
	 * Returns a short description of the CSV file format.
	 * 
	 * @return The description of the supported data format.
	 */
	@Override
	public String getDescription() {
		return "CSV (Comma Separated Value) format";
	}

	/**
	 * Returns a string array containing the supported file extensions.
	 * 
	 * @return The string array containing a file extensions.
	 */
	@Override
	public String[] getSupportedExtensions() {
		return SUPPORTED_EXTENSIONS;
	}

	/**
	 * Write the data to the given file in CSV format. Therefor it guesses the
	 * needed information [start time, end time, step size] with the
	 * availability of data.
	 * 
	 * @param vars the data which should be exported to the given file.
	 * @param file The export file.
	 * @throws IOException in case of an I/O problem.
	 */
	@Override
	public void exportData(List<TimedVariable> vars, File file)
			throws IOException {
		FileWriter fw = null;
		try {
			fw = new FileWriter(file);
			BufferedWriter w = new BufferedWriter(fw);

			long stepsize = -1;
			long starttime = -1;
			long endtime = -1;
			int i = 0;
			for (TimedVariable tv : vars) {
				for (Chunk chunk : tv.getChunks()) {
					final long ss;

					if (chunk instanceof Chunk.Regular) {
						ss = ((Chunk.Regular) chunk).getStepSize();
					} else {
						ss = ((Chunk.Irregular) chunk).getSuggestedStepSize();
					}

					// The counter i advances per chunk, so only the first chunk sets the step size
					// and bounds; every later one combines with them.
					if (i > 0) {
						// The common divisor of all step sizes makes a grid that hits every
						// chunk's samples.
						stepsize = getGGT(stepsize, ss);
					} else {
						stepsize = ss;
					}
					if ((i == 0) || (starttime > chunk.getStartTime())) {
						starttime = chunk.getStartTime();
					}
					if ((i == 0) || (endtime < chunk.getEndTime())) {
						endtime = chunk.getEndTime();
					}
					i++;
				}
			}

			w.write("_time_");
			for (TimedVariable v : vars) {
				w.write('\t');
				w.write(v.getName());
			}
			w.newLine();
			// With no chunks the bounds stay -1 and no data rows are written; a step size of 0
			// would loop forever.
			for (long t = starttime; t < endtime; t += stepsize) {
				// Times are written in seconds, so the stored times are taken to be microseconds,
				// e.g. 1500000 prints as 1.5.
				w.write(Double.toString(t / 1E06));
				for (TimedVariable v : vars) {
					w.write('\t');

					double val;
					try {
						val = v.getAsDouble(t);
					} catch (IndexOutOfBoundsException e) {
						val = 0.0d;
					}
					w.write(Double.toString(val));
				}
				w.newLine();
			}
			w.flush();
		} finally {
			if (fw != null) {
				fw.close();
			}
		}
	}

}
