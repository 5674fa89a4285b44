/*
 * Shows a return or end point as a block holding a single terminal symbol, whose top and bottom
 * junctions act as the block's incoming and outgoing references. When the source model is a
 * condition model, a conditional return symbol carries that model's coverage. A sub-flow ID makes
 * the symbol sub-flowable and takes its coverage from the model. At render time in C1-only mode,
 * coverage is recomputed from the connections of the sub-flow's controller.
 */
package com.obbebex.tessy.coverageviewer.chartlayout;

import com.obbebex.tessy.coverageviewer.chartlayout.symbols.ConditionalReturnSymbol;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.TerminalSymbol;
import com.obbebex.tessy.coverageviewer.controller.MasterController;
import com.obbebex.tessy.coverageviewer.listeners.ClickEvent;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;
import com.obbebex.tessy.coverageviewer.model.chart.ReturnModel;
import com.obbebex.tessy.coverageviewer.model.code.ConditionSourceCodeDataModel;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;

import org.eclipse.swt.graphics.GC;

public class ReturnBlock extends FlowBlock {
	
	private TerminalSymbol returnSymbol;
	private JunctionReference incomingJunction;
	private JunctionReference outgoingJunction;
	
	public ReturnBlock(ReturnModel model) {
		super(model);
	}
	
	@Override
	public ReturnModel getModel()
	{
		return (ReturnModel) super.getModel();
	}
	 
	@Override
	public JunctionReference getIncomingJunctionReference() {
		return incomingJunction;
	}

	@Override
	public JunctionReference getOutgoingJunctionReference() {
		return outgoingJunction;
	}

	@Override
	public void createBlocksFromModel(LayoutHints hints) {
		ReturnModel model = getModel();
		if (model.getSourceCodeModel() instanceof ConditionSourceCodeDataModel)
		{
			returnSymbol = new ConditionalReturnSymbol();
			returnSymbol.setCovered(((ConditionSourceCodeDataModel)model.getSourceCodeModel()).isCovered());
		}
		else
			returnSymbol = new TerminalSymbol(model.isEndPoint());
		
		if (model.getSubFlowID() != null) {
			returnSymbol.setSubFlowable(true);
			// When a sub-flow ID is present, this overrides the condition coverage set above.
			returnSymbol.setCovered(model.getSubFlowCovered());
		}
		symbol = returnSymbol;
		incomingJunction = returnSymbol.getTopJunction().createParentContextReference();
		outgoingJunction = returnSymbol.getBottomJunction().createParentContextReference();
		addElement(returnSymbol);
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
		Dimension size = returnSymbol.getBounds();
		// The ellipse starts at the origin because layoutCompositeElement always places the symbol
		// at 0,0.
		Ellipse2D subFlowIndicator = new Ellipse2D.Double(0,0,size.width, size.height);
		if (subFlowIndicator.contains(e.getPoint())) {
			if (e.getButton() == MouseEvent.BUTTON3)
				checkAndOpenSubFlow();
			else  {
				notifyClickListeners(new ClickEvent(this, e.getClickCount(), e.getX(),e.getY()));
				returnSymbol.setSelected(true);
			}
		}
	}

	@Override
	public void layoutCompositeElement() {
		returnSymbol.setPosition(0,0);
	}

	@Override
	public void dispose() {
		// Only drops the reference to the symbol. Nothing is disposed.
		if (returnSymbol != null) {
			returnSymbol = null;
		}
	}
	

	@Override
	protected  void renderElement(GC gc) {
		String subFlowID = getModel().getSubFlowID();
		if (subFlowID != null)
		{
			// Applies only in C1 mode without C2. Both flags stay true when the sub-flow has no
			// connections.
			if (SysWrap.getC1Mode() &&  !SysWrap.getC2Mode()) {
				
				boolean covered = true;
				boolean isCovered = true;
				MasterController inst = MasterController.getInstance(subFlowID);
				
				// Each loop ends at the first connection whose branch reach is not initialised or
				// that is not covered. Connections after the first uncovered one are never checked
				// for initialisation.
				for (Connection connection : inst.getConnectionManager().getConnections()) {
					if (!connection.getBranchReachInited()) {
						isCovered = false;
						break;
					}
					if (!connection.isCovered()) {
						covered = false;
						break;
					}
				}
				returnSymbol.setCovered(covered);
				returnSymbol.setShowC1(isCovered);
			}
		}
		super.renderElement(gc);
	}
}
