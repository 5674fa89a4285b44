/*
 * Shows a custom tooltip for one control in its own on-top tool shell. The constructor hooks one
 * listener to dispose, key-down, mouse-move, hover and wheel events. On hover it asks the handler
 * whether a tip applies at the mouse position, then builds a shell with a label holding the
 * handler's text. Every other hooked event closes that shell. A second listener on the label
 * closes the shell when the pointer leaves it, and destroy unhooks the control and drops the
 * handler.
 */
package com.obbebex.tessy.ui.commons.tooltip;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * A custom tooltip implementation shown in its own shell.
 *
 */
public class TooltipSupport {

    /**
     * One instance serves all five control event types and keeps the current tip shell and label
     * in its own fields.
     */
    protected Listener tooltipListener;
    /**
     * Added to each newly built label; it closes the label's shell.
     */
    protected Listener labelListener;

    /**
     * Nulled by destroy, after which hover events build no tip.
     */
    protected ITooltipHandler handler;

    protected Display display;
    protected Control control;


    /**
     *
     * @param control
     *          The control for which a tooltip should be added.
     * @param handler
     *          Provides the tooltip text for a mouse position.
     */
    public TooltipSupport(Control control, ITooltipHandler handler) {

        this.control = control;
        this.handler = handler;

        // Cached so every tip shell is created on the control's display.
        this.display = control.getDisplay();

        // Must run before the addListener calls below, which need the listeners to exist.
        createListeners();

        control.addListener(SWT.Dispose, tooltipListener);
        control.addListener(SWT.KeyDown, tooltipListener);
        control.addListener(SWT.MouseMove, tooltipListener);
        control.addListener(SWT.MouseHover, tooltipListener);
        control.addListener(SWT.MouseWheel, tooltipListener);

    }


    /**
     * Removes exactly the five event types the constructor added.
     */
    public void destroy() {

        control.removeListener(SWT.Dispose, tooltipListener);
        control.removeListener(SWT.KeyDown, tooltipListener);
        control.removeListener(SWT.MouseMove, tooltipListener);
        control.removeListener(SWT.MouseHover, tooltipListener);
        control.removeListener(SWT.MouseWheel, tooltipListener);

        handler = null;
    }

    protected void createListeners() {

        tooltipListener = new Listener() {

            Shell tip = null;
            Label label = null;

            @Override
            public void handleEvent(Event event) {

                switch (event.type) {
                case SWT.Dispose:
                case SWT.KeyDown:
                case SWT.MouseMove:
                case SWT.MouseWheel:
                    // Nothing to close when no tip is currently shown.
                    if (tip == null)
                        break;
                    if (tip != null) {
                        tip.dispose();
                        tip = null;
                        label.dispose();
                        label = null;
                    }
                    break;
                case SWT.MouseHover:
                    if (handler != null && handler.prepareTooltip(event.x, event.y)) {

                         // A tip left from an earlier hover is closed before a new one is built,
                         // unless it is already disposed, for example by the label's mouse-exit
                         // handling.
                         if (tip != null  && !tip.isDisposed ()) tip.dispose();
                         tip = new Shell(display, SWT.ON_TOP | SWT.NO_FOCUS | SWT.TOOL);
                         tip.setBackground(Display.getCurrent()
                                     .getSystemColor(SWT.COLOR_INFO_BACKGROUND));
                         FillLayout layout = new FillLayout();
                         layout.marginWidth = 2;
                         tip.setLayout(layout);
                         label = new Label(tip, SWT.NONE);
                         label.setForeground(Display.getCurrent()
                             .getSystemColor(SWT.COLOR_INFO_FOREGROUND));
                         label.setBackground(Display.getCurrent()
                              .getSystemColor(SWT.COLOR_INFO_BACKGROUND));


                         // A null text from the handler gives an empty label.
                         label.setText(handler.getTooltipText() != null ? handler.getTooltipText() : "");

                         // Moving the pointer out of the label closes the tip through
                         // labelListener.
                         label.addListener(SWT.MouseExit, labelListener);
                         label.addListener(SWT.MouseDown, labelListener);

                         // Preferred size of the label text plus the FillLayout margin of 2 pixels
                         // on the left and right.
                         Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);

                         // show the tooltip slightly right of the cursor position
                         Point pt = control.toDisplay(event.x + 10, event.y);
                         // Example: a hover at control point (50, 20) places the shell's top-left
                         // at the display position of control point (60, 20).
                         tip.setBounds(pt.x, pt.y, size.x, size.y);
                         tip.setVisible(true);
                      }

                    break;
                default:
                    break;
                }
            }
        };

        labelListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                // The cast holds because, in this class, the listener is only added to tooltip
                // labels.
                Label label = (Label)event.widget;
                Shell shell = label.getShell();
                switch (event.type) {
                case SWT.MouseExit:
                    // Disposing the shell disposes its label too; tooltipListener still holds both
                    // references until its next close or hover.
                    shell.dispose();
                    break;
                default:
                    break;
                }
            }
        };
    }

}
