/*
 * Shared base for the plot property tabs. inputChanged takes the plot from the selected
 * PlotObject, snapshots its mode, title, report flag and include/exclude lists, and caches the
 * test object before it calls the subclass's doInputChanged. Subclass edits then call setDirty,
 * which marks the plot tree's root modified in SaveHelper only when the plot differs from the
 * snapshot, and updateViewer, which refreshes the open plot view. A save notification reruns
 * inputChanged, so the snapshot becomes the saved state.
 */
package com.obbebex.tessy.views.plot.properties;

import com.obbebex.tessy.idb.api.plots.Plot;
import com.obbebex.tessy.idb.api.plots.PlotMode;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.views.plot.PlotView;
import com.obbebex.tessy.views.plot.helper.internal.SaveHelper;
import com.obbebex.tessy.views.plot.model.PlotObject;
import com.obbebex.tessy.views.plot.model.TreeRoot;
import com.obbebex.tessy.views.properties.sections.AbstractObjectSection;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 *         Base class for the plot property sections
 */

public abstract class PlotSection extends AbstractObjectSection<PlotObject> implements SaveHelper.SaveListener {
    protected Plot plot;
    /**
     * The initial* fields are written only by inputChanged and serve as the baseline for
     * checkDirty.
     */
    protected PlotMode initialPlotMode;
    protected String initialTitle;
    protected boolean initialUseForReport;
    /**
     * IDs of TestCases in includeList
     */
    protected long[] initialIncludeList;
    protected long[] initialExcludeList;
    protected TestObject testObject;
    protected TreeRoot previousRoot;

    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);
        // The section is added as a save listener here and removed in dispose, so savePerformed
        // reaches it only while its controls exist.
        SaveHelper.getInstance().addSaveListener(this);
    }

    @Override
    public void dispose() {
        SaveHelper.getInstance().removeSaveListener(this);
        super.dispose();
    }

    @Override
    public void savePerformed() {
        inputChanged();
    }

    protected void updateViewer() {
        // findView returns null when the plot view is not open, and then nothing is refreshed.
        IViewPart view = pageSite.getPage().findView("com.obbebex.tessy.views.PlotView");
        if (view != null && view instanceof PlotView) {
            ((PlotView) view).refresh(selectedObject);
        }
    }

    protected void inputChanged() {
        plot = selectedObject.getPlot();
        initialPlotMode = plot.getMode();
        initialTitle = plot.getTitle();
        initialUseForReport = plot.useForReport();
        initialIncludeList = plot.getIncludeList();
        initialExcludeList = plot.getExcludeList();
        testObject = selectedObject.getRoot().getTestObject();
        doInputChanged();
    }

    protected abstract void doInputChanged();

    /**
     * This only ever calls setModified, so reverting an edit does not undo a mark that was made
     * earlier.
     */
    protected void setDirty() {
        if (!checkDirty()) {
            return;
        }
        SaveHelper.getInstance().setModified(selectedObject.getRoot());
    }

    private boolean checkDirty() {
        // The scalar values are compared first, and the include and exclude lists after them.
        if (initialPlotMode != plot.getMode()) {
            return true;
        }
        if (!initialTitle.equals(plot.getTitle())) {
            return true;
        }
        if (initialUseForReport != plot.useForReport()) {
            return true;
        }
        // row 0: initial include/exclude lists, row 1: current include/exclude lists
        long[][][] lists = new long[2][][];
        lists[0] = new long[][] { initialIncludeList, initialExcludeList };
        lists[1] = new long[][] { plot.getIncludeList(), plot.getExcludeList() };
        // For each of the two lists: both null means unchanged, and only one null means changed.
        // Otherwise the lengths must match and every updated ID must appear among the initial IDs,
        // so order is ignored. For example, {3,5} against {5,3} counts as unchanged, while {3,5}
        // against {3,7} counts as changed.
        for (int i = 0; i < lists.length; i++) {
            long[] initialList = lists[0][i];
            long[] updatedList = lists[1][i];
            if (initialList == null || updatedList == null) {
                if (initialList == null && updatedList == null) {
                    continue;
                } else {
                    return true;
                }
            }
            if (initialList.length != updatedList.length) {
                return true;
            }
            Set<Long> setA = new HashSet<>();
            Set<Long> setB = new HashSet<>();
            for (int j = 0; j < initialList.length; j++) {
                setA.add(initialList[j]);
                setB.add(updatedList[j]);
            }
            if (!setA.containsAll(setB)) {
                return true;
            }
        }
        return false;
    }

}
