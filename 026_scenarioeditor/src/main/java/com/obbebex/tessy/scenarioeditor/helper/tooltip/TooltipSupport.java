/*
 * Shows a small always-on-top text window beside the mouse when a wrapped control gets a hover
 * event, and removes it on mouse move, wheel, key press or disposal of the control. The handler
 * decides from the hover point whether a tooltip applies there and supplies its text. The current
 * tip shell and label live as fields of the one shared listener, so each support object shows at
 * most one tip at a time. After destroy() the listeners are detached and the handler is dropped,
 * so no further tips appear.
 */
package com.obbebex.tessy.scenarioeditor.helper.tooltip;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class TooltipSupport {
	/**
	 * A single listener instance handles all five control event types and owns the open tip shell
	 * and its label.
	 */
	protected Listener tooltipListener;
	/**
	 * Added to each tip label; it closes the tip shell when the mouse leaves the label.
	 */
	protected Listener labelListener;
	protected Control control;
	protected Display display;

	protected ITooltipHandler handler;

	/**
	 * The listeners must exist before they are registered, so createListeners runs first.
	 */
	public TooltipSupport(Control control, ITooltipHandler handler) {
		this.control = control;
		this.handler = handler;
		this.display = control.getDisplay();
		createListeners();
		control.addListener(SWT.Dispose, tooltipListener);
		control.addListener(SWT.MouseMove, tooltipListener);
		control.addListener(SWT.MouseWheel, tooltipListener);
		control.addListener(SWT.MouseHover, tooltipListener);
		control.addListener(SWT.KeyDown, tooltipListener);
	}

	/**
	 * Detaches the same five registrations; a tip that is already showing is not closed here.
	 */
	public void destroy() {
		control.removeListener(SWT.Dispose, tooltipListener);
		control.removeListener(SWT.MouseMove, tooltipListener);
		control.removeListener(SWT.MouseWheel, tooltipListener);
		control.removeListener(SWT.MouseHover, tooltipListener);
		control.removeListener(SWT.KeyDown, tooltipListener);

		handler = null;
	}

	protected void createListeners() {
		tooltipListener = new Listener() {
			Shell tip = null;
			Label label = null;

			public void handleEvent(Event event) {
				switch (event.type) {
				case SWT.MouseHover:
					// Coordinates are relative to the control; when prepareTooltip returns false,
					// any tip already showing stays as it is.
					if (handler != null && handler.prepareTooltip(event.x, event.y)) {
						// Replaces the previous tip so only one is open at a time.
						if (tip != null && !tip.isDisposed())
							tip.dispose();

						// ON_TOP and NO_FOCUS keep the tip above other windows without taking
						// keyboard focus from the control.
						tip = new Shell(display, SWT.ON_TOP | SWT.NO_FOCUS | SWT.TOOL);
						tip.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
						FillLayout layout = new FillLayout();
						layout.marginWidth = 2;
						tip.setLayout(layout);
						label = new Label(tip, SWT.NONE);
						label.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
						label.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
						// A null text shows as an empty label.
						label.setText(handler.getTooltipText() != null ? handler.getTooltipText() : "");
						label.addListener(SWT.MouseExit, labelListener);
						label.addListener(SWT.MouseDown, labelListener);
						// The preferred size is the label's size plus the 2-pixel side margins of
						// the FillLayout.
						Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
						// Converts to screen coordinates 10 pixels right of the pointer, e.g. a
						// hover at (30,5) on a control whose origin is at screen (100,200) puts
						// the tip at (140,205).
						Point pt = control.toDisplay(event.x + 10, event.y);
						tip.setBounds(pt.x, pt.y, size.x, size.y);
						tip.setVisible(true);
					}
					break;
				case SWT.Dispose:
				case SWT.KeyDown:
				case SWT.MouseWheel:
				case SWT.MouseMove:
					if (tip != null && tip != null) {
						tip.dispose();
						tip = null;
						label.dispose();
						label = null;
					}
					break;
				}
			}
		};
		labelListener = new Listener() {
			public void handleEvent(Event event) {
				// The cast holds because this listener is only added to tip labels; MouseDown
				// events reach it but change nothing.
				Label label = (Label) event.widget;
				Shell shell = label.getShell();
				switch (event.type) {
				case SWT.MouseExit:
					shell.dispose();
					break;
				}
			}
		};
	}
}
