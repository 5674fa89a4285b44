/*
 * Combo cell editor whose value is the text showing in the combo, not a chosen item.
 */
package com.obbebex.tessy.scenarioeditor.tree;

import com.obbebex.tessy.ui.commons.AutoDropComboBoxCellEditor;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;

public class WTComboEditor extends AutoDropComboBoxCellEditor {
  public WTComboEditor (Composite parent, String [] items,
    boolean editable)
  {
    super(parent, items, editable);
  }

  /**
   * The cast assumes the parent editor's control is a CCombo, and typed text is returned even if
   * it matches no item.
   */
  protected Object doGetValue() {
    return ((CCombo) getControl()).getText();
  }
}
