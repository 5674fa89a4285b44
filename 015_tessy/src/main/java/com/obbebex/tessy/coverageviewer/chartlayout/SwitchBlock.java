/*
 * Builds and lays out the flowchart block for one switch statement, in an expanded form and a
 * collapsed form. createBlocksFromModel turns the SwitchModel into a decision symbol, an optional
 * block for statements before the first case, a case symbol and a child block for each case, a
 * connector for each case that control falls into from the case above, and a shared end connector.
 * expand and collapse choose which of these are children. layoutCompositeElement then positions
 * them, sets the incoming and outgoing junction references and, when expanded, rebuilds every
 * connection. Mouse clicks on the diamond or on a case symbol are sent on to listeners, the
 * sub-flow handler or the connection manager.
 */
package com.obbebex.tessy.coverageviewer.chartlayout;

import com.obbebex.tessy.coverageviewer.chartlayout.Connection.BranchType;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.CaseSymbol;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.ConnectorSymbol;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.DecisionSymbol;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.LabelElement;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.SymbolJunction;
import com.obbebex.tessy.coverageviewer.controller.FunctionViewController;
import com.obbebex.tessy.coverageviewer.controller.MasterController;
import com.obbebex.tessy.coverageviewer.listeners.ClickEvent;
import com.obbebex.tessy.coverageviewer.model.chart.FlowModel;
import com.obbebex.tessy.coverageviewer.model.chart.SwitchModel;
import com.obbebex.tessy.coverageviewer.model.code.CaseCodeModel;
import com.obbebex.tessy.coverageviewer.model.code.ConditionSourceCodeDataModel;
import com.obbebex.tessy.coverageviewer.model.code.SourceCodeDataModel;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays out a vertical spine through the decision and case symbols, with each case's block to its
 * right, and fall-through connectors between consecutive case blocks.
 */
public class SwitchBlock extends FlowBlock
{
    /**
     * Diamond used in the expanded form; it is also stored in the inherited symbol field when the
     * block is built.
     */
    private DecisionSymbol                  decisionSymbol;

    /**
     * One block per case in model order; index i matches switchSymbols and caseBranchConnections.
     */
    private List<FlowBlock>                 caseBranchBlocks;

    private List<CaseSymbol>                switchSymbols;

    /**
     * Holds one connector for each case whose preceding case is not terminal, in case order, so it
     * usually has fewer entries than there are cases; both layout passes walk it with a running
     * counter.
     */
    private List<ConnectorSymbol>           fallThroughConnectors;

    /**
     * Created during the build with the case's condition and case IDs; only their route and end
     * junctions are reset on each expanded layout, so the IDs survive relayouts.
     */
    private List<Connection>                caseBranchConnections;

    /**
     * Reassigned on every layout: the top of whichever diamond is showing.
     */
    private JunctionReference               incomingJunction;

    /**
     * Reassigned on every layout: the bottom of the end connector when expanded, or the bottom of
     * the collapsed diamond.
     */
    private JunctionReference               outgoingJunction;

    /**
     * Stays null when the model has no statements before the first case label.
     */
    private SequenceBlock                   before                = null;

    private DecisionSymbol                  decisionSymbolCollapsed;

    /**
     * Point on the spine where all branches rejoin below the last case.
     */
    private ConnectorSymbol                 switchEndConnectorSymbol;

    public SwitchBlock( SwitchModel model )
    {
        super( model, true );

        caseBranchBlocks = new ArrayList<FlowBlock>();
        switchSymbols = new ArrayList<CaseSymbol>();
        fallThroughConnectors = new ArrayList<ConnectorSymbol>();
        caseBranchConnections = new ArrayList<Connection>();
    }

    @Override
    public SwitchModel getModel()
    {
        return ( SwitchModel ) super.getModel();
    }

    @Override
    public void createBlocksFromModel( LayoutHints layoutHints )
    {
        // Drops children from any earlier build so a rebuild starts empty.
        clearElements();

        SwitchModel switchModel = getModel();

        // covered starts true and is cleared by any uncovered entry; hasCoverage is set by any
        // entry that has coverage data. Example: one covered and one uncovered entry give
        // DecisionSymbol(false); an empty list falls to the no-argument constructor.
        boolean covered = true;
        boolean hasCoverage = false;

        for ( SourceCodeDataModel dm : switchModel.getSourceCodeModelList() )
        {
            // Each entry is assumed to be a ConditionSourceCodeDataModel; any other type throws
            // ClassCastException here.
            ConditionSourceCodeDataModel cdm = ( ConditionSourceCodeDataModel ) dm;
            if ( cdm.hasCoverage() )
            {
                hasCoverage = true;
            }
            if ( !cdm.isCovered() )
            {
                covered = false;
            }
        }

        if ( hasCoverage )
        {
            decisionSymbol = new DecisionSymbol( covered );
        }
        else
        {
            decisionSymbol = new DecisionSymbol( );
        }
        // A sub-flow ID marks the diamond as sub-flowable; a right click on it later calls
        // checkAndOpenSubFlow.
        if ( switchModel.getSubFlowID() != null )
        {
            decisionSymbol.setSubFlowable( true );
        }
        symbol = decisionSymbol;
        addElement( decisionSymbol );

        // create the before block
        FlowBlockFactory blockFactory = FlowBlockFactory.getInstance();
        if ( switchModel.getBlockBeforeFirstCase() != null )
        {
            // The factory must return a SequenceBlock for this model, or the cast throws.
            before = ( SequenceBlock ) blockFactory.createFlowBlock( switchModel.getBlockBeforeFirstCase(), layoutHints );
            addElement( before );
        }

        // True when the previous case is not terminal, so control falls into the current case. It
        // is read before being updated, so case i gets a connector only when case i-1 can fall
        // through. Example: cases A (not terminal), B (terminal), C give one connector, created
        // for B.
        boolean terminatingBlock = false;
        // switchSymbols, fallThroughConnectors and caseBranchConnections are cleared here, so
        // calling this method again rebuilds them. Index i in caseBranchBlocks, switchSymbols
        // and caseBranchConnections must stay aligned.
        caseBranchBlocks.clear();
        switchSymbols.clear();
        fallThroughConnectors.clear();
        caseBranchConnections.clear();
        for ( int i = 0; i < switchModel.getCaseCount(); i++ )
        {
            FlowModel caseModel = switchModel.getCaseBranch( i );

            FlowBlock caseBlock = blockFactory.createFlowBlock( caseModel, layoutHints );
            CaseSymbol caseSymbol = new CaseSymbol();
            switchSymbols.add( caseSymbol );
            caseBranchBlocks.add( caseBlock );

            // create the terminating block
            if ( terminatingBlock )
            {
                ConnectorSymbol terminatingBlockSymbol = new ConnectorSymbol();
                fallThroughConnectors.add( terminatingBlockSymbol );
            }
            // Now that the outgoing elements have been stored for the current case update the terminating block flag.
            terminatingBlock = !caseModel.isTerminal() ? true : false;

            // store the connection
            Connection caseConnection = new Connection( this );
            caseConnection.setBranchType( BranchType.CASE );
            // Each case branch's source model is assumed to be a CaseCodeModel; its IDs tag the
            // case connection used for coverage display.
            CaseCodeModel ccm = ( CaseCodeModel ) caseModel.getSourceCodeModel();

            caseConnection.setConditionID( ccm.getConditionID() );
            caseConnection.setCaseID( ccm.getCaseID() );
            caseBranchConnections.add( caseConnection );
        }

        switchEndConnectorSymbol = new ConnectorSymbol();

        // Create an alternative symbol, which shows the Switch statement collapsed.
        int childCount = switchModel.getChildCount();
        String morestatements = null;
        if ( childCount == 1 )
        {
            morestatements = "(" + childCount + " case)";
        }
        else
        {
            morestatements = "(" + childCount + " cases)";
        }

        decisionSymbolCollapsed = new DecisionSymbol();
        decisionSymbolCollapsed.setLabelText( new String[] { "SWITCH", morestatements } );

        decisionSymbolCollapsed.setLabelStyle( 1 );

        // Replaces the partial child list added above with the full expanded set, in paint order,
        // and marks the block dirty.
        expand();
    }

    @Override
    protected void layoutCompositeElement()
    {
        if ( isCollapsed() )
        {
            layoutBlockCollapsed();
        }
        else
        {
            layoutBlockExpanded();
        }
    }

    /**
     * Layout the block
     */
    private void layoutBlockExpanded()
    {
        // Works in two passes: first measure the widest parts of every symbol and case block, then
        // stack everything from the top at fixed x columns.
        int verticalSpacing = this.getVerticalBlockSpacing();
        int horizontalSpacing = this.getHorizontalBlockSpacing();

        // get the reference point.
        int leftGutterWidth = decisionSymbol.getTopJunction().getPosition().x;
        int topWidth = decisionSymbol.getBounds().width - leftGutterWidth;
        int leftWidth = horizontalSpacing;
        int lowerWidth = 0;
        for ( int caseCount = 0; caseCount < caseBranchBlocks.size(); caseCount++ )
        {
            // get the reference point.
            CaseSymbol caseSymbol = switchSymbols.get( caseCount );
            int currentleftGutterWidth = caseSymbol.getTopJunction().getPosition().x;
            int currentTopWidth = caseSymbol.getBounds().width - currentleftGutterWidth;
            leftGutterWidth = Math.max( leftGutterWidth, currentleftGutterWidth );
            topWidth = Math.max( topWidth, currentTopWidth );

            Connection caseConnection = caseBranchConnections.get( caseCount );
            LabelElement caseLabel = caseConnection.getLabel();
            // A case label sits to the right of its case symbol, so its width extends that
            // symbol's right part. Example: symbol width 40, junction x 20, label 30 gives 50.
            topWidth = Math.max( topWidth, currentTopWidth + ( caseLabel != null ? caseLabel.getBounds().width : 0 ) );

            FlowBlock caseBlock = caseBranchBlocks.get( caseCount );
            currentleftGutterWidth = caseBlock.getIncomingJunctionReference().getPosition().x;
            currentTopWidth = caseBlock.getBounds().width - currentleftGutterWidth;

            // leftWidth, which starts at horizontalSpacing, and lowerWidth measure the case blocks
            // around their incoming junctions, giving the right-hand column.
            leftWidth = Math.max( leftWidth, currentleftGutterWidth );
            lowerWidth = Math.max( lowerWidth, currentTopWidth );
        }

        // Determine the indent for the case branches.

        int branchXInset = leftGutterWidth + horizontalSpacing;
        // branchXInset is the x of the spine. Example: gutter 20, spacing 10, topWidth 50,
        // leftWidth 30, lowerWidth 60 give inset 30 and width 30+50+30+60+5 = 175; case block
        // junctions then sit at x = 30+50+30 = 110.
        int branchWidth = branchXInset + topWidth + leftWidth + lowerWidth + horizontalSpacing / 2;

        int y = verticalSpacing / 2;
        // Shifts the diamond so its top junction, not its left edge, lands on the spine.
        int x = branchXInset - decisionSymbol.getTopJunction().getPosition().x;
        decisionSymbol.setPosition( x, y );

        y += decisionSymbol.getBounds().height + verticalSpacing;
        if ( before != null )
        {
            // The before block's top is the current y, below the diamond plus one spacing.
            int beforeXInset = y;
            x = branchXInset - before.getIncomingJunctionReference().getPosition().x;
            // If the before block's junction offset exceeds the spine x, it is clamped to the
            // block's left edge rather than placed at a negative x.
            if ( x < 0 )
            {
                x = 0;
            }
            before.setPosition( x, beforeXInset );
            y += before.getBounds().height + verticalSpacing;
        }

        boolean terminatingBlock = false;
        int terminatingBlockPosition = 0;
        // Each case places its symbol on the spine, then its block 0.75 spacing lower in the right
        // column, then moves y below the block by another 0.75 spacing.
        for ( int i = 0; i < caseBranchBlocks.size(); i++ )
        {
            // lay out the case
            CaseSymbol caseSymbol = switchSymbols.get( i );

            x = branchXInset - caseSymbol.getTopJunction().getPosition().x;
            caseSymbol.setPosition( x, y );

            if ( terminatingBlock )
            { // lay out the terminating block
                // Only non-terminal predecessors produced a connector, so the counter advances
                // only on this branch, matching the order used at creation.
                ConnectorSymbol terminatingBlockSymbol = fallThroughConnectors.get( terminatingBlockPosition );
                x = branchXInset + topWidth + leftWidth - terminatingBlockSymbol.getTopJunction().getPosition().x;
                // Centres the connector vertically on the case symbol's row. The case block below
                // is placed from this shifted y. Example: case height 20 and connector 10 move y
                // down by 5.
                y += caseSymbol.getBounds().height / 2 - terminatingBlockSymbol.getBounds().height / 2;
                terminatingBlockSymbol.setPosition( x, y );
                terminatingBlockPosition++;
            }

            // Now that the outgoing elements have been stored for the current
            // case update the terminating block flag.
            FlowBlock caseBlock = caseBranchBlocks.get( i );
            // Updated after the connector check so the value applies to the next case.
            terminatingBlock = !caseBlock.isTerminal() ? true : false;

            x = branchXInset + topWidth + leftWidth - caseBlock.getIncomingJunctionReference().getPosition().x;

            // Mixed float arithmetic is truncated to int. Example: y 100, symbol height 20,
            // spacing 10 give 127.
            y = ( int ) ( y + ( caseSymbol.getBounds().height + verticalSpacing * 0.75F ) );
            caseBlock.setPosition( x, y );
            y = ( int ) ( y + ( caseBlock.getBounds().height + verticalSpacing * 0.75F ) );
        }

        x = branchXInset - switchEndConnectorSymbol.getTopJunction().getPosition().x;
        switchEndConnectorSymbol.setPosition( x, y );
        y += switchEndConnectorSymbol.getBounds().height + verticalSpacing / 2;

        // The before block's full width is added to the measured branch width.
        int width = branchWidth;
        if ( before != null )
        {
            width += before.getBounds().width;
        }
        setBounds( width, y );

        // Junction references are taken from the symbols only after they are positioned;
        // connections are rebuilt last.
        layoutJunctionsExpanded();
        layoutConnectionsExpanded();
    }

    /**
     * Layout the connections for the CaseBlock.
     */
    private void layoutConnectionsExpanded()
    {
        // Discards every connection from the last layout; new ones are created below, except the
        // stored case connections, which are rewired.
        clearConnections();

        SwitchModel switchModel = getModel();
        boolean terminatingBlock = false;
        int terminatingBlockPosition = 0;

        if ( before != null )
        {
            SymbolJunction endBlockReference = decisionSymbol.getBottomJunction();
            JunctionReference startBlockReference = before.getIncomingJunctionReference();

            Connection sequenceConnection = new Connection( this, endBlockReference, startBlockReference, Connection.Route.VERTICAL_HORIZONTAL_VERTICAL );
            // The link from the diamond into the before block is typed NOT_REACHED.
            sequenceConnection.setBranchType( BranchType.NOT_REACHED );
            addConnection( sequenceConnection );

        }

        for ( int i = 0; i < caseBranchBlocks.size(); i++ )
        {
            CaseSymbol caseSymbol = switchSymbols.get( i );

            // connection the previous case block to this case block
            Connection.Route previousRoute;
            Junction previousJunction;
            // The spine runs downwards: the first case starts at the diamond's bottom, or at the
            // before block's outgoing junction when there is one; later cases start at the
            // previous case symbol's bottom.
            if ( i == 0 )
            {
                if ( before == null )
                {
                    previousJunction = decisionSymbol.getBottomJunction();
                }
                else
                {
                    previousJunction = before.getOutgoingJunctionReference();
                }
            }
            else
            {
                previousJunction = switchSymbols.get( i - 1 ).getBottomJunction();
            }
            Junction caseSymbolReference = caseSymbol.getTopJunction();
            Connection caseConnection = new Connection( this, previousJunction, caseSymbolReference,
                            Connection.Route.VERTICAL_HORIZONTAL_VERTICAL );

            // get the condition and add the label if it's the first case block
            if ( i == 0 )
            {
                // Only the first spine segment carries the switch condition ID and the SWITCH
                // branch type.
                caseConnection.setInitalSwitch();
                ConditionSourceCodeDataModel cdm = ( ConditionSourceCodeDataModel ) switchModel.getSourceCodeModel();
                caseConnection.setConditionID( cdm.getConditionID() );
                caseConnection.setBranchType( BranchType.SWITCH );
            }

            // connect the case block to the current case
            FlowBlock caseBlock = caseBranchBlocks.get( i );
            // connect the case block to the current case
            Connection subCaseConnection = caseBranchConnections.get( i );

            // By default the case branch goes right from the case symbol, then down into the case
            // block's incoming junction.
            Junction startReference = caseSymbol.getRightJunction();
            Junction endReference = caseBlock.getIncomingJunctionReference();
            previousRoute = Connection.Route.HORIZONTAL_VERTICAL;
            // When the previous case falls through, the case branch ends at the connector's left
            // junction instead. The connector's top then joins both the previous block's outgoing
            // junction and this block's incoming junction. i-1 is valid because the flag is false
            // at i = 0.
            if ( terminatingBlock )
            {
                ConnectorSymbol terminatingBlockSymbol = fallThroughConnectors.get( terminatingBlockPosition );
                previousRoute = Connection.Route.HORIZONTAL_VERTICAL_HORIZONTAL;
                endReference = terminatingBlockSymbol.getLeftJunction();
                terminatingBlockPosition++;

                // connect the current case block to the terminating block
                addConnection( caseConnection );

                JunctionReference caseBlockRef = caseBranchBlocks.get( i - 1 ).getOutgoingJunctionReference();
                Junction terminatingBlockReference = terminatingBlockSymbol.getTopJunction();

                Connection fallThroughConnection = new Connection( this, caseBlockRef, terminatingBlockReference,
                                Connection.Route.VERTICAL_HORIZONTAL_VERTICAL );
                addConnection( fallThroughConnection );

                // connect the terminating block to the next case block
                terminatingBlockReference = terminatingBlockSymbol.getTopJunction();
                caseBlockRef = caseBlock.getIncomingJunctionReference();
                fallThroughConnection = new Connection( this, terminatingBlockReference, caseBlockRef,
                                Connection.Route.VERTICAL_HORIZONTAL_VERTICAL );
                addConnection( fallThroughConnection );
            }
            else
            {
                // connect the current case block to the next case block
                addConnection( caseConnection );
            }
            // The stored connection is rewired rather than recreated, keeping the condition and
            // case IDs set during the build.
            subCaseConnection.setRoute( previousRoute );
            subCaseConnection.setSourceJunction( startReference );
            subCaseConnection.setTargetJunction( endReference );
            addConnection( subCaseConnection );

            terminatingBlock = !caseBlock.isTerminal() ? true : false;
        }

        // connect the terminationg link to the last block
        if ( terminatingBlock )
        {
            JunctionReference endBlockReference = caseBranchBlocks.get( caseBranchBlocks.size() - 1 ).getOutgoingJunctionReference();
            Junction startBlockReference = switchEndConnectorSymbol.getRightJunction();

            Connection moveRightConnection = new Connection( this, endBlockReference, startBlockReference,
                            Connection.Route.VERTICAL_HORIZONTAL );
            addConnection( moveRightConnection );
        }

        // Without a default branch the spine continues from the last case symbol to the end
        // connector, typed NO_DEF and tagged with the switch condition ID; this assumes at least
        // one case symbol exists.
        if ( !switchModel.hasDefaultCaseBranch() )
        {
            // connect the last case to next
            Junction endBlockReference = switchSymbols.get( switchSymbols.size() - 1 ).getBottomJunction();
            Junction startBlockReference = switchEndConnectorSymbol.getTopJunction();

            Connection moveRightConnection = new Connection( this, endBlockReference, startBlockReference,
                            Connection.Route.VERTICAL_HORIZONTAL_VERTICAL );
            moveRightConnection.setBranchType( BranchType.NO_DEF );
            ConditionSourceCodeDataModel cdm = ( ConditionSourceCodeDataModel ) switchModel.getSourceCodeModel();
            moveRightConnection.setConditionID( cdm.getConditionID() );
            addConnection( moveRightConnection );
        }

    }

    private void layoutJunctionsExpanded()
    {
        incomingJunction = decisionSymbol.getTopJunction().createParentContextReference();
        outgoingJunction = switchEndConnectorSymbol.getBottomJunction().createParentContextReference();
    }

    /**
     * Shows only the collapsed diamond, with no connections, inset by the block spacings. Example:
     * an 80x40 diamond with spacings 10 and 15 sits at (10, 15) in a 100x70 block.
     */
    private void layoutBlockCollapsed()
    {
        clearElements();
        clearConnections();

        incomingJunction = decisionSymbolCollapsed.getTopJunction().createParentContextReference();
        outgoingJunction = decisionSymbolCollapsed.getBottomJunction().createParentContextReference();

        int leftBlockSpacing = getHorizontalBlockSpacing();
        int verticalBlockSpacing = getVerticalBlockSpacing();

        decisionSymbolCollapsed.setPosition( leftBlockSpacing, verticalBlockSpacing );
        addElement( decisionSymbolCollapsed );

        Dimension decisionSymbolSize = decisionSymbolCollapsed.getBounds();

        setBounds( decisionSymbolSize.width + 2 * leftBlockSpacing, decisionSymbolSize.height + 2 * verticalBlockSpacing );
    }

    @Override
    protected void expand()
    {
        clearElements();
        clearConnections();
        /*
         * add all blocks sequentially so they can be painted in order.
         * This is necessary due to the use of linkReferences for connections
         * between JunctionReference and other JunctionReferences.
         */
        addElement( decisionSymbol );

        if ( before != null )
        {
            addElement( before );
        }
        for ( ChartElement elem : caseBranchBlocks )
        {
            addElement( elem );
        }
        for ( ChartElement elem : switchSymbols )
        {
            addElement( elem );
        }
        for ( ChartElement elem : fallThroughConnectors )
        {
            addElement( elem );
        }
        addElement( switchEndConnectorSymbol );
        setDirty( true );
    }

    @Override
    protected void collapse()
    {
        // The built lists are left intact, so expand can restore the full form without rebuilding
        // from the model.
        clearElements();
        clearConnections();
        addElement( decisionSymbolCollapsed );
        setDirty( true );
    }

    /**
     * Get the iR-J for the Switch block.
     */
    @Override
    public JunctionReference getIncomingJunctionReference()
    {
        return incomingJunction;
    }

    /**
     * Get the oR-J for the Switch block.
     */
    @Override
    public JunctionReference getOutgoingJunctionReference()
    {
        return outgoingJunction;
    }

    @Override
    public void mouseClicked( MouseEvent e )
    {
        // Only single clicks are handled here; any other click count goes to the superclass.
        if ( e.getClickCount() == 1 )
        {
            Point mousePosition = e.getPoint();

            Rectangle boundingbox;
            DecisionSymbol decisionSymbolForClick;
            if ( isCollapsed() )
            {
                decisionSymbolForClick = decisionSymbolCollapsed;
            }
            else
            {
                decisionSymbolForClick = decisionSymbol;
            }
            boundingbox = new Rectangle( decisionSymbolForClick.getPosition(), decisionSymbolForClick.getBounds() );

            // Corners are the midpoints of the bounding box sides, so only the diamond itself
            // reacts. Example: box (0, 0, 80, 40) gives (40, 0), (80, 20), (40, 40), (0, 20).
            int[] xPoints = new int[] { boundingbox.x + boundingbox.width / 2, boundingbox.x + boundingbox.width,
                            boundingbox.x + boundingbox.width / 2, boundingbox.x };
            int[] yPoints = new int[] { boundingbox.y, boundingbox.y + boundingbox.height / 2,
                            boundingbox.y + boundingbox.height, boundingbox.y + boundingbox.height / 2 };
            Polygon decisionBox = new Polygon( xPoints, yPoints, xPoints.length );

            if ( decisionBox.contains( mousePosition ) )
            {
                // check if Block ID accepts right mouse button, in this case do
                // sub-flowable stuff
                if ( e.getButton() == MouseEvent.BUTTON3 )
                {
                    checkAndOpenSubFlow();
                }
                // else fire standard method
                else
                {
                    notifyClickListeners( new ClickEvent( this, e.getClickCount(), e.getX(), e.getY() ) );
                    // Selecting and repainting happen only on the first click, so repeated clicks
                    // cause no extra repaint.
                    if ( !decisionSymbolForClick.isSelected() )
                    {
                        decisionSymbolForClick.setSelected( true );
                        requestRepaint();
                    }
                }
            }
            else
            {
                // Not the decision box, so check if any of the symbols where clicked.
                for ( CaseSymbol caseSymbol : switchSymbols )
                {
                    // Each hit case symbol is selected, and the case connection at the same index
                    // is sent to the connection manager of the selected function's master
                    // controller; nothing is sent when no function is selected.
                    if ( caseSymbol.contains( mousePosition ) )
                    {
                        caseSymbol.setSelected( true );
                        int symbolIndex = switchSymbols.indexOf( caseSymbol );
                        Connection connectionBetweenCases = caseBranchConnections.get( symbolIndex );
                        if ( connectionBetweenCases != null )
                        {
                            String selectedFunctionname = FunctionViewController.getInstance().getSelectedFunction();
                            if ( selectedFunctionname != null )
                            {
                                MasterController masterController = MasterController.getInstance( selectedFunctionname );
                                masterController.getConnectionManager().connectionClicked( connectionBetweenCases );
                            }
                        }
                    }
                }
            }
        }
        else
        {
            super.mouseClicked( e );
        }
    }

    /**
     * Returns the field itself, so callers see the same list object that each rebuild clears and
     * refills.
     */
    public List<Connection> getCaseBranchConnections()
    {
        return caseBranchConnections;
    }

    @Override
    public void dispose()
    {
        // The checks guard fields that stay null until a build has run.
        if ( decisionSymbol != null )
        {
            decisionSymbol.dispose();
        }
        if ( caseBranchBlocks != null )
        {
            for ( FlowBlock b : caseBranchBlocks )
            {
                b.dispose();
            }
        }
        if ( switchSymbols != null )
        {
            for ( CaseSymbol cs : switchSymbols )
            {
                cs.dispose();
            }
        }
        if ( fallThroughConnectors != null )
        {
            for ( ConnectorSymbol cs : fallThroughConnectors )
            {
                cs.dispose();
            }
        }
        if ( decisionSymbolCollapsed != null )
        {
            decisionSymbolCollapsed.dispose();
        }
        if ( switchEndConnectorSymbol != null )
        {
            switchEndConnectorSymbol.dispose();
        }
    }
}
