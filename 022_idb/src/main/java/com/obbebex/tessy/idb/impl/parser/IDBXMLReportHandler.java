/*
 * Reads an interface report XML file with SAX. Events for the "mod" subtree go to a fresh
 * IDBXMLModuleHandler, and events for each "func" subtree inside "funcs" go to an
 * IDBXMLFunctionHandler for the function with that name. fReportState tracks which delegate
 * receives each event. The first function read becomes the test object. When "interface" closes,
 * its advanced stub variables are loaded and parsing stops early through a private exception that
 * parse() swallows.
 */
package com.obbebex.tessy.idb.impl.parser;

import com.obbebex.tessy.idb.impl.IDBDatabaseImpl;
import com.obbebex.tessy.idb.impl.IDBFunctionImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser for an idb interface report file: <i><b>parse(String)</b></i>.
 * This class parses the basic tags and calls other XMLHandlers for submodules, e.g. IDBXMLModuleHandler for the module handling.
 */
public class IDBXMLReportHandler extends IDBXMLHandler {

	/**
	 * Thrown at the closing "interface" tag to end SAX parsing early; parse() catches it without
	 * reporting an error.
	 */
	private class ParserFinishedException extends SAXException {
		
	}
	
	
	private enum ReportState {
		NONE,
		INTERFACE,
		MODULE,
		FUNCTIONS,
		FUNCTION
	}

	
	private ReportState fReportState ;
	private IDBXMLModuleHandler fModuleHandler; 
	private IDBXMLFunctionHandler fFunctionHandler;
	private IDBFunctionImpl fTestobject = null;
	
	public IDBFunctionImpl getTestobject() {
		return fTestobject;
	}

	//*********************************************
	// Parsing
	//*********************************************
	public IDBXMLReportHandler(IDBDatabaseImpl aIDB) {
		super(aIDB,false);
	}
	
	/**
	 * Start parsing the given report file.
	 * The informations are added directly to the corresponding types for functions, types, vars, defines
	 * @param aFilename
	 * @throws SAXException
	 * @throws IOException
	 */
	public void parse(String aFilename) throws SAXException, IOException {
		InputStream tFile = null;
		String tExceptionMessage = null;
		
		try {
			fReportState = ReportState.NONE;
			fTestobject = null;
			tFile = new FileInputStream( new File(aFilename) );
			saxParser.parse(tFile, this);
		} 
		catch (ParserFinishedException tE) {}
		catch (Throwable tE) {
			// Any other failure is printed and rethrown after cleanup as a SAXException, using the
			// message or, if there is none, toString().
			tE.printStackTrace();
			tExceptionMessage = tE.getMessage() != null ? tE.getMessage() : tE.toString();
		}
		finally {
			// Clears the database's incomplete list even when parsing stopped inside a module
			// element.
			idb.setIncompleteList(null);
			if (tFile != null) tFile.close();
			
			if (tExceptionMessage != null) {
				throw new SAXException(tExceptionMessage);
			}			
		}

	}



	@Override
	public void startElement(String aUri, String aLName, String aQName, Attributes aAttr) throws SAXException {
		if( fReportState == ReportState.NONE ) {
			if (aQName.equals("interface")) {
				fReportState = ReportState.INTERFACE;
			}
		}
		else if( fReportState == ReportState.INTERFACE ) {
			if (aQName.equals("mod")) {
				fModuleHandler = new IDBXMLModuleHandler(idb,false);
				// The module handler's parse() is not used here, so its list is shared with the
				// database directly. The "mod" element itself is forwarded so that options,
				// version and UUID are read.
				idb.setIncompleteList( fModuleHandler.incompleteList );
				fModuleHandler.startElement(aUri, aLName, aQName, aAttr);
				fReportState = ReportState.MODULE;
			}
			else if (aQName.equals("funcs")) {
				fReportState = ReportState.FUNCTIONS;
			}
		}
		else if( fReportState == ReportState.MODULE ) {
			fModuleHandler.startElement(aUri, aLName, aQName, aAttr);
		}
		else if( fReportState == ReportState.FUNCTIONS ) {
			if (aQName.equals("func")) {
				String tName = aAttr.getValue("nam");
				// The name is looked up among known functions first, then among external
				// functions.
				IDBFunctionImpl tFunction = (IDBFunctionImpl)idb.getKnownFunctions().findName(tName);
				if( tFunction == null ) {
					tFunction = (IDBFunctionImpl)idb.getExternalFunctions().findName(tName);
				}
				tFunction.initInterface();
				fFunctionHandler = new IDBXMLFunctionHandler(idb, tFunction, null, false);
				fFunctionHandler.startElement(aUri, aLName, aQName, aAttr);
				fReportState = ReportState.FUNCTION;
			}
		}
		else if (fReportState == ReportState.FUNCTION) {
			fFunctionHandler.startElement(aUri, aLName, aQName, aAttr);
		}
	}
	
	@Override
	public void endElement(String aUri, String aLName, String aQName) throws SAXException {
		if( fReportState == ReportState.MODULE ) {
			// The closing "mod" tag is not forwarded to the module handler.
			if (aQName.equals("mod")) {
				fModuleHandler = null;
				idb.setIncompleteList( null );
				fReportState = ReportState.INTERFACE;
			}
			else {
				fModuleHandler.endElement(aUri, aLName, aQName);
			}
		}
		else if( fReportState == ReportState.FUNCTION ) {
			if (aQName.equals("func")) {
				IDBFunctionImpl tFunction = fFunctionHandler.function;
				tFunction.setInterfaceLoaded( true );
				// Only the first function read becomes the test object.
				if( fTestobject == null ) {
					fTestobject = tFunction;
				}
				fFunctionHandler = null;
				fReportState = ReportState.FUNCTIONS;
			}
			else {
				fFunctionHandler.endElement(aUri, aLName, aQName);
			}
		}
		else if( fReportState == ReportState.FUNCTIONS ) {
			if (aQName.equals("interface")) {
				//stub variables are loaded separately once the interface has been read
				fTestobject.loadAdvancedStubVariables();
				throw new ParserFinishedException();
			}
		}
	}
}
