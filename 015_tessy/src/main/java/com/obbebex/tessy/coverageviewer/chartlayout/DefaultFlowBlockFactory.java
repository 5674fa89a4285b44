/*
 * Builds each kind of flow-chart block from its matching program model. Every method follows the
 * same two steps: it constructs the block around the model, then calls createBlocksFromModel with
 * the layout hints before returning it. Callers therefore always receive a block that has already
 * built its content from the model.
 */
package com.obbebex.tessy.coverageviewer.chartlayout;

import com.obbebex.tessy.coverageviewer.model.chart.CaseModel;
import com.obbebex.tessy.coverageviewer.model.chart.ConditionalModel;
import com.obbebex.tessy.coverageviewer.model.chart.GotoModel;
import com.obbebex.tessy.coverageviewer.model.chart.LabelModel;
import com.obbebex.tessy.coverageviewer.model.chart.LoopModel;
import com.obbebex.tessy.coverageviewer.model.chart.ProgramFlow;
import com.obbebex.tessy.coverageviewer.model.chart.ReturnModel;
import com.obbebex.tessy.coverageviewer.model.chart.SequenceModel;
import com.obbebex.tessy.coverageviewer.model.chart.StatementModel;
import com.obbebex.tessy.coverageviewer.model.chart.SwitchModel;

public class DefaultFlowBlockFactory extends FlowBlockFactory {

	/**
	 * Protected, so only subclasses or code in this package can create this factory.
	 */
	protected DefaultFlowBlockFactory() {
		
	}

	@Override
	public FlowChart createFlowChart(ProgramFlow program) {
		// Root of the chart: createFlowChart has no hints parameter, so null is passed to
		// createBlocksFromModel here.
		FlowChart b = new FlowChart(program);
		b.createBlocksFromModel(null);
		return b;
	}
	
	@Override
	public StatementBlock createStatementBlock(StatementModel program, LayoutHints hints) {
		StatementBlock b = new StatementBlock(program);
		// Must run before the block is returned. Skipping it would hand callers a block whose
		// content has not yet been built from the model.
		b.createBlocksFromModel(hints);
		return b;
	}

	@Override
	public GotoBlock createGotoBlock(GotoModel program, LayoutHints hints) {
		GotoBlock b = new GotoBlock(program);
		// The hints are passed through unchanged; this factory never inspects or alters them.
		b.createBlocksFromModel(hints);
		return b;
	}

	@Override
	public LabelBlock createLabelBlock(LabelModel program, LayoutHints hints) {
		LabelBlock b = new LabelBlock(program);
		b.createBlocksFromModel(hints);
		return b;
	}
	
	@Override
	public CaseBlock createCaseBlock(CaseModel program, LayoutHints hints) {
		CaseBlock b = new CaseBlock(program);
		b.createBlocksFromModel(hints);
		return b;
	}
	
	@Override
	public ReturnBlock createReturnBlock(ReturnModel program, LayoutHints hints) {
		ReturnBlock b = new ReturnBlock(program);
		b.createBlocksFromModel(hints);
		return b;
	}

	@Override
	public SequenceBlock createSequenceBlock(SequenceModel program, LayoutHints hints) {
		SequenceBlock b = new SequenceBlock(program);
		b.createBlocksFromModel(hints);
		return b;
	}

	

	@Override
	public ConditionalBlock createConditionalBlock(ConditionalModel program, LayoutHints hints) {
		ConditionalBlock b = new ConditionalBlock(program);
		b.createBlocksFromModel(hints);
		return b;
	}

	@Override
	public LoopBlock createLoopBlock(LoopModel program, LayoutHints hints) {
		LoopBlock b = new LoopBlock(program);
		b.createBlocksFromModel(hints);
		return b;
	}

	@Override
	public SwitchBlock createSwitchBlock(SwitchModel program, LayoutHints hints) {
		// Same pattern for switch statements: the model is wrapped first, then its blocks are
		// built with the given hints.
		SwitchBlock b = new SwitchBlock(program);
		b.createBlocksFromModel(hints);
		return b;
	}
}
