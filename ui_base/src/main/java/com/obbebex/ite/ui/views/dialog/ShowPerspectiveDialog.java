/*
 * Shows a single-selection list of perspective labels, without icons. The list is built by looking
 * up each id the subclass returns in the workbench perspective registry, and ids with no
 * registered perspective are left out. Pressing OK or double-clicking a row stores the selected
 * perspective's id before the dialog closes, and the caller then reads it through
 * getPerspectiveId. The dialog opens at a default size of 300 by 400.
 */
package com.obbebex.ite.ui.views.dialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.PlatformUI;

import com.obbebex.ui.commons.UI;
import com.obbebex.ui.commons.dialog.PersistableDialog;

/**
 * Lets the user choose one of the registered perspectives whose id a subclass allows.
 */
public abstract class ShowPerspectiveDialog extends PersistableDialog {

    private TableViewer viewer;
    /**
     * Written only in okPressed, before the superclass closes the dialog, so it is ready once the
     * dialog returns; after Cancel it keeps its earlier value, null by default.
     */
    private String perspectiveId;

    protected ShowPerspectiveDialog(Shell parentShell) {
        super(parentShell);
    }

    /** The ids of the perspectives to offer, in this order. */
    protected abstract String[] getAllowedPerspectiveIds();

    /** The id chosen when OK was pressed, else null. */
    public String getPerspectiveId() {
        return perspectiveId;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Open Perspective");
    }

    @Override
    protected Point getDefaultSize() {
        return new Point(300, 400);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        viewer = new TableViewer(area, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
        viewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                // The input holds only IPerspectiveDescriptor objects (see below), so this cast
                // cannot fail.
                return ((IPerspectiveDescriptor) element).getLabel();
            }

            @Override
            public Image getImage(Object element) {
                return null;
            }
        });
        viewer.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                // A double click goes through the same okPressed as the OK button, so the id is
                // stored in the same way.
                okPressed();
            }
        });
        List<IPerspectiveDescriptor> perspectives = new ArrayList<IPerspectiveDescriptor>();
        // The subclass's order is kept. An id that is listed twice makes its perspective appear
        // twice.
        List<String> allowed = Arrays.asList(getAllowedPerspectiveIds());
        for (String id : allowed) {
            // findPerspectiveWithId returns null for an id that is not registered; that id is
            // skipped.
            IPerspectiveDescriptor descriptor = PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(id);
            if (descriptor != null) {
                perspectives.add(descriptor);
            }
        }
        viewer.setInput(perspectives);
        return area;
    }

    @Override
    protected void okPressed() {
        IPerspectiveDescriptor descriptor = UI.getSelectedElement(viewer.getSelection(), IPerspectiveDescriptor.class);
        // When no descriptor comes back, the id becomes null, yet the dialog still closes as OK.
        perspectiveId = descriptor == null ? null : descriptor.getId();
        super.okPressed();
    }
}
