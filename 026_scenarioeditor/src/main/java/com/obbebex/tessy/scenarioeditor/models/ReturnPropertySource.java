/*
 * Presents a function's return value as a single row in an Eclipse properties view, labelled with
 * the return type, or "return" when there is no return value. FunctionCall rows are always
 * editable; CalledFunction rows are editable only when bEdit is set. Reads fetch the value from
 * the element each time, so they stay current. Writes go into the existing ReturnValue and then
 * call the empty firePropertyChanged hook.
 */
package com.obbebex.tessy.scenarioeditor.models;

import com.obbebex.tessy.sce.api.CalledFunction;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.FunctionCall;
import com.obbebex.tessy.sce.api.ReturnValue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

public class ReturnPropertySource implements IPropertySource {
	protected Function element;
	public static String ID_TYPE = "Type";
	public static String ID_VALUE = "Value";
	public static String ID_NAME = "Name";

	protected IPropertyDescriptor[] descriptors;
	/** the point */
	protected Point point = null;
	/**
	 * Computed once in initDescriptors and used to match ids in the get, set and isPropertySet
	 * calls.
	 */
	private String id;
	private boolean bEdit = false;

	public ReturnPropertySource(Function element, PropertiesViewModel model, boolean bEdit) {
		this.bEdit = bEdit;
		this.point = new Point(1, 1);
		this.element = element;

		initDescriptors();
	}

	private void initDescriptors() {
		List<IPropertyDescriptor> list = new ArrayList<IPropertyDescriptor>();
		ReturnValue returnValue = element.getReturnValue();

		// For example, a return type of "int" gives a row labelled and keyed "int".
		id = returnValue != null ? returnValue.getType() : "return";

		if ((element instanceof FunctionCall) || (element instanceof CalledFunction && bEdit)) {
			list.add(new TextPropertyDescriptor(id, id));
		} else {
			list.add(new PropertyDescriptor(id, id));
		}

		// The list always holds exactly one descriptor, so toString always returns an empty
		// string.
		descriptors = new IPropertyDescriptor[list.size()];
		list.toArray(descriptors);
	}

	public Object getEditableValue() {
		return this;
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		return descriptors;
	}

	public Object getPropertyValue(Object id) {
		if (id.equals(this.id)) {
			ReturnValue returnValue = element.getReturnValue();
			String value = returnValue != null ? returnValue.getValue() : null;
			// A missing ReturnValue or a null value shows as "-".
			return value != null ? value : "-";
		} else
			return null;
	}

	public Point getValue() {
		return new Point(point.x, point.y);
	}

	public boolean isPropertySet(Object id) {
		// Only the single id fixed at construction counts as set.
		if (this.id.equals(id)) {
			return true;
		} else
			return false;
	}

	public void resetPropertyValue(Object id) {
	}

	/**
	 * Sets the return value of a function call or called function.
	 * 
	 */
	public void setPropertyValue(Object id, Object value) {
		if (this.id.equals(id)) {
			// Other function kinds are ignored even when the id matches; for these two kinds a
			// ReturnValue is expected to exist.
			if (element instanceof FunctionCall || element instanceof CalledFunction) {
				element.getReturnValue().setValue((String) value);
				firePropertyChanged(element);
			}
		}
	}

	/**
	 * Empty hook called after each successful write.
	 */
	protected void firePropertyChanged(Function function) {
	}

	public String toString() {
		return descriptors.length > 0 ? "" : "-";
	}
}
