package com.zalnezo.tpt.testdata.io;

import com.zalnezo.tpt.base.typesandconsts.BaseType;
import com.zalnezo.tpt.base.typesandconsts.Time;
import com.zalnezo.tpt.testdata.Chunk;
import com.zalnezo.tpt.testdata.ChunkFactory;
import com.zalnezo.tpt.testdata.SamplePointIterator;
import com.zalnezo.tpt.testdata.TimedVariable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Test data importer for CSV files. The first row, of the CSV file contains the
 * variable names. The first column must contain the time stamp values for the
 * samples. The remaining columns contain sample values (IDOUBLE type) for a
 * variable, which name is found at the same position in the first line.
 */
public class CSVImporter extends Importer {
	/**
	 * This is the key which is used to store the user specified jitter
	 * tolerance in nano seconds.
	 */
	public final static String JITTER_TOLERANCE_NANOS_KEY =
			"time.deviation.tolerance";

	/** The supported extensions of the CSV format. */
	private static final String[] SUPPORTED_EXTENSIONS =
			new String[] { ".csv", ".trec" };

	/**
	 * Returns the name of the CSV format.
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
	 * Returns all supported file extensions of the CSV format as string array.
	 * 
	 * @return The string array containing the supported file extensions.
	 */
	@Override
	public String[] getSupportedExtensions() {
		return SUPPORTED_EXTENSIONS;
	}

	/**
	 * Opens a new session for the given data file.
	 * 
	 * @param fileToImport The file containing the test data in CSV format.
	 * @param params Used to configure the import operation.
	 * @return An importer session for the given CSV file.
	 * @throws IOException if the given does not exist or in case of I/O
	 *             problems.
	 */
	@Override
	public Importer.Session openImporterSession(File fileToImport,
			Properties params, boolean interactive) throws IOException {
		return new CSVSession(fileToImport, params, interactive);
	}

	/**
	 * A {@link com.zalnezo.tpt.testdata.io.Importer.Session} to import CSV
	 * files.
	 * 
	 */
	private static final class CSVSession
			extends Importer.DefaultEagerSession {

		/**
		 * Creates a session which imports the test data from the given CSV
		 * file.
		 * 
		 * @param file The file to import.
		 * @param params Some parameters for the import operation.
		 * @param interactive Indicates if the import operation is interactive
		 *            or not.
		 * @throws IOException Thrown if the data couldn't read correctly.
		 */
		public CSVSession(File file, Properties params, boolean interactive)
				throws IOException {
			super(file, params, interactive);
		}

		@Override
		public void load() throws IOException {
			FileReader fr = null;
			try {
				fr = new FileReader(this.getFile());
				BufferedReader r = new BufferedReader(fr);
				this.load(r);
			} finally {
				if (fr != null) {
					fr.close();
				}
			}
		}

		/**
		 * Creates a List of {@link TimedVariable} which are read out of the
		 * given {@link BufferedReader}. Following restrictions apply The first
		 * line must contain declarations each separated by comma, semicolon or
		 * whitespace. The first declaration is ignored The remaining lines are
		 * of the format ' <timestamp>, <value>, <value>, <value>, ...' where
		 * each value represents a sample. If a value has an invalid format an
		 * IOException will be thrown.
		 * 
		 * @param br a BufferedReader ready to read.
		 * @throws IOException If any I/O problems occur.
		 */
		private void load(BufferedReader br) throws IOException {
			String[] firstLine = this.readLine(br);

			// The first header token names the time column, so n tokens yield n-1 variables; an
			// empty file makes firstLine null and this line throws.
			TimedVariable[] variables = new TimedVariable[firstLine.length - 1];

			for (int index = 0; index < variables.length; index++) {
				// the initial chunk has to be IDOUBLE
				// since we initially have to create a chunk to start with
				// which could grow unlimited
				// (all later created chunks may be irregular or regular too
				// this is checked later)
				String varname = firstLine[index + 1];
				TimedVariable variable =
						new TimedVariable(varname, BaseType.DOUBLE);
				variable.addChunk(ChunkFactory.createIDOUBLE());
				variables[index] = variable;
			}

			int row = 2;
			for (String[] values = this.readLine(br); values != null; values =
					this.readLine(br)) {
				// Extra columns beyond the header are accepted and ignored; fewer are rejected.
				this.checkColumnCount(values.length, firstLine.length, row);
				long time = this.parseTimeAsLong(values[0], row, 0);

				for (int index = 0; index < variables.length; index++) {
					double value =
							this.parseValueAsDouble(values[index + 1], row,
									index);
					TimedVariable variable = variables[index];
					@SuppressWarnings("unchecked")
					Chunk.IDOUBLE chunk =
							(Chunk.IDOUBLE) variable.getChunks().get(0);
					// Each row is appended to the single initial chunk, so rows are expected in
					// ascending time order.
					chunk.add(time, value);
				}
				row++;
			}

			this.createRegularChunksFromAppropriateIrregularChunks(variables);

			this.setTimedVariables(Arrays.asList(variables));

		}

		/**
		 * This method takes care to generate regular chunks from appropriate
		 * irregular chunks of all variables which are delivered. Chunks which
		 * are created are added to the delivered variables. This method is only
		 * relevant for Importers which can read files which are defined like CSV
		 * files. For example Trace files of the TRecorder do have such
		 * signatures except the header file and the data is often irregular by a
		 * very small value like 1ns (1/1.000.000.000) but regarding all variable
		 * values over time they should write them regular from another user
		 * perspective.
		 * 
		 * @param variables for each variable inside this methods possible
		 *            irregular chunks are replaced by regular ones.
		 * @throws IOException may thrown by methods intern.
		 */
		private void createRegularChunksFromAppropriateIrregularChunks(
				TimedVariable[] variables) throws IOException {
			// The regularity check runs once, on the first chunk of the first variable, and its
			// result is applied to every chunk of every variable.
			boolean checkDone = false;
			boolean convertChunks = false;
			// retrieve default tolerance
			long tolerance = this.retrieveTimeDeviationTolerance();
			// having the tolerance it go the variables
			for (TimedVariable variable : variables) {
				// copy chunks to new chunk list
				List<Chunk> chunks = new ArrayList<Chunk>();
				chunks.addAll(variable.getChunks());
				boolean chunksChanged = false;
				for (int index = 0; index < chunks.size(); index++) {
					// check chunk
					Chunk chunk = chunks.get(index);
					// first chunk decides if all others are changed too
					if (!checkDone) {
						convertChunks =
								checkIsRegularChunk(chunk, tolerance);
						// now anyway all of them have to be changed if this is
						// done
						checkDone = true;
					}
					// if changed of need replace the old chunk by the new one
					if (convertChunks) {
						// create the new chunk out of the older
						Chunk.Regular rchunk =
								this.createForcedRegularChunk(chunk);
						// Replacing at the same index keeps the chunk order of the variable.
						chunks.remove(index);
						chunks.add(index, rchunk);
						chunksChanged = true;
					}
				}
				if (chunksChanged) {
					// The variable is rebuilt only when something changed, avoiding needless chunk
					// churn.
					variable.removeAllChunks();
					variable.addChunks(chunks);
				}
			}
		}

		/**
		 * Returns the tolerance which is used to handle jitter during the
		 * detection of appropriate regular chunks looking at the user
		 * properties.
		 * 
		 * @return a proper time deviation tolerance from the user properties.
		 * @throws IOException print error message if tolerance value is
		 *             invalid.
		 */
		private long retrieveTimeDeviationTolerance() throws IOException {
			long tolerance = 0;
			Properties params = this.getParams();
			if (params == null) {
				// Without parameters the tolerance is 5, but with parameters lacking the key it is
				// 50.
				tolerance = 5;
			} else {
				String toleranceString =
						params.getProperty(JITTER_TOLERANCE_NANOS_KEY, "50");
				try {
					tolerance = Long.parseLong(toleranceString);
				} catch (Exception e) {
					// make sure parsed value is valid
					throw new IOException(
							"Given jitter tolerance is not a valid integer.");
				}
			}
			return tolerance;
		}

		private void checkColumnCount(int actual, int exptected, int row)
				throws IOException {
			if (actual < exptected) {
				throw new IOException("Line " + row + " does not contain "
						+ exptected + " columns");
			}
		}

		/**
		 * Checks whether the values of this chunk are recorded regularly, i.e.
		 * whether consecutive step sizes differ by at most the given tolerance.
		 * 
		 * @param chunk any chunk with normal regular or even irregular chunks
		 *            will be interpreted.
		 * @param tolerance the maximum allowed difference between two
		 *            consecutive step sizes.
		 * @return return true if the step size of this chunk stays regular in
		 *         the bounds of the chunk.
		 */
		public static boolean checkIsRegularChunk(Chunk chunk, long tolerance) {
			// Step sizes are compared pairwise, so the check starts at the third sample; chunks
			// with 0 to 2 samples always count as regular.
			long prevTime = 0;
			long currTime = 0;
			long currStepSize = 0;
			long prevStepSize = 0;
			int index = 0;
			SamplePointIterator spi = chunk.iterator();
			while (spi.next()) {
				// read value
				currTime = spi.getTime();
				// first value could not be interpret
				if (index > 0) {
					currStepSize = currTime - prevTime;
					// second value could not be interpret
					// because there is no original step size
					if (index > 1) {
						long diffStepSize =
								Math.abs(currStepSize - prevStepSize);
						// Drift can accumulate: gaps 10, 14, 18 pass with tolerance 5 although the
						// first and last differ by 8.
						if (diffStepSize > tolerance) {
							return false;
						}
					}
				}
				prevTime = currTime;
				prevStepSize = currStepSize;
				index++;
			}
			return true;
		}

		/**
		 * Creates a regular chunk containing all values of the given chunk,
		 * regardless of whether its sample times are regular.
		 * 
		 * @param chunk we take them to get the values of that chunk.
		 * @return a new regular chunk which represents the given one.
		 */
		private Chunk.Regular createForcedRegularChunk(Chunk chunk) {
			Chunk.Regular result =
					ChunkFactory.createRegular(chunk.getDataType());
			// let's get all the values and throwing them to a regular chunk
			long prevTime = 0;
			long currTime = 0;
			long currStepSize = 0;
			long startTime = 0;
			int index = 0;
			long minStepSize = 0;
			SamplePointIterator spi = chunk.iterator();
			while (spi.next()) {
				// take the time at the current index location
				currTime = spi.getTime();
				// for the first iteration we not can calculate step size
				if (index == 0) {
					// so we have to say that the first time is this one
					startTime = currTime;
				} else {
					// Samples are placed on the grid by position only, so their original times are
					// discarded.
					currStepSize = currTime - prevTime;
					// prepare intial step size the next time
					if (index == 1) {
						minStepSize = currStepSize;
					} else {
						// prefer a different step size only if it has more
						// trailing zeros than the current one
						if (currStepSize != minStepSize) {
							// check which one has more zeros
							if (this.trailingZeros(currStepSize) > this
									.trailingZeros(minStepSize)) {
								// e.g. 1e9 is preferred over 1e8 cause 1e9
								// has more trailing zeros than 1e8
								minStepSize = currStepSize;
							}
						}
					}
				}
				// add the current value
				result.add(spi.getValue());
				// remember the previous time to calculate step size
				prevTime = currTime;
				index++;
			}

			// use the chosen step size (the one with the most trailing zeros)
			result.setStartTime(startTime);
			// A chunk with one sample or none keeps step size 0.
			result.setStepSize(minStepSize);
			return result;
		}

		/**
		 * Counts the number of 0es from the end of the given long value.
		 * 
		 * @param n The long value to be counted.
		 * @return The number of 0es found at the end of the given parameter.
		 */
		private int trailingZeros(long n) {
			int result = 0;
			// Zero yields 0 instead of looping forever.
			while ((n != 0) && ((n % 10) == 0)) {
				result++;
				n = n / 10;
			}
			return result;
		}

		private String[] readLine(BufferedReader r) throws IOException {
			final String s = r.readLine();
			if (s == null) {
				return null;
			}
			return this.readLine(s);
		}

		private String[] readLine(String s) {
			// Commas, semicolons, tabs and whitespace all separate fields, and runs of them count
			// as one, so empty fields cannot be expressed; a blank line yields a single empty
			// token.
			return s.trim().split("[\\s\\,\\;\\t]+");
		}

		private long parseTimeAsLong(String s, int row, int column)
				throws IOException {
			try {
				return Time.stringToTime(s);
			} catch (ParseException e) {
				throw new IOException("Wrong number format in '" + s
						+ "' (in line " + row + ", column " + column + ")");
			}
		}

		private double parseValueAsDouble(String s, int row, int column)
				throws IOException {
			try {
				return Double.parseDouble(s);
			} catch (NumberFormatException e) {
				throw new IOException("Wrong number format in '" + s
						+ "' (in line " + row + ", column " + column + ")");
			}
		}

	}
}
