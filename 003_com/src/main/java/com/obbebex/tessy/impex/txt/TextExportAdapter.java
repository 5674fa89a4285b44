package com.obbebex.tessy.impex.txt;

import com.obbebex.tessy.impex.api.ExportAdapter;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Text file export adapter.
 *
 */
public class TextExportAdapter implements ExportAdapter {
	
	/**
	 * The output file --> {@link #TextExportAdapter(String, String)}
	 */
	private static BufferedWriter destFile = null;

	/**
	 * Field delimiter used to write the tabular text file.
	 */
	private final String separator;

	/**
	 * Constructor of class {@link TextExportAdapter} creates {@link #destFile} file.
	 * 
	 * @param outFileName
	 *            file for saving the value ranges
	 * @param separator
	 *            The delimiter to be used.
	 * @throws IOException
	 */
	public TextExportAdapter(final String outFileName, final String separator) throws IOException {

		// destFile is static, so creating a second adapter replaces the writer shared by all
		// instances. Only the writer created last is written to and closed.
		destFile = new BufferedWriter( new FileWriter( outFileName ) );
		this.separator = separator;
	}


	/**
	 * Only the values rows are written to the text file. Every other section is accepted and
	 * dropped, returning true.
	 */
	@Override public boolean saveGeneralValue(String field, String value) { return true; }

	@Override public boolean saveUserCodeValue(String field, String value){ return true; }

	@Override public boolean addPropertiesRow(List<String> row) { return true; }

	@Override public boolean addUserCodeRow(List<String> row) { return true; }

	@Override public boolean addStubsRow(List<String> row) { return true; }

	@Override public boolean addCallTraceRow(List<String> row) { return true; }

	@Override
	public boolean addValuesRow(final List<String> row) {
		final int rowSize = row.size();
		try {
			for(int i = 0; i < rowSize; ++i) {
				destFile.write( row.get( i ) );
				// The separator goes only between fields. Example: ["a","b","c"] with ";" gives
				// "a;b;c". An empty row gives just a newline.
				if( i + 1 < rowSize ) {
					destFile.write( this.separator );
				}
			}
			destFile.write( "\n" );
		} catch( IOException e ) {
			e.printStackTrace();
			return false;
		}

		return true;
	}


	@Override public void createValuesSheets(int max, int cols) {}


	@Override
	public void saveWorkbook(String filename) throws IOException {
		// The filename is ignored; the file named in the constructor is what gets closed. Any more
		// writes after this fail.
		destFile.close();
	}
}
