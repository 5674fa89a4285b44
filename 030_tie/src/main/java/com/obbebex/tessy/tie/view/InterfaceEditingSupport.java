/*
 * Provides cell editing for one column of the interface tree viewer, chosen when the support is
 * created. The viewer asks canEdit, then getCellEditor, then getValue and setValue. canEdit blocks
 * some pointer targets and nested extern objects. getCellEditor builds a combo of allowed passings
 * or a text editor for sizes. getValue turns the model value into the editor's form. setValue
 * wraps the edited value in an operation run through the operation service. Passing values travel
 * as combo indices into the label array last built by getCellEditor, so that array is shared state
 * between the calls.
 */
package com.obbebex.tessy.tie.view;

import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFArrayDimension;
import com.obbebex.tessy.idb.api.types.IFEnumValue;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointer;
import com.obbebex.tessy.idb.api.types.IFPointerBase;
import com.obbebex.tessy.idb.api.types.IFVoid;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tie.view.model.TreeObject;
import com.obbebex.tessy.tie.view.operations.SetPassingOperation;
import com.obbebex.tessy.tie.view.operations.SetSizeOperation;
import com.obbebex.tessy.ui.commons.AutoDropComboBoxCellEditor;
import com.obbebex.tessy.ui.undo.api.TessyOperation;
import com.obbebex.tessy.ui.undo.api.TessyOperationService;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.graphics.Image;

/**
 * <p>
 * An editing support for the interface viewer columns.
 * 
 * PASSING :
 * - the passing of an object (column 1) or of the target of a pointer or
 *   array used as pointer (column 2) is selected from the allowed passings.
 *   
 * SIZE 
 * - enum constants without a computed value and array dimensions of unknown
 *   size are edited as text.
 */
public class InterfaceEditingSupport extends EditingSupport {
    
    /**
     * The index of the column from the InterfaceViewer which this
     * EditingSupport have been created for.
     */
    private int             columnIndex;
    /**
     * The viewer which contains this editing support
     */
    private InterfaceViewer viewer;
    
    /**
     * Labels offered by the combo in the last getCellEditor call, always in the order IN, OUT,
     * INOUT, EXTERN, IRRELEVANT. A combo index is a position in this array. It is null when fewer
     * than two passings are allowed.
     */
    private String[]            passingStrings;
    /**
     * The service is looked up once, when the editing support is created; every edit goes through
     * it rather than changing the model directly.
     */
    private final TessyOperationService operationService = Services.require(TessyOperationService.class);

    /**
     * Creates the editing support.
     * 
     * @param viewer
     *            the viewer which will be edited (SWT)
     * @param column_index
     *            what kind of data to edit
     */
    InterfaceEditingSupport(InterfaceViewer viewer, int column_index) {
        super(viewer.getViewer());
        this.viewer = viewer;
        this.columnIndex = column_index;
        this.passingStrings = null;
    }
    
    
    @Override
    protected boolean canEdit(Object element) {
        // Only the two passing columns are restricted here; every other column returns true, and
        // getCellEditor then decides whether an editor exists.
        if (columnIndex == InterfaceViewer.COL_TGTPASSING_IDX || columnIndex == InterfaceViewer.COL_PASSING_IDX) {
            TreeObject  treeobject  = this.viewer.getTreeObject (element);
            if (treeobject != null) {
                IFObject    ifobject  = treeobject.getIFObject ();
                if (ifobject != null) {
                    // The target passing of a pointer can't be set if the
                    // target is void or the pointer itself is 'extern'
                    if (ifobject instanceof IFPointerBase && (columnIndex == InterfaceViewer.COL_TGTPASSING_IDX)) {
                        // A pointer whose final target is void, or which is itself extern, has no
                        // target passing to choose.
                        if (((IFPointerBase)ifobject).getFinalTarget () instanceof IFVoid ||
                                        ifobject.getPassing () == IFPass.EXTERN) {
                            return false;
                        }
                    }
                    // Nested 'extern' objects are not editable, except array
                    // dimensions of unknown size
                    if (ifobject.getParent() != null) {
                        if (ifobject.getPassing ()==IFPass.EXTERN) {
                            if (ifobject instanceof IFArrayDimension) {
                                // Unknown-size dimensions that are not advanced stub variables
                                // stay editable so their size can be entered; every other nested
                                // extern object is refused.
                                if (!((IFArrayDimension)ifobject).isSizeKnown() &&
                                        !ifobject.isAdvancedStubVariable ()) {
                                    return true;
                                }
                            }
                            return false;
                        }
                    }
                }
            }
        }
        // A row without a tree object or interface object also reaches this point, so canEdit
        // alone does not guarantee an editor.
        return true;
    }
    
    
    @Override
    protected CellEditor getCellEditor(Object element)
    {
        CellEditor editor   = null;
        TreeObject treeobject = this.viewer.getTreeObject(element);
        IFObject ifobject = null;
        // Reset so that labels from a row edited earlier are not reused for this row.
        this.passingStrings = null;

        // The passing column edits the object itself. The target column edits a pointer's final
        // target, or the element type of an array used as a pointer. For any other object ifobject
        // stays null, so no editor is made.
        if (this.columnIndex == InterfaceViewer.COL_PASSING_IDX)
        {
            ifobject = treeobject.getIFObject();
        }
        else if (treeobject.getIFObject() instanceof IFPointer)
        {
            ifobject = ( (IFPointer) treeobject.getIFObject() ).getFinalTarget();
        }
        else if (treeobject.getIFObject() instanceof IFArray)
        {
            IFArray base = (IFArray)treeobject.getIFObject();
            if (base.useAsPointer()) {
                ifobject = base.getArrayType();
            } 
        }
        if (treeobject.isUnused () || ifobject==null)
            return editor; // no cell editing for unused data objects
            
        if (treeobject.hasPassing () ) {
            // Passings may only be changed when the viewer shows a function interface.
            if (!this.viewer.functionInterface)
                return null;
            // get possible pass types for an interface object
            EnumSet<IFPass> passings = ifobject.getAllowedPassing ();
            // With a single allowed passing there is nothing to choose, so no combo is made and
            // passingStrings stays null.
            if (passings.size ()>1) {
                // Example: allowed {OUT, IN, EXTERN} yields ["IN","OUT","EXTERN"], whatever the
                // set's own order, so indices 0, 1 and 2 stand for IN, OUT and EXTERN.
                this.passingStrings = new String [passings.size ()];
                int idx = 0;
                if (passings.contains (IFPass.IN))
                    this.passingStrings [idx++] = "IN";
                if (passings.contains (IFPass.OUT))
                    this.passingStrings [idx++] = "OUT";
                if (passings.contains (IFPass.INOUT))
                    this.passingStrings [idx++] = "INOUT";
                if (passings.contains (IFPass.EXTERN))
                    this.passingStrings [idx++] = "EXTERN";
                if (passings.contains (IFPass.IRRELEVANT))
                    this.passingStrings [idx++] = "IRRELEVANT";
                Map<String,Image> proposal_map = new HashMap<String, Image> ();
                for (idx=0; idx<passingStrings.length; idx++) {
                    proposal_map.put (this.passingStrings [idx], null);
                }
                editor = new AutoDropComboBoxCellEditor (this.viewer.getViewer().getTree(), 
                                this.passingStrings, false);
                }
        } else {
            boolean editable = false;
            // An enum constant is editable only while its value is not computed or is already user
            // defined.
            if (ifobject.getType() == IFType.ENUM_CONST)
            {
                IFEnumValue.ValueState state = ((IFEnumValue) ifobject).getValueState();
                if (state == IFEnumValue.ValueState.NOT_COMPUTED || state == IFEnumValue.ValueState.USER_DEFINED)
                {
                    editable = true;
                }
            }
            else if (ifobject.getType() == IFType.ARRAY_DIM)
            {
                IFArrayDimension dim = (IFArrayDimension) ifobject;
                // The advanced-stub check is made on the dimension's parent here, while canEdit
                // checks the dimension itself.
                if (!dim.isSizeKnown() && !ifobject.getParent().isAdvancedStubVariable ())
                {
                    editable = true;
                }
            }

            // Any other row outside the passing columns gets no editor, so the viewer does not
            // start editing it.
            if (editable)
            {
                // a normal text dialog might be enough
                editor = new TextCellEditor(this.viewer.getViewer().getTree());
            }
        }
        return editor;
    } // getCellEditor()

    
    
    @Override
    protected Object getValue (Object element) {
        IDBObject   idb_object = this.viewer.getIDBObject (element);
        if (idb_object == null || !(idb_object instanceof IFObject)) {
            return null;
        }
        try {
            IFObject    ifobject = (IFObject) idb_object;
            // Enum constants and array dimensions are checked before the column, so they show size
            // text in any column. Example: a dimension of size 8 shows "8", while a size of 0 or
            // below shows an empty field.
            if (ifobject.getType () == IFType.ENUM_CONST) {
                return Integer.toString (ifobject.getSize ());
            } else if (ifobject.getType () == IFType.ARRAY_DIM) {
                int size = ( (IFArrayDimension) ifobject ).getSize ();
                if (size > 0) {
                    return Integer.toString (size);
                }
                return ("");
            } else if (columnIndex == InterfaceViewer.COL_PASSING_IDX) {
                // Passings are returned as combo indices, not as IFPass values, matching the
                // Integer handling in setValue.
                return Passing2Index (((IFObject)idb_object).getPassing ());
            } else {
                // for POINTER or ARRAY return the passing of its target, otherwise no value
                if (idb_object instanceof IFArray) {
                    return Passing2Index ( ((IFArray)idb_object).getArrayType ().getPassing ());
                }
                return idb_object instanceof IFPointer ? 
                                Passing2Index ( ((IFPointer)idb_object).getFinalTarget ().getPassing ()) : null;
            }
        } catch (Throwable e) {
            // Any failure is printed and the editor receives null.
            e.printStackTrace ();
        }
        return null;
    }
    
    
    @Override
    protected void setValue(Object element, Object value) {
        IDBObject idbobject = this.viewer.getIDBObject (element);
        if (idbobject == null || !(idbobject instanceof IFObject)) {
            return;
        }
        try {
            IFObject ifobject = (IFObject) idbobject;
            // Size text is parsed here; text that is not a number, such as "abc", is dropped and
            // no operation runs.
            if ((ifobject.getType() == IFType.ENUM_CONST
                            || ifobject.getType() == IFType.ARRAY_DIM)
                            && value instanceof String)
            {
                int size=0;
                try {
                    size = Integer.parseInt( (String) value);
                }
                catch (NumberFormatException nfe) {
                    return;
                }
                
                TessyOperation operation = new SetSizeOperation(ifobject, size);
                // The size change is run as an operation under the "tie-view" label.
                operationService.execute(operation, new String[]{"tie-view"});
            } else if (value instanceof Integer) {
                // handle passing - switch the passing of the objects
                if (((Integer)value).intValue () < 0) {
                    return ;
                }
                boolean isPointer = false;
                if (columnIndex == InterfaceViewer.COL_PASSING_IDX) {
                    ifobject = (IFObject) idbobject;
                } else {
                    // For the target column, objects that are neither pointers nor arrays keep the
                    // element's own object, and isPointer stays false.
                    if (idbobject instanceof IFPointer) {
                        ifobject = ((IFPointer)idbobject).getFinalTarget ();
                        isPointer = true;
                    } else if (idbobject instanceof IFArray) {
                        ifobject = ((IFArray)idbobject).getArrayType ();
                        isPointer= true;
                    }
                }
                // A pointer without a final target or an array without an element type ends here.
                if (ifobject == null) {
                    return;
                }
                IFPass passing = Index2Passing ( ((Integer)value).intValue ());
                // If the chosen passing equals the current one, no operation is run.
                if (passing == ifobject.getPassing ()) {
                    return;
                }
                // The operation gets the tree element, not the resolved target; isPointer tells it
                // whether the passing belongs to the pointer's or array's target.
                TessyOperation operation = new SetPassingOperation ((TreeObject)element, passing, isPointer);
                operationService.execute(operation, new String[]{"tie-view"});
            }
        }
        catch (Throwable e) {
            e.printStackTrace ();
        }
    }
    
    
    /**
     * Searches the current labels for the passing's toString text and returns its position; a
     * passing not in the list maps to 0. Example: with ["IN","OUT","EXTERN"], OUT gives 1 and
     * IRRELEVANT gives 0.
     */
    protected int Passing2Index (IFPass passing) {
        for (int idx=0; idx<this.passingStrings.length; idx++) {
            if (this.passingStrings [idx].equals (passing.toString ())) {
                return idx;
            }
        }
        return 0;
    }
    
    
    /**
     * The inverse of Passing2Index: each label is the name of an IFPass constant, so valueOf
     * rebuilds it. Example: index 2 of ["IN","OUT","EXTERN"] gives IFPass.EXTERN.
     */
    protected IFPass Index2Passing (int index) {
        return IFPass.valueOf (this.passingStrings [index]);
    }
    
    
} // InterfaceEditingSupport
