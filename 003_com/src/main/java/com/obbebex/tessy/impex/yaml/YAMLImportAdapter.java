/*
 * Reads a multi-document YAML file, as written by the YAML exporter, entirely in the constructor
 * and keeps each section in a field for the retrieve methods to hand out. Every top-level mapping
 * of every document is walked key by key through handleKey, which type-checks the section data,
 * converts table rows with createTestItemList and stores the result; unknown keys are ignored. The
 * file is accepted only if some document carries a Tessy section with File Type "Import/Export";
 * otherwise the constructor throws after reading. Absent sections leave General, Properties and
 * Stubs null, while User Code, Call Trace and Values stay empty.
 */
package com.obbebex.tessy.impex.yaml;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.impex.api.ImportAdapter;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YAMLImportAdapter implements ImportAdapter
{
      /**
       * Results of parsing. handleKey replaces General, Properties, Stubs and Call Trace when a
       * section repeats, but appends to fValuesList, and the retrieve methods return these objects
       * themselves rather than copies.
       */
      Map<String, String> fGeneralMap = null;
      Map<String, Object> fUserCodeMap = new HashMap<String, Object>();
      List<ArrayList<String>> fPropertiesList = null;
      List<ArrayList<String>> fStubsList = null;
      List<ArrayList<String>> fCallTraceList = new ArrayList<ArrayList<String>>();
      List<ArrayList<String>> fValuesList = new ArrayList<ArrayList<String>>();
      
	/** set true during processing to check if really a valid input file */
	private boolean inputFileIsValid = false;
      
      /** Verbose logging flag of class {@link YAMLImportAdapter}  */ 
      private final boolean fVerbose;
      
      /**
       * Create a {@link YAMLImportAdapter} using given file name.
       * 
       * @param filename to be read
       * @param verbose flag for verbose logging
       * @throws Exception
       */
      public  YAMLImportAdapter(final String filename, final boolean verbose) throws Exception
      {
           // Only the Tessy branch of handleKey sets this, and the check after the loop turns a
           // file without that header into an exception.
           inputFileIsValid = false;

           FileReader reader = new FileReader(filename);
           fVerbose = verbose;
          
           if (fVerbose) FileUtilities.trace("Initializing YAML importer ...\n");
           // SafeConstructor limits loading to standard YAML types such as maps, lists, strings
           // and numbers, so documents cannot instantiate arbitrary Java classes.
           Yaml yaml = new Yaml(new SafeConstructor());
           
           if (verbose) FileUtilities.trace("Reading values ...\n");
           // loadAll parses lazily, so documents are read while the loop iterates and a YAML
           // syntax error surfaces from the loop rather than here.
           Iterable<Object> objectIterator = yaml.loadAll(reader);
           		
            for (Object object : objectIterator)
            {
                  // Only mapping documents are handled; a document that is a list or scalar is
                  // skipped. The instanceof check also accepts HashMap subclasses such as the
                  // LinkedHashMap SnakeYAML builds for mappings.
                  if(object instanceof HashMap)
                  {
                        @SuppressWarnings("unchecked") // has been recently checked with instanceof HashMap
                        HashMap<String, Object> h = (HashMap<String, Object>)object;
                        Set<String> keys = h.keySet();

                        // Keys are processed in the map's own order; since validity is checked
                        // only after all documents, the Tessy header need not come first.
                        for(String key : keys){
                              handleKey(key, h);
                        }
                  }
            }
            
            reader.close();
            if (!inputFileIsValid)
            {
                  throw new Exception("Found invalid input file");
            }
      }


      
    /**
     * @param key to be handled for
     * @param sectionMap in which key is searched for
     * @throws Exception if key found and data stored for it is illegal
     */
      @SuppressWarnings("unchecked") // this is all about unsecure casts
      private void 
      handleKey(final String key, final Map<String, ?> sectionMap) throws Exception
      {
           if("General".equals(key)){
                 
                 Object data = sectionMap.get("General");

                 // Data of the wrong shape is ignored, with a warning only in verbose mode, and
                 // the field keeps its previous value.
                 if(data instanceof HashMap)
                 {
                       fGeneralMap = (Map<String, String>) data;
                 }
                 else if (fVerbose)
                 {
                       FileUtilities.trace("WARNING: Found wrong data for section 'General'\n");
                 }
           }
           else if("Properties".equals(key)){
                 Object data = sectionMap.get("Properties");
                 
                 if(data instanceof ArrayList)
                 {
                       List<ArrayList<String>> inputPropertiesList = (List<ArrayList<String>>) data;
  
                       // Replaces any Properties list read earlier, with each row numbered from 1
                       // and every cell turned into a string.
                       fPropertiesList = createTestItemList(inputPropertiesList);
                 }
                 else if (fVerbose)
                 {
                       FileUtilities.trace("WARNING: Found wrong data for section 'Properties'\n");
                 }
           }
           else if("User Code".equals(key)){
                 Object data = sectionMap.get("User Code");
                 
                 if(data instanceof HashMap)
                 {
                       Map<String, Object> userCodeSection = (Map<String, Object>) data;

                       Set<String> userCodeSubeys = userCodeSection.keySet();
                       for(String userCodeKey : userCodeSubeys)
                       {
                             // Matches any prefix of "Definition:", so the colon-less key
                             // "Definition" that the exporter writes is accepted and stored back
                             // under "Definition:". A short key such as "De" also matches here,
                             // because this test runs before the Declaration one.
                             if("Definition:".startsWith(userCodeKey))
                             {
                                   fUserCodeMap.put("Definition:", userCodeSection.get(userCodeKey));
                             }
                             else if("Declaration:".startsWith(userCodeKey))
                             {
                                   fUserCodeMap.put("Declaration:", userCodeSection.get(userCodeKey));
                             }
                             else if("Test Item List".equals(userCodeKey))
                             {
                                   Object userCodeTilData = userCodeSection.get("Test Item List");

                                   if(userCodeTilData instanceof ArrayList)
                                   {
                                         List<ArrayList<String>> inputUserCodeTil = (List<ArrayList<String>>) userCodeTilData;

                                         // The nested rows get the same numbering as the top-level
                                         // tables via createTestItemList.
                                         fUserCodeMap.put("Test Item List", createTestItemList(inputUserCodeTil));
                                   }
                                   else if (fVerbose)
                                   {
                                         FileUtilities.trace("WARNING: Found wrong data for section 'Test Item List'\n");
                                   }
                             }
                             else if (fVerbose)
                             {
                                   FileUtilities.trace("WARNING: Found unknown subsection '" + userCodeKey + "' in section '" + "User Code" + "'"+ "\n");
                             }
                       }
                 }
                 else if (fVerbose)
                 {
                       FileUtilities.trace("WARNING: Found wrong data for section 'User Code'\n");
                 }
           }
           else if("Stubs".equals(key)){
                 Object data = sectionMap.get("Stubs");
                
                 if(data instanceof ArrayList)
                 {
                       List<ArrayList<String>> inputStubsList = (List<ArrayList<String>>) data;

                       fStubsList = createTestItemList(inputStubsList);
                 }
                 else if (fVerbose)
                 {
                       FileUtilities.trace("WARNING: Found wrong data for section 'Stubs'\n");
                 }
           }
           else if("Call Trace".equals(key)){
                 Object data = sectionMap.get("Call Trace");
                 if(data instanceof ArrayList)
                 {
                       List<ArrayList<String>> inputCallTraceList = (List<ArrayList<String>>) data;

                       fCallTraceList = createTestItemList(inputCallTraceList);
                 }
                 else if (fVerbose)
                 {
                       FileUtilities.trace("WARNING: Found wrong data for section 'Call Trace'\n");
                 }
           }
           
           else if("Values".equals(key))
           {
                 Object data = sectionMap.get("Values");
                 if(data instanceof ArrayList)
                 {
                       List<ArrayList<String>> inputValuesList = (List<ArrayList<String>>) data;

                       // rowCount is local, so each Values section numbers its rows from 1 again,
                       // while the rows themselves accumulate in fValuesList.
                       int rowCount = 1;
                       for(List<String> testItemTil : inputValuesList)
                       {
                             ArrayList<String> row = new ArrayList<String>();
                             StringBuffer rowSB = new StringBuffer();
                             
                             // Cells are joined with tabs into one string. Example: the second row
                             // ["a", 3, "c"] becomes ["2", "a\t3\tc"], the same two-column shape
                             // the text importer produces.
                             boolean skipFirst = true;
                             for (Object cell : testItemTil)
                             {
                                   if(!skipFirst)
                                   {
                                         rowSB.append("\t");
                                   }
                                   skipFirst = false;
                                   rowSB.append(cell);
                             }
                             row.add(Integer.toString(rowCount)); // First column contains row number
                             row.add(rowSB.toString());
                             fValuesList.add(row);
                             rowCount++;
                       }
                 }
                 else if (fVerbose)
                 {
                       FileUtilities.trace("WARNING: Found wrong data for section 'Values'\n");
                 }
           }
           else if("Tessy".equals(key))
           {
                 Object data = sectionMap.get("Tessy");
                
                 if(data instanceof HashMap)
                 {
                       Map<String, String> fileInfo = (Map<String, String>) data;
                      
                       String version = fileInfo.get("Version");
                       String fileType = fileInfo.get("File Type");
                       // A missing or different File Type aborts at once with the same exception
                       // the constructor throws for a missing header.
                       if (fileType == null || !fileType.equals("Import/Export"))
                       {	
                             throw new Exception("Found invalid input file");
                       }
                       inputFileIsValid = true;
                 }
                 else if (fVerbose)
                 {
                       FileUtilities.trace("WARNING: Found wrong data for section 'Tessy'\n");
                 }
           }
      }
      
      /**
       * @param testItemTilIn to be converted to internal TaF testItemTil
       * @return internal TestItemList with consecutive test ID as first element
       */
      private ArrayList<ArrayList<String>> 
      createTestItemList(final List<ArrayList<String>> testItemTilIn)
      {
            // Builds a new list of rows, each prefixed with its 1-based position as a string.
            // Example: [["x", 5], ["y"]] becomes [["1","x","5"], ["2","y"]]. A row element that is
            // not a list fails with ClassCastException.
            ArrayList<ArrayList<String>> testItemTilOut = new ArrayList<ArrayList<String>>();
            int testItemCount = 1;

            for( int testItemNumber = 0; testItemNumber < testItemTilIn.size(); testItemNumber++)
            {
                   ArrayList<String> golumn = testItemTilIn.get(testItemNumber);
                   ArrayList<String> newtestItemTil = new ArrayList<String>();

                   newtestItemTil.add(Integer.toString(testItemCount)); // First column contains test item number

                   for(int golumnCount = 0; golumnCount < golumn.size(); golumnCount++)
                   {
                         // An unquoted number comes from the YAML loader as Integer or Double; an empty cell stays null.
                         newtestItemTil.add(Objects.toString((Object) golumn.get(golumnCount), null));
                   }

                   testItemTilOut.add(newtestItemTil);
                   testItemCount++;
            }
            return testItemTilOut;
      }

      /**
       * This is the mapping taken from the YAML document itself, or null if no General mapping was
       * read.
       */
      @Override
      public  Map<String, String>
      retrieveGeneralData()
      {
            return this.fGeneralMap;
      }

      @Override
      public List<?>
      retrievePropertiesData()
      {
            return this.fPropertiesList;
      }
      
      @Override
      public Map<String, Object>
      retrieveUserCodeData()
      {
            // Keys used are "Definition:", "Declaration:" and "Test Item List"; the map is empty
            // if the section is missing.
            return fUserCodeMap;
      }

      @Override
      public List<?>
      retrieveStubsData()
      {
            return this.fStubsList;
      }

      @Override
      public List<?>
      retrieveCallTraceData()
      {
            return this.fCallTraceList;
      }

      /**
       * Always false; no YAML input is treated as the old stub layout.
       */
      @Override
      public boolean
      hasOldStubFormat()
      {
            return false;
      }
      
      /**
       * Rows are [row number, tab-joined cells]; the list is empty when the file has no Values
       * section.
       */
      @Override
      public List<?>
      retrieveValuesData()
      {
            return this.fValuesList;
      }
}
