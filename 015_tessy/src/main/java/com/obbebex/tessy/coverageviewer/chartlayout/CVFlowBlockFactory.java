/*
 * Extends the default flow-chart factory so that chart clicks and symbol selections drive the
 * coverage side views. Each create method lets the superclass build the element, then attaches a
 * listener. Chart clicks and selections of statement, goto, label or case symbols go to
 * updateCodeView, which highlights source text. Conditional, loop and switch symbols, and
 * statements or returns whose source model is a condition, go to updateViewersForCondition, which
 * also fills the MC/DC table, the MCC view and their coverage labels. Any other selection change
 * clears those views, and source highlighting is skipped while the selected function is inline.
 */
package com.obbebex.tessy.coverageviewer.chartlayout;

import com.obbebex.tessy.coverageviewer.chartlayout.symbols.DecisionSymbol;
import com.obbebex.tessy.coverageviewer.controller.CodeViewController;
import com.obbebex.tessy.coverageviewer.controller.FunctionViewController;
import com.obbebex.tessy.coverageviewer.controller.MCCViewController;
import com.obbebex.tessy.coverageviewer.controller.MCDCCoverageTableController;
import com.obbebex.tessy.coverageviewer.controller.MasterController;
import com.obbebex.tessy.coverageviewer.listeners.ClickEvent;
import com.obbebex.tessy.coverageviewer.listeners.ClickListener;
import com.obbebex.tessy.coverageviewer.listeners.SelectionChangedEvent;
import com.obbebex.tessy.coverageviewer.listeners.SelectionChangedEvent.SelectionType;
import com.obbebex.tessy.coverageviewer.listeners.SelectionListener;
import com.obbebex.tessy.coverageviewer.misc.CoverageDataBuilder;
import com.obbebex.tessy.coverageviewer.model.chart.CaseModel;
import com.obbebex.tessy.coverageviewer.model.chart.ConditionalModel;
import com.obbebex.tessy.coverageviewer.model.chart.GotoModel;
import com.obbebex.tessy.coverageviewer.model.chart.LabelModel;
import com.obbebex.tessy.coverageviewer.model.chart.LoopModel;
import com.obbebex.tessy.coverageviewer.model.chart.ProgramFlow;
import com.obbebex.tessy.coverageviewer.model.chart.ReturnModel;
import com.obbebex.tessy.coverageviewer.model.chart.StatementModel;
import com.obbebex.tessy.coverageviewer.model.chart.SwitchModel;
import com.obbebex.tessy.coverageviewer.model.code.ConditionSourceCodeDataModel;
import com.obbebex.tessy.coverageviewer.model.code.SourceCodeDataModel;
import com.obbebex.tessy.coverageviewer.model.code.SwitchCodeDataModel;

import java.util.List;

/**
 * The layout itself comes unchanged from DefaultFlowBlockFactory; everything added here lives in
 * listeners attached after the superclass has built each element.
 */
public class CVFlowBlockFactory extends DefaultFlowBlockFactory 
{
    /** 
     * {@inheritDoc}
     */
    @Override
    public FlowChart createFlowChart(final ProgramFlow programFlow)
    {
        final FlowChart flowChart;
        flowChart = super.createFlowChart(programFlow);
        
        // A click anywhere on the finished chart is routed to updateCodeView; when the event
        // source is the FlowChart itself, that method selects the lines of the whole function.
        flowChart.addClickListener(new ClickListener() 
        {
            @Override
            public void handleClickEvent(final ClickEvent clickEvent) 
            {
                CVFlowBlockFactory.this.updateCodeView(clickEvent);
            }
        });
        
        return flowChart;
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public StatementBlock createStatementBlock(final StatementModel model, final LayoutHints layoutHints)
    {
        final StatementBlock statementBlock = super.createStatementBlock(model, layoutHints);
        // The symbol event is turned into a ClickEvent whose source is the symbol's parent
        // element. Every handler casts that source to FlowBlock to reach its model, so the
        // selected symbol must sit directly inside its block.
        statementBlock.addSymbolSelectionListener(new SelectionListener()
        {
            @Override
            public void selectionChanged(final SelectionChangedEvent event) 
            {
                if (event.type == SelectionType.SELECTED) 
                {
                    // A statement whose source model is a ConditionSourceCodeDataModel opens the
                    // condition views. The check is required because updateViewersForCondition
                    // casts the source model to that type.
                    if ( model.getSourceCodeModel() instanceof ConditionSourceCodeDataModel )
                    {
                        CVFlowBlockFactory.this.updateViewersForCondition(new ClickEvent(event.getElement().getParentElement(), 0, 0, 0));
                    }
                    else
                    {
                        CVFlowBlockFactory.this.updateCodeView(new ClickEvent(event.getElement().getParentElement(), 0, 0, 0));
                    }
                }
                else
                {
                    // Every event type other than SELECTED empties the MC/DC and MCC views and
                    // resets the code view selection.
                    CVFlowBlockFactory.this.removeCoverageDataFromViews();
                }
            }
        });
        return statementBlock;
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public GotoBlock createGotoBlock(final GotoModel model, final LayoutHints layoutHints)
    {
        final GotoBlock gotoBlock = super.createGotoBlock(model, layoutHints);
        // Goto, label and case symbols in this factory only ever highlight source; they never open
        // the condition views.
        gotoBlock.addSymbolSelectionListener(new SelectionListener()
        {
            @Override
            public void selectionChanged(final SelectionChangedEvent event) 
            {
                if (event.type == SelectionType.SELECTED) 
                {
                    CVFlowBlockFactory.this.updateCodeView(new ClickEvent(event.getElement().getParentElement(), 0, 0, 0));
                }
                else
                {
                    CVFlowBlockFactory.this.removeCoverageDataFromViews();
                }
            }
        });
        return gotoBlock;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public LabelBlock createLabelBlock(final LabelModel model, final LayoutHints layoutHints)
    {
        final LabelBlock labelBlock = super.createLabelBlock(model, layoutHints);
        labelBlock.addSymbolSelectionListener(new SelectionListener()
        {
            @Override
            public void selectionChanged(final SelectionChangedEvent event) 
            {
                if (event.type == SelectionType.SELECTED) 
                {
                    CVFlowBlockFactory.this.updateCodeView(new ClickEvent(event.getElement().getParentElement(), 0, 0, 0));
                }
                else
                {
                    CVFlowBlockFactory.this.removeCoverageDataFromViews();
                }
            }
        });
        return labelBlock;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public CaseBlock createCaseBlock(final CaseModel model, final LayoutHints layoutHints)
    {
        final CaseBlock caseBlock = super.createCaseBlock(model, layoutHints);
        // The case block's own mouse handling selects the case symbol, and that selection arrives
        // here like any other symbol selection.
        caseBlock.addSymbolSelectionListener(new SelectionListener()
        {
            @Override
            public void selectionChanged(final SelectionChangedEvent event) 
            {
                if (event.type == SelectionType.SELECTED) 
                {
                    CVFlowBlockFactory.this.updateCodeView(new ClickEvent(event.getElement().getParentElement(), 0, 0, 0));
                }
                else
                {
                    CVFlowBlockFactory.this.removeCoverageDataFromViews();
                }
            }
        });
        return caseBlock;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public ReturnBlock createReturnBlock(final ReturnModel model, final LayoutHints layoutHints)
    {
        final ReturnBlock returnBlock = super.createReturnBlock(model, layoutHints);
        returnBlock.addSymbolSelectionListener(new SelectionListener()
        {
            @Override
            public void selectionChanged(final SelectionChangedEvent event) 
            {
                if (event.type == SelectionType.SELECTED) 
                {
                    // Uses the same split as statements: a return that holds a condition model
                    // opens the condition views, any other return only highlights source.
                    if ( model.getSourceCodeModel() instanceof ConditionSourceCodeDataModel )
                    {
                        CVFlowBlockFactory.this.updateViewersForCondition(new ClickEvent(event.getElement().getParentElement(), 0, 0, 0));
                    }
                    else
                    {
                        CVFlowBlockFactory.this.updateCodeView(new ClickEvent(event.getElement().getParentElement(), 0, 0, 0));
                    }
                }
                else
                {
                    CVFlowBlockFactory.this.removeCoverageDataFromViews();
                }
            }
        });
        return returnBlock;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public ConditionalBlock createConditionalBlock(final ConditionalModel model, final LayoutHints layoutHints)
    {
        final ConditionalBlock conditionalBlock = super.createConditionalBlock(model, layoutHints);
        // Conditional blocks always take the condition path, so their source model must be a
        // ConditionSourceCodeDataModel.
        conditionalBlock.addSymbolSelectionListener(new SelectionListener()
        {
            @Override
            public void selectionChanged(final SelectionChangedEvent event) 
            {
                if (event.type == SelectionType.SELECTED) 
                {
                    CVFlowBlockFactory.this.updateViewersForCondition(new ClickEvent(event.getElement().getParentElement(), 0, 0, 0));
                }
                else
                {
                    CVFlowBlockFactory.this.removeCoverageDataFromViews();
                }
            }
        });
        return conditionalBlock;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public LoopBlock createLoopBlock(final LoopModel model, final LayoutHints layoutHints)
    {
        final LoopBlock loopBlock = super.createLoopBlock(model, layoutHints);
        // Loop selections also make the loop's decision symbol the selected decision of its
        // function, inside updateViewersForCondition.
        loopBlock.addSymbolSelectionListener(new SelectionListener()
        {
            @Override
            public void selectionChanged(final SelectionChangedEvent event) 
            {
                if (event.type == SelectionType.SELECTED) 
                {
                    CVFlowBlockFactory.this.updateViewersForCondition(new ClickEvent(event.getElement().getParentElement(), 0, 0, 0));
                }
                else
                {
                    CVFlowBlockFactory.this.removeCoverageDataFromViews();
                }
            }
        });
        return loopBlock;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public SwitchBlock createSwitchBlock(final SwitchModel model, final LayoutHints layoutHints)
    {
        final SwitchBlock switchBlock = super.createSwitchBlock(model, layoutHints);
        // Switch selections take the condition path too, so the switch block's source model must
        // pass the ConditionSourceCodeDataModel cast.
        switchBlock.addSymbolSelectionListener(new SelectionListener()
        {
            @Override
            public void selectionChanged(final SelectionChangedEvent event) 
            {
                if (event.type == SelectionType.SELECTED) 
                {
                    CVFlowBlockFactory.this.updateViewersForCondition(new ClickEvent(event.getElement().getParentElement(), 0, 0, 0));
                }
                else
                {
                    CVFlowBlockFactory.this.removeCoverageDataFromViews();
                }
            }
        });
        return switchBlock;
    }

    /**
     * Resets the coverage side views. Both coverage views are cleared and their labels set to
     * null, then the code view selection collapses to (0, 0). Any exception from the controllers
     * is printed and swallowed, so a failure part way leaves the remaining steps undone without
     * reaching the selection listener.
     */
    private void removeCoverageDataFromViews() 
    {
        try
        {
            MCDCCoverageTableController mcdcCTC = MCDCCoverageTableController.getInstance();
            mcdcCTC.clear();
            mcdcCTC.setCoverageLabelText(null);

            MCCViewController mccVC = MCCViewController.getInstance();
            mccVC.clear();
            mccVC.setCoverageLabelText(null);

            CodeViewController.getInstance().updateSelection(0, 0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing while the selected function is inline. Otherwise a FlowChart source selects the
     * whole function, a block with a source model selects from its start to its end position, and
     * a block without one selects only the function's last line.
     */
    protected void updateCodeView(final ClickEvent clickEvent)
    {
        if (!checkInline())
        {
            if(clickEvent.getSource() instanceof FlowChart)
            {
                selectFunction(clickEvent);
            }
            else
            {
                // For any source other than the chart, the source must be a FlowBlock; its model's
                // source code model supplies the range to highlight.
                final SourceCodeDataModel codeModel = ((FlowBlock)clickEvent.getSource()).getModel().getSourceCodeModel();
                if (codeModel != null)
                {
                    CodeViewController.getInstance().updateSelection(codeModel.getStartPosition(), codeModel.getEndPosition()); 
                }
                else
                {
                    selectFuntionEnd(clickEvent);
                }
            }
        }
    }


    private void selectFunction(final ClickEvent clickEvent) 
    {
        final MasterController masterController = MasterController.getInstance(((FlowBlock)clickEvent.getSource()).getModel().getFunctionID());
        final int startLine = masterController.getFunctionStartLine();
        final int endLine = masterController.getFunctionEndLine();
        CodeViewController.getInstance().updateSelection(startLine, 0, endLine + 1, 0); 
    }

    private void selectFuntionEnd(final ClickEvent clickEvent) 
    {
        final MasterController masterController = MasterController.getInstance(((FlowBlock)clickEvent.getSource()).getModel().getFunctionID());
        final int endLine = masterController.getFunctionEndLine();
        CodeViewController.getInstance().updateSelection(endLine, 0, endLine + 1, 0);
    }

    /**
     * Highlights the switch's source range unless the function is inline; the source model must be
     * a SwitchCodeDataModel or the cast throws.
     */
    protected void updateViewersForSwitch(final ClickEvent clickEvent)
    {
        if (!checkInline())
        {
            final SwitchCodeDataModel codeModel = ((SwitchCodeDataModel)((FlowBlock)clickEvent.getSource()).getModel().getSourceCodeModel());
            CodeViewController.getInstance().updateSelection(codeModel.getStartPosition(), codeModel.getEndPosition());
        }
    }

    
    /**
     * The block's list of source code models rebuilds both the MC/DC table and the MCC view even
     * for inline functions; only the code view highlight depends on checkInline. Loop and
     * conditional blocks then mark their decision symbol as selected and supply the condition ID,
     * and finally both coverage labels are set from CoverageDataBuilder for that ID.
     */
    protected void updateViewersForCondition(final ClickEvent clickEvent)
    {   
        // Precondition: the source is a FlowBlock whose source code model is a
        // ConditionSourceCodeDataModel, otherwise this cast throws ClassCastException.
        final ConditionSourceCodeDataModel codeModel = ((ConditionSourceCodeDataModel)((FlowBlock)clickEvent.getSource()).getModel().getSourceCodeModel());
        final List<? extends SourceCodeDataModel> conditionSourceCodeModelList = ((FlowBlock)clickEvent.getSource()).getModel().getSourceCodeModelList();
        
        final MCDCCoverageTableController mcdcCoverageTableController = MCDCCoverageTableController.getInstance( );
        mcdcCoverageTableController.createViewerComponents(conditionSourceCodeModelList);
        
        final MCCViewController mccViewController = MCCViewController.getInstance();
        mccViewController.createViewerComponents(conditionSourceCodeModelList);
        
        if (!checkInline())
        {
            CodeViewController.getInstance().updateSelection(codeModel.getStartPosition(), codeModel.getEndPosition());
        }
        
        final String functionId;
        // Stays -1 unless the source is a LoopBlock or a ConditionalBlock.
        int conditionId = -1;
        if (clickEvent.getSource() != null)
        {
            functionId = ((FlowBlock)clickEvent.getSource()).getModel().getFunctionID();

            if (clickEvent.getSource() instanceof LoopBlock)
            {
                DecisionSymbol decision = ((LoopBlock)clickEvent.getSource()).getDecisionSymbol();
                conditionId = ((LoopBlock)clickEvent.getSource()).getConditionID();
                
                // The decision symbol becomes the selected decision in the
                // DecisionSelectionManager of the function named by the block's model.
                MasterController.getInstance(functionId).getDecisionSelectionManager().setActualSelected(decision);
            }
            else if (clickEvent.getSource() instanceof ConditionalBlock)
            {
                DecisionSymbol decision = ((ConditionalBlock)clickEvent.getSource()).getDecisionSymbol();
                conditionId = ((ConditionalBlock)clickEvent.getSource()).getConditionID();
                
                MasterController.getInstance(functionId).getDecisionSelectionManager().setActualSelected(decision);
            }  
        }

        // Both labels are refreshed on every call, with -1 passed as the condition ID when neither
        // a LoopBlock nor a ConditionalBlock supplied one.
        final CoverageDataBuilder codeCoverageDM = CoverageDataBuilder.getInstance();
        mcdcCoverageTableController.setCoverageLabelText(codeCoverageDM.getMCDCCoverageInPercent(conditionId));        
        mccViewController.setCoverageLabelText(codeCoverageDM.getMCCCoverageInPercent(conditionId));
    }
    
    /**
     * Returns true only when a MasterController exists for the function selected in the function
     * view and reports it inline. A missing controller counts as not inline, so the code view
     * still gets updated.
     */
    private boolean checkInline()
    {
        final FunctionViewController functionViewController = FunctionViewController.getInstance();
        final String functionId = functionViewController.getSelectedFunction();
        final MasterController masterController = MasterController.getInstance(functionId);
        if (masterController != null)
        {
            if (masterController.isInline())
            {  
                return true;
            }
        }

        return false;
    }
}
