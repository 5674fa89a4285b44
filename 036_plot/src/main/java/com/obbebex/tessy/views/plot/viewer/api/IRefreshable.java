/*
 * Implemented by viewers that can redraw their current content on request.
 */
package com.obbebex.tessy.views.plot.viewer.api;

public interface IRefreshable {
	public void refresh();
}
