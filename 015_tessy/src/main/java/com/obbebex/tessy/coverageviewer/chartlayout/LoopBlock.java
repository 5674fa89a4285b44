/*
 * Lays out a loop as a flow-chart block made of a decision symbol, an optional connector symbol
 * used when the loop is not a pre-check, and an optional nested body block, or, when collapsed,
 * one diamond labelled LOOP. createBlocksFromModel builds these parts and calls expand.
 * layoutCompositeElement later positions whichever form is shown, sets the block bounds, chooses
 * the incoming and outgoing junction references and draws the connections. In the expanded form
 * those steps must run in that order, because connection routes read the bounds, the junction
 * positions and the outgoing junction field. Single clicks are hit-tested against the diamond of
 * the decision symbol currently shown.
 */
package com.obbebex.tessy.coverageviewer.chartlayout;

import com.obbebex.tessy.coverageviewer.chartlayout.Connection.BranchType;
import com.obbebex.tessy.coverageviewer.chartlayout.Connection.Route;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.ConnectorSymbol;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.DecisionSymbol;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.GotoSymbol;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.SymbolElement;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.SymbolJunction;
import com.obbebex.tessy.coverageviewer.listeners.ClickEvent;
import com.obbebex.tessy.coverageviewer.misc.Helper;
import com.obbebex.tessy.coverageviewer.model.chart.LoopModel;
import com.obbebex.tessy.coverageviewer.model.code.ConditionSourceCodeDataModel;
import com.obbebex.tessy.coverageviewer.model.code.SourceCodeDataModel;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import org.eclipse.swt.SWT;

public class LoopBlock extends FlowBlock {
	
	private DecisionSymbol				decisionSymbol;
	private ConnectorSymbol				connectorSymbol;
	private FlowBlock					bodyBlock;
	private JunctionReference 			incomingJunction;
	private JunctionReference 			outgoingJunction;
	/**
	 * Shown instead of the expanded parts while the block is collapsed. Its coverage comes from
	 * all source code models of the loop rather than from the condition alone.
	 */
	private DecisionSymbol				decisionSymbolCollapsed;
	
	public LoopBlock(LoopModel model)
	{
		super(model, true);
	}
	
	@Override
	public LoopModel getModel()
	{
		return (LoopModel)super.getModel();
	}
	
	@Override
	public void createBlocksFromModel(LayoutHints hints)
	{
		LoopModel model = getModel();
		ConditionSourceCodeDataModel conditionSourceCode = ((ConditionSourceCodeDataModel)model.getSourceCodeModel());
		// Stays true only if every model in the list is covered, so an empty list counts as
		// covered.
		boolean loopBodyCovered = true;
		for (SourceCodeDataModel sourceCodeModel : model.getSourceCodeModelList()) {
			if (!((ConditionSourceCodeDataModel)sourceCodeModel).isCovered()) {
				loopBodyCovered = false;
				break;
			}
		}
		// Every connection built below is tagged with this ID through getConditionID.
		setConditionID( ((ConditionSourceCodeDataModel)model.getSourceCodeModel()).getConditionID());
		decisionSymbol = new DecisionSymbol(model.getCondition().getDisplayString(),conditionSourceCode.isCovered());
		if (model.getSubFlowID() != null) {
			decisionSymbol.setSubFlowable(true);
		}
		symbol = decisionSymbol;
		bodyBlock = null;
		
		FlowBlockFactory factory = FlowBlockFactory.getInstance();
		if (model.hasBody())
			bodyBlock = factory.createFlowBlock(model.getBody(), hints);
		
		// Only non-pre-check loops get a connector. It becomes the top entry symbol and the target
		// of the loop-back edge.
		if (!model.isPrecheck())
			connectorSymbol = new ConnectorSymbol();
		decisionSymbolCollapsed = new DecisionSymbol(loopBodyCovered);
		decisionSymbolCollapsed.setLabelText(new String[]{"LOOP", model.hasBody()?"(with body)":"(with no body)"});
		decisionSymbolCollapsed.setLabelStyle(SWT.BOLD);
			
		expand();
	}

	private void layoutConnectionsExpanded()
	{
		// Layout can run more than once, so old connections are removed before new ones are built.
		clearConnections();
		
		LoopModel model = getModel();
		if (bodyBlock != null) {
			SymbolElement srcSymbol;
			if (model.isPrecheck())
				srcSymbol = decisionSymbol;
			else
				srcSymbol = connectorSymbol;
			SymbolJunction src = srcSymbol.getBottomJunction();
			JunctionReference dest = bodyBlock.getIncomingJunctionReference();
			Connection conn = new Connection(this, src, dest, Route.VERTICAL_HORIZONTAL_VERTICAL);
			// In a post-check loop the edge from the connector into the body is plain flow, while
			// in a pre-check loop it is the branch of the condition that enters the body.
			if (model.isPostcheck())
				conn.setBranchType(BranchType.UNSPECIFIED);
			else
				conn.setBranchType(BranchType.LOOP_BODY);
			conn.setConditionID(getConditionID());
			addConnection(conn);
		
			if (model.isPostcheck()) {
				JunctionReference bodyOut = bodyBlock.getOutgoingJunctionReference();
				SymbolJunction decisionTop = decisionSymbol.getTopJunction();
				conn = new Connection(this, bodyOut, decisionTop, Route.VERTICAL_HORIZONTAL_VERTICAL);
				// A body that ends in a goto never falls through into the condition, so its edge
				// is marked not reached.
				if (Helper.getOwnerFromJunction(bodyOut) instanceof GotoSymbol)
					conn.setBranchType(BranchType.NOT_REACHED);
				else
					conn.setBranchType(BranchType.UNSPECIFIED);
				conn.setConditionID(getConditionID());
				addConnection(conn);
			}
		} else if (model.isPostcheck()) {
			SymbolJunction src = connectorSymbol.getBottomJunction();
			SymbolJunction dest = decisionSymbol.getTopJunction();
			Connection conn = new Connection(this, src, dest, Route.VERTICAL_HORIZONTAL_VERTICAL);
			conn.setBranchType(BranchType.UNSPECIFIED);
			conn.setConditionID(getConditionID());
			addConnection(conn);
		}
		
		int horzSpacing = getHorizontalBlockSpacing();
		int vertSpacing = getVerticalBlockSpacing();
		Dimension bounds = getBounds();
		
		if (model.isPrecheck()) {
			// The back edge runs down one vertical spacing from the body's exit, right to a lane
			// at bounds.width - horzSpacing/2, then up to the decision's right side. For a width
			// of 180 and a spacing of 20, the lane sits at x = 170.
			if (bodyBlock != null) {
				Junction src = bodyBlock.getOutgoingJunctionReference();
				Junction dest = decisionSymbol.getRightJunction();
				Connection conn = new Connection(this, src, dest, Route.MANUAL);
				
				int x = src.getParentContextPosition().x;
				int y = src.getParentContextPosition().y;
				int y2 = dest.getParentContextPosition().y;
				
				conn.addCustomControlPoint(x, y + vertSpacing);
				conn.addCustomControlPoint(bounds.width - horzSpacing/2, y + vertSpacing);
				conn.addCustomControlPoint(bounds.width - horzSpacing/2, y2);
				// A terminal body never returns to the condition, so the back edge is marked not
				// reached.
				if (!bodyBlock.isTerminal())
					conn.setBranchType(BranchType.UNSPECIFIED);
				else
					conn.setBranchType(BranchType.NOT_REACHED);
				conn.setConditionID(getConditionID());
				addConnection(conn);
			} else {
				// With no body, the loop is drawn from the decision's bottom back to its right
				// side. The drop is round(vertSpacing / 1.5), for example 20 for a spacing of 30.
				Junction src = decisionSymbol.getBottomJunction();
				Junction dest = decisionSymbol.getRightJunction();
				Connection conn = new Connection(this, src, dest, Route.MANUAL);
				
				int x = src.getParentContextPosition().x;
				int y = src.getParentContextPosition().y;
				int y2 = dest.getParentContextPosition().y;
				
				conn.addCustomControlPoint(x, y + Math.round(vertSpacing/1.5f));
				conn.addCustomControlPoint(bounds.width - horzSpacing/2, y + Math.round(vertSpacing/1.5f));
				conn.addCustomControlPoint(bounds.width - horzSpacing/2, y2);
				conn.setBranchType(BranchType.LOOP_BODY);
				conn.setConditionID(getConditionID());
				addConnection(conn);
			}
			
			// The exit leaves the block at its bottom edge, in the column of the decision's top
			// junction. Its route points form a lane at x = horzSpacing/2 between half a spacing
			// above the bottom and the height of the decision's left junction. outgoingJunction
			// must already be set by layoutJunctionsExpanded.
			int y = decisionSymbol.getLeftJunction().getParentContextPosition().y;
			int x = decisionSymbol.getPosition().x+decisionSymbol.getTopJunction().getPosition().x;
			int y2 = bounds.height;
			outgoingJunction.setUseRefereePosition(false);
			outgoingJunction.setPosition(x, y2);
			outgoingJunction.addRouteControlPoint(x, y2 - vertSpacing/2);
			outgoingJunction.addRouteControlPoint(horzSpacing/2, y2 - vertSpacing/2);
			outgoingJunction.addRouteControlPoint(horzSpacing/2, y);
		} else {
			// In a post-check loop, the back edge goes from the decision's right side along the
			// right lane to the connector's right side.
			Junction src = decisionSymbol.getRightJunction();
			Junction dest = connectorSymbol.getRightJunction();
			Connection conn = new Connection(this, src, dest, Route.MANUAL);
			
			int y = src.getParentContextPosition().y;
			int y2 = dest.getParentContextPosition().y;
			
			conn.addCustomControlPoint(bounds.width - horzSpacing/2, y);
			conn.addCustomControlPoint(bounds.width - horzSpacing/2, y2);
			if (bodyBlock != null && bodyBlock.isTerminal())
				conn.setBranchType(BranchType.NOT_REACHED);
			else
				conn.setBranchType(BranchType.LOOP_BODY);
			conn.setConditionID(getConditionID());
			addConnection(conn);
		}
	}
	
	private void layoutJunctionsExpanded()
	{
		// Pre-check loops are entered at the decision's top and left by its left junction, which
		// layoutConnectionsExpanded then moves. Other loops are entered at the connector's top and
		// left by the decision's bottom.
		if (getModel().isPrecheck()) {
			incomingJunction = decisionSymbol.getTopJunction().createParentContextReference();
			outgoingJunction = decisionSymbol.getLeftJunction().createParentContextReference();
		} else {
			incomingJunction = connectorSymbol.getTopJunction().createParentContextReference();
			outgoingJunction = decisionSymbol.getBottomJunction().createParentContextReference();
		}
	}
	
	@Override
	protected void layoutCompositeElement()
	{
		if (!isCollapsed())
			layoutBlockExpanded();
		else
			layoutBlockCollapsed();
	}
	
	private void layoutBlockExpanded()
	{
		LoopModel model = getModel();
		
		int vertSpacing = getVerticalBlockSpacing();
		int horzSpacing = getHorizontalBlockSpacing();
		SymbolElement top;
		if (model.isPrecheck())
			top = decisionSymbol;
		else
			top = connectorSymbol;
		
		int left = 0, right = 0;
		
		int y = 0;
		Point bottom = top.getBottomJunction().getPosition();
		
		// left and right measure how far the parts reach on each side of one shared column. That
		// column passes through the top symbol's bottom junction, the body's entry and, for
		// post-check loops, the decision's top junction. For a decision 60 wide and a body 140
		// wide entered at x = 50, left = 50 and right = 90. Adding a spacing of 20 to each side
		// gives a width of 180.
		left = right = decisionSymbol.getBounds().width/2;
		if (bodyBlock != null) {
			Point body = bodyBlock.getIncomingJunctionReference().getPosition();
			left = Math.max(left, body.x);
			right = Math.max(right, bodyBlock.getBounds().width - body.x);
		} else {
			// Without a body, half a spacing more is reserved on the right for the lane of the
			// self-loop.
			right += horzSpacing/2;
		}
		if (model.isPostcheck()) {
			Point body = decisionSymbol.getTopJunction().getPosition();
			left = Math.max(left, body.x);
			right = Math.max(right, decisionSymbol.getBounds().width - body.x);
		}
		right += horzSpacing;
		
		left += horzSpacing;
		
		int x = 0;
		// Each part is placed below the previous one, with one vertical spacing between them. The
		// block starts and ends with half a spacing.
		y = vertSpacing/2;
		top.setPosition(left - top.getBottomJunction().getPosition().x, y);
		y += top.getBounds().height + vertSpacing;
		
		if (bodyBlock != null) {
			x = left - bodyBlock.getIncomingJunctionReference().getPosition().x;
			bodyBlock.setPosition(x, y);
			y += bodyBlock.getBounds().height + vertSpacing;
		} else {
			// Without a body, the extra gap leaves room for the self-loop drop or for the edge
			// from the connector to the decision.
			y += vertSpacing;
		}
		if (model.isPostcheck()) {
			x = left - decisionSymbol.getTopJunction().getPosition().x;
			decisionSymbol.setPosition(x, y);
			y += decisionSymbol.getBounds().height + vertSpacing/2;
		} else if (bodyBlock != null) {
			// A pre-check loop with a body needs room below the body for the back edge and for the
			// exit route.
			y += vertSpacing;
		}
	
		// The bounds are set before junctions and connections are built, because the connection
		// lanes are placed from the block's width and height.
		setBounds(left + right, y);
		layoutJunctionsExpanded();
		layoutConnectionsExpanded();
	}
	
	private void layoutBlockCollapsed()
	{
		// Replaces whatever expand or collapse added. The block is inset by one spacing on each
		// side. For example, a 60x40 symbol with spacings of 20 gives a 100x80 block.
		clearElements();
		clearConnections();
		incomingJunction = decisionSymbolCollapsed.getTopJunction().createParentContextReference();
		outgoingJunction = decisionSymbolCollapsed.getBottomJunction().createParentContextReference();
		
		int horzSpacing = getHorizontalBlockSpacing();
		int vertSpacing = getVerticalBlockSpacing();
		
		decisionSymbolCollapsed.setPosition(horzSpacing, vertSpacing);
		addElement(decisionSymbolCollapsed);
		
		Dimension bounds = decisionSymbolCollapsed.getBounds();
		setBounds(bounds.width + horzSpacing*2, bounds.height + vertSpacing*2);
	}

	@Override
	protected void expand()
	{
		// Only rebuilds the child list and marks the block dirty. Positions, junctions and
		// connections come from layoutCompositeElement.
		clearElements();
		clearConnections();
		
		addElement(decisionSymbol);
		if (connectorSymbol != null)
			addElement(connectorSymbol);
		if (bodyBlock != null)
			addElement(bodyBlock);
		
		setDirty(true);
	}
	
	@Override
	protected void collapse()
	{
		clearElements();
		clearConnections();
		
		addElement(decisionSymbolCollapsed);
		
		setDirty(true);
	}
	
	@Override
	public JunctionReference getIncomingJunctionReference()
	{
		return incomingJunction;
	}
	
	@Override
	public JunctionReference getOutgoingJunctionReference()
	{
		return outgoingJunction;
	}
	
	@Override
	public void mouseClicked(MouseEvent e) 
	{
		// Only single clicks are handled here, and other click counts go to the superclass. The
		// hit area is the diamond whose corners are the midpoints of the shown symbol's bounding
		// edges, so clicks in the corners of the box miss it.
		if (e.getClickCount() == 1) {
			Point point = e.getPoint();
			DecisionSymbol decisionSymbol =  isCollapsed()?decisionSymbolCollapsed:this.decisionSymbol;
			Point position =  decisionSymbol.getPosition();
				
			Rectangle bounds = new Rectangle(position.x, position.y, decisionSymbol.getBounds().width, decisionSymbol.getBounds().height);
		
			int xPoints[] = new int[] {
				bounds.x+bounds.width/2,
				bounds.x+bounds.width,
				bounds.x+bounds.width/2,
				bounds.x,
			};
			int yPoints[] = new int[] {
				bounds.y,
				bounds.y+bounds.height/2,
				bounds.y+bounds.height,
				bounds.y+bounds.height/2,
			};
			Polygon polygon = new Polygon(xPoints, yPoints, xPoints.length);
			
			
			
			if (polygon.contains(point)) {
				// A right-button click opens the sub-flow. Any other button notifies the listeners
				// and selects the symbol, and a repaint is requested only when the selection
				// actually changes.
				if (e.getButton() == MouseEvent.BUTTON3)
					checkAndOpenSubFlow();
				else  {
					notifyClickListeners(new ClickEvent(this, e.getClickCount(), e.getX(),e.getY()));
					if (!decisionSymbol.isSelected()) {
						decisionSymbol.setSelected(true);
						requestRepaint();
					}
				}
			}
		} else {
			super.mouseClicked(e);
		}
	}
	
	@Override
	public void dispose()
	{
		// Each part is checked for null because the connector and body are optional and no field
		// is set before createBlocksFromModel runs.
		if (connectorSymbol != null) {
			connectorSymbol.dispose();
		}
		if (decisionSymbol != null) {
			decisionSymbol.dispose();
		}
		if (bodyBlock != null) {
			bodyBlock.dispose();
		}
		if (decisionSymbolCollapsed != null ) {
			decisionSymbolCollapsed.dispose();
		}
	}

	/**
	 * Returns the symbol that matches the current collapsed state, the same choice that
	 * mouseClicked makes.
	 */
	public DecisionSymbol getDecisionSymbol() {
		if (isCollapsed())
			return decisionSymbolCollapsed;
		return decisionSymbol;
	}
	
}
