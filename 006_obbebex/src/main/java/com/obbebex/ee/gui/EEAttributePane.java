/*
 * Shows the properties of one PropertyObject in a table and lets the user edit them in place or
 * through a dialog. Selecting a node in the tree passed to the constructor swaps the model's
 * PropertyObject through setPropertyObject, which first ends any running cell edit. Renderers and
 * editors are looked up by the runtime class of each cell value, and list-valued directory, file
 * and string properties are mapped to their List editor keys. While a cell edit runs, the table
 * listens to the keyboard focus manager so that focus leaving the editor ends the edit, and
 * editingStopped and editingCanceled remove that listener again. hasFocus and isEditing also
 * report true while the popup menu or a property dialog is open.
 */
package com.obbebex.ee.gui;

import com.obbebex.ee.action.ActionManager;
import com.obbebex.ee.model.PropertyTableModel;
import com.obbebex.ee.property.BooleanProperty;
import com.obbebex.ee.property.DirectoryProperty;
import com.obbebex.ee.property.FileProperty;
import com.obbebex.ee.property.NumberProperty;
import com.obbebex.ee.property.Property;
import com.obbebex.ee.property.PropertyObject;
import com.obbebex.ee.property.RealProperty;
import com.obbebex.ee.property.StringProperty;
import com.obbebex.ee.table.BooleanValueEditor;
import com.obbebex.ee.table.DirectoryOrFilePropertyEditor;
import com.obbebex.ee.table.DirectoryOrFilePropertyListEditor;
import com.obbebex.ee.table.EditPropertyDialog;
import com.obbebex.ee.table.NumberValueEditor;
import com.obbebex.ee.table.PropertyKeyEditor;
import com.obbebex.ee.table.PropertyKeyRenderer;
import com.obbebex.ee.table.PropertyValueRenderer;
import com.obbebex.ee.table.RealValueEditor;
import com.obbebex.ee.table.StringListEditor;
import com.obbebex.ee.table.StringValueEditor;

import java.awt.Component;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The table which contains properties of one PropertyObject.
 */
public class EEAttributePane 
   extends JTable
   implements TreeSelectionListener, MouseListener, PropertyChangeListener, FocusListener {
	static final long serialVersionUID = 1;
    
   /**
    * Row-to-property lookups go through this model: getKey and getProperty map a row to its key
    * and property, and getRow maps a key back to its row.
    */
   protected PropertyTableModel   fModel;
   /**
    * Set and cleared by the popup's addNotify and removeNotify, so hasFocus stays true while the
    * popup menu is on screen.
    */
   private boolean                fIsPopupShowing = false;
   /**
    * Non-null only while editProperty or createNewProperty has a dialog open; isEditing reports
    * true for that whole time.
    */
   private EditPropertyDialog     fPropertyEditor = null;
   
   /**
    * Builds the model, header, renderers, editors and key bindings, then subscribes to the tree's
    * selection model so that each tree selection changes the shown PropertyObject.
    */
   public EEAttributePane(JTree tree) {
      setRowSelectionAllowed(true);
      setAutoscrolls(true);

      setModel(fModel = new PropertyTableModel());
      // When no column is being dragged, this header reports the last column as the resizing one,
      // so layout code that asks the header for it never gets null.
      setTableHeader(new JTableHeader(getColumnModel()) {
         public TableColumn getResizingColumn() {
             TableColumn column = super.getResizingColumn();
             if (column == null)
                 column = getColumnModel().getColumn(getColumnCount() - 1);
             return column;
         }
      });
      getTableHeader().setReorderingAllowed(false);
      setRowHeight(22);
      setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
      setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // With this Swing client property set to false, typing a key on a selected row does not
      // start a cell edit.
      putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
      
      // Register renderers for column types.
      setDefaultRenderer(PropertyTableModel.TableRow.class, new PropertyKeyRenderer());
      // getDefaultRenderer falls back through superclasses, so every Property subclass without an
      // entry of its own is drawn by this renderer.
      setDefaultRenderer(Property.class, new PropertyValueRenderer());
      
      // Register editors for column types.
      setDefaultEditor(PropertyTableModel.TableRow.class, new PropertyKeyEditor());
      setDefaultEditor(FileProperty.class, new DirectoryOrFilePropertyEditor(false));
      setDefaultEditor(DirectoryProperty.class, new DirectoryOrFilePropertyEditor(true));
      setDefaultEditor(BooleanProperty.class, new BooleanValueEditor());
      setDefaultEditor(NumberProperty.class, new NumberValueEditor());
      setDefaultEditor(RealProperty.class, new RealValueEditor());
      setDefaultEditor(StringProperty.class, new StringValueEditor());
      
      // No cell value has one of these List classes; getCellEditor substitutes them when a value's
      // isList() is true.
      setDefaultEditor(DirectoryProperty.List.class, new DirectoryOrFilePropertyListEditor(true));
      setDefaultEditor(FileProperty.List.class, new DirectoryOrFilePropertyListEditor(false));
      setDefaultEditor(StringProperty.List.class, new StringListEditor());
            
      registerActions();
      
      addFocusListener(this);
      
      tree.getSelectionModel().addTreeSelectionListener(this);
   }
   
   // MouseListener
   public void mouseClicked(MouseEvent event) { /* Nothing to do */ }
   public void mouseDragged(MouseEvent event) { /* Nothing to do */ }
   public void mouseEntered(MouseEvent event) { /* Nothing to do */ }
   public void mouseExited(MouseEvent event) { /* Nothing to do */  }
   public void mouseMoved(MouseEvent event) { /* Nothing to do */ }
   public void mouseReleased(MouseEvent event) { /* Nothing to do */  }
   public void mousePressed(MouseEvent event) { 
      // If the user right clicks on the parent component, deselect the row so
      // we don't edit the selected property. 
      requestFocus();
      if (SwingUtilities.isRightMouseButton(event)) {
         // The selection is cleared before the popup opens, so the popup starts with no selected
         // property.
         selectRow(-1);
         showPopup(null, event.getX(), event.getY());
      }
      super.doLayout();
   }
   
   /* (non-Javadoc)
    * @see java.awt.Component#addNotify()
    */
   public void addNotify() {
      super.addNotify();
      
      int   numColumns = getColumnModel().getColumnCount();
      
      for (int i = 0; i < numColumns; i++) {
         // For example, column 1 reads ColumnWidth.1, and a stored 200 sets both its width and its
         // preferred width to 200.
         int   width = EEApplication.getPreferences().node("Frame").getInt("ColumnWidth." + i, -1);
         if (width != -1) {
            getColumnModel().getColumn(i).setWidth(width);
            getColumnModel().getColumn(i).setPreferredWidth(width);
         }
      }
      
      getParent().addMouseListener(this);
   }
      
   /**
    * Set the table's PropertyObject to that of the new selected tree node.
    * A running cell edit is stopped, or cancelled if it cannot be stopped.
    * 
    * @param object  The PropertyObject of the selected tree node
    */
   void setPropertyObject(PropertyObject object) {
      // Stopping first commits a pending value to the old object before the model switches; if the
      // editor refuses its value, the edit is discarded instead.
      if (cellEditor != null && !cellEditor.stopCellEditing())
         cellEditor.cancelCellEditing();
      
      fModel.setPropertyObject(object);
   }
   
   // FocusListener
   public void focusGained(FocusEvent event) { focusChanged(); }
   public void focusLost(FocusEvent event) { focusChanged(); }
   
   private void focusChanged() {
      // Repaint so the focus state is reflected.
      repaint();
   }

   public PropertyObject getPropertyObject() {
      return fModel.getPropertyObject();
   }
   
   /**
    * Returns true while the popup, a cell editor or a property dialog is active, even though
    * keyboard focus is then on those components.
    */
   public boolean hasFocus() {
      return fIsPopupShowing || isEditing() || super.hasFocus();
   }
   
   /**
    * Presses are never passed to super, so the registered mouse listeners, the look-and-feel's
    * included, never see them, and row selection is done here by selectRow. A double click on
    * column 0 opens the property dialog if the edit action is enabled; double clicks on other
    * columns and all other events go to JTable.
    */
   public void processMouseEvent(MouseEvent event) {
      int   id = event.getID();
      int   clickCount = event.getClickCount();
            
      if (id == MouseEvent.MOUSE_CLICKED || id == MouseEvent.MOUSE_PRESSED)
         requestFocus();
      
      if (id == MouseEvent.MOUSE_CLICKED && clickCount == 2) {
         // The row is taken from the click location rather than from the selection.
         int      row = rowAtPoint(event.getPoint());
         int      column = columnAtPoint(event.getPoint());
         String   key = fModel.getKey(row);
         Property property = fModel.getProperty(row);
         
         // Double click on the key column edits the property.
         if (column == 0) {
            // The edit runs only when the row has a property and the shared PROPERTY.EDIT_PROPERTY
            // action is enabled, the same condition the F2 binding and the popup item go through.
            if (property != null && ActionManager.getAction("PROPERTY.EDIT_PROPERTY").isEnabled())
               editProperty(key, property);
         } else {
            super.processMouseEvent(event);
         }
      } else if (id == MouseEvent.MOUSE_PRESSED) {
         selectRow(event.getPoint());
         
         if (SwingUtilities.isRightMouseButton(event))
            showPopup(getSelectedProperty(), event.getX(), event.getY());
      } else {
         super.processMouseEvent(event);
      }
   }
   
   /**
    * Select the cell containing the specified key.
    * 
    * @param key The name of the cell being selected
    */
   public void selectRow(String key) {
      // A key the model does not know (-1) leaves the selection as it is, unlike selectRow(-1),
      // which clears it.
      int      row = fModel.getRow(key);
      if (row != -1)
         selectRow(row);
   }
   
   /**
    * Selects specified row,.
    * Selecting row < 0 will clear the current selection.
    * @param row The row being selected
    */
   public void selectRow(int row) {
	   if (row < 0)
		   getSelectionModel().clearSelection();
	   else
		   getSelectionModel().setSelectionInterval(row, row);
   }
   
   /**
    * Select the property or key at point event occurred.
    * 
    * @param point The location being selected
    */
   public void selectRow(Point point) {
      // rowAtPoint gives -1 for a point below the last row, so pressing on empty table space
      // clears the selection.
      selectRow(rowAtPoint(point));
   }
   /**
    * Return the key of the first selected row.
    * 
    * @return String - key of selected property
    */
   public String getSelectedKey() {
	   return fModel.getKey(getSelectedRow());
   }
   
   /**
    * Get the property (object) of the first selected row;
    * returns null if no row selected.
    * 
    * @return Property property of selected row
    */
   public Property getSelectedProperty() {
      int   row = getSelectedRow();
      if (row == -1)
         return null;
      else
         return fModel.getProperty(row);
   }
   
   /**
    * Also true while a property dialog is open; propertyChange relies on this and then guards with
    * its own editor-component check.
    */
   public boolean isEditing() {
      if (super.isEditing())
         return true;
      else
         return (fPropertyEditor != null);
   }
   
   /**
    * Edit a property in a dialog and apply the new value and flags.
    * 
    * @param key
    * @param property
    */
   public void editProperty(String key, Property property) {
	   fPropertyEditor = new EditPropertyDialog(EEApplication.getFrame(), key, property);
	   
	   // The property is rewritten only when execute returns true; otherwise nothing changes, but
	   // the dialog reference is still cleared and focus returns to the table.
	   if (fPropertyEditor.execute()) {
		   long      SPEC_FLAGS = EditPropertyDialog.PROPERTY_FLAGS_MASK;
		   String    name = fPropertyEditor.getValue();
		   // The replacement property is built by passing the dialog's getValue string to
		   // overwrite on the old property.
		   Property  newProperty = property.overwrite(name);
		   long      oldFlags = property.getFlags();
		   long      newFlags = fPropertyEditor.getFlags();
		   
		   // If the flags of an inherited property have changed, it is now overridden
		   if (((oldFlags&Property.PROPERTY_OVERWRITEABLE_FLAGS)^(newFlags&Property.PROPERTY_OVERWRITEABLE_FLAGS)) != 0 && property.isInherited())
			   newFlags |= Property.PROPERTY_FLAG_OVERWRITE_FLAGS;
		   
		   // Bits inside PROPERTY_FLAGS_MASK come from the dialog, bits outside it are kept from
		   // the old property, and the new property's PROPERTY_FLAG_OVERWRITTEN bit is carried
		   // over. For example, with a mask of 0x0F, old flags 0x32 and dialog flags 0x05, the
		   // result is 0x05 | 0x30 = 0x35, plus any overwritten bit.
		   newFlags |= (oldFlags & ~SPEC_FLAGS) | (newProperty.getFlags() & Property.PROPERTY_FLAG_OVERWRITTEN);		   
		   updateProperty(getPropertyObject(), key, newProperty, newFlags);
	   }
	   
	   // Cleared whatever the dialog's outcome, so isEditing stops reporting a dialog edit.
	   fPropertyEditor = null;
	   requestFocus();
   }
   
   /*
    * Store the new property later on the event thread while the
    * wait cursor is shown, then reselect its row.
    */
   private void updateProperty(final PropertyObject propertyObject, final String name, final Property property, final long flags) {
	   // The repaint and the wait cursor start now, while the store itself runs in a later
	   // event-queue task. The finally block stops the wait cursor even if putProperty throws.
	   EEApplication.getFrame().repaintAll();
	   EEApplication.getFrame().startWaiting();
	   SwingUtilities.invokeLater(new Runnable() {
	       public void run() {
	           try {
    		       propertyObject.putProperty(name, property, flags);
    		       // Reloading the model makes the table show the stored value before its row is
    		       // looked up again by name.
    		       setPropertyObject(propertyObject);
    			   int   row = fModel.getRow(name);
    			   getSelectionModel().setSelectionInterval(row, row);
	           } finally {
	               EEApplication.getFrame().stopWaiting(); 
	           }
	       }
   		});
   }
   
	/**
	 * Opens the dialog with no key and no property so that a new one can be defined. It then
	 * builds a property of the class named by the dialog's type string, stores it, reloads the
	 * table and selects the new row.
	 */
	public void createNewProperty() {
		fPropertyEditor = new EditPropertyDialog(getFrameForComponent(this), null, null);
		
		if (fPropertyEditor.execute()) {
			String			name = fPropertyEditor.getName();
			String			value = fPropertyEditor.getValue();
			String			type = fPropertyEditor.getType_2();
			long			flags = fPropertyEditor.getFlags();
			PropertyObject	object = getPropertyObject();
			Property		property = null;
			
			// The type strings map as follows: String, Number and Boolean to the classes of those
			// names, Float to RealProperty, File to FileProperty and Directory to
			// DirectoryProperty; any other string leaves property null.
			if ("String".equals(type))
				property = new StringProperty(flags, value,null);
			else if ("Number".equals(type))
				property = new NumberProperty(flags, value,null);
			else if ("Boolean".equals(type))
				property = new BooleanProperty(flags, value,null);
			else if ("Float".equals(type))
				property = new RealProperty(flags, value,null);
			else if ("File".equals(type))
				property = new FileProperty(flags, value,null);
			else if ("Directory".equals(type))
				property = new DirectoryProperty(flags, value,null);
			
			// The flags were already given to the constructor, so the two-argument putProperty is
			// used here.
			object.putProperty(name, property);
			setPropertyObject(object);
			selectRow(fModel.getRow(name));
		}
		
		fPropertyEditor = null;
		requestFocus();
	}
   
   /**
    * Create the key bindings/actions for the table - some of the actions 
    * may be shared with the tree.
    */
   private void registerActions() {
      // F5 refreshes the application
      getActionMap().put("refreshApplicaton", ActionManager.getAction("APPLICATION.REFRESH"));
      getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refreshApplicaton");
      
      // Ctrl+F5 is bound to the same refresh action
      getActionMap().put("forceRefreshApplicaton", ActionManager.getAction("APPLICATION.REFRESH"));
      getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, InputEvent.CTRL_MASK), "forceRefreshApplicaton");
      
      // Insert, Delete and F2 are bound to the same shared Action objects that the popup menu
      // holds, so the keyboard and the menu run identical code.
      getActionMap().put("insertRow", ActionManager.getAction("PROPERTY.NEW"));
      getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), "insertRow");
      getActionMap().put("removeRow", ActionManager.getAction("PROPERTY.DELETE"));
      getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "removeRow");
      getActionMap().put("editProperty", ActionManager.getAction("PROPERTY.EDIT_PROPERTY"));
      getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "editProperty");
      // Ctrl+D passes the selected key to the PropertyObject's dumpPropertyFlags and does nothing
      // when getSelectedKey returns null.
      getActionMap().put("dumpPropertyFlags", new AbstractAction("Dump Property") {
    	  public void actionPerformed(ActionEvent event) {
    		  if (null !=  getSelectedKey())
    			  getPropertyObject().dumpPropertyFlags(getSelectedKey());
    	  }
      });
      getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK), "dumpPropertyFlags"); 
   }
   
   /**
    * Overridden so we can listen to focus lost on children of property table
    * while editing is in progress.
    */
   public boolean editCellAt(int row, int column, EventObject event) {
      getSelectionModel().setSelectionInterval(row, row);
      // The focus listener is added only when an editor actually starts; editingStopped and
      // editingCanceled remove it again.
      if (super.editCellAt(row, column, event)) {
         KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", this);
      }
      
      return false;
   }
   
   /**
	 * Implementation of TreeSelectionListener
	 * 
	 * @param event
	 *            The selection event from the tree.
	 */
	public void valueChanged(TreeSelectionEvent event) {
		// Any node that is not a DefaultMutableTreeNode holding a PropertyObject empties the table
		// through setPropertyObject(null).
		Object node = event.getPath().getLastPathComponent();
		if (node instanceof DefaultMutableTreeNode) {
			Object userObject = ((DefaultMutableTreeNode) node).getUserObject();
			if (userObject instanceof PropertyObject)
				setPropertyObject((PropertyObject) userObject);
			else
				setPropertyObject(null);
		} else {
			setPropertyObject(null);
		}
	}
   
   /**
    * Receives focus-owner changes only between editCellAt and the end of the edit. When the old
    * permanent focus owner is the editor component, focus has left the editor, so the edit is
    * committed, or cancelled if the value is refused.
    */
   public void propertyChange(PropertyChangeEvent event) {
      if (event.getPropertyName().equals("permanentFocusOwner") && isEditing()) {
         Component   oldValue = (Component) event.getOldValue();
         
         // Dialog edits make isEditing true without an editor component, so this null check makes
         // them skip the stop and cancel.
         if (getEditorComponent() != null && getEditorComponent().equals(oldValue)) {
            TableCellEditor   editor = getCellEditor();
            
            if (!editor.stopCellEditing())
               editor.cancelCellEditing();
         }
      }
   }
   
   /**
    * Wraps JTable's commit in the wait cursor, drops the focus listener that editCellAt added, and
    * then restores focus and the edited row's selection.
    */
   public void editingStopped(ChangeEvent event) {
      try {
         EEApplication.getFrame().startWaiting();
         
         // The row must be read before super.editingStopped, because removing the editor resets
         // the editing row to -1.
         int   row = getEditingRow();
         
         KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("permanentFocusOwner", this);

         super.editingStopped(event);
         
         requestFocus();
         selectRow(row);
      } finally {
         // stopWaiting runs in a later event-queue task, after the current event has finished, and
         // the finally block queues it even if the commit throws.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() { EEApplication.getFrame().stopWaiting(); }
            });
      }
   }
   
   /**
    * The same sequence as editingStopped, except that super.editingCanceled discards the editor's
    * value.
    */
   public void editingCanceled(ChangeEvent event) {
      try {
         EEApplication.getFrame().startWaiting();
         
         int   row = getEditingRow();
         
         KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("permanentFocusOwner", this);
   
         super.editingCanceled(event);
         
         requestFocus();
         selectRow(row);
      } finally {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() { EEApplication.getFrame().stopWaiting(); }
            });
      }
   }
   
   /**
    * The value argument is not used; the menu holds only the shared actions.
    */
   private void showPopup(Property value, int x, int y) {
	   requestFocus();
	   createPopup().show(this, x, y);
   }
      
   public JPopupMenu createPopup() {
      // The shared actions are configured again each time a popup is built, before they are added
      // to the new menu.
      ActionManager.configureActions();
      
      // addNotify and removeNotify mark when the menu is on screen; they drive fIsPopupShowing.
      JPopupMenu   menu = new JPopupMenu() {
         public void addNotify() {
            super.addNotify();
            fIsPopupShowing = true;
         }

         public void removeNotify() {
            super.removeNotify();
            fIsPopupShowing = false;
         }
      };
      menu.add(ActionManager.getAction("PROPERTY.NEW"));
      menu.add(ActionManager.getAction("PROPERTY.DELETE"));
      menu.add(ActionManager.getAction("PROPERTY.EDIT_PROPERTY"));
      menu.add(ActionManager.getAction("PROPERTY.EDIT_VALUE"));
      menu.addSeparator();
      menu.add(ActionManager.getAction("PROPERTY.FACTORY_SETTINGS"));
      menu.addSeparator();
      menu.add(ActionManager.getAction("PROPERTY.EDIT_FILE"));
      menu.add(ActionManager.getAction("PROPERTY.SHELL_OPEN_FILE"));
    
      return menu;
   }

   /**
    * Walks up the parent chain to the nearest Frame and returns null if the chain ends without
    * one, for example for a table not yet placed in a window.
    */
   public static Frame getFrameForComponent(Component component) {
      while (component != null) {
         if (component instanceof Frame)
            return (Frame) component;
         
         component = component.getParent();
      }
      
      return null; 
   }
   
   /**
    * override renderer to reflect how property value is displayed
    */
   public TableCellRenderer getCellRenderer(int row, int column) {
	   // A TableRow cell gets the key renderer, and Property subclasses fall back to the Property
	   // renderer through the superclass lookup.
	   return getDefaultRenderer(getModel().getValueAt(row, column).getClass());
   }

   /**
    * Look up the default editor by the class of the cell value,
    * using the list editors for list properties.
    */
   public TableCellEditor getCellEditor(int row, int column) {
	   Object	value = getModel().getValueAt(row, column);
           Class    c = value.getClass();
           // For example, a DirectoryProperty whose isList() is true is looked up under
           // DirectoryProperty.List.class and gets DirectoryOrFilePropertyListEditor(true), while
           // a non-list one keeps its own class and gets DirectoryOrFilePropertyEditor(true).
           if (value instanceof DirectoryProperty) {
               if (((Property)value).isList()) {
                   c = DirectoryProperty.List.class;
    	       }
     	   } else if (value instanceof FileProperty) {
      	       if (((Property)value).isList()) {
       		       c = FileProperty.List.class;
      	       }
      	   } else if (value instanceof StringProperty && ((Property)value).isList()) {
      		   c = StringProperty.List.class;
      	   }
       	   
       	   return getDefaultEditor(c);
   }
}
