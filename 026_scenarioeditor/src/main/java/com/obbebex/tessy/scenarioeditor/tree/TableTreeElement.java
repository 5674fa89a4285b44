/*
 * Abstract base for tree elements that keep a link to their parent, replaceable after
 * construction; subclasses supply children and detachment, plus the adapter, comparison and
 * property-change methods the implemented interfaces require.
 */
package com.obbebex.tessy.scenarioeditor.tree;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.util.IPropertyChangeListener;

/**
 * Tree element for templates.
 * 
 */
public abstract class TableTreeElement implements IAdaptable, Comparable, IPropertyChangeListener {

  /** empty array.  */
  protected final static TableTreeElement[] NO_CUILDREN = new TableTreeElement[0];

  private TableTreeElement parent;

  public void setParent(TableTreeElement parent) {
    this.parent = parent;
  }

  public TableTreeElement(TableTreeElement parent) {
    this.parent = parent;

  }

  public TableTreeElement getParent() {
    return parent;
  }

  /**
   * Elements without children can return the shared empty NO_CUILDREN array.
   */
  public abstract TableTreeElement[] getChildren();

  public abstract void removeFromParent();

}
