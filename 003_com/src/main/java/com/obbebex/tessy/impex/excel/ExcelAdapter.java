package com.obbebex.tessy.impex.excel;

import com.obbebex.library.file.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Base class for import/export
 * 
 */
public class ExcelAdapter {

	/*
	 * Excel extensions
	 */
	public static final String OLD_EXCEL_EXTENSION = ".xls";
	public static final String NEW_EXCEL_EXTENSION = ".xlsx";

	/*
	 * Members
	 */
	protected FileInputStream fileIn=null;
	protected Workbook workbook = null;
	protected boolean fVerbose=false;	
	/* Support for import of old stubs-format*/
	protected boolean oldStubFormat=false; 	

    
	/**
	 * return true if old stubs format (inline data) is used
	 */
    public boolean hasOldStubFormat(){
    	return this.oldStubFormat;
    }
    
	/**
	 * Open workbook, initialize members, ...
	 * 
	 * @param excelFile
	 * @param isVerbose
	 * @throws IOException
	 */
	public ExcelAdapter(String excelFile, boolean isVerbose) throws IOException{
		
		fVerbose=isVerbose;
		if (fVerbose)FileUtilities.trace("Initializing Excel importer ...\n");
		File file = new File(excelFile);
		fileIn = new FileInputStream(file);
		// The extension check ignores case. A name ending in neither ".xls" nor ".xlsx" leaves
		// workbook null, and the stream stays open without any error here.
		if (excelFile.toLowerCase().endsWith(OLD_EXCEL_EXTENSION)){
			workbook=new HSSFWorkbook(fileIn);
		}
		else if (excelFile.toLowerCase().endsWith(NEW_EXCEL_EXTENSION)){
			workbook=new XSSFWorkbook(fileIn);
		}
	}
	
	/**
	 * Check table header (==> List of strings per row).
	 * 
	 * @param row
	 * @param cellStart
	 * @param tableHeader
	 * @return true if table header matches
	 */
	protected boolean checkTableHeader(Row row, short cellStart, String[] tableHeader){
		
		//check line length:
		if ((row.getLastCellNum()-cellStart) < tableHeader.length){
			return false;
		}else{
		
			//check entries:
			int tableColumn = 1;	//1st column has already been matched by the caller
			short lastCellNum = row.getLastCellNum();
			// The loop stops at whichever ends first, the row or the header.
			for(int cellColumn=cellStart+1; cellColumn<lastCellNum && tableColumn<tableHeader.length; cellColumn++, tableColumn++){
				Cell cell = row.getCell(cellColumn);
				if (cell==null){
					return false;
				}
				// A non-string cell is accepted without a check, so numeric or blank-typed cells
				// inside the header still count as a match.
				if (cell.getCellType() == CellType.STRING){
					String stringCellValue = cell.getStringCellValue();
					if (!tableHeader[tableColumn].equals(stringCellValue)){
						return false;
					}
				}
			}
		}
		return true;
	}
}
