package com.obbebex.tessy.coverageviewer.chartlayout;

import com.obbebex.tessy.coverageviewer.chartlayout.symbols.SymbolElement;
import com.obbebex.tessy.coverageviewer.controller.MasterController;
import com.obbebex.tessy.coverageviewer.listeners.FlowBlockEvent;
import com.obbebex.tessy.coverageviewer.listeners.FlowBlockListener;
import com.obbebex.tessy.coverageviewer.listeners.SelectionListener;
import com.obbebex.tessy.coverageviewer.managers.ConnectionManager;
import com.obbebex.tessy.coverageviewer.misc.Helper;
import com.obbebex.tessy.coverageviewer.model.chart.FlowModel;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

/**
 * Abstract chart element for one flow model node; draws the hover glass pane and, when
 * collapsible, a collapse control in the top left corner.
 */
public abstract class FlowBlock extends CompositeChartElement {
	
	private FlowModel model;
	private boolean mouseover;
	private boolean mouseoverCollapseControl;
	private boolean collapsible;
	private boolean collapsed;
	
	private Color controlPaneLightTranspColor;
	private Color controlPaneDarkTranspColor;
	private Color white;
	private Rectangle collapseControlRect;
	private Polygon collapseControlPolygon;
	private Polygon cntrlShapeExpand;
	private Polygon cntrlShapeCollapse;

	// glaspane alpha values
	private int iAlphaFull = 255;
	/**
	 * Alpha for the hover overlay fill, out of a range of 0 to 255.
	 */
	private int iAlphaTrans = 10+16;
	
	// whether the hover glaspane is rendered
	private boolean bRenderGlaspane = false;
	/**
	 * Stays -1 until setConditionID is called.
	 */
	private int iConditionID = -1;
	
	protected SymbolElement symbol;
	
	// listeners section
	private ArrayList<FlowBlockListener> flowBlockListeners;
	
	/**
	 * Constructor with flow model not collapsible
	 * @param model The flow model
	 */
	public FlowBlock(FlowModel model) {
		this(model, false);
	}
	
	/**
	 * Constructor with flow model and collapse possibility
	 * @param model The flow model
	 * @param collapsible Whether the block can be collapsed
	 */
	public FlowBlock(FlowModel model, boolean collapsible) {
		this.model = model;
		this.collapsible = collapsible;
		collapsed = false;
		mouseoverCollapseControl = false;
		flowBlockListeners = new ArrayList<FlowBlockListener>();
		
		// Must run after collapsed is set, because init picks the starting control shape from it.
		init();
	}
	
	private void init() {
	    // Display.getCurrent() returns null off the UI thread, so a block has to be built on the
	    // SWT display thread.
	    Display display = Display.getCurrent();
	    
	    controlPaneLightTranspColor = display.getSystemColor(SWT.COLOR_DARK_BLUE);
	    controlPaneDarkTranspColor = display.getSystemColor(SWT.COLOR_BLACK);
	    white = display.getSystemColor(SWT.COLOR_WHITE);
	    
	    // The collapse control sits at offset 8,8 in block coordinates and is 22 by 14 pixels.
	    collapseControlRect = new Rectangle(8, 8, 22, 14);
	    
	    // Six x values shared by both shapes: 8, 8, 18, 20, 30, 30 (width 22, half width minus one
	    // is 10).
	    int[] x = { collapseControlRect.x
	              , collapseControlRect.x
	              , collapseControlRect.x + (collapseControlRect.width / 2 - 1)
	              , collapseControlRect.x + collapseControlRect.width - (collapseControlRect.width / 2 - 1)
	              , collapseControlRect.x + collapseControlRect.width
	              , collapseControlRect.x + collapseControlRect.width };
	    
	    // Upward arrow: y values 22, 16, 8, 8, 16, 22, since 14/1.8 rounds to 8.
	    int[] y_collapse = { collapseControlRect.y + collapseControlRect.height
	                      , collapseControlRect.y + Math.round(collapseControlRect.height / 1.8f)
	                      , collapseControlRect.y
	                      , collapseControlRect.y
	                      , collapseControlRect.y + Math.round(collapseControlRect.height / 1.8f)
	                      , collapseControlRect.y + collapseControlRect.height };

	    // Downward arrow: y values 8, 17, 22, 22, 17, 8, since 14/1.5 rounds to 9.
	    int[] y_expand = { collapseControlRect.y
	            		, collapseControlRect.y + Math.round(collapseControlRect.height / 1.5f)
	                    , collapseControlRect.y + collapseControlRect.height
	                    , collapseControlRect.y + collapseControlRect.height
	                    , collapseControlRect.y + Math.round(collapseControlRect.height / 1.5f)
	                    , collapseControlRect.y };
	    
	    cntrlShapeCollapse = new Polygon(x, y_collapse, x.length);
	    cntrlShapeExpand = new Polygon(x, y_expand, x.length);
	    
	    // collapsed is always false here, so every block starts with the collapse shape.
	    collapseControlPolygon = collapsed ? cntrlShapeExpand : cntrlShapeCollapse;
	}
	
	public void findAndHighlight() {
		List<ChartElement> elements = this.getElements();
		for (ChartElement chartElement : elements) {
			boolean bIsSymbol = chartElement instanceof SymbolElement;
		}
	}
	
	/**
	 * Returns the model
	 * @return the model
	 */
	public FlowModel getModel() {
		return model;
	}
	
	/**
	 * Is this part of the initial part
	 * @return true if the model is initial
	 */
	public boolean isInitial() {
		return model.isInitial();
	}
	
	/**
	 * Is this part of the end part
	 * @return true if the model is terminal
	 */
	public boolean isTerminal() {
		return model.isTerminal();
	}
	
	/**
	 * Create the subtree of elements from the model
	 * @param hints The layout hints
	 */
	public abstract void createBlocksFromModel(LayoutHints hints);
	
	/**
	 * Returns the representing junction reference for incoming branches if available
	 * @return incoming junction reference
	 */
	public abstract JunctionReference getIncomingJunctionReference();
	
	/**
	 * Returns the representing junction reference for outgoing branches if available
	 * @return outgoing junction reference
	 */
	public abstract JunctionReference getOutgoingJunctionReference();
	
	/**
	 * Returns true if has incoming junction reference
	 * @return true if an incoming junction reference exists
	 */
	public boolean hasIncomingJunctionReference() {
		// True exactly when the subclass returns a non-null incoming reference.
		if (getIncomingJunctionReference() != null) return true;
		return false;
	}
	
	/**
	 * Returns true if has outgoing junction reference
	 * @return true if an outgoing junction reference exists
	 */
	public boolean hasOutgoingJunctionReference() {
		if (getOutgoingJunctionReference() != null) return true;
		return false;
	}
	
	/**
	 * Returns true if this block can be collapsed
	 * @return is collapsible
	 */
	public boolean isCollapsible() {
		return collapsible;
	}
	
	/**
	 * Enables or disables the collapsible property
	 * @param collapsible Whether the block can be collapsed
	 */
	public void setCollapsible(boolean collapsible) {
		// Turning collapsing off expands the block first, so it is not left collapsed with no
		// control to reopen it.
		if (this.collapsible != collapsible) {
			this.collapsible = collapsible;
			if (!collapsible) {
				if (collapsed) expand();
			}
		}
	}
	
	/**
	 * Returns true if this block is collapsed
	 */
	public boolean isCollapsed() {
		return collapsed;
	}
	
	/**
	 * Sets this block collapsed
	 * @param collapsed Whether the block is collapsed
	 */
	public void setCollapsed(boolean collapsed) {
		// Hooks fire only on a real state change; setting the same value twice calls neither
		// collapse nor expand.
		if (this.collapsed != collapsed) {
			this.collapsed = collapsed;
			if (this.collapsed) collapse(); else expand();
		}
	}
	
	/**
	 * Hook method for collapsing
	 */
	protected void collapse() {
		
	}
	
	/**
	 * Hook method for expanding
	 */
	protected void expand() {
		
	}
	
	/**
	 * Add a specific listener
	 * @param listener The listener
	 */
	public void addFlowBlockListener(FlowBlockListener listener) {
		// Duplicates are ignored, so each listener is notified at most once per event.
		if(!flowBlockListeners.contains(listener)) flowBlockListeners.add(listener);
	}
	
	/**
	 * Notify all listeners about the expand action
	 * @param evt The event
	 */
	public void notifyFlowBockListenersExpanded(FlowBlockEvent evt) {
		// Iterates the live list, so a listener that adds or removes listeners during notification
		// raises ConcurrentModificationException.
		ArrayList<FlowBlockListener> lstnrs = flowBlockListeners;
		for (FlowBlockListener lstnr : lstnrs) {
			lstnr.blockExpanded(evt);
		}		
	}
	
	/**
	 * Notify all listeners about the collapsed action
	 * @param evt The event
	 */
	public void notifyFlowBockListenersCollapsed(FlowBlockEvent evt) {
		ArrayList<FlowBlockListener> lstnrs = flowBlockListeners;
		for (FlowBlockListener lstnr : lstnrs) {
			lstnr.blockCollapsed(evt);
		}		
	}
	
	/**
	 * Remove a specific listener
	 * @param listener The listener
	 */
	public void removeFlowBlockListener(FlowBlockListener listener) {
		flowBlockListeners.remove(listener);
	}

	@Override
	public ChartElement getElementAt(Point p) {
		// Points on the collapse control count as no child element, so clicks there are not passed
		// on to nested elements.
		if (collapsible &&
				(collapseControlPolygon.contains(p))) {
			return null;
		}
		else return super.getElementAt(p);
	}
	
	 @Override
	 protected void renderElement(GC gc) {
		super.renderElement(gc);
		// The overlay is drawn after the children, so it lies on top of them.
		if (mouseover && bRenderGlaspane) renderGlaspane(gc);
	 }
	
	private void renderGlaspane(GC gc) {
			
		// Takes the polygon chosen on the previous render; the reassignment below only affects the
		// next frame.
		int[] east = Helper.zipIntArrays(collapseControlPolygon.xpoints, collapseControlPolygon.ypoints);
		// get the recent clipping
    	org.eclipse.swt.graphics.Rectangle topClipping = gc.getClipping();
		
		// render a transparent rect for full hover indication
	    gc.setForeground(controlPaneLightTranspColor);
	    gc.setBackground(controlPaneLightTranspColor);
		Dimension dim = getBounds();
		// Clips to the block bounds plus one pixel, so the overlay does not spill onto neighbours.
		gc.setClipping(0, 0, dim.width+1, dim.height+1);
		
	    gc.setForeground(controlPaneDarkTranspColor);
	    gc.setBackground(controlPaneDarkTranspColor);
			gc.setAlpha(iAlphaTrans);
			int oldWidth = gc.getLineWidth();
			gc.setLineWidth(3);
			gc.fillRectangle(0, 0, dim.width, dim.height);
			gc.setLineWidth(oldWidth);
			
		gc.setLineStyle(SWT.LINE_SOLID);
		// Alpha must go back to opaque, or the outline and later drawing stay translucent.
		gc.setAlpha(iAlphaFull);

		// render collapse control
		if (collapsible) {
			if(!collapsed) collapseControlPolygon = cntrlShapeCollapse;
			else collapseControlPolygon = cntrlShapeExpand;
			
			if (mouseoverCollapseControl) {
			    gc.setForeground(white);
				gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
				gc.fillPolygon(east);
			}
			gc.setBackground(controlPaneDarkTranspColor);
			gc.setForeground(controlPaneDarkTranspColor);
			gc.drawPolygon(east);
		}
		
		// restore the old clipping
    	gc.setClipping(topClipping);
	}
	
	private void updateMouseSensibleElements(MouseEvent e) {
		
		ChartElement el = getElementAt(e.getPoint());
		boolean needsRepainting = true;
		// Hovering a collapsible nested block clears this block's hover state, so only the
		// innermost collapsible block shows its overlay.
		if (el != null && el instanceof FlowBlock) {
			FlowBlock fb = (FlowBlock)el;
			needsRepainting = !fb.isCollapsible();
		}
		
		if (needsRepainting != mouseover) {
			mouseover = needsRepainting;
			requestRepaint();
		}
		
		updateCollapseControl(e);
	}

	private void updateCollapseControl(MouseEvent ev) {
		// The control is tracked only while the block is hovered and collapsible.
		if (mouseover &&
				collapsible) {
			boolean doesCollapsesControl = collapseControlPolygon.contains(ev.getPoint());
			if (doesCollapsesControl != mouseoverCollapseControl) {
				mouseoverCollapseControl = doesCollapsesControl;
				requestRepaint();
			}
		}
	}
	
	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1) {
			collapseControlPolygon.contains(e.getPoint());
		}
	}
	
	@Override
	public void mouseExited(MouseEvent e) {
		// Clears the hover flag but requests no repaint, so the overlay stays until the next
		// redraw.
		mouseover = false;
	}
	
	public boolean getRenderGlaspane()
	{
		return bRenderGlaspane;
	}
	
	public void setRenderGlaspane( boolean bRenderGlaspane )
	{
		// Applies the setting to this block and then, recursively, to every nested FlowBlock.
		this.bRenderGlaspane = bRenderGlaspane;
		
		// pass the glaspane setting to all nested flowblocks
		List<ChartElement> elements = this.getElements();
		for (ChartElement chartElement : elements) {
			if( chartElement instanceof FlowBlock )
			{
				((FlowBlock)chartElement).setRenderGlaspane(bRenderGlaspane);
			}
		}
		
	}
	
	public int getConditionID()
	{
		return iConditionID;
	}
	
	public void setConditionID( int iConditionID )
	{
		this.iConditionID = iConditionID;
	}

	@Override
	protected void clearConnections() {
		// The function ID selects the MasterController whose ConnectionManager holds this block's
		// connections.
		String sflowID = getModel().getFunctionID();
		MasterController masterConroller = null;
		try {
			masterConroller = MasterController.getInstance(sflowID);
			ConnectionManager connectionManager = masterConroller.getConnectionManager();
			List<Connection> connections = getConnections();
			for (Connection connection : connections) {
				connectionManager.removeConnection(connection);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even if the manager lookup fails, so the local connections are always cleared.
		super.clearConnections();
	}

	@Override
	protected void addConnection(Connection connection) {
		// The shared manager is updated before the local list, and no null check is made on the
		// controller.
		MasterController masterConroller = MasterController.getInstance(getModel().getFunctionID());
		masterConroller.getConnectionManager().addConnection(connection);
		super.addConnection(connection);
	}

	@Override
	protected void removeConnection(Connection connection) {
		MasterController masterConroller = MasterController.getInstance(getModel().getFunctionID());
		masterConroller.getConnectionManager().removeConnection(connection);
		super.removeConnection(connection);
	}
	
	public void addSymbolSelectionListener(SelectionListener listener){
		// Ignored while no symbol is set, so listeners added before the symbol exists are dropped.
		if(symbol != null) symbol.addSelectionListener(listener);
	}
	
	public void removeSymbolSelectionListener(SelectionListener listener){
		if(symbol != null) symbol.removeSelectionListener(listener);
	}
	
	/**
	 * Opens the subflow if the block has a subflow id with a registered controller
	 */
	protected void checkAndOpenSubFlow(){
		FlowModel model = getModel();
		String sflowid = model.getSubFlowID();
		// Opens the subflow only when a controller is already registered for the subflow ID.
		if(sflowid != null && MasterController.getInstance(sflowid) != null)
		{
			Helper.prepareSubflow(getModel(), true);
		}
	}
}
