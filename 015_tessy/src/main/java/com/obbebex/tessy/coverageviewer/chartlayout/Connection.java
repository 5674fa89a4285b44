package com.obbebex.tessy.coverageviewer.chartlayout;

import com.obbebex.tessy.coverageviewer.chartlayout.symbols.DecisionSymbol;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.LabelElement;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.TerminalSymbol;
import com.obbebex.tessy.coverageviewer.controller.MasterController;
import com.obbebex.tessy.coverageviewer.misc.Helper;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class Connection implements Selectable {

	public enum BranchType {
		THEN,
		ELSE,
		UNSPECIFIED, 
		LOOP_BODY,
		LOOP_EXIT,
		NOT_REACHED,
		SWITCH, //Decision
		CASE,  //Connection between switch and case
		LABEL,
		NO_DEF
	    }
	
	public enum Route {
		MANUAL,
		DIRECT,
		HORIZONTAL_VERTICAL,
		HORIZONTAL_VERTICAL_HORIZONTAL,
		VERTICAL_HORIZONTAL,
		VERTICAL_HORIZONTAL_VERTICAL
	}
	
	private CompositeChartElement parent;
	
	private int conditionID = -1;
	private int caseID = -1;
	private int labelID = -1;
	private boolean bInitalSwitch = false;
	
	private Junction sourceJunction;
	private Junction targetJunction;
	private List<java.awt.Point> customControlPoints;
	
	private LabelElement label;

	private Route route;
	private BranchType branchtype = BranchType.UNSPECIFIED;
	
	private boolean isInitial = false;
	
	private boolean bHighlighted;
	private boolean bBranchReached;
	private boolean bBranchReachInited = false;
	
	private Color normalColor;
	private Color highlightColor;
	private Color backgroundColor;
	private Color branchReachedColor;
	private Color branchNotReachedColor;
	
	private int iCount=0;
	private Point pLabelSize = new Point(0,0);
	private java.awt.Point pCounterPos =new java.awt.Point();
	private boolean isRendered = true;
	private String connectionID = null;
	
	private List<Rectangle> collisionrects = null;

	private ArrayList<Connection> prevConnections = new ArrayList<>();
	private ArrayList<Connection> nextConnections = new ArrayList<>();
	
	//Synthetic connections to simulate evaluation flow
	private boolean bElseSynthetic = false;
	
	public Connection(CompositeChartElement parent) {
		this(parent, null, null, Route.DIRECT,null);
	}
	
	public Connection(CompositeChartElement parent, String labelText)
	{
		this(parent, null, null, Route.DIRECT,labelText);
	}
	
	/**
	 * Default constructor 
	 * @param source
	 * @param target
	 */
	public Connection(CompositeChartElement parent, Junction source, Junction target, Route route, String labelText) {
		this.sourceJunction = source;
		this.targetJunction = target;
		this.route = route;
		this.label = new LabelElement(labelText, 2, 9.0f);
		this.customControlPoints = new ArrayList<>();
		this.parent = parent;
		// A connection leaving a decision that sits directly in a LoopBlock is marked as that
		// loop's exit and takes over the loop's condition ID; other connections start as
		// UNSPECIFIED.
		ChartElement sourceElement =  Helper.getOwnerFromJunction(source);
		if ((sourceElement instanceof DecisionSymbol) && (sourceElement.getParentElement() instanceof LoopBlock)) {
			//explicitly set connection from decision to parent loop block as loop exit connection.
			LoopBlock loopBlock = (LoopBlock)sourceElement.getParentElement();
			this.setBranchType(BranchType.LOOP_EXIT);
			this.setConditionID(loopBlock.getConditionID());
		}
		initUI();
	}
	
	/**
	 * Constructor with waypoints
	 * @param source
	 * @param target
	 * @param waypoints
	 */
	public Connection(CompositeChartElement parent, Junction source, Junction target, java.awt.Point waypoints[], String labelText) {
		// Waypoints make the route MANUAL so layout() keeps them.
		this(parent, source, target, Route.MANUAL,labelText);
	    if (waypoints != null)
	    	this.customControlPoints.addAll(Arrays.asList(waypoints));
	}
	
	/**
	 * Constructor with waypoints
	 * @param source
	 * @param target
	 * @param waypoints
	 */
	public Connection(CompositeChartElement parent, Junction source, Junction target, List<java.awt.Point> waypoints, String labelText) {
		this(parent, source, target,Route.MANUAL,labelText);
	    if (waypoints != null)
	    	this.customControlPoints.addAll(waypoints);
	}
	
	/**
	 * helper constructor with waypoints
	 * @param sourceTerminal
	 * @param targetTerminal
	 * @param waypoints
	 */
	public Connection(CompositeChartElement parent,Junction sourceTerminal, Junction targetTerminal, java.awt.Point[] waypoints)
	{
		this(parent,sourceTerminal, targetTerminal, waypoints,null);
	}
	
	/**
	 * helper constructor
	 * @param sourceTerminal
	 * @param targetTerminal
	 */
	public Connection(CompositeChartElement parent,Junction sourceTerminal, Junction targetTerminal,Route route)
	{
		this(parent,sourceTerminal, targetTerminal,route,null);
	}

	/**
	 * helper constructor
	 * @param sourceTerminal
	 * @param targetTerminal
	 */
	public Connection(CompositeChartElement parent, Junction sourceTerminal, Junction targetTerminal)
	{
		this(parent,sourceTerminal, targetTerminal,Route.MANUAL);
	}
	
	private void initUI()
	{
		normalColor = SysWrap.BLACK; 
		backgroundColor = SysWrap.WHITE;
		highlightColor = SysWrap.MAGENTA;
		branchReachedColor = SysWrap.GREEN;
		branchNotReachedColor = SysWrap.RED;
	}

	/**
	* Returns user defined routing control points
	*/
	public List<java.awt.Point> getCustomControlPoints() {
		return customControlPoints;
	}
	
	/**
	* Returns the routing control points in the source terminal context.
	*/
	public List<java.awt.Point> getSourceRoutingControlPoints() {
		List<java.awt.Point> pointsInParentContext =new ArrayList<>();
		pointsInParentContext.addAll(sourceJunction.getParentContextRouteControlPoints());
		// the points of the source context have to be reversed to get the order right...
		Collections.reverse(pointsInParentContext);
		return pointsInParentContext;
	}
	
	/**
	 * Returns the routing control points in the target terminal context.
	 * @return
	 */
	public List<java.awt.Point> getTargetRoutingControlPoints() {
		return targetJunction.getParentContextRouteControlPoints();
	}
	
	/**
	 * 
	 * Returns all control points for drawing, based on routing and custom route points.
	 * @return
	 */
	public List<java.awt.Point> getAllControlPoints() {
		// Order matters for drawing: source routing points, source position, custom points, target
		// position, target routing points.
		List<java.awt.Point> pointsInParentContext = new ArrayList<>();
		pointsInParentContext.addAll(getSourceRoutingControlPoints());
		pointsInParentContext.add(sourceJunction.getParentContextPosition());
		pointsInParentContext.addAll(getCustomControlPoints());
		pointsInParentContext.add(targetJunction.getParentContextPosition());
		pointsInParentContext.addAll(getTargetRoutingControlPoints());
		return pointsInParentContext;
	}
	
	/**
	 * Adds user defined routing control point
	 * @param location
	 */
	public void addCustomControlPoint(java.awt.Point location) {
		// Adding a point switches the route to MANUAL so the next layout() does not wipe it; a
		// duplicate point is ignored and leaves the route unchanged.
		if (!customControlPoints.contains(location)) {
			this.customControlPoints.add( location );
			setRoute(Route.MANUAL);
		}
	}

	/**
	 * Adds user defined routing control point
	 * @param x
	 * @param y
	 */
	public void addCustomControlPoint(int x, int y) {
		addCustomControlPoint(new java.awt.Point(x,y));
	}
	
	/**
	 * Removes user defined routing control point in source context.
	 * @param location
	 */
	public void removeCustomControlPoint(java.awt.Point location) {
		customControlPoints.remove(location);
	}
	
	/**
	 * Removes all user defined routing control point in source context.
	 */
	public void clearCustomControlPoints() {
		customControlPoints.clear();
	}

	/**
	 * Returns the label element.
	 */
	public LabelElement getLabel() {
		return label;
	}
	
	/**
	 * sets the label contents aka label text
	 * @param text
	 */
	public void setLabelText(String text) {
		label.setText(text);
	}

	/**
	 * Returns the source terminal.
	 * @return Junction
	 */
	public Junction getSourceJunction() {
		return sourceJunction;
	}
	
	/**
	 * Returns parent composite element.
	 * @return CompositeChartElement
	 */
	public CompositeChartElement getParent() {
		return parent;
	}
	
	/**
	 * set the source terminal.
	 */
	public void setSourceJunction(Junction junction) {
		this.sourceJunction = junction;
	}

	/**
	 * Returns the target terminal.
	 * @return Junction
	 */
	public Junction getTargetJunction() {
		return targetJunction;
	}

	/**
	 * Set the target terminal.
	 * @param junction
	 */
	public void setTargetJunction(Junction junction) {
		this.targetJunction = junction;
	}
	
	/**
	 * Returns the route for this connection.
	 * @return Route
	 */
	public Route getRoute() {
		return this.route;
	}
	
	/**
	 * Returns the branchType of connection aka THEN, ELSE, UNSPECIFIED
	 * @return
	 */
	public BranchType getBranchType()
	{
		return this.branchtype;
	}
	
	/**
	 * Set the route for this connection.
	 * @param route
	 */
	public void setRoute(Route route) {
		this.route = route;
	}
	
	/**
	 * Sets the branchType of connection aka THEN, ELSE, UNSPECIFIED
	 * @param branchType
	 */
	public void setBranchType(BranchType branchType)
	{
		this.branchtype = branchType;
	}

	/**
	 * Checks if connection is selected.
	 */
	@Override
	public boolean isSelected() 
	{
		return bHighlighted;

	}

	/**
	 * Sets highlight (selection) state of connection.
	 */
	@Override
	public void setSelected(boolean highlight) {
		this.bHighlighted = highlight;
	}
	
	public void setCovered(boolean covered) {
		this.bBranchReachInited = true;
		this.bBranchReached = covered;
	}
	
	public void resetBranchReachInited()
	{
		this.bBranchReachInited =false;
	}
	
	public boolean isCovered() {
		return bBranchReached;
	}
	
	/**
	 * Returns highlight color for connection
	 * @return Color
	 */
	public Color getHighlightColor() {
		return highlightColor;
	}

	/**
	 * Sets highlighting color for connection
	 * @param highlightColor
	 */
	public void setHighlightColor(Color highlightColor) 
	{
		this.highlightColor = highlightColor;
	}

	/**
	 * Creates the control points according choosen route<br>
	 * and create the label position.
	 */
	public void layout()
	{
		int xs =sourceJunction.getParentContextPosition().x;
		int ys = sourceJunction.getParentContextPosition().y;
		int xt = targetJunction.getParentContextPosition().x;
		int yt = targetJunction.getParentContextPosition().y;

		//Do automatic routing only if not set manualy
		if (route != Route.MANUAL)
		{
			customControlPoints.clear();
	
			if(route == Route.HORIZONTAL_VERTICAL){  //"-|"
				if(xs != xt)//avoid 0 length segment
					customControlPoints.add(new java.awt.Point(xt, ys));
			}
			else if(route == Route.VERTICAL_HORIZONTAL){ //"|-"
				if(ys != yt)//avoid 0 length segment
					customControlPoints.add(new java.awt.Point(xs, yt));
			}
			else if(route == Route.VERTICAL_HORIZONTAL_VERTICAL){
				int middleY= ys;
				if(ys != yt){//avoid 0 length segment
					// Midpoint is rounded from a float division: ys=10, yt=15 gives 12.5, rounded
					// to 13.
					middleY =Math.round(((ys+yt) / 2f));
					customControlPoints.add(new java.awt.Point(xs, middleY));
				}
				
				if(xs != xt)//avoid 0 length segment
					customControlPoints.add(new java.awt.Point(xt, middleY));
			}
			else if(route == Route.HORIZONTAL_VERTICAL_HORIZONTAL){  //"-| ... |-"
				int middleX= xs;
				if(xs != xt){//avoid 0 length segment
					middleX =Math.round(((xs+xt) / 2f));
					customControlPoints.add(new java.awt.Point(middleX, ys));
				}
				
				if(ys != yt)//avoid 0 length segment
					customControlPoints.add(new java.awt.Point(middleX, yt));
			}
		}
		applyAutomaticLabelPosition();
	}
	
	/**
	 * Places the counter and the label in the middle of the first segment.
	 */
	public void applyAutomaticLabelPosition()
	{
		// The label goes at the midpoint of the first segment of getAllControlPoints, whose first
		// point is the outermost source routing point when the source has any, otherwise the
		// source position.
		List<java.awt.Point> points = getAllControlPoints();
		java.awt.Point ptSrc = points.get(0);
		java.awt.Point ptTgt = points.get(1);
		
			LabelElement label = getLabel();
			
			int labelX = 0;
			if(ptTgt.x<ptSrc.x)
				labelX =  ptSrc.x - (ptSrc.x-ptTgt.x)/2;
			else
				labelX = ptSrc.x + (ptTgt.x-ptSrc.x)/2;
			
			pCounterPos.x = labelX;
			
			int labelY = 0;
			if (ptTgt.y > ptSrc.y)
				labelY = ptTgt.y - (ptTgt.y - ptSrc.y)/2;
			else
				labelY = ptTgt.y + (ptSrc.y - ptTgt.y)/2;
			
			pCounterPos.y = labelY;
			if (FlowChartPanel.getInstance() != null)
			{
				// Below 20% zoom the label is pinned to the segment start instead of its midpoint.
				if(FlowChartPanel.getInstance().getZoom()<0.2)
					label.setPosition(ptSrc);
				else
					label.setPosition(labelX, labelY);
			}
	}
	
	/**
	 * Render connection  
	 */
	public void render(GC g) {
		if (isRendered == false)
			return;
		// A connection from a non-terminal TerminalSymbol to another TerminalSymbol is hidden
		// together with its target, and stays hidden on every later render because isRendered is
		// cleared here.
		ChartElement sourceOwner = Helper.getOwnerFromJunction(sourceJunction);
		if ((sourceOwner instanceof TerminalSymbol)){
			if (!((TerminalSymbol)sourceOwner).isTerminal())
			{
				ChartElement targetOwner = Helper.getOwnerFromJunction(targetJunction);
				if (targetOwner instanceof TerminalSymbol)
				{
					isRendered = false;
					((TerminalSymbol)targetOwner).setRender(false);
					return;
				}
			}
		}
		
		// Consecutive equal points are dropped so the arrow direction is taken from a segment of
		// non-zero length; with a zero-length last segment atan2 would give angle 0 and the arrow
		// would always point right.
		List<java.awt.Point> allPoints = removeFollowUpDuplicates(getAllControlPoints());
		int[] allPointsAsArray = new int[allPoints.size()*2];
		int index = 0;
        for (java.awt.Point point : allPoints) {
        	allPointsAsArray[index]= point.x;
        	index++;
        	allPointsAsArray[index]= point.y;
        	index++;
            g.setForeground(SysWrap.BLACK);
        }

        if (isSelected())
        {
        	int alpha = g.getAlpha();
        	g.setAlpha(255);
        	g.setBackground(SysWrap.SELECTION_BACKGROUND);
        	createBackgroundRects();
        	for (Rectangle rect: collisionrects) {
        		g.fillRectangle(rect);
        	}
        	g.setAlpha(alpha);
        }		
        
        // the line...
        g.setLineWidth(1);
        
        // Coverage colours apply only after setCovered has been called at least once; until then,
        // or after resetBranchReachInited, the line is drawn in the normal colour whatever
        // bBranchReached holds.
        if(bBranchReachInited){
        	if(bElseSynthetic){
        		g.setForeground(SysWrap.DARK_GRAY);
        		g.setBackground(SysWrap.DARK_GRAY);
        	}
        	else if(isCovered() && branchtype != BranchType.NOT_REACHED){
        		g.setForeground(branchReachedColor);
        		g.setBackground(branchReachedColor);
        		g.setLineWidth(2);
        	}
        	else{      		
        		// Dashed style is reset to solid before the arrow is drawn, so only the line is
        		// dashed.
        		g.setLineDash(new int[] {2});
        		g.setForeground(branchNotReachedColor);
        		g.setBackground(branchNotReachedColor);
        	}
        }
        else{
        	g.setForeground(normalColor);
        	g.setBackground(normalColor);
        }
    
        g.drawPolyline(allPointsAsArray);

        // the arrow...
        g.setLineDash(null);
        // The arrow head uses the last two polyline points, so at least two distinct points must
        // remain after duplicate removal; a connection whose source and target coincide with no
        // control points leaves one point and this index goes negative.
        java.awt.Point last = new java.awt.Point(allPointsAsArray[allPointsAsArray.length-4],allPointsAsArray[allPointsAsArray.length-3]);
        java.awt.Point p = new java.awt.Point(allPointsAsArray[allPointsAsArray.length-2],allPointsAsArray[allPointsAsArray.length-1]);

        double xVector = p.x - last.x;
        double yVector = p.y - last.y;
        double angle = Math.atan2(yVector, xVector);
        
        float sin = (float) Math.sin(angle);
        float cos = (float) Math.cos(angle);
        float arrowX = -6f;
    	float arrowY =  3f;
        
    	// Rotates the arrow wing offset (-6, 3) by the last segment's angle; for a segment
    	// pointing right (angle 0) the wings land at (p.x-6, p.y+3) and (p.x-6, p.y-3).
    	int x1 = Math.round(p.x + arrowX * cos - arrowY * sin);
    	int y1 = Math.round(p.y + arrowX * sin + arrowY * cos);
    	int x2 = Math.round(p.x + arrowX * cos - -arrowY * sin);
    	int y2 = Math.round(p.y + arrowX * sin + -arrowY * cos);
        int[] arrowPointsAsArray = new int[6];
	    arrowPointsAsArray[0] = x1;
	    arrowPointsAsArray[1] = y1;
	    arrowPointsAsArray[2] = p.x;
	    arrowPointsAsArray[3] = p.y;
	    arrowPointsAsArray[4] = x2;
	    arrowPointsAsArray[5] = y2;
	    g.fillPolygon(arrowPointsAsArray);
	    g.drawPolygon(arrowPointsAsArray);

        g.setBackground(backgroundColor);

        g.setBackground(backgroundColor);
        g.setLineWidth(1);

        // counter...
        if(iCount>0 && branchtype != BranchType.NOT_REACHED){
     	   int size=0;
     	   if(parent instanceof FlowBlock){
     			size = MasterController.getInstance(((FlowBlock)parent).getModel().getFunctionID()).getFlowAreaView().getFlowChartPanel().getRequiredCounterSize();
     	   }
    	    	
     	   Font f = new Font(SysWrap.DISPLAY, "Arial",size,SWT.BOLD|SWT.NORMAL);  
        	g.setFont(f);
        	g.setForeground(SysWrap.BLACK);
        	g.drawString(Integer.toString(iCount), pCounterPos.x, pCounterPos.y,true);
        	pLabelSize = g.stringExtent(Integer.toString(iCount));
            f.dispose();
        }
	}

	/**
	 * 
	 * @param points
	 * @return a collection of points without following duplicates.
	 */
	private List<java.awt.Point> removeFollowUpDuplicates(List<java.awt.Point> points) {
		List<java.awt.Point> filtered = new ArrayList<>();
		java.awt.Point prev = null;
		for (java.awt.Point point: points)
		{
			// Keeps the first point and every point that differs from the one before it; an empty
			// input gives an empty list.
			if (prev == null)
			{
				filtered.add(point);
				prev = point;
			}
			else if ((prev.x != point.x) || (prev.y != point.y))
			{
				filtered.add(point);
				prev = point;
			}
		}
		return filtered;
	}

	public int getConditionID() {
		return conditionID;
	}

	public void setConditionID(int conditionID) {
		this.conditionID = conditionID;
	}
	
	public boolean isInitial() {
		return isInitial;
	}

	public void setInitial(boolean isInitial) {
		this.isInitial = isInitial;
	}

	/**
	 * creates collision rects along connection for selection state.
	 */
	private void createBackgroundRects(){
		// Builds 11-pixel-wide hit areas around each segment, used for the selection background
		// and for containsPoint; a segment from (0,0) to (20,0) gives the rectangle x=0, y=-5,
		// width 26, height 11.
		collisionrects =new ArrayList<>();
		
		int iHalfAreaWidth = 5;
		int iAreaWidth = 11;

		List<java.awt.Point> allPoints = this.getAllControlPoints();
		int allPointsSize = allPoints.size();
		for (int iPoint=0;iPoint<allPointsSize-1;iPoint++)
		{
			java.awt.Point srcPoint = allPoints.get(iPoint);
			java.awt.Point destPoint = allPoints.get(iPoint+1);

			//create rect from point to point
			int t_x = 0;
			int t_y = 0;
			int t_width = 0;
			int t_height = 0;
			
			if(destPoint.x > srcPoint.x){
				t_x = srcPoint.x;
				t_y = srcPoint.y - iHalfAreaWidth;
				t_width = destPoint.x - srcPoint.x + iAreaWidth/2 + 1;
				t_height = iAreaWidth;
			}
			else if(destPoint.x < srcPoint.x){
				t_x = destPoint.x - iHalfAreaWidth;
				t_y = destPoint.y - iHalfAreaWidth;
				t_width = srcPoint.x - destPoint.x + iAreaWidth/2 + 1;
				t_height = iAreaWidth;
			}
			else if(destPoint.y > srcPoint.y){
				t_x = srcPoint.x - iHalfAreaWidth;
				t_y = srcPoint.y;
				t_width = iAreaWidth;
				t_height = destPoint.y - srcPoint.y + iAreaWidth/2 + 1;
			}
			else{
				t_x = destPoint.x - iHalfAreaWidth;
				t_y = destPoint.y;
				t_width = iAreaWidth;
				// Upward segments get no extra half-width, so their area is shorter than the other
				// three directions; a zero-length segment ends up here with height 0.
				t_height = (srcPoint.y - destPoint.y);
			}
			
			Rectangle r = new Rectangle(t_x,t_y,t_width,t_height);
			collisionrects.add(r);
		}
	}
	
	/**
	 * Check if zoomed point is contained in Area of connection.
	 * @param int x scaled x value
	 * @param int y
	 * @return boolean status
	 */
	public boolean containsPoint(int x, int y){

		// Hit areas are built lazily and then kept; they are rebuilt only when a selected
		// connection renders, so after layout changes they may still describe the old path.
		if (collisionrects == null)
			createBackgroundRects();

		//check if point is inside Rect of counter
		if(iCount>0){
			// The counter area uses the text extent measured at the last render; before that it is
			// 0 by 0 and never matches.
			Rectangle r = new Rectangle(pCounterPos.x,pCounterPos.y,pLabelSize.x,pLabelSize.y);
			if(r.contains(x,y))
				return true;
		}
		
		//check if point is on one of the segments
		for(Rectangle r: collisionrects){
			if(r.contains(x,y)){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Disposes resources
	 */
	public void dispose() {
		if (label!=null)
			label.dispose();
	}

	/**
	 * Duplicate links are ignored, so each neighbour appears at most once.
	 */
	public void setPrevConnection(Connection connection) {
		if (!prevConnections.contains(connection)) {
			prevConnections.add(connection);
		}
	}

	public List<Connection> getPrevConnections() {
		return prevConnections;
	}

	public void setNextConnection(Connection connection) {
		if (!nextConnections.contains(connection)) {
			nextConnections.add(connection);
		}
	}

	public List<Connection> getNextConnections() {
		return nextConnections;
	}

	public int getCaseID() {
		return caseID;
	}

	public void setCaseID(int caseID) {
		this.caseID = caseID;
	}

	public int getLabelID() {
		return labelID;
	}

	public void setLabelID(int labelID) {
		this.labelID = labelID;
	}

	public String getConnectionID() {
		return connectionID;
	}

	public void setConnectionID(String connectionID) {
		this.connectionID = connectionID;
	}

	public int getReachCount() {
		return iCount;
	}
	
	public void setReachCount(int iCount) {
		this.iCount = iCount;
	}
	
	/**
	 * Adds to the existing count; setReachCount replaces it.
	 */
	public void addReachCount(int iCountPInc) {
		this.iCount = this.iCount + iCountPInc;
	}
	
	public void increaseReachCount() {
		this.iCount = this.iCount + 1;
	}

	public boolean isInitalSwitch() {
		return bInitalSwitch;
	}

	/**
	 * There is no way to clear this flag again.
	 */
	public void setInitalSwitch() {
		bInitalSwitch = true;
	}

	public boolean isRendered() {
		return isRendered;
	}
	
	public void setRender(boolean bPIsRendered) {
		this.isRendered  = bPIsRendered;
	}
	
	public java.awt.Point getFirstPoint() {
		List<java.awt.Point> allPoints = getAllControlPoints();
		if (allPoints != null  && !allPoints.isEmpty()){
			return allPoints.get(0);
		}
		return null;
	}
	
	public void setElseSynthetic(boolean bPElseSynthetic) {
		this.bElseSynthetic  = bPElseSynthetic;
	}

	public boolean getBranchReachInited() {
		return bBranchReachInited;
	}
	

}
