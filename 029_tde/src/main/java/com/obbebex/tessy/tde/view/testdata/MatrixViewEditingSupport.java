/*
 * Provides cell editing for a tree-based test data matrix. It picks an editor for each interface
 * object kind (boolean, other scalar, union, enum, pointer, or an array element of these). It
 * reads the current value as editor text, or as a combo position for unions, and writes edits back
 * to the test data provider through undoable operations handed to the operation service.
 * initializeCellEditorValue records the starting value, cell and column, and saveCellEditorValue
 * passes only real changes on to setValue. When applying a value throws, the rejected text and its
 * cell are kept, an error dialog is shown, and the element is reopened so the user can correct the
 * same text.
 */
package com.obbebex.tessy.tde.view.testdata;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.model.common.api.GeneratorTestStep;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBConverter;
import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBObjectList;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tde.view.testdata.commands.operations.ComposedTestdataOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetPointerValueOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetUnionCompOperation;
import com.obbebex.tessy.tde.view.testdata.helper.TDECellEditor;
import com.obbebex.tessy.tde.view.testdata.model.TreeObject;
import com.obbebex.tessy.ui.commons.AutoDropComboBoxCellEditor;
import com.obbebex.tessy.ui.undo.api.TessyOperation;
import com.obbebex.tessy.ui.undo.api.TessyOperationService;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.commons.helper.ProposalListProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;

public class MatrixViewEditingSupport extends EditingSupport
{
  /**
   * Source and target of all values. May be null, in which case canEdit refuses every element and
   * getValue returns null.
   */
  private final TDBTestdataProvider fTestDataProvider;
  private final MatrixViewer fViewer;
  
  /**
   * Value returned by getValue when the current edit started. saveCellEditorValue compares the
   * editor result against it.
   */
  private Object fInitialValue;
  /**
   * Column of the current edit, used to reopen the same cell after a failed edit.
   */
  private int fColumnIndex;
  
  // error handling
  private ViewerCell fEditedCell;
  /**
   * Together with fEditedCell, holds the text rejected by the last failed edit and the cell it
   * came from. A successful edit or a cancel sets both back to null.
   */
  private Object fEditedValue;
  /**
   * Cell and editor of the edit in progress. The editor is cleared by resetCellEditor once the
   * listener has been removed from it.
   */
  private ViewerCell fCurrentCell;
  private CellEditor fCurrentCellEditor;
  
  public MatrixViewEditingSupport(MatrixViewer viewer, TDBTestdataProvider tdb_test_data_provider)
  {
    super(viewer.getViewer());
    fViewer = viewer;
    fTestDataProvider = tdb_test_data_provider;
  }

  /**
   * Called when editing starts. It stores the editor, cell, initial value and column that
   * saveCellEditorValue and the error path rely on.
   */
  protected void initializeCellEditorValue(CellEditor cellEditor, ViewerCell cell)
  {
    fCurrentCellEditor = cellEditor;
    fCurrentCell = cell;
    fInitialValue = getValue(cell.getElement());
    fColumnIndex = cell.getColumnIndex();
    
    // Reopening a cell whose last edit failed shows the rejected text rather than the stored
    // value. Only in this case is the cancel listener attached, so cancelling drops the error
    // state.
    if (fCurrentCell.equals(fEditedCell)) {
      cellEditor.setValue(fEditedValue);
      cellEditor.addListener(fCellEditorListener);
      
    } else {
      cellEditor.setValue(fInitialValue);
    }
  }

  protected void saveCellEditorValue(CellEditor cellEditor, ViewerCell cell)
  {
    Object value = cellEditor.getValue();
    Object element = cell.getElement();
    
    // When getValue gave null, the comparison is skipped and setValue always runs.
    if (fInitialValue != null) {
      TDBInterfaceObject tdb_object = MatrixViewerHelper.getInterfaceObject(element);
      
      TDBValue tdb_value= MatrixViewerHelper.getValue(fTestDataProvider, tdb_object, false);
      // If a value is stored, an editor result equal to the initial value (for example "5" and
      // "5") is ignored. If nothing is stored, null or empty input leaves the cell empty without
      // creating an operation.
      if (tdb_value != null) {  // unchanged value?
        if (fInitialValue.equals(value)) return;
      } else {  // empty value?
        if (value == null || value.toString().isEmpty()) return;
      }
    }

    setValue(element, value);
  }

  /**
   * An element is editable only if it has an interface object, a provider exists, the helper
   * allows editing, and getCellEditor offers an editor for its kind.
   */
  protected boolean canEdit(Object element)
  {
    TDBInterfaceObject tdb_object = MatrixViewerHelper.getInterfaceObject(element);
    if (tdb_object == null) return false;
    
    if (fTestDataProvider == null) return false;
    if (MatrixViewerHelper.canEdit(fTestDataProvider, tdb_object)) {
      if (getCellEditor(element) != null) return true;
    }
    return false;
  }

  /**
   * Builds a new editor on each call. Objects that are not a scalar, union, enum or pointer,
   * either directly or as an array's element type, get null.
   */
  protected CellEditor getCellEditor(Object element)
  {
    TDBInterfaceObject tdb_object = MatrixViewerHelper.getInterfaceObject(element);
    if (tdb_object == null) return null;

    Tree tree = ((TreeViewer)getViewer()).getTree();

    Object editor = null;
    
    // Array elements are edited according to their element type.
    if (tdb_object instanceof TDBArrayElement) {
      tdb_object = ((TDBArrayElement)tdb_object).getArrayType();
    }
    if (tdb_object instanceof TDBScalar) {
              
      if (tdb_object.getInterfaceObject().getType() == IFType.BOOLEAN) {
      
        // use readonly to prevent keyboard input, so that only "true"/"false" can be selected
        String[] items = new String[] {"true", "false"};
        editor = new AutoDropComboBoxCellEditor(tree, items, 4, true /* readOnly */);

      } else {
        Map<String, Image> proposalMap = new HashMap<String, Image>();
        proposalMap.put("*none*", null);
        
        // add min/max values
        if (tdb_object.getInterfaceObject().getType().isInteger()) {
          // Integer types additionally offer the min/max tokens.
          proposalMap.put("*min*", null);
          proposalMap.put("*max*", null);
          proposalMap.put("*min+1*", null);
          proposalMap.put("*max-1*", null);
        }
        // Expected data additionally offers the comparison operators.
        if (DataType.Expected == tdb_object.getDataType())
        {
          proposalMap.put("<", null);
          proposalMap.put("<=", null);
          proposalMap.put(">", null);
          proposalMap.put(">=", null);
          proposalMap.put("==", null);
          proposalMap.put("!=", null);
        }

        // An element that supplies its own proposals and asks to replace the defaults discards
        // every token added above.
        if (element instanceof ProposalListProvider) {
          if (((ProposalListProvider)element).replaceDefaultMap()) {
            proposalMap = ((ProposalListProvider)element).getProposalMap();
          }
        }

        // add proposals of the filtered tree
        Map<String, Image> map = fViewer.fFilteredTree.getProposalMap();
        // Filtered-tree proposals are merged on top of whichever map is in use, replacing entries
        // with the same key.
        if (map != null) {
          proposalMap.putAll(map);
        }
        
        editor = new TDECellEditor(tree, proposalMap, null, null, fViewer.getFilteredTree());
      }
    
    } else if (tdb_object instanceof TDBUnion) {
      
      TDBUnion tdb_union = (TDBUnion) tdb_object;
      
      // The combo lists only IN or OUT components, so a combo position can differ from the
      // component index. getValue and setValue translate between the two through
      // getSelectableComponents.
      List<String> items = new ArrayList<String>();
      String[] names = tdb_union.getComponentNames();
      TDBObjectList component = tdb_union.getComponents();
      for (int i = 0; i < names.length; i++) {
        if (!((TDBInterfaceObject)component.get(i)).getInterfaceObject().getPassing().isIN_Or_OUT()) continue;  // offer only IN or OUT components
        items.add(names[i]);
      }
      
      editor = new AutoDropComboBoxCellEditor(tree, items.toArray(new String[0]), 4, false /* readOnly */);
      
    } else if (tdb_object instanceof TDBEnum) {
      
        TDBEnum tdb_enum = (TDBEnum) tdb_object;
        
        String[] items = tdb_enum.getEnumNames();

        // use readonly to prevent keyboard input, so that only enums can be set
        editor = new AutoDropComboBoxCellEditor(tree, items, 4, true /* readOnly */);
        
    } else if (tdb_object instanceof TDBPointer) {

      // Pointers get the text editor with no proposals.
      Map<String, Image> proposalMap = Collections.emptyMap();
      editor = new TDECellEditor(tree, proposalMap, null, null, fViewer.getFilteredTree());
    }

    if (editor != null) (((CellEditor)editor).getControl()).setFont(MatrixViewLabelProvider.MONOSPACE);
    
    return (CellEditor)editor;
  }

  /**
   * Returns editor text for most objects. For unions it returns an Integer combo position instead,
   * which setValue unboxes.
   */
  protected Object getValue(Object element)
  {
    if (fTestDataProvider==null) return null;

    TDBObject tdb_object = MatrixViewerHelper.getInterfaceObject(element);

    String value = MatrixViewerHelper.getText(fTestDataProvider, element, false);

    if (tdb_object instanceof TDBEnum) {
      TDBEnum tdb_enum = (TDBEnum)tdb_object;
      TDBValue tdb_value= fTestDataProvider.getValue(tdb_enum);

      // An enum without a stored value starts as an empty string.
      if (tdb_value == null) return ""; //$NON-NLS-1$
      
      // return the enum value text
      return value;
      
    } else if (tdb_object instanceof TDBUnion) {
      
      TDBUnion tdb_union = (TDBUnion) tdb_object;
      
      // A test step provider keeps its own component index per union. Other providers fall back to
      // the union's selected component, matched by identity.
      if (fTestDataProvider instanceof TDBTestStep) {
        return toComboIndex(tdb_union, ((TDBTestStep)fTestDataProvider).getComponentIndex(tdb_union));
      } else {
        
        TDBObject selected_component = tdb_union.getSelectedComponent();
        TDBObjectList components = tdb_union.getComponents();
        for (int i = 0; i < components.size(); i++) {
          if (selected_component == components.get(i)) {
            return toComboIndex(tdb_union, i);
          }
        }
      }
      // Used when no component matches. If component 0 is not selectable, this yields -1.
      return toComboIndex(tdb_union, 0);
    }

    // a single dash stands for an empty value
    if ("-".equals(value)) {
      return ""; //$NON-NLS-1$
    }
    
    return value;
  }
  
  protected void setValue(Object element, Object value)
  {
    TreeObject tree_object = MatrixViewerHelper.getObject(element);
    TDBInterfaceObject tdb_object = MatrixViewerHelper.getInterfaceObject(tree_object);
    
    if (tdb_object== null) {
      return;
    }
    
    // The data type comes from the tree object's passing, not from the interface object.
    DataType data_type = DataType.fromPassing(tree_object.getPassing());
    
    if (tdb_object instanceof TDBArrayElement) {
      tdb_object = ((TDBArrayElement)tdb_object).getArrayType();
    }

    if (tdb_object instanceof TDBScalar) {

      TDBScalar tdb_scalar = (TDBScalar) tdb_object;
      TDBValue tdb_value = fTestDataProvider.getValue(tdb_scalar);
      
      // Boolean combo text is stored as "1" or "0". Any other string is passed on unchanged.
      if (tdb_scalar.getInterfaceObject().getType() == IFType.BOOLEAN) {
        if (value instanceof String) {
          if ("true".equals(value)) { //$NON-NLS-1$
            value = "1"; //$NON-NLS-1$
          } else if ("false".equals(value)) //$NON-NLS-1$
            value = "0"; //$NON-NLS-1$
        }
      }
      
      // A failed edit returns here, so the update and reselection at the end of this method are
      // skipped.
      if (!setValue(element, tdb_scalar, data_type, tdb_value, value.toString())) return;
    
    } else if (tdb_object instanceof TDBEnum) {
      
      TDBEnum tdb_enum = (TDBEnum) tdb_object;
      TDBValue tdb_value = fTestDataProvider.getValue(tdb_enum);      

      if (!setValue(element, tdb_enum, data_type, tdb_value, value.toString())) return;

      
    } else if (tdb_object instanceof TDBUnion) {
      
      // For unions the editor value is a position in the combo list (see getValue), not text, so
      // it is unboxed directly and mapped back to the component index.
      int int_value = ((Integer)value).intValue();
      
      TDBUnion tdb_union = (TDBUnion) tdb_object;
      List<Integer> selectable = getSelectableComponents(tdb_union);
      // Maps a combo position back to a component index. With selectable [0, 2], position 1
      // becomes index 2. Positions outside the list, such as -1, pass through unchanged.
      if (int_value >= 0 && int_value < selectable.size()) int_value = selectable.get(int_value);
            
      ComposedTestdataOperation testDataOperation = new ComposedTestdataOperation(fViewer, "Set Union Component");
      
      // The undo snapshot is taken before setComponentIndex and the redo snapshot after it,
      // because the change is applied directly here. The operation is handed over with add, unlike
      // the execute call used for other values.
      SetUnionCompOperation operation = new SetUnionCompOperation(fTestDataProvider, tdb_union);
      operation.setUndoValue();

      fTestDataProvider.setComponentIndex(tdb_union, int_value);

      operation.setRedoValue();

      testDataOperation.addOperation(operation);
      
      final TessyOperationService operationService = Services.require(TessyOperationService.class);
      operationService.add(testDataOperation, new String[] {"tde-view"});
      
      getViewer().refresh();
      
    } else if (tdb_object instanceof TDBPointer) {

      TDBPointer tdb_pointer = (TDBPointer) tdb_object;
      
      // try member qualified target
      TDBInterfaceObject tdb_target = null;
      // Input pointers look for the name among IN objects first, then OUT objects. All other
      // pointers search OUT first. The first pass that finds a match wins.
      IFPass[] if_passing = new IFPass[2];
      String name = value.toString();
      
      // remove the address operator if present
      int ampersand = name.lastIndexOf('&');
      // Only a single leading ampersand is removed. "&x" becomes "x", while "a&b" and "&&x" stay
      // as they are.
      if (ampersand == 0) {
        name = name.substring(ampersand + 1);
      }
      
      if (DataType.Input == tdb_pointer.getDataType()) {
        if_passing[0] = IFPass.IN;
        if_passing[1] = IFPass.OUT;
      } else {
        if_passing[0] = IFPass.OUT;
        if_passing[1] = IFPass.IN;
      }
      
      for (IFPass pass : if_passing) {
        tdb_target = tdb_pointer.getTestObject().find(name, pass);
        if (tdb_target != null) {
          
          // A found target is handled entirely by setPointerTarget, which refreshes the viewer
          // itself, so the method returns before the final update.
          setPointerTarget(fTestDataProvider, tdb_pointer, tdb_target);
          break;
        }
      }
      
      // is a target found?
      if (tdb_target != null) return;
      
      // no, so set address
      final TDBValue tdb_value = TDBFactory.createAddressPointerValue(tdb_object.getDataType(), name);
      // With no matching object, the text is treated as an address. The shared setValue checks it
      // by parsing it against the pointer type.
      if (!setValue(element, tdb_pointer, data_type, tdb_value, name)) return;
    }
    
    // Reached after a successful scalar, enum or address edit, and after every union edit.
    getViewer().update(tree_object, null);
    // force the selection to the edited element after a value is set
    getViewer().setSelection( new StructuredSelection(tree_object));
    fViewer.setModified();
  }
  
  /**
   * Points the pointer at a named object as one undoable step. Both undo and execute also refresh
   * the whole viewer.
   */
  private void setPointerTarget(TDBTestdataProvider tdb_provider, TDBPointer tdb_source, TDBInterfaceObject tdb_target)
  {
    SetPointerValueOperation operation = new SetPointerValueOperation(tdb_provider, tdb_source) {
    	@Override
    	public IStatus undo() {
    		IStatus status = super.undo();
    		getViewer().refresh();
    		return status;
    	}
    	@Override
    	public IStatus execute() {
    		IStatus status = super.execute();
    		getViewer().refresh();
    		return status;
    	}
    };
    String name = tdb_target.getQualifiedName();
    // dynamic objects drop the leading qualifier
    if (tdb_target.isDynamicObject()) {
      // Dynamic objects drop everything up to the first dot, so "a.b.c" becomes "b.c". A name
      // without a dot stays whole, because indexOf returns -1 and the substring starts at 0.
      name = name.substring(name.indexOf('.') + 1);
    }
    // As with unions, the snapshots bracket the direct change, and the operation is then added to
    // the service.
    operation.setUndoValue();

    tdb_provider.setPointerValue(tdb_source, tdb_source.getDataType(), null, name, tdb_target); 
    
    operation.setRedoValue();

    final TessyOperationService operationService = Services.require(TessyOperationService.class);
    operationService.add(operation, new String[] {"tde-view"});    
    
    fViewer.setModified();
    getViewer().refresh();
  }
  
  /**
   * Applies a text value through an undoable EditValueOperation. Returns true on success and false
   * when there is no provider or the operation throws.
   */
  boolean setValue(Object element, TDBInterfaceObject tdb_object, DataType data_type, TDBValue tdb_value, String value)
  {
    if (fTestDataProvider != null) {
      DataType generatorDataType = null;
      // Steps of a generator test step are parsed with the Generator data type. All others parse
      // without one.
      if (fTestDataProvider instanceof TDBTestStep) {
        TestStep testStep = ((TDBTestStep)fTestDataProvider).getTestStep();
        if (testStep instanceof GeneratorTestStep) {
          generatorDataType = DataType.Generator;
        }
      }
      
      try
      {
        TessyOperation operation = null;
        TDBConverter converter = null;
        
        // empty value resets the value
        if (value == null || value.isEmpty()) {
          operation = new EditValueOperation(fViewer, element, fTestDataProvider, tdb_object, data_type, null);

          // parse value against type
        } else 

        if (tdb_object instanceof TDBPointer) {
          // For pointers, the parse only validates the text. What gets stored is an address value
          // built from the text and the data type.
          if (TDBFactory.parseValue(tdb_object, value, null, null) != null) {
            operation = new EditValueOperation(fViewer, element, fTestDataProvider, tdb_object, data_type, TDBFactory.createAddressPointerValue(data_type, value));
          }

        } else if ((tdb_value = TDBFactory.parseValue(tdb_object, value, converter, generatorDataType)) != null) {

          operation = new EditValueOperation(fViewer, element, fTestDataProvider, tdb_object, data_type, tdb_value);
        }

        final TessyOperationService operationService = Services.require(TessyOperationService.class);        
        operationService.execute(operation, new String[] {"tde-view"});

        // success
        fEditedValue = null;
        fEditedCell = null;
      }
      catch (Throwable t)
      {
        // display error message
        if (fViewer.getViewer() != null) {

          // set current edited value
          fEditedValue = value;
          fEditedCell = fCurrentCell;
          
          MessageDialog.openError(Display.getCurrent().getActiveShell(), "Edit Test Data", t.getMessage()); //$NON-NLS-1$
          // The cell is reopened on a later UI cycle, after the dialog closes.
          // initializeCellEditorValue then finds the matching cell and restores the rejected text.
          Display.getCurrent().asyncExec(new Runnable() {
            @Override
            public void run()
            {
              AbstractTreeViewer viewer = fViewer.getViewer();
              if (viewer != null) {
                viewer.editElement(element, fColumnIndex);
              }
            }
          });
        }
        return false;
        
      
      } finally {
        // Runs on both success and failure, removing the listener from the editor that was just
        // used.
        resetCellEditor();  // de-register listener
      }

      return true;
    }
    return false;
  }
  
  /**
   * Undoable value change. The old value is read in the constructor, so the operation must be
   * created before the provider is changed. Both execute and undo refresh the element, bring the
   * test step into view, mark the viewer modified and focus the control.
   */
  private class EditValueOperation implements TessyOperation
  {
    private final MatrixViewer viewer;
    private final Object element;
    private final TDBTestdataProvider provider;
    private final TDBInterfaceObject tdbInterfaceObject;
    private final DataType dataType;
    private final TDBValue oldValue;
    private final TDBValue newValue;
    
    public EditValueOperation(MatrixViewer viewer, Object element, TDBTestdataProvider provider, TDBInterfaceObject tdbInterfaceObject, DataType dataType, TDBValue value)
    {
      this.viewer = viewer;
      this.element = element;
      this.provider = provider;
      this.tdbInterfaceObject = tdbInterfaceObject;
      this.dataType = dataType;
      this.newValue = value;
      this.oldValue = provider.getValue(tdbInterfaceObject);
    }
    
    public IStatus execute()
    {
      provider.setValue(tdbInterfaceObject, dataType, newValue);
      viewer.getViewer().refresh(element);
      scrollTo(provider);
      viewer.setModified();
      viewer.getControl().setFocus();
      return Status.OK_STATUS;
    }
    
    public IStatus undo()
    {
      provider.setValue(tdbInterfaceObject, dataType, oldValue);
      viewer.getViewer().refresh(element);
      scrollTo(provider);
      viewer.setModified();
      viewer.getControl().setFocus();
      return Status.OK_STATUS;
    }
    
    private void scrollTo(TDBTestdataProvider provider) {
    	// only need to show the test step
    	if (!(provider instanceof TDBTestStep)) {
    		return;
    	}
    	final TestStep testStep = ((TDBTestStep)provider).getTestStep();
    	viewer.ensureVisible(testStep);
    }
    
    public String getLabel() 
    {
      return "Set Value"; //$NON-NLS-1$
    }
  }
  
  /**
   * Indices of the union's IN or OUT components, in component order. For example, passings [IN,
   * other, OUT] yield [0, 2].
   */
  private List<Integer> getSelectableComponents(TDBUnion tdb_union)
  {
    List<Integer> indices = new ArrayList<Integer>();
    TDBObjectList components = tdb_union.getComponents();
    for (int i = 0; i < components.size(); i++) {
      if (((TDBInterfaceObject)components.get(i)).getInterfaceObject().getPassing().isIN_Or_OUT()) indices.add(i);
    }
    return indices;
  }

  /**
   * Position of a component index in the selectable list, or -1 if that component is not
   * selectable.
   */
  private Integer toComboIndex(TDBUnion tdb_union, int index)
  {
    return new Integer(getSelectableComponents(tdb_union).indexOf(index));
  }

  /**
   * Does nothing when no editor is current, so both the finally block and a cancel can call it.
   */
  private void resetCellEditor()
  {
    if (fCurrentCellEditor != null) {
      fCurrentCellEditor.removeListener(fCellEditorListener);
      fCurrentCellEditor = null;
    }
  }

  /**
   * Reacts only to cancel. Value changes and applies are handled by saveCellEditorValue.
   */
  private class CellEditorListener implements ICellEditorListener
  {

    public void editorValueChanged(boolean oldValidState, boolean newValidState)
    {
    }

    /**
     * Cancelling discards the rejected text, so the next edit of the cell shows the stored value.
     * Listener removal is deferred to a later UI cycle instead of being done inside this
     * notification.
     */
    public void cancelEditor()
    {
      fEditedCell = null;
      fEditedValue = null;
      
      // asynch deregister listener
      UI.asyncExec(new Runnable() {
        public void run()
        {
          resetCellEditor(); 
        }
      });
    }

    public void applyEditorValue()
    {
    }
  };
  /**
   * One shared instance, so the removeListener call matches the listener that
   * initializeCellEditorValue added.
   */
  private final ICellEditorListener fCellEditorListener = new CellEditorListener();

}
