/*
 * Represents a junction lifted one level up the element tree: its context is the parent of the
 * referee's context. It either mirrors the referee's position in that parent or keeps a fixed
 * position of its own. Its route runs through its own control points, then the referee's position,
 * then the referee's translated route points, so a chain of references yields the full path down
 * to the symbol.
 */
package com.obbebex.tessy.coverageviewer.chartlayout;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JunctionReference extends Junction
{
	private Junction referee;
	private boolean useRefereePosition;
	private ArrayList<Point> routeControlPoints;
	
	public JunctionReference( Junction referee, boolean useRefereePosition)
	{
		super();
		this.referee = referee;
		this.useRefereePosition = useRefereePosition;
		this.routeControlPoints = new ArrayList<Point>();
	}

	public JunctionReference(Junction referee, Point position, List<Point> routeControlPoints)
	{
		this(referee, false);
		this.setPosition(position);
		this.routeControlPoints.addAll(routeControlPoints);
	}

	public JunctionReference(Junction referee, Point position, Point[] routeControlPoints)
	{
		this( referee, position, Arrays.asList( routeControlPoints));
	}

	public Junction getReferee()
	{
		return referee;
	}
	
	@Override
	public ChartElement getContext()
	{
		// One level above the referee's context, because positions here are given in that parent.
		return referee.getContext().getParentElement();
	}
	
	public Point getPosition()
	{
		if( useRefereePosition)
		{
			// Computed again on every call, so it follows later layout changes of the referee or
			// its context.
			return getRefereePosition();
		}
	    else
	    {
		    return super.getPosition();
	    }
	}

	public boolean isUseRefereePosition()
	{
		return useRefereePosition;
	}

	public void setUseRefereePosition(boolean useRefereePosition)
	{
		this.useRefereePosition = useRefereePosition;
	}

	public Point getRefereePosition()
	{
		return referee.getParentContextPosition();
	}

	public List<Point> getRouteControlPoints()
	{
		List<Point> points = new ArrayList<Point>();
		// The order matters: own points come first, then the referee's position, then the
		// referee's points; e.g. own [(0,5)] with the referee at (10,20) and no referee points
		// gives [(0,5),(10,20)].
		points.addAll(routeControlPoints);
		points.add(referee.getParentContextPosition());
		points.addAll(referee.getParentContextRouteControlPoints());
		return points;
	}
	
	public void addRouteControlPoint( int x, int y)
	{
		Point p = new Point(x, y);
		// Duplicates by coordinates are ignored, so adding (3,4) twice keeps one entry.
		if (!this.routeControlPoints.contains(p))
		{
			this.routeControlPoints.add(p);
		}
	}

	public void addRouteControlPoint( Point p)
	{
		addRouteControlPoint(p.x, p.y);
	}
	
	public void clearRouteControlPoints()
	{
		routeControlPoints.clear();
	}
}
