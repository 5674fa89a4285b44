/*
 * Shows a form dialog that collects a new variable's name, pointer level, up to three array
 * dimensions and base type, or edits those of an existing variable, and packs the result into a
 * CreateVariableData. The constructor picks CREATE or EDIT mode, and createDialogArea builds only
 * the sections that mode needs, leaving the fields of absent widgets null. create then builds the
 * inner Controller, which wires listeners, fills initial values and validates. Edits to the name
 * or dimension fields and tree selections rerun updateUI, which shows the first error and disables
 * OK. okPressed reads the widgets back into fCreateData, which getCreateData returns after the
 * dialog closes.
 */
package com.obbebex.tessy.tie.view.dialogs;

import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFEnum;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFStructure;
import com.obbebex.tessy.tie.view.dialogs.model.BasicTypeTreeItem;
import com.obbebex.tessy.tie.view.dialogs.model.BasicTypeTreeParent;
import com.obbebex.tessy.tie.view.dialogs.model.DataItem;
import com.obbebex.tessy.tie.view.dialogs.model.ITreeItem;
import com.obbebex.tessy.tie.view.dialogs.model.TreeRoot;
import com.obbebex.tessy.tie.view.operations.CreateVariableData;
import com.obbebex.tessy.ui.commons.helper.Patterns;
import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.ui.commons.dialog.PersistableDialog;
import com.obbebex.ui.commons.form.MessageClient;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class CreateVariableDialog extends PersistableDialog
{
  /**
   * Set once by the constructor; decides which sections createDialogArea builds and which checks
   * okPressed and updateUI run.
   */
  private DialogMode fMode;

  private static final String TITLE_CREATE = "New Variable";
  private static final String TITLE_EDIT = "Edit Variable";

  private static final String FORM_TITLE = "Edit Variable Settings";
  private static final String NAME_SECTION_TITLE = "Name";
  private static final String NAME_INITIAL_VALUE = "new_variable";
  private static final String TYPE_SECTION_TITLE = "Type";
  private static final String CATEGORY_SECTION_TITLE = "Category";
  private static final String DIMENSION_SECTION_TITLE = "Dimensions";

  private FormToolkit toolkit;
  private Form form;
  private MessageClient messageClient;

  private Text nameText;

  /**
   * The radio buttons exist only in CREATE mode and stay null in EDIT mode.
   */
  private Button variableRadio;
  private Button pointerRadio;
  private Button pointerPointerRadio;

  /**
   * Only created in CREATE mode. The dimension fields exist as three in CREATE mode, or in EDIT
   * mode as one per dimension of an IFArray variable up to three; otherwise they are null.
   */
  private Button createArrayCheckBox;
  private Text firstDimensionText;
  private Text secondDimensionText;
  private Text thirdDimensionText;

  /**
   * Null whenever the type tree is hidden; okPressed, getSelectedItem and updateUI use that null
   * to skip type handling.
   */
  private TreeViewer viewer;
  /**
   * Fetched in create(), after the button bar exists, because updateUI enables and disables it.
   */
  private Button okButton;

  private IDBDatabase database;
  private IDBFunction function;
  /**
   * Null in CREATE mode; the variable being edited in EDIT mode.
   */
  private IFObject fVariable;
  /**
   * Stays null until OK is pressed, so getCreateData returns null after Cancel.
   */
  private CreateVariableData fCreateData;

  /**
   * okPressed stores the ordinal as the pointer level, so the declaration order matters: VARIABLE
   * gives 0, POINTER 1 and POINTER_POINTER 2.
   */
  private enum Category
  {
    VARIABLE("Variable"),
    POINTER("* Pointer to Variable"),
    POINTER_POINTER("** Pointer to Variable");
    private String name;

    Category(String name)
    {
      this.name = name;
    }

    /**
     * The display name doubles as the radio button label.
     */
    @Override
    public String toString()
    {
      return name;
    }
  }

  private enum DialogMode
  {
    CREATE, EDIT;
  }

  /**
   * CREATE mode. The function may be null; updateUI then skips the parameter name clash check.
   */
  public CreateVariableDialog(Shell parentShell,
      IDBDatabase database,
      IDBFunction function)
  {
    super(parentShell);
    Assert.isNotNull(database);
    this.database = database;
    this.function = function;
    fVariable = null;
    fMode = DialogMode.CREATE;
  }

  /**
   * EDIT mode; the variable must be non-null because most EDIT branches read its name, type or
   * dimensions.
   */
  public CreateVariableDialog(Shell parentShell,
      IDBDatabase database,
      IDBFunction function,
      IFObject variable)
  {
    super(parentShell);
    Assert.isNotNull(database);
    Assert.isNotNull(variable);
    this.database = database;
    this.function = function;
    this.fVariable = variable;
    fMode = DialogMode.EDIT;
  }

  /**
   * super.create must run first because it builds the dialog area and the buttons that getButton
   * and the Controller need.
   */
  @Override
  public void create()
  {
    super.create();
    okButton = getButton(IDialogConstants.OK_ID);
    new Controller();
  }

  /**
   * Relies on updateUI having blocked OK until the name, type selection and dimension texts are
   * valid; the assertions and parseInt below would fail otherwise.
   */
  @Override
  protected void okPressed()
  {
    boolean createMode = fMode == DialogMode.CREATE;
    fCreateData = new CreateVariableData();
    fCreateData.fVarName = nameText.getText();
    Assert.isTrue(fCreateData.fVarName.length() > 0);

    // Set a variable type if the type tree is shown:
    // - In CREATE mode the tree is always shown.
    // - In EDIT mode the tree is only shown for scalar types.
    if (createMode || viewer != null)
    {
      // Only a DataItem carries a usable type; category nodes in the tree do not, and updateUI
      // reports an error for them.
      ITreeItem item = getSelectedItem();
      Assert.isNotNull(item);
      Assert.isTrue(item instanceof DataItem);
      Object data = ((DataItem) item).getData();
      // Both fields are cleared first, so a plain IFType selection leaves no stale structure
      // reference.
      fCreateData.fVarType = null;
      fCreateData.fVarReference = null;
      if (data instanceof IFType)
      {
        fCreateData.fVarType = (IFType) data;
      }
      else if (data instanceof IFObject)
      {
        fCreateData.fVarType = ((IFObject) data).getType();
        // A structure selection also keeps the structure itself as the reference, besides its
        // type.
        if (data instanceof IFStructure)
        {
          fCreateData.fVarReference = (IFStructure) data;
        }
      }
      Assert.isNotNull(fCreateData.fVarType);
    }

    // If category is shown, overwrite variable pointer category.
    if (createMode)
    {
      // The radio buttons exist only in CREATE mode, so this branch must stay guarded by
      // createMode.
      CreateVariableDialog.Category category = getSelectedCategory();
      Assert.isNotNull(category);
      fCreateData.fVarPointer = category.ordinal();
    }

    // Any dimension specified?
    if ((createArrayCheckBox != null && createArrayCheckBox.getSelection())
        || ((fMode == DialogMode.EDIT && fVariable.getType() == IFType.ARRAY)))
    {
      // Collects dimensions in order and stops at the first missing field or "-". For example "4",
      // "-", "7" yields {4}: the third value is never read, although updateUI accepts it as a
      // number.
      List<Integer> values = new ArrayList<Integer>(3);
      for (Text t : new Text[]
      { firstDimensionText, secondDimensionText, thirdDimensionText })
      {
        if (t == null)
        {
          break;
        }
        String value = t.getText();
        if (value.equals("-"))
        {
          break;
        }
        values.add(Integer.valueOf(Integer.parseInt(t.getText())));
      }
      // When no dimension is given, fVarArray is left untouched.
      if (!values.isEmpty())
      {
        fCreateData.fVarArray = new int[values.size()];
        for (int i = 0; i < values.size(); ++i)
        {
          fCreateData.fVarArray[i] = values.get(i).intValue();
        }
      }
    }
    // Sets the OK return code and closes.
    setReturnCode(IDialogConstants.OK_ID);
    close();
  }

  public CreateVariableData getCreateData()
  {
    return fCreateData;
  }

  @Override
  protected void configureShell(Shell shell)
  {
    super.configureShell(shell);
    shell.setText(fMode == DialogMode.CREATE ? TITLE_CREATE : TITLE_EDIT);
  }

  /**
   * Paints the button bar and its parent white so they match the form above.
   */
  @Override
  protected Control createButtonBar(Composite parent)
  {
    Control buttonBar = super.createButtonBar(parent);
    buttonBar.setBackground(ColorDescriptor.WHITE.getColor());
    parent.setBackground(ColorDescriptor.WHITE.getColor());
    return buttonBar;
  }

  /**
   * Builds, top to bottom, the name section, the category section (CREATE only), the dimension
   * section (CREATE, or EDIT of an IFArray) and the type tree (when showtypes). The widgets stay
   * empty here; Controller.initializeUI fills them.
   */
  @Override
  protected Control createDialogArea(Composite parent)
  {
    boolean createMode = fMode == DialogMode.CREATE;
    toolkit = new FormToolkit(parent.getDisplay());
    form = toolkit.createForm(parent);
    form.setLayoutData(new GridData(GridData.FILL_BOTH));
    form.setForeground(ColorDescriptor.BLACK.getColor());
    form.setText(FORM_TITLE);
    messageClient = new MessageClient(toolkit, form);
    if (fMode == DialogMode.CREATE)
    {
      messageClient.setInfoMessage("Choose name and type of the new variable.");
    }
    else
    {
      messageClient.setInfoMessage("Change properties of synthetic variable.");
    }

    Composite body = form.getBody();
    body.setLayout(new GridLayout());
    body.setLayoutData(new GridData(GridData.FILL_BOTH));

    Composite top = toolkit.createComposite(body);
    top.setLayout(new GridLayout());
    top.setLayoutData(new GridData(GridData.FILL_BOTH));

    // Section: Variable Name
    Section section = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
    section.setText(NAME_SECTION_TITLE);
    section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    Composite client = toolkit.createComposite(section);
    client.setLayout(new GridLayout());
    client.setLayoutData(new GridData(GridData.FILL_BOTH));
    section.setClient(client);
    nameText = toolkit.createText(client, "");
    nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    if (createMode)
    {
      // Section: Pointer level
      section = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
      section.setText(CATEGORY_SECTION_TITLE);
      section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      client = toolkit.createComposite(section);
      client.setLayout(new GridLayout());
      client.setLayoutData(new GridData(GridData.FILL_BOTH));
      section.setClient(client);
      variableRadio = toolkit.createButton(client, Category.VARIABLE.toString(), SWT.RADIO);
      variableRadio.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      pointerRadio = toolkit.createButton(client, Category.POINTER.toString(), SWT.RADIO);
      pointerRadio.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      pointerPointerRadio =
          toolkit.createButton(client, Category.POINTER_POINTER.toString(), SWT.RADIO);
      pointerPointerRadio.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }

    // Uses instanceof IFArray here, while okPressed and updateUI test getType() == IFType.ARRAY.
    if (createMode || (fVariable instanceof IFArray))
    {
      // Section: Array Dimensions
      section = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
      section.setText(DIMENSION_SECTION_TITLE);
      section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      client = toolkit.createComposite(section);
      client.setLayout(new GridLayout(2, false));
      client.setLayoutData(new GridData(GridData.FILL_BOTH));
      section.setClient(client);

      if (createMode)
      {
        createArrayCheckBox = toolkit.createButton(client, "Create array", SWT.CHECK);
        GridDataFactory.fillDefaults().span(2, 1).applyTo(createArrayCheckBox);
      }

      // In EDIT mode a two-dimensional array gets two fields; at most three fields are ever built.
      int dims;
      if (createMode)
        dims = 3;
      else
        dims = ((IFArray) fVariable).getDimensions().size();

      if (dims >= 1)
      {
        toolkit.createLabel(client, "1. Dimension: ");
        firstDimensionText = toolkit.createText(client, "");
      }
      if (dims >= 2)
      {
        toolkit.createLabel(client, "2. Dimension: ");
        secondDimensionText = toolkit.createText(client, "");
      }
      if (dims >= 3)
      {
        toolkit.createLabel(client, "3. Dimension: ");
        thirdDimensionText = toolkit.createText(client, "");
      }
    }

    // Section: Basic Types
    boolean showtypes;
    // For arrays the element type decides; the tree is only offered for scalar, non-enum types, so
    // for other variables the type cannot be changed here.
    if (fMode == DialogMode.EDIT)
    {
      IFObject type;
      if (fVariable.getType() == IFType.ARRAY)
      {
        type = ((IFArray) fVariable).getArrayType();
      }
      else
      {
        type = fVariable;
      }
      showtypes = (type.getType().isScalar() && !(type instanceof IFEnum));
    }
    else
    {
      showtypes = true;
    }
    if (showtypes)
    {
      section = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
      section.setText(TYPE_SECTION_TITLE);
      section.setLayoutData(new GridData(GridData.FILL_BOTH));
      client = toolkit.createComposite(section);
      client.setLayout(new GridLayout());
      client.setLayoutData(new GridData(GridData.FILL_BOTH));
      section.setClient(client);
      // SWT.SINGLE keeps the selection to one element, so getFirstElement in getSelectedItem sees
      // all of it.
      Tree tree = toolkit.createTree(client, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
      tree.setLayoutData(new GridData(GridData.FILL_BOTH));
      viewer = new TreeViewer(tree);
    }
    return parent;
  }

  /**
   * Returns null when there is no tree, nothing is selected or the selected element is not an
   * ITreeItem.
   */
  private ITreeItem getSelectedItem()
  {
    if (viewer == null)
    {
      return null;
    }
    IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
    if (selection == null || selection.isEmpty())
    {
      return null;
    }
    Object element = selection.getFirstElement();
    if (!(element instanceof ITreeItem))
    {
      return null;
    }
    return (ITreeItem) element;
  }

  /**
   * Returns null when no button is selected; initializeUI selects VARIABLE, so in practice one is
   * set. Only valid in CREATE mode, where the buttons exist.
   */
  private CreateVariableDialog.Category getSelectedCategory()
  {
    if (variableRadio.getSelection())
      return Category.VARIABLE;
    if (pointerRadio.getSelection())
      return Category.POINTER;
    if (pointerPointerRadio.getSelection())
      return Category.POINTER_POINTER;
    return null;
  }

  /**
   * Listeners are added before initializeUI, so the setText calls there already fire updateUI; the
   * final updateUI sets the state after the tree selection is restored.
   */
  private class Controller implements Listener
  {
    public Controller()
    {
      createListeners();
      initializeUI();
      updateUI();
    }

    private void createListeners()
    {
      nameText.addListener(SWT.Modify, this);
      if (createArrayCheckBox != null)
      {
        createArrayCheckBox.addSelectionListener(new SelectionAdapter()
        {
          @Override
          public void widgetSelected(SelectionEvent e)
          {
            // Checking enables array entry with a first dimension of "1", focused and selected,
            // and "-" in the other two; unchecking disables all three and resets them to "-".
            if (createArrayCheckBox.getSelection())
            {
              firstDimensionText.setEnabled(true);
              firstDimensionText.setText("1");
              firstDimensionText.setFocus();
              firstDimensionText.selectAll();
              secondDimensionText.setEnabled(true);
              secondDimensionText.setText("-");
              thirdDimensionText.setEnabled(true);
              thirdDimensionText.setText("-");
            }
            else
            {
              firstDimensionText.setEnabled(false);
              firstDimensionText.setText("-");
              secondDimensionText.setEnabled(false);
              secondDimensionText.setText("-");
              thirdDimensionText.setEnabled(false);
              thirdDimensionText.setText("-");
            }
          }
        });
      }
      // Skips the null fields of an EDIT dialog with fewer than three dimensions.
      for (Text t : new Text[]
      { firstDimensionText, secondDimensionText, thirdDimensionText })
      {
        if (t != null)
        {
          final Text widget = t;
          widget.addModifyListener(new ModifyListener()
          {
            @Override
            public void modifyText(ModifyEvent e)
            {
              // An emptied field is set back to "-" and selected, so the next keystroke replaces
              // it; that setText fires this listener again with "-", which then runs updateUI.
              if (widget.getText().isEmpty())
              {
                widget.setText("-");
                widget.selectAll();
              }
              else
              {
                updateUI();
              }
            }
          });
          // Selecting all on focus lets typing overwrite the "-" placeholder.
          widget.addFocusListener(new FocusAdapter()
          {
            @Override
            public void focusGained(FocusEvent e)
            {
              widget.selectAll();
            }
          });
        }
      }
      if (viewer != null)
      {
        // Tree selections reach updateUI through handleEvent.
        viewer.getControl().addListener(SWT.Selection, this);
        viewer.addDoubleClickListener(new ViewerDoubleClickListener());
      }
    }

    /**
     * Sets each widget to its starting value for the mode; in EDIT mode the name and dimensions
     * come from the variable being edited.
     */
    private void initializeUI()
    {
      boolean createMode = (fMode == DialogMode.CREATE);
      if (createMode)
      {
        nameText.setText(NAME_INITIAL_VALUE);
      }
      else
      {
        nameText.setText(fVariable.getName());
      }
      if (createMode)
      {
        variableRadio.setSelection(true);
      }
      if (createArrayCheckBox != null)
      {
        createArrayCheckBox.setSelection(false);
      }
      if (firstDimensionText != null)
      {
        // In CREATE mode arrays start off, so the fields are disabled with "-" until the checkbox
        // is checked.
        if (createMode)
        {
          firstDimensionText.setEnabled(false);
          firstDimensionText.setText("-");
        }
        else
        {
          firstDimensionText.setEnabled(true);
          // The index is in range because createDialogArea built exactly as many fields as the
          // array has dimensions, up to three.
          firstDimensionText.setText(((IFArray) fVariable).getDimensions().get(0).getSizeString());
        }
      }
      if (secondDimensionText != null)
      {
        if (createMode)
        {
          secondDimensionText.setEnabled(false);
          secondDimensionText.setText("-");
        }
        else
        {
          secondDimensionText.setEnabled(true);
          secondDimensionText.setText(((IFArray) fVariable).getDimensions().get(1).getSizeString());
        }
      }
      if (thirdDimensionText != null)
      {
        if (createMode)
        {
          thirdDimensionText.setEnabled(false);
          thirdDimensionText.setText("-");
        }
        else
        {
          thirdDimensionText.setEnabled(true);
          thirdDimensionText.setText(((IFArray) fVariable).getDimensions().get(2).getSizeString());
        }
      }
      if (viewer != null)
      {
        viewer.setLabelProvider(new TypeLabelProvider());
        viewer.setContentProvider(new TypeContentProvider());
        if (!createMode)
        {
          // In EDIT mode only the basic types are listed, and the top-level items are matched by
          // name against the variable's type string, using the element type for arrays. If none
          // matches, nothing is selected and updateUI reports a missing type.
          BasicTypeTreeParent tree = new BasicTypeTreeParent(null);
          viewer.setInput(tree);
          String typename;
          if (fVariable instanceof IFArray)
            typename = ((IFArray) fVariable).getArrayType().getTypeString();
          else
            typename = fVariable.getTypeString();
          for (TreeItem item : viewer.getTree().getItems())
          {
            // Assumes each top-level row of this tree holds a BasicTypeTreeItem.
            BasicTypeTreeItem btitem = (BasicTypeTreeItem) item.getData();
            if (typename.equals(btitem.getName()))
            {
              viewer.getTree().setSelection(item);
              break;
            }
          }
        }
        else
        {
          // CREATE mode shows the full type tree built from the database.
          viewer.setInput(new TreeRoot(database));
        }
      }
      nameText.setFocus();
      nameText.selectAll();
    }

    @Override
    public void handleEvent(Event event)
    {
      updateUI();
    }

    /**
     * Runs the checks in order and keeps only the first error; OK is enabled only when none is
     * found.
     */
    private void updateUI()
    {
      ITreeItem item = getSelectedItem();
      String name = nameText.getText();
      String error = null;
      if (name.isEmpty())
      {
        error = "Please enter a name for the variable.";
      }
      else if (!(viewer == null && item == null) && !(item instanceof DataItem))
      {
        error = "Please specify a type for the variable.";
      }
      else
      {
        // Checks for valid IDs.
        if (fMode != DialogMode.EDIT || !name.equals(fVariable.getName()))
        {
          Matcher matcher = Patterns.C_VARIABLE_PATTERN.matcher(name);
          if (!matcher.matches())
          {
            error = String.format("\"%s\" is not a valid name.", name);
          }
          else if (database.hasIdentifier(name))
          {
            error = String.format("A variable named \"%s\" already exists.", name);
          }
          else if (function != null && function.getParameter().findName(name) != null)
          {
            error = String.format("A parameter named \"%s\" already exists.", name);
          }
        }
        // Check array values.
        if (error == null
            && ((createArrayCheckBox != null && createArrayCheckBox.getSelection()) || (fMode == DialogMode.EDIT && fVariable
                .getType() == IFType.ARRAY)))
        {
          // Only the syntax is checked: "-" entries are skipped, "abc" gives an error, and values
          // such as "0" or "-5" pass.
          for (Text t : new Text[]
          { firstDimensionText, secondDimensionText, thirdDimensionText })
          {
            if (t == null)
            {
              continue;
            }
            String text = t.getText();
            if (text.equals("-"))
            {
              continue;
            }
            try
            {
              @SuppressWarnings("unused")
              int dim = Integer.parseInt(text);
            }
            catch (NumberFormatException e)
            {
              error = String.format("\"%s\" is not a valid array dimension.", text);
              break;
            }
          }
        }
      }
      messageClient.setErrorMessage(error);
      okButton.setEnabled(error == null);
    }
  }

  /**
   * Toggles the expansion of a double-clicked node by one level; leaf nodes are ignored.
   */
  private class ViewerDoubleClickListener implements IDoubleClickListener
  {
    @Override
    public void doubleClick(DoubleClickEvent event)
    {
      ISelection selection = event.getSelection();
      if (selection == null || selection.isEmpty())
      {
        return;
      }
      Object element = ((StructuredSelection) selection).getFirstElement();
      if (!viewer.isExpandable(element))
      {
        return;
      }
      if (viewer.getExpandedState(element))
      {
        viewer.collapseToLevel(element, 1);
      }
      else
      {
        viewer.expandToLevel(element, 1);
      }
    }
  }

  /**
   * Assumes every tree element is an ITreeItem and takes its text and image from it.
   */
  private class TypeLabelProvider extends LabelProvider
  {
    @Override
    public String getText(Object element)
    {
      return ((ITreeItem) element).getName();
    }

    @Override
    public Image getImage(Object element)
    {
      return ((ITreeItem) element).getImage();
    }
  }

  /**
   * Assumes the input and every element are ITreeItem nodes.
   */
  private class TypeContentProvider implements ITreeContentProvider
  {
    @Override
    public Object[] getChildren(Object parentElement)
    {
      return ((ITreeItem) parentElement).getChildren();
    }

    @Override
    public Object getParent(Object element)
    {
      return ((ITreeItem) element).getParent();
    }

    @Override
    public boolean hasChildren(Object element)
    {
      return ((ITreeItem) element).hasChildren();
    }

    /**
     * Uses the input's children as the top-level rows, so the TreeRoot or BasicTypeTreeParent
     * input itself is never shown.
     */
    @Override
    public Object[] getElements(Object inputElement)
    {
      return getChildren(inputElement);
    }

    /**
     * Holds no resources, so there is nothing to release or react to.
     */
    @Override
    public void dispose()
    {
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
    }
  }
}
