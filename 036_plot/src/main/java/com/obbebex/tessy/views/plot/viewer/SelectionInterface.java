/*
 * Forwards selection events from the workbench view named by viewId to its own listeners, and
 * reads or sets that view's selection on request. It lets code use a view it does not own as an
 * ordinary selection provider.
 */
package com.obbebex.tessy.views.plot.viewer;

import com.obbebex.ui.commons.UI;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;

public class SelectionInterface implements ISelectionListener, ISelectionProvider {

	private final String viewId;
	/**
	 * A HashSet, so adding the same listener twice keeps one entry, and one removal detaches it.
	 */
	private Set<ISelectionChangedListener> listeners;
	
	public SelectionInterface(String viewId, IViewPart part){
		this.viewId = viewId;
		this.listeners= new HashSet<ISelectionChangedListener>();
		UI.addPostSelectionListener(viewId, this, part);
	}
	
	@Override
	public ISelection getSelection() {
		return UI.getSelection(viewId);
	}

	@Override
	public void setSelection(ISelection selection) {
		// Does nothing when the view is not found or its site has no selection provider; otherwise
		// the selection goes to the view's own provider.
		IViewPart view = UI.findView(viewId);
		if(view == null){
			return;
		}
		
		ISelectionProvider provider = view.getSite().getSelectionProvider();
		if(provider == null){
			return;
		}
		
		provider.setSelection(selection);
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		this.listeners.add(listener);
		
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		this.listeners.remove(listener);
		
	}

	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// The event's source is the reporting part's site selection provider, not this object, and
		// every registered listener gets that same event.
		SelectionChangedEvent e = new SelectionChangedEvent(part.getSite().getSelectionProvider(), selection);
		for(ISelectionChangedListener l : listeners){
			l.selectionChanged(e);
		}
	}

}
