/*
 * Acts as the root block of a flow chart: a sequence block over a ProgramFlow that repaints
 * through the panel it is attached to. A mouse click clears the selection state held by the
 * MasterController registered for the flow's function ID before the superclass handles the event.
 * collectDecisions walks the whole element tree to gather decision symbols, and the reported width
 * is widened beyond that of the laid-out sequence.
 */
package com.obbebex.tessy.coverageviewer.chartlayout;

import com.obbebex.tessy.coverageviewer.chartlayout.symbols.ConditionalReturnSymbol;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.ConditionalStatementSymbol;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.StatementSymbol;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.TerminalSymbol;
import com.obbebex.tessy.coverageviewer.controller.MasterController;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;
import com.obbebex.tessy.coverageviewer.model.chart.ProgramFlow;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.GC;

public class FlowChart extends SequenceBlock {

	private FlowChartPanel panel;
	
	public FlowChart(ProgramFlow model) {
		super(model);
	}
	
	@Override
	public ProgramFlow getModel() {
		return (ProgramFlow) super.getModel();
	}
	
	public void attachToPanel(FlowChartPanel panel) {
		this.panel = panel;
	}
	
	public void detachFromPanel() {
		panel = null;
	}
	
	/**
	 * Lays out again only when the tree is marked dirty, then redraws. The panel is dereferenced
	 * directly, so attachToPanel must have been called first and not undone by detachFromPanel.
	 */
	@Override
	protected void requestRepaint() {
		if (isDirty()) layout();
		panel.redraw();
	}

	@Override
	public void layout() {
		super.layout();
	}

	@Override
	public void render(GC gc) {
		super.render(gc);
	}
	
	@Override
	public void handleMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_CLICKED) { 
			// If no controller is registered for the function ID, the managers are skipped, but
			// local selections are still removed and the event still reaches the superclass.
			MasterController mc = MasterController.getInstance(getModel().getFunctionID()); // a click clears the selections
			if(mc != null) {
				mc.getDecisionSelectionManager().setActualSelected(null);
				mc.getConnectionSelectionManager().setActualSelected(null);
			}
			removeSelections();
			requestRepaint();
		}
		super.handleMouseEvent(e);
	}
	
	public TerminalSymbol getStartSymbol(){
		return initialSymbol;
	}
	
	/**
	 * Removes the selection of all symbol elements
	 */
	@Override
	public void removeSelections() {
		SysWrap.setSelectionMode(false);
		MasterController mc = MasterController.getInstance(getModel().getFunctionID());
		if(mc != null) mc.getConnectionManager().removeSelections();
		super.removeSelections();
	}
	
	/**
	 * Method collects all decision elements in own and nested composite elements of this chart
	 * @return List of STMT symbols and Blocks 
	 */
	public List<ChartElement> collectDecisions(){
		ArrayList<ChartElement> decisions = new ArrayList<ChartElement>();
		traverseForDecisions(getElements(), decisions);
		return decisions;
	}
	
	/**
	 * For conditional and loop blocks this adds their decision symbols rather than the blocks.
	 * Statement symbols are added only when subflowable and not yet covered. Recursion into every
	 * composite happens even after an add, so a LoopBlock holding a ConditionalBlock yields the
	 * loop's decision first and then the conditional's.
	 */
	private void traverseForDecisions( List<ChartElement> cels, List<ChartElement> decisions){
		for (ChartElement ce : cels) {
			if(ce instanceof ConditionalBlock) decisions.add(((ConditionalBlock)ce).getDecisionSymbol());
			else if(ce instanceof LoopBlock) decisions.add(((LoopBlock)ce).getDecisionSymbol());
			else if(ce instanceof ConditionalStatementSymbol || ce instanceof ConditionalReturnSymbol) decisions.add(ce);
			else if(ce instanceof StatementSymbol && ((StatementSymbol)ce).isSubflowable() && !((StatementSymbol)ce).isCovered()) decisions.add(ce);
			// checking is possible only for the CompositeChartElements
			if(ce instanceof CompositeChartElement)	traverseForDecisions((((CompositeChartElement)ce).getElements()), decisions);
		}
	}
	
	@Override
	public Dimension getBounds() {
		Dimension dim = super.getBounds();
		// Copies the superclass dimension before adding 120 to the width, so the object it
		// returned is left unchanged; a sequence 300 wide reports 420.
		dim = new Dimension(dim);
		dim.width += 120;
		return dim;
	}
}
