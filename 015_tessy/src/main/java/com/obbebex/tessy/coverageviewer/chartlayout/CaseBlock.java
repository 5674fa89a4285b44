/*
 * Lays out a case label as a case symbol with a connector symbol to its right, joined by a CASE
 * connection that carries the case's condition and case IDs. createBlocksFromModel builds both
 * symbols and must run before layoutCompositeElement, which reads their sizes. Clicking the case
 * symbol selects it and forwards its outgoing connection to the current function's
 * ConnectionManager.
 */
package com.obbebex.tessy.coverageviewer.chartlayout;

import com.obbebex.tessy.coverageviewer.chartlayout.symbols.CaseSymbol;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.ConnectorSymbol;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.SymbolJunction;
import com.obbebex.tessy.coverageviewer.controller.FunctionViewController;
import com.obbebex.tessy.coverageviewer.controller.MasterController;
import com.obbebex.tessy.coverageviewer.managers.ConnectionManager;
import com.obbebex.tessy.coverageviewer.model.chart.CaseModel;
import com.obbebex.tessy.coverageviewer.model.code.CaseCodeModel;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

public class CaseBlock extends LabelBlock 
{
    private CaseSymbol    caseSymbol;
    private ConnectorSymbol connectorSymbol;

    public CaseBlock(final CaseModel model) 
    {
        super(model);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createBlocksFromModel(final LayoutHints layoutHints) 
    {
        this.caseSymbol = new CaseSymbol();

        this.connectorSymbol = new ConnectorSymbol();
        
        // Flow into and out of the block runs through the connector's top and bottom junctions;
        // the case symbol is linked only by the connection added in layout.
        this.incomingJunction = this.connectorSymbol.getTopJunction().createParentContextReference();      
        
        connectorSymbol.getTopJunction().createParentContextReference();
        this.outgoingJunction = this.connectorSymbol.getBottomJunction().createParentContextReference();

        this.addElement(this.caseSymbol);
        this.addElement(this.connectorSymbol);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void layoutCompositeElement() 
    {
        final Dimension startSize = this.caseSymbol.getBounds();
        final Dimension connectorSize = this.connectorSymbol.getBounds();
        
        // Width adds case width, spacing, connector width and half the spacing (integer division).
        // With a 40x20 case, a 10x10 connector and spacing 16, the width is 40 + 16 + 10 + 8 = 74.
        final int parallelSize = startSize.width
                                 + this.getHorizontalBlockSpacing()
                                 + connectorSize.width
                                 + this.getHorizontalBlockSpacing() / 2;

        // Height is that of the taller symbol, and each symbol is centred in it; in the example
        // the case sits at (0, 0) and the connector at (56, 5).
        int orthogonalSize = Math.max(startSize.height, connectorSize.height);

        int startyStartOfBranch = (orthogonalSize - startSize.height) / 2;
        this.caseSymbol.setPosition(0, startyStartOfBranch);

        int connectorStartOfBranch = startSize.width + this.getHorizontalBlockSpacing();
        this.connectorSymbol.setPosition(connectorStartOfBranch, 
                                         (orthogonalSize - connectorSize.height) / 2);

        SymbolJunction endJunction = this.caseSymbol.getRightJunction();
        SymbolJunction beginJunction = this.connectorSymbol.getLeftJunction();

        Connection connection = new Connection(this, endJunction, beginJunction,
                                               Connection.Route.VERTICAL_HORIZONTAL);
        connection.setBranchType(Connection.BranchType.CASE);
        // The source code model must be a CaseCodeModel; its condition and case IDs are copied
        // onto the connection.
        final CaseCodeModel caseCodeModel = (CaseCodeModel)(this.getModel().getSourceCodeModel());
        connection.setConditionID(caseCodeModel.getConditionID());
        connection.setCaseID(caseCodeModel.getCaseID());
        this.addConnection(connection);

        this.setBounds(parallelSize, orthogonalSize);
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public void mouseClicked(final MouseEvent e)
    {
        // Only clicks inside the case symbol react. With no function selected the symbol is still
        // marked selected but no connection is reported; otherwise the connection starting at its
        // right junction is passed to connectionClicked.
        if (this.caseSymbol.contains(e.getPoint()))
        {
            this.caseSymbol.setSelected(true);
            
            final FunctionViewController functionViewController = FunctionViewController.getInstance();
            final String functionId = functionViewController.getSelectedFunction();
            
            if (functionId != null)
            {
                final MasterController masterController = MasterController.getInstance(functionId);
                final ConnectionManager connectionManager = masterController.getConnectionManager();
                
                Connection connection = connectionManager.getConnectionWithSourceJunction(caseSymbol.getRightJunction());
                if (connection != null)
                {
                    connectionManager.connectionClicked(connection);
                }
            }
        }
    }
}
