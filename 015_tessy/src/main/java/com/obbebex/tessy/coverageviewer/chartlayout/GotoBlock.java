/*
 * Wraps a goto model as a flow block that holds one GotoSymbol, exposes that symbol's top and
 * bottom junctions to the parent context, and reports clicks inside the symbol's arrow outline.
 * createBlocksFromModel must run first, or the junction getters return null and mouseClicked
 * fails.
 */
package com.obbebex.tessy.coverageviewer.chartlayout;

import com.obbebex.tessy.coverageviewer.chartlayout.symbols.GotoSymbol;
import com.obbebex.tessy.coverageviewer.listeners.ClickEvent;
import com.obbebex.tessy.coverageviewer.model.chart.GotoModel;

import java.awt.Dimension;
import java.awt.Polygon;
import java.awt.event.MouseEvent;

public class GotoBlock extends FlowBlock
{
	private GotoSymbol gotoSymbol;
	private JunctionReference incomingJunction;
	private JunctionReference outgoingJunction;
	
	public GotoBlock( GotoModel model)
	{
		super(model);
	}
	
	public GotoModel getModel()
	{
		return (GotoModel) super.getModel();
	}
	
	public void createBlocksFromModel(LayoutHints hints)
	{
		GotoModel model = getModel();
		
		gotoSymbol = new GotoSymbol( model.getLabelString());
		// symbol is the field inherited from FlowBlock; it is set to the goto symbol here.
		symbol = gotoSymbol;
		
		// These references follow the symbol's junction positions into this block's parent
		// context.
		incomingJunction = gotoSymbol.getTopJunction().createParentContextReference();
		outgoingJunction = gotoSymbol.getBottomJunction().createParentContextReference();
		addElement(gotoSymbol);
	}
	
	public JunctionReference getIncomingJunctionReference()
	{
		return incomingJunction;
	}
	
	public JunctionReference getOutgoingJunctionReference()
	{
		return outgoingJunction;
	}

	@Override
	protected void layoutCompositeElement()
	{
		//no child elements to layout
	}
	
	public void mouseClicked(MouseEvent e)
	{
		Dimension bounds = gotoSymbol.getBounds();
		int hotspotX = Math.round(bounds.width*0.85f);
		int hotspotY = Math.round(bounds.height *0.5f);
		
		// The outline is the symbol box with a pointed right side: for a 100 by 40 symbol the tip
		// is at (100,20) and the corners are at x 85, so a click at (98,2) misses.
		Polygon p = new Polygon(
				new int[]{0, hotspotX, bounds.width,  hotspotX, 0 },
				new int[]{0,0,  hotspotY, bounds.height, bounds.height},
				5);
		
		if (p.contains(e.getPoint())){
			notifyClickListeners(
					new ClickEvent( this, e.getClickCount(), e.getX(), e.getY()));
			// Listeners are notified before the symbol is marked as selected.
			gotoSymbol.setSelected( true);
		}
	}

	public void dispose()
	{
		if( gotoSymbol != null)
		{
			gotoSymbol.dispose();
		}
	}
}
