/*
 * Parses a coverage XML file with SAX and gathers MCC and MCDC tables for each condition id, plus
 * C1, MCC and MCDC coverage for each function. The constructor first loads every function with its
 * branch and condition ids from the flow file named by DataFilenameManager, then parses, so the
 * callbacks can find a table's function by condition id. startElement and endElement share a
 * state, set by the section tags, that decides where table rows and teststeps go;
 * CoverageTableBuilder collects each table's rows, and endDocument derives C1 percentages. The
 * most recently built instance is kept statically for getInstance.
 */
package com.obbebex.tessy.coverageviewer.misc;

import com.obbebex.tessy.coverageviewer.managers.DataFilenameManager;
import com.obbebex.tessy.coverageviewer.managers.TeststepManager;
import com.obbebex.tessy.coverageviewer.misc.xml.XmlHelper;
import com.obbebex.tessy.coverageviewer.model.code.Teststep;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.jdom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class CoverageDataBuilder extends DefaultHandler{
  /**
   * Set by every constructor call, so getInstance returns the latest builder.
   */
  private static CoverageDataBuilder instance = null;
  private TeststepManager tm = TeststepManager.getInstance();
  
  private String filename = null;
  
  /**
   * Ids of branches seen in any teststep with fall_through missing or "0"; finalizePreAnalyzing
   * counts them per function.
   */
  private HashSet<String> hsBranchCov = new HashSet<String>();
  /**
   * Ids of functions that appear in any teststep.
   */
  private HashSet<String> hsFuncCov = new HashSet<String>();
  
  /**
   * Maps a condition id to its tables and percent strings; an id met again, for example in both
   * the MCC and MCDC sections, reuses its entry.
   */
  private HashMap<Integer, CoverageData> cData = new HashMap<Integer, CoverageData>();
  
  private CoverageData coverageData;
  
  private boolean hasTestSteps = false;
  private boolean hasC1Data = false;
  
  private boolean hasMCDCTables = false;
  private boolean hasMCCTables = false;
  
  
	enum ElementState {
		MCC, 
    MCDC,
    C1
	}
	
	/**
	 * Null until the first section tag; teststeps are only recorded while it is C1.
	 */
	private ElementState state;
	
  /**
   * Replaced at each coverage_table start; row and column tags assume a table has been opened.
   */
  private CoverageTableBuilder ctb = null;
  
  long startTime = 0;
  
  private Teststep actualProcessedTeststep = null;
  
  //helper class
  public class Function {
    private String id;
    private HashSet<String> conditions;
    private HashSet<String> branches;
    
    /**
     * Stays -1 when no C1 value was set, and isCovered then skips the C1 check.
     */
    private float fC1Coverage = -1;
    
    //MCC Data
    private float fMCCReached_rows = 0;
    /**
     * Sums over every table matched to this function; the percentages are computed from these
     * sums.
     */
    private float fMCC_rows = 0;
    
    //MCDC Data
    private float fMCDCReached_rows = 0;
    private float fMCDC_rows = 0;
    
    public Function(String id) {
      this.id = id;
      conditions = new HashSet<String>();
      branches = new HashSet<String>();
    }
    
    public void addMCCRowCount(float rows, float reachedRows) {
      fMCC_rows += rows;
      fMCCReached_rows += reachedRows;
    }
    
    public void addMCDCRowCount(float rows, float reachedRows) {
      fMCDC_rows += rows;
      fMCDCReached_rows += reachedRows;
    }
    
    public void addCondition(String cond) {
      conditions.add(cond);
    }
    
    public void addBranch(String branch) {
      branches.add(branch);
    }
    
    public boolean hasBranch(String branch) {
      return branches.contains(branch);
    }
    
    public boolean hasCondition(String cond) {
      return conditions.contains(cond);
    }
    
    public HashSet<String> getBranches() {
      return branches;
    }
    
    /**
     * True only when each metric present is 100; a function with no MCC, MCDC or C1 data counts as
     * covered.
     */
    public boolean isCovered() {
      boolean bRet = true;
      
      if (hasMCC()) {
        bRet &= (getMCCCoverage()==100) ? true : false;
      }
      if (hasMCDC()) {
        bRet &= (getMCDCCoverage()==100) ? true : false;
      }
      if (getC1Coverage()>-1) {
        bRet &= (getC1Coverage()==100) ? true : false;
      }
      
      return bRet;
    }
    
    public String getID() {
      return id;
    }

    /**
     * @return the fC1Coverage
     */
    public float getC1Coverage() {
      return fC1Coverage;
    }

    /**
     * @param coverage the fC1Coverage to set
     */
    public void setC1Coverage(float coverage) {
      fC1Coverage = coverage;
    }
    
    /**
     * For example, tables with 4 rows of which 3 reached and 4 rows of which 1 reached give 4/8 =
     * 50; without rows the result is -1.
     */
    public float getMCCCoverage() {
      if (fMCC_rows>0) {
        return (fMCCReached_rows / fMCC_rows)*100.0f;
      }
      return -1;
    }
    
    public float getMCDCCoverage() {
      if (fMCDC_rows>0) {
        return (fMCDCReached_rows / fMCDC_rows)*100.0f;
      }
      return -1;
    }
    
    
    public boolean hasMCC() {
      if (fMCC_rows>0) {
        return true;
      }
      return false;
    }
    
    public boolean hasMCDC() {
      if (fMCDC_rows>0) {
        return true;
      }
      return false;
    }
    
    
  };
  
  private HashMap<String, Function> funcMap;
  
  /**
   * initFunctions must run before saxIt because the callbacks and endDocument read funcMap; a null
   * file parses nothing and leaves funcMap null.
   */
  public CoverageDataBuilder(String file) {
    filename = file;
    instance = this;
    
    if (filename != null) {
      initFunctions();
      saxIt();
    }
  }
  
  private void saxIt() {
    try
    {

      // External entities are turned off where the parser allows it; otherwise parsing goes on
      // with its defaults.
      XMLReader xr = XMLReaderFactory.createXMLReader();     
      try {
        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (SAXException e) {
        // parser does not support disabling external entities
      }
      InputSource is = new InputSource(new FileReader(filename));
      xr.setContentHandler(this); 
      // Any read or parse error is printed and swallowed, keeping whatever was collected up to
      // that point.
      xr.parse(is);
    } catch(Exception ex) {
       ex.printStackTrace();
    }
  }
  
  /**
   * Throws instead of creating one, since a builder needs a file name.
   */
  public static CoverageDataBuilder getInstance() {
    if(instance == null)
      throw new NullPointerException("CoverageDataBuilder : Create instance first");
    
    return instance;
  }
  
  public String[] getMCDCHeaderData(int conditionId) {
    // Each of these getters returns null for a condition id that had no coverage_table.
    CoverageData data = cData.get(conditionId);
    if (data!=null) {
      return data.getMCDCHeader();
    }
    return null;
  }
  
  public String [][] getMCDCColumnData(int conditionId) {
    CoverageData data = cData.get(conditionId);
    if (data!=null) {
      return data.getMCDCContent();
    }
    return null;
  }

  public String[] getMCCHeaderData(int conditionId) {
    CoverageData data = cData.get(conditionId);
    if (data!=null) {
      return data.getMCCHeader();
    }
    return null;
  }
  
  public String [][] getMCCColumnData(int conditionId) {
    CoverageData data = cData.get(conditionId);
    if (data!=null) {
      return data.getMCCContent();
    }
    return null;
  }
  
  public String getMCDCCoverageInPercent(int conditionId) {
    CoverageData data = cData.get(conditionId);
    if (data!=null) {
      return data.getMCDCCoverageInPercent();
    }
    return null;
  }
  
  public String getMCCCoverageInPercent(int conditionId) {
    CoverageData data = cData.get(conditionId);
    if (data!=null) {
      return data.getMCCCoverageInPercent();
    }
    return null;
  }
  
  public String getMCCTableDefaultText(int conditionId) {
    // The same text for any id.
    return "No Data available";
  }
  
  public String getMCDCTableDefaultText(int conditionId) {
    return "No Data available";
  }
  
  /**
   * xml sax parsing
   */  
  @Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws org.xml.sax.SAXException {
		
    if (qName.equalsIgnoreCase("coverage_table")) {
      interpreteCoverageTableTag(uri, localName, qName, attributes, true);
    } else if (qName.equalsIgnoreCase("mcdc_tables")) {
      state = ElementState.MCDC;
    } else if (qName.equalsIgnoreCase("mcc_tables")) {
      state = ElementState.MCC;
    } else if (qName.equalsIgnoreCase("c1_data")) {
      state = ElementState.C1;
      hasC1Data = true;
    } else if (qName.equalsIgnoreCase("row")) {
      // The table flags are raised only for rows inside an MCC or MCDC section.
      ctb.newRow();
      
      if (state==ElementState.MCC) {
        hasMCCTables = true;
      } else if (state==ElementState.MCDC) {
        hasMCDCTables = true;
      }
      
    } else if (qName.equalsIgnoreCase("column")) {
      String data = attributes.getValue("value");
      ctb.addColumn(data);
    } else if ( qName.equalsIgnoreCase("teststep")) {
      // Teststeps outside c1_data are skipped, and so are their branch and function children,
      // because actualProcessedTeststep stays null.
      if (state==ElementState.C1) { //C1 Report Data!!! 
        hasTestSteps = true;
        String id = attributes.getValue("id");
        actualProcessedTeststep = new Teststep(id);
      }
    } else if ( (qName.equalsIgnoreCase("branch") || qName.equalsIgnoreCase("function")) && actualProcessedTeststep != null) {
       String id = attributes.getValue("id");
       String count = attributes.getValue("count");
       
       if (qName.equalsIgnoreCase("branch")) {
         String fallthrough = attributes.getValue("fall_through");
         
         actualProcessedTeststep.addBranch(id, count, fallthrough);
         
         // Every branch is passed to the teststep, but only these count toward C1 coverage.
         if (fallthrough == null || fallthrough.equals("0")) {
           hsBranchCov.add(id);
         }
         
       } else {
         actualProcessedTeststep.addFunction(id, count);
         
         //a function which is called is considered as covered
         hsFuncCov.add(id);
       }
    }
    
	}
  
  /**
   * The following steps have to be done after the SAX parser has 
   * run through the whole file and all the data is available.
   * This gets called only once.
   */
  @Override
  public void endDocument() throws SAXException {
    // Runs after all teststeps are read, because C1 needs the complete covered sets.
    finalizePreAnalyzing();
  }
  
  public HashMap<String, Function> getFunctionsMap() {
    return funcMap;
  }
  
  
  /**
   * With branches, C1 is the share found in hsBranchCov, e.g. 3 of 4 gives 75.0; without branches
   * it is 100 if the function was called, else 0 when C1 data exists, else -1. It is stored only
   * when the file had a c1_data section.
   */
  private void finalizePreAnalyzing() {

    Collection<Function> c = funcMap.values();
    
    for (Function function : c) {
     Collection<String> branches = function.getBranches(); 
     
     int covCount = 0;
     float coverage = -1;
     
     if (branches.size()>0) {
       for (String branch : branches) {
         if (hsBranchCov.contains(branch)) {
           covCount++;
         }
       }
       coverage = (covCount*100.0f)/branches.size();
     } else {
       if (hsFuncCov.contains(function.getID())) {
         coverage = 100.0f;
       } else  if (hasC1Data()) {
          coverage = 0.0f;
        }
     }
     
     if (hasC1Data) {
       function.setC1Coverage(coverage);
     }
   }
      
  }
  
  public void interpreteCoverageTableTag(String uri, String localName, String qName ,
                                      Attributes attributes, boolean start) throws SAXException {
    if (start) {

      String sIdValue = attributes.getValue("id");
      // A missing or non-numeric id, a state still null, or an unparsable row count throws into
      // the empty catch below, and the rest of this tag's handling is skipped.
      try {
        int conditionId = Integer.parseInt(sIdValue);
        coverageData = cData.get(conditionId);
        if (coverageData==null) {
          coverageData = new CoverageData(conditionId);
          cData.put(conditionId, coverageData);
        }
        
        ctb = new CoverageTableBuilder();

        String sCoverageValue = attributes.getValue("coverage");
        String sCoverageValueCheck = attributes.getValue("coverage");
        String sRowCount = attributes.getValue("row_count");
        String sReachedRowCount = attributes.getValue("reached_rows_count");
        // Linear search through all functions; see getFunctionByConditionID.
        Function func = getFunctionByConditionID(sIdValue);
        if(func!=null) {
          sCoverageValueCheck.equals("100.00");
        }
        
        // C1 tables get a builder but set no percent here.
        switch (state) {
        case MCC: {
          coverageData.setMCCCoverageInPercent(sCoverageValue);
          if (func!=null) {
            //FIXME ?? why multiple rows have the same reached values?
              if(sRowCount!=null && sReachedRowCount!=null) {
                func.addMCCRowCount(Float.parseFloat(sRowCount), Float.parseFloat(sReachedRowCount));
              }
          }
          break;
          } 
        case MCDC: {
          coverageData.setMCDCCoverageInPercent(sCoverageValue);
          if (func!=null) {
            //FIXME ?? why multiple rows have the same reached values?
            if(sRowCount!=null && sReachedRowCount!=null) {
              func.addMCDCRowCount(Float.parseFloat(sRowCount), Float.parseFloat(sReachedRowCount));
            }
          }
          break;
        } 
        default:
          break;
        }
        
      } catch (Exception ex) {
      }
    }
    
  }
  
  @Override
  public void endElement(String uri, String localName,
			String qName) throws org.xml.sax.SAXException {
    // A row end commits the row; a table end stores the header and content in the current
    // condition's data for the section in force.
    if (qName.equalsIgnoreCase("row")) {
      ctb.finishRow();
    } else if(qName.equalsIgnoreCase("coverage_table")) {
      String[][] content = ctb.getContent();
      String[] header = ctb.getHeader();
      switch (state) {
      // Rows of C1 tables are not kept.
      case C1: {
      } 
        break;
      case MCC: {
        coverageData.setMCCContent(content);
        coverageData.setMCCHeader(header);
      } 
        break;
      case MCDC: {
        coverageData.setMCDCContent(content);
        coverageData.setMCDCHeader(header);
      } 
        break;
      default:
        break;
      }
      
    } else if (qName.equalsIgnoreCase("teststep")) {
      // Hands the finished teststep to TeststepManager and clears it so that later branch and
      // function tags are ignored until the next teststep.
      if (actualProcessedTeststep!=null) {
        tm.addTeststep(actualProcessedTeststep);
        actualProcessedTeststep = null;
      }
    }
  }
  
  /**
   * Returns the first function, in HashMap order, whose conditions contain id, or null.
   */
  public Function getFunctionByConditionID(String id) {
    Collection<Function> c = funcMap.values();
    
    for (Function function : c) {
      if (function.hasCondition(id)) {
        return function;
      }
    }
    
    return null;
  }
  
  public boolean hasTeststeps() {
    return hasTestSteps;
  }
	
	class CoverageTableBuilder {
    /**
     * Row 0 is taken as the header, the rest as content.
     */
    ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
    ArrayList<String> actualRow = null;
    
    public void newRow() {
      actualRow = new ArrayList<String>();
    }
    
    public void finishRow() {
      // A row end without a matching row start adds nothing.
      if(actualRow!=null) {
        rows.add(actualRow);
      }
    }
    
    /**
     * Needs newRow first; with actualRow null this throws NullPointerException.
     */
    public void addColumn(String value) {
      actualRow.add(value);
    }
    
    public String[] getHeader() {
      String[] arRet = null;
      if (!rows.isEmpty()) {
        ArrayList<String> header = rows.get(0);
        arRet = new String[header.size()];
        arRet = header.toArray(arRet);
      }
      return arRet;
    }
    
    public String[][] getContent() {
      String[][] arRet = null;
      // Content starts after the header row, so a table of one row or none yields null.
      int contentIndex =1;
      if (rows.size()>contentIndex) {
        
        // The column count comes from the last row started and is used for every row: a header
        // plus two rows of 3 give a 2x3 array.
        arRet = new String[rows.size()-contentIndex][actualRow.size()];
        
        for (int r=contentIndex; r<rows.size(); r++) {
          for (int c=0; c<actualRow.size(); c++) {
            arRet[r-contentIndex][c] = rows.get(r).get(c);
          }
        }
      }
      
      return arRet;
    }
  }
	
	public boolean hasC1Data() {
    return hasC1Data;
  }
	
	public boolean hasMCDCTables() {
    return hasMCDCTables;
  }
	
	public boolean hasMCCTables() {
    return hasMCCTables;
  }
	
	@SuppressWarnings("unchecked")
	public void initFunctions() {

    // Keyed by function id; a repeated id replaces the earlier Function.
    funcMap = new HashMap<String, Function>();

    List<Element> l = XmlHelper.getFunctionElements(DataFilenameManager
        .getInstance().getFlowFilename());

    for (Element el : l) {

      Function func = new Function(el.getAttributeValue("id"));

      Element conds = el.getChild("conditions");

      Element branch = el.getChild("branches");
      
      if(branch!=null) {
        // Every child of branches is taken whatever its tag, while conditions keep only condition
        // children that carry an id.
        List<Element> branches = branch.getChildren();
        for (Element branchID : branches) {
          func.addBranch(branchID.getAttributeValue("id"));
        }
      }
      if (conds != null) {
        List<Element> cl = conds.getChildren("condition");

        for (Element element : cl) {
          String id = element.getAttributeValue("id");
          if (id != null) {
            func.addCondition(id);
          }

        }
      }
      funcMap.put(func.getID(), func);
    }
  }
}
