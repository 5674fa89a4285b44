/*
 * Lays out one conditional section of a flow chart. createBlocksFromModel builds a diamond
 * decision symbol from a ConditionalModel, child blocks for the then and else branches through
 * FlowBlockFactory, an optional connector symbol where the branches rejoin, and a second, labelled
 * diamond for the collapsed view. The layout code needs these parts. layoutCompositeElement lays
 * the block out expanded or collapsed: expanded puts the decision on top, the branch blocks side
 * by side below and the connector at the bottom. It sets the incoming and outgoing junction
 * references that the enclosing block reads to join this block into the chart. Mouse clicks are
 * hit-tested against the diamond shape to select the symbol or open a sub-flow.
 */
package com.obbebex.tessy.coverageviewer.chartlayout;

import com.obbebex.tessy.coverageviewer.chartlayout.symbols.ConnectorSymbol;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.DecisionSymbol;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.SymbolJunction;
import com.obbebex.tessy.coverageviewer.listeners.ClickEvent;
import com.obbebex.tessy.coverageviewer.model.chart.ConditionalModel;
import com.obbebex.tessy.coverageviewer.model.chart.FlowModel;
import com.obbebex.tessy.coverageviewer.model.code.ConditionSourceCodeDataModel;
import com.obbebex.tessy.coverageviewer.model.code.SourceCodeDataModel;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/**
 * 
 * represents a conditional section
 * 
 */
public class ConditionalBlock extends FlowBlock {
	/**
	 * Stays null when both branches exist and both are terminal; every layout and routing step
	 * checks for that.
	 */
	private ConnectorSymbol connectorSymbol;
	private DecisionSymbol decisionSymbol;
	/**
	 * Both junction references are rebuilt on every layout, in layoutJunctionsExpanded or
	 * layoutBlockCollapsed, so they are unset until the first layout.
	 */
	private JunctionReference incomingJunction;
	private JunctionReference outgoingJunction;	
	/**
	 * Both branch connections are created even when a branch is missing; the layout then routes
	 * them to the matching branch block or around it to the connector.
	 */
	private Connection leftBranchConnection;
	private Connection rightBranchConnection;
	private FlowBlock leftBranchBlock;
	private FlowBlock rightBranchBlock;
	/**
	 * Holds the single diamond, with a CONDITIONAL label and branch count, shown while the block
	 * is collapsed.
	 */
	private DecisionSymbol decisionSymbolCollapsed;

	/**
	 * The constructor itself builds no symbols or child blocks; that happens in
	 * createBlocksFromModel.
	 */
	public ConditionalBlock(ConditionalModel model) {
		super(model, true);
	}

	/* (non-Javadoc)
	 * @see com.obbebex.tessy.coverageviewer.chartlayout.FlowBlock#getModel()
	 */
	@Override
	public ConditionalModel getModel() {
		return (ConditionalModel) super.getModel();
	}

	/* (non-Javadoc)
	 * @see com.obbebex.tessy.coverageviewer.chartlayout.FlowBlock#createBlocksFromModel(com.obbebex.tessy.coverageviewer.chartlayout.LayoutHints)
	 */
	@Override
	public void createBlocksFromModel(LayoutHints hints) {

		ConditionalModel model = this.getModel();
		// The decision counts as covered only if every source code model of the condition is
		// covered; an empty list leaves it covered. Each entry is cast to
		// ConditionSourceCodeDataModel.
		boolean covered = true;
		for (SourceCodeDataModel sourceCodeModel : model.getSourceCodeModelList()) {
			if( !((ConditionSourceCodeDataModel) sourceCodeModel).isCovered()){
				covered = false;
				break;
			}
		}
		setConditionID(((ConditionSourceCodeDataModel) model.getSourceCodeModel()).getConditionID());
		decisionSymbol = new DecisionSymbol(model.getLabelString(), true, covered);
		
		// For a condition with a sub-flow, the sub-flow's coverage replaces the flag computed
		// above.
		if (model.getSubFlowID() != null) {
			decisionSymbol.setSubFlowable(true);
			decisionSymbol.setCovered(model.getSubFlowCovered());
		}
		this.symbol = decisionSymbol;

		// create blocks for branches
		connectorSymbol = null;
		leftBranchConnection = null;
		rightBranchConnection = null;
		
		boolean needConnector = false;
		FlowBlockFactory flowBlockFactory = FlowBlockFactory.getInstance();
		// true: the then branch is placed on the left, the else branch on the right
		boolean expandLeft = true;
		// The hint is compared by identity, so only the exact EXPAND_TO_* objects change the side;
		// no hint, or any other value, keeps the then branch on the left.
		Object expand = null;
		if(hints != null) {
			expand = hints.getHint("EXPAND");
		}
		// Expanding to the right works out as expandLeft = hasElse && !thenTerminal. For example,
		// a then branch that is not terminal with an else branch stays left, while a then branch
		// alone goes right.
		if (expand == LayoutHints.EXPAND_TO_RIGHT_VALUE) {			
			if (model.hasThenBranch()) {		
				expandLeft = !model.hasElseBranch() || model.getThenBranch().isTerminal();
				expandLeft = !expandLeft;
			}
		} else if (expand == LayoutHints.EXPAND_TO_LEFT_VALUE) {
			// Expanding to the left with both branches puts the then branch on the left only when
			// it is terminal; otherwise the else branch goes left.
			if (model.hasThenBranch() && model.hasElseBranch()) {				
				expandLeft = model.getThenBranch().isTerminal();
			}
		}
		
		LayoutHints leftLayoutHints = null;
		LayoutHints rightLayoutHints = null;
		// Children are laid out away from this block's centre: the left child is told to expand
		// left and the right child to expand right. With no hints, the children get null hints.
		if(hints != null) {
			leftLayoutHints = hints.clone();
			leftLayoutHints.putHint("EXPAND", LayoutHints.EXPAND_TO_LEFT_VALUE);
			rightLayoutHints = hints.clone();
			rightLayoutHints.putHint("EXPAND", LayoutHints.EXPAND_TO_RIGHT_VALUE);			
		}
		
		if (model.hasThenBranch()) {
			FlowModel thenBranchModel = model.getThenBranch();
			if (expandLeft) {
				leftBranchBlock = flowBlockFactory.createFlowBlock(thenBranchModel, leftLayoutHints);
			} else {
				rightBranchBlock = flowBlockFactory.createFlowBlock(thenBranchModel, rightLayoutHints);

			}
			// needConnector ends up true only when both branches exist and neither is terminal,
			// until the single-branch rule below overrides it.
			needConnector = !thenBranchModel.isTerminal();
		}
		
		if (model.hasElseBranch()) {
			FlowModel elseBranchModel = model.getElseBranch();
			if (expandLeft) {
				rightBranchBlock = flowBlockFactory.createFlowBlock(elseBranchModel, rightLayoutHints);
			} else {
				leftBranchBlock = flowBlockFactory.createFlowBlock(elseBranchModel, leftLayoutHints);
			}
			needConnector &= !elseBranchModel.isTerminal();
		}

		// With a branch missing, the routing code draws a bypass line to the connector, so a
		// connector must exist here.
		if (!model.hasThenBranch() || !model.hasElseBranch()) {
			// in the case we have only one branch we also need a connector
			needConnector = true;
		}
		
		// non-terminal branches are joined by a connector symbol
		if (needConnector) {
			connectorSymbol = new ConnectorSymbol();
		}
				
		// The target junctions are left null here and set in layoutConnectionsExpanded. The
		// THEN/ELSE type follows the connection, not the side the branch was placed on.
		leftBranchConnection = new Connection(this, null);
		leftBranchConnection.setBranchType(Connection.BranchType.THEN);
		ConditionSourceCodeDataModel condModel = (ConditionSourceCodeDataModel)  model.getSourceCodeModel();
		leftBranchConnection.setConditionID(condModel.getConditionID());
		
		rightBranchConnection = new Connection(this, null);		
		rightBranchConnection.setBranchType(Connection.BranchType.ELSE);
		rightBranchConnection.setElseSynthetic(model.getElseSynthetic());
		rightBranchConnection.setConditionID(condModel.getConditionID());
		
		int childCount = model.getChildCount();
		String labelText[] = new String[2];
		labelText[0] = "CONDITIONAL";
		// For example, a child count of 1 gives "(1 branch)" and 2 gives "(2 branches)".
		if (childCount == 1) {
			labelText[1] = "(" + childCount + " branch)";
		} else {
			labelText[1] = "(" + childCount + " branches)";
		}
		
		decisionSymbolCollapsed = new DecisionSymbol(model.getLabelString(), false, covered);
		decisionSymbolCollapsed.setLabelText(labelText);
		decisionSymbolCollapsed.setLabelStyle(SWT.BOLD);

		// Starts the block in its expanded state, with the element list filled.
		expand(); // activate expanded layout

	}

	/* (non-Javadoc)
	 * @see com.obbebex.tessy.coverageviewer.chartlayout.FlowBlock#expand()
	 */
	@Override
	protected void expand() {
		// The element list is rebuilt from scratch; connections are added again only when the
		// layout runs.
		clearElements();
		clearConnections();
		addElement(decisionSymbol);
		if (leftBranchBlock != null) {
			addElement(leftBranchBlock);

		}
		if (rightBranchBlock != null) {
			addElement(rightBranchBlock);

		}
		if (connectorSymbol != null) {
			addElement(connectorSymbol);
		}
		setDirty(true);
	}

	/* (non-Javadoc)
	 * @see com.obbebex.tessy.coverageviewer.chartlayout.FlowBlock#collapse()
	 */
	@Override
	protected void collapse() {
		// Only the collapsed diamond stays as an element; the branch blocks are kept in their
		// fields but are no longer shown.
		clearElements();
		clearConnections();
		addElement(decisionSymbolCollapsed);
		setDirty(true);
	}

	/* (non-Javadoc)
	 * @see com.obbebex.tessy.coverageviewer.chartlayout.FlowBlock#layoutCompositeElement()
	 */
	@Override
	protected void layoutCompositeElement() {
		// Chooses the layout from the current collapsed state, so expand or collapse must be
		// called before the layout runs.
		if (!isCollapsed()) {
			layoutBlockExpanded();
		} else {
			layoutBlockCollapsed();
		}
	}

	private void layoutBlockExpanded() {
		// The expanded decision symbol is set to blue highlighting on every expanded layout.
		decisionSymbol.setHighlightColor(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));
		decisionSymbol.setHighlighted(true);

		Dimension decisionSymbolDim = decisionSymbol.getBounds();
		Dimension connectorDim = new Dimension(0, 0);
		if (connectorSymbol != null) {
			connectorDim = connectorSymbol.getBounds();
		}

		Dimension leftBranchBlockDim = new Dimension(0, 0);
		if (leftBranchBlock != null) {
			leftBranchBlockDim = leftBranchBlock.getBounds();
		}
		Dimension rightBranchBlockDim = new Dimension(0, 0);
		if (rightBranchBlock != null) {
			rightBranchBlockDim = rightBranchBlock.getBounds();
		}
		
		int hDist = getHorizontalBlockSpacing();
		int vDist = getVerticalBlockSpacing();
		
		
		// half the width of the wider of decision and connector symbol
		int childWidth = Math.max(decisionSymbolDim.width, connectorDim.width) / 2;
		
		// calculate left branch width 
		int leftBranchWidth = Math.max(leftBranchBlockDim.width, childWidth);

		// calculate right branch width
		int rightBranchWidth = Math.max(rightBranchBlockDim.width, childWidth);
		
		// obtain the width of label text on the left branch
		// this value is required to move the left block
		Dimension branchTextDimLeft = leftBranchConnection.getLabel().getBounds();
		// This is the x offset of the decision's left junction within the symbol, not within the
		// block.
		int leftBranchLeftJunction = decisionSymbol.getLeftJunction().getPosition().x;
		int leftBlockJunction = 0;
		if(leftBranchBlock != null ) {
			leftBlockJunction = leftBranchBlock.getIncomingJunctionReference().getPosition().x;
		}
		
		// calculate left block dimension 
		int blockDimLeft = Math.max(
				leftBranchWidth,
				leftBlockJunction + branchTextDimLeft.width
						+ hDist
						+ Math.max(decisionSymbolDim.width / 2
								- leftBranchLeftJunction, childWidth));

		// obtain the width of label text on the right branch
		// this value is required to move the right block
		Dimension branchTextDimRight = rightBranchConnection.getLabel().getBounds();
		int rightBranchLeftJunction = decisionSymbol.getRightJunction().getPosition().x;
		// With no right block this defaults to rightBranchWidth, so the last term of blockDimRight
		// becomes zero.
		int rightBlockJunction = rightBranchWidth;
		if(rightBranchBlock != null ) {
			rightBlockJunction = rightBranchBlock.getIncomingJunctionReference().getPosition().x;
		}

		// calculate right block dimension 
		int blockDimRight = Math.max(
				rightBranchWidth,
				Math.max(rightBranchLeftJunction - decisionSymbolDim.width / 2, childWidth)
						+ branchTextDimRight.width + hDist
						+ (rightBranchWidth - rightBlockJunction));

		// horizontal center of the decision and connector symbols
		int symbolPosX = blockDimLeft + hDist / 2;

		// add safety distance on the right
		int totalWidth = symbolPosX + blockDimRight + hDist / 2;

		// position the decision symbol
		int offsetY = vDist / 2;
		// Worked example: decision 60 wide, connector 20 gives childWidth 30. A left block 100
		// wide with junction x 50, a label 10 wide, hDist 20 and left junction x 0 give
		// blockDimLeft max(100, 50+10+20+30) = 110, so the symbol is centred at x = 120.
		decisionSymbol.setPosition(symbolPosX - decisionSymbolDim.width / 2, offsetY);
		// The decision sits vDist/2 below the top, and the branches start a full vDist below it.
		offsetY += decisionSymbolDim.height + vDist;
		
		// position the branch blocks below
		if (leftBranchBlock != null) {			
			leftBranchBlock.setPosition(hDist / 2, offsetY);
		}
		if (rightBranchBlock != null) {
			// The right block is aligned to the right edge, leaving hDist/2 of margin, so a
			// narrower block still ends flush with the block's right side.
			rightBranchBlock.setPosition(
					totalWidth - rightBranchBlockDim.width
							- hDist / 2, offsetY);
		}
		
		// add height of branches
		offsetY += Math.max(leftBranchBlockDim.height, rightBranchBlockDim.height);

		// With a connector, the bottom margin is vDist/2 below it. Without one, a full vDist is
		// left below the tallest branch for the outgoing line drawn in layoutJunctionsExpanded.
		int totalHeight = 0;

		if (connectorSymbol != null) {
			offsetY += vDist;
			connectorSymbol.setPosition(symbolPosX - connectorDim.width / 2, offsetY);
			offsetY += connectorDim.height + vDist / 2;
			totalHeight = offsetY;
		} else {
			totalHeight = offsetY + vDist;
		}
		// The bounds must be set before the two calls below, which read getBounds for the bottom
		// edge and the right margin.
		setBounds(totalWidth, totalHeight);

		layoutJunctionsExpanded();
		layoutConnectionsExpanded();
	}

	/**
	 * Recreates all connections of the expanded layout. This relies on the branch blocks and
	 * symbols having been positioned by layoutBlockExpanded.
	 */
	private void layoutConnectionsExpanded() {
		// remove existing connections
		clearConnections();

		boolean leftBranchExists = false;
		boolean leftBranchNeedConnection = false;
		boolean rightBranchExists = false;
		boolean rightBranchNeedConnection = false;
		if (leftBranchBlock != null) {
			leftBranchExists = true;
			// Here only non-terminal branches are treated as flowing on to the connector, unlike
			// layoutJunctionsExpanded, which marks every existing branch.
			leftBranchNeedConnection = !leftBranchBlock.isTerminal(); 
		}
		if(rightBranchBlock != null) {
			rightBranchExists = true;
			rightBranchNeedConnection = !rightBranchBlock.isTerminal(); 
		}

		Dimension bounds = getBounds();
		int hDist = getHorizontalBlockSpacing();

		// create connection onto left branch
		if (leftBranchExists) {
			SymbolJunction from = decisionSymbol.getLeftJunction();
			JunctionReference to = leftBranchBlock.getIncomingJunctionReference();
			leftBranchConnection.setRoute(Connection.Route.HORIZONTAL_VERTICAL);
			leftBranchConnection.setSourceJunction(from);
			leftBranchConnection.setTargetJunction(to);
			addConnection(leftBranchConnection);
		} else if (!rightBranchExists || !leftBranchExists) {
			// only draw a connection if one of the branches does not exist
			// two jumps from decision to connector nodes
			Junction from = decisionSymbol.getLeftJunction();
			Junction to = connectorSymbol.getLeftJunction();
			leftBranchConnection.setRoute(Connection.Route.MANUAL);
			leftBranchConnection.setSourceJunction(from);
			leftBranchConnection.setTargetJunction(to);

			// The bypass runs down the left margin at x = hDist/2, from the height of the
			// decision's junction to the height of the connector's junction, in the block's
			// coordinates.
			int iy = from.getParentContextPosition().y;
			int ix = hDist / 2;
			
			int oy = to.getParentContextPosition().y;
			// the points of an earlier layout go first
			leftBranchConnection.clearCustomControlPoints();
			leftBranchConnection.addCustomControlPoint(ix, iy);
			leftBranchConnection.addCustomControlPoint(ix, oy);
			
			addConnection(leftBranchConnection);
		}

		// connection onto right branch
		if (rightBranchExists) {
			SymbolJunction from = decisionSymbol.getRightJunction();
			JunctionReference to = rightBranchBlock.getIncomingJunctionReference();
			rightBranchConnection.setRoute(Connection.Route.HORIZONTAL_VERTICAL);
			rightBranchConnection.setSourceJunction(from);
			rightBranchConnection.setTargetJunction(to);
			addConnection(rightBranchConnection);
		} else if (!leftBranchExists || !rightBranchExists) {
			// only draw a connection if one of the branches does not exist
			// two jumps from decision to connector nodes
			Junction from = decisionSymbol.getRightJunction();
			Junction to = connectorSymbol.getRightJunction();
			rightBranchConnection.setRoute(Connection.Route.MANUAL);
			rightBranchConnection.setSourceJunction(from);
			rightBranchConnection.setTargetJunction(to);

			// Mirrors the left bypass along the right margin, hDist/2 inside the block's width.
			int ix = bounds.width - hDist / 2;
			int iy = from.getParentContextPosition().y;
			int oy = to.getParentContextPosition().y;
			rightBranchConnection.clearCustomControlPoints();
			rightBranchConnection.addCustomControlPoint(ix, iy);
			rightBranchConnection.addCustomControlPoint(ix, oy);

			addConnection(rightBranchConnection);
		}

		if (connectorSymbol != null) {
			// Terminal branches get no line to the connector; their flow ends inside the branch
			// block.
			if (leftBranchExists && leftBranchNeedConnection) {
				JunctionReference from = leftBranchBlock.getOutgoingJunctionReference();
				SymbolJunction to = connectorSymbol.getLeftJunction();
				addConnection(new Connection(this, from, to, Connection.Route.VERTICAL_HORIZONTAL));
			}
			if (rightBranchExists && rightBranchNeedConnection) {
				JunctionReference from = rightBranchBlock.getOutgoingJunctionReference();
				SymbolJunction to = connectorSymbol.getRightJunction();
				addConnection(new Connection(this, from, to, Connection.Route.VERTICAL_HORIZONTAL));
			}
		}

		// layout manual routed connections
		if (leftBranchConnection.getRoute() == Connection.Route.MANUAL) {
			// Control points are computed again for any branch routed manually above, using the
			// same margin x and junction heights.
			Junction from = leftBranchConnection.getSourceJunction();
			Junction to = leftBranchConnection.getTargetJunction();
			
			int iy = from.getParentContextPosition().y;
			int ix = hDist / 2;
			
			int oy = to.getParentContextPosition().y;
			leftBranchConnection.addCustomControlPoint(ix, iy);
			leftBranchConnection.addCustomControlPoint(ix, oy);

		}
		if (rightBranchConnection.getRoute() == Connection.Route.MANUAL) {
			Junction from = rightBranchConnection.getSourceJunction();
			Junction to = rightBranchConnection.getTargetJunction();

			int ix = bounds.width - hDist / 2;
			int iy = from.getParentContextPosition().y;
			int oy = to.getParentContextPosition().y;
			rightBranchConnection.addCustomControlPoint(ix, iy);
			rightBranchConnection.addCustomControlPoint(ix, oy);

		}

	}

	/**
	 * Sets the block's entry and exit points. It must run after setBounds, because the exit
	 * without a connector is placed on the bottom edge.
	 */
	private void layoutJunctionsExpanded() {
		boolean leftBranchExists = false;
		boolean leftBranchNeedConnection = false;
		boolean rightBranchExists = false;
		boolean rightBranchNeedConnection = false;
		if (leftBranchBlock != null) {
			leftBranchExists = true;
			leftBranchNeedConnection = true;
		}
		if(rightBranchBlock != null) {
			rightBranchExists = true;
			rightBranchNeedConnection = true;
		}
				
		// calculate input socket of this block
		incomingJunction = decisionSymbol.getTopJunction().createParentContextReference();

		// calculate output socket of this block
		if (connectorSymbol != null) {
			// With a connector, the block exits from its bottom junction, directly below the
			// symbol column.
			outgoingJunction = connectorSymbol.getBottomJunction()
					.createParentContextReference();
		} else if (leftBranchExists && rightBranchExists) {
			if (leftBranchNeedConnection || rightBranchNeedConnection) {
				outgoingJunction = null;
				if (leftBranchBlock.isTerminal() && rightBranchBlock.isTerminal()) {
					outgoingJunction = leftBranchBlock
							.getOutgoingJunctionReference()
							.createParentContextReference();
				} else {
					// Reached with both branches present and no connector, which means both are
					// terminal. If the right branch is terminal, the left branch's exit is used;
					// otherwise the right branch's exit is used.
					if( rightBranchBlock.isTerminal()) {
						outgoingJunction = leftBranchBlock
								.getOutgoingJunctionReference()
								.createParentContextReference();
					}
					else {
						outgoingJunction = rightBranchBlock
								.getOutgoingJunctionReference()
								.createParentContextReference();
					}
				}
			}
		} else {
			// only one block
			// connect to the bottom junction of the decision symbol
			outgoingJunction = decisionSymbol.getBottomJunction().createParentContextReference();
		}

		// The exit is moved to the bottom edge of the block, in line with the incoming junction,
		// so the line leaving the block is drawn down to the block's boundary.
		if (connectorSymbol == null && outgoingJunction != null) {
			// connections in cascade are so close that they appear as not
			// connected so we draw a small line from the junction
			
			// position output socket at very end of the block				
			outgoingJunction.setUseRefereePosition(false);

			Dimension b = getBounds();
			int borderSpacing = getVerticalBlockSpacing();

			// draw a vertical line from block to target position
			int ox = incomingJunction.getPosition().x;
			int oy = b.height;
			Point oPoint = new Point(ox, oy);

			// The referee position is where the chosen inner junction really lies; the route bends
			// from it to the new exit point.
			Point p = outgoingJunction.getRefereePosition();

			// we have to check if we have already connected some targets
			// thus we clear all control points
			outgoingJunction.clearRouteControlPoints();

			// draw small bend
			// do not draw the bend if the connection would be vertical
			if (p.x != oPoint.x) {

				// draw a horizontal line
				int oxb = oPoint.x;
				int oyb = oPoint.y - borderSpacing / 2;
				outgoingJunction.addRouteControlPoint(oxb, oyb);

				int oxc = p.x;
				int oyc = oyb;
				outgoingJunction.addRouteControlPoint(oxc, oyc);
			}
			outgoingJunction.setPosition(oPoint);
		}

	}

	/**
	 * Both lists are cleared and the collapsed diamond is re-added, so this layout does not depend
	 * on expand or collapse having rebuilt the elements.
	 */
	private void layoutBlockCollapsed() {

		clearElements();
		clearConnections();

		// get incoming and outgoing junctions
		incomingJunction = decisionSymbolCollapsed.getTopJunction()
				.createParentContextReference();
		outgoingJunction = decisionSymbolCollapsed.getBottomJunction()
				.createParentContextReference();

		// add some spacing at top and bottom
		int borderHorizontalSpacing = getHorizontalBlockSpacing();
		int borderVerticalSpacing = getVerticalBlockSpacing();
		// Horizontal spacing is used as the x margin and vertical spacing as the y margin.
		decisionSymbolCollapsed.setPosition(borderHorizontalSpacing, borderVerticalSpacing);

		addElement(decisionSymbolCollapsed);
		Dimension b = decisionSymbolCollapsed.getBounds();
		// Example: a diamond 80x40 with both spacings 10 gives a block of 100x60.
		setBounds(b.width + 2 * borderHorizontalSpacing, b.height + 2
				* borderVerticalSpacing);


	}

	/* (non-Javadoc)
	 * @see com.obbebex.tessy.coverageviewer.chartlayout.FlowBlock#getIncomingJunctionReference()
	 */
	@Override
	public JunctionReference getIncomingJunctionReference() {
		return incomingJunction;
	}

	/* (non-Javadoc)
	 * @see com.obbebex.tessy.coverageviewer.chartlayout.FlowBlock#getOutgoingJunctionReference()
	 */
	@Override
	public JunctionReference getOutgoingJunctionReference() {
		return outgoingJunction;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Only single clicks are handled here; clicks with any other count go to the superclass.
		if(e.getClickCount() == 1) {
			Point p = e.getPoint();
			DecisionSymbol symbol = null;
			if(isCollapsed()) {
				symbol = decisionSymbolCollapsed;
			}
			else {
				symbol = decisionSymbol;
			}
			Point pos = symbol.getPosition();
			// The hit test uses the symbol currently shown, expanded or collapsed, with its
			// position in this block's coordinates.
			Rectangle r = new Rectangle(pos.x, pos.y, symbol.getBounds().width, symbol.getBounds().height);
			//check if mouse is over the symbol
			// build diamond
			
			int[] kopfX = new int[] {
					r.x + r.width / 2, // top
					r.x + r.width, // right
					r.x + r.width / 2, // bottom
					r.x // left
			};
			int[] kopfY = new int[] {
					r.y, // top
					r.y + r.height / 2, // right
					r.y + r.height, // bottom
					r.y + r.height / 2 // left
			};

			// The test uses a diamond inscribed in the symbol's rectangle, so corner clicks miss.
			// Example: symbol at (10,20), size 60x40, gives the corners (40,20), (70,40), (40,60)
			// and (10,40); the point (12,22) is inside the rectangle but ignored.
			Polygon poly = new Polygon(kopfX, kopfY, kopfX.length);
			boolean isOverSymbol = poly.contains(p);
						
			if(isOverSymbol) {					
				// A click with mouse button 3 tries to open the sub-flow; other buttons notify the
				// click listeners and select the symbol.
				if(e.getButton() == MouseEvent.BUTTON3) {
					checkAndOpenSubFlow();
				}else {
					super.notifyClickListeners(new ClickEvent(this, e.getClickCount(), e.getX(), e.getY()));
					requestRepaint();					
					// A second repaint is requested only when the selection actually changes.
					if (!symbol.isSelected()) {
						symbol.setSelected(true);
						requestRepaint();
					}
				}
			}
		} else {
			super.mouseClicked(e);
		}
	}



	/**
	 * Each part is checked for null because branches may be absent, the connector is optional, and
	 * createBlocksFromModel may never have run.
	 */
	@Override
	public void dispose() {
		// free all symbol objects that were created
		if (connectorSymbol != null) {
			connectorSymbol.dispose();
		}
		if (decisionSymbol != null) {
			decisionSymbol.dispose();
		}
		if (leftBranchBlock != null) {
			leftBranchBlock.dispose();
		}
		if (rightBranchBlock != null) {
			rightBranchBlock.dispose();
		}
		if (decisionSymbolCollapsed != null) {
			decisionSymbolCollapsed.dispose();
		}
	}

	/**
	 * Returns whichever diamond the current state displays, matching the one mouseClicked tests
	 * against.
	 */
	public DecisionSymbol getDecisionSymbol() {
		if (isCollapsed()) {
			return decisionSymbolCollapsed;
		} else {
			return decisionSymbol;
		}
	}
}
