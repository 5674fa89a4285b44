package com.obbebex.tessy.coverageviewer.views;

import com.obbebex.tessy.coverageviewer.chartlayout.FlowChart;
import com.obbebex.tessy.coverageviewer.chartlayout.FlowChartPanel;

import java.awt.Dimension;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.part.ViewPart;

public class FlowAreaView extends ViewPart {
	
	public static final String ID = "com.obbebex.tessy.coverageviewer.FlowAreaView";
	// Custom code, do not edit in this section
	// user-block1-start	
	private ScrolledComposite sc = null;
	private FlowChartPanel fcp = null; 
	private String functionID = null;
	// user-block1-end
    /**
     * The constructor.
     */
	public FlowAreaView() {
		// Custom code, do not edit in this section
		// user-block2-start	
		// user-block2-end
	}

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		sc = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		sc.setLayout(parent.getLayout());
		sc.setAlwaysShowScrollBars(true);
		sc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		
		fcp = new FlowChartPanel(sc, null);
		sc.setContent(fcp);
		// set min. size to show scrollbars
		Rectangle r = fcp.getBounds();
		sc.setBounds(r);
		sc.setMinSize(r.x, r.y);
		sc.getVerticalBar().setIncrement( sc.getVerticalBar().getIncrement() * 15 );
		
		sc.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(org.eclipse.swt.widgets.Event event) {
				
				FlowChart fc = fcp.getFlowChart();
				if (fc != null) {
					float zoom = fcp.getZoom();
					Dimension d = fc.getBounds();
					Dimension  bounds = new Dimension(d);
					bounds.height = (int) (bounds.height * zoom);
					bounds.width = (int) (bounds.width  * zoom);
					if (bounds.width < event.x || bounds.height < event.y) {
						//deselect flow
						fc.removeSelections();
						fcp.redraw();
					}
				}
			}
		});	

		//TO TRIGGER UPDATE OF SCROLLBARS AFTER RESIZING
		parent.addControlListener(new ControlListener() {
			public void controlMoved(ControlEvent e) {	}
			public void controlResized(ControlEvent e) {
				Display.getCurrent().asyncExec(new Runnable() {
				
				public void run() {
					Event event  = new Event();
					if (sc != null && sc.isDisposed() == false) {
						sc.getVerticalBar().notifyListeners(SWT.Selection, event);
						sc.getHorizontalBar().notifyListeners(SWT.Selection, event);
					}
				}			
			});				
			}
		});

		sc.addListener(SWT.Activate, new Listener() {
			public void handleEvent(Event event) {
				sc.setFocus();
			}
		});
		
		// Custom code, do not edit in this section
		// user-block3-start	
		// user-block3-end
		
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		fcp.setFocus();
	}
	
	// Custom code, do not edit in this section
	// user-block4-start	

	public void setViewTitle(String title) {
		super.setPartName(title);
	}

	public void setTitleImage (Image titleImage) {
		super.setTitleImage(titleImage);
	}
	
	public void setViewTitleTooltip(String title) {
		super.setTitleToolTip(title);
	}
	public String getFunctionID() {
		return functionID;
	}
	public void setFunctionID(String functionID) {
		this.functionID = functionID;
	}

	public FlowChartPanel getFlowChartPanel() {
		return fcp; 
	}

	public ScrolledComposite getScrolledComposite() {
		return sc;
	}
	
	public void scrollToPoint(Point p) {
		float zoom = fcp.getZoom();
		Point cArea = sc.getSize();
		if (p != null) {
			p.x = (int) (p.x * zoom) - cArea.x /2;
			p.y = (int) (p.y * zoom) - cArea.y /2;
			sc.setOrigin(p);
		}
	}
	
	public void dispose() {
		fcp.dispose();
		sc.dispose();
		super.dispose();
	}
	
	// user-block4-end

}
