/*
 * Buffers everything an exporter hands over in memory and writes it out as one YAML stream when
 * saveWorkbook is called. The save methods fill generalMap and userCodeMap, and the add row
 * methods append rows to one list per section; all rows except values rows are passed through
 * dos2unix. Nothing touches the file until saveWorkbook. saveWorkbook then emits one YAML document
 * per section: a Tessy header with version and file type, General, then Properties, User Code,
 * Stubs and Call Trace only when non-empty, and finally Values, which is written even when empty.
 * createValuesSheets does nothing here.
 */
package com.obbebex.tessy.impex.yaml;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.impex.api.ExportAdapter;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YAMLExportAdapter implements ExportAdapter
{
      /**
       * Section stores filled by the save and add methods and read only by saveWorkbook;
       * saveWorkbook does not clear them, so a second save writes the accumulated data again.
       */
      Map<String, String> generalMap = new HashMap<String, String>();
      Map<String, Object> userCodeMap = new HashMap<String, Object>();
      List<ArrayList<String>> propertiesList = new ArrayList<ArrayList<String>>();
      List<ArrayList<String>> userCodeList = new ArrayList<ArrayList<String>>();
      List<ArrayList<String>> stubsList = new ArrayList<ArrayList<String>>();
      List<ArrayList<String>> callTraceList = new ArrayList<ArrayList<String>>();
      List<ArrayList<String>> valuesList = new ArrayList<ArrayList<String>>();
      
      /**
       * Counts addValuesRow calls; only the first two calls (while this is 0 or 1) drop the
       * leading column.
       */
      int currentValuesRow = 0;
      
      @Override public boolean 
      saveGeneralValue(final String field, final String value)
      {
            // A null value is dropped, so the key is absent from the General section rather than
            // written as null.
            if (value != null)
            {
                  generalMap.put(field, value);
            }
            return true; 
      }

      @Override public boolean 
      saveUserCodeValue(final String field, final String value)
      {
            if (value != null)
            {
                  String tmpField = field;
                  // A trailing colon is stripped, e.g. "Definition:" is stored as "Definition";
                  // line endings in the value are converted by dos2unix.
                  if(field.endsWith(":")){
                        tmpField = field.substring(0, field.length()-1);
                  }

                  userCodeMap.put(tmpField, FileUtilities.dos2unix(value));
            }
            
            return true;
      }


      @Override public boolean addPropertiesRow(final List<String> row)
      { 
            propertiesList.add(dos2unix(row));
            return true;
      }

      /**
       * Returns a new list with every cell passed through FileUtilities.dos2unix; a null row
       * yields null, which the callers still append as a null entry.
       */
      private ArrayList<String>
      dos2unix(final List<String> row)
      {
            if(row != null){
                 
                  ArrayList<String> list = new ArrayList<>();
                  for(String value : row){
                        list.add(FileUtilities.dos2unix(value));
                  }

                  return list;
            }
            
            return null;
      }
      
      @Override public boolean addUserCodeRow(final List<String> row)
      { 
            userCodeList.add(dos2unix(row));
            
            return true; 
      }


      @Override public boolean addStubsRow(final List<String> row)
      { 
            stubsList.add(dos2unix(row));
            
            return true; 
      }


      @Override public boolean addCallTraceRow(final List<String> row)
      { 
            callTraceList.add(dos2unix(row));
            
            return true;
      }

      @Override public boolean 
      addValuesRow(final List<String> row)
      { 
            // The first column is skipped in the first two rows
            int startWithColumn = (currentValuesRow < 2) ? 1 : 0 ;
            
            // Example: the first call with ["1","a","b"] stores ["a","b"], while from the third
            // call on ["1","a","b"] is stored unchanged. Cells are copied as given, without
            // dos2unix.
            List<String> newRow = new ArrayList<String>();
            for(int i = startWithColumn; i < row.size(); ++i){
                  newRow.add(row.get(i));
             }
            valuesList.add((ArrayList<String>) newRow);
            currentValuesRow++;
            
            return true; 
      }



      @Override public void
      createValuesSheets(int max, int cols) { }


      @Override public void
      saveWorkbook(final String filename) throws IOException
      {    
            
            List<Map<String, Object>> listOfAllData = new ArrayList<Map<String, Object>>();
            Map<String, Object> tmpMap = null;
            
            // 1st map ... header
            Map<String, String> tessyMap = new HashMap<String, String> ();
            tessyMap.put("Version", FileUtilities.getTessyVersion());
            tessyMap.put("File Type", "Import/Export");
            tmpMap = new HashMap<String, Object>();
            tmpMap.put("Tessy", tessyMap);
            listOfAllData.add(tmpMap);

            // 2nd map ... GeneralMap
            tmpMap = new HashMap<String, Object>();
            tmpMap.put("General", generalMap);
            listOfAllData.add(tmpMap);

            
            if(propertiesList.size() > 0){
                  tmpMap = new HashMap<String, Object>();
                  tmpMap.put("Properties", propertiesList);
                  listOfAllData.add(tmpMap);
            }

            // The user-code rows are nested inside the User Code map under "Test Item List", which
            // is where the importer looks for them; this also makes the User Code section
            // non-empty.
            if(userCodeList.size() > 0){
                  userCodeMap.put("Test Item List", userCodeList);
            }
            
            if(userCodeMap.size() > 0){
                  tmpMap = new HashMap<String, Object>();
                  tmpMap.put("User Code", userCodeMap);
                  listOfAllData.add(tmpMap);
            }

            if(stubsList.size() > 0){
                  tmpMap = new HashMap<String, Object>();
                  tmpMap.put("Stubs", stubsList);
                  listOfAllData.add(tmpMap);
            }

            if(callTraceList.size() > 0){
                  tmpMap = new HashMap<String, Object>();
                  tmpMap.put("Call Trace", callTraceList);
                  listOfAllData.add(tmpMap);
            }
            tmpMap = new HashMap<String, Object>();
            tmpMap.put("Values", valuesList);
            listOfAllData.add(tmpMap);
      
            
            // Output lines are folded at a width of 130 and canonical form is off; dumpAll writes
            // each map of listOfAllData as a separate YAML document.
            DumperOptions dumperOptions = new DumperOptions();
            dumperOptions.setWidth(130);
            dumperOptions.setCanonical(false);
            
            Yaml yaml = new Yaml(dumperOptions);    
            
            Writer writer = new FileWriter(filename);
            yaml.dumpAll(listOfAllData.iterator(), writer);
            
            writer.close();
      }     
}
