package com.obbebex.tessy.coverageviewer.misc;

/**
 * Holds the MCC and MCDC tables and percentages for one condition id; every field stays null until
 * set.
 */
public class CoverageData {
  private String[] arMCDCHeader = null;
  private String[][] arMCDCContent = null;
  
  private String[] arMCCHeader = null;
  private String[][] arMCCContent = null;
  
  private String sNoMCCCoverageText = null;
  private String sNoMCDCCoverageText = null;
  
  private String sMCDCCoverageInPercent = null;
  private String sMCCCoverageInPercent = null;
  
  private int conditionID;
  
  /**
   * The condition id is the key used by the builder's cData map.
   */
  public CoverageData(int conditionID) {
    this.conditionID = conditionID;
  }
  
  public int getConditionID() {
    return conditionID;
  }
  
  /**
   * @return the arMCDCHeader
   */
  public String[] getMCDCHeader() {
    // The array is returned as is, so changes by the caller show up here.
    return arMCDCHeader;
  }

  /**
   * @param arMCDCHeader the arMCDCHeader to set
   */
  public void setMCDCHeader(String[] arMCDCHeader) {
    this.arMCDCHeader = arMCDCHeader;
  }

  /**
   * @return the arMCDCContent
   */
  public String[][] getMCDCContent() {
    return arMCDCContent;
  }

  /**
   * @param arMCDCContent the arMCDCContent to set
   */
  public void setMCDCContent(String[][] arMCDCContent) {
    this.arMCDCContent = arMCDCContent;
  }

  /**
   * @return the arMCCHeader
   */
  public String[] getMCCHeader() {
    return arMCCHeader;
  }

  /**
   * @param arMCCHeader the arMCCHeader to set
   */
  public void setMCCHeader(String[] arMCCHeader) {
    this.arMCCHeader = arMCCHeader;
  }

  /**
   * @return the arMCCContent
   */
  public String[][] getMCCContent() {
    return arMCCContent;
  }

  /**
   * @param arMCCContent the arMCCContent to set
   */
  public void setMCCContent(String[][] arMCCContent) {
    this.arMCCContent = arMCCContent;
  }

  /**
   * @return the sNoMCCCoverageText
   */
  public String getNoMCCCoverageText() {
    return sNoMCCCoverageText;
  }

  /**
   * @param sNoMCCCoverageText the sNoMCCCoverageText to set
   */
  public void setNoMCCCoverageText(String sNoMCCCoverageText) {
    this.sNoMCCCoverageText = sNoMCCCoverageText;
  }

  /**
   * @return the sNoMCDCCoverageText
   */
  public String getNoMCDCCoverageText() {
    return sNoMCDCCoverageText;
  }

  /**
   * @param sNoMCDCCoverageText the sNoMCDCCoverageText to set
   */
  public void setNoMCDCCoverageText(String sNoMCDCCoverageText) {
    this.sNoMCDCCoverageText = sNoMCDCCoverageText;
  }

  /**
   * @return the sMCDCCoverageInPercent
   */
  public String getMCDCCoverageInPercent() {
    return sMCDCCoverageInPercent;
  }

  /**
   * @param sMCDCCoverageInPercent the sMCDCCoverageInPercent to set
   */
  public void setMCDCCoverageInPercent(String sMCDCCoverageInPercent) {
    this.sMCDCCoverageInPercent = sMCDCCoverageInPercent;
  }

  /**
   * @return the sMCCCoverageInPercent
   */
  public String getMCCCoverageInPercent() {
    return sMCCCoverageInPercent;
  }

  /**
   * @param sMCCCoverageInPercent the sMCCCoverageInPercent to set
   */
  public void setMCCCoverageInPercent(String sMCCCoverageInPercent) {
    this.sMCCCoverageInPercent = sMCCCoverageInPercent;
  }

  
  
  

}
