/*
 * Supplies the plot tree root; forceLoad asks for a fresh load instead of a cached root.
 */
package com.obbebex.tessy.views.plot.viewer.api;

import com.obbebex.tessy.views.plot.model.TreeRoot;

public interface IViewModelInputProvider{

	public TreeRoot getInput(boolean forceLoad);

}
