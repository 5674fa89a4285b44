/*
 * Builds chart blocks from flow models through one shared factory. getInstance hands out a
 * CVFlowBlockFactory, and createFlowBlock picks the abstract create method that matches the
 * model's runtime type, leaving the actual construction of each block to that subclass.
 */
package com.obbebex.tessy.coverageviewer.chartlayout;

import com.obbebex.tessy.coverageviewer.model.chart.CaseModel;
import com.obbebex.tessy.coverageviewer.model.chart.ConditionalModel;
import com.obbebex.tessy.coverageviewer.model.chart.FlowModel;
import com.obbebex.tessy.coverageviewer.model.chart.GotoModel;
import com.obbebex.tessy.coverageviewer.model.chart.LabelModel;
import com.obbebex.tessy.coverageviewer.model.chart.LoopModel;
import com.obbebex.tessy.coverageviewer.model.chart.ProgramFlow;
import com.obbebex.tessy.coverageviewer.model.chart.ReturnModel;
import com.obbebex.tessy.coverageviewer.model.chart.SequenceModel;
import com.obbebex.tessy.coverageviewer.model.chart.StatementModel;
import com.obbebex.tessy.coverageviewer.model.chart.SwitchModel;

public abstract class FlowBlockFactory {
	
	private static FlowBlockFactory instance;
	
	protected FlowBlockFactory() {
	}
	
	/**
	 * Creates the CVFlowBlockFactory on the first call and returns that same object on every later
	 * call.
	 */
	public static FlowBlockFactory getInstance() {
		if (instance == null)
			instance = new CVFlowBlockFactory();
		return instance;
	}
	
	/**
	 * Tests the model against each model type in turn and calls the first matching create method,
	 * so the order of the tests decides which method handles a model that is an instance of more
	 * than one listed type. A null model, or a type not listed, matches no test and yields null,
	 * so callers must handle a null block.
	 */
	public FlowBlock createFlowBlock(FlowModel model, LayoutHints hints) {
		FlowBlock block = null;
		
		if (model instanceof StatementModel)
			block = createStatementBlock((StatementModel)model, hints);
		else if (model instanceof GotoModel)
			block = createGotoBlock((GotoModel)model, hints);
		else if (model instanceof CaseModel) 
			block = createCaseBlock((CaseModel)model, hints);
		else if (model instanceof LabelModel) 
			block = createLabelBlock((LabelModel)model, hints);
		else if (model instanceof ReturnModel)
			block = createReturnBlock((ReturnModel)model, hints);
		else if (model instanceof SequenceModel)
			block = createSequenceBlock((SequenceModel)model, hints);
		else if (model instanceof ConditionalModel)
			block = createConditionalBlock((ConditionalModel)model, hints);
		else if (model instanceof LoopModel) 
			block = createLoopBlock((LoopModel)model, hints);
		else if (model instanceof SwitchModel)
			block = createSwitchBlock((SwitchModel)model, hints);
		
		return block;
	}
	
	/**
	 * createFlowBlock never calls this method, so the root FlowChart is only obtained by passing a
	 * ProgramFlow here directly.
	 */
	public abstract FlowChart createFlowChart(ProgramFlow model);
	
	public abstract FlowBlock createSequenceBlock(SequenceModel model, LayoutHints hints);
	
	public abstract GotoBlock createGotoBlock(GotoModel model, LayoutHints hints);
	
	public abstract LabelBlock createLabelBlock(LabelModel model, LayoutHints hints);
	
	public abstract FlowBlock createReturnBlock(ReturnModel model, LayoutHints hints);
	
	public abstract CaseBlock createCaseBlock(CaseModel model, LayoutHints hints);
	
	public abstract FlowBlock createConditionalBlock(ConditionalModel model, LayoutHints hints);
	
	public abstract LoopBlock createLoopBlock(LoopModel model, LayoutHints hints);
	
	public abstract FlowBlock createStatementBlock(StatementModel model, LayoutHints hints);
	
	public abstract SwitchBlock createSwitchBlock(SwitchModel model, LayoutHints hints);
	
}
