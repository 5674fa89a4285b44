/*
 * Builds a table in which each row is an object on the vertical axis and each column after the
 * first is an object on the horizontal axis. Every cell is drawn by the matrix provider of its row
 * object, found through MatrixProviderService on each call. addObjectsToAnyAxis chooses an axis
 * for each object, and add registers one change listener per provider. refresh then rebuilds the
 * columns from the columns list and redraws the rows. createPartControl must run first; until
 * then, and after the control is disposed, refresh does nothing.
 */
package com.obbebex.ite.additional.testcase.views;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

import com.obbebex.event.api.EventBatch;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.ui.views.api.MatrixCellState;
import com.obbebex.ite.ui.views.api.MatrixProviderService;
import com.obbebex.ite.ui.views.api.MatrixTypeProvider;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.commons.helper.ServiceHelper;

/**
 * The link matrix: objects on the vertical axis (rows) against objects on the horizontal axis
 * (columns); each cell shows the link state the objects' matrix provider gives, and a double click
 * on a cell links or unlinks the two objects.
 */
public class LinkMatrixView extends ViewPart {

    public static final String ID = "com.obbebex.ite.perspective.testcase.views.LinkMatrixView";

    /**
     * This list is the viewer's input, so adding to it and refreshing shows the new rows. Entry i
     * of columns is table column i + 1, because table column 0 holds the row headers.
     */
    private final List<Object> rows = new ArrayList<Object>();
    private final List<Object> columns = new ArrayList<Object>();
    /**
     * Each provider appears here once and receives exactly one listener; dispose() disposes every
     * provider in this list.
     */
    private final List<MatrixTypeProvider> listenedProviders = new ArrayList<MatrixTypeProvider>();
    private TableViewer viewer;

    @Override
    public void createPartControl(Composite parent) {
        viewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.getTable().setHeaderVisible(true);
        viewer.getTable().setLinesVisible(true);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        ColumnViewerToolTipSupport.enableFor(viewer);
        TableViewerColumn rowHeader = new TableViewerColumn(viewer, SWT.LEFT);
        rowHeader.getColumn().setWidth(250);
        rowHeader.setLabelProvider(new CellLabelProvider() {
            @Override
            public void update(ViewerCell cell) {
                MatrixTypeProvider provider = getProvider(cell.getElement());
                // The row header uses the long label (shortColumn false). An object without a
                // provider shows its String.valueOf and no image.
                cell.setText(provider == null ? String.valueOf(cell.getElement()) : provider.getLabelText(cell.getElement(), false));
                cell.setImage(provider == null ? null : provider.getLabelImage(cell.getElement()));
            }

            @Override
            public String getToolTipText(Object element) {
                MatrixTypeProvider provider = getProvider(element);
                return provider == null ? null : provider.getTooltip(element);
            }
        });
        viewer.getTable().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                ViewerCell cell = viewer.getCell(new Point(e.x, e.y));
                // Column 0 holds the row headers and cannot be toggled; any other index is shifted
                // down by one to find the column object.
                if (cell != null && cell.getColumnIndex() > 0) {
                    toggle(cell.getElement(), columns.get(cell.getColumnIndex() - 1));
                }
            }
        });
        viewer.setInput(rows);
    }

    /**
     * Adds the objects that a matrix provider is registered for, each to the axis holding its kind
     * of objects (else to the one its provider prefers); with linked elements, the elements linked
     * to an object are added to the other axis.
     */
    public void addObjectsToAnyAxis(List<Object> objects, boolean withLinkedElements) {
        for (Object object : objects) {
            MatrixTypeProvider provider = getProvider(object);
            if (provider == null || rows.contains(object) || columns.contains(object)) {
                continue;
            }
            // Worked example: 2 friends among the rows and 0 among the columns gives vertical, so
            // the object joins the rows. A tie, such as 0 and 0 in an empty matrix, is settled by
            // isVerticalPreferred.
            int rowFriends = provider.getFriendCount(object, rows);
            int columnFriends = provider.getFriendCount(object, columns);
            boolean vertical = rowFriends == columnFriends ? provider.isVerticalPreferred(object) : rowFriends > columnFriends;
            add(object, vertical);
            if (withLinkedElements) {
                // Linked objects always go to the axis opposite the object itself. Linked objects
                // without a provider, or already shown, are skipped; the contains checks also stop
                // repeats within one list, because add updates the lists at once.
                for (Object linked : provider.getLinkedElements(object)) {
                    if (getProvider(linked) != null && !rows.contains(linked) && !columns.contains(linked)) {
                        add(linked, !vertical);
                    }
                }
            }
        }
        // One refresh runs after all the objects have been added, rather than once per object.
        refresh();
    }

    private void add(Object object, boolean vertical) {
        if (vertical) {
            rows.add(object);
        } else {
            columns.add(object);
        }
        MatrixTypeProvider provider = getProvider(object);
        // The provider is never null here, because both callers add only objects whose provider
        // was found.
        if (!listenedProviders.contains(provider)) {
            listenedProviders.add(provider);
            provider.registerProviderModelChangeListener(new MatrixTypeProvider.ProviderModelChangeListener() {
                @Override
                public void restoreViewerContent() {
                    // Both notifications only schedule a full refresh through UI.asyncExec; the
                    // event batch itself is not read.
                    UI.asyncExec(viewer.getControl(), LinkMatrixView.this::refresh);
                }

                @Override
                public void handleEvents(EventBatch batch) {
                    UI.asyncExec(viewer.getControl(), LinkMatrixView.this::refresh);
                }
            });
        }
    }

    private void toggle(Object row, Object column) {
        MatrixTypeProvider provider = getProvider(row);
        MatrixCellState state = provider.getCellState(row, column);
        // A null state, or one that is not linkable, leaves the click with no effect.
        if (state == null || !state.isLinkable()) {
            return;
        }
        try {
            provider.toggleLinking(row, column);
        } catch (MissingRightException e) {
            // A missing right is reported in an error dialog, and the row is refreshed either way.
            MessageDialog.openError(viewer.getControl().getShell(), "Link", e.getMessage());
        }
        viewer.refresh(row);
    }

    private void refresh() {
        if (viewer == null || viewer.getControl().isDisposed()) {
            return;
        }
        // Redraw is switched off while the columns are rebuilt; the finally block switches it back
        // on even if a provider throws.
        viewer.getTable().setRedraw(false);
        try {
            while (viewer.getTable().getColumnCount() > 1) {
                // Index 1 is removed each time because the remaining columns shift left after each
                // dispose, leaving only the row header.
                viewer.getTable().getColumn(1).dispose();
            }
            for (final Object column : columns) {
                final MatrixTypeProvider columnProvider = getProvider(column);
                TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.CENTER);
                viewerColumn.getColumn().setWidth(40);
                viewerColumn.getColumn().setText(columnProvider.getLabelText(column, true));
                viewerColumn.getColumn().setImage(columnProvider.getLabelImage(column));
                viewerColumn.getColumn().setToolTipText(columnProvider.getTooltip(column));
                viewerColumn.setLabelProvider(new CellLabelProvider() {
                    @Override
                    public void update(ViewerCell cell) {
                        // The final column variable ties each label provider to its column object.
                        // The cell's state comes from the provider of the row object, with the row
                        // as the first argument.
                        MatrixCellState state = getProvider(cell.getElement()).getCellState(cell.getElement(), column);
                        cell.setImage(state == null ? null : state.getImage());
                    }

                    @Override
                    public String getToolTipText(Object element) {
                        return getProvider(element).getTooltip(element, column);
                    }
                });
            }
            viewer.refresh();
        } finally {
            viewer.getTable().setRedraw(true);
        }
    }

    private static MatrixTypeProvider getProvider(Object object) {
        // The service is fetched on every call, and providers are not cached; the result is null
        // when no registered provider accepts the object.
        return ServiceHelper.requireService(MatrixProviderService.class).getProvider(object);
    }

    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    @Override
    public void dispose() {
        for (MatrixTypeProvider provider : listenedProviders) {
            provider.dispose();
        }
        super.dispose();
    }
}
