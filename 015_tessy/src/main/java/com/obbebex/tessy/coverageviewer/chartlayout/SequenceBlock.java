package com.obbebex.tessy.coverageviewer.chartlayout;

import com.obbebex.tessy.coverageviewer.chartlayout.symbols.StatementSymbol;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.SymbolJunction;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.TerminalSymbol;
import com.obbebex.tessy.coverageviewer.listeners.ClickEvent;
import com.obbebex.tessy.coverageviewer.misc.Helper;
import com.obbebex.tessy.coverageviewer.model.chart.FlowModel;
import com.obbebex.tessy.coverageviewer.model.chart.SequenceModel;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.List;

/**
 * This FlowBlock represents a Sequence
 */
public class SequenceBlock extends FlowBlock {

    protected TerminalSymbol                initialSymbol       = null;

    private JunctionReference               incomingJunction    = null;

    private JunctionReference               outgoingJunction    = null;

    /**
     * This list contains the child blocks in expanded state
     */
    protected List<FlowBlock>               sequenceBlocks      = new ArrayList<FlowBlock>();

    // this elements are used to display the SequenceBlock in collapsed state

    private TerminalSymbol                  initialSymbolCollapsed;

    private StatementSymbol                 statementSymbolCollapsed;

    private FlowBlock                       returnBlockCollapsed;

    public SequenceBlock(SequenceModel model) {
        super(model, true);
    }

    public SequenceModel getModel() {
        return (SequenceModel) super.getModel();
    }

    @Override
    public void createBlocksFromModel(LayoutHints hints) {

        final SequenceModel thisModel = getModel();
        if (thisModel.isInitial()) {
            initialSymbol = new TerminalSymbol(true);
        }

        // create the elements
        FlowBlockFactory factory = FlowBlockFactory.getInstance();

        // Clearing first keeps a rebuild from the model from appending children on top of the old
        // ones.
        sequenceBlocks.clear();
        for (FlowModel childModel : thisModel.getChildren()) {
            FlowBlock b = factory.createFlowBlock(childModel, hints);
            sequenceBlocks.add(b);
        }

        // Elements to display the SequenceBlock in collapsed state
        initialSymbolCollapsed = initialSymbol; // shared with expanded
        // initialSymbol
        statementSymbolCollapsed = new StatementSymbol();
        returnBlockCollapsed = null;

        // check if the last item represents a "return...condition"
        // if so, move it to returnBlockCollapsed

        final int lastIndex = sequenceBlocks.size() - 1;
        // An empty model gives lastIndex -1, and then there is no return block to keep visible in
        // collapsed state.
        if (lastIndex != -1) {
            final FlowBlock b = sequenceBlocks.get(lastIndex);
            if (b.isTerminal()) {

                returnBlockCollapsed = b;
                // A sequence made only of the return block has nothing to hide when collapsed, so
                // it is collapsible only when lastIndex > 0.
                setCollapsible(lastIndex > 0); // only collapsible, if other
                                               // elements precede it

            }
        }

        // The block always starts expanded after a rebuild, whatever its earlier state.
        expand();

    }

    /**
     * Adds the initial symbol (if any) and the child blocks to the elements
     * list.
     */
    protected void expand() {

        clearElements();
        clearConnections();

        if (initialSymbol != null) {
            addElement(initialSymbol);
        }

        // Add the child blocks to the elements list
        for (FlowBlock b : sequenceBlocks) {
            addElement(b);
        }

        setDirty(true);

    }

    @Override
    protected void collapse() {

        clearElements();
        clearConnections();

        if (initialSymbol != null) {
            addElement(initialSymbol);
        }

        // compute number of elements inside the sequence
        int elementCount = sequenceBlocks.size();
        if (returnBlockCollapsed != null) {
            elementCount--;
        }

        // add elements and connections required for the collapsed state
        statementSymbolCollapsed.setLabelText(new String[] { "SEQUENCE",
                (elementCount == 1) ? "(" + elementCount + " element)" : "("
                        + elementCount + " elements)" });
        statementSymbolCollapsed.setLabelStyle(3);

        addElement(statementSymbolCollapsed);

        if (returnBlockCollapsed != null) {
            addElement(returnBlockCollapsed);
        }

        setDirty(true);

    }

    /**
     * Determines the context references of the incoming and outgoing junctions.
     * These context references translate the positions of the junctions
     * contained in the child blocks to the context of this block.
     */
    private void layoutJunctionsExpanded() {

        incomingJunction = null;
        outgoingJunction = null;
        final int size = sequenceBlocks.size();
        // With an initial symbol the sequence is a start node, so it exposes no incoming junction.
        if (size > 0 && initialSymbol == null) {
            // take the incoming junction from the first block
            incomingJunction = sequenceBlocks.get(0)
                    .getIncomingJunctionReference().createParentContextReference();

        }
        if (size > 0) {
            // take the outgoing junction from the last block
            final FlowBlock b = sequenceBlocks.get(size - 1);
            if (b.hasOutgoingJunctionReference()) {
                outgoingJunction = b.getOutgoingJunctionReference()
                        .createParentContextReference();
            }
        } else if (initialSymbol != null) {

            outgoingJunction = initialSymbol.getBottomJunction()
                    .createParentContextReference();
        }
    }

    /**
     * Creates the connections between the child blocks
     */
    private void layoutConnectionsExpanded() {
        clearConnections();
        Junction lastJunction = null;
        if (initialSymbol != null) {
            lastJunction = initialSymbol.getBottomJunction();
        }
        // Each child is linked from the previous outgoing junction. The first child gets no
        // incoming connection unless an initial symbol comes before it.
        for (FlowBlock b : sequenceBlocks) {
            if (lastJunction != null) {
                Junction fromJunction = lastJunction;
                JunctionReference toJunction = b
                        .getIncomingJunctionReference();

                Connection c;

                c = new Connection(this, fromJunction, toJunction,
                        Connection.Route.VERTICAL_HORIZONTAL_VERTICAL);

                // The connection is still created and added so the junction chain stays complete,
                // but it is not drawn.
                if (getModel().isConnectSequences() == false) {
                    c.setRender(false);

                }

                if (fromJunction.getContext().equals(initialSymbol)) {
                    c.setInitial(true);
                }

                addConnection(c);

            }

            // A null outgoing reference here leaves the next child without an incoming connection.
            lastJunction = b.getOutgoingJunctionReference();
        }
    }

    @Override
    protected void layoutCompositeElement() {
        if (isCollapsed()) {
            layoutBlockCollapsed();
        } else {
            layoutBlockExpanded();
        }
    }

    /**
     * Calculates the bounds of the SequenceBlock, the absolute positions of the
     * elements inside the Segment and creates the connections to the child
     * blocks
     */
    protected void layoutBlockExpanded() {

        /*
         * Determine the maximum width to the left and right of the the junction
         * positions of the child blocks and the initial element (if required).
         */
        int maxWidthToLeft = 0;
        int maxWidthToRight = 0;

        if (initialSymbol != null) {
            final Point p = initialSymbol.getBottomJunction().getPosition();
            final Dimension f = initialSymbol.getBounds();
            maxWidthToLeft = p.x;
            maxWidthToRight = f.width - p.x;
        }

        for (FlowBlock b : sequenceBlocks) {

            final Point p = b.getIncomingJunctionReference().getPosition();
            final Dimension f = b.getBounds();

            maxWidthToLeft = Math.max(maxWidthToLeft, p.x);
            maxWidthToRight = Math.max(maxWidthToRight, f.width - p.x);
        }

        /*
         * Determine positions of the elements and the size of the
         * FlowSymbolContainer
         */
        final int elementSpacingHorizontal = getHorizontalBlockSpacing();
        final int elementSpacingVertical = getVerticalBlockSpacing();

        // Half the horizontal spacing goes on each side of the widest child, so every incoming
        // junction lines up on centerX. With 40 to the left, 60 to the right and a spacing of 20,
        // centerX is 50 and the width is 120.
        final int centerX = maxWidthToLeft + elementSpacingHorizontal / 2;
        final int centerY = 0; // start at the top
        final int totalWidth = centerX + maxWidthToRight + elementSpacingHorizontal
                / 2;

        int yOffset = centerY + elementSpacingVertical / 2;
        // bottom of the last element
        int height = 0;

        if (initialSymbol != null) {
            final Dimension f = initialSymbol.getBounds();
            final Point p = initialSymbol.getBottomJunction().getPosition();
            final int x = centerX - p.x;

            initialSymbol.setPosition(x, yOffset);

            yOffset += f.height;
            height = yOffset;
            yOffset += elementSpacingVertical;
        }

        for (FlowBlock b : sequenceBlocks) {

            final Dimension f = b.getBounds();
            final int x = centerX - b.getIncomingJunctionReference().getPosition().x;

            b.setPosition(x, yOffset);

            height = yOffset + f.height;
            yOffset = height + elementSpacingVertical;
        }

        // The same half-spacing used above the first element is added below the last one, so the
        // padding is symmetric.
        final int totalHeight = height + elementSpacingVertical / 2;

        /*
         * Set the bounds of the block, layout the connections and the junction
         * references
         */
        setBounds(totalWidth, totalHeight);
        // Connections and junction references read the child positions, so they must run after
        // setPosition and setBounds.
        layoutConnectionsExpanded();
        layoutJunctionsExpanded();
    }

    /**
     * Calculates the bounds of the SequenceBlock, the absolute positions of the
     * elements inside the Segment and creates the connections to the child
     * blocks in collapsed state
     */
    private void layoutBlockCollapsed() {

        /*
         * Determine the maximum width to the left and right of the the junction
         * positions of the child blocks and the initial element (if required).
         */
        int maxWidthToLeft = 0;
        int maxWidthToRight = 0;

        if (initialSymbolCollapsed != null) {
            final Point p = initialSymbolCollapsed.getBottomJunction()
                    .getPosition();
            final Dimension f = initialSymbolCollapsed.getBounds();

            maxWidthToLeft = p.x;
            maxWidthToRight = f.width - p.x;
        }

        Point p = statementSymbolCollapsed.getTopJunction().getPosition();
        Dimension f = statementSymbolCollapsed.getBounds();

        maxWidthToLeft = Math.max(maxWidthToLeft, p.x);
        maxWidthToRight = Math.max(maxWidthToRight, f.width - p.x);

        if (returnBlockCollapsed != null) {

            p = returnBlockCollapsed.getIncomingJunctionReference()
                    .getPosition();
            f = returnBlockCollapsed.getBounds();

            maxWidthToLeft = Math.max(maxWidthToLeft, p.x);
            maxWidthToRight = Math.max(maxWidthToRight, f.width - p.x);

        }

        /*
         * Determine positions of the elements and the size of the
         * FlowSymbolContainer
         */
        final int elementSpacingHorizontal = getHorizontalBlockSpacing();
        final int elementSpacingVertical = getVerticalBlockSpacing();

        // The collapsed layout uses a full horizontal spacing on each side, where the expanded
        // layout uses half.
        final int centerX = maxWidthToLeft + elementSpacingHorizontal;
        final int centerY = 0; // start at the top

        final int totalWidth = centerX + maxWidthToRight + elementSpacingHorizontal;

        int yOffset = centerY;
        int totalHeight = 0;

        // initial element
        if (initialSymbolCollapsed != null) {

            f = initialSymbolCollapsed.getBounds();
            p = initialSymbolCollapsed.getBottomJunction().getPosition();

            yOffset += elementSpacingVertical / 2;

            int x = centerX - p.x;
            initialSymbolCollapsed.setPosition(x, yOffset);

            yOffset += f.height;
        }

        // StatementSymbol
        f = statementSymbolCollapsed.getBounds();
        p = statementSymbolCollapsed.getTopJunction().getPosition();

        yOffset += elementSpacingVertical;

        int x = centerX - p.x;
        statementSymbolCollapsed.setPosition(x, yOffset);

        totalHeight = yOffset + f.height;

        if (returnBlockCollapsed != null) {
            // The statement's own height is added only here. Without a return block the running
            // offset is not needed again, and totalHeight is already set.
            yOffset += f.height;
            yOffset += elementSpacingVertical;
            f = returnBlockCollapsed.getBounds();
            p = returnBlockCollapsed.getIncomingJunctionReference()
                    .getPosition();

            x = centerX - p.x;
            returnBlockCollapsed.setPosition(x, yOffset);

            totalHeight = yOffset + f.height;
        }
        totalHeight += elementSpacingVertical / 2;

        /*
         * Set the bounds of the block, layout the connections and the junction
         * references
         */
        setBounds(totalWidth, totalHeight);
        // connections

        if (initialSymbolCollapsed != null) {
            // With an initial symbol the collapsed block is a start node, so it exposes no
            // incoming junction, only an internal connection.
            incomingJunction = null;
            SymbolJunction t1 = initialSymbolCollapsed.getBottomJunction();

            SymbolJunction t2 = statementSymbolCollapsed.getTopJunction();
            addConnection(new Connection(this, t1, t2,
                    Connection.Route.VERTICAL_HORIZONTAL_VERTICAL));
        } else {
            
            incomingJunction = statementSymbolCollapsed
                    .getTopJunction().createParentContextReference();
            
        }

        if (returnBlockCollapsed != null) {
            
            outgoingJunction = null;
            SymbolJunction t1 = statementSymbolCollapsed
                    .getBottomJunction();

            JunctionReference t2 = returnBlockCollapsed
                    .getIncomingJunctionReference();
            addConnection(new Connection(this, t1, t2,
                    Connection.Route.VERTICAL_HORIZONTAL_VERTICAL));
        } else {
            // With no return block, the statement symbol's bottom junction is the sequence's exit.
            outgoingJunction = statementSymbolCollapsed
                    .getBottomJunction()
                    .createParentContextReference();
        }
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
    public void mouseClicked(MouseEvent e) {
        // The hit test uses an ellipse so that only clicks inside the round terminal shape count,
        // not the corners of its bounds.
        if (isInitial()) {
            Point point = Helper.getPositionOfElement(initialSymbol);
            Dimension bounds = initialSymbol.getBounds();
            if (new Ellipse2D.Double(point.x, point.y, bounds.width,
                    bounds.height).contains(e.getPoint())) {
                ClickEvent ce = new ClickEvent(this, e.getClickCount(), e
                        .getX(), e.getY());
                notifyClickListeners(ce);
                initialSymbol.setSelected(true);
            }

        }
        // Child blocks get the event through the superclass even when the initial symbol was hit.
        super.mouseClicked(e);

    }

    @Override
    public void dispose() {
        if (initialSymbol != null) {
            initialSymbol.dispose();
        }
        if (sequenceBlocks != null) {
            for (FlowBlock b : sequenceBlocks) {
                b.dispose();
            }
        }
        if (initialSymbolCollapsed != null) {
            initialSymbolCollapsed.dispose();
        }
        if (statementSymbolCollapsed != null) {
            statementSymbolCollapsed.dispose();
        }
        if (returnBlockCollapsed != null) {
            returnBlockCollapsed.dispose();
        }

    }
}
