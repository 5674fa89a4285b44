/*
 * Asks for the name of a new pointer target value and, when the caller allows it, whether it
 * should be an array and of what size. updateUI runs on every edit of the name or size field and
 * whenever the array checkbox is toggled. It validates the trimmed name through checkTargetName
 * against the test object's dynamic object names and its IN and OUT variable names. It also
 * requires a positive decimal size while the array box is checked. OK copies the trimmed name and
 * the parsed size into fields that the getters read after the dialog closes.
 */
package com.obbebex.tessy.application.dialog;

import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.ui.commons.dialog.PersistableTitleAreaDialog;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class CreateDynamicDialog extends PersistableTitleAreaDialog {

   private static final String DIALOG_TITLE = "Create Pointer Target Value";
   private static final String FORM_TITLE = "Edit Pointer Target Value Properties";

   private Text txtName;
   private Button btnArray;
   private Text txtArraySize;

   private String name;
   private boolean allowArray;

   private boolean createArray;
   private int arraySize;

   private TDBTestobject testObject;

   /**
    * The given name pre-fills the name field; allowArray decides whether the array checkbox can be
    * used at all.
    */
   public CreateDynamicDialog(Shell parentShell, TDBTestobject testObject, String name, boolean allowArray) {
      super(parentShell);
      this.testObject = testObject;
      this.name = name;
      this.allowArray = allowArray;
   }

   @Override
   public void create() {
      super.create();
      updateUI();
   }

   @Override
   protected void configureShell(Shell shell) {
      super.configureShell(shell);
      shell.setText(DIALOG_TITLE);
   }

   @Override
   protected void okPressed() {
      if (setValues()) {
         super.okPressed();
      }
   }

   @Override
   protected void createButtonsForButtonBar(Composite parent) {
      Button okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
      createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

      okButton.getParent().setBackground(ColorDescriptor.WHITE.getColor());
      okButton.getParent().getParent().setBackground(ColorDescriptor.WHITE.getColor());

   }

   @Override
   protected Control createDialogArea(Composite parent) {
      setTitle(FORM_TITLE);

      FormToolkit toolkit = new FormToolkit(parent.getDisplay());

      Form form = toolkit.createForm(parent);
      form.setLayoutData(new GridData(GridData.FILL_BOTH));
      form.setForeground(ColorDescriptor.BLACK.getColor());

      Composite body = form.getBody();
      body.setLayout(new GridLayout());
      body.setLayoutData(new GridData(GridData.FILL_BOTH));

      Composite top = toolkit.createComposite(body);
      top.setLayout(new GridLayout(2, false));
      top.setLayoutData(new GridData(GridData.FILL_BOTH));

      toolkit.createLabel(top, "Name:");
      txtName = toolkit.createText(top, this.name, SWT.BORDER);
      txtName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      // The empty label fills the first column of the two-column grid, so the array controls line
      // up under the name field.
      toolkit.createLabel(top, "");
      Composite arrayComposite = toolkit.createComposite(top);
      arrayComposite.setLayout(new FillLayout());
      arrayComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      btnArray = toolkit.createButton(arrayComposite, " as Array of Size", SWT.CHECK);
      btnArray.addSelectionListener(new SelectionAdapter() {

         @Override
         public void widgetSelected(SelectionEvent e) {
            updateUI();
            // updateUI runs first and enables the size field when the box is checked, so focus is
            // moved there only afterwards. Unchecking clears the size, so it must be entered again
            // the next time.
            if (btnArray.getSelection()) {
               txtArraySize.setFocus();
            } else {
               txtArraySize.setText("");
            }
         }
      });
      btnArray.setEnabled(allowArray);

      txtArraySize = toolkit.createText(arrayComposite, "", SWT.BORDER);

      for (Text text : new Text[] { txtName, txtArraySize }) {
         text.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
               updateUI();
            }
         });
      }

      txtName.setFocus();
      return parent;
   }

   private void updateUI() {

      // checkTargetName sets the dialog message itself. The array branch below can replace that
      // message only when the name is valid, so a name error stays visible.
      boolean isValidName = checkTargetName(txtName.getText().trim());

      boolean isArray = btnArray.getSelection();
      // The size must be a decimal number of at least 1 without a leading zero: "12" passes, while
      // "0", "012", "-3" and "" fail.
      boolean isValidArraySize = txtArraySize.getText().trim().matches("[1-9][0-9]*");
      if (isValidName && isArray) {
         if (isValidArraySize) {
            setMessage("");
         } else {
            setMessage("Invalid array size.", IMessageProvider.ERROR);
         }
      }
      // Input is valid with a valid name and, only while the array box is checked, a valid size.
      // For example, a valid name with the box unchecked enables OK whatever the size field holds.
      boolean isValidInput = isValidName && ((!isArray) || isValidArraySize);
      txtArraySize.setEnabled(isArray);
      getButton(IDialogConstants.OK_ID).setEnabled(isValidInput);
      setPreferredSize();
   }

   private boolean setValues() {
      name = txtName.getText().trim();

      createArray = btnArray.getSelection();
      // OK can only be pressed after updateUI accepted the size against the digit pattern; without
      // an array the stored size is 0.
      arraySize = createArray ? Integer.parseInt(txtArraySize.getText().trim()) : 0;
      return true;
   }

   public String getName() {
      return name;
   }

   public boolean createArray() {
      return createArray;
   }

   public int getArraySize() {
      return arraySize;
   }

   /**
    * Returns whether the name is usable and reports the outcome through setMessage, clearing the
    * message on success. The syntax error from the identifier pattern is overwritten when a later
    * check also fails, so an empty name reports emptiness, not invalidity. A name that matches one
    * of the test object's dynamic object names or IN/OUT variable names is rejected with the
    * message for that kind.
    */
   private boolean checkTargetName(String targetName) {

      Set<String> dynamic_names = new HashSet<String>();
      Set<String> interface_names = new HashSet<String>();
      String error = null;

      if (!targetName.matches("[a-zA-Z_][a-zA-Z_0-9]*")) {
         error = "Invalid target name.";
      }

      dynamic_names.addAll(testObject.getDynamicObjectNames());

      for (TDBInterfaceObject i : testObject.getVariables(IFPass.IN)) {
         interface_names.add(i.getName());
      }

      for (TDBInterfaceObject i : testObject.getVariables(IFPass.OUT)) {
         interface_names.add(i.getName());
      }

      if (targetName.isEmpty()) {
         error = "A target name must not be empty.";
      } else if (dynamic_names.contains(targetName)) {
         error = String.format("A dynamic object with the given name `%s` already exists.", targetName);
      } else if (interface_names.contains(targetName)) {
         error = String.format("An interface object with the given name `%s` already exists.", targetName);
      }

      if (error != null) {
         setMessage(error, IMessageProvider.ERROR);
      } else {
         setMessage("");
      }

      return (error == null);
   }
}
