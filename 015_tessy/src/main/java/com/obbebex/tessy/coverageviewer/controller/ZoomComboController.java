package com.obbebex.tessy.coverageviewer.controller;

import com.obbebex.tessy.coverageviewer.core.Activator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * This class handles the manipulation (i.e. zoom) of the zoom combo in the
 * toolbar.
 */

public class ZoomComboController {

    /** The handle of the combo in the toolbar. */
    private Combo combo;

    /**
     * A SelectionListener translating selection events in the combo box into a
     * zoom operation.
     */
    private SelectionListener selectionListener = createSelectionListener();

    /**
     * A KeyListener listening on keys when the edit field of the zoom combo is
     * active.
     */
    private KeyListener keyListener = createKeyListener();
    /**
     * Holds the most recently constructed controller; every constructor call replaces it.
     */
    private static ZoomComboController instance;

    public ZoomComboController() {
        instance = this;
    }

    /**
     * Lazily creates the shared controller; the new instance registers itself through the
     * constructor, so later calls return the same object.
     */
    public static ZoomComboController getInstance() {
        if (instance == null) {
            return new ZoomComboController();
        }
        return instance;
    }

    /**
     * Creates the zoom combo box, called during the initialization of the
     * application.
     * 
     * @param parent
     *            The handle of the tool-bar in which to create the combo box.
     * @return The toolbar control.
     */
    public Combo createCombo(final Composite parent) {
        // The combo stays disabled until a chart is shown; the preset entries all lie inside the
        // 10 to 100 range accepted by performZoom.
        this.combo = new Combo(parent, SWT.NONE);
        this.combo.add("25 %");
        this.combo.add("50 %");
        this.combo.add("75 %");
        this.combo.add("100 %");
        this.combo.addSelectionListener(this.selectionListener);
        this.combo.addKeyListener(this.keyListener);
        this.combo.setEnabled(false);

        this.combo.setToolTipText("Zoom");
        this.combo.pack();

        return this.combo;
    }

    /**
     * Delivers a SelectionListener for the zoom box.
     * 
     * @return The listener.
     */
    private SelectionListener createSelectionListener() {
        return new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent event) {
                // The combo may already be disposed when the window closes, so every access is
                // guarded.
                if (ZoomComboController.this.checkComboWidget()) {
                    int comboIndex = ZoomComboController.this.combo.getSelectionIndex();
                    int itemCount = ZoomComboController.this.combo.getItemCount();
                    // A selection index of -1 means the user typed text instead of picking an
                    // entry; typed text is handled by the Enter key listener instead.
                    if (comboIndex >= 0 && comboIndex < itemCount) {
                        try {
                            String data = ZoomComboController.this.combo.getItem(ZoomComboController.this.combo.getSelectionIndex());
                            ZoomComboController.this.performZoom(data);
                        }
                        catch (Exception ex) {
                            // A failed zoom is logged with index and item count so the mismatch
                            // can be traced; the exception is not passed on to SWT.
                            Activator.logError("Error getting zoomdata - selected index: " + comboIndex + ", items: "
                                            + itemCount, ex);
                        }
                    }
                }
            }
        };
    }

    /**
     * Delivers a KeyListener for the zoom box.
     * 
     * @return The listener.
     */
    private KeyListener createKeyListener() {
        return new KeyListener() {
            public void keyPressed(final KeyEvent event) {
                // Only Enter applies typed text; other keys just edit the field.
                if (event.keyCode == SWT.CR) {
                    if (checkComboWidget()) {
                        if (performZoom(ZoomComboController.this.combo.getText())) {
                            try {
                                // Select the text in the edit field of the combo.
                                OS.SendMessage(ZoomComboController.this.combo.handle, OS.CB_SETEDITSEL, 0, 5);
                            }
                            catch (Exception ex) {
                                Activator.logError("Exception while trying to call \"OS.SendMessage (combo.handle, OS.CB_SETEDITSEL, 0, 5);\"", ex);
                            }
                        }
                    }
                }
            }

            public void keyReleased(final KeyEvent event) {
            }
        };
    }

    /**
     * Performs the operation of changing the current zoom level for the
     * flow-chart.
     * 
     * @param zoom
     *            A string representing the new zoom level.
     * @return Whether the zoom level was accepted and applied.
     */
    private boolean performZoom(final String zoom) {
        try {
            // The percent sign is replaced by a blank so both "50 %" and "50" parse to 50.0;
            // Float.parseFloat ignores the surrounding blanks.
            float newZoom = Float.parseFloat(zoom.replace('%', ' '));
            // Values outside 10 to 100 percent are rejected and return false without changing the
            // chart.
            if (newZoom < 10 || newZoom > 100) {
                return false;
            }
            // After the range check newZoom is at least 10, so this test always holds; for example
            // 75 becomes 0.75.
            if (newZoom != 0) {
                newZoom = newZoom / 100;
            }

            // Applies the factor to the flow chart of the function currently selected in the
            // function view.
            MasterController.getInstance(FunctionViewController.getInstance().getSelectedFunction()).getFlowAreaView()
                    .getFlowChartPanel().updateArea(newZoom);
            return true;
        }
        catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Sets the zoom box in the toolbar to a new value. This only adjusts the
     * display value.
     * 
     * @param zoom
     *            The new zoom level in percent.
     */
    public void setZoom(final float zoom) {
        if (checkComboWidget()) {
            // Rounds to a whole percent for display only, e.g. 62.6 shows "63 %"; no zoom is
            // performed here.
            this.combo.setText(Integer.toString(Math.round(zoom)) + " %");
            this.combo.pack();
        }
    }

    public void setEnabled(boolean enable) {
        if (checkComboWidget()) {
            combo.setEnabled(enable);
        }
    }

    /**
     * Returns true only when the combo has been created and has not been disposed yet.
     */
    private boolean checkComboWidget() {
        if (this.combo == null || this.combo.isDisposed()) {
            return false;
        }
        return true;
    }
}
