/*
 * Models a connection point whose position is relative to a context chart element. Its position
 * and route points are converted to the coordinates of the context's parent by adding the
 * context's position. Subclasses supply the context and route points, and the factory methods
 * create symbol junctions and references that carry a junction into the parent context.
 */
package com.obbebex.tessy.coverageviewer.chartlayout;

import com.obbebex.tessy.coverageviewer.chartlayout.symbols.SymbolElement;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.SymbolJunction;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

public abstract class Junction
{
	private Point position;
		
	public Junction()
	{
		position = new Point( 0,0);
	}
		
	public abstract ChartElement getContext();
	
	public abstract List<Point> getRouteControlPoints();
	
	public Point getPosition()
	{
		return this.position;
	}

	public void setPosition(Point p)
	{
		setPosition(p.x, p.y);
	}
	
	public void setPosition(int x, int y)
	{
		// A new Point is stored, so Points returned earlier by getPosition do not change on later
		// calls.
		this.position = new Point(x,y);
	}
	public Point getParentContextPosition()
	{
		Point p = getPosition();

		Point cp = getContext().getPosition();

		Point result = new Point(p);
		// E.g. a junction at (5,10) whose context sits at (100,200) gives (105,210).
		result.translate(cp.x, cp.y);
		return result;
	}
	
	public List<Point> getParentContextRouteControlPoints()
	{
		Point cp = getContext().getPosition();
		
		List<Point> all = getRouteControlPoints();
		
		List<Point> points = new ArrayList<Point>();
		for (Point p1 : all)
		{
			// Each point is copied before it is translated, so the subclass's own list is left as
			// it was.
			Point p = new Point(p1);
			p.translate(cp.x, cp.y);
			points.add(p);
		}
		return points;
	}
	
	//references to this junction in the parent context
	public JunctionReference createParentContextReference()
	{
		// This reference follows the junction's position instead of storing its own.
		return new JunctionReference(this, true);
	}

	public JunctionReference createParentContextReference( Point position, Point[] routeControlPoints)
	{
		return new JunctionReference( this, position, routeControlPoints);
	}



	//creating junctions (for parent contexts) of children
	public static SymbolJunction createSymbolJunction( SymbolElement element)
	{
		// The junction defaults to (0,0) relative to the symbol.
		return Junction.createSymbolJunction( element, 0, 0);
	}

	public static SymbolJunction createSymbolJunction( SymbolElement element, Point position)
	{
		return new SymbolJunction(element, position);
	}

	public static SymbolJunction createSymbolJunction( SymbolElement element, int x, int y)
	{
		return Junction.createSymbolJunction( element, new Point( x, y));
	}
	
	public ChartElement getOwner(){
		return this.getContext();
	}
}
