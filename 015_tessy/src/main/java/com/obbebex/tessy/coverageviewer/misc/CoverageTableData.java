/*
 * Holds a table's header and rows of cells; each getter replaces a missing array with a stored
 * empty one, so callers never receive null.
 */
package com.obbebex.tessy.coverageviewer.misc;

public class CoverageTableData
{
  String[] header;
  String[][] content;

  public CoverageTableData()
  {
  }

  public String[] getHeader()
  {
    if (this.header == null) {
      this.header = new String[0];
    }
    return this.header;
  }

  public void setHeader(String[] header) {
    this.header = header;
  }

  public String[][] getContent() {
    if (this.content == null) {
      this.content = new String[0][0];
    }
    return this.content;
  }

  public void setContent(String[][] content) {
    this.content = content;
  }
}
