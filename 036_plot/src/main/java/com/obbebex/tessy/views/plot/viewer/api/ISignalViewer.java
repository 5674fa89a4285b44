/*
 * A refreshable viewer that saves to a file name in an int format, either as a whole or for one
 * plot object.
 */
package com.obbebex.tessy.views.plot.viewer.api;

import com.obbebex.tessy.views.plot.model.PlotObject;

public interface ISignalViewer extends IRefreshable{

	boolean save(String filename, int format);

	boolean save(PlotObject plotObject, String filename, int format);

}
