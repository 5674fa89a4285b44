/*
 * Shows the scenario project's work tasks in an editable two-column tree, under a header row with
 * the calculated cycle time, the time unit and the mode variable. buildModel reads the project
 * from the ScenarioEditorController singleton, caches it in scenarioProject and turns each work
 * task into a function node with property children; most handlers return early while that cache is
 * null. Edits from the two combos and from ValueColumnEditingSupport are written into the project,
 * then setDirty is called and the tree and header text are refreshed. A controller listener
 * rebuilds the model on the display thread whenever the scenario changes. The displayed cycle time
 * is the ggt of the cycle times of all time-based tasks.
 */
package com.obbebex.tessy.scenarioeditor.views;

import com.obbebex.tessy.idb.api.IFObjectList;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFEnum;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.ScenarioProject;
import com.obbebex.tessy.sce.api.SegmentBasedWorkTask;
import com.obbebex.tessy.sce.api.TimeBasedWorkTask;
import com.obbebex.tessy.sce.api.Variable;
import com.obbebex.tessy.sce.api.WorkTask;
import com.obbebex.tessy.sce.controller.ScenarioFactory;
import com.obbebex.tessy.sce.workTask.tree.AbstractWorkTaskTreeNode;
import com.obbebex.tessy.sce.workTask.tree.CrankShaftPositionNode;
import com.obbebex.tessy.sce.workTask.tree.CurrentSegmentVariableNode;
import com.obbebex.tessy.sce.workTask.tree.CycleTimeNode;
import com.obbebex.tessy.sce.workTask.tree.EngineSpeedVariableNode;
import com.obbebex.tessy.sce.workTask.tree.InitalCrankShaftPositionNode;
import com.obbebex.tessy.sce.workTask.tree.ModeNode;
import com.obbebex.tessy.sce.workTask.tree.SegmentCountNode;
import com.obbebex.tessy.sce.workTask.tree.StartTimeNode;
import com.obbebex.tessy.sce.workTask.tree.WorkTaskFunctionNode;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.helper.GraphicsHelper;
import com.obbebex.tessy.scenarioeditor.helper.IteApiHelper;
import com.obbebex.tessy.scenarioeditor.tree.WTComboEditor;
import com.obbebex.ui.icons.common.Icon;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Workbench view part; createPartControl must run before the methods that use viewer or the header
 * widgets, which is why most of them check for null or disposed widgets first.
 */
public class WorkTaskView extends AbstractSCEView {

  /**
   * First entry of the mode-variable combo, and the entry selected when the project has no mode
   * variable.
   */
  private static final String NOT_USED_TEXT = "*not used*";

  /**
   * Tree viewer taken from the FilteredTree; it is also the site's selection provider.
   */
  TreeViewer viewer;
  private ScenarioControllerListener scListener;
  /**
   * Last state passed to setDirty, so the title is rewritten only when the dirty state flips.
   */
  private boolean isModified = false;
  /**
   * Part name read before any dirty marker is added; setTitle prefixes "*" to it.
   */
  private String partName;

  private final String CYCLE_TIME_TEXT = "Calculated Cycle Time: ";
  private Label labCalcTime;
  private CCombo comboTimeUnit;

  /**
   * Project cached by buildModel; null before the model is built and after clear, and the combo
   * handlers then do nothing.
   */
  private ScenarioProject scenarioProject;

  private CCombo comboVarName;

  /**
   * Resets the view to empty: clears the dirty marker, drops the tree input and empties both
   * header texts. viewer and the widgets are used without null checks, so createPartControl must
   * have run.
   */
  public void clear() {
    setDirty(false);
    viewer.setInput(null);
    comboTimeUnit.setText("");
    labCalcTime.setText("");
    scenarioProject = null;
  }

  public StructuredViewer getViewer() {
    return viewer;
  }

  /**
   * Layout data that indents a header label 20 pixels from the control before it.
   */
  private GridData createGridData() {
    GridData gd = new GridData();
    gd.horizontalIndent = 20;
    return gd;
  }

  @Override
  public void createPartControl(Composite parent) {
    FormToolkit toolkit = new FormToolkit(parent.getDisplay());
    ScrolledForm form = toolkit.createScrolledForm(parent);
    form.setText("Work Task");
    Composite body = form.getBody();
    toolkit.decorateFormHeading(form.getForm());

    body.setLayout(new GridLayout(1, true));

    Composite compTime = toolkit.createComposite(body);
    // Five columns hold, in order, the cycle-time label, the unit label and combo, and the
    // variable label and combo.
    compTime.setLayout(new GridLayout(5, false));
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
    compTime.setLayoutData(gd);

    labCalcTime = toolkit.createLabel(compTime, CYCLE_TIME_TEXT);
    Label labUnit = toolkit.createLabel(compTime, "Time Unit: ");
    comboTimeUnit = new CCombo(compTime, SWT.BORDER);
    // comboTimeUnit stays editable, so typed text is stored as the time unit too once Enter,
    // selection or focus loss commits it.
    String[] items = new String[] { "ms", "\u00B5s", "ns" };
    comboTimeUnit.setItems(items);
    comboTimeUnit.pack();

    Label labVar = toolkit.createLabel(compTime, "Mode Variable Name: ");
    labVar.pack();
    comboVarName = new CCombo(compTime, SWT.BORDER);
    // Filled here and again by refreshVarCombo on each scenario change; read-only, so only listed
    // names can be chosen.
    comboVarName.setItems(createVariableNameArray(true));
    comboVarName.setEditable(false);
    comboVarName.setBackground(GraphicsHelper.getDisplay().getSystemColor(SWT.COLOR_WHITE));
    comboVarName.pack();


    Listener comboVarNameListener = new Listener() {

      @Override
      public void handleEvent(Event event) {
        // A KeyUp with Enter falls through to the Selection and FocusOut handling; any other key
        // is ignored.
        switch (event.type) {
          case SWT.KeyUp:
            if (event.keyCode != SWT.CR) {
              break;
            }
          case SWT.Selection:
          case SWT.FocusOut:
            handleModeVariableNameComboInput();
            break;
          default:
            break;
        }

      }
    };
    comboVarName.addListener(SWT.FocusOut, comboVarNameListener);
    comboVarName.addListener(SWT.KeyUp, comboVarNameListener);
    comboVarName.addListener(SWT.Selection, comboVarNameListener);

    labCalcTime.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    labUnit.setLayoutData(createGridData());
    comboTimeUnit.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
    labVar.setLayoutData(createGridData());
    comboVarName.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
    Listener comboTimeUnitListener = new Listener() {

      @Override
      public void handleEvent(Event event) {
        // Same fall-through as the variable combo: Enter, a selection or leaving the combo commits
        // the time unit.
        switch (event.type) {
          case SWT.KeyUp:
            if (event.keyCode != SWT.CR) {
              break;
            }
          case SWT.Selection:
          case SWT.FocusOut:
            handleTimeUnitComboInput();
            break;
          default:
            break;
        }

      }
    };
    comboTimeUnit.addListener(SWT.FocusOut, comboTimeUnitListener);
    comboTimeUnit.addListener(SWT.KeyUp, comboTimeUnitListener);
    comboTimeUnit.addListener(SWT.Selection, comboTimeUnitListener);


    // Matches on node names only; every element is cast, so the tree must hold only
    // AbstractWorkTaskTreeNode objects.
    PatternFilter filter = new PatternFilter() {
      @Override
      protected boolean isLeafMatch(Viewer viewer, Object element) {
        AbstractWorkTaskTreeNode node = (AbstractWorkTaskTreeNode) element;
        return wordMatches(node.getName());
      }
    };
    compTime.pack();
    FilteredTree tree = new FilteredTree(body, SWT.MULTI | SWT.RADIO | SWT.FULL_SELECTION, filter,
        true);
    tree.setInitialText("Type filter text");
    toolkit.adapt(tree);


    viewer = tree.getViewer();
    createColumns(body, viewer);
    viewer.setContentProvider(new WorkTaskTreeContentProvider());
    // buildModel also sets scenarioProject, so it has to run before refreshText, which shows
    // nothing while that field is null.
    viewer.setInput(buildModel());
    refreshText();
    viewer.getTree().setHeaderVisible(false);
    viewer.getTree().setLinesVisible(true);
    viewer.expandAll();


    getSite().setSelectionProvider(viewer);
    // Read here, before any setDirty call can add the star.
    partName = this.getPartName();
    scListener = new ScenarioControllerAdapter() {

      @Override
      public void saveRequested() {
        setDirty(false);
      }

      @Override
      public void scenarioChanged() {
        // Listener calls may come from any thread, so widget work is posted to the display thread.
        GraphicsHelper.getDisplay().asyncExec(new Runnable() {

          @Override
          public void run() {
            if (viewer != null && !viewer.getTree().isDisposed()) {
              // Rebuilding through buildModel refreshes scenarioProject before refreshVarCombo and
              // refreshText read it.
              viewer.setInput(buildModel());
              viewer.refresh();
              viewer.expandAll();
            }
            refreshVarCombo();
            refreshText();
          }
        });
      }
    };
    // Removed again in dispose.
    ScenarioEditorController.getInstance().addScenarioChangeListener(scListener);

    body.layout();
    form.reflow(true);
  }

  /**
   * Creates the variable name array for the mode variable.
   * 
   * @param applyNotUsed - <code>true</code> if "*not used*" should be prepended.
   * @return a ready array, never <code>null</code>.
   */
  public String[] createVariableNameArray(boolean applyNotUsed) {
    // The project comes from the controller, not from the cached field, so this also works before
    // buildModel has run.
    ScenarioProject project = ScenarioEditorController.getInstance().getScenarioProject();
    ScenarioFactory instance =
        project == null ? null : ScenarioFactory.getInstance(project.getTestObject());
    if (instance == null) {
      return new String[] { "*none*" };
    }
    List<Variable> globalVariables = instance.getGlobalVariables();
    // Example: with globals a and b and applyNotUsed true the result is ["*not used*", "a", "b"];
    // with no project or no factory it is the single entry "*none*".
    String[] vals = new String[globalVariables.size() + (applyNotUsed ? 1 : 0)];
    int valueIndex = 0;
    if (applyNotUsed) {
      valueIndex = 1;
      vals[0] = NOT_USED_TEXT;
    }
    for (Variable variable : globalVariables) {
      vals[valueIndex++] = variable.getName();
    }
    return vals;
  }


  /**
   * Reloads the items and selects the project's mode variable by name, or the not-used entry when
   * it has none; when no item matches, nothing is selected here.
   */
  private void refreshVarCombo() {
    if (scenarioProject != null && comboVarName != null && !comboVarName.isDisposed()) {
      String[] items = createVariableNameArray(true);
      comboVarName.setItems(items);
      int index = 0;
      String selectedName;
      Variable modeVariable = scenarioProject.getModeVariable();
      if (modeVariable == null) {
        selectedName = NOT_USED_TEXT;
      } else {
        selectedName = modeVariable.getName();
      }
      for (String item : items) {
        if (item.equals(selectedName)) {
          comboVarName.select(index);
          return;
        }
        index++;
      }
    }
  }


  private void handleModeVariableNameComboInput() {
    if (scenarioProject == null || comboVarName == null || comboVarName.isDisposed()) {
      return;
    }
    // The variables are compared by reference, so the project changes only when the looked-up
    // variable is a different object from the current one.
    Variable mode = scenarioProject.getModeVariable();
    Variable newMode =
        ScenarioFactory.getInstance(scenarioProject.getTestObject()).getVariableByName(
            comboVarName.getText());
    if (mode != newMode) {
      scenarioProject.setModeVariable(newMode);
      setDirty(true);
      List<WorkTask> workTasks = scenarioProject.getWorkTasks();
      // Every time-based task gets mode 0 when a variable was found and -1 when the lookup gave
      // null, so earlier per-task mode values are replaced.
      int m = 0;
      if (newMode == null) {
        m = -1;
      }
      for (WorkTask wt : workTasks) {
        if (wt instanceof TimeBasedWorkTask) {
          ((TimeBasedWorkTask) wt).setMode(m);
        }
      }
      // Refresh so mode rows show the reset value and pick up their new editability from canEdit.
      viewer.refresh();
    }
  }


  /**
   * Stores the combo text as the project's time unit when it differs, then refreshes the label and
   * the rows that print the unit.
   */
  private void handleTimeUnitComboInput() {
    if (scenarioProject == null || comboTimeUnit == null || comboTimeUnit.isDisposed()
        || viewer == null || viewer.getTree().isDisposed()) {
      return;
    }
    String timeUnit = scenarioProject.getTimeUnit();
    String newTime = comboTimeUnit.getText();
    // getTimeUnit must not return null here, since equals is called on it.
    if (!timeUnit.equals(newTime)) {
      scenarioProject.setTimeUnit(newTime);
      setDirty(true);
      refreshText();
      viewer.refresh();
    }
  }

  /**
   * Copies the project's unit into the combo, then shows the cycle time over all time-based tasks
   * with nothing substituted.
   */
  private void refreshText() {
    if (comboTimeUnit != null && !comboTimeUnit.isDisposed() && scenarioProject != null) {
      comboTimeUnit.setText(scenarioProject.getTimeUnit());
    }
    if (labCalcTime != null && !labCalcTime.isDisposed() && scenarioProject != null) {
      int cycle = calculateCycleTime(null, -1);
      String append;
      // A negative result means no project or no work tasks. Example: cycle times 10 and 15 with
      // unit ms give "Calculated Cycle Time: 5 ms"; tasks with none time-based give 0.
      if (cycle < 0) {
        append = "-";
      } else {
        append = String.format("%d %s", cycle, comboTimeUnit.getText());
      }
      labCalcTime.setText(CYCLE_TIME_TEXT + append);
      // Pack and lay out again so a longer text is not clipped in the header row.
      labCalcTime.pack();
      labCalcTime.getParent().layout();
    }
  }

  /**
   * Called by setDirty only when the dirty state changes.
   */
  private void setTitle(boolean dirty) {
    setPartName((dirty ? "*" : "") + partName);

  }

  @Override
  public void dispose() {
    ScenarioEditorController.getInstance().removeScenarioChangeListener(scListener);
    super.dispose();
  }

  @Override
  public void setFocus() {
    if (viewer != null) {
      viewer.getTree().setFocus();
    }
  }

  /**
   * The root is a function node with no parent and no task; the content provider shows only its
   * children, so each work task becomes a top-level row. Tasks that are not time-based are cast to
   * SegmentBasedWorkTask, so the project must hold only these two kinds.
   */
  private AbstractWorkTaskTreeNode buildModel() {
    scenarioProject = ScenarioEditorController.getInstance().getScenarioProject();
    WorkTaskFunctionNode root = new WorkTaskFunctionNode(null, null);
    root.setUserObject(IteApiHelper.getInstance().getTestobject());
    if (scenarioProject != null) {
      List<WorkTask> workTasks = scenarioProject.getWorkTasks();
      for (WorkTask wt : workTasks) {
        if (wt instanceof TimeBasedWorkTask) {
          createTimeBasedWorkTaskNode(root, (TimeBasedWorkTask) wt);
        } else {
          createSegmentBasedWorkTaskNode(root, (SegmentBasedWorkTask) wt);
        }
      }
      return root;
    }
    return root;
  }

  private WorkTaskFunctionNode createSegmentBasedWorkTaskNode(WorkTaskFunctionNode root,
      SegmentBasedWorkTask swt) {
    // Each property node below is built with node as parent and the task it edits; the returned
    // objects are not kept.
    WorkTaskFunctionNode node = new WorkTaskFunctionNode(root, swt);
    node.setUserObject(IteApiHelper.getInstance().getTestobject());
    new SegmentCountNode(node, swt);
    new EngineSpeedVariableNode(node, swt);
    new CurrentSegmentVariableNode(node, swt);
    new CrankShaftPositionNode(node, swt);
    new InitalCrankShaftPositionNode(node, swt);
    return node;
  }

  private WorkTaskFunctionNode createTimeBasedWorkTaskNode(WorkTaskFunctionNode root,
      TimeBasedWorkTask twt) {
    WorkTaskFunctionNode node = new WorkTaskFunctionNode(root, twt);
    node.setUserObject(IteApiHelper.getInstance().getTestobject());
    // Time-based tasks get start time, cycle time and mode rows.
    new StartTimeNode(node, twt);
    new CycleTimeNode(node, twt);
    new ModeNode(node, twt);
    return node;
  }

  /**
   * Column 0 shows names and icons and has no editing support; column 1 shows values and is edited
   * through ValueColumnEditingSupport with index 1.
   */
  private void createColumns(final Composite parent, final TreeViewer viewer) {

    TreeViewerColumn viewerColumn = new TreeViewerColumn(viewer, SWT.NONE);
    TreeColumn column = viewerColumn.getColumn();
    column.setWidth(300);
    column.setResizable(true);
    viewerColumn.setLabelProvider(new NameColumnLabelProvider());

    viewerColumn = new TreeViewerColumn(viewer, SWT.NONE);
    column = viewerColumn.getColumn();
    column.setWidth(300);
    column.setResizable(true);
    viewerColumn.setLabelProvider(new ValueColumnLabelProvider());
    viewerColumn.setEditingSupport(new ValueColumnEditingSupport(viewer, 1));
  }

  /**
   * Chooses a cell editor per node type for the value column and writes accepted edits back into
   * the nodes and the project.
   */
  class ValueColumnEditingSupport extends EditingSupport {
    private int columnIndex;

    public ValueColumnEditingSupport(TreeViewer viewer, int columnIndex) {
      super(viewer);
      this.columnIndex = columnIndex;
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
      // Only column 1 gets editors; a null return leaves the cell without an editor.
      if (columnIndex == 1) {
        if (element instanceof WorkTaskFunctionNode) {
          // Switching the task type is offered only when this system property is exactly "true".
          if ("true".equals(System.getProperty("com.obbebex.sce.allowSegmentBasedWorkTask"))) {

            String[] vals = new String[] { "Time Based", "Segment Based" };
            return new WTComboEditor(viewer.getTree(), vals, false);
          } else {
            return null;
          }
        } else if (element instanceof EngineSpeedVariableNode
            || element instanceof CurrentSegmentVariableNode) {
          // Variable-reference rows offer every global variable by name, without the not-used
          // entry.
          ScenarioFactory instance =
              ScenarioFactory.getInstance(ScenarioEditorController.getInstance().getScenarioProject().getTestObject());
          List<Variable> globalVariables = instance.getGlobalVariables();
          String[] vals = new String[globalVariables.size()];
          int valueIndex = 0;
          for (Variable variable : globalVariables) {
            vals[valueIndex++] = variable.getName();
          }

          return new WTComboEditor(viewer.getTree(), vals, false);
        } else if (element instanceof ModeNode) {
          ScenarioFactory instance =
              ScenarioFactory.getInstance(ScenarioEditorController.getInstance().getScenarioProject().getTestObject());
          // The mode variable is looked up by the header combo's current text; enum variables
          // offer their constant names, other types a text editor. If the lookup or its IF object
          // is null, control falls through to return null.
          Variable variableByName = instance.getVariableByName(comboVarName.getText());
          if (variableByName != null) {
            IFObject ifObject = variableByName.getIfObject();
            if (ifObject != null) {

              if (ifObject.getType() == IFType.ENUM) {
                IFObjectList children = ((IFEnum) ifObject).getChildren();
                String[] enumNames = new String[children.size()];
                for (int x = 0; x < enumNames.length; x++) {
                  enumNames[x] = children.get(x).getName();
                }
                return new WTComboEditor(viewer.getTree(), enumNames, false);
              } else {
                return new TextCellEditor(viewer.getTree());
              }
            }
          }
        } else {

          return new TextCellEditor(viewer.getTree());
        }
      }
      return null;
    }

    @Override
    protected boolean canEdit(Object element) {
      // Mode rows are editable only while a mode variable is set; every other row is editable in
      // column 1.
      if (element instanceof ModeNode) {
        if (scenarioProject.getModeVariable() != null)
          return true;
        else
          return false;
      } else if (columnIndex == 1) {
        return true;
      }
      return false;
    }

    @Override
    protected Object getValue(Object element) {
      // Mode values are stored as integer strings; for an enum mode variable the number is mapped
      // to its constant name, so a stored "2" becomes the name of the constant with value 2.
      if (element instanceof ModeNode) {
        if (scenarioProject.getModeVariable() == null) {
          return "-";
        }
        IFObject ifobj = scenarioProject.getModeVariable().getIfObject();

        if (ifobj.getType() == IFType.ENUM) {
          String value = ((AbstractWorkTaskTreeNode) element).getValue();
          value = ((IFEnum) ifobj).getConstName(Integer.parseInt(value));
          return value;
        }
      }
      if (element instanceof AbstractWorkTaskTreeNode) {
        String value = ((AbstractWorkTaskTreeNode) element).getValue();
        // A null value becomes an empty string for the text editor.
        return value == null ? "" : value;
      }
      return null;
    }

    @Override
    protected void setValue(Object element, Object value) {
      if (element instanceof AbstractWorkTaskTreeNode) {
        // Unchanged input is dropped, so picking the current value neither marks the view dirty
        // nor opens a dialog.
        if (value.equals(((AbstractWorkTaskTreeNode) element).getValue())) {
          return;
        }

        if (element instanceof WorkTaskFunctionNode) {
          // At most one segment-based task is allowed; hasSegmentBasedWorkTask checks the project,
          // not the tree.
          if (value.equals("Segment Based") && hasSegmentBasedWorkTask()) {
            MessageDialog
                .openInformation(viewer.getTree().getShell(), "Tessy",
                    "Only one Segment Based Work Task is possible.");
            return;
          }
          // Confirmation comes first because changeNode replaces the task and its data.
          if (MessageDialog.openConfirm(viewer.getTree().getShell(), "Change Work Task Type",
              "Changing the work task type will discard its current data.")) {
            changeNode((WorkTaskFunctionNode) element);
            setDirty(true);
          }
        } else {
          if (element instanceof CycleTimeNode) {
            // Non-numeric input is ignored without a message.
            int iVal = -1;
            try {
              iVal = Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
              return;
            }

            // Computes the overall cycle with this task's value replaced by iVal; -1 comes back
            // only when there is no project or no work task.
            int cycleTime = calculateCycleTime(((CycleTimeNode) element).getWorkTask(), iVal);
            if (cycleTime == -1) {
              return;
            }
            // The dialog names the resulting overall cycle: with tasks at 10 and 15, changing 15
            // to 20 gives ggt(10, 20) = 10.
            if (!MessageDialog
                .openConfirm(
                    viewer.getTree().getShell(),
                    "Change Cycle Time",
                    "Changing the cycle time will cause a conversion of all scenarios.\n"
                        + "Time steps containing function calls and component functions may be adjusted to the new cycle time ("
                        + cycleTime + " " + scenarioProject.getTimeUnit() + ").\n"
                        + "Test data within discarded time steps will be lost.\n"
                        + "Such changes are not reversible.")) {
              return;
            }

            if (scenarioProject != null) {
              try {
                Integer currentValue =
                    Integer.parseInt(((AbstractWorkTaskTreeNode) element).getValue());
                // The project's time step is set to the recalculated overall cycle, not to the
                // edited value.
                if (!currentValue.equals(iVal)) {
                  if (cycleTime != -1) {
                    ((CycleTimeNode) element).setValue((String) value);
                    scenarioProject.setTimeStep(cycleTime);
                    setDirty(true);
                    refreshText();
                  }
                }
              } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
              }
            }
          }
          // Non-enum mode variables accept only integers; after the error dialog the value is
          // unchanged.
          if (element instanceof ModeNode) {
            if (scenarioProject != null) {
              IFType type = scenarioProject.getModeVariable().getIfObject().getType();
              if (type != IFType.ENUM) {
                try {
                  Integer.parseInt((String) value);
                  ((AbstractWorkTaskTreeNode) element).setValue((String) value);
                  setDirty(true);
                } catch (NumberFormatException e) {
                  MessageDialog.openError(viewer.getControl().getShell(), "Edit Mode Variable",
                      "Error: Input must be an integer value.");
                }
              } else {
                // An enum name is turned back into its integer value; an empty or unknown name
                // keeps the old value, yet the view is still marked dirty.
                IFEnum ifenum = (IFEnum) scenarioProject.getModeVariable().getIfObject();
                if (!"".equals(value)) {
                  Integer iVal = ifenum.getConstValue((String) value);
                  if (iVal != null) {
                    ((AbstractWorkTaskTreeNode) element).setValue(iVal.toString());
                  }
                }
                setDirty(true);
              }
            }
          } else {
            ((AbstractWorkTaskTreeNode) element).setValue((String) value);
            setDirty(true);
          }
          // Only the edited row is refreshed.
          viewer.refresh((AbstractWorkTaskTreeNode) element);
        }
      }
    }
  }

  /**
   * Collects the cycle time of each time-based task, using newValue in place of oldValWorkTask's
   * own, and returns their ggt. Returns -1 with no project or no tasks, and 0 when tasks exist but
   * none is time-based, since ggt of an empty array is 0. Passing null and -1 substitutes nothing.
   */
  private int calculateCycleTime(WorkTask oldValWorkTask, int newValue) {
    int cycleTime = -1;
    if (scenarioProject != null) {
      List<WorkTask> workTasks = scenarioProject.getWorkTasks();
      if (workTasks != null && workTasks.size() > 0) {
        List<Integer> cycs = new ArrayList<Integer>();
        for (WorkTask wt : workTasks) {
          if (wt instanceof TimeBasedWorkTask) {
            if (wt == oldValWorkTask) {
              cycs.add(newValue);
            } else {
              cycs.add(((TimeBasedWorkTask) wt).getCycleTime());
            }
          }
        }
        Integer[] numbers = new Integer[cycs.size()];
        numbers = cycs.toArray(numbers);
        cycleTime = ggt(numbers);
      }
    }
    return cycleTime;
  }

  /**
   * Calculates the greatest common divisor of the given numbers.
   */
  private int ggt(Integer[] numbers) {
    // Folds pairwise, as ggt(ggt(a, b), c); a single number is returned as it is.
    int ret = 0;
    if (numbers != null && numbers.length > 0) {
      ret = numbers[0];
      for (int x = 1; x < numbers.length; x++) {
        ret = ggt(ret, numbers[x]);
      }
    }

    return ret;
  }

  /**
   * Remainder loop: (10, 15) is swapped to (15, 10), then 15 % 10 = 5 and 10 % 5 = 0, giving 5. A
   * zero operand returns 1, not the other number.
   */
  private int ggt(int first, int second) {
    if (first == 0 || second == 0) {
      return 1;
    }
    int remainder = 1;
    if (second > first) {
      remainder = first;
      first = second;
      second = remainder;
    }
    while (remainder != 0) {
      remainder = first % second;
      first = second;
      second = remainder;
    }
    return first;
  }

  /**
   * Marks the controller dirty only on true; false clears just this view's state and the title
   * star, and the title is rewritten only when the state changes.
   */
  public void setDirty(boolean isDirty) {
    if (isDirty) {
      ScenarioEditorController.getInstance().setDirty(true);
    }
    if (isDirty != isModified) {
      setTitle(isDirty);
    }

    isModified = isDirty;
  }

  /**
   * Reads the cached project, so scenarioProject must be set; a null task list counts as having
   * none.
   */
  private boolean hasSegmentBasedWorkTask() {
    List<WorkTask> workTasks = scenarioProject.getWorkTasks();
    if (workTasks != null) {
      for (WorkTask wt : workTasks) {
        if (wt instanceof SegmentBasedWorkTask) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Removes the task from the factory, keeping its list index, and gets a task of the other kind
   * for the same function id at that index. The new node is added under the same parent before the
   * old one is removed, then the tree is refreshed and expanded.
   */
  private void changeNode(WorkTaskFunctionNode oldNode) {
    ScenarioFactory instance =
        ScenarioFactory.getInstance(ScenarioEditorController.getInstance().getScenarioProject().getTestObject());
    Function f = oldNode.getWorkTask().getFunction();
    int index = instance.removeWorkTask(oldNode.getWorkTask().getFunction());
    if (oldNode.getWorkTask() instanceof TimeBasedWorkTask) {
      SegmentBasedWorkTask segmentBasedWorkTask =
          instance.getSegmentBasedWorkTask(f.getId(), index);
      createSegmentBasedWorkTaskNode((WorkTaskFunctionNode) oldNode.getParent(),
          segmentBasedWorkTask);
      oldNode.getParent().removeChild(oldNode);
    } else {
      TimeBasedWorkTask timeBasedWorkTask = instance.getTimeBasedWorkTask(f.getId(), index);
      createTimeBasedWorkTaskNode((WorkTaskFunctionNode) oldNode.getParent(), timeBasedWorkTask);
      oldNode.getParent().removeChild(oldNode);
    }
    viewer.refresh();
    viewer.expandAll();
  }

  class ValueColumnLabelProvider extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
      // Same enum mapping as getValue, so the cell and its editor show the same constant name.
      if (element instanceof ModeNode) {
        if (scenarioProject.getModeVariable() == null) {
          return "-";
        }
        IFObject ifobj = scenarioProject.getModeVariable().getIfObject();

        if (ifobj.getType() == IFType.ENUM) {
          String value = ((AbstractWorkTaskTreeNode) element).getValue();
          value = ((IFEnum) ifobj).getConstName(Integer.parseInt(value));
          return value;
        }
      }

      // Time rows append the project's unit, as in "10 ms".
      if (element instanceof CycleTimeNode || element instanceof StartTimeNode) {
        return new StringBuilder().append(((AbstractWorkTaskTreeNode) element).getValue())
            .append(" ").append(scenarioProject.getTimeUnit()).toString();
      }

      if (element instanceof AbstractWorkTaskTreeNode) {
        AbstractWorkTaskTreeNode node = (AbstractWorkTaskTreeNode) element;
        return node.getValue();
      }
      return super.getText(element);
    }
  }

  class NameColumnLabelProvider extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
      if (element instanceof AbstractWorkTaskTreeNode) {
        AbstractWorkTaskTreeNode node = (AbstractWorkTaskTreeNode) element;
        return node.getName();
      }
      return null;
    }

    /**
     * Only function rows get the gears icon.
     */
    public Image getImage(Object element) {
      if (element instanceof WorkTaskFunctionNode) {
        return Icon.GEARS.getImage();
      }
      return null;
    };
  }

  class WorkTaskTreeContentProvider implements ITreeContentProvider {

    @Override
    public void dispose() {

    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    @Override
    public Object[] getElements(Object inputElement) {
      // Delegates to getChildren, so the input root itself is not shown, only its children.
      return getChildren(inputElement);
    }

    @Override
    public Object[] getChildren(Object parentElement) {
      if (parentElement instanceof AbstractWorkTaskTreeNode) {
        List<TessyTreeItem> children = ((AbstractWorkTaskTreeNode) parentElement).getChildren();
        // Children must all be AbstractWorkTaskTreeNode, or toArray into this typed array throws
        // ArrayStoreException.
        AbstractWorkTaskTreeNode[] wtns = new AbstractWorkTaskTreeNode[children.size()];
        wtns = children.toArray(wtns);
        return wtns;
      }
      return new Object[] {};
    }

    @Override
    public Object getParent(Object element) {
      if (element instanceof AbstractWorkTaskTreeNode) {
        return ((AbstractWorkTaskTreeNode) element).getParent();
      }
      return null;
    }

    @Override
    public boolean hasChildren(Object element) {
      if (element instanceof AbstractWorkTaskTreeNode) {
        if (((AbstractWorkTaskTreeNode) element).getChildren().size() > 0) {
          return true;
        }
        return false;
      }
      return false;
    }

  }

  /**
   * Each control is checked for null and disposal, so this can be called before createPartControl
   * or after dispose.
   */
  protected void setEnabled(boolean enabled) {
    if (viewer != null && !viewer.getControl().isDisposed()) {
      viewer.getControl().setEnabled(enabled);
    }
    if (labCalcTime != null && !labCalcTime.isDisposed()) {
      labCalcTime.setEnabled(enabled);
    }
    if (comboTimeUnit != null && !comboTimeUnit.isDisposed()) {
      comboTimeUnit.setEnabled(enabled);
    }
    if (comboVarName != null && !comboVarName.isDisposed()) {
      comboVarName.setEnabled(enabled);
    }

  }
}
