/*
 * Builds and drives a filtered five-column tree that shows a database's or function's interface
 * objects and lets the user edit passing, data format and the use-in-report flag. The constructor
 * sets up the tree, its columns, content provider, empty-section filter and drag support, then
 * loads an empty model; setModel later swaps in a tree from ViewModelBuilder and clears the
 * "tie-view" undo history. Label providers share the functionInterface flag and the single marked
 * element to choose text, gray backgrounds and the mark icon. Editing supports turn cell edits
 * into TessyOperations run through the operation service under the "tie-view" context. Any
 * selection change clears the mark.
 */
package com.obbebex.tessy.tie.view;

import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IFDataFormat;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.defines.IFDefine;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFArrayDimension;
import com.obbebex.tessy.idb.api.types.IFEnumValue;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointer;
import com.obbebex.tessy.idb.api.types.IFVoid;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tie.view.dnd.TestInterfaceDragSourceAdapter;
import com.obbebex.tessy.tie.view.model.PointerObject;
import com.obbebex.tessy.tie.view.model.TreeObject;
import com.obbebex.tessy.tie.view.model.TreeParent;
import com.obbebex.tessy.tie.view.model.TreeRoot;
import com.obbebex.tessy.tie.view.operations.SetDataFormatOperation;
import com.obbebex.tessy.tie.view.operations.SetUseInReportOperation;
import com.obbebex.tessy.ui.commons.AutoDropComboBoxCellEditor;
import com.obbebex.tessy.ui.undo.api.TessyOperation;
import com.obbebex.tessy.ui.undo.api.TessyOperationService;
import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.ui.commons.helper.ITEEditorActivationHelper;
import com.obbebex.ui.commons.view.ITEFilteredTree;
import com.obbebex.ui.icons.common.Icon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.ui.dialogs.PatternFilter;

public class InterfaceViewer 
{
	/**
	 * The object column has an empty header; these names are also what EditorActivationHelper
	 * compares against the selected column name.
	 */
	private static final String COL_OBJECT 					= "";
	private static final String COL_PASSING    				= "Passing";
	private static final String COL_TGTPASSING  			= "Target Passing";
	private static final String COL_FORMAT  				= "Data Format";
	private static final String COL_USEINREPORT				= "Use In Report";
	private static final String INITIAL_FILTER_TEXT 		= "Search for interface elements";
	
	/**
	 * Positions in the header and bounds arrays of createColumns, so the order of the two arrays
	 * there must follow these values.
	 */
	protected static final int COL_OBJECT_IDX = 0;
	protected static final int COL_PASSING_IDX = 1;
	protected static final int COL_TGTPASSING_IDX = 2;
	protected static final int COL_FORMAT_IDX = 3;
	protected static final int COL_USEINREPORT_IDX = 4;
	
	/**
	 * System gray taken from the parent's display, set as cell background in the Passing and
	 * Target Passing columns under the conditions their label providers check.
	 */
	private final Color gray;
	private InterfaceView fView;
	ITEFilteredTree fFilteredTree;
	/**
	 * True when setModel received a non-null function; it gates ordinary passing text, target
	 * passing, format and report text, and the format and report editors.
	 */
	boolean functionInterface;
	private TreeObject fMarkedTreeObject; // element to highlight
	/**
	 * Read only by setModel, so a change through setAutoExpand takes effect on the next model
	 * load.
	 */
	private boolean fExpand;
	                                        
	private final TessyOperationService fOperationService;
	
	/**
	 * Decides which events open a cell editor: lowercase letter keys only in the Passing column,
	 * and otherwise traversal, single or double click, Enter, F2, space and programmatic
	 * activation.
	 */
	class EditorActivationHelper implements ITEEditorActivationHelper
	{
		@Override
		public boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) 
		{
			String index = fFilteredTree.getSelectedColumnName();
			System.out.println("key = "+event.keyCode);
			// The letter test looks only at the key code, not the event type, and needs the
			// selected column to be Passing.
			if(event.keyCode >=(int)'a' && event.keyCode <=(int)'z' && index.equals(COL_PASSING))
			{
				return true;
			}
			else if(event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL ||
					event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION ||
					event.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION ||
					(event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && (	event.keyCode == SWT.CR || 
																							event.keyCode == SWT.F2 ||
																							event.keyCode == ' ')
					)
						)
			{
				return true;
			}
			else if(event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC)
			{
				return true;
			}
			return false;
		}
	}
	public InterfaceViewer(Composite parent,InterfaceView view) 
	{
		fView = view;
		
		fOperationService = Services.require(TessyOperationService.class);
		fFilteredTree = new ITEFilteredTree(parent,(SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION),new PatternFilter(), true, new EditorActivationHelper());
		fFilteredTree.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL  ));
		fFilteredTree.setTraverseAfterReturn(false);
		fFilteredTree.setInitialText(INITIAL_FILTER_TEXT);
		
		createColumns();
		getViewer().setContentProvider(new ViewerContentProvider(this));	
		
		getViewer().setUseHashlookup(true);
		getViewer().getTree().setHeaderVisible(true);
		getViewer().addFilter(new EmptySectionFilter());
		
		// Gives the viewer an empty model right away, so it has input before any data is loaded;
		// this also clears the "tie-view" history.
		setModel(null, null, false, false);
		
		gray = parent.getDisplay().getSystemColor(SWT.COLOR_GRAY);

		createDragSupport();

		// Any selection change removes the highlight, so a mark lasts only until the user selects
		// something else.
		getViewer().addSelectionChangedListener(new ISelectionChangedListener() 
		{
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) 
			{
				clearMarked();
				
			}
		});
	}

	public TreeViewer getViewer()
	{
		return fFilteredTree.getViewer();
	}
	
	protected InterfaceView getView()
	{
		return fView;
	}
	
	private void createDragSupport() 
	{
	    // Drags offer only the move operation with a text transfer; TestInterfaceDragSourceAdapter
	    // supplies the dragged data.
	    int operations = DND.DROP_MOVE;
	    Transfer[] transferTypes = new Transfer[] {TextTransfer.getInstance()};
	    getViewer().addDragSupport(operations, transferTypes,new TestInterfaceDragSourceAdapter());
	}
	
	public void setModel(IDBDatabase database, IDBFunction function,boolean componentTest, boolean cppTest)
	{
		// Redraw stays off while the input is replaced and expanded, and is turned back on at the
		// end of the method.
		getViewer().getControl().setRedraw(false);
		// Set before setInput so that label providers called while the new input is shown already
		// see the new mode.
		functionInterface = function != null;
		try
		{
			getViewer().setInput(ViewModelBuilder.getModel(database, function,componentTest,cppTest));	
			// Operations run in this view hold tree objects of the old input, so their history is
			// dropped along with it.
			fOperationService.clearHistory(new String[] {"tie-view"});
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// When building the model throws, an empty model with the same flags is shown instead,
			// and the history is left as it was.
			getViewer().setInput(ViewModelBuilder.getModel(null, null,componentTest,cppTest));	
		}
		
		if (fExpand)
			getViewer().expandToLevel(2);
		
		getViewer().getControl().setRedraw(true);
	}
	
	/*package*/ void setAutoExpand(boolean expand)
	{
		fExpand = expand;
	}

	private void createColumns() 
	{
		String[] header = { COL_OBJECT, COL_PASSING, COL_TGTPASSING, COL_FORMAT, COL_USEINREPORT };
		// Column widths in pixels, indexed like header.
		int[] bounds = {  300,    100 , 100 , 100, 100 };
		
		// The object column is the only one created without editing support.
		createColumn(header[COL_OBJECT_IDX], bounds[COL_OBJECT_IDX], COL_OBJECT_IDX, new ViewerColumnLabelProvider(), null);
		createColumn(header[COL_PASSING_IDX], bounds[COL_PASSING_IDX], COL_PASSING_IDX, new PassingLabelProvider(), new InterfaceEditingSupport(this, COL_PASSING_IDX));
		createColumn(header[COL_TGTPASSING_IDX], bounds[COL_TGTPASSING_IDX], COL_TGTPASSING_IDX, new TargetPassingLabelProvider(), new InterfaceEditingSupport(this, COL_TGTPASSING_IDX));
		createColumn(header[COL_FORMAT_IDX], bounds[COL_FORMAT_IDX], COL_FORMAT_IDX, new InputFormatLabelProvider(), new InputFormatEditingSupport(getViewer()));
		createColumn(header[COL_USEINREPORT_IDX], bounds[COL_USEINREPORT_IDX], COL_USEINREPORT_IDX, new UseInReportLabelProvider(), new UseInReportEditingSupport(getViewer()));
	}
	
	private void createColumn(String title, int width, int number,CellLabelProvider labelProvider, EditingSupport editingSupport) 
	{
		fFilteredTree.createFixedColumn(title, null, width, labelProvider, editingSupport);
	}
	
	/**
	 * Finds the globals section by its label, accepting either of two names; if neither exists, it
	 * adds a new section to the root, named by the "interface.oneSectionForGlobalsAndExternals"
	 * preference. The viewer is not refreshed here. Returns null only when the input is not a
	 * TreeRoot.
	 */
	public TreeParent getGlobalRootNode()
	{
		TreeParent result = null;
		Object input = getViewer().getInput();
		
		if (!(input instanceof TreeRoot))
			return null;
		
		for (TreeObject o : ((TreeRoot)input).getChildren())
		{
			if ("Global Variables".equals(o.toString()) || "Global and External Variables".equals(o.toString()))
			{
				result = (TreeParent)o;
				break;
			}
		}
		
		if (result == null)
		{
			PreferenceService preferences = Services.require(PreferenceService.class);
			TreeRoot root = (TreeRoot)input;
			if (preferences.getBoolean("interface.oneSectionForGlobalsAndExternals"))
				result = new TreeParent(root, "Global and External Variables");
			else
				result = new TreeParent(root, "Global Variables");
			root.addChild(result);
		}
		
		return result;
	}

	
	/**
	 * Accepts either a widget Item, whose data is used, or a model element; anything that is not a
	 * TreeObject yields null.
	 */
	protected TreeObject getTreeObject(Object element)
	{
		if (element instanceof Item)
			element = ((Item)element).getData();
		
		return (element instanceof TreeObject) ? (TreeObject)element : null;
	}
	
	protected IDBObject getIDBObject(Object element)
	{
		TreeObject tree_object = null;
		if (element instanceof TreeObject) 
			tree_object = (TreeObject)element;
		else 
			tree_object = getTreeObject(element);
		
		return tree_object != null ? tree_object.getIDBObject() : null;
	}
	
	/**
	 * Depth-first pre-order search, because children are put at the front of the queue. For a root
	 * with children A and B, where A has child A1, the visit order is root, A, A1, B. The first
	 * node whose IDB object has the given type and id wins. Nodes without an IDB object never
	 * match, because isInstance(null) is false.
	 */
	public<T extends IDBObject> TreeObject findTreeObject(int id, Class<T> type)
	{
		if (id < 0)
			return null;
		
		Object input = getViewer().getInput();
		if (!(input instanceof TreeRoot))
			return null;
	
		List<TreeObject> queue = new LinkedList<TreeObject>();
		queue.add((TreeRoot)input);
		
		while (!queue.isEmpty())
		{
			TreeObject treeObject = queue.remove(0);	
			IDBObject idbObject = treeObject.getIDBObject();
			if (type.isInstance(idbObject) && idbObject.getId() == id)
				return treeObject;
			
			if (treeObject.hasChildren())
				queue.addAll(0, Arrays.asList(treeObject.getChildren()));
		}
		
		return null;
	}
	
	/**
	 * Looks only among the siblings of treeObject for a PointerObject whose target is that same
	 * instance, compared by identity.
	 */
	public PointerObject findPointerObject(TreeObject treeObject)
	{
		if (treeObject == null)
			return null;
		
		TreeParent parent = treeObject.getParent();
		if (parent == null)
			return null;
		
		for (TreeObject child : parent.getChildren())
		{
			if (child instanceof PointerObject)
			{
				PointerObject pointer = (PointerObject)child;
				if (pointer.getTargetObject() == treeObject)
					return pointer;
			}
		}
		
		return null;
	}
	
	/**
	 * Refreshes the element and its labels. For an IFObject with a parent and updateParent set, it
	 * first refreshes the ancestor chain. An EXTERN object instead refreshes the whole enclosing
	 * non-IFObject section and stops there. Otherwise it descends into its children without going
	 * back up. Nodes that are not backed by an IFObject get only the single refresh call.
	 */
	public void updateValues(TreeObject treeobject, boolean updateParent)
	{
		getViewer().refresh(treeobject, true);

		IDBObject idbobject = treeobject.getIDBObject();
		if (idbobject instanceof IFObject)
		{
			IFObject ifobject = (IFObject)idbobject;
			if (updateParent && ifobject.getParent() != null)
			{
				updateValues(treeobject.getParent(), true);
				if ( ifobject.getPassing() == IFPass.EXTERN )
				{
					TreeObject parent = treeobject.getParent();
					// Climbs until it reaches a node that has no parent, no IDB object or a
					// non-IFObject IDB object, which is normally the enclosing section.
					while ( parent.getParent() != null && 
							parent.getIDBObject() != null &&
							parent.getIDBObject() instanceof IFObject)
						parent = parent.getParent();
					updateValues(parent, false);
					// The section refresh already covers this subtree, so the child loop below is
					// skipped.
					return;
				}
			}
			
			// children
			if (treeobject.hasChildren())
				for (TreeObject child : ((TreeParent)treeobject).getChildren())
					updateValues(child, false);
			
		}
	}

	/**
	 * The field is cleared before the update so that the label provider repaints the old element
	 * as unmarked.
	 */
	public void clearMarked()
	{
		if (fMarkedTreeObject == null)
			return;
		
		TreeObject treeObject = fMarkedTreeObject;
		fMarkedTreeObject = null;
		getViewer().update(treeObject, null);
	}
	
	public boolean isMarked(TreeObject treeObject)
	{
		if (fMarkedTreeObject == null)
			return false;
		
		if (treeObject == fMarkedTreeObject)
			return true;
		
		return false;
			
	}
	
	/**
	 * Passing the current mark does nothing, and null only clears. Otherwise the old mark is
	 * repainted first, then the new element is stored and repainted with the mark icon.
	 */
	public void setMarked(TreeObject treeObject)
	{
		if (treeObject == fMarkedTreeObject)
			return;

		clearMarked();
	
		if (treeObject == null)
			return;
		
		fMarkedTreeObject = treeObject;
		getViewer().update(fMarkedTreeObject, null);
	}
	
	public TreeObject getMarkedTreeObject()
	{
		return fMarkedTreeObject;
	}

	public TreeObject getSelectedTreeObject()
	{
		// The cast to TreeObject relies on the content provider yielding only TreeObjects.
		IStructuredSelection selection = (IStructuredSelection)getViewer().getSelection();
		if (!selection.isEmpty())
			return (TreeObject) selection.getFirstElement();
		
		return null;
	}
	
	public boolean hasMarkedElement()
	{
		if ( fMarkedTreeObject != null )
			return true;
		else
			return false;
	}
	
	/**
	 * Enum constants show their value, or "?" while it is not computed. Array dimensions show
	 * their size, or "?" when it is not positive. Other objects outside the global-type scope show
	 * their passing, but only in function mode. Defines show their value, and unused objects stay
	 * blank.
	 */
	private class PassingLabelProvider extends CellLabelProvider
	{
		@Override
		public void update(ViewerCell cell) 
		{
			TreeObject treeobject = getTreeObject(cell.getElement());
			IDBObject idbobject = treeobject.getIDBObject();
			String text = "";
			Color background = null;
			
			if (idbobject instanceof IFObject)
			{
				if (!treeobject.isUnused())
				{
					IFObject ifobject = (IFObject)idbobject;
					switch (ifobject.getType())
					{
					case ENUM_CONST: {
						IFEnumValue enumvalue = (IFEnumValue)ifobject;
						IFEnumValue.ValueState state = enumvalue.getValueState();
						text = (state == IFEnumValue.ValueState.NOT_COMPUTED ? "?" : String.valueOf(((IFEnumValue)ifobject).getValue()));
						// Only computed values are grayed; values that are uncomputed or
						// user-defined keep the normal background.
						if (state != IFEnumValue.ValueState.NOT_COMPUTED && state != IFEnumValue.ValueState.USER_DEFINED)
							background = gray;
						break; }
					
					case ARRAY_DIM: {
						IFArrayDimension dim = (IFArrayDimension)ifobject;
						int size = dim.getSize();
						// A size of 0 gives "?", while a size of 5 gives "5"; the gray depends on
						// isSizeKnown, not on the shown size.
						text = String.valueOf((size > 0 ? size : "?"));
						if (dim.isSizeKnown())
							background = gray;
						break; }
					
					default:
						if (ifobject.getScope() != IFScope.GLOBALTYPE)
						{
							if (functionInterface)
							{
								text = ifobject.getPassing().toString();
								// Grayed when only one passing is allowed, or when the object is
								// an EXTERN member of a parent object.
								if (ifobject.getAllowedPassing().size() == 1 ||
									(ifobject.getParent() != null && ifobject.getPassing()==IFPass.EXTERN))
									background = gray;
							}
						}
						else
							text = "";
						break;
					}
				}
			}
			else if (idbobject instanceof IFDefine)
			{
				text = ((IFDefine)idbobject).getValue();
			}
			
			cell.setText(text);
			// The mark icon and mark color replace any gray background chosen above.
			if (isMarked(treeobject))
			{
				cell.setImage(Icon.MARK.getImage());
				cell.setBackground(ColorDescriptor.getColor(7));
			}
			else
			{
				cell.setImage(null);
				cell.setBackground(background);
			}
		}
	}
	
	/**
	 * Shows the passing of a pointer's final target, for pointers and for array parameters used as
	 * pointers. All other rows get empty text.
	 */
	private class TargetPassingLabelProvider extends CellLabelProvider
	{
		@Override
		public void update(ViewerCell cell) 
		{
			TreeObject treeobject = getTreeObject(cell.getElement());
			Object ifObject = treeobject.getIFObject();
			String text = "";
			Color background = null;
			
			if (functionInterface)
			{
				if (!treeobject.isUnused() && ifObject != null)
				{
					if (((IFObject)ifObject).getScope() == IFScope.PARAMETER && ifObject instanceof IFArray)
					{
						IFArray array = (IFArray)ifObject;
						if (array.useAsPointer())
							ifObject = array.getPointer();
					}
					
					if (ifObject instanceof IFPointer)
					{
						IFObject iftarget = ((IFPointer)ifObject).getFinalTarget();
						text = iftarget.getPassing().toString();
						// The target is grayed if it allows a single passing, is void, or is
						// EXTERN.
						if (iftarget.getAllowedPassing().size() == 1)
							background = gray;
						else if (iftarget instanceof IFVoid)
							background = gray;
						else if	(iftarget.getPassing()==IFPass.EXTERN)
							background = gray;
						cell.setBackground(background);
					}
				}
			}
			
			cell.setText(text);
		}
	}
	
	private class InputFormatLabelProvider extends CellLabelProvider
	{
		@Override
		public void update(ViewerCell cell)
		{
			TreeObject treeobject = getTreeObject(cell.getElement());
			
			// Outside function mode, and for unused objects, the cell text is not set here at all.
			if (functionInterface && !treeobject.isUnused())
			{
				IFObject ifobject = treeobject.getIFObject();
				// Array dimensions and nodes without an IFObject show no format.
				IFDataFormat format = (ifobject == null || ifobject instanceof IFArrayDimension) ? null : ifobject.getDataFormat();
				String text =  (format == null) ? "" : format.getWording();
				cell.setText(text);
			}
		}
	}
	
	private class UseInReportLabelProvider extends CellLabelProvider
	{
		@Override
		public void update(ViewerCell cell)
		{
			TreeObject treeobject = getTreeObject(cell.getElement());
			
			if (functionInterface && !treeobject.isUnused())
			{
				IFObject ifobject = treeobject.getIFObject();
				String text = (ifobject == null || ifobject instanceof IFArrayDimension) ? "" : ( ifobject.useInReport() ? "Yes" : "No" );
				cell.setText(text);
			}
		}
	}
	
	private class InputFormatEditingSupport extends EditingSupport
	{
		public InputFormatEditingSupport(ColumnViewer viewer)
		{
			super(viewer);
		}

		/**
		 * The editor value is the IFDataFormat ordinal, or -1 when there is no format or the view
		 * is not in function mode.
		 */
		@Override
		protected Object getValue(Object element)
		{
			if (!functionInterface || !(element instanceof TreeObject))
				return -1;
			
			IFObject ifObject = ((TreeObject)element).getIFObject();
			IFDataFormat format = ifObject == null ? null : ifObject.getDataFormat();
			return format == null ? -1 : format.ordinal();
		}
		
		@Override
		protected CellEditor getCellEditor(Object element) 
		{
			if (!functionInterface)
				return null;
			
			IFObject ifObject = ((TreeObject)element).getIFObject();
			IFDataFormat[] formats = IFDataFormat.values();
			List<String> values = new ArrayList<String>(formats.length);
			// CHAR is offered only when the type string contains "char", and STRING only for
			// one-dimensional char arrays. For example, "char" with a single dimension gets both,
			// while "int" gets neither.
			for (IFDataFormat format : formats)
			{
				if (format == IFDataFormat.CHAR )
				{
					if (ifObject.getTypeString().contains("char"))
						values.add(format.getWording());
				}
				else if (format == IFDataFormat.STRING)
				{
					if (ifObject.getTypeString().contains("char") && ifObject instanceof IFArray && ((IFArray)ifObject).getDimensions().size() == 1)
						values.add(format.getWording());
				}
				else
					values.add(format.getWording());
			}
			
			return new AutoDropComboBoxCellEditor(InterfaceViewer.this.getViewer().getTree(), values.toArray(new String [values.size()]), false);
		}
		
		/**
		 * Editing is refused outside function mode and for unused nodes, nodes without an
		 * IFObject, array dimensions and boolean objects.
		 */
		@Override
		protected boolean canEdit(Object element)
		{
			if(!functionInterface || !(element instanceof TreeObject))
				return false;
			
			TreeObject treeobject = (TreeObject)element;
			if(treeobject.isUnused())
				return false;
			
			IFObject ifObject = treeobject.getIFObject();
			if(ifObject == null)           
				return false;
			
			if(ifObject instanceof IFArrayDimension)
				return false;

			if (ifObject.getType() == IFType.BOOLEAN)
				return false;
			
			return true;
		}

		@Override
		protected void setValue(Object element, Object value)
		{
			if (!(element instanceof TreeObject))
				return;
			
			TreeObject treeObject = (TreeObject)element;
			IFObject ifObject = treeObject.getIFObject();
			if (ifObject == null)
				return;

			if (!(value instanceof Integer))
				return;
			
			int ordinal = ((Integer)value).intValue();
			IFDataFormat oldDataFormat = ifObject.getDataFormat();
			// The integer from the editor is used directly as an index into IFDataFormat.values().
			IFDataFormat newDataFormat = IFDataFormat.values()[ordinal];
			// An unchanged format returns before any operation is built, so no empty undo step is
			// recorded.
			if (oldDataFormat == newDataFormat)
				// no changes
				return;
			
			TessyOperation operation = new SetDataFormatOperation(treeObject, newDataFormat);
			// The change runs as an operation in the "tie-view" context, so setModel's
			// clearHistory discards it with the model.
			fOperationService.execute(operation, new String[] {"tie-view"});
		}
	}
	
	private class UseInReportEditingSupport extends EditingSupport
	{
		public UseInReportEditingSupport(ColumnViewer viewer)
		{
			super(viewer);
		}

		/**
		 * Nodes without an IFObject, array dimensions and non-function mode all show an unchecked
		 * value.
		 */
		@Override
		protected Object getValue(Object element)
		{
			if (!functionInterface || !(element instanceof TreeObject))
				return false;
			
			IFObject ifObject = ((TreeObject)element).getIFObject();
			return ifObject == null || ifObject instanceof IFArrayDimension ? false : Boolean.valueOf(ifObject.useInReport());
		}
		
		@Override
		protected CellEditor getCellEditor(Object element) 
		{
			if (!functionInterface)
				return null;
			
			return new CheckboxCellEditor(InterfaceViewer.this.getViewer().getTree());
		}
		
		@Override
		protected boolean canEdit(Object element)
		{
			if (!functionInterface)
				return false;
			
			if (element instanceof TreeObject)
			{
				TreeObject treeobject = (TreeObject)element;
				if (treeobject.isUnused())
					return false;
				
				IFObject ifObject = treeobject.getIFObject();
				return ifObject != null && !(ifObject instanceof IFArrayDimension);
			}
			
			return false;
		}

		@Override
		protected void setValue(Object element, Object value)
		{
			if (!(element instanceof TreeObject))
				return;
			
			TreeObject treeObject = (TreeObject)element;
			IFObject ifObject = treeObject.getIFObject();
			if (ifObject == null)
				return;
			
			// The value comes from the CheckboxCellEditor made by getCellEditor and is passed on
			// as a Boolean.
			TessyOperation operation = new SetUseInReportOperation(treeObject, (Boolean)value);
			fOperationService.execute(operation, new String[] {"tie-view"});
		}
	}

	public Control getControl() 
	{
		// Returns null only when the filtered tree has not been created.
		return fFilteredTree == null ? null : fFilteredTree.getViewer().getControl();
	}

	public void setEnabled(boolean value) 
	{
		// The control is touched only when its enabled state actually differs.
		if (getControl().getEnabled() != value) 
		{
			getControl().setEnabled(value);
		}
	}
	
	/**
	 * Reads the "interface.hideEmptySections" preference on every call; when it is off, every
	 * element passes.
	 */
	private static class EmptySectionFilter extends ViewerFilter
	{
		public EmptySectionFilter()
		{
		}
		
		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element)
		{
			PreferenceService prefs = Services.require(PreferenceService.class);
			if (!prefs.getBoolean("interface.hideEmptySections"))
				return true;
			
			if (!(element instanceof TreeObject))
				return false;
			
			TreeObject treeObject = (TreeObject)element;
			// Elements backed by an IDB object are always kept; only grouping nodes without one
			// can be hidden.
			if (treeObject.getIDBObject() != null)
				return true;
			
			if (!treeObject.hasChildren())
				return false;
			
			// A grouping node is kept if any descendant passes, checked recursively. For example,
			// a section whose only child is an empty subsection is hidden.
			for (TreeObject child : treeObject.getChildren())
			{
				if (select(viewer, treeObject, child))
					return true;
			}
			
			return false;
		}
	}
}
