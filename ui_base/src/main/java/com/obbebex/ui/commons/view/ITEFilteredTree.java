package com.obbebex.ui.commons.view;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationListener;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnViewerEditorDeactivationEvent;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.jface.viewers.TreeViewerFocusCellManager;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Slider;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;

import com.obbebex.ui.commons.api.VirtualColunmVisibilityListener;
import com.obbebex.ui.commons.helper.ITEEditorActivationHelper;

/**
 * A filtered tree with fixed columns followed by "virtual" columns (e.g. one per test step). Only
 * some virtual columns are shown at a time, each in one of the real columns after the fixed ones;
 * the slider below the tree scrolls through them. With dynamic real columns the number of real
 * columns follows the width of the tree.
 */
public class ITEFilteredTree extends FilteredTree {

    /** A column of the model: header, label provider and editing support. */
    public static class VirtualColumn {
        /**
         * Only name and image can change, through setHeaderText and setHeaderImage; the rest is
         * fixed.
         */
        private String name;
        private Image image;
        private final String toolTip;
        private final ITEFilteredTreeCellLabelProvider labelProvider;
        private final EditingSupport editingSupport;

        /**
         * Made only through createVirtualColumn(s), so every instance belongs to a tree's list.
         */
        VirtualColumn(String name, Image image, String toolTip, ITEFilteredTreeCellLabelProvider labelProvider,
                EditingSupport editingSupport) {
            this.name = name;
            this.image = image;
            this.toolTip = toolTip;
            this.labelProvider = labelProvider;
            this.editingSupport = editingSupport;
        }

        public ITEFilteredTreeCellLabelProvider getLabelProvider() {
            return labelProvider;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Shows nothing: the label of a real column without a virtual column. */
    private static final CellLabelProvider BLANK = new CellLabelProvider() {
        @Override
        public void update(ViewerCell cell) {
            cell.setText("");
            cell.setImage(null);
        }
    };

    /**
     * Assigned in createTreeControl, which runs inside the super constructor. Fields with
     * initializers are set only after that call, so createTreeControl must not use them.
     */
    private Slider slider;
    private TreeViewerFocusCellManager focusCellManager;
    private final List<TreeViewerColumn> fixedColumns = new ArrayList<TreeViewerColumn>();
    private final List<TreeViewerColumn> realColumns = new ArrayList<TreeViewerColumn>();
    private final List<VirtualColumn> virtualColumns = new ArrayList<VirtualColumn>();
    /**
     * Copy-on-write, so a listener can remove itself while being told.
     */
    private final List<VirtualColunmVisibilityListener> visibilityListeners = new CopyOnWriteArrayList<VirtualColunmVisibilityListener>();
    /**
     * Replaced, never changed in place, by mapColumns. Element i is shown in real column i, and
     * the list is shorter than realColumns when the virtual columns run out.
     */
    private List<VirtualColumn> shownColumns = new ArrayList<VirtualColumn>();
    private final int fixedColumnAlignment;
    private final int realColumnWidth;
    private final ITEEditorActivationHelper activationHelper;
    private int columnStyle;
    private int realColumnAlignment = SWT.LEFT;
    /**
     * The index of the virtual column in the first real column. It is kept within 0..max(0,
     * virtual count - real count).
     */
    private int offset;
    private int minimalColumnCount;
    private boolean onlyFillable;
    private boolean dynamicRealColumns;
    private boolean proposalDialogOpen;
    private boolean traverseAfterReturn = true;
    private boolean returnPressed;
    private Listener columnSelectionListener;
    private Map<String, Image> proposalMap;

    /**
     * @param fixedColumnAlignment alignment of the fixed columns (SWT.LEFT, ...)
     * @param realColumnWidth width of a real column
     * @param columnStyle style of the real columns, see {@link #setColumnStyle(int)}
     */
    public ITEFilteredTree(Composite parent, int treeStyle, int fixedColumnAlignment, PatternFilter filter,
            boolean useNewLook, int realColumnWidth, int columnStyle) {
        this(parent, treeStyle, fixedColumnAlignment, filter, useNewLook, realColumnWidth, columnStyle, null);
    }

    /** Fixed columns left aligned, real columns 75 wide; the helper decides what opens an editor. */
    public ITEFilteredTree(Composite parent, int treeStyle, PatternFilter filter, boolean useNewLook,
            ITEEditorActivationHelper activationHelper) {
        this(parent, treeStyle, SWT.LEFT, filter, useNewLook, 75, SWT.NONE, activationHelper);
    }

    private ITEFilteredTree(Composite parent, int treeStyle, int fixedColumnAlignment, PatternFilter filter,
            boolean useNewLook, int realColumnWidth, int columnStyle, ITEEditorActivationHelper activationHelper) {
        super(parent, treeStyle, filter, useNewLook, true);
        this.fixedColumnAlignment = fixedColumnAlignment;
        this.realColumnWidth = realColumnWidth;
        this.columnStyle = columnStyle;
        this.activationHelper = activationHelper;
        // Needs the viewer, so it runs after the super constructor; the slider exists by then.
        createEditorSupport();
        final TreeViewer viewer = getViewer();
        viewer.getTree().setHeaderVisible(true);
        viewer.getTree().setLinesVisible(true);
        // A resize changes the number of real columns only in dynamic mode.
        viewer.getTree().addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                if (dynamicRealColumns) {
                    updateRealColumns();
                }
            }
        });
        slider.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setOffset(slider.getSelection());
            }
        });
    }

    @Override
    protected Control createTreeControl(Composite parent, int style) {
        Control tree = super.createTreeControl(parent, style);
        slider = new Slider(parent, SWT.HORIZONTAL);
        slider.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Excluded too, so the hidden slider takes no room in the grid layout.
        slider.setVisible(false);
        ((GridData) slider.getLayoutData()).exclude = true;
        return tree;
    }

    private void createEditorSupport() {
        final TreeViewer viewer = getViewer();
        focusCellManager = new TreeViewerFocusCellManager(viewer, new FocusCellOwnerDrawHighlighter(viewer));
        ColumnViewerEditorActivationStrategy strategy = new ColumnViewerEditorActivationStrategy(viewer) {
            @Override
            protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
                // While a popup is open, no editor opens, so keys meant for the popup don't start
                // editing another cell.
                if (proposalDialogOpen) {
                    return false;
                }
                if (activationHelper != null) {
                    return activationHelper.isEditorActivationEvent(event);
                }
                // By default: traversal, double click, programmatic editing, and Return, keypad
                // Enter or F2.
                return event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL
                        || event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION
                        || event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC
                        || (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED
                                && (event.keyCode == SWT.CR || event.keyCode == SWT.KEYPAD_CR || event.keyCode == SWT.F2));
            }
        };
        // Tab moves to the next cell and on to the neighbouring row; up and down keys move between
        // rows.
        TreeViewerEditor.create(viewer, focusCellManager, strategy, ColumnViewerEditor.TABBING_HORIZONTAL
                | ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR | ColumnViewerEditor.TABBING_VERTICAL
                | ColumnViewerEditor.KEYBOARD_ACTIVATION);
        final Listener returnListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                if (event.detail == SWT.TRAVERSE_RETURN) {
                    // Set when Return ends an editor. As a display filter it sees the traverse
                    // event before the editor control does.
                    returnPressed = true;
                }
            }
        };
        viewer.getColumnViewerEditor().addEditorActivationListener(new ColumnViewerEditorActivationListener() {
            @Override
            public void beforeEditorActivated(ColumnViewerEditorActivationEvent event) {
            }

            @Override
            public void afterEditorActivated(ColumnViewerEditorActivationEvent event) {
                returnPressed = false;
                // The filter is installed only while an editor is open, so Return anywhere else is
                // not recorded.
                viewer.getControl().getDisplay().addFilter(SWT.Traverse, returnListener);
            }

            @Override
            public void beforeEditorDeactivated(ColumnViewerEditorDeactivationEvent event) {
            }

            @Override
            public void afterEditorDeactivated(ColumnViewerEditorDeactivationEvent event) {
                viewer.getControl().getDisplay().removeFilter(SWT.Traverse, returnListener);
                if (traverseAfterReturn && returnPressed) {
                    // Cleared, so a later deactivation does not move down again.
                    returnPressed = false;
                    // once the viewer has ended this editing: it clears its cell and editor after
                    // this call, which would leave an editor opened here without them
                    viewer.getControl().getDisplay().asyncExec(() -> {
                        // The tree may be disposed by the time this runs.
                        if (!viewer.getControl().isDisposed()) {
                            editBelow();
                        }
                    });
                }
            }
        });
    }

    /** After Return, edits the cell below the focus cell. */
    private void editBelow() {
        ViewerCell cell = getFocusCell();
        if (cell == null) {
            return;
        }
        // false: the row below may sit on any tree level.
        ViewerCell below = cell.getNeighbor(ViewerCell.BELOW, false);
        if (below != null) {
            // At the last row there is no cell below, and editing just ends.
            getViewer().editElement(below.getElement(), below.getColumnIndex());
        }
    }

    // ---------------------------------------------------------------- fixed columns

    /** Adds a fixed column after the fixed ones there are. */
    public void createFixedColumn(String title, String toolTip, int width, CellLabelProvider labelProvider,
            EditingSupport editingSupport) {
        // Index fixedColumns.size() puts the column before any real columns, so fixed columns stay
        // leftmost even when added later.
        TreeViewerColumn column = new TreeViewerColumn(getViewer(), fixedColumnAlignment, fixedColumns.size());
        column.getColumn().setText(title == null ? "" : title);
        column.getColumn().setToolTipText(toolTip);
        column.getColumn().setWidth(width);
        // Columns can't be moved, so tree column indices stay fixed columns first, then real ones.
        // getSelectedVirtualColumnIndex depends on that order.
        column.getColumn().setMoveable(false);
        column.setLabelProvider(labelProvider);
        if (editingSupport != null) {
            column.setEditingSupport(editingSupport);
        }
        fixedColumns.add(column);
    }

    // ---------------------------------------------------------------- virtual columns

    public void createVirtualColumn(String name, Image image, String toolTip, ITEFilteredTreeCellLabelProvider labelProvider,
            EditingSupport editingSupport) {
        createVirtualColumn(name, image, toolTip, labelProvider, editingSupport, virtualColumns.size());
    }

    /** Adds a virtual column at the position (0 first; out of range: last). */
    public void createVirtualColumn(String name, Image image, String toolTip, ITEFilteredTreeCellLabelProvider labelProvider,
            EditingSupport editingSupport, int position) {
        VirtualColumn column = new VirtualColumn(name, image, toolTip, labelProvider, editingSupport);
        // With 3 columns, position 1 inserts between the first and the second; position 5 or -1
        // appends.
        virtualColumns.add(position < 0 || position > virtualColumns.size() ? virtualColumns.size() : position, column);
        updateRealColumns();
    }

    /** Adds one virtual column per name; the lists run in parallel. */
    public void createVirtualColumns(List<String> names, List<Image> images, List<String> toolTips,
            List<ITEFilteredTreeCellLabelProvider> labelProviders, List<EditingSupport> editingSupports) {
        // The lists are read at the indices of names, so a shorter list throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < names.size(); i++) {
            virtualColumns.add(new VirtualColumn(names.get(i), images.get(i), toolTips.get(i), labelProviders.get(i),
                    editingSupports.get(i)));
        }
        updateRealColumns();
    }

    public void deleteVirtualColumn(VirtualColumn column) {
        if (virtualColumns.remove(column)) {
            updateRealColumns();
        }
    }

    public void clearVirtualColumns() {
        virtualColumns.clear();
        // The offset goes back to 0, so new columns start at the first one.
        offset = 0;
        updateRealColumns();
    }

    public List<VirtualColumn> getVirtualColumns() {
        // A copy; changing it does not change the tree.
        return new ArrayList<VirtualColumn>(virtualColumns);
    }

    /** The virtual column at the index, or null. */
    public VirtualColumn getVirtualColumn(int index) {
        return index >= 0 && index < virtualColumns.size() ? virtualColumns.get(index) : null;
    }

    /** The virtual columns shown now, left to right. */
    public List<VirtualColumn> getVisibleVirtualColumns() {
        return new ArrayList<VirtualColumn>(shownColumns);
    }

    /** The virtual column shown in the real column of that index, or null. */
    public VirtualColumn getVisibleColumn(int realIndex) {
        return realIndex >= 0 && realIndex < shownColumns.size() ? shownColumns.get(realIndex) : null;
    }

    /** The index of the virtual column shown in the tree column, or -1. */
    public int getVirtualColumnIndex(TreeColumn column) {
        for (int i = 0; i < realColumns.size(); i++) {
            if (realColumns.get(i).getColumn() == column) {
                // A real column after the last shown virtual column gives -1.
                return i < shownColumns.size() ? offset + i : -1;
            }
        }
        return -1;
    }

    /** The index of the virtual column of the focus cell, or -1. */
    public int getSelectedVirtualColumnIndex() {
        ViewerCell cell = getFocusCell();
        if (cell == null) {
            return -1;
        }
        // Example: 2 fixed columns, offset 4, focus in tree column 3. That is real index 1, so
        // virtual index 5.
        int realIndex = cell.getColumnIndex() - fixedColumns.size();
        return realIndex >= 0 && realIndex < shownColumns.size() ? offset + realIndex : -1;
    }

    /** The header text of the focus cell's column, or "" without a focus cell. */
    public String getSelectedColumnName() {
        ViewerCell cell = getFocusCell();
        // The header of any column, fixed columns included.
        return cell == null ? "" : getViewer().getTree().getColumn(cell.getColumnIndex()).getText();
    }

    public ViewerCell getFocusCell() {
        return focusCellManager.getFocusCell();
    }

    public void setHeaderText(VirtualColumn column, String text) {
        // Kept in the column, so the new text survives scrolling. The tree column changes only
        // while the column is shown.
        column.name = text;
        TreeColumn treeColumn = getTreeColumn(column);
        if (treeColumn != null) {
            treeColumn.setText(text == null ? "" : text);
        }
    }

    public void setHeaderImage(VirtualColumn column, Image image) {
        // Kept in the column, so the image survives scrolling; the tree column is set only while
        // shown.
        column.image = image;
        TreeColumn treeColumn = getTreeColumn(column);
        if (treeColumn != null) {
            treeColumn.setImage(image);
        }
    }

    public void addVirtualColunmVisibilityListener(VirtualColunmVisibilityListener listener) {
        visibilityListeners.add(listener);
    }

    public void removeVirtualColunmVisibilityListener(VirtualColunmVisibilityListener listener) {
        visibilityListeners.remove(listener);
    }

    // ---------------------------------------------------------------- scrolling and real columns

    /** The index of the first shown virtual column. */
    public int getIndex() {
        return offset;
    }

    /** Scrolls so that the virtual column of the index is the first shown (as far as it goes). */
    public void scrollTo(int index) {
        setOffset(index);
    }

    /** From now on the number of real columns follows the width of the tree. */
    public void triggerDynamicRealColumns() {
        dynamicRealColumns = true;
        updateRealColumns();
    }

    /** Shows the virtual columns in the real columns again (e.g. after the columns changed). */
    public void initRealColumns() {
        updateRealColumns();
        getViewer().refresh();
    }

    /** With dynamic real columns: only as many as fit wholly (else one more, partly shown). */
    public void setOnlyFillable(boolean onlyFillable) {
        this.onlyFillable = onlyFillable;
        updateRealColumns();
    }

    /** The number of real columns that are shown even without as many virtual columns. */
    public void setMinimalColumnCount(int count) {
        minimalColumnCount = count;
        updateRealColumns();
    }

    /** The style of real columns made from now on. */
    public void setColumnStyle(int style) {
        columnStyle = style;
    }

    public void setRealColumnAlignment(int alignment) {
        realColumnAlignment = alignment;
        for (TreeViewerColumn column : realColumns) {
            column.getColumn().setAlignment(alignment);
        }
    }

    /** Told of a click on the header of a real column. */
    public void setColumSelectionListener(Listener listener) {
        // Moves the listener over to the existing real columns. updateRealColumns adds it to
        // columns made later.
        for (TreeViewerColumn column : realColumns) {
            if (columnSelectionListener != null) {
                column.getColumn().removeListener(SWT.Selection, columnSelectionListener);
            }
            if (listener != null) {
                column.getColumn().addListener(SWT.Selection, listener);
            }
        }
        columnSelectionListener = listener;
    }

    private void setOffset(int index) {
        // Example: 10 virtual and 4 real columns allow offsets 0..6, so 12 becomes 6 and -3
        // becomes 0.
        int max = Math.max(0, virtualColumns.size() - realColumns.size());
        int newOffset = Math.max(0, Math.min(index, max));
        // Nothing is remapped or refreshed when the offset stays the same.
        if (newOffset != offset) {
            offset = newOffset;
            mapColumns();
        }
    }

    private void updateRealColumns() {
        // Nothing to do before the viewer exists or after the tree is disposed.
        if (getViewer() == null || getViewer().getTree().isDisposed()) {
            return;
        }
        int count = virtualColumns.size();
        if (dynamicRealColumns) {
            // The width left for real columns is the client width minus the fixed columns.
            int available = getViewer().getTree().getClientArea().width;
            for (TreeViewerColumn column : fixedColumns) {
                available -= column.getColumn().getWidth();
            }
            // Example: 300 pixels left and a column width of 75 give 4 columns; 320 pixels give 4
            // whole columns plus 1 partly shown, unless onlyFillable. Math.max(1, ...) avoids
            // division by zero.
            int fitting = Math.max(0, available) / Math.max(1, realColumnWidth);
            if (!onlyFillable && Math.max(0, available) % Math.max(1, realColumnWidth) != 0) {
                fitting++;
            }
            // In dynamic mode there are never more real columns than virtual ones here, before the
            // minimum below is applied.
            count = Math.min(count, fitting);
        }
        // Applied last, so the tree can show blank real columns when there are few virtual ones.
        count = Math.max(count, minimalColumnCount);
        while (realColumns.size() > count) {
            // Removed from the right; disposing the TreeColumn takes it out of the tree.
            realColumns.remove(realColumns.size() - 1).getColumn().dispose();
        }
        while (realColumns.size() < count) {
            // Appended after all existing columns, so it lands after the fixed and the real ones.
            TreeViewerColumn column = new TreeViewerColumn(getViewer(), columnStyle);
            column.getColumn().setWidth(realColumnWidth);
            column.getColumn().setAlignment(realColumnAlignment);
            column.getColumn().setMoveable(false);
            if (columnSelectionListener != null) {
                column.getColumn().addListener(SWT.Selection, columnSelectionListener);
            }
            // Blank until mapColumns gives the column a virtual column.
            column.setLabelProvider(BLANK);
            realColumns.add(column);
        }
        // Example: 10 virtual columns at offset 8, growing to 4 real columns, gives offset 6. With
        // more real than virtual columns the offset is 0.
        offset = Math.max(0, Math.min(offset, virtualColumns.size() - realColumns.size()));
        mapColumns();
    }

    /** Puts the virtual columns from the offset on into the real columns and tells the listeners. */
    private void mapColumns() {
        List<VirtualColumn> shown = new ArrayList<VirtualColumn>();
        for (int i = 0; i < realColumns.size(); i++) {
            // Past the last virtual column this is null, and the real column is blanked.
            VirtualColumn virtual = getVirtualColumn(offset + i);
            TreeViewerColumn real = realColumns.get(i);
            if (virtual == null) {
                real.getColumn().setText("");
                real.getColumn().setImage(null);
                real.getColumn().setToolTipText(null);
                real.setLabelProvider(BLANK);
                real.setEditingSupport(null);
            } else {
                shown.add(virtual);
                real.getColumn().setText(virtual.name == null ? "" : virtual.name);
                real.getColumn().setImage(virtual.image);
                real.getColumn().setToolTipText(virtual.toolTip);
                real.setLabelProvider(virtual.labelProvider);
                real.setEditingSupport(virtual.editingSupport);
            }
        }
        // The slider is hidden when every virtual column fits.
        boolean hidden = realColumns.size() >= virtualColumns.size();
        slider.setVisible(!hidden);
        ((GridData) slider.getLayoutData()).exclude = hidden;
        if (!hidden) {
            // The thumb equals the real count, so the largest selection is virtual count minus
            // real count, the same bound setOffset uses. Example: 10 virtual and 4 real columns
            // give selections 0..6.
            slider.setValues(offset, 0, virtualColumns.size(), realColumns.size(), 1, Math.max(1, realColumns.size()));
        }
        // Layout again so the changed exclude flag takes effect.
        slider.getParent().layout();

        // Computed against the previous shown list before it is replaced; LinkedHashSet keeps
        // left-to-right order. Example: A B C D shown, scrolling one step gives left [A] and
        // entered [E].
        Set<VirtualColumn> left = new LinkedHashSet<VirtualColumn>(shownColumns);
        left.removeAll(shown);
        Set<VirtualColumn> entered = new LinkedHashSet<VirtualColumn>(shown);
        entered.removeAll(shownColumns);
        shownColumns = shown;
        for (VirtualColunmVisibilityListener listener : visibilityListeners) {
            if (!left.isEmpty()) {
                listener.virtualColumnsLeave(new ArrayList<VirtualColumn>(left));
            }
            if (!entered.isEmpty()) {
                listener.virtualColumnsEntered(new ArrayList<VirtualColumn>(entered));
            }
        }
        // Not refreshed without input, nor while a cell editor is open, so the open editor is not
        // disturbed.
        if (getViewer().getInput() != null && !getViewer().isCellEditorActive()) {
            getViewer().refresh();
        }
    }

    private TreeColumn getTreeColumn(VirtualColumn column) {
        int index = shownColumns.indexOf(column);
        // Works because mapColumns fills shownColumns and realColumns at the same indices.
        return index < 0 ? null : realColumns.get(index).getColumn();
    }

    // ---------------------------------------------------------------- editing

    /** Set by the cell editors while their proposal popup is open; no other editor opens then. */
    public void setProposalDialogOpen(boolean open) {
        // The activation strategy refuses every editor activation while this is true.
        proposalDialogOpen = open;
    }

    /** Whether Return in a cell editor goes on to edit the cell below (the default). */
    public void setTraverseAfterReturn(boolean traverseAfterReturn) {
        this.traverseAfterReturn = traverseAfterReturn;
    }

    /** The proposals every cell editor of the tree offers (text to image), or null. */
    public Map<String, Image> getProposalMap() {
        return proposalMap;
    }

    public void setglobalProposalMap(Map<String, Image> proposalMap) {
        this.proposalMap = proposalMap;
    }
}
