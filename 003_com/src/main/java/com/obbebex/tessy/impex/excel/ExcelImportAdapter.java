/*
 * Reads the inherited POI workbook and turns its sheets into maps and row lists for import. On the
 * "General" and "User Code" sheets, any string cell equal to a known key takes the next non-null
 * string cell to its right as its value. Table sheets are found by the first cell equal to the
 * header's first column, confirmed by checkTableHeader, and read from the next row until the first
 * missing row. Values come from every sheet whose name contains "Values", merged row by row into
 * tab-joined lines with comma decimals and old ranges converted.
 */
package com.obbebex.tessy.impex.excel;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.impex.api.ImportAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * 
 * Retrieve data from CTE/Excel files. Collect the data from the tabs 'General',
 * 'User Code', 'Properties', 'Stubs', 'Call Trace' and the Values-Tab and hand
 * them over to the Tessy control file generation.
 * 
 */
public class ExcelImportAdapter extends ExcelAdapter implements ImportAdapter {
  /**
   * Whole-value match for a comma decimal with digits on both sides, e.g. "-3,25"; "3," and ",5"
   * do not match.
   */
  private static final String GERMAN_FLOAT_NUMBER_PATTERN_STRING = "-?[0-9]+,[0-9]+";
  /**
   * Matches two numbers in brackets separated by one space, each with an optional comma fraction,
   * e.g. "[-1,5 2]".
   */
  private static final String OLD_RANGE_PATTERN_STRING = "\\[-?[0-9]+(,[0-9]+)? -?[0-9]+(,[0-9]+)?\\]";

  /**
   * Compiled once and used with matches(), so the whole trimmed cell text must fit the pattern.
   */
  private static final Pattern GERMAN_FLOAT_NUMBER_PATTERN = Pattern.compile(GERMAN_FLOAT_NUMBER_PATTERN_STRING);
  private static final Pattern OLD_RANGE_PATTERN = Pattern.compile(OLD_RANGE_PATTERN_STRING);

  /**
   * The constructor.
   * 
   * @param inFileName
   *          Name of the file to read from.
   * @param isVerbose
   *          Write out values for checking of conversion.
   * @throws IOException 
   */
  public ExcelImportAdapter(String inFileName, boolean isVerbose) throws IOException {
    super(inFileName, isVerbose);
    if (fVerbose) {
      FileUtilities.trace("Reading values ...\n");
    }
  }

  @Override
  public Map<String, String> retrieveGeneralData() {
    Sheet sheet = workbook.getSheet("General");

    if (sheet == null) {
      return new HashMap<String, String>();
    }
    int lastRowNum = sheet.getLastRowNum();
    Map<String, String> map = new HashMap<String, String>();

    // Keys may sit in any row and column; a key found twice keeps the value of its last
    // occurrence.
    for (int rowNum = 0; rowNum <= lastRowNum; rowNum++) {
      Row row = sheet.getRow(rowNum);
      if (row != null) {
        short lastCellNum = row.getLastCellNum();
        for (short cellNum = 0; cellNum < lastCellNum; cellNum++) {
          Cell cell = row.getCell(cellNum);
          if (cell != null) {
            String key = null;
            if (cell.getCellType() == CellType.STRING) {
              key = cell.getStringCellValue();
            }
            
            if (key != null && GENERAL_TAB_KEYS.contains(key)) {
              // A key in the row's last cell has no value. The do-loop skips null cells to the
              // right, and a value cell that is not a string, such as a number, drops the key. The
              // outer loop resumes after the value cell, so a value equal to a key name is not
              // read as a key.
              if (cellNum < lastCellNum - 1) {
                Cell valueCell = null;
                do {
                  cellNum++;
                  valueCell = row.getCell(cellNum);
                } while (valueCell == null && cellNum < lastCellNum);

                if (valueCell != null && valueCell.getCellType() == CellType.STRING) {
                  String value = valueCell.getStringCellValue();
                  map.put(key, value);
                }
              }
            }
          }
        }
      }
    }

    return map;
  }

  @Override
  public List<?> retrievePropertiesData() {
    // retrieveListOnly returns an empty list for a missing sheet and null only when the sheet
    // exists without the header, so the old header is tried only in that case.
    List<?> list = retrieveListOnly("Properties", PROPERTIES_TABLE_HEADER);
    
    if (list == null) {
      ArrayList<ArrayList<String>> newList = new ArrayList<>();
      
      list = retrieveListOnly("Properties", OLD_PROPERTIES_TABLE_HEADER);
      if (list != null) {
        int length = list.size();
        
        for (int count = 0; count < length; count++) {
          @SuppressWarnings("unchecked")
          List<String> row = (List<String>)list.get(count);
          // Index 0 is the sheet row number added by retrieveTestCaseTable, so index 1 is the
          // first table column. "3.2" splits into case "3" and step "2"; "3" or ".2" keep the
          // whole text with step "0", and rows with an empty test case are dropped.
          String testCase = row.get(1);
          
          if (testCase.length() > 0) {
            String testStep = "0";
            int index = testCase.indexOf(".");
            if (index > 0) {
              testStep = testCase.substring(index + 1);
              testCase = testCase.substring(0, index);
            }
            
            // Rebuilds the row in the new layout: row number, case, step, a constant "1", the old
            // columns 2 to 4, and an empty last column.
            ArrayList<String> newRow = new ArrayList<>();
            newRow.add(0, row.get(0));
            newRow.add(1, testCase);
            newRow.add(2, testStep);
            newRow.add(3, "1");
            newRow.add(4, row.get(2));
            newRow.add(5, row.get(3));
            newRow.add(6, row.get(4));
            newRow.add(7, "");
            
            newList.add(newRow);
          }
        }
        
        return newList;
      }
      else {
        // Neither header present: an empty list, not null, is returned.
        return newList;
      }
    }
    else {
      return list;
    }
  }

  @Override
  public Map<String, Object> retrieveUserCodeData() {
    Sheet sheet = workbook.getSheet("User Code");

    if (sheet == null) {
      return new HashMap<String, Object>();
    }
    int lastRowNum = sheet.getLastRowNum();
    Map<String, Object> map = new HashMap<String, Object>();

    for (int rowNum = 0; rowNum <= lastRowNum; rowNum++) {
      Row row = sheet.getRow(rowNum);
      if (row != null) {
        short lastCellNum = row.getLastCellNum();
        for (short cellNum = 0; cellNum < lastCellNum; cellNum++) {
          Cell cell = row.getCell(cellNum);
          if (cell != null) {
            String key = null;
            if (cell.getCellType() == CellType.STRING) {
              key = cell.getStringCellValue();
            }
            
            if (key != null) {
              // Same key and value scheme as retrieveGeneralData.
              if (USER_CODE_TAB_KEYS.contains(key) && cellNum < lastCellNum - 1) {
                Cell valueCell = null;
                do {
                  cellNum++;
                  valueCell = row.getCell(cellNum);
                } while (valueCell == null && cellNum < lastCellNum);

                if (valueCell != null && valueCell.getCellType() == CellType.STRING) {
                  String value = valueCell.getStringCellValue();
                  map.put(key, value);
                }
              }
              else if (USER_CODE_TABLE_HEADER[0].equals(key)) {
                boolean isBeginOfTable = checkTableHeader(row, cellNum, USER_CODE_TABLE_HEADER);

                if (isBeginOfTable) {
                  // The table starts on the row below its header and spans the header's columns.
                  // Scanning resumes afterward, so rows after the first data row are still checked
                  // for keys, and a second header replaces the stored list.
                  rowNum++;
                  
                  List<?> list = retrieveTestCaseTable(sheet, rowNum, cellNum, cellNum + USER_CODE_TABLE_HEADER.length, false);
                    
                  map.put("Test Item List", list);
                }
              }
            }
          }
        }
      }
    }

    return map;
  }

  @Override
  public List<?> retrieveStubsData() {
    List<?> list = retrieveListOnly("Stubs", STUBS_TABLE_HEADER);
    
    if (list == null) {
      list = retrieveListOnly("Stubs", OLD_STUBS_TABLE_HEADER);
      // The flag is set whenever the new header is missing, and the result is null if the old
      // header is missing too.
      oldStubFormat = true;
    }
    return list;
  }

  @Override
  public List<?> retrieveCallTraceData() {
    // Null when the sheet exists without the header, an empty list when the sheet is missing.
    return retrieveListOnly("Call Trace", CALL_TRACE_TABLE_HEADER);
  }

  @Override
  public List<?> retrieveValuesData() {
    int numberOfSheets = workbook.getNumberOfSheets();
    List<?> list;
    ArrayList<Sheet> sheets = new ArrayList<Sheet>();

    for (int counter = 0; counter < numberOfSheets; counter++) {
      Sheet sheet = workbook.getSheetAt(counter);
      String name = sheet.getSheetName();

      // Case-sensitive match anywhere in the name; sheets keep workbook order, which fixes the
      // order of their cells in each merged line.
      if (name.matches(".*Values.*")) {
        sheets.add(sheet);
      }
    }
    if (sheets.isEmpty()) {
      sheets.add(workbook.getSheetAt(0));
    }

    list = retrieveValuesTables(sheets);

    return list;
  }

  /**
   * The first cell equal to table[0] whose row passes checkTableHeader starts the table; later
   * matches are never looked at.
   */
  private List<?> retrieveListOnly(String tabName, String[] table) {
    Sheet sheet = workbook.getSheet(tabName);

    if (sheet == null) {
      return new ArrayList<List<String>>();
    }
    int lastRowNum = sheet.getLastRowNum();

    for (int rowNum = 0; rowNum <= lastRowNum; rowNum++) {
      Row row = sheet.getRow(rowNum);
      if (row != null) {
        short lastCellNum = row.getLastCellNum();
        for (short cellNum = 0; cellNum < lastCellNum; cellNum++) {
          Cell cell = row.getCell(cellNum);
          if (cell != null) {
            String key = null;
            if (cell.getCellType() == CellType.STRING) {
              key = cell.getStringCellValue();
            }
            
            if (key != null && table[0].equals(key)) {
              boolean isBeginOfTable = checkTableHeader(row, cellNum, table);

              if (isBeginOfTable) {
                rowNum++;
                return retrieveTestCaseTable(sheet, rowNum, cellNum, cellNum + table.length, false);
              }
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Each result row starts with the 1-based sheet row number, then one entry per column from
   * cellNumber up to lastColumn. The table ends at the first null row or at the sheet end. With
   * asOneString, non-empty cells are tab-joined into one entry and a row without any ends the
   * table; callers here pass false.
   */
  private ArrayList<ArrayList<String>> retrieveTestCaseTable(Sheet sheet, int rowNumber, int cellNumber, int lastColumn, boolean asOneString) {
    int lastRowNum = sheet.getLastRowNum();
    ArrayList<ArrayList<String>> list = new ArrayList<ArrayList<String>>();
    boolean atEndOfTable = false;

    for (int rowNum = rowNumber; rowNum <= lastRowNum && !atEndOfTable; rowNum++) {
      Row row = sheet.getRow(rowNum);
      if (row != null) {
        ArrayList<String> rowEntries = new ArrayList<String>();
        short lastCellNum = row.getLastCellNum();
        StringBuffer line = new StringBuffer();
        String stringCellValue = "";
        rowEntries.add(Integer.toString(rowNum + 1));
        
        for (int cellNum = cellNumber; cellNum < lastColumn && !atEndOfTable; cellNum++) {
          // getLastCellNum is one past the last cell, so cellNum equal to it still reaches
          // getCell, gets null and is padded too. Every row thus has the same width: a 3-column
          // header at column 2 gives 4 entries per row.
          if (cellNum > lastCellNum) {
            if (!asOneString) {
              rowEntries.add("");
            }
          }
          else {
            Cell cell = row.getCell(cellNum);
            if (cell != null) {
              stringCellValue = getCellValue(cell);
              if (asOneString) {
                if (stringCellValue.length() > 0) {
                  line.append("\t");
                  line.append(stringCellValue);
                }
              }
              else {
                rowEntries.add(stringCellValue);
              }
            }
            else {
              if (!asOneString) {
                rowEntries.add("");
              }
            }
          }
        }
        if (asOneString) {
          if (line.length() > 0) {
            // substring(1) drops the leading tab added before the first value.
            rowEntries.add(line.substring(1));
          }
          else {
            atEndOfTable = true;
          }
        }
        if (!atEndOfTable) {
          list.add(rowEntries);
        }
      }
      else {
        atEndOfTable = true;
      }
    }

    return list;
  }

  /**
   * The row count comes from the first sheet only, so rows beyond its end in other sheets are
   * ignored. For each row index the non-empty cells of all sheets, in sheet order, are converted
   * and tab-joined into one line. Rows without content are left out, so the stored row numbers can
   * have gaps.
   */
  private ArrayList<ArrayList<String>> retrieveValuesTables(ArrayList<Sheet> sheets) {
    ArrayList<ArrayList<String>> list = new ArrayList<ArrayList<String>>();
    Sheet sheet = sheets.get(0);
    int lastRowNum = sheet.getLastRowNum();
    int lastSheetNum = sheets.size();
    short[] lastColumn = new short[sheets.size()];

    for (int rowNum = 0; rowNum <= lastRowNum; rowNum++) {
      StringBuilder line = new StringBuilder();

      for (int sheetNum = 0; sheetNum < lastSheetNum; sheetNum++) {
        sheet = sheets.get(sheetNum);
        Row row = sheet.getRow(rowNum);
        if (row != null) {
          String stringCellValue = "";
          // The column count is taken from the first non-null row of each sheet and kept for all
          // later rows, so cells right of that width are ignored; a first row with no cells yields
          // -1 and the width is taken again on the next row.
          if (lastColumn[sheetNum] <= 0) {
            lastColumn[sheetNum] = row.getLastCellNum();
          }
          short lastCellNum = lastColumn[sheetNum];

          for (int cellNum = 0; cellNum < lastCellNum; ++cellNum) {
            Cell cell = row.getCell(cellNum);
            if (cell != null) {
              stringCellValue = getCellValue(cell);

              // Cells holding only a newline count as empty.
              if (stringCellValue.length() > 0 && !"\n".equals(stringCellValue)) {
                if (line.length() != 0) {
                  line.append("\t");
                }
                stringCellValue = convertValue(stringCellValue);
                line.append(stringCellValue);
              }
            }
          }
        }
      }

      if (fVerbose) {
        FileUtilities.trace(String.format("  Line %d: %s\n", Integer.valueOf(rowNum + 1), line.toString()));
      }
      if (line.length() > 0) {
        ArrayList<String> rowEntries = new ArrayList<String>();
        rowEntries.add(Integer.toString(rowNum + 1));
        rowEntries.add(line.toString());
        
        list.add(rowEntries);
      }
    }

    // True when the list is empty or every line is only a test marker such as "tc 1.0" or
    // "tc12.3"; \s also accepts the tab separators.
    boolean hasOnlyEmptyRows = true;
    for (ArrayList<String> entry : list) {
      if (!entry.get(1).matches("^\\s*tc\\s*[1-9]\\d*\\.\\d+\\s*")) {
        hasOnlyEmptyRows = false;
        break;
      }
    }
    
    // Two placeholder rows numbered "1" and "2" with empty text are put in front of the marker
    // rows.
    if (hasOnlyEmptyRows) {
      ArrayList<String> rowEntries = new ArrayList<String>();
      rowEntries.add("1");
      rowEntries.add("");
      list.add(0, rowEntries);
      rowEntries = new ArrayList<String>();
      rowEntries.add("2");
      rowEntries.add("");
      list.add(1, rowEntries);
    }
    return list;
  }

  /**
   * Change the different number formats ("," instead of ".", old range format
   * '[min max]' instead of "min:max") according to Tessy format.
   * 
   * @param value
   * @return changed value
   */
  private String convertValue(String value) {
    // "12,5" becomes "12.5".
    if (GERMAN_FLOAT_NUMBER_PATTERN.matcher(value).matches()) {
      return value.replace(",", ".");
    }
    else if (OLD_RANGE_PATTERN.matcher(value).matches()) {
      // "[1,5 -2]" becomes "[1.5:-2]"; the brackets are kept.
      return value.replaceAll(",", ".").replace(" ", ":");
    }
    else {
      return value;
    }
  }

  /**
   * A number comes back through Double.toString, so 3 becomes "3.0" and 10000000 becomes "1.0E7";
   * strings are trimmed, and blank cells give "".
   */
  private String getCellValue(Cell cell, CellType cellType) {
    String errorMessage = "";

    switch (cellType) {
    case BLANK: {
      return ""; // nichts machen
    }

    case BOOLEAN: {
      boolean booleanCellValue = cell.getBooleanCellValue();

      return Boolean.toString(booleanCellValue);
    }

    case ERROR: {
      errorMessage = "Error in cell found";
      break;
    }

    case NUMERIC: {
      double numericCellValue = cell.getNumericCellValue();
      return Double.toString(numericCellValue);
    }

    case STRING: {
      return cell.getStringCellValue().trim();
    }

    default: {
      errorMessage = String.format("Unknown cell type '%s' found", cellType);
    }
    }

    // Reached only for ERROR and unlisted types; the message gives 1-based row and column and the
    // sheet name, and the exception aborts the whole read.
    throw new RuntimeException(String.format("%s (line %d, column %d, sheet '%s')", errorMessage, cell.getRowIndex() + 1, cell.getColumnIndex() + 1, cell.getSheet().getSheetName()));
  }

  private String getCellValue(Cell cell) {
    // Formulas are not evaluated; their last stored result type and value are used.
    if (cell.getCellType() == CellType.FORMULA) {
      return getCellValue(cell, cell.getCachedFormulaResultType());
    }
    else {
      return getCellValue(cell, cell.getCellType());
    }
  }
}
