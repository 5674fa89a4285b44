/*
 * Lays out a label as a flow block: a LabelSymbol on the left is joined by a connection to a
 * ConnectorSymbol on the right, and the block's incoming and outgoing junctions come from the
 * connector. createBlocksFromModel builds the symbols and the junction references, and
 * layoutCompositeElement then places them, connects them and sets the block size. mouseClicked
 * reports only clicks inside the block outline minus a notch on its left edge.
 */
package com.obbebex.tessy.coverageviewer.chartlayout;

import com.obbebex.tessy.coverageviewer.chartlayout.symbols.ConnectorSymbol;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.LabelSymbol;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.SymbolJunction;
import com.obbebex.tessy.coverageviewer.listeners.ClickEvent;
import com.obbebex.tessy.coverageviewer.model.chart.LabelModel;

import java.awt.Dimension;
import java.awt.Polygon;
import java.awt.event.MouseEvent;

public class LabelBlock extends FlowBlock
{
	private LabelSymbol labelSymbol;
	protected ConnectorSymbol connectorSymbol;
	protected JunctionReference incomingJunction;
	protected JunctionReference outgoingJunction;
	
	public LabelBlock(LabelModel model)
	{
		super(model);
	}

	public LabelModel getModel()
	{
		return (LabelModel) super.getModel();
	}

	public JunctionReference getIncomingJunctionReference(){
		return incomingJunction;
	}
	
	public JunctionReference getOutgoingJunctionReference(){
		return outgoingJunction;
	}

	public void createBlocksFromModel(LayoutHints hints)
	{
		LabelModel model = getModel();
		
		labelSymbol = new LabelSymbol(model.getLabelString());
		symbol = labelSymbol;

		connectorSymbol = new ConnectorSymbol();
				
		// Flow edges attach to the connector, not to the label symbol.
		incomingJunction = connectorSymbol.getTopJunction().createParentContextReference();
		outgoingJunction = connectorSymbol.getBottomJunction().createParentContextReference();
		
		addElement(labelSymbol);
		addElement(connectorSymbol);
	}
	
	protected void layoutCompositeElement()
	{
		Dimension symbolBounds = labelSymbol.getBounds();
		Dimension bounds  = connectorSymbol.getBounds();
		
		int spacing = getHorizontalBlockSpacing();
		// Width is label plus spacing plus connector plus half a spacing; e.g. a 60x30 label, a
		// 20x20 connector and spacing 10 give width 95 and height 30.
		int width = symbolBounds.width + spacing + bounds.width + spacing/2;
		int height = Math.max(symbolBounds.height, bounds.height);
		
		int hotspotX = 0;
		// Both symbols are centred vertically; in that example the label sits at (0,0) and the
		// connector at (70,5).
		int hotspotY = (height - symbolBounds.height)/2;
		
		labelSymbol.setPosition(hotspotX, hotspotY);
		
		hotspotX = symbolBounds.width + spacing;
		hotspotY = (height - bounds.height)/2;
						
		connectorSymbol.setPosition(hotspotX, hotspotY);
		
		SymbolJunction jy = labelSymbol.getRightJunction();
		SymbolJunction jx = connectorSymbol.getLeftJunction();
		// The connection runs inside this block from the label's right junction to the connector's
		// left junction and carries the label ID.
		Connection c1 = new Connection(this, jy, jx, Connection.Route.VERTICAL_HORIZONTAL);
		
		c1.setLabelID( getModel().getLabelID());
		addConnection(c1);
	
		// The bounds are set last, after the children are placed.
		setBounds(width, height);
	}

	public void mouseClicked(MouseEvent e)
	{
		//only mouse clicks in extruding part of symbol are valid
		Dimension bounds = getBounds();
		// The notch apex is at 15 percent of the width and half the height, e.g. (15,15) for a 100
		// by 30 block, so a click at (5,15) falls in the notch and is ignored.
		int hotspotX = Math.round(bounds.width*0.15f);
		int hotspotY = Math.round(bounds.height *0.5f);
		
		Polygon p = new Polygon(
				new int[]{hotspotX, 0, bounds.width,  bounds.width, 0 },
				new int[]{hotspotY, 0,  0,  bounds.height, bounds.height},
				5);
		
		if (p.contains(e.getPoint()))
		{
			notifyClickListeners(
					new ClickEvent(this, e.getClickCount(), e.getX(), e.getY()));
			labelSymbol.setSelected(true);
		}
	}

	public void dispose()
	{
		// Either symbol can be null if createBlocksFromModel never ran.
		if( labelSymbol != null)
		{
			labelSymbol.dispose();
		}
		if( connectorSymbol != null)
		{
			connectorSymbol.dispose();
		}
	}
}
