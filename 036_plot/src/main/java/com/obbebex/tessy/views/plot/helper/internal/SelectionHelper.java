/*
 * Static helpers that read a JFace selection provider and pull plot model objects out of it. Every
 * method casts the provider's selection to StructuredSelection and returns null for a null
 * provider, a null selection or a selection of the wrong size. The single-object getters need
 * exactly one selected element of the requested type; the array getters accept mixed selections,
 * mapping signals and variables onto each other and removing duplicates.
 */
package com.obbebex.tessy.views.plot.helper.internal;

import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.views.plot.model.PlotObject;
import com.obbebex.tessy.views.plot.model.SignalObject;
import com.obbebex.tessy.views.plot.model.TreeObject;
import com.obbebex.tessy.views.plot.model.VariableObject;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;

public class SelectionHelper
{

	public static PlotObject getSelectedPlot(ISelectionProvider provider)
	{
		if (provider == null)
		{
			return null;
		}

		StructuredSelection selection = (StructuredSelection) provider.getSelection();

		if (selection == null || selection.size() != 1)
		{
			return null;
		}

		Object selectedObject = selection.getFirstElement();

		if (!(selectedObject instanceof PlotObject))
		{
			return null;
		}
		else
		{
			return (PlotObject) selectedObject;
		}
	}

	/**
	 * Returns null when nothing is selected but an empty array when the selection holds no
	 * variables or signals; the order follows the HashSet, not the selection.
	 */
	public static VariableObject[] getSelectedVariables(ISelectionProvider provider)
	{
		if (provider == null)
		{
			return null;
		}

		StructuredSelection selection = (StructuredSelection) provider.getSelection();

		if (selection == null || selection.size() == 0)
		{
			return null;
		}

		Object[] selectedObjects = selection.toArray();

		Set<VariableObject> selectedVariables = new HashSet<VariableObject>();

		for (Object object : selectedObjects)
		{
			if (object instanceof VariableObject)
			{
				selectedVariables.add((VariableObject) object);
			}
			else if (object instanceof SignalObject)
			{
				// A selected signal stands for its parent, which must be a VariableObject or the
				// cast throws; selecting a variable and one of its signals yields that variable
				// once.
				selectedVariables.add((VariableObject) ((SignalObject) object).getParent());
			}
		}

		return selectedVariables.toArray(new VariableObject[selectedVariables.size()]);
	}

	public static SignalObject[] getSelectedSignals(ISelectionProvider provider)
	{
		if (provider == null)
		{
			return null;
		}

		StructuredSelection selection = (StructuredSelection) provider.getSelection();

		if (selection == null || selection.size() == 0)
		{
			return null;
		}

		Object[] selectedObjects = selection.toArray();

		Set<SignalObject> selectedSignals = new HashSet<SignalObject>();

		for (Object object : selectedObjects)
		{
			if (object instanceof VariableObject)
			{
				// A selected variable expands to all its SignalObject children, so selecting
				// variable V with signals S1 and S2 plus S1 itself gives S1 and S2 once each.
				for (TreeObject child : ((VariableObject) object).getChildren())
				{
					if (child instanceof SignalObject)
					{
						selectedSignals.add((SignalObject) child);
					}
				}
			}
			else if (object instanceof SignalObject)
			{
				selectedSignals.add((SignalObject) object);
			}
		}

		return selectedSignals.toArray(new SignalObject[selectedSignals.size()]);
	}

	/**
	 * Same exact-one-element rule as getSelectedPlot, matched against TestItem instead.
	 */
	public static TestItem<?> getSelectedTestItem(ISelectionProvider provider)
	{
		if (provider == null)
		{
			return null;
		}

		StructuredSelection selection = (StructuredSelection) provider.getSelection();

		if (selection == null || selection.size() != 1)
		{
			return null;
		}

		Object selectedObject = selection.getFirstElement();

		if (!(selectedObject instanceof TestItem))
		{
			return null;
		}
		else
		{
			return (TestItem<?>) selectedObject;
		}
	}

	public static TestObject getSelectedTestObject(ISelectionProvider provider)
	{
		if (provider == null)
		{
			return null;
		}

		StructuredSelection selection = (StructuredSelection) provider.getSelection();

		if (selection == null || selection.size() != 1)
		{
			return null;
		}

		Object selectedObject = selection.getFirstElement();

		if (!(selectedObject instanceof TestObject))
		{
			return null;
		}
		else
		{
			return (TestObject) selectedObject;
		}
	}
}
