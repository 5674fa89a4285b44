/*
 * Holds an ordered list of selectable chart elements and the index of the current selection, with
 * -1 meaning none. Subclasses implement forward and back navigation and the enabling of their
 * actions, building on the scans for uncovered elements before or after a position.
 */
package com.obbebex.tessy.coverageviewer.managers;

import com.obbebex.tessy.coverageviewer.chartlayout.Selectable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SelectableElementManager<T extends Selectable>
{

	protected ArrayList<T> elements = new ArrayList<T>();
	
	protected int indexOfActSelected;
	
	public SelectableElementManager()
	{
		indexOfActSelected = -1;
	}
	
	public ArrayList<T> getElements()
	{
		return elements;
	}
	
	public void addElement(T le)
	{
		// Duplicates, judged by equals, are skipped here but not in addElements.
		if (!elements.contains(le))
			elements.add(le);
	}
	
	public void addElements(List<T> list)
	{
		elements.addAll(list);
	}
	
	public void clearElements()
	{
		elements.clear();
		indexOfActSelected = -1;
	}
	
	public void replaceElement(T oldLe, T newLe)
	{
		int index = elements.indexOf(oldLe);
		if (index != -1)
		{
			// Keeps the position, so a current index that pointed at the old element now points at
			// the new one.
			elements.set(index, newLe);
		}		
	}
	
	public void removeElement(T le)
	{
		elements.remove(le);
	}
	
	public abstract T selectNext();

	public abstract T selectPrevious();
	
	protected boolean hasNextUncovered(int indexOfActSelected)
	{		
		// Starts right after the given index, so -1 scans the whole list.
		for (int i = indexOfActSelected + 1; i < elements.size(); i++)
		{
			T selectable = elements.get(i);
			if (selectable.isCovered() == false)
			{
				return true;
			}
		}
		
		return false;		
	}
	
	protected boolean hasPreviousUncovered(int indexOfActSelected)
	{
		// With -1 the loop body never runs and false is returned.
		for (int i = indexOfActSelected - 1; i >= 0; i--)
		{
			T selectable = elements.get(i);
			if (selectable.isCovered() == false)
			{
				return true;
			}
		}
		
		return false;	
	}
	
	public boolean hasUncovered()
	{
		Iterator<T> itElements = elements.iterator();
		while (itElements.hasNext())
		{
			final T t = itElements.next();
			if (t.isCovered() == false)
				return true;
		}
		
		return false;
	}

	public void setActualSelected(T newSelected)
	{
		if (newSelected == null)
		{
			indexOfActSelected = -1;
		}
		else
		{
			// An element not in the list gives -1, the same as clearing the selection; the
			// subclass then refreshes its actions.
			indexOfActSelected = elements.indexOf(newSelected);
		}
		
		updateActionStatus();
	}
	
	public T getActualSelected()
	{
		if (indexOfActSelected == -1)
			return null;
		else
			return elements.get(indexOfActSelected);
	}
	
	public abstract void updateActionStatus();

	/**
	 * Whether an uncovered element lies before (previous) or after the selected one.
	 */
	public boolean checkNext(boolean previous)
	{
		return previous ? hasPreviousUncovered(indexOfActSelected) : hasNextUncovered(indexOfActSelected);
	}

}
