/*
 * Builds the layout block for a single statement from a StatementModel. It picks a conditional
 * symbol when the source code model is a ConditionSourceCodeDataModel, and a labelled statement
 * symbol otherwise. The symbol's top and bottom junctions become the block's incoming and outgoing
 * references, and the symbol is placed at the block origin. Clicks either open a sub flow or
 * select the symbol. In C1-only mode, rendering recomputes the symbol's coverage from the
 * connections of the linked sub flow.
 */
package com.obbebex.tessy.coverageviewer.chartlayout;

import com.obbebex.tessy.coverageviewer.chartlayout.symbols.ConditionalStatementSymbol;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.DummyCaseSymbol;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.StatementSymbol;
import com.obbebex.tessy.coverageviewer.controller.MasterController;
import com.obbebex.tessy.coverageviewer.listeners.ClickEvent;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;
import com.obbebex.tessy.coverageviewer.model.chart.StatementModel;
import com.obbebex.tessy.coverageviewer.model.code.ConditionSourceCodeDataModel;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import org.eclipse.swt.graphics.GC;

/**
 * This FlowBlock represents a Statement
 * 
 */
public class StatementBlock extends FlowBlock {

    private StatementSymbol    statementSymbol  = null;

    private JunctionReference  incomingJunction = null;

    private JunctionReference  outgoingJunction = null;

    public StatementBlock(StatementModel model) {
        super(model);
    }

    public StatementModel getModel() {
        return (StatementModel) super.getModel();
    }

    public void createBlocksFromModel(LayoutHints hints) {

        clearElements();
        final StatementModel thisModel = getModel();
        // The conditional symbol takes its covered flag from the condition model; a sub flow
        // setting below overrides it.
        if (thisModel.getSourceCodeModel() instanceof ConditionSourceCodeDataModel) {
            statementSymbol = new ConditionalStatementSymbol();
            statementSymbol
                    .setCovered(((ConditionSourceCodeDataModel) thisModel
                            .getSourceCodeModel()).isCovered());
        } else {
            statementSymbol = new StatementSymbol(thisModel.getLabelString(),
                    thisModel.isCall());
        }
        if (thisModel.getSubFlowID() != null) {
            statementSymbol.setSubFlowable(true);
            statementSymbol.setCovered(thisModel.getSubFlowCovered());
        }

        // The inherited symbol keeps this first symbol. When the label is null, the element, the
        // junctions and the layout use the DummyCaseSymbol instead.
        this.symbol = statementSymbol;
        if (thisModel.getLabelString() == null) {
            statementSymbol = new DummyCaseSymbol();
        }
        // The junctions are taken after the possible swap, so they belong to the symbol that is
        // actually added as the element.
        incomingJunction = statementSymbol.getTopJunction()
                .createParentContextReference();
        outgoingJunction = statementSymbol.getBottomJunction()
                .createParentContextReference();

        addElement(statementSymbol);

    }

    /**
     * Simply sets the absolute position of the statementSymbol (top left corner
     * of the surrounding Rectangle) to (0,0).
     */
    protected void layoutCompositeElement() {
        statementSymbol.setPosition(0, 0);
    }

    public JunctionReference getIncomingJunctionReference() {
        return incomingJunction;
    }

    public JunctionReference getOutgoingJunctionReference() {
        return outgoingJunction;
    }

    public void mouseClicked(MouseEvent e) {
        Rectangle r = new Rectangle(statementSymbol.getBounds());
        // Only clicks inside the symbol's bounds count; superclass click handling is not called
        // here.
        if (r.contains(e.getPoint())) {
            // A right click (BUTTON3) opens the sub flow and neither notifies listeners nor
            // selects the symbol.
            if (e.getButton() == MouseEvent.BUTTON3) {
                checkAndOpenSubFlow();
            } else {
                ClickEvent ce = new ClickEvent(this, e.getClickCount(), e
                        .getX(), e.getY());
                notifyClickListeners(ce);
                statementSymbol.setSelected(true);
            }
        }
    }

    @Override
    public void dispose() {
        if (statementSymbol != null) {
            statementSymbol.dispose();
        }
    }

    @Override
    protected void renderElement(GC gc) {
        final String subflowID = getModel().getSubFlowID();
        // Runs only for statements with a sub flow while C1 mode is on and C2 mode is off.
        if (subflowID != null && SysWrap.getC1Mode() && !SysWrap.getC2Mode()) {
            boolean covered = true;
            boolean reached = true;

            // The loop stops at the first connection that has not initialised its branch reach,
            // clearing reached, or at the first uncovered one, clearing covered. For example, a
            // reached-and-covered connection followed by an uncovered one gives covered false and
            // reached true. An empty list leaves both true.
            for (Connection c : MasterController.getInstance(subflowID)
                    .getConnectionManager().getConnections()) {

                final boolean reachInited = c.getBranchReachInited();
                if (!reachInited) {
                    reached = false;
                    break;
                }
                if (!c.isCovered()) {
                    covered = false;
                    break;
                }

            }
            statementSymbol.setCovered(covered);
            statementSymbol.setShowC1(reached);
        }
        super.renderElement(gc);
    }

}
