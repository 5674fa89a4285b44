/*
 * Tree viewer state for the test data view that creates TestdataTreePath entries and takes its
 * expansion behaviour from the interface.expandAll preference.
 */
package com.obbebex.tessy.tde.view.testdata.memento;

import com.obbebex.ite.ui.views.memento.TreePath;
import com.obbebex.ite.ui.views.memento.TreeViewerState;
import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.model.service.Services;

import org.eclipse.jface.viewers.AbstractTreeViewer;

public class TestdataViewerState extends TreeViewerState
{
  private static final long serialVersionUID = -5915337447977713850L;

  @Override
  protected boolean alwaysAutoExpand()
  {
    // The preference is read on every call, so a change takes effect without recreating this
    // state.
    PreferenceService preferenceService = Services.require(PreferenceService.class);
    return preferenceService.getBoolean("interface.expandAll");
  }

  @Override
  protected int getAutoExpandLevel()
  {
    // With the preference on, every level is expanded; otherwise expansion goes three levels deep.
    return alwaysAutoExpand() ? AbstractTreeViewer.ALL_LEVELS : 3;
  }
  
  @Override
  protected TreePath createTreePath()
  {
    return new TestdataTreePath();
  }
}
