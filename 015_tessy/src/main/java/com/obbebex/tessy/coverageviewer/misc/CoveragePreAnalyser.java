/*
 * Works out per-function coverage by combining two XML sources: function elements read from a
 * report through XmlHelper, and a second document loaded from file with MCC tables, MCDC tables
 * and C1 test-step data. analyse first builds a Function for each function element, holding its
 * branch and condition ids. It then maps each table row to a function through its condition id,
 * and each reached branch and function id from the test steps back onto the same objects. The
 * shared funcMap is rebuilt on every analyse call, and getFunctionByConditionID searches it, so it
 * only gives results after analyse has filled it.
 */
package com.obbebex.tessy.coverageviewer.misc;

import com.obbebex.tessy.coverageviewer.misc.xml.XmlHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

public class CoveragePreAnalyser
{
  /**
   * Keyed by function id; a later element with the same id replaces the earlier Function.
   */
  private HashMap<String, Function> funcMap;

  public class Function
  {
    private String id;
    /**
     * Starts true and can only be cleared, so any single failing check keeps the function
     * uncovered.
     */
    private boolean covered = true;
    private HashSet<String> conditions;
    private HashSet<String> branches;
    /**
     * Stays -1 until analyse stores a computed value.
     */
    private float fC1Coverage = -1.0F;
    private boolean bHasMCC = false;
    private boolean bHasMCDC = false;

    /**
     * Sums over every MCC or MCDC table row mapped to this function; the percentage getters divide
     * them.
     */
    private float fMCCReached_rows = 0.0F;
    private float fMCC_rows = 0.0F;
    private float fMCDCReached_rows = 0.0F;
    private float fMCDC_rows = 0.0F;

    public Function(String id) {
      this.id = id;
      this.conditions = new HashSet();
      this.branches = new HashSet();
    }

    public void addMCCRowCount(float rowCount, float reachedCount) {
      this.fMCC_rows += rowCount;
      this.fMCCReached_rows += reachedCount;
    }

    public void addMCDCRowCount(float rowCount, float reachedCount) {
      this.fMCDC_rows += rowCount;
      this.fMCDCReached_rows += reachedCount;
    }

    public void addCondition(String condition) {
      this.conditions.add(condition);
    }

    public void addBranch(String branch) {
      this.branches.add(branch);
    }

    public boolean hasBranch(String b) {
      return this.branches.contains(b);
    }

    public boolean hasCondition(String b) {
      return this.conditions.contains(b);
    }

    public HashSet<String> getBranches() {
      return this.branches;
    }

    /**
     * Acts as a one-way latch: after setCovered(false), a later setCovered(true) is ignored and
     * the flag stays false.
     */
    public void setCovered(boolean covered) {
      if (!covered)
        this.covered = false;
    }

    public boolean isCovered()
    {
      return this.covered;
    }

    public String getID() {
      return this.id;
    }

    public float getC1Coverage() {
      return this.fC1Coverage;
    }

    public void setC1Coverage(float c1Coverage) {
      this.fC1Coverage = c1Coverage;
    }

    /**
     * For example, 8 rows with 6 reached gives 100 * 0.75 = 75.0; with no rows added it returns -1
     * instead of dividing by zero.
     */
    public float getMCCCoverage() {
      if (this.fMCC_rows > 0.0F) {
        return 100.0F * (this.fMCCReached_rows / this.fMCC_rows);
      }
      return -1.0F;
    }

    public float getMCDCCoverage() {
      if (this.fMCDC_rows > 0.0F) {
        return 100.0F * (this.fMCDCReached_rows / this.fMCDC_rows);
      }
      return -1.0F;
    }

    public boolean hasMCC() {
      return this.bHasMCC;
    }

    public boolean hasMCDC() {
      return this.bHasMCDC;
    }
  }

  public HashMap<String, Function> analyse(String xmlReport, String tessyCode)
  {
    this.funcMap = new HashMap();

    List<Element> func = XmlHelper.getFunctionElements(xmlReport);
    for (Element f : func)
    {
      // Branches take every child of "branches" whatever its element name; conditions take only
      // "condition" children that have an id.
      Function function = new Function(f.getAttributeValue("id"));
      Element conditionas = f.getChild("conditions");
      Element b = f.getChild("branches");
      if (b != null)
      {
        List<Element> child = b.getChildren();
        for (Element e : child) {
          function.addBranch(e.getAttributeValue("id"));
        }
      }
      if (conditionas != null)
      {
        List<Element> child = conditionas.getChildren("condition");
        for (Element e : child) {
          String id = e.getAttributeValue("id");
          if (id != null)
            function.addCondition(id);
        }
      }
      this.funcMap.put(function.getID(), function);
    }

    Document doc1 = XmlHelper.createDocumentFromFile(tessyCode);

    // Each table row is matched by its id against the functions' condition ids; rows that match no
    // function are skipped.
    List<Element> mccRows = doc1.getRootElement().getChild("mcc_tables").getChildren();
    for (Element e : mccRows) {
      String id = e.getAttributeValue("id");
      String covStr = e.getAttributeValue("coverage");
      String rowCountStr = e.getAttributeValue("row_count");
      String reachedRowsCountStr = e.getAttributeValue("reached_rows_count");

      Function func2 = getFunctionByConditionID(id);
      if (func2 != null) {
        // This is an exact string comparison, so "100.0" or "100" also clear the covered flag.
        if (!covStr.equals("100.00")) {
          func2.setCovered(false);
        }
        // Row counts are added only when both attributes are present, so a row can clear the flag
        // without changing the MCC percentage.
        if ((rowCountStr != null) && (reachedRowsCountStr != null)) {
          func2.addMCCRowCount(Float.parseFloat(rowCountStr), Float.parseFloat(reachedRowsCountStr));
        }
      }
    }

    mccRows = doc1.getRootElement().getChild("mcdc_tables").getChildren();
    for (Element e : mccRows) {
      String id = e.getAttributeValue("id");
      String covStr = e.getAttributeValue("coverage");
      String rowCountStr = e.getAttributeValue("row_count");
      String reachedRowsCountStr = e.getAttributeValue("reached_rows_count");

      Function func2 = getFunctionByConditionID(id);
      if (func2 != null) {
        if (!covStr.equals("100.00")) {
          func2.setCovered(false);
        }
        if ((rowCountStr != null) && (reachedRowsCountStr != null)) {
          func2.addMCDCRowCount(Float.parseFloat(rowCountStr), Float.parseFloat(reachedRowsCountStr));
        }
      }
    }

    // Without c1_data the list is empty, so both sets stay empty and the emptiness checks below
    // skip their coverage tests.
    Element element = doc1.getRootElement().getChild("c1_data");
    List<Element> tests = null;

    if (element != null)
      tests = element.getChildren("teststep");
    else {
      tests = new ArrayList();
    }
    Set<String> coveredBranch = new HashSet();
    Set<String> coveredFuncs = new HashSet();

    // Sets collect ids across all test steps; child elements named other than branch or function
    // are ignored.
    for (Element e : tests)
    {
      List<Element> childs = e.getChildren();

      for (Element node : childs) {
        String id = node.getAttributeValue("id");

        if (node.getName().equals("branch")) {
          // only branches without fall_through or with fall_through="1" count as covered
          String fall_through = node.getAttributeValue("fall_through");
          if ((fall_through != null) && (!fall_through.equals("1")))
            continue;
          coveredBranch.add(id);

        }
        else if (node.getName().equals("function"))
        {
          coveredFuncs.add(id);
        }
      }
    }

    Collection<Function> funcs = this.funcMap.values();

    for (Function function : funcs) {
      String id = function.getID();

      // An empty set means no function data at all, not that every function was missed.
      if ((!coveredFuncs.isEmpty()) && 
        (!coveredFuncs.contains(id)))
      {
        function.setCovered(false);
      }

      Collection<String> myBranches = function.getBranches();
      float coverage = 0.0F;

      if (myBranches.size() > 0)
      {
        int covered = 0;

        for (String branch : myBranches) {
          if (coveredBranch.contains(branch)) {
            covered++;
          }
        }

        // Multiplying by 100.0F first makes the division float, e.g. 3 of 4 branches gives 300 / 4
        // = 75.0.
        coverage = 100.0F * covered / myBranches.size();
      } else {
        // A function without branches gets 100 if any test step reached it, else 0.
        coverage = coveredFuncs.contains(function.getID()) ? 100.0F : 0.0F;
      }

      function.setC1Coverage(coverage);

      // Any branch of the function missing from the reached set clears covered, but only when at
      // least one branch was reached anywhere.
      if ((!coveredBranch.isEmpty()) && 
        (!coveredBranch.containsAll(myBranches)))
      {
        function.setCovered(false);
      }
    }
    return this.funcMap;
  }

  /**
   * Scans all functions in HashMap order and returns the first whose conditions contain the id, or
   * null when none does.
   */
  public Function getFunctionByConditionID(String id)
  {
    Collection<Function> funcs = this.funcMap.values();
    for (Function function : funcs) {
      if (function.hasCondition(id)) {
        return function;
      }
    }
    return null;
  }
}
