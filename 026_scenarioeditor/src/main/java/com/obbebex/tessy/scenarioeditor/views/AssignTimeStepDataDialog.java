/*
 * Dialog that asks for a whole-number time step and a forward or backward direction.
 * createDialogArea builds a form with the number field, the project's time unit read through the
 * scenario factory, and two radio buttons with Forward selected. OK starts disabled, and a modify
 * listener enables it only while the field holds digits. okPressed copies the field and the radio
 * choice into fields before the dialog closes, so getTime and isForward are read after the dialog
 * returns.
 */
package com.obbebex.tessy.scenarioeditor.views;

import com.obbebex.tessy.sce.controller.ScenarioFactory;
import com.obbebex.ui.commons.ColorDescriptor;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class AssignTimeStepDataDialog extends Dialog {

 /** Dialog title. */
 private static final String TITLE = "Assign Time Step Data";
 /** Dialog headline. */
 private static final String HEADLINE = "Assign value(s) for";
 /** Label of the forward radio button. */
 private static final String LABEL_FORWARD = "Forward";
 /** Label of the backward radio button. */
 private static final String LABEL_BACKWARD = "Backward";

 /** Factory to retrieve time unit. */
 private ScenarioFactory scenarioFactory;
 /** Time step input (to be parsed as integer). */
 private Text timeText;
 /** Forward radio button. */
 private Button buttonForward;
 /** Edited time step. */
 private int time = Integer.MIN_VALUE;
 /** Whether forward was selected. */
 private boolean forward;

 /**
  * Create dialog.
  * @param parentShell Parent shell
  * @param factory Scenario Factory (provides time unit)
  */
 public AssignTimeStepDataDialog(Shell parentShell, ScenarioFactory factory) {
   super(parentShell);
   this.scenarioFactory = factory;
 }

 @Override
 protected void configureShell(Shell shell) {
   super.configureShell(shell);
   shell.setText(TITLE);
 }

 @Override
protected Control createButtonBar(Composite parent) {
   Control buttonBar = super.createButtonBar(parent);
   // Applied after super returns, so it replaces the background that createButtonsForButtonBar
   // gave the bar composite.
   buttonBar.setBackground(ColorDescriptor.WHITE.getColor());
   parent.setBackground(ColorDescriptor.WHITE.getColor());
   return buttonBar;
 }

 @Override
protected void createButtonsForButtonBar(Composite parent) {
   parent.setBackground(ColorDescriptor.BLACK.getColor());
   super.createButtonsForButtonBar(parent);
   // An empty field therefore cannot be confirmed until the user types at least one digit.
   getButton(IDialogConstants.OK_ID).setEnabled(false);
 }

 @Override
 protected Control createDialogArea(Composite parent) {
   parent.setLayoutData(new GridData(GridData.FILL_BOTH));

   FormToolkit toolkit = new FormToolkit(parent.getDisplay());
   final Form form = toolkit.createForm(parent);
   form.setLayoutData(new GridData(GridData.FILL_BOTH));
   form.setForeground(ColorDescriptor.BLACK.getColor());

   Composite body = form.getBody();
   body.setLayout(new GridLayout());
   body.setLayoutData(new GridData(GridData.FILL_BOTH));

   Composite top = toolkit.createComposite(body);
   top.setLayout(new GridLayout(3, false));
   top.setLayoutData(new GridData(GridData.FILL_BOTH));
   top.setForeground(ColorDescriptor.WHITE.getColor());

   Label label = toolkit.createLabel(top, HEADLINE);
   label.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));

   timeText = toolkit.createText(top, "");
   timeText.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
   timeText.addModifyListener(new ModifyListener() {
    public void modifyText(ModifyEvent e) {
      String text = timeText.getText();
      // matches needs the whole text to be digits, so "12" enables OK while "", "-3" or " 5"
      // disable it.
      getButton(IDialogConstants.OK_ID).setEnabled(text.matches("[0-9]+"));
    }
  });
   timeText.setFocus();

   // Third column of the row, so headline, field and unit read as one line, such as "Assign
   // value(s) for 5" followed by the unit.
   label = toolkit.createLabel(top, scenarioFactory.getScenarioProject().getTimeUnit());
   label.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));

   buttonForward = toolkit.createButton(top, LABEL_FORWARD, SWT.RADIO);
   // Spanning all three columns puts each radio button on its own row; both share one composite,
   // so SWT keeps them mutually exclusive.
   buttonForward.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 3, 1));
   buttonForward.setSelection(true);

   Button button = toolkit.createButton(top, LABEL_BACKWARD, SWT.RADIO);
   button.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 3, 1));

   return parent;
 }

 @Override
protected void okPressed() {
   // Digits-only text can still exceed the int range, for example "99999999999", which makes
   // parsing fail.
   try {
     time = Integer.parseInt(timeText.getText());
   } catch (NumberFormatException e) {
     time = Integer.MIN_VALUE;
   }
   // Read before super.okPressed closes the dialog and disposes its widgets, after which the
   // button can no longer be queried.
   forward = buttonForward.getSelection();

   super.okPressed();
 }

 /**
  * @return The entered time step, or Integer.MIN_VALUE if it could not be parsed
  */
 public int getTime() {
   // Also Integer.MIN_VALUE when the dialog was cancelled, since only okPressed assigns time.
   return time;
 }

 /**
  * @return whether to assign to forward or backward direction
  */
 public boolean isForward() {
   // False as well when the dialog was cancelled, since only okPressed sets it.
   return forward;
 }
}
