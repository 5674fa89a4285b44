package com.obbebex.tessy.coverageviewer.chartlayout;

import com.obbebex.tessy.coverageviewer.listeners.ClickEvent;
import com.obbebex.tessy.coverageviewer.listeners.ClickListener;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Display;

/**
 * Fundamental element of any chart.
 *
 */
public abstract class ChartElement implements Selectable
{
    /**
     * Parent element of this chart element. May be <code>null</code> at top level.
     */
    private CompositeChartElement parentElement;

    /**
     * Indicates whether the element needs a re-layout due to modifications.
     */
    private boolean dirty;
    
    /**
     * Indicates whether the current element is covered by MC/DC analyze.
     */
    protected boolean covered = false;
   
    /**
     * Duplicates, as decided by equals, are rejected in addClickListener, so each listener is
     * notified at most once per event.
     */
    private ArrayList<ClickListener> clickListeners = new ArrayList<ClickListener>();

    /**
     * Constructor.
     */
    protected ChartElement ()
    {
        // New elements start dirty, so they must be laid out before getBounds is valid.
        this.dirty = true;
    }
    
    /**
     * Gets the parent block.
     * @return Parent block or <code>null</code> at top level.
     */
    public CompositeChartElement getParentElement ()
    {
        return this.parentElement;
    }

    /**
     * Sets the parent block.
     * @param parent Parent block. May be <code>null</code>.
     */
    public void setParentBlock (final CompositeChartElement parent)
    {
        // The field holds a single parent only. A null parent makes requestRepaint throw.
        if (this.parentElement != parent)
        {
            this.parentElement = parent;
        }
    }    

    /**
     * Handles a mouse event by delegating to the appropriate event handler depending on the
     * event type.
     *
     * @param mouseEvent Mouse event to handle.
     */
    public void handleMouseEvent (final MouseEvent mouseEvent)
    {
        // Only these seven AWT event ids are dispatched. Any other id is ignored.
        if (mouseEvent.getID() == MouseEvent.MOUSE_CLICKED)
        {
            this.mouseClicked(mouseEvent);
        }
        else if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED)
        {
            this.mousePressed(mouseEvent);
        }
        else if (mouseEvent.getID() == MouseEvent.MOUSE_RELEASED)
        {
            this.mouseReleased(mouseEvent);
        }
        else if (mouseEvent.getID() == MouseEvent.MOUSE_ENTERED)
        {
           this.mouseEntered(mouseEvent);
        }
        else if (mouseEvent.getID() == MouseEvent.MOUSE_EXITED)
        {
            this.mouseExited(mouseEvent);
        }
        else if (mouseEvent.getID() == MouseEvent.MOUSE_MOVED)
        {
            this.mouseMoved(mouseEvent);
        }
        else if (mouseEvent.getID() == MouseEvent.MOUSE_DRAGGED)
        {
            this.mouseDragged(mouseEvent);
        }
    }

    /**
     * Gets the top left position of the block relative to the parent block (if any).
     * @return Top left position. Must not be <code>null</code>.
     */
    public abstract Point getPosition ();

    /**
     * Gets the bounds of the block.
     * <p>
     * This method may only be called when the block is not dirty. I.e. the block must have been
     * layouted before this method is called.
     *
     * @return Size (width, height). Must not be <code>null</code>.
     */
    public abstract Dimension getBounds ();

    /**
     * Disposes the element i.e. frees all resources allocated by the element
     * (fonts, colors etc).
     */
    public abstract void dispose ();

    /**
     * Sets the 'dirty' flag of the block.
     *
     * @param isDirty If <code>true</code> the element needs to be re-layouted prior to
     *                rendering.
     */
    protected void setDirty (final boolean isDirty)
    {
        this.dirty = isDirty;
    }

    /**
     * Checks whether the block is dirty, i.e. it must be re-layouted.
     *
     * @return <code>true</code> if the element must be re-layouted (i.e. dirty), or
     *         <code>false</code> otherwise.
     */
    public boolean isDirty ()
    {
        return this.dirty;
    }

    /**
     * Sets the 'selected' flag of the flow block.
     *
     * @param selected If <code>true</code>, the flow block is selected, otherwise deselected.
     */
    public void setSelected (final boolean selected)
    {
        // Do nothing here - overwrite in subclasses if required
    }

    /**
     * Checks whether the element is selected.
     * @return Always <code>false</code> here; subclasses may override.
     */
    @Override
    public boolean isSelected ()
    {
        // Do nothing here - overwrite in subclasses if required
        return false;
    }
    
    
    /**
     * Sets the 'covered' flag of the flow block. Represents if block is covered by MCDC tests.
     *
     * @param covered If <code>true</code>, the flow block is covered by MCDC tests, otherwise not.
     */
    public void setCovered (final boolean covered)
    {
        this.covered = covered;
    }
    
    /**
     * Gets the 'covered' flag of the flow block. Represents if block is covered by MCDC tests.
     *
     * @return If <code>true</code>, the flow block is covered by MCDC tests, otherwise not.
     */
    public boolean isCovered ()
    {
        return this.covered;
    }    
    
    /**
     * Layouts the element. The element may call layot() for subelements. The layout() function of
     * subelements must then be called BEFORE a layout of the parent element starts.
     * <br>
     * Note: After the element has been layouted sucessfully, the dirty flag is reset.
     */
    public void layout ()
    {
        // The dirty flag is cleared only after layoutElement returns. If it throws, the element
        // stays dirty.
        this.layoutElement();
        this.setDirty(false);
    }

    /**
     * Renders the chart element. This function creates the elements transform and delegates
     * rendering to {@link #renderElement(GC)}.
     *
     * @param gc Graphical context to use. Must not be <code>null</code>.
     */
    public void render (final GC gc)
    {
        // Get position of top left corner of block relative to the parent block (if any)
        final Point position = this.getPosition();
        // Create transformation object
        gc.setTextAntialias(SWT.ON);
        // The translation is applied on top of the current GC transform, so child positions stay
        // relative to their parent.
        final Transform transform = new Transform(gc.getDevice());
        gc.getTransform(transform);
        transform.translate(position.x, position.y);
        gc.setTransform(transform);
        // Render element
        this.renderElement(gc);
        // Draw boundaries
        if (this.isRenderBoundaries()) 
        {
            this.renderBoundaries(gc);
        }
        // Undoing the translation restores the parent's transform for its siblings. The Transform
        // is disposed because SWT graphics resources are not garbage collected.
        transform.translate(-position.x, -position.y);
        gc.setTransform(transform);
        transform.dispose();
    }

    /**
     * Layouts the chart element. This method is called from {@link #layout()} to actually layout
     * the element.
     */
    protected abstract void layoutElement ();

    /**
     * Renders the chart element.
     *
     * @param gc Graphical context to use. Must not be <code>null</code>.
     */
    protected abstract void renderElement (final GC gc);
    
    /**
     * Requests a repaint via the parent element.
     */
    protected void requestRepaint()
    {
        // The request walks up the parent chain, so a top-level element must override this method.
        this.parentElement.requestRepaint();
    }
    
    private void renderBoundaries(final GC gc)
    {
        final Dimension dimension = this.getBounds();

        gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));

        gc.drawRectangle(0, 0, dimension.width, dimension.height);
    }
    
    
    
    public void addClickListener(final ClickListener listener) 
    {
        for (ClickListener savedListener : this.clickListeners) 
        {
            if (savedListener.equals(listener)) 
            {
                return;
            }
        }
        this.clickListeners.add(listener);
    }

    public void removeClickListener(final ClickListener listener) 
    {
        this.clickListeners.remove(listener);
    }

    public void notifyClickListeners(final ClickEvent clickEvent) 
    {
        // The list is iterated directly, so a listener that adds or removes listeners during
        // notification causes a ConcurrentModificationException.
        for (ClickListener listener : this.clickListeners) 
        {
            listener.handleClickEvent(clickEvent);
        }
    }

    protected boolean isRenderBoundaries()
    {
        return false;
    }
    public void mousePressed(final MouseEvent e)
    {   
    }
    
    public void mouseReleased(final MouseEvent e)
    {   
    }
    
    public void mouseClicked(final MouseEvent e)
    {
    }
    
    public void mouseEntered(final MouseEvent e)
    {   
    }
    
    public void mouseExited(final MouseEvent e)
    {   
    }
    
    public void mouseMoved(final MouseEvent e)
    {   
    }
    
    public void mouseDragged(final MouseEvent e)
    {   
    }
}
