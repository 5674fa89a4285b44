/*
 * Gives view parts access to each other's selection providers, the variables check provider, the
 * input provider and the refreshable viewers, so each part can attach itself to the others in
 * registerListeners.
 */
package com.obbebex.tessy.views.plot.viewer.api;

import org.eclipse.jface.viewers.ICheckable;
import org.eclipse.jface.viewers.ISelectionProvider;

public interface IViewProvider {

	public abstract ISelectionProvider getPlotSelectionProvider();

	public abstract ISelectionProvider getVariablesSelectionProvider();

	public abstract ICheckable getVariablesCheckProvider();

	public abstract ISelectionProvider getDocumentSelectionProvider();

	public abstract ISelectionProvider getTestItemSelectionProvider();

	public abstract IViewModelInputProvider getViewModelInputProvider();

	public abstract IRefreshable getPlotViewer();
	public abstract IRefreshable getVariablesViewer();
	public abstract IRefreshable getSignalViewer();

}
