/*
 * Two-step setup for view parts: registerListeners wires them to an IViewProvider, and init loads
 * their content.
 */
package com.obbebex.tessy.views.plot.viewer.api;

public interface IViewHandler{
	public void init();

	public void registerListeners(IViewProvider sel);

}
