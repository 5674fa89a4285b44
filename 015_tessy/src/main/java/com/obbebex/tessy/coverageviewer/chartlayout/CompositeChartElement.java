package com.obbebex.tessy.coverageviewer.chartlayout;

import com.obbebex.tessy.coverageviewer.chartlayout.symbols.SymbolElement;
import com.obbebex.tessy.coverageviewer.controller.MasterController;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.GC;

/**
 * Composite implementation of the <code>{@link ChartElement}</code> class.
 * <p>
 * <p>
 * This element can be used as a container for other <code>{@link ChartElement}
 * </code>s.
 * </p>
 */
public abstract class CompositeChartElement extends ChartElement {

	/** The children <code>{@link ChartElement}</code>s. */
	private List<ChartElement> elements;
	/** The <code>{@link Connection}</code>s, if any. */
	private List<Connection> connections;
    /** The overall Dimension of child elements, used to calculate the largest child element extents. */
    private Dimension bounds;
    /** The position of this element. */
    private Point position;
    
    private ChartElement elementUnderMouse;
 
    protected CompositeChartElement() {
    	super();
    	elementUnderMouse = null;
    	
		elements = new ArrayList<ChartElement>();
		connections = new ArrayList<Connection>();
    }
     
    // See ChartElement
	public Dimension getBounds() {
    	//XXX Is this correct?
        if (bounds == null) {
        	calculateBoundsFromElements(); 
        }
        return bounds;
    }    

	/**
	 * Sets the bounds.
	 * 
	 * @param dimension the new bounds
	 */
	protected void setBounds(Dimension dimension) {
    	this.bounds = dimension;
    }
   
    /**
	 * Sets the bounds.
	 * 
	 * @param width the width of the block
	 * @param height the height of the block
	 */
    protected void setBounds(int width, int height) {
    	setBounds(new Dimension(width, height));
    }
   
	// See ChartElement
	public Point getPosition() {
		return position;
	}
	
	// see ChartElement	
	public void setPosition(Point position) {
		this.position = position;
	}
	
	public void setPosition(int x, int y) {
		this.position = new Point(x, y);
	}
    
    /**
     * Gets the elements.
     * 
     * @return the elements
     */
    public List<ChartElement> getElements() {
    	// The live list is returned, so changes made by callers skip the parent-link handling in
    	// addElement and removeElement.
    	return elements;
    }
    
    /**
     * Gets the number of elements in the container.
     * 
     * @return the number of elements
     */
    public int getElementCount() {
    	return this.elements.size();
    }
    
    /**
     * Gets the element at the given index.
     * 
     * @param index element index
     * @return the element
     * @throws IndexOutOfBoundsException if index is invalid
     */
    public ChartElement getElement(int index) throws IndexOutOfBoundsException {
    	return this.elements.get(index);
    }
    
    public ChartElement getElementAt(int x, int y) {
    	return getElementAt(new Point(x, y));
    }
    
    /** 
     * Gets the child element at the provided mouse location.
     * 
     * @param point mouse coords in chart space coordinates
     */
    public ChartElement getElementAt(Point point) {    	
    	Rectangle rect = new Rectangle();
    	// Children are tested in list order and the first whose rectangle contains the point wins,
    	// so where children overlap the earlier one is returned. A child's position and bounds
    	// must be non-null here.
    	for (ChartElement e : this.elements) {
    		rect.setLocation(e.getPosition());
    		rect.setSize(e.getBounds());
    		
    		if (rect.contains(point)) {
    			return e;
    		}
    	}
    	
    	return null;
    }    
    
    /**
     * Gets the <code>{@link Connection}</code> at the given coordinates. Returns null if there is no connection
     * at the given x,y.
     * 
     * @param x the x coordinate, in parent space.
     * @param y the y coordinate, in parent space.
     * @return the connection at the x,y, or null if no connection at x,y.
     */
    private Connection getConnectionAt(int x, int y) {
    	for (Connection conn : this.connections) {
    		if (conn.containsPoint(x, y)) {
    			return conn;
    		}
    	}
    	return null;    	
    }    
    
    /*
     * (non-Javadoc)
     * @see com.obbebex.tessy.coverageviewer.chartlayout.ChartElement#isDirty()
     */
    public boolean isDirty() {
    	if (super.isDirty()) {
    		return true;
    	} else {
    		if (isContentDirty()) {
    			return true;
    		} else {
    			return false;
    		}
    	}
    }
    /**
     * Gets whether the contents are dirty. The contents of this element are dirty if
     * any child element is dirty.
     * 
     * @return true if contents are dirty
     */
    private boolean isContentDirty() {
    	for (ChartElement child : this.elements) {
    		if (child.isDirty()) {
    			return true;
    		}
    	}
    	
    	return false;
    }

	// See ChartElement
    public void handleMouseEvent(MouseEvent me) {
    	super.handleMouseEvent(me);
    	
    	if (me.getID() == MouseEvent.MOUSE_CLICKED) {
			// Connections are hit-tested before children, using the coordinates as received by
			// this element; a click on a connection still reaches any child under the same point.
			Connection conn = getConnectionAt(me.getX(), me.getY());
			if (conn != null) {
				// Only a FlowBlock can report a connection click, because the function ID that
				// selects the MasterController comes from its model.
				if (this instanceof FlowBlock) {
					String functionID = ((FlowBlock)this).getModel().getFunctionID();
					
					MasterController.getInstance(functionID).getConnectionManager().connectionClicked(conn);					
				}
			}
		}

    	// Hit-testing uses this element's own coordinates, so the same point must not yet be
    	// translated into child space; translation happens only after a child is found.
    	ChartElement elementUnderMouse = getElementAt(me.getX(), me.getY());
    	
    	// A change of hovered child sends the previous child a MOUSE_EXITED event, translated into
    	// that child's own coordinates using its current position.
    	if (this.elementUnderMouse != elementUnderMouse) {
    		if (this.elementUnderMouse != null) {
    			MouseEvent exitEvent = createMouseEvent(me, MouseEvent.MOUSE_EXITED);
        		Point childPos = this.elementUnderMouse.getPosition();
        		exitEvent.translatePoint(-childPos.x, -childPos.y);        		        	
        		this.elementUnderMouse.handleMouseEvent(exitEvent);
    		}
    	}
    	
    	if (elementUnderMouse != null) {
    		Point childPos = elementUnderMouse.getPosition();    		
    		// The original event is translated in place, so after this line the caller's
    		// MouseEvent is in child coordinates; anything that reads it afterwards sees shifted x
    		// and y.
    		me.translatePoint(-childPos.x, -childPos.y);
    		
    		// MOUSE_ENTERED goes to mouseEntered rather than handleMouseEvent, and only on the
    		// event where the hovered child changes.
    		if (this.elementUnderMouse != elementUnderMouse) {
    			// me is already in child coordinates here
    			MouseEvent enterEvent = createMouseEvent(me, MouseEvent.MOUSE_ENTERED);
    	    	elementUnderMouse.mouseEntered(enterEvent);
    		}
    		this.elementUnderMouse = elementUnderMouse;
    		
    		elementUnderMouse.handleMouseEvent(me);
    	}
    	// Also reached when no child is under the mouse, which resets the hover tracking to null
    	// so the next child entered gets an enter event.
    	this.elementUnderMouse = elementUnderMouse;

    }
    
    private MouseEvent createMouseEvent(MouseEvent me, int type) {
    	return new MouseEvent((Component)me.getSource(), type, me.getWhen(), me.getModifiers(),
				  me.getX(), me.getY(), me.getClickCount(), me.isPopupTrigger(),
				  me.getButton());    	
    }
    
    /*
     * (non-Javadoc)
     * @see com.obbebex.tessy.coverageviewer.chartlayout.ChartElement#layoutElement()
     */
    protected void layoutElement() {
    	
        // The element is dirty if it or any child is dirty, so a change deep in the tree lays out
        // every ancestor again.
        if (isDirty()) {        	
            // Bounds are cleared first so that the next getBounds call recomputes them from the
            // children placed by layoutCompositeElement, unless that method sets them itself.
            clearBounds();
            
            // Children are laid out before this element so their sizes are known when
            // layoutCompositeElement positions them; connections come last because they depend on
            // the final child positions.
            layoutChildren();
            
            layoutCompositeElement();
            
            layoutConnections();
            
            // The dirty flag is cleared only after every step has finished.
            setDirty(false);
        }
    }
    
    /**
     * Layout this composite element. Overriding classes should implement the layout of
     * this composite element, calculating it's overall size as well as placing children
     * and connections.
     * <p>
     * Subclasses should place the children and connections using the following:
     * <ul>
     * <li>Obtain a list of the children to place using the <code>getElements</code> method.</li>
     * <li>Call <code>setPosition</code> on the child element, passing in it's layed out position.</li>
     * <li>Obtain a list of the connections to place using the <code>getConnections</code> method.</li>
     * </ul> 
     */
    protected abstract void layoutCompositeElement() ;
    
    /**
	 * Layout each child element.
	 */
	private void layoutChildren() {
		
    	for (ChartElement element : this.elements) {    	
            element.layout();            
        }		
	}
	
	
	/**
	 * Layout the connections between children elements.
	 */
	private void layoutConnections() {
		
		for (Connection conn : this.connections) {
			conn.layout();
		}
	}    
   
    // See ChartElement
    protected void renderElement(GC gc) {
    	// Connections are drawn first so that child elements are painted over them.
    	for (Connection conn : this.connections) {
    		conn.render(gc);            
        }
    	
		for (ChartElement element : this.elements) { 
			element.render(gc);            
        }
    }    
   
    /**
     * Clears the dimensions of this composite element.
     * <p> 
     * When a composite chart element is flagged as dirty, this is a signal that the dimensions should be marked
     * as dirty and the <code>{@link #getBounds()}</code> method, when called, should recalculate the overall dimension 
     * of all aggregated children.
     * </p> 
     */
    private void clearBounds() {
        setBounds(null);
    }
   
    /**
     * Calculates the size of this block from the aggregated dimensions of all children (and thier
     * positions as well).
     */
    private void calculateBoundsFromElements() {
        // Bounds span from this element's origin to the furthest child corner, not from the
        // smallest child position. For example, a child at (10, 5) of size 40x20 and another at
        // (0, 30) of size 20x10 give 50x40. With no children the result is 0x0.
        Dimension maxSize = new Dimension(0, 0);
        
        for (ChartElement element : this.elements) {            
        	Dimension bounds = element.getBounds();
        	Point position = element.getPosition();
        	
        	Point target = new Point();
        	target.x = position.x + bounds.width;
        	target.y = position.y + bounds.height;
        	
            // update maxSize dimension.
            if (maxSize.width < target.x) {
                maxSize.width = target.x;
            }
            if (maxSize.height < target.y) {
                maxSize.height = target.y;
            }
        }
        
        setBounds(maxSize);
    }
   
   
    public void removeSelections() {
        removeSelectionsTraversing(getElements());
    }
   
    private void removeSelectionsTraversing(List<ChartElement> elementList) {
        for (ChartElement element: elementList) {
	    	// Composite elements are recursed into and are also checked as SymbolElements, so an
	    	// element that is both gets its children and itself deselected.
	    	if (element instanceof CompositeChartElement) {
	    		// recurse
	    		removeSelectionsTraversing(((CompositeChartElement)element).getElements());
	    	} 
        	    
        	if (element instanceof SymbolElement) {
        		((SymbolElement)element).setSelected(false);
        	}
        }
    }
   
    /**
     * Adds an element to the end of this container.
     * 
     * @param element the element to add
     * @return true if the list changed as a result of the call
     */
    protected boolean addElement(ChartElement element){
       boolean added = this.elements.add(element);
       // The parent link is set only when the list accepted the element. The list allows
       // duplicates, so adding the same element twice stores it twice.
       if (added) {
    	   element.setParentBlock(this);
       }
       return added;
    }
    
    /**
     * Removes the first occurrence of the specified element in this container.
     * 
     * @param element element to be removed
     * @return true if this container contained the specified element
     */
    protected boolean removeElement(ChartElement element) {
        boolean removed = this.elements.remove(element);
        if (removed) {
        	// The parent link is cleared even if the same element still appears again later in the
        	// list.
        	element.setParentBlock(null);
        }
        return removed;
    }

    /**
     * Inserts the specified element at the specified position in this
     * container.
     * 
     * @param element element to be inserted
     * @param index index at which the specified element is to be inserted
     */
    protected void addElement(ChartElement element, int index) {
    	this.elements.add(index, element);
    	element.setParentBlock(this);
    }
    
    /**
     * Removes the element at the specified position in this container.
     * 
     * @param index the index of the element to be removed
     */
    protected void removeElement(int index) {
    	// The element removed at the index is the one whose parent link gets cleared; an invalid
    	// index throws before any link changes.
    	this.elements.remove(index).setParentBlock(null);
    }
    
    protected void clearElements() {
    	// The parent links of the removed children are left unchanged here, unlike in
    	// removeElement.
    	this.elements.clear();
    }
   
    /**
     * Gets the connections.
     * 
     * @return the connections
     */
    protected List<Connection> getConnections() {
        return this.connections;
    }
    
    protected void clearConnections() {
    	this.connections.clear();
    }
   
    /**
     * Appends a connection to this container.
     * 
     * @param connection the connection to add
     */
    protected void addConnection(Connection connection) {
       this.connections.add(connection);
    }
   
    /**
     * Removes a connection in this container.
     * 
     * @param connection the connection to remove
     */
    protected void removeConnection(Connection connection) {
        this.connections.remove(connection);
    }
   
    /**
     * Returns the space between the child blocks throughout the horizontal axis.
     *
     */
    protected int getHorizontalBlockSpacing() {
        return 30;
    }
   
    /**
     * Returns the space between the child blocks throughout the vertical axis.
     *
     */
    protected int getVerticalBlockSpacing() {
        return 28;
    }    
    
    public void dispose() {
    	// Only the children are disposed; connections are not disposed, and the lists are left as
    	// they are.
    	for (ChartElement child : this.elements) {
    		child.dispose();
    	}
    }
}
