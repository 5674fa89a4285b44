package com.obbebex.tessy.impex.txt;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.impex.api.ImportAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Import filter for tabular text files.
 */
public class TextImportAdapter implements ImportAdapter
{	
	private BufferedReader inFile;
	
	/**
	 * Field delimiter used to read the tabular text file.
	 */
	private final Pattern separator;
	
	/**
	 * Verbose logging flag of class {@link TextImportAdapter}.
	 */
	private boolean fVerbose;

	/**
	 * Constructor of class {@link TextImportAdapter} opens the {@link #inFile} for reading.
	 * 
	 * @param inFileName
	 *            source file containing the values ranges and equivalence classes (plus initial
	 *            behaviour descriptions)
	 * @param separator
	 *            The delimiter regex to be used.
	 * @param verbose
	 *            Flag for verbose logging.
	 * @throws FileNotFoundException
	 *             in case the source file does not exist
	 * @throws UnsupportedEncodingException
	 *             in case the file cannot be decoded correctly
	 */
	public TextImportAdapter(final String inFileName, final String separator, final boolean verbose) throws FileNotFoundException, UnsupportedEncodingException 
	{  	
		fVerbose = verbose;
		if (fVerbose) FileUtilities.trace("Initializing Text importer ...\n");
		// The separator is a regex. Characters such as "|" or "." must be escaped by the caller.
		this.separator = Pattern.compile(separator);
		final FileInputStream inputStream = new FileInputStream( new File(inFileName) );
		// The file is always decoded as ISO-8859-1, whatever its real encoding. Every byte maps to
		// one character, so decoding never fails.
		final InputStreamReader reader = new InputStreamReader( inputStream, "ISO-8859-1" );
		this.inFile = new BufferedReader( reader );
	}

	@Override
	public Map<String, String> retrieveGeneralData()
	{
		// Text files hold only values, so every other section returns null or false.
		return null;
	}
	
	@Override
	public List<?> retrievePropertiesData()
	{
		return null;
	}

	@Override
	public Map<String, Object> retrieveUserCodeData()
	{
		return null;
	}
	
	@Override
	public List<?> retrieveStubsData()
	{
		return null;
	}

	@Override
	public List<?> retrieveCallTraceData()
	{
		return null;
	}

	@Override
	public boolean hasOldStubFormat()
	{
		return false;
	}
	
	/**
	 * Retrieve values from the input file, one row per line.
	 * 
	 * @return list of rows, each holding the row number and the tab separated line
	 */
	@Override
	public List<?> retrieveValuesData()
	{
		if (fVerbose) FileUtilities.trace("Reading values ...\n");
		final ArrayList<ArrayList<String>> valuesList = new ArrayList<ArrayList<String>>();
		int rowCount = 1;
		String line = null;
		try
		{
			while( (line = this.inFile.readLine()) != null )
			{
				ArrayList<String> row = new ArrayList<String>();
				// Row numbers start at 1 and count every line, empty ones included.
				row.add(Integer.toString(rowCount)); // First column contains row number
				// Each match of the separator becomes a tab, then the line is trimmed. Example:
				// "a;b;c" with ";" gives "a\tb\tc". Trimming also removes tabs at either end, so
				// empty leading or trailing cells are lost.
				String value = this.separator.matcher( line ).replaceAll( "\t" ).trim();
				if (fVerbose) FileUtilities.trace(String.format("  Line %d: %s\n", rowCount, value));
				row.add(value);
				valuesList.add(row);
				rowCount++;
			}
		}
		catch( IOException e )
		{
			if (fVerbose) FileUtilities.trace("Reading values failed.\n");
			// The IOException is rethrown unchecked and keeps only its message. Rows read before
			// the failure are discarded.
			throw new RuntimeException( "Reading input file failed: " + e.getMessage() );
		}
		finally
		{
			try
			{
				this.inFile.close();
			}
			catch( IOException e )
			{
				if (fVerbose) FileUtilities.trace("Closing input file failed.\n");
			}
		}
		return valuesList;
	}

	@Override
	protected void finalize() throws Throwable
	{
		// The reader is closed after reading values; finalize closes it again as a fallback.
		// finalize is deprecated, and the JVM need not ever run it.
		this.inFile.close();
		super.finalize();
	}
}
