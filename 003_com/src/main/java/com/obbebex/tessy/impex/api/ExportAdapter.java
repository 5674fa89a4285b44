package com.obbebex.tessy.impex.api;

import java.io.IOException;
import java.util.List;

/**
 * Interface for export and implemented in database specific exporters
 *  
 */
public interface ExportAdapter extends AdapterConstants {

    /*
     * General
     */
    
    /**
     * @param key of the field
     * @param value of the field
     */
    public boolean saveGeneralValue(String key,String value);
    
    
    /*
     * UserCode
     */
    
    /**
     * @param key of the field
     * @param value of the field
     */
    public boolean saveUserCodeValue(String key,String value);
    
    /**
     * @param list with user code entries 
     */
    public boolean addUserCodeRow(List<String> list);
    
    /*
     * Properties
     */
    
    /**
     * @param list with properties entries 
     */
    public boolean addPropertiesRow(List<String> list);
    
   
    /*
     * Stubs
     */
    
    /**
     * @param list with stubs entries 
     */
    public boolean addStubsRow(List<String> list);

    /*
     * CallTrace 
     */
    
    /**
     * @param list with calltrace entries 
     */
    public boolean addCallTraceRow(List<String> list);
    
    /*
     * Values
     */

    /**
     * @param list with values entries 
     */
    public boolean addValuesRow(List<String> list);
    
    
    /**
     * @param outFileName
     */
    public void saveWorkbook(String outFileName) throws IOException;

    /**
     * Creates values storage sheet(s), multi values-sheets are used by large value tables, in case of more variables than max columns
     * 
     * @param sheetCount 
     * @param columnCount
     */
    public void createValuesSheets(int sheetCount, int columnCount);
  
}
