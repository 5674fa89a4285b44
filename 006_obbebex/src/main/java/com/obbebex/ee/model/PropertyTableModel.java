/*
 * Two-column table model of names and values over the properties of one PropertyObject.
 * setPropertyObject rebuilds the rows from the object's properties sorted by
 * PropertyList.DEFAULT_COMPARATOR. It drops those the PropertyFilter rejects, re-attaches as
 * change listener and fires a whole-table event. Edits are written back into the PropertyObject
 * and the rows are then rebuilt through setPropertyObject. addRow only appends a local row, which
 * a value edit later stores in the object.
 */
package com.obbebex.ee.model;

import com.obbebex.ee.property.BooleanProperty;
import com.obbebex.ee.property.DirectoryProperty;
import com.obbebex.ee.property.FileProperty;
import com.obbebex.ee.property.NumberProperty;
import com.obbebex.ee.property.Property;
import com.obbebex.ee.property.PropertyList;
import com.obbebex.ee.property.PropertyObject;
import com.obbebex.ee.property.PropertyObjectChangeEvent;
import com.obbebex.ee.property.PropertyObjectListener;
import com.obbebex.ee.property.StringProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class PropertyTableModel implements TableModel, PropertyObjectListener {
	/**
	 * A set, so a listener added twice is notified once.
	 */
	private Set<TableModelListener> fListeners = new HashSet<TableModelListener>();
	/**
	 * Row index in the table equals index in this list.
	 */
	private ArrayList<TableRow> fTableData = new ArrayList<TableRow>();
	private PropertyObject fPropertyObject;
	private PropertyFilter fPropertyFilter;

	/**
	 * Reapplies the filter by rebuilding from the current object; with no object the rows are just
	 * cleared and an event fires.
	 */
	public void setFilter(PropertyFilter fPropertyFilter) {
		this.fPropertyFilter = fPropertyFilter;
		setPropertyObject(fPropertyObject);
	}

	/**
	 * Returns active property object
	 * 
	 * @return
	 */
	public PropertyObject getPropertyObject() {
		return fPropertyObject;
	}

	/**
	 * Sets property object to this model
	 * 
	 * @param propertyObject
	 */
	public void setPropertyObject(final PropertyObject propertyObject) {
		// Detaches from the previous object before rebuilding; when the same object is passed
		// again it is detached here and re-attached below.
		if (fPropertyObject != null) {
			fPropertyObject.removePropertyObjectChangeListener(this);
		}
		// Cleared before the try, so after a failure the table holds only the rows built so far.
		fTableData.clear();

		try {
			fPropertyObject = propertyObject;
			if (null != fPropertyObject) {
				if (!fPropertyObject.getProperties().entrySet().isEmpty()) {
					// A TreeSet keeps one entry per comparator-equal key, so entries the
					// comparator ranks equal become one row.
					TreeSet<Map.Entry<String, Property>> s = new TreeSet<Map.Entry<String, Property>>(PropertyList.DEFAULT_COMPARATOR);
					s.addAll(fPropertyObject.getProperties().entrySet());
					for (Map.Entry<String, Property> e : s) {
						if (fPropertyFilter != null) {
							if (!fPropertyFilter.isFilteredOut(e.getValue())) {
								fTableData.add(new TableRow(e));
							}
						} else {
							fTableData.add(new TableRow(e));
						}
					}
				}
				fPropertyObject.addPropertyChangeObjectListener(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		fireEvents(new TableModelEvent(this));
	}

	/**
	 * To be used by something that implements GUI able to add new property
	 * 
	 * @return number of rows after adding the new row
	 */
	public int addRow(Class proprtyType) {
		// Names are checked case-sensitively: if "New Attribute" and "New Attribute (1)" exist,
		// the loop moves to (1) and then settles on "New Attribute (2)".
		final Set keyNames = getKeyNames();
		String newName = "New Attribute";
		int i = 1;
		while (keyNames.contains(newName)) {
			newName = "New Attribute (" + i + ")";
			i++;
		}
		long ownerID = 1;
		// A null or unlisted type falls to the last branch and gets an empty StringProperty.
		Property value = null;
		// Get New Property according to selected proprtyType
		if (proprtyType == BooleanProperty.class) {
			value = new BooleanProperty(ownerID, Boolean.valueOf(false), null);
		} else if (proprtyType == NumberProperty.class) {
			value = new NumberProperty(Long.valueOf(ownerID), null);
		} else if (proprtyType == FileProperty.class) {
			value = new FileProperty(ownerID, (File) null, null);
		} else if (proprtyType == DirectoryProperty.class) {
			value = new DirectoryProperty(ownerID, (File) null, null);
		} else
			value = new StringProperty(ownerID, "", null);

		// The row exists only in this model; any rebuild before setValueAt stores a value drops
		// it.
		fTableData.add(new TableRow(newName, value));
		fireEvents(new TableModelEvent(this));
		// The new row is last, at index size - 1.
		return fTableData.size();
	}

	/**
	 * Unlike the name check in addRow, this match ignores case; -1 means not found.
	 */
	public int getRow(String anAttributeName) {
		for (int i = 0; i < getRowCount(); i++)
			if (getKey(i).equalsIgnoreCase(anAttributeName))
				return i;
		return -1;
	}

	/**
	 * A row that exists only locally is not in the object, but the rebuild drops it anyway.
	 */
	public void removeRow(int rowNumber) {
		// Remove attribute from property object
		fPropertyObject.removeProperty(getKey(rowNumber));
		// Update the model with the removed row
		setPropertyObject(fPropertyObject);
	}

	public int getRowCount() {
		return fTableData.size();
	}

	public int getColumnCount() {
		return 2;
	}

	public String getColumnName(int columnIndex) {
		if (columnIndex == 0)
			return "Name";
		else if (columnIndex == 1)
			return "Value";
		else
			return null;
	}

	/**
	 * Column 0 hands renderers the whole TableRow, not just the name string.
	 */
	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex == 0)
			return TableRow.class;
		else if (columnIndex == 1)
			return Property.class;
		else
			return null;
	}

	/**
	 * Requires a property object to be set; names are never editable through the table, even
	 * though setValueAt handles column 0.
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// If the property object is enabled to edit then allow to edit
		if (fPropertyObject.getEnabled() && columnIndex == 1)
			return true;
		return false;
	}

	public String getKey(int rowIndex) {
		TableRow tr = getTableRow(rowIndex);
		if (tr != null) {
			return tr.fName;
		}
		return null;
	}

	public Property getProperty(int rowIndex) {
		TableRow tr = getTableRow(rowIndex);
		if (tr != null) {
			return tr.fValue;
		}
		return null;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		TableRow tr = getTableRow(rowIndex);

		if (columnIndex == 0) {
			return tr;

		} else if (columnIndex == 1) {
			return tr.fValue;

		} else {
			return null;
		}
	}

	/**
	 * Column 0 renames; any other column replaces the value.
	 */
	public void setValueAt(Object newValue, int rowIndex, int columnIndex) {
		TableRow tr = getTableRow(rowIndex);

		if (columnIndex == 0) {
			String newKey = newValue.toString();
			// Removing first lets the property be stored again under the new key.
			Property p = fPropertyObject.removeProperty(tr.fName);
			// A null result means the row was added by addRow and not yet stored; the rename is
			// skipped silently if the new name already exists in a row.
			if (p == null) {
				// Property was not found we just change the name
				if (!getKeyNames().contains(newKey))
					tr.fName = newKey;
			} else {
				// Property was found just change the name in property list
				fPropertyObject.putProperty(newKey, p);
				setPropertyObject(fPropertyObject);
			}
			return;
		} else {
			String name = tr.fName;
			Property newProperty = tr.fValue;
			// overwrite returns the property to store, which is put under the row's name; this is
			// how a row from addRow reaches the object.
			newProperty = newProperty.overwrite(newValue);
			fPropertyObject.putProperty(name, newProperty);
			setPropertyObject(fPropertyObject);
			return;
		}

	}

	public void addTableModelListener(TableModelListener l) {
		fListeners.add(l);
	}

	public void removeTableModelListener(TableModelListener l) {
		fListeners.remove(l);
	}

	/**
	 * Every listener gets the same whole-table event; no finer row events are sent.
	 */
	private void fireEvents(TableModelEvent event) {
		Iterator<TableModelListener> l = fListeners.iterator();
		while (l.hasNext()) {
			l.next().tableChanged(event);
		}
	}

	/**
	 * Out-of-range indices give null, so getKey and getProperty return null there.
	 */
	private TableRow getTableRow(int rowIndex) {
		if (rowIndex >= 0 && rowIndex < fTableData.size()) {
			return fTableData.get(rowIndex);
		} else {
			return null;
		}
	}

	/**
	 * Includes rows from addRow that are not yet stored in the object.
	 */
	private Set getKeyNames() {
		Set result = new HashSet();
		for (int i = 0, count = fTableData.size(); i < count; i++) {
			result.add(getKey(i));
		}
		return result;
	}

	/**
	 * One row: the property's name and value; setValueAt can change the name of an unstored row in
	 * place.
	 */
	public static class TableRow {
		private String fName = null;

		private Property fValue = null;

		TableRow() {

		}

		TableRow(String name, Property value) {
			fName = name;
			fValue = value;
		}

		TableRow(Map.Entry<String, Property> e) {
			fName = e.getKey();
			fValue = e.getValue();
		}

		public String getName() {
			return fName;
		}

		public Property getProperty() {
			return fValue;
		}

		/**
		 * True only for a row without a name, such as one from the no-argument constructor.
		 */
		public boolean isEmpty() {
			return fName == null;
		}
	}

	/**
	 * Fires an event without rebuilding the rows, so properties added to or removed from the
	 * object appear only after the next setPropertyObject.
	 */
	public void propertyObjectChange(PropertyObjectChangeEvent event) {
		fireEvents(new TableModelEvent(this));
	}
}
