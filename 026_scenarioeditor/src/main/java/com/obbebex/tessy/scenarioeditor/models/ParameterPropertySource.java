/*
 * Presents a function's parameters in an Eclipse properties view, one row for each parameter,
 * keyed by a string built from the parameter's type and name. The rows are built once in the
 * constructor: they are editable text rows when bEdit is set and read-only rows otherwise. Reads
 * and writes look the id up in a map and go straight to the Parameter object. A write then calls
 * firePropertyChanged, an empty hook that subclasses can override.
 */
package com.obbebex.tessy.scenarioeditor.models;

import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.Parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

public class ParameterPropertySource implements IPropertySource {
	protected Function element;
	public static String ID_TYPE = "Type";
	public static String ID_VALUE = "Value";
	public static String ID_NAME = "Name";

	/**
	 * Built once; later changes to the function's parameter list are not reflected.
	 */
	protected IPropertyDescriptor[] descriptors;
	/** the point */
	protected Point point = null;
	/**
	 * Maps each row id to its parameter; it is also the set of ids this source answers for.
	 */
	private Map<String, Parameter> ids;
	private boolean bEdit = false;

	public ParameterPropertySource(Function element, PropertiesViewModel model, boolean bEdit) {
		this.bEdit = bEdit;
		this.point = new Point(1, 1);
		this.element = element;
		initDescriptors();
	}

	private void initDescriptors() {
		List<IPropertyDescriptor> list = new ArrayList<IPropertyDescriptor>();
		List<Parameter> parameters = element.getParameters();
		ids = new HashMap<String, Parameter>();

		if (parameters != null) {

			for (Parameter parameter : parameters) {
				// For example, type "int" and name "x" give the id "int x ", with a trailing
				// space; two parameters with the same type and name get one map entry (the later
				// one) but two rows.
				String id = "" + parameter.getType() + " " + parameter.getName() + " ";
				ids.put(id, parameter);
				if (bEdit) {
					list.add(new TextPropertyDescriptor(id, id));
				} else {
					list.add(new PropertyDescriptor(id, id));
				}
			}
		}
		// A null or empty parameter list gives a zero-length array, which toString shows as "-".
		descriptors = new IPropertyDescriptor[list.size()];
		list.toArray(descriptors);
	}

	protected void firePropertyChanged(Parameter parameter) {
	}

	public Object getEditableValue() {
		return this;
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		return descriptors;
	}

	public Object getPropertyValue(Object id) {
		// Unknown ids yield null.
		if (ids.keySet().contains(id)) {
			return ids.get(id).getValue();
		} else
			return null;
	}

	public Point getValue() {
		return new Point(point.x, point.y);
	}

	public boolean isPropertySet(Object id) {
		// Every id known to the map counts as set.
		if (ids.keySet().contains(id)) {
			return true;
		} else
			return false;
	}

	public void resetPropertyValue(Object id) {
	}

	public void setPropertyValue(Object id, Object value) {
		if (ids.keySet().contains(id)) {
			Parameter parameter = ids.get(id);
			// The value is cast to String, as supplied by the text cell editor of an editable row.
			parameter.setValue((String) value);
			firePropertyChanged(parameter);
		}
	}

	public String toString() {
		// Blank when there are parameters and "-" when there are none.
		return descriptors.length > 0 ? "" : "-";
	}
}
