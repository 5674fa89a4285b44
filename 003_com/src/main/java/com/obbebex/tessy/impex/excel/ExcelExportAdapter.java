package com.obbebex.tessy.impex.excel;

import com.obbebex.tessy.impex.api.ExportAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;

/**
 * Export adapter
 * 
 */
public class ExcelExportAdapter extends ExcelAdapter implements ExportAdapter {

	/*
	 * Members
	 */
	
	/* Sheets of work book */
	private Sheet generelSheet;
	private Sheet propertiesSheet;
	/**
	 * A position with row -1 means the table was not found or the sheet is missing; the add*Row
	 * methods then write nothing and return false.
	 */
	private TablePosition propertiesSheetPos;
	private Sheet userCodeSheet;
	private TablePosition userCodeSheetPos;
	private Sheet stubsSheet;
	private TablePosition stubsSheetPos;
	private Sheet callTraceSheet;
	private TablePosition callTraceSheetPos;
	
	/* List of value sheets - multi sheets are required by large sets of value columns */
	private ArrayList<Sheet>valuesSheets = new ArrayList<Sheet>();

	
	/* Current row position */
	private int currentValuesSheetsRow=0;
	
	/* Maximum of columns per values sheet, when set this value a new values sheet is used */
	private int maxValuesSheetColumns=0; 

	/* Styles */
	private CellStyle headerCellStyle=null;
	private CellStyle firstColumnCellStyle=null;
	private CellStyle tableCellStyle=null;

	
	/**
	 * @param excelFile
	 * @throws IOException
	 */
	public ExcelExportAdapter(String excelFile) throws IOException{
		// verbose mode is always off
		super(excelFile, false);
		
		//Init sheet pointers
		
		//General
		generelSheet=workbook.getSheet(GENERAL_TAB);

		//Properties
		propertiesSheet=workbook.getSheet(PROPERTIES_TAB);
		// Each table anchor is found once, here; later rows are written relative to these
		// positions.
		propertiesSheetPos = findTableStart(propertiesSheet,PROPERTIES_TABLE_HEADER);

		//UserCode
		userCodeSheet=workbook.getSheet(USER_CODE_TAB);
		userCodeSheetPos = findTableStart(userCodeSheet,USER_CODE_TABLE_HEADER);

		//Stubs
		stubsSheet=workbook.getSheet(STUBS_TAB);
		stubsSheetPos = findTableStart(stubsSheet,STUBS_TABLE_HEADER);

		//Call Trace
		callTraceSheet=workbook.getSheet(CALL_TRACE_TAB);
		callTraceSheetPos = findTableStart(callTraceSheet,CALL_TRACE_TABLE_HEADER);		
		
		//Values
		currentValuesSheetsRow=0;

		//Styles
		//Style of the headers of VALUES sheets 
		headerCellStyle=workbook.createCellStyle();
		headerCellStyle.setVerticalAlignment(VerticalAlignment.BOTTOM);
		headerCellStyle.setAlignment(HorizontalAlignment.RIGHT);
		// Values headers are turned 90 degrees so that long variable names fit narrow columns.
		headerCellStyle.setRotation((short)90);
		
		//Style of first column of  VALUES sheets
		firstColumnCellStyle=workbook.createCellStyle();
		firstColumnCellStyle.setVerticalAlignment(VerticalAlignment.BOTTOM);
		firstColumnCellStyle.setAlignment(HorizontalAlignment.LEFT);

		//Style of cells of  VALUES sheets
		tableCellStyle=workbook.createCellStyle();
		tableCellStyle.setVerticalAlignment(VerticalAlignment.BOTTOM);
		tableCellStyle.setAlignment(HorizontalAlignment.RIGHT);		
	}	

	/**
	 * helper class for a table position in a sheet
	 */
	
	class TablePosition{
		/**
		 * Here offset is the column of the first header cell, or of the value cell for fields
		 * found by findTableField; -1 in both means "not found".
		 */
		int row,offset;
		
		/**
		 * constructor for default position
		 */
		public TablePosition(){
			row=-1;
			offset=-1;
		}
			
		/**
		 * @param row
		 * @param column
		 */
		public TablePosition(int row, int column){
			this.row=row;
			this.offset=column;
		}
			
		/**
		 * @return position in next row
		 */
		public int getNextRow(){
			// The -1 "not found" state is kept, so callers can test for > 0. Every call moves the
			// position down one row, even if the caller then rejects the row.
			if(row>-1)row++;
			return row;
		}
	}
	
	
	/**
	 * Save a general 'key & value' field
	 * 
	 * @param key of the field 
	 * @param value of the field
	 */
	@Override
	public boolean saveGeneralValue(String key,String value) {
		if(generelSheet!=null){
			TablePosition pos = findTableField(generelSheet, key);
			// A key in row 0 is treated as not found, because the test is > 0 and not >= 0.
			if(pos.row>0) return saveValue(generelSheet,pos, value);
		}
		return false;
	}
	
	/**
	 * Save a user defined code field
	 * 
	 * @param key of the field 
	 * @param value of the field
	 */
	@Override
	public boolean saveUserCodeValue(String key,String value) {
		if(userCodeSheet!=null){
			TablePosition pos = findTableField(userCodeSheet, key);
			if(pos.row>0) return saveValue(userCodeSheet,pos, value);
		}
		return false;
	}
	
	/**
	 * Append a properties row
	 * 
	 * @param list with properties entries
	 */
	@Override
	public boolean addPropertiesRow(List<String> list) {
		if(propertiesSheet!=null 
				&& propertiesSheetPos.getNextRow()>0 
				&& PROPERTIES_TABLE_HEADER.length==list.size()) {
			saveRow(propertiesSheet,propertiesSheetPos,list);
			return true;
		}
		return false;
	}

	/**
	 * Append a user code row
	 * 
	 * @param list
	 */
	@Override
	public boolean addUserCodeRow(List<String> list){
		if(userCodeSheet!=null 
				&& userCodeSheetPos.getNextRow()>0 
				&& USER_CODE_TABLE_HEADER.length==list.size()) {
			saveRow(userCodeSheet,userCodeSheetPos,list);
			 return true;
		}
		return false;
	}
	
	/**
	 * Append a stubs row
	 * 
	 * @param list with stubs entries 
	 */
	@Override
	public boolean addStubsRow(List<String> list) {
		if(stubsSheet!=null 
				&& stubsSheetPos.getNextRow()>0 
				&& STUBS_TABLE_HEADER.length==list.size()) {
			saveRow(stubsSheet,stubsSheetPos,list);
			 return true;
		}
		return false;
	}	

	/**
	 * Append a Call Trace row
	 * 
	 * @param list with Call Trace entries 
	 */
	@Override
	public boolean addCallTraceRow(List<String> list) {
		if(callTraceSheet!=null 
				&& callTraceSheetPos.getNextRow()>0 
				&& CALL_TRACE_TABLE_HEADER.length==list.size()) {
			saveRow(callTraceSheet,callTraceSheetPos,list);
			 return true;
		}
		return false;
	}		
	
	/**
	 * Append a values row
	 * 
	 * @param list with values entries 
	 */
	@Override
	public boolean addValuesRow(List<String> list) {
			// Unlike the other add methods, this one never returns false. createValuesSheets must
			// be called first: with maxValuesSheetColumns at 0 the modulo throws
			// ArithmeticException.
			saveValuesRow(list);
			return true;
	}
	

	/**
	 * Store value table row 
	 * @param list
	 */
	private void saveValuesRow(List<String> list) {
		int elements=list.size();
		Sheet valuesSheet = null;
		Row row = null;
		
		for(int i=0;i<elements;i++){
			
			//Change of values sheet?
			if(i%maxValuesSheetColumns==0){
				valuesSheet=valuesSheets.get(i/maxValuesSheetColumns);
				row=valuesSheet.createRow(currentValuesSheetsRow);
			}
			
			Cell cell = row.createCell((i%maxValuesSheetColumns));
			
			//Apply style:
			if(currentValuesSheetsRow==0){
				cell.setCellStyle(headerCellStyle);
			}else{
				// Only element 0 gets the first-column style, so continuation sheets start with
				// the normal table style.
				if(i==0){
					cell.setCellStyle(firstColumnCellStyle);
				}else{
					cell.setCellStyle(tableCellStyle);
				}
			}
			cell.setCellValue(list.get(i));			
		}
	
		//increment row pointer
		currentValuesSheetsRow++;
	}
	
	/**
	 * When all values are saved the workbook can be stored
	 * 
	 * @param outFileName
	 * @throws IOException
	 */
	@Override
	public void saveWorkbook(String outFileName) throws IOException{
	    FileOutputStream fileOut;
	    
		// Write the output to a file
	    fileOut = new FileOutputStream(new File(outFileName));
	    
	    // If write throws, the stream is not closed.
	    workbook.write(fileOut);
	    fileOut.close();		
	}	
	
	/**
	 * Find a table using the first table header field
	 * 
	 * @param sheet to find the table 
	 * @param tableHeader has to be match
	 * @return position of the table header, default position if not found
	 */
	private TablePosition findTableStart(Sheet sheet, String[] tableHeader){
		if (sheet==null){	//sheet missing in workbook
			return new TablePosition();
		}

		String tableHeaderFieldKey = null;
		
		//Iterate through all rows of a sheet, exit in case the beginning of 1st field is found

		for (int row=0; row<=sheet.getLastRowNum(); row++){
			Row rowWB = sheet.getRow(row);
			if (rowWB!=null){	//ignore empty rows
				short lastCellNum = rowWB.getLastCellNum();

				for(short cell=0; cell < lastCellNum; cell++) {
					Cell cellWB = rowWB.getCell(cell);
					
					if (cellWB==null){	//ignore empty cells
						continue;
					}
					
					if (cellWB.getCellType() == CellType.STRING) {
						tableHeaderFieldKey = cellWB.getStringCellValue();
					}else{
						tableHeaderFieldKey = null;
					}

					// Only the first header cell is compared here; checkTableHeader checks the
					// rest. The first match wins.
					if (tableHeaderFieldKey!=null && tableHeader[0].equals(tableHeaderFieldKey)){
						if (checkTableHeader(rowWB, cell, tableHeader)){
							return new TablePosition(row,cell);
						}
			        }
				}
            } 
        }
		return new TablePosition();
	}
	
	/**
	 * Find the value cell right of the given key
	 * 
	 * @param sheet to search in
	 * @param key of the field
	 * @return position of the value cell, default position if not found
	 */
	private TablePosition findTableField(Sheet sheet, String key){
		String fieldKey = null;

		//Iterate through all rows of a sheet, exit in case the key is found		
		for (int row=0; row<=sheet.getLastRowNum(); row++){
			Row rowWB = sheet.getRow(row);
            if (rowWB!=null){	//ignore empty rows
            	short lastCellNum = rowWB.getLastCellNum();
                for(short cell=0; cell < lastCellNum; cell++) {
                	Cell cellWB = rowWB.getCell(cell);
                	
    				if (cellWB==null){	//ignore empty cells
    					continue;
    				}
    				
    				if (cellWB.getCellType() == CellType.STRING) {
    	                fieldKey = cellWB.getStringCellValue();
    				}else{
    	                fieldKey = null;
    				}
    				
    				if (fieldKey!=null && key.equals(fieldKey)){
    					// The value is taken to be the cell directly right of the key. Only the
    					// first occurrence of the key counts.
    					return new TablePosition(row,cell+1);
                    }
                }
            } 
        }
		return new TablePosition();
	}
	
	private boolean saveValue(Sheet sheet, TablePosition pos, String value) {
	    Row row = sheet.getRow(pos.row);
	    if(row!=null){
	        Cell cell = row.getCell(pos.offset);
	        // Only an existing row is written to. An existing cell keeps its style; a missing one
	        // is created.
	        if(cell==null)cell=row.createCell(pos.offset);
	        cell.setCellValue(value);
	        return true;
	    }
		return false;
	}

	private void saveRow(Sheet sheet, TablePosition pos, List<String> value) {
	    // createRow replaces any row already at that index, dropping its cells and styling.
	    Row row = sheet.createRow(pos.row);
		int elements=value.size();
		for(int i=0;i<elements;i++){
			Cell cell = row.createCell(i+pos.offset);
			cell.setCellValue(value.get(i));
		}
	}

	@Override
	public void createValuesSheets(int sheetsCount, int columnsCountPerSheet) {
		
		// Calling this again drops the old list, but sheets created by an earlier call stay in the
		// workbook. Creating " 1" and the following sheets a second time would then clash by name.
		valuesSheets.clear();
		
		Sheet valuesSheet = workbook.getSheet(VALUES_TAB);
		
		if(valuesSheet==null){
			valuesSheet=workbook.createSheet(VALUES_TAB);
		}
		valuesSheets.add(valuesSheet);
		
		for(int i=1; i<sheetsCount; i++){
			// Extra sheets are named "Values 1", "Values 2", and so on. Only the first sheet is
			// reused if it is already in the template.
			valuesSheet=workbook.createSheet(VALUES_TAB+' '+i);
			valuesSheets.add(valuesSheet);
		}
		this.maxValuesSheetColumns=columnsCountPerSheet;
	}



}
