/*
 * Imports test cases from an XML test description into the test database in two SAX passes over
 * the same file. The constructor first reads the Autosar version from an optional template under
 * the TESSY_TESTAREA directory. It then runs ImportPreparer over the import file, which collects
 * the format version, the ASAP storage mode, declared modes and runnables, and builds and saves an
 * XML template. Only after that can importData run the main pass, where this handler's
 * startElement and endElement create test cases and steps, resolve each signal against the test
 * object and add input or expected values. The passes share outer fields: the preparer fills
 * fRepresentation, fModeDeclarationModes and fRunnablesTestCases, and the constructor, the main
 * pass and writeRunnables read them. Values go through convertValue, which maps them through
 * TAB_VERB tables or enum constants, or converts between integer and physical form and checks ASAP
 * limits.
 */
package com.obbebex.tessy.impex.modellothek;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.asap.ASAPInfo;
import com.obbebex.tessy.idb.api.asap.TabVerbTable;
import com.obbebex.tessy.impex.Importer;
import com.obbebex.tessy.impex.api.ImpExImportHandler;
import com.obbebex.tessy.impex.api.ImpExProvider;
import com.obbebex.tessy.impex.api.ImportTDBValue;
import com.obbebex.tessy.impex.impl.ImportTDBValueImpl;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBEnumValue;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBInterfaceObjectFactory;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Acts as the SAX content handler for the main pass: importData hands this object to the parser,
 * so startElement and endElement below receive every element in document order. Parsing state such
 * as fElementStack, fTestCase, fPassing, fName, fTDBObject, fValue, fMode and fAbsCycle is
 * inherited from ModellothekImpExHandler, which is why these names have no declaration here.
 */
public class ModellothekImportHandler extends ModellothekImpExHandler implements ImpExImportHandler
{
    /** Prevents duplicate "not found" messages. */
    private Set<String>         fReportedObjects ;
    /** Prevents duplicate "enum not found" messages. */
    private Set<String>         fReportedEnums ;
    /** Representation of imported value */
	ImpExProvider.Representation fRepresentation ;
	/** The import file */
	private File                fFile ;
	/** TRUE - convert values to their physical equivalent */
	private boolean             fConvertValues ;
	/** TRUE - physical values are converted to integer and back for checking */
	private boolean             fPreConvertValues ;
	/** Format version of import file */
    private int                 fTestVersion = 0 ;
    /** Call count */
    private int                 fCallcount ;
    /** Name of the current testcase */
    private String              fTestCaseName ;
    /** Purpose of the current testcase */
    private String              fTestCaseDescription ;
    /** Requirement ids of the current testcase */
    private String              fTestCaseSpecification ;
    /** Current mode declaration group */
    private String              fModeDeclarationGroup ;
    /** ModeDeclarationGroup and Mode elements as declared in import file. */
	private Map<String,List<String>> fModeDeclarationGroups ;
    /** List of declared mode names. */
    private List<String>        fRunnableModes ;
    /** List of declared modes. The index of a mode is used as its value */
    private List<String>        fModeDeclarationModes ;
	/** Looking at mode input element */
	private boolean fIsModeInputElement ;

	/** Runnable test cases. Fill only when importing component tests.*/
	XMLElement fRunnablesTestCases ;
    
    /**
     * Everything that must precede the main pass happens here. A handler that gets through
     * construction has a format version code, a saved template and, for ASAP modules, a decided
     * conversion mode, and the provider has been sent the total step count.
     */
    public ModellothekImportHandler( ImpExProvider importer, File file )
    {
        super( importer ) ;
        
        fFile             = file ;
        // Reset before ImportPreparer runs, because the preparer's ASAPinfo handling is the only
        // code that assigns it. A file without a usable ASAPinfo element therefore leaves it null
        // for the ASAP check further down.
        fRepresentation   = null;
        fModeDeclarationGroups = new HashMap<String, List<String>>() ;
        // Must exist before the preparer is constructed, because the preparer's endElement for
        // ModeDeclarationGroup appends each group's modes to this list during its parse.
        fRunnableModes    = new ArrayList<String>() ;
      
        //--- Read the Autosar version of the existing template, then preprocess the import file
        String template_filename = String.format( "%s\\tmp\\import_template.xml", System.getenv( "TESSY_TESTAREA" )) ;
        // The path uses backslash separators. When the file does not exist, TemplateReader returns
        // at once and its version stays null.
        TemplateReader template_reader = new TemplateReader( template_filename ) ;  
        // Parses the whole import file once. As a side effect this fills fModeDeclarationModes,
        // fRepresentation and, for component tests, fRunnablesTestCases.
        ImportPreparer import_preparer = new ImportPreparer( file ) ;
        // The variable is reused: from here on it names the template that the preparer writes into
        // the test object's database folder, not the file just read.
        template_filename = importer.getTestObject().getTestObject().getDatabaseFolder() + "\\ImpExTemplate.xml" ;
        
        String version = import_preparer.fTestVersion ;
        
        // The preparer starts with an empty string, and it stores null when the Test element has
        // no version attribute. Both cases land in the else branch below.
        if (( version != null ) && !version.isEmpty())
        {
            // Maps the textual format version to the code used by startElement: 1 for 3.3, where
            // output Signal elements carry the evaluate attribute, and 2 for 3.5.1, where output
            // Operation elements carry it.
            if ( "3.3".equals( version ))
            {
                fTestVersion = 1 ;
            }
            else if ( "3.5.1".equals( version ))
            {
                fTestVersion = 2 ;
            }
            else
            {
                abort( "Error - Unsupported format version %s", version ) ;
            }
        }
        else
        {
            abort( "Error - %s", "No `Test` element found in `Versions` element" ) ;
        }

        // Only checked when appending to existing test cases and when both versions are non-null.
        // An import file without an Autosar element keeps the preparer's default empty string,
        // which does not equal a template version and so counts as a mismatch.
        if (( importer.appendTestCases()) &&
            ( template_reader.fAutoSARVersion != null ) &&
            ( import_preparer.fAutoSARVersion != null ) &&
            !template_reader.fAutoSARVersion.equals( import_preparer.fAutoSARVersion ))
        {
            abort( "Error - Existing Autosar version %s does not match with version %s in import file",
                   template_reader.fAutoSARVersion, import_preparer.fAutoSARVersion ) ;
        }
        
        // Written before the ASAP checks, so the template file is produced before any
        // representation error below is reported.
        import_preparer.saveTemplate( template_filename ) ;
        
        // The preparer set fRepresentation only for an ASAPinfo element whose storage attribute is
        // exactly integer or physical. Any other storage value, or none, counts here as a missing
        // ASAPinfo element.
        if ( fImpExProvider.isASAP())
        {
        	//--- check if we have to convert the used values
            if ( fRepresentation == null )
            {
                abort( "Error - %s", "No `ASAPinfo` element found in import file" );
            }

            // Integer storage means imported values are raw integers, which convertValue must turn
            // into their physical form.
            if ( ImpExProvider.Representation.Integer == fRepresentation )
            {
                //--- values must be converted to their physical equivalent
                fConvertValues = true ;
            }
            else
            {
            	//--- Physical values are only converted if the environment flag is set
            	try
            	{
            		// getenv returns null when the variable is unset, and parseInt then throws
            		// NumberFormatException, which the catch swallows. In that case, and for
            		// non-numbers and for values of zero or below, pre-conversion stays off;
            		// TESSY_ASAP_CHECK_PHYSICAL_VALUES=1 turns it on.
            		fPreConvertValues = (( Integer.parseInt( System.getenv( "TESSY_ASAP_CHECK_PHYSICAL_VALUES" )) > 0 )) ;
            	}
            	catch( Exception exception )
            	{
            		//--- Might not be an integer
            	}
            	
            	// For physical storage, conversion runs only together with pre-conversion.
            	// convertValue then maps each physical value to an integer and back, and the
            	// round-tripped value is the one checked and stored.
            	if ( fPreConvertValues )
            	{
            		fConvertValues = true ;
            	}
            	else
            	{
            		fConvertValues = false ;
            	}
            }
        }

        // The count is the sum over all test cases of each test case's last absCycle plus one, as
        // computed in ImportPreparer.endElement, sent with a leading '#'.
        importer.sendMessage( "#" + import_preparer.getNumberTeststeps() ) ;
    }

    /****************************************************************************************************
     * Disables the resolution of external entities and DTDs for the given factory
    **/
    private static void disableExternalEntities( SAXParserFactory factory )
    {
        // Each setFeature may throw for a parser that does not know the feature. One catch covers
        // all three calls, so a failure on the first leaves the remaining two unset.
        try
        {
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false ) ;
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false ) ;
            factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false ) ;
        }
        catch( Exception exception )
        {
            //--- Feature not supported by parser
        }
    }

	/**
	 * Writes the Testcases tree that ImportPreparer built for component tests, with one Testcase
	 * element per test case holding its converted Runnables. Nothing is written when the tree is
	 * absent, as for non-component tests, or has no test cases.
	 */
	@Override
	public void writeRunnables( File file )
	{
		if (( fRunnablesTestCases == null ) || fRunnablesTestCases.getChildren().isEmpty())
		{
			return ;
		}

		FileWriter writer = null ;

		try
		{
			// A static call on XMLElement, made before toString so that the tree is rendered with
			// the multi-line setting.
			XMLElement.setMultiLine() ;
			writer = new FileWriter( file ) ;
			writer.write( fRunnablesTestCases.toString(0)) ;
		}
		catch( Throwable throwable )
		{
			// Any failure, including an IOException from the writer, is reported through abort.
			// The finally block still closes the writer, and errors while closing are dropped.
			abort( "Failed to write template file `" + file.getAbsolutePath() + "`; " + throwable.getMessage() ) ;
		}
		finally
		{
			try
			{
				if ( writer != null )
				{
					writer.close() ;
				}
			}
			catch (IOException exception )
			{
				//--- Ignore
			}
		}
	}

    /**
     * Runs the main pass. It must follow construction, which already parsed the file once,
     * validated it and prepared fModeDeclarationModes, fRepresentation and the conversion flags
     * that the callbacks use.
     */
    @Override
    public void importData()
    {
        InputStream input_stream = null ;

        try
        {
            input_stream = new FileInputStream( fFile ) ;
        }
        catch( Throwable throwable )
        {
            fImpExProvider.abort( throwable, "Error opening import file `" + fFile.getAbsolutePath() + "`; " + throwable.getMessage()) ;
        }

        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance() ;
            // Turning off external general and parameter entities and external DTD loading keeps
            // the parser from reading other files or URLs that the document refers to.
            disableExternalEntities( factory ) ;
            SAXParser parser         = factory.newSAXParser() ;
            
            // The parser calls back into this object's startElement and endElement. Exceptions
            // thrown there, including runtime ones, end the parse and are reported by the catch
            // below.
            parser.parse( input_stream, this ) ;
        }
        catch( Throwable throwable )
        {
        	fImpExProvider.abort( throwable, "Error while parsing `" + fFile.getAbsolutePath() + "`; " + throwable.getMessage()) ;
        }
        finally
        {
            //--- Always close stream
            if ( input_stream != null )
            {
                try
                {
                    input_stream.close() ;
                }
                catch( IOException exception )
                {
                	fImpExProvider.stackTrace( exception ) ;
                }
            }
        }
    }

    /**
     * Each call pushes qname onto fElementStack once on a normal return, either at the end or just
     * before the early return for group modes. A peek before the push therefore yields the parent
     * element's name, and endElement's pop stays balanced.
     */
    @Override
    public void startElement( String uri, String localName, String qname, Attributes attributes ) throws SAXException
    {
        // A Mode element has two roles. Inside ModeDeclarationGroup it declares a mode value;
        // anywhere else it supplies a mode as a test value. The declaring form is fully handled
        // here and never reaches the Mode branch further down.
        if ( "Mode".equals( qname ))
        {
        	if ( fElementStack.peek().equals( "ModeDeclarationGroup" ))
        	{
        		// Group lists are filled only for component tests. For other tests they stay
        		// empty, and Runnable validation and Mode inputs also require a component test.
        		if ( fImpExProvider.isComponentTest())
        		{
	        		// The list exists because the enclosing ModeDeclarationGroup start put a fresh
	        		// list under its name in the map.
	        		List<String> list = fModeDeclarationGroups.get( fModeDeclarationGroup ) ;
	        		String         value = getAttribute( attributes, "value" ) ;

	        		if ( list.contains( value ))
	        		{
	        			abort( "Error - Duplicate mode value `%s`", value ) ;
	        		}

	        		list.add( value ) ;
        		}

        		//--- No more processing needed for ModeDeclarationGroup - Mode elements
        		fElementStack.push( qname ) ;
        		return ;
        	}
        	
        	// Set for every Mode element outside a group, input or output alike. Operand reads it
        	// to decide whether to translate a mode name, and endElement clears it when the Mode
        	// element closes.
        	fIsModeInputElement = true ;
        }
        
        if ( "ModeDeclarationGroup".equals( qname ))
        {
        	// A group with the same name as an earlier one replaces that earlier list in the map.
        	fModeDeclarationGroup = getAttribute( attributes, "name" ) ;
        	fModeDeclarationGroups.put( fModeDeclarationGroup, new ArrayList<String>()) ;
        }
        else if ( "Runnable".equals( qname )) 
        {
        	//--- Runnables are only validated when importing a component test
        	if ( fImpExProvider.isComponentTest())
        	{
	        	// getAttribute turns missing attributes into empty strings, so the isEmpty checks
	        	// below cover both absent and empty values.
	        	String  name            = getAttribute( attributes, "name" ) ;
	        	String  mode            = getAttribute( attributes, "mode" ) ;
	        	String  start_time      = getAttribute( attributes, "starttime" ) ;
	        	String  cycle_time      = getAttribute( attributes, "cycletime" ) ;
	        	String  sequence_number = getAttribute( attributes, "sequencenumber" ) ;
	        	boolean found            = false ;
	
	        	if ( name.isEmpty())
	        	{
	        		abort( "Error - No `%s` attribute given for runnable", "name" ) ;
	        	}
	
	        	// cycletime must parse as a float above zero: 0.01 passes, while 0, -1 or abc are
	        	// rejected. Unlike the preparer, this pass does not require 0.001 for
	        	// segmentsynchronous runnables.
	        	if ( cycle_time.isEmpty())
	        	{
	        		abort( "Error - No `%s` attribute given for runnable (%s)", "cycletime", name ) ;
	        	}
	        	else
	        	{
	        		try
	        		{
	        			if ( Float.parseFloat( cycle_time ) <= 0 )
	        			{
			        		abort( "Error - Invalid `%s` value (%s) specified for runnable (%s)", "cycletime", cycle_time, name ) ;
	        			}
	        		}
	        		catch( NumberFormatException exception )
	        		{
		        		abort( "Error - Invalid `%s` value (%s) specified for runnable (%s)", "cycletime", cycle_time, name ) ;
	        		}
	        	}
	
	        	// sequencenumber must be a positive integer: 1 passes, while 0 and 1.5 do not.
	        	if ( sequence_number.isEmpty())
	        	{
	        		abort( "Error - No `%s` attribute given for runnable (%s)", "sequencenumber", name ) ;
	        	}
	        	else
	        	{
	        		try
	        		{
	        			if ( Integer.parseInt( sequence_number ) <= 0 )
	        			{
	        	    		abort( "Error - Invalid `%s` value (%s) specified for runnable (%s)", "sequencenumber", sequence_number, name ) ;
	        			}
	        		}
	        		catch( NumberFormatException exception )
	        		{
	        			abort( "Error - Invalid `%s` value (%s) specified for runnable (%s)", "sequencenumber", sequence_number, name ) ;
	        		}
	        	}
	
	            // segmentsynchronous runnables skip both the starttime check and the mode lookup.
	            // Every other mode needs a starttime of zero or more and must appear in some
	            // declared group.
	            if ( ! "segmentsynchronous".equals( mode )) 
	            {
		        	if ( start_time.isEmpty() )
		        	{
		        		abort( "Error - No `%s` attribute given for runnable (%s)", "starttime", name ) ;
		        	}
		        	else
		        	{
		        		try
		        		{
		        			if ( Float.parseFloat( start_time ) < 0 )
		        			{
				        		abort( "Error - Invalid `%s` value (%s) specified for runnable (%s)", "starttime", start_time, name ) ;
		        			}
		        		}
		        		catch( NumberFormatException exception )
		        		{
			        		abort( "Error - Invalid `%s` (%s) specified for runnable (%s)", "starttime", start_time, name ) ;
		        		}
		        	}
	
		        	// A match in any group's list is enough; the runnable does not name a group.
		        	for( List<String> group_modes : fModeDeclarationGroups.values())
		        	{
		        		if ( group_modes.contains( mode ))
		        		{
		        			found = true ;
		        			break ;
		        		}
		        	}
	
		            if ( ! found )
		            {
			            abort( "Error - The `%s` attribute (%s) specified for runnable (%s) was not declared", "mode", mode, name ) ;
			    	}
	            }
        	}
        }
        else if ( "Testcase".equals( qname )) 
        {
        	// Name and purpose are only held here, because the test case itself is created at the
        	// first Timestamp. Requirement Ids read before that Timestamp still end up in its
        	// specification.
        	fTestCaseName          = getAttribute( attributes, "name" ) ;
        	fTestCaseDescription   = getAttribute( attributes, "purpose" ) ;
        	// Cleared for each test case so that Requirement Ids of an earlier test case do not
        	// carry over.
        	fTestCaseSpecification = "" ;
        }
        else if ( "Id".equals( qname ))
        {
        	// Only Id elements directly inside Requirements count. The stack top is the parent
        	// here because this Id has not been pushed yet.
        	if ( fElementStack.peek().equals( "Requirements" ))
        	{
	            String value = getAttribute( attributes, "value" ) ;

	            if ( value.length() > 0 )
	            {
	                // Non-empty values are joined with commas and no spaces: Ids R1, an empty one
	                // and R2 give R1,R2.
	                if ( fTestCaseSpecification.length() > 0 )
	                {
	                    fTestCaseSpecification += "," ;
	                }

	                fTestCaseSpecification += value ;
	            }
        	}
        }
        else if ( "Timestamp".equals( qname )) 
        {
        	// absCycle is parsed without a null check. A Timestamp without it makes parseInt throw
        	// NumberFormatException, which ends the parse and is reported by importData.
        	int     absCycle        = Integer.parseInt( attributes.getValue( "absCycle" )) ;
        	String  description     = getAttribute( attributes, "description" ) ;
        	String  specification   = getAttribute( attributes, "spec" ) ;
            
            // The first Timestamp of a test case creates the test case and fills its first test
            // step, so that Timestamp's absCycle is not passed on. Every later Timestamp adds a
            // step with its own absCycle.
            if ( fTestCase == null )
            {
                // fTestCase stays set until the Testcase end element saves it and sets it back to
                // null. That is what separates the first Timestamp of a test case from later ones.
                fTestCase = fObjectFactory.createTestCase( fImpExProvider.addTestCase(), 0 ) ;
            	
            	TestCase test_case = fTestCase.getTestCase() ;
            	test_case.setName( fTestCaseName ) ;
            	test_case.setDescription( fTestCaseDescription ) ;
            	test_case.setSpecification( fTestCaseSpecification ) ;
            	 
            	TestStep test_step = test_case.getTestStepList().get( 0 ) ;
            	test_step.setDescription( description ) ;
            	test_step.setSpecification( specification ) ;
            }
            else
            {
            	fTestCase.addTestStep( absCycle, description, specification ) ;
            }
        }
        else if ( "Prolog".equals( qname )) 
        {
        	// A Prolog or Epilog before the first Timestamp of a test case is dropped because no
        	// test case exists yet. Empty values are ignored as well.
        	if ( fTestCase != null )
        	{
            	String prolog = getAttribute( attributes, "value" ) ;
            	
            	if ( prolog.length() > 0 )
            	{
            		fTestCase.setTestStepProlog( prolog ) ;
            	}
        	}
        }
        else if ( "Epilog".equals( qname )) 
        {
        	if ( fTestCase != null )
        	{
            	String epilog = getAttribute( attributes, "value" ) ;
            	
            	if ( epilog.length() > 0 )
            	{
            		fTestCase.setTestStepEpilog( epilog ) ;
            	}
        	}
        }
        else if ( "Input".equals( qname )) 
        {
        	// Input and Output set the passing direction for all following value elements. The
        	// current group is cleared so that a group name left over from the declarations is not
        	// used by an Operand unless a Mode input sets it again.
        	fModeDeclarationGroup = null ;
            fPassing = IFPass.IN ;
        }
        else if ( "Output".equals( qname )) 
        {
        	fModeDeclarationGroup = null ;
            fPassing = IFPass.OUT ;
        }
        else if ( "Calprm".equals( qname ) ||
                  "Signal".equals( qname ) ||
                  "Element".equals( qname ) )
        {
            // A callcount of 0 means a plain value. It is reset for every value element so that a
            // callcount from the previous signal does not reach addValue.
            fCallcount = 0 ;

            //--- Abs cycle evaluatiuon mode is specified at signal level for v.3.3 and at operation level for v.3.5.1
            if (( 1 == fTestVersion ) && ( IFPass.OUT == fPassing ) && "Signal".equals( qname ))
            {
                String evaluate = attributes.getValue( "evaluate" ) ;

                if ( evaluate != null )
                {
                    // Any evaluate value other than absCycle turns absolute-cycle evaluation off.
                    // The flag then holds for following signals until the next evaluate attribute.
                    fAbsCycle = evaluate.equals( "absCycle" ) ;
                }
                else
                {
                    abort( "Error - Missing `evaluate` attribute in `%s` element", qname ) ;
                }
            }

            // Elements of type complex clear the name, object and value, so their end element
            // skips addValue.
            if (( ! attributes.getValue( "type" ).equals( "complex" )))
            {
                //--- The signal name is available for simple types
                fName = attributes.getValue( "name" ) ;
                // With a callcount, the name passed to find is rewritten: input sig becomes sig(),
                // and output sig on port P becomes P(sig). The count itself later selects the
                // vector entry in addValue.
                String callcount = attributes.getValue( "callcount" ) ;
    
                if ( callcount != null )
                {
                    fCallcount = Integer.parseInt( callcount ) ;
    
                    if ( IFPass.IN == fPassing )
                    {
                        fName += "()" ;
                    }
                    else if ( IFPass.OUT == fPassing )
                    {
                        String port = attributes.getValue( "port" ) ;
    
                        if ( port == null )
                        {
                            abort( "Error - Missing `port` attribute in `%s` element", qname ) ;
                        }
    
                        fName = String.format( "%s(%s)", port, fName ) ;
                    }
                }

                //--- See if variable is part of testobject
                fTDBObject = fImpExProvider.getTestObject().find( fName, fPassing ) ;

                // An unknown name is reported only once per handler. fTDBObject stays null, so
                // addValue later ignores the element and its operands.
                if ( fTDBObject == null )
                {
                    reportObjectNotFoud( fName ) ;
                }
                else
                {
                    // Called each time the element resolves, with the current passing direction.
                    fImpExProvider.addVariable( fTDBObject, fPassing ) ;
                }
            }
            else
            {
                //--- complex types carry no value of their own
                fName       = null ;
                fTDBObject = null ;
                fValue      = null ;
            }
        }
        else if ( "Mode".equals( qname )) 
        {
        	// Only input Mode elements in a component test bind to an object. The group attribute
        	// must name a group declared earlier, because Operand looks the value up in that
        	// group's list.
        	if ( fImpExProvider.isComponentTest())
        	{
	        	if ( IFPass.IN == fPassing )
	        	{
		        	String group = attributes.getValue( "group" ) ;
	
	        		if ( ! fModeDeclarationGroups.containsKey( group ))
	        		{
	    	            abort( "Error - The group (%s) was not declared", group ) ;
	        		}
	
	        		fModeDeclarationGroup = group ;
	        		// All mode inputs write to a single interface object named Mode, whatever
	        		// their group.
	        		fName = "Mode" ;
	
		            fTDBObject = fImpExProvider.getTestObject().find( fName, fPassing ) ;
	
		            if ( fTDBObject == null )
		            {
			            abort( "Error - The `Mode` interface object is not declared" ) ;
		            }
	
		            //--- Add variable only if called by input mode attributes
		            fImpExProvider.addVariable( fTDBObject, fPassing ) ;
	        	}
        	}
        	else
        	{
        		abort( "Error - The `Mode` element is only valid when importing a component test" ) ;
        	}
        }
        else if ( "Operation".equals( qname ))
        {
            // In format 3.5.1 the absolute-cycle flag comes from output Operation elements, as 3.3
            // takes it from output Signal elements.
            if (( 2 == fTestVersion ) && ( IFPass.OUT == fPassing ))
            {
                String evaluate = attributes.getValue( "evaluate" ) ;

                if ( evaluate != null )
                {
                    fAbsCycle = evaluate.equals( "absCycle" ) ;
                }
                else
                {
                    abort( "Error - Missing `evaluate` attribute in `Operation` element" ) ;
                }
            }

        	// The operation type is kept in fMode for createValue, which maps it to an evaluation
        	// mode. A fresh two-slot array holds the value and an optional second bound or
        	// tolerance.
        	fMode  = attributes.getValue( "type" ) ;
            fValue = new String[2] ;
        }
        else if ( "Operand".equals( qname )) 
        {
            // For inputs every Operand overwrites slot 0, so when there are several operands the
            // last one wins.
            if ( IFPass.IN == fPassing )
            {
            	String value = attributes.getValue( "value" ) ;

                fValue[0] = value ;

            	// For a mode input whose object is not an enum, the mode name is checked against
            	// its group and then replaced by its position in fModeDeclarationModes, the
            	// file-wide list of distinct modes in declaration order. With groups declaring
            	// OFF, RUN and then SLEEP, RUN is stored as 1 and SLEEP as 2.
            	if ( fIsModeInputElement )
            	{
	            	// Enum objects keep the name; for an enum without ASAP info, convertValue
	            	// later resolves it through convertEnumValue.
	            	if ( fTDBObject instanceof TDBEnum )
	            	{
	            		fValue[0] = value	;
	            	}
	            	else
	            	{
		            	List<String> modelist = fModeDeclarationGroups.get( fModeDeclarationGroup ) ;
		
		            	if ( modelist == null )
		            	{
		            		abort( "Error - The specified group value (%s) was not declared", fModeDeclarationGroup ) ;
		            	}
		            	else if ( ! modelist.contains( value ))
		             	{
		                    abort( "Error - The specified mode value (%s) was not declared", value ) ;
		            	}

		            	try
		            	{
		                    //--- use index of specified mode value
		                    fValue[0] = fModeDeclarationModes.indexOf( value ) + "" ;
		            	}
		            	catch( Throwable throwable )
		            	{
		            		//--- ignore
		            	}
	            	}
            	}
            }
            else
            {
            	// For outputs the type attribute chooses the slot. RIGHTBOUNDARY and TOLERANCEDEV
            	// go to slot 1, and any other type goes to slot 0. An Operand without a type is
            	// ignored.
            	String type = attributes.getValue( "type" ) ;

                if ( type != null )
                {
                    if ( "RIGHTBOUNDARY".equals( type ))
                    {
                        fValue[1] = attributes.getValue( "value" ) ;
                    }
                    else if ( "TOLERANCEDEV".equals( type ))
                    {
                        // A tolerance of 5 stays 5 for ABSTOLERANCE and becomes 5% for any other
                        // operation type. In the Diff case createValue passes slot 1 on without
                        // conversion.
                        if ( "ABSTOLERANCE".equals( fMode ))
                        {
                            fValue[1] = attributes.getValue( "value" ) ;
                        }
                        else
                        {
                            //--- interpret non ABSTOLERANCE tolerence value as percentage
                            fValue[1] = attributes.getValue( "value" ) + "%" ;
                        }
                    }
                    else
                    {
                        fValue[0] = attributes.getValue( "value" ) ;
                    }
                }
            }
        }

        fElementStack.push( qname ) ;
    }

    /**
     * Commits data collected since the matching start element. A value is stored only when its
     * value element closes, after all nested Operation and Operand elements have filled fValue.
     */
    @Override
    public void endElement(String uri, String localName, String qname)
    {
        if ( "Testcase".equals( qname )) 
        {
        	//--- Save the created testcase
            if ( fTestCase != null )
            {
                // Only a test case that reached a Timestamp exists, so a Testcase without one
                // saves nothing.
                fImpExProvider.saveTestCase( fTestCase ) ;
            }

            // Cleared so that the first Timestamp of the next Testcase creates a new test case
            // instead of adding steps to this one.
            fTestCase = null ;
        }
        else if ( "Calprm".equals( qname ) ||
                  "Signal".equals( qname ) ||
                  "Element".equals( qname ))
        {
            // fName is null for complex elements, which carry no value.
            if ( fName != null )
            {
            	//--- load variable value if one found
            	addValue() ;
            }
        }
        else if ( "Mode".equals( qname ))
        {
            if ( !fElementStack.peek().equals( "ModeDeclarationGroup" ))
            {
            	if ( fImpExProvider.isComponentTest() && fName != null )
            	{
                    addValue() ;
            	}
            	
            	// Reset so that Operands of later value elements are not treated as mode names.
            	fIsModeInputElement = false ;
            }
        }
        else if ( "Operation".equals( qname ))
        {
        }
        else if ( "Operand".equals( qname ))
        {
        }

        // Pops the entry pushed by the matching startElement.
        fElementStack.pop() ;
    }

    /**
     * Stores the current element's value in fTestCase as an input or an expected output, depending
     * on fPassing. It relies on fTDBObject, fValue, fMode and fAbsCycle all describing the element
     * that is closing, and on an earlier Timestamp having created the test case.
     */
    private void addValue()
    {
        if ( fTDBObject == null )
        {
            //--- object not found
            return ;
        }

        TDBValue        tdb_value = null ;
        DataType        data_type = null ;
        ImportTDBValue import_value = null ;

        //--- A non-zero callcount stores the value as vector entry of an existing or new value
        if ( fCallcount != 0 )
        {
           // Looks for a value the test case already holds for this object, so that several call
           // counts of one variable fill one vector value.
           if ( IFPass.IN == fPassing )
           {
               tdb_value = fTestCase.getInput( fTDBObject ) ;
           }
           else if ( IFPass.OUT == fPassing )
           {
               tdb_value = fTestCase.getOutput( fTDBObject ) ;
           }
       
           // Only a value created by an import is extended. Anything else, including null, leads
           // to a new value built from the current operands and added to the test case.
           if ( tdb_value instanceof ImportTDBValueImpl ) 
           {
               import_value = (ImportTDBValue) tdb_value ;
               data_type = ( IFPass.IN == fPassing ) ? DataType.Input : DataType.Expected ;
           }
           else
           {
               if ( IFPass.IN == fPassing )
               {
                   // The new value also takes fValue as its base value, so the first call count's
                   // value appears both there and as its vector entry.
                   import_value = createValue( DataType.Input, fValue, false ) ;
                   fTestCase.addInput( fTDBObject, import_value ) ;
                   // data_type is also set when an existing import value is reused. convertValue
                   // has no branch that depends on data_type, so this only reaches
                   // lookupTabverbTable.
                   data_type = DataType.Input ;
               }
               else if ( IFPass.OUT == fPassing )
               {
                   import_value = createValue( DataType.Expected, fValue, fAbsCycle ) ;
                   fTestCase.addOutput( fTDBObject, import_value ) ;
                   data_type = DataType.Expected;
               }
           }

           // The entry is indexed by the element's callcount: callcount 3 with operand 7 sets
           // entry 3 to the converted 7. Only slot 0 is used, so ranges and tolerances do not
           // reach vector entries.
           if ( IFPass.IN == fPassing )
           {
               import_value.setInputVectorValue( fCallcount, convertValue( data_type, fValue[0] )) ;
           }
           else if ( IFPass.OUT == fPassing )
           {
               import_value.setOutputVectorValue( fCallcount, convertValue( data_type, fValue[0]), fAbsCycle ) ;
           }
        }
        else
        {
       	    // Without a callcount a new value is created and added every time, even when the
       	    // object already has one in this test case.
       	    if ( IFPass.IN == fPassing )
            {
	        	import_value = createValue( DataType.Input, fValue, false ) ;
                fTestCase.addInput( fTDBObject, import_value ) ;
            }
            else if ( IFPass.OUT == fPassing )
            {
	        	import_value = createValue( DataType.Expected, fValue, fAbsCycle ) ;
                fTestCase.addOutput( fTDBObject, import_value ) ;
            }
        }
    }

	/**
	 * Builds a database value from the operand slots. Slot 0 always passes through convertValue,
	 * and slot 1 is used only for expected values.
	 */
	private ImportTDBValue createValue( DataType data_type, String[] values, boolean abs_cycle  )
	{
        String   value = null ;
        String   value_0 = convertValue( data_type, values[ 0 ]) ;
        String   value_1 = null ;
        TDBValue tdb_value = null ;

        if ( DataType.Input  == data_type )
        {
            tdb_value = TDBInterfaceObjectFactory.createInputValue( value_0 ) ;
        }
        else if ( DataType.Expected == data_type )
        {
            // fMode holds the Operation type attribute, and the inherited fEvaluationModes map
            // turns it into an evaluation mode.
            TDBEvaluationMode mode = fEvaluationModes.get( fMode ) ;

            // Range joins the two converted bounds with a colon: 1 and 9 give 1:9.
            if ( TDBEvaluationMode.Range == mode )
            {
                value_1 = convertValue( data_type, values[ 1 ]) ;
                value  = String.format( "%s:%s", value_0, value_1 ) ;
            }
            else if ( TDBEvaluationMode.Diff == mode )
            {
                // Diff keeps slot 1 unconverted: 10 and 5% give 10 ± 5%.
                value_1 = values[ 1 ] ;
                value  = String.format( "%s %s %s", value_0, "\u00b1", value_1 ) ;
            }
            else
            {
                value = value_0 ;
            }

            tdb_value = TDBInterfaceObjectFactory.createExpectedValue( mode, value ) ;
        }
        
        // abs_cycle is false for inputs, since addValue passes false for them.
        return fObjectFactory.createValue( tdb_value, abs_cycle ) ;
	}

    /**
     * Turns an imported literal into the string stored for the current fTDBObject. A TAB_VERB
     * mapping or enum constant, when one applies, is returned as is. Otherwise the value may be
     * converted between integer and physical form, is checked against the ASAP min and max, and
     * boolean words become 1 or 0.
     */
    private String convertValue( DataType data_type, String value )
    {
    	if ( value == null )
    	{
    		return null ;
    	}

        ASAPInfo  asap_info = fTDBObject.getInterfaceObject().getASAPInfo() ;
        String    name = fTDBObject.getQualifiedName() ;
        IFType    type_code = fTDBObject.getInterfaceObject().getType() ;
        String    result = null ;

        // For ASAP objects the TAB_VERB lookup comes first, and it returns null only when there is
        // no table, so the numeric path below still runs. A non-numeric value missing from the
        // table comes back as an empty string and skips all further handling.
        if ( asap_info != null )
        {
            //--- This is done even if there are no mappings
            result = lookupTabverbTable( data_type, asap_info, value ) ;
        }
        else if ( fTDBObject instanceof TDBEnum )
        {
            if ( fTDBObject instanceof TDBEnum )
            {
                result = convertEnumValue( (TDBEnum) fTDBObject, value ) ;
            }
        }

        // Reached for objects with neither ASAP info nor an enum type, and for ASAP objects
        // without a TAB_VERB table.
        if ( result == null )
        {
            //--- Must convert value
            result = value ;
            String converted_or_given ;

            //--- check if we have to convert the used value
        	if (( fConvertValues ) && ( asap_info != null ) && ( value != null ) && ( value.charAt( 0 ) != '*' ))
	        {
	            // Values starting with * are not converted. The converter is asked by base name,
	            // so arr[3] is converted as arr. With pre-conversion the physical value goes to an
	            // integer and back; otherwise the value is taken as an integer and turned into its
	            // physical form.
	            String integer_value = null ;
                converted_or_given = "Converted" ;
	            String _name = name ;
	            int index = name.indexOf( '[' ) ;

	            if ( -1 != index )
	            {
	            	_name = name.substring( 0, index ) ;
	            }
	            
	            if ( fPreConvertValues )
	            {
		            integer_value = fImpExProvider.getConverter().PhysToInt( _name, type_code, value ) ;
	            }
	            else
	            {
	            	integer_value = value ;
	            }
	            
                result = fImpExProvider.getConverter().IntToPhys( _name, type_code, integer_value ) ;
            }
            else
            {
                //--- Not converting
                converted_or_given = "Specified" ;
                result = value;
            }
            
            // The limits come from the ASAP info as strings. If either limit or the result does
            // not parse as a float, the check is skipped. With min 0, max 100 and a result of 120,
            // a greater-than-max error is reported.
            if ( asap_info != null )
            {
                //--- Error if value is outside the ASAP range
                String asap_min = asap_info.getMinValue() ;
                String asap_max = asap_info.getMaxValue() ;
                Float f_min = null ;
                Float f_max = null ;
                Float f_value = null ;

                try
                {
                    f_min   = Float.parseFloat( asap_min ) ;
                    f_max   = Float.parseFloat( asap_max ) ;
                    f_value = Float.parseFloat( result ) ;
                }
                catch( Throwable throwable )    
                {
                    //--- Ignore
                }; 
                
                if (( f_min != null ) && ( f_max != null ) && ( f_value != null ))
                {
                    String message = null ;
                    
                    if ( f_value < f_min )
                    {
                        message = String.format( "%s value (%s) for variable `%s` if less than the specified ASAP *min* value (%s).", converted_or_given, result, name, f_min ) ;
                    }
                    else if ( f_value > f_max )
                    {
                        message = String.format( "%s value (%s) for variable `%s` if greater than the specified ASAP *max* value (%s).", converted_or_given, result, name, f_max ) ;
                    }
                    
                    if ( message != null )
                    {
                        abort( "Error - %s", message ) ;
                    }
                }
            }

            // The boolean step reads the original value, not result. For BOOLEAN objects any
            // conversion above is therefore replaced: true and false in any case become 1 and 0,
            // and other text is kept unchanged. For other types only the words true and false are
            // replaced.
            if ( IFType.BOOLEAN == type_code )
            {
                //--- Boolean literals are stored as integer values
                result = convertBooleanValue( value ) ;
            }
            else  if ( "true".equalsIgnoreCase( value ))
            {
                result = "1" ;
            }
            else  if ( "false".equalsIgnoreCase( value ))
            {
                result = "0" ;
            }
        }

        return result ;
    }

    /**
     * Case-insensitive: TRUE gives 1 and False gives 0, while 2 or null comes back unchanged.
     */
    private String convertBooleanValue( String value )
    {
        if ( "true".equalsIgnoreCase( value ))
        {
            return  "1" ;
        }
        else  if ( "false".equalsIgnoreCase( value ))
        {
            return "0" ;
        }

        return value ;
    }

    /**
     * Maps an enum constant name to its numeric value as a decimal string. An unknown name is an
     * error for component tests, and it is also reported once per name and replaced by 0.
     */
    private String convertEnumValue( TDBEnum tdb_object, String value )
    {
        if ( value != null )
        {
            TDBEnumValue enum_value = tdb_object.getEnumValue( value ) ;

            if ( enum_value == null )
            {
            	if ( fImpExProvider.isComponentTest())
            	{
            		abort( String.format( "Error - The value (%s) isn't a valid enum constant", value )) ;
            	}

                reportEnumNotFoud( value ) ;
                return "0" ;
            }
            else
            {
                return enum_value.getValue() + "" ;
            }
        }

        return null ;
    }

    /**
     * Returns null when there is no table, so the caller takes the numeric path. Otherwise it
     * returns a mapped integer, the value itself when it reads as an integer, or an empty string
     * after a warning.
     */
    private String lookupTabverbTable( DataType data_type, ASAPInfo asap_info, String value )
    {
        String       result = null ;
        
        if ( value == null )
        {
            return null ;
        }

        int int_value ;

        if ( asap_info != null )
        {
            TabVerbTable tab_verb_table = asap_info.getTabVerbTable() ;

            if ( tab_verb_table != null )
            {
                //--- for testcases, the value is mapped using the tab_verb table
                //--- if value is not found, then it might be defined as unconvertable, which
                //--- we substitute with the smallest undefined integer value, or unconvertable
                //--- values for verification
                TabVerbTable.TableEntry tab_verb = tab_verb_table.getTabVerb( value ) ;

                if ( tab_verb != null )
                {
                    int_value = tab_verb.getValue() ;

                    // Only inputs get the substitution. Expected values keep Integer.MIN_VALUE as
                    // their number, -2147483648.
                    if (( Integer.MIN_VALUE == int_value ) && ( DataType.Input == data_type ))
                    {
                        //--- The value does not map, and is undefined. We substitute this
                        //--- value for the smallest undefined integer value.
                        int_value = tab_verb_table.getFirstUndefinedValue() ;
                    }

                    result = int_value + "" ;
                }
                else
                {
                    //--- if value is not matched in tab_verb table, it might be represented
                    //--- as an integer, but in another base - no an error
                    try
                    {
                        // The parse results are discarded: they only test the form, and the
                        // original text is returned, so 0x1F stays 0x1F. Prefixes are
                        // case-sensitive, so 0X1F falls to the decimal parse and fails, and
                        // numbers beyond int range such as 0xFFFFFFFF fail too.
                        if ( value.startsWith( "0b" ))
                        {
                            Integer.parseInt( value.substring( 2 ), 2 ) ;
                        }
                        else if ( value.startsWith( "0x" ))
                        {
                            Integer.parseInt( value.substring( 2 ), 16 ) ;
                        }
                        else
                        {
                            Integer.parseInt( value ) ;
                        }

                        result = value ;
                    } 
                    catch( NumberFormatException exception )
                    {
                        fImpExProvider.sendMessage( "Warning - The given value `" + value + "` was not found in the TAB_VERB table for `" + fTDBObject.getQualifiedName() + "`" ) ;
                        // An empty string is non-null, so convertValue returns it without range or
                        // boolean handling.
                        result = "" ;
                    }
                }
            }
        }

        return result ;
    }

    /**
     * Warns once per name for the lifetime of this handler. The set is created on first use.
     */
    private void reportObjectNotFoud( String name )
    {
        if ( fReportedObjects == null )
        {
            fReportedObjects = new HashSet<String>() ;
        }

        if ( ! fReportedObjects.contains( name ))
        {
            fReportedObjects.add( name ) ;
            fImpExProvider.sendMessage( "Warning: Interface object `" + name + "` not found" ) ;
        }
    }

    /**
     * Uses the same once-per-name scheme as reportObjectNotFoud, in its own set, so an enum value
     * and an object with the same name are each reported.
     */
    private void reportEnumNotFoud( String name )
    {
        if ( fReportedEnums == null )
        {
            fReportedEnums = new HashSet<String>() ;
        }

        if ( ! fReportedEnums.contains( name ))
        {
            fReportedEnums.add( name ) ;
            fImpExProvider.sendMessage( "Warning: Enum value `" + name + "` not found" ) ;
        }
    }

    /**
     * Missing attributes read as empty strings, which is why callers test isEmpty instead of null.
     */
    private String getAttribute( Attributes attributes, String attribute )
    {
    	String result = attributes.getValue( attribute ) ;
    	
    	return ( result == null ) ? "" : result ;
    }

    /**
     * Formats the message with String.format, sends it, then requests the abort through the
     * provider cast to Importer. The provider must therefore be an Importer, or the cast throws
     * ClassCastException.
     */
    private void abort( String format, Object... objects )
    {
    	fImpExProvider.sendMessage( String.format( format, objects )) ;
	    ((Importer) fImpExProvider).abortImport( "Import operation aborted." ) ;
    }

    /****************************************************************************************************
     * Reads the Autosar version of an existing template
    **/
    private class TemplateReader extends DefaultHandler
    {
    	/**
    	 * Stays null when the template file is missing or has no Autosar element, which turns off
    	 * the version comparison in the outer constructor. With several Autosar elements, the last
    	 * one wins.
    	 */
    	String fAutoSARVersion = null ;

    	/**
    	 * Parses the whole template inside the constructor, so fAutoSARVersion is settled once the
    	 * object exists.
    	 */
    	TemplateReader( String filename )
    	{
            InputStream input_stream = null ;
            File        file = new File( filename ) ;
        	
        	if ( ! file.exists())
        	{
        		//--- No template to preparse
        		return ;
        	}
            
            try
            {
                input_stream = new FileInputStream( file ) ;
            }
            catch( Throwable throwable )
            {
                fImpExProvider.abort( throwable, "Error opening template file `" + filename + "`; " + throwable.getMessage()) ;
                input_stream = null ;
            }

            try
            {
                SAXParserFactory factory = SAXParserFactory.newInstance() ;
                disableExternalEntities( factory ) ;
                SAXParser parser         = factory.newSAXParser() ;
                
                parser.parse( input_stream, this ) ;

            }
            catch( Throwable throwable )
            {
                fImpExProvider.abort( throwable, "Error parsing template file `" + filename + "`; " + throwable.getMessage()) ;
            }
            finally
            {
                //--- Always close stream
                if ( input_stream != null )
                {
                    try
                    {
                        input_stream.close() ;
                    }
                    catch( IOException exception )
                    {
                    	fImpExProvider.stackTrace( exception ) ;
                    }
                }
            }
    	}
    	
        @Override
        public void startElement( String uri, String localName, String qname, Attributes attributes ) 
        throws SAXException
        {
        	if ( "Autosar".equals( qname ))
        	{
        		fAutoSARVersion = attributes.getValue( "version" ) ;
        	}
        }
    }
    
    /****************************************************************************************************
     * Preprocesses the import file: collects versions, modes and runnables and builds the XML template
    **/
    private class ImportPreparer extends DefaultHandler
    {
    	/** Total number of test steps */
    	int fTotalNumberTeststeps = 0 ;
    	/** Number of test steps for current testcase */
    	int fNumberTeststeps ;
    	/** XML template element */
    	XMLElement fTemplateElement ;
    	/** Runnables element of the current component testcase */
    	XMLElement fRunnableTestCase ;
    	/** The testcase element */
    	XMLElement fTestCaseElement ;
    	/** The runnable element for applications */
    	XMLElement fRunnableElement ;
    	/** Stack of template elements being built */
    	Stack<XMLElement> fElementStack = new Stack<XMLElement>() ;
    	/** AutoSAR version specified in import file - Empty if no Autosar element present */
    	String fAutoSARVersion = "" ;
    	/** Test format version specified in import file */
    	String fTestVersion = "" ;
    	/** Modes of group currently being processed */
    	Set<String> fCurrentGroupModes ;
        /** Runnable names for test case */
    	Set<String> fCurrentRunnableNames ;

    	/**
    	 * Runs the preparatory pass inside the constructor. The outer fields it fills are ready
    	 * when it returns: fModeDeclarationModes, fRepresentation, fRunnableModes and
    	 * fRunnablesTestCases.
    	 */
    	ImportPreparer( File file )
    	{
    		// Created here because the Mode handling below appends to it during this parse, and
    		// the main pass later reads mode indices from it.
    		fModeDeclarationModes = new ArrayList<String>() ;
        	fRunnableElement = null ;
            InputStream input_stream = null ;

            try
            {
                input_stream = new FileInputStream( file ) ;
            }
            catch( Throwable throwable )
            {
                fImpExProvider.abort( throwable, "Error opening template file `" + file.getAbsolutePath() + "`; " + throwable.getMessage()) ;
                input_stream = null ;
            }

            try
            {
                SAXParserFactory factory = SAXParserFactory.newInstance() ;
                disableExternalEntities( factory ) ;
                SAXParser parser         = factory.newSAXParser() ;
                
                parser.parse( input_stream, this ) ;

            }
            catch( Throwable throwable )
            {
                fImpExProvider.abort( throwable, "Error parsing template file `" + file.getAbsolutePath() + "`; " + throwable.getMessage()) ;
            }
            finally
            {
                //--- Always close stream
                if ( input_stream != null )
                {
                    try
                    {
                        input_stream.close() ;
                    }
                    catch( IOException exception )
                    {
                    	fImpExProvider.stackTrace( exception ) ;
                    }
                }
            }
    	}

    	/*************************************************************************************************
    	 * Write the XML template to the given file
    	**/
    	void saveTemplate( String filename )
    	{
    		FileWriter writer = null ;
    		// The template is registered with the provider under XMLTemplate before it is written,
    		// so the entry exists even when writing fails.
    		fImpExProvider.addInfo( ImpExProvider.ImpExInfo.XMLTemplate, filename ) ;

    		try
    		{
    			writer = new FileWriter( filename ) ;
    			writer.write( fTemplateElement.toString(0)) ;
    		}
    		catch( Throwable throwable )
    		{
                fImpExProvider.abort( throwable, "Failed to write template file `" + filename.toString() + "`; " + throwable.getMessage()) ;
    		}
    		finally
    		{
    			try
    			{
    				if ( writer != null )
    				{
    					writer.close() ;
    				}
    			}
    			catch (IOException exception )
    			{
    				//--- Ignore
    			}
    		}
    	}

    	/**
    	 * Valid only after the constructor's parse. Each Testcase contributes its last absCycle
    	 * plus one, or 2 when it has no Timestamp.
    	 */
    	int getNumberTeststeps()
    	{
    		return fTotalNumberTeststeps ;
    	}

        /**
         * Copies the document up to the first Timestamp or Testexecution into the template, and
         * reads modes, versions and ASAPinfo only from that part. Runnables and step counts are
         * handled over the whole file.
         */
        @Override
        public void startElement(String uri, String localName, String qname, Attributes attributes) 
        throws SAXException
        {
        	if ( "Testcase".equals( qname ))
        	{
        		// Starts at 1 so that a test case without a Timestamp still counts; endElement
        		// adds one more, giving 2.
        		fNumberTeststeps = 1 ;

        		//--- Runnables are collected only for component tests
        		if ( fImpExProvider.isComponentTest())
        		{
        			// The Testcases tree is created at the first component test case. Each test
        			// case then gets a Testcase with an empty Runnables child, in file order, and
        			// fRunnableTestCase points at that child until the Testcase ends.
        			if ( fRunnablesTestCases == null )
        			{
        				//--- Initialize top level
        				fRunnablesTestCases = new XMLElement( "Testcases" ) ;
        			}

        			XMLElement testcase = new XMLElement( "Testcase" ) ;
        			fRunnablesTestCases.appendChild( testcase ) ;
        			fRunnableTestCase = new XMLElement( "Runnables" ) ;
        			testcase.appendChild( fRunnableTestCase ) ;
        		}
        	}
        	else if ( "Runnables".equals( qname ))
        	{
        		// A fresh name set for each Runnables element makes runnable names unique only
        		// within it. The element never enters the template, and endElement also returns
        		// early for it, which keeps the stack balanced.
        		fCurrentRunnableNames = new HashSet<String>() ;
        		return ;
        	}
        	else if ( "Runnable".equals( qname ))
        	{
        		// Component tests convert each Runnable into the Testcases tree. For other tests
        		// only the first Runnable in the file is kept and later placed into the template's
        		// test case. Runnable elements never go into the template directly.
        		if ( fImpExProvider.isComponentTest())
        		{
	        		if ( fRunnableTestCase != null )
	        		{
	        			addRunnable( attributes ) ;
	        		}
        		}
        		else if ( fRunnableElement == null )
        		{
        			// Copies the first Runnable as found, with unconverted attributes and without
        			// validation.
        			fRunnableElement = new XMLElement( qname, attributes ) ;
        		}

        		return ;
        	}
        	else if ( "Timestamp".equals( qname ) || "Testexecution".equals( qname ))
        	{
        		// Dropping the stack ends template building for the rest of the file: later
        		// elements are not copied, and endElement returns before popping. Modes, versions
        		// and ASAPinfo after this point are not read.
        		fElementStack = null ;
        	}
        	
        	if ( fElementStack != null ) 
        	{
        		if ( "ModeDeclarationGroup".equals( qname ))
        		{
        			// Each group opens a fresh set, so duplicate checks apply per group.
        			// fCurrentGroupModes stays null outside groups, so Mode elements there skip
        			// validation.
        			fCurrentGroupModes = new HashSet<String>() ;
        		}
        		else if ( "Mode".equals( qname ))
        		{
        			if ( fCurrentGroupModes != null )
        			{
	        			String value = attributes.getValue( "value" ) ;

	        			if ( value == null )
	        			{
	        				abort( "Error - Missing `%s` attribute for `%s` element", "value", "Mode" ) ;
	        			}
	        			else if ( value.isEmpty())
	        			{
	        				abort( "Error - Empty value for `%s` attribute in `%s` element", "value", "Mode" ) ;
	        			}
	        			else if ( fCurrentGroupModes.contains( value ))
	        			{
	        				abort( "Error - Duplicate entry in ModeDeclarationGroup" ) ;
	        			}
	        			
	        			fCurrentGroupModes.add( value ) ;
	        			
	        			// fModeDeclarationModes keeps each distinct mode once, in order of first
	        			// declaration across all groups. A mode repeated in another group keeps
	        			// its first index.
	        			if (( fModeDeclarationModes != null ) && !fModeDeclarationModes.contains( value ))
	        			{
	        				fModeDeclarationModes.add( value ) ;
	        			}
        			}
        		}
        		else if ( "Test".equals( qname ))
        		{
        			// Stored as given; the outer constructor maps it to a version code and rejects
        			// anything other than 3.3 and 3.5.1.
        			fTestVersion = attributes.getValue( "version" ) ;
        			
        			if ( fTestVersion == null )
        			{
        				abort( "Error - Missing `%s` attribute for `%s` element", "version", "Test" ) ;
        			}
        		}
        		else if ( "Autosar".equals( qname ))
        		{
        			// Becomes null when the attribute is missing, which turns off the outer
        			// version comparison.
        			fAutoSARVersion = attributes.getValue( "version" ) ;
        		}
        		else if ( "ASAPinfo".equals( qname ))
        		{
        			if ( ! fImpExProvider.isASAP())
        			{
        				fImpExProvider.sendMessage( "Import - Warning: Ignoring `ASAPinfo` element when importing into a none ASAP module" ) ;
        			}
        			else
        			{
        				// Only the exact lower-case values integer and physical set
        				// fRepresentation. Any other storage value leaves it null, and the outer
        				// constructor then aborts as if ASAPinfo were missing.
        				String storage = attributes.getValue( "storage" ) ;

        				if ( storage != null )
        				{
        					if ( "integer".equals( storage ))
        					{
        				        fRepresentation = ImpExProvider.Representation.Integer ;
        					}
        					
        		        	if ( "physical".equals( storage ))
        		        	{
        		        		fRepresentation = ImpExProvider.Representation.Physical ;
        		        	}
        				}
        			}
        		}
        		else if ( "Id".equals( qname ))
                {
                    // Requirement Ids and Component children are left out of the template.
                    // Requirements and Components each receive one fixed child below instead, and
                    // endElement skips the pop for the left-out elements.
                    if ( fElementStack.peek().getName().equals( "Requirements" ))
                    {
                        //--- Not stored in template
                        return ;
                    }
                }
                else if ( "Component".equals( qname ))
                {
                    if ( fElementStack.peek().getName().equals( "Components" ))
                    {
                        //--- Not stored in template
                        return ;
                    }
                }

        		// The first copied element becomes the template root under the fixed name
        		// Template, without its own name or attributes. Every later element is copied with
        		// its name and attributes under the current stack top.
        		if ( fTemplateElement == null )
        		{
        			fElementStack.push( fTemplateElement = new XMLElement( "Template" )) ;
        		}
        		else
        		{
        			XMLElement top_element = fElementStack.peek() ;
        			XMLElement new_element = new XMLElement( qname, attributes ) ;
        			
        			// Editor and Testcase receive fixed attribute values, including $(TESTOBJECT)
        			// for sut and an empty name and purpose. fTestCaseElement ends up as the last
        			// Testcase copied before template building stops.
        			if ( "Editor".equals( qname ))
        			{
        				new_element.addAttribute( "name", "Tessy" ) ;
        				new_element.addAttribute( "version", "$(Tessy Version Number)" ) ;
        			}
        			else if ( "Testcase".equals( qname ))
                    {
                        new_element.addAttribute( "sut", "$(TESTOBJECT)" ) ;
                        new_element.addAttribute( "name", "" ) ;
                        new_element.addAttribute( "purpose", "" ) ;
                        fTestCaseElement = new_element ;
                    }
        			else if ( "Components".equals( qname ))
                    {
                        XMLElement child = new XMLElement( "Component" ) ;
                        child.addAttribute( "name", "$(TESTOBJECT)" ) ;
                        new_element.appendChild( child )  ;
                    }
        			else if ( "Requirements".equals( qname ))
                    {
                        XMLElement child = new XMLElement( "Requirement" ) ;
                        child.addAttribute( "id", "$(REQUIREMENTS)" ) ;
                        new_element.appendChild( child )  ;
                    }

        			top_element.appendChild( new_element ) ;
        			fElementStack.push( new_element ) ;
        		}
        	}

    		// Handled outside the template block so that every Timestamp in the file updates the
    		// count. The last absCycle seen in a test case wins: 0, 5 and 10 leave 10, and a
    		// Timestamp without absCycle leaves the count unchanged.
    		if ( "Timestamp".equals( qname ))
    		{
    			String absCycle = attributes.getValue( "absCycle" ) ;
    			
    			if ( absCycle != null )
    			{
    				fNumberTeststeps = Integer.parseInt( absCycle ) ;
    			}
    		}
        }

        /**
         * Pops only for elements that startElement pushed. Runnables and Runnable return early, a
         * null or empty stack means template building has stopped, and left-out Id and Component
         * children leave their parents on top.
         */
        @Override
        public void endElement( String uri, String localName, String qname )
        {
        	if ( "ModeDeclarationGroup".equals( qname ))
        	{
        		if ( fCurrentGroupModes != null )
        		{
        			// HashSet iteration order is not defined, so a group's modes enter
        			// fRunnableModes in no fixed order.
        			for( String mode : fCurrentGroupModes )
        			{
        				//--- directly collect modes for verification
        				if ( !fRunnableModes.contains( mode))
        				{
        					fRunnableModes.add( mode ) ;
        				}
        			}
        		}

        		// Clearing marks the end of the group, so Mode elements that follow are not
        		// treated as declarations.
        		fCurrentGroupModes = null ;
        	}
        	else if ( "Testcase".equals( qname ))
        	{
        		// Adds the last absCycle plus one: Timestamps 0, 5 and 10 add 11.
        		fTotalNumberTeststeps += fNumberTeststeps + 1 ;

        		// For application tests the template's test case gets a Runnables element once;
        		// the first closing Testcase adds it, and later ones find it already there. It
        		// holds the first Runnable read so far, or a default with starttime 0, cycletime
        		// 0.01, mode RUN and sequencenumber 1.
        		if (( ! fImpExProvider.isComponentTest()) &&
        			( fTestCaseElement != null ) && 
        			( fTestCaseElement.getChild( "Runnables", false ) == null ))
        		{
	        		//--- This is an application test case. Must create a Runnables element.
	        		//--- If no runnable element found use default values
	        		XMLElement runnables = new XMLElement( "Runnables" ) ;

	        		if ( fRunnableElement == null )
	        		{
	        			fRunnableElement = new XMLElement( "Runnable" ) ;
	        			fRunnableElement.addAttribute( "name", "$(TESTOBJECT)" ) ;
	        			fRunnableElement.addAttribute( "starttime", "0" ) ;
	        			fRunnableElement.addAttribute( "cycletime", "0.01" ) ;
	        			fRunnableElement.addAttribute( "mode", "RUN" ) ;
	        			fRunnableElement.addAttribute( "sequencenumber", "1" ) ;
	        		}
	        		
	        		runnables.appendChild( fRunnableElement ) ;
	        		fTestCaseElement.appendChild( runnables ) ;
        		}

	        	// Reset so that a Runnable outside a test case is not attached to the previous
	        	// test case's Runnables.
	        	fRunnableTestCase     = null ;
        		fCurrentRunnableNames = null ;
        	}
        	else if ( "Runnables".equals( qname ))
        	{
        		return ;
        	}
        	else if ( "Runnable".equals( qname ))
        	{
        		return ;
        	}
        	
            if (( fElementStack == null ) || fElementStack.isEmpty())
            {
                return ;
            }
            else if ( "Id".equals( qname ))
            {
                if ( fElementStack.peek().getName().equals( "Requirements" ))
                {
                    return ;
                }
            }
            else if ( "Component".equals( qname ))
            {
                if ( fElementStack.peek().getName().equals( "Components" ))
                {
                    return ;
                }
            }
            
            fElementStack.pop() ;
        }

    	/**
    	 * Validates one component-test Runnable and appends a converted copy. Times go from
    	 * seconds to whole milliseconds, a declared mode becomes its index in
    	 * fModeDeclarationModes, and segmentsynchronous becomes -1.
    	 */
    	private void addRunnable( Attributes attributes )
    	{
    		String name     = attributes.getValue( "name" ) ;
    		String starttime = attributes.getValue( "starttime" ) ;
    		String cycletime = attributes.getValue( "cycletime" ) ;
    		String mode     = attributes.getValue( "mode" ) ;
    		String sequence = attributes.getValue( "sequencenumber" ) ;
    		
    		if ( name == null )
    		{
    			abort( "Error - Missing `%s` attribute for `%s` element", "name", "Runnable" ) ;
    		}
    		else if ( name.isEmpty())
    		{
    			abort( "Error - Empty value for `%s` attribute in `%s` element", "name", "Runnable" ) ;
    		}
    		else if ( fCurrentRunnableNames.contains( name ))
    		{
    			abort( "Error - Duplicate `%s` (%s) entry", "Runnable", name ) ;
    		}
    		
    		fCurrentRunnableNames.add( name ) ;
    		
    		if ( mode == null )
    		{
    			abort( "Error - Missing `%s` attribute for `%s` element", "mode", "Runnable" ) ;
    		}
    		else if ( mode.isEmpty())
    		{
    			abort( "Error - Empty value for `%s` attribute in `%s` element", "mode", "Runnable" ) ;
    		}
    		else if ( ! "segmentsynchronous".equals( mode )) 
    		{
    			// Modes are checked against the declarations read so far, so a
    			// ModeDeclarationGroup must come before the Runnables that use it. A mode at
    			// position 1 of the list, such as RUN after OFF, becomes 1.
    			if ( ! fModeDeclarationModes.contains( mode ))
    			{
    				abort( "Error - The given value (%s) for `%s` attribute was not declared", mode, "mode" ) ;
    			}
    			else
    			{
    				mode = fModeDeclarationModes.indexOf( mode ) + "" ;
    			}
    		}

    		if ( sequence == null )
    		{
    			abort( "Error - Missing `%s` attribute for `%s` element", "sequencenumber", "Runnable" ) ;
    		}
    		else if ( sequence.isEmpty())
    		{
    			abort( "Error - Empty value for `%s` attribute for `%s` element", "sequencenumber", "Runnable" ) ;
    		}
    		else
    		{
    			try
    			{
    				// Only the form is checked, and the text is stored as given: 01 stays 01, and
    				// a negative number passes here, though the main pass later rejects values of
    				// zero or below.
    				Integer.parseInt( sequence ) ;
    			}
    			catch( NumberFormatException exception )
    			{
    				abort( "Error - The given value (%s) for the `%s` attribute is invalid", sequence, "sequencenumber" ) ;
    			}
    		}

    		if ( cycletime == null )
    		{
    			// A missing cycletime is allowed only for segmentsynchronous runnables. It then
    			// stays the text 0 without conversion.
    			if ( ! "segmentsynchronous".equals( mode )) 
    			{
    				abort( "Error - Missing `%s` attribute for `%s` element", "cycletime", "Runnable" ) ;
    			}
    			else
    			{
    				cycletime = "0" ;
    			}
    		}
    		else if ( cycletime.isEmpty())
    		{
    			abort( "Error - Empty value for `%s` attribute for `%s` element", "cycletime", "Runnable" ) ;
    		}
    		else	
    		{
    			// segmentsynchronous requires the exact text 0.001; 0.0010 and 1e-3 are rejected
    			// even though they parse to the same number.
    			if ( "segmentsynchronous".equals( mode ) && !cycletime.equals( "0.001" )) 
        		{
    				abort( "Error - The given value (%s) for `%s` attribute is invalid for %s mode", cycletime, "cycletime", "segmentsynchronous" ) ;
        		}

        	    try
        	    {
	        	    // Seconds become whole milliseconds, with truncation: 0.01 gives 10 and 0.0015
	        	    // gives 1.
	        	    float f_cycletime = Float.parseFloat( cycletime ) ;
	        	    int   i_cycletime = (int) ( f_cycletime * 1000 ) ;
	        	    
	        	    cycletime = Integer.toString( i_cycletime ) ;
        	    }
	            catch( NumberFormatException nfe )
	            {
	                abort( "Error - The given value (%s) for the `%s` attribute is invalid", cycletime, "cycletime" ) ;
	            }
    		}

    		if ( starttime == null )
    		{
    			if ( ! "segmentsynchronous".equals( mode )) 
    			{
    				abort( "Error - Missing `%s` attribute for `%s` element", "starttime", "Runnable" ) ;
    			}
    			else
    			{
    				starttime = "0" ;
    			}
    		}
    		else if ( starttime.isEmpty())
    		{
    			abort( "Error - Empty value for `%s` attribute for `%s` element", "starttime", "Runnable" ) ;
    		}
    		else 
    		{
    			// For segmentsynchronous only the texts 0 and 0.0 are accepted.
    			if ( "segmentsynchronous".equals( mode ))
            	{
            		if ( ! starttime.equals( "0" )  )
            		{
            			if ( ! starttime.equals( "0.0" ))
            			{
                			abort( "Error - The given value (%s) for `%s` attribute is invalid for %s mode", starttime, "starttime", "segmentsynchronous" ) ;
            			}
            		}
            	}
    			
        	    try
        	    {
        		    float f_starttime = Float.parseFloat( starttime ) ;
        		    // Uses the same seconds-to-milliseconds truncation as cycletime: 0.5 gives
        		    // 500.
        		    int   i_starttime = (int) ( f_starttime * 1000 ) ;
        		    
        		    starttime = Integer.toString( i_starttime ) ;
        	    }
	            catch( NumberFormatException nfe )
	            {
	                abort( "Error - The given value (%s) for the `%s` attribute is invalid", starttime, "starttime" ) ;
	            }
    		}
    		
    		// Done last because the checks above compare mode against segmentsynchronous; declared
    		// modes were already replaced by their index.
    		if ( "segmentsynchronous".equals( mode ))
    		{
    			mode = "-1" ;
    		}
    		
    		XMLElement runnable = new XMLElement( "Runnable" ) ;
    		
    		runnable.addAttribute( "name", name ) ;
    		runnable.addAttribute( "starttime", starttime ) ;
    		runnable.addAttribute( "cycletime", cycletime ) ;
    		runnable.addAttribute( "mode", mode ) ;
    		runnable.addAttribute( "sequencenumber", sequence ) ;

    		// fRunnableTestCase is non-null here because startElement calls this method only while
    		// it is set, inside a component test case.
    		fRunnableTestCase.appendChild( runnable ) ;
        }
    }
}
