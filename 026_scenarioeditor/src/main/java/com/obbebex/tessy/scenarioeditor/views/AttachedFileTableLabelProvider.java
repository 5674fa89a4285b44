/*
 * Standard JFace label provider, plus a setDisplay method that keeps nothing.
 */
package com.obbebex.tessy.scenarioeditor.views;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Display;

public class AttachedFileTableLabelProvider extends LabelProvider {

  public void setDisplay(Display display) {

  }
}
