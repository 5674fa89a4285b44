/*
 * Holds a free-form prolog and epilog string for an import or export test item through plain
 * accessors; both stay null until their setter is called.
 */
package com.obbebex.tessy.impex.impl;

import com.obbebex.tessy.impex.api.ImpExTestItem;

public class ImpExTestItemImpl implements ImpExTestItem {

  // ********************************************************************************
  // interface ImpExTestItem
  // ********************************************************************************

  @Override
  public String getEpilog() {
    return fEpilog;
  }

  @Override
  public String getProlog() {
    return fProlog;
  }

  @Override
  public void setEpilog(String epilog) {
    fEpilog = epilog;
  }

  @Override
  public void setProlog(String prolog) {
    fProlog = prolog;
  }

  protected String fProlog;
  protected String fEpilog;
}
