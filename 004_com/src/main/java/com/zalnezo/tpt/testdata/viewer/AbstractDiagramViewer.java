package com.zalnezo.tpt.testdata.viewer;

import com.zalnezo.tpt.testdata.TimedVariable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.HashMap;
import java.util.Stack;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Base implementation for viewer for diagrams where coordinate axes
 * represent continuous values.
 */
public abstract class AbstractDiagramViewer extends JComponent {

    public static final int AXIS_OFF = 0;
    public static final int AXIS_TOP_OR_LEFT = 1 << 0;
    public static final int AXIS_BOTTOM_OR_RIGHT = 1 << 1;
    public static final int AXIS_BOTH = AXIS_TOP_OR_LEFT | AXIS_BOTTOM_OR_RIGHT;
    
    protected static final Color THINGRAY = new Color(215, 215, 215);    
    protected static final Font TITLE_FONT = new Font("Dialog", Font.BOLD, 14);
    protected static final Font AXIS_FONT = new Font("Dialog", Font.PLAIN, 10);
    protected static final long REPAINT_DELAY = 100l;
    protected static final int MIN_HEIGHT = 90;
    private DataModel dataModel;
    private SelectionModel selectionModel;
    protected Axis horizontalAxis;
    protected Axis verticalAxis;
    protected AxisModel horizontalAxisModel;
    protected AxisModel verticalAxisModel;    
    protected int horizontalAxisPolicy;
    protected int verticalAxisPolicy;
    protected boolean dirtyLayout;
    protected Zoomifier zoomifier;
    protected CurrentTimeManager currentTimeManager;    
    private String title;
    private boolean interactionAllowed;
    private Stack<Interval> horizontalAxisIntervalHistory;
    private Stack<Interval> verticalAxisIntervalHistory;
    protected int px1;
    protected int px2;
    protected int py1;
    protected int py2;
    protected double xscale;
    protected double yscale;
    protected boolean autoscaleHorizontalInterval;
    protected boolean autoscaleVerticalInterval;
    protected boolean repaintOnEvents;
    private AxisModel.Listener horizontalAxisModelListener;
    private AxisModel.Listener verticalAxisModelListener;
    protected boolean dirtyHorizontalAutoInterval;
    protected boolean dirtyVerticalAutoInterval;
    private DataModel.Listener dataModelListener;
    private SelectionModel.Listener selectionModelListener;
    private Interval cachedHorizontalAutoInterval;
    private Interval cachedVerticalAutoInterval;

    /**
     * Creates a new diagram viewer with an empty data model, a selection
     * model and initial axis models.
     */
    public AbstractDiagramViewer() {
        // Both axes start at the interval 0 to 1, so the length is never zero and the scales
        // computed by recalcLayout() stay finite before any data arrives. Autoscale replaces these
        // intervals on the first paint.
        this(null, new DataModel(), new SelectionModel(),
                new AxisModel(new Interval(0.0, 1.0)),
                new AxisModel(new Interval(0.0, 1.0)));
    }
    
    /**
     * Creates a new diagram viewer with the given configuration, even if
     * null. If dataModel, selectionModel, horizontalAxisModel or 
     * verticalAxisModel is equal to null, the specific method setDataModel(),
     * setSelectionModel(), etc, will throw an IllegalArgumentException. 
     * @param title the title to be painted above the diagram.
     * @param dataModel the used data model.
     * @param selectionModel the used selection data model.
     * @param horizontalAxisModel the used horizontal axis data model.
     * @param verticalAxisModel the used vertical axis data model.
     * @see #setDataModel(DataModel)
     * @see #setSelectionModel(SelectionModel)
     * @see #setHorizontalAxisModel(AxisModel)
     * @see #setVerticalAxisModel(AxisModel)
     */
    public AbstractDiagramViewer(String title,
            DataModel dataModel,
            SelectionModel selectionModel,
            AxisModel horizontalAxisModel, AxisModel verticalAxisModel) {
        // The listeners must exist before the model setters run, because each setter registers the
        // listener field with the new model. If that field were still null, the model would get a
        // null listener.
        createModelListeners();
        
        // model setters
        // ... title
        setTitle(title);
        
        // ... data model
        setDataModel(dataModel);
        
        // ... selection model
        setSelectionModel(selectionModel);
        
        // ... horizontal axis model, axis and policy
        setHorizontalAxisModel(horizontalAxisModel);
        // The axis is built after setHorizontalAxisModel(). That setter only forwards the model to
        // an axis that already exists, so on this first call the model is passed into the Axis
        // constructor here instead.
        this.horizontalAxisPolicy = AXIS_BOTTOM_OR_RIGHT;
        this.horizontalAxis = new Axis(horizontalAxisModel,
                Axis.Orientation.HORIZONTAL, 40);
        autoscaleHorizontalInterval = true;
        dirtyHorizontalAutoInterval = true;
                
        // ... vertical axis model, axis and policy
        setVerticalAxisModel(verticalAxisModel);
        // The vertical axis is drawn on the left by default. The horizontal one goes at the
        // bottom.
        this.verticalAxisPolicy = AXIS_TOP_OR_LEFT;
        this.verticalAxis = new Axis(verticalAxisModel,
                Axis.Orientation.VERTICAL, 25);
        autoscaleVerticalInterval = true;
        dirtyVerticalAutoInterval = true;

        // misc
        this.zoomifier = new Zoomifier();
        this.currentTimeManager = new CurrentTimeManager();
        this.horizontalAxisIntervalHistory = new Stack<Interval>();
        this.verticalAxisIntervalHistory = new Stack<Interval>();
        repaintOnEvents = true;
        
        // initializing after all other fields are set
        dirtyLayout = true;
        initUI();
        installListeners();
    }
    
    /**
     * Creates all internally used model listeners.
     */
    private void createModelListeners() {
        dataModelListener = new DataModel.Listener() {
            public void variablesContentsChanged(DataModel source) {                
              // A change in content invalidates the cached auto intervals, but only for axes that
              // are still autoscaled. A zoomed axis keeps its interval because its dirty flag
              // stays false.
              dirtyHorizontalAutoInterval
              = autoscaleHorizontalInterval;
              dirtyVerticalAutoInterval
              = autoscaleVerticalInterval;
              recalcAndRepaintLayout();
            }
            
            
            public void variablesSetChanged(DataModel source) {
                dirtyHorizontalAutoInterval = autoscaleHorizontalInterval;
                dirtyVerticalAutoInterval = autoscaleVerticalInterval;
                recalcAndRepaintLayout();
            }
        };

        selectionModelListener = new SelectionModel.Listener() {
            public void selectedTimeChanged(SelectionModel source,
                    double oldSelectedTime, double newSelectedTime) {                
                repaint(REPAINT_DELAY);
            }

            public void selectedVariableChanged(SelectionModel source,
                    TimedVariable oldVariable,
                    TimedVariable newVariable) {                
                repaint(REPAINT_DELAY);
            }
            
        };

        horizontalAxisModelListener = new AxisModel.Listener() {
           
            public void intervalChanged(AxisModel source,
                    Interval oldInterval, Interval newInterval) {
                // A new interval that equals the computed auto interval counts as autoscale, so
                // applying the auto interval leaves autoscale on. Any other interval, such as one
                // from zoom(), switches autoscale off for this axis.
                updateHorizontalAutoscaleFromInterval(newInterval);
                recalcAndRepaintLayout();                
            }

            public void titleChanged(AxisModel source, String oldTitle,
                    String newTitle) {
                repaint(REPAINT_DELAY);
            }
        };
        
        verticalAxisModelListener = new AxisModel.Listener() {
                        
            public void intervalChanged(AxisModel source,
                    Interval oldInterval, Interval newInterval) {
                updateVerticalAutoscaleFromInterval(newInterval);
                recalcAndRepaintLayout();                
            }

            public void titleChanged(AxisModel source, String oldTitle,
                    String newTitle) {
                repaint(REPAINT_DELAY);
            }
        };
    }
    
    
    /**
     * Updates the horizontal autoscale interval from the given interval. This
     * is called every time when the horizontal axis interval changed.
     * @param newInterval the new horizontal axis interval.
     */
    protected void updateHorizontalAutoscaleFromInterval(Interval newInterval) {
        //if the new interval equals to the computed one, autoscale is on
        autoscaleHorizontalInterval = computeHorizontalAutoInterval().equals(newInterval);
        dirtyHorizontalAutoInterval = autoscaleHorizontalInterval;
    }
    
    /**
     * See {@link AbstractDiagramViewer#updateHorizontalAutoscaleFromInterval(Interval)}
     */
    protected void updateVerticalAutoscaleFromInterval(Interval newInterval) {
        //if the new interval equals to the computed one, autoscale is on
        autoscaleVerticalInterval = computeVerticalAutoInterval().equals(newInterval);
        dirtyVerticalAutoInterval = autoscaleVerticalInterval;
    }
    
    /**
     * Initializes the initial user interface.
     */
    private void initUI() {
        setMinimumSize(new Dimension(100, 10));
        setMaximumSize(new Dimension(5000, 5000));
        setPreferredSize(new Dimension(300, 100));
        // An initial size is given so getWidth() and getHeight() are not zero before the first
        // layout pass. That keeps px2 above px1 for the first scale computation.
        setSize(800, 600);
        
        //install pop up for this class
        installViewerPopup();
        
        // interactionAllowed is still false here, so enableUserInteraction() really adds the
        // listeners instead of returning early.
        enableUserInteraction();
        recalcAndRepaintLayout();
    }    
   
    /**
     * Installs non-user interaction listeners.
     */
    private void installListeners() {
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Only the layout is marked dirty. A resize changes pixel bounds and scales but
                // not the logical intervals, so the auto intervals stay cached.
                dirtyLayout = true;
                repaint(REPAINT_DELAY);
            }
        });
    }
    
    /**
     * @return the title of this viewer. Null means, no title is set.
     */
    public String getTitle() {
        return title;
    }
    
    /**
     * Sets the new title. The viewer is repainted.
     * @param title the new title.
     */
    public void setTitle(String title) {
        this.title = title;
        recalcAndRepaintLayout();
    }
    
    /**
     * Sets auto scaling of the horizontal axis. if true, then the horizontal
     * axis interval is computed automatically from the data variables' data.
     * Switching it on marks the interval as dirty, so it is recomputed on the
     * next paint, see applyHorizontalAutoInterval().
     * @param autoscaleHorizontalInterval
     * @see #applyHorizontalAutoInterval()
     */
    public void setAutoscaleHorizontalInterval(boolean autoscaleHorizontalInterval) {
        if (this.autoscaleHorizontalInterval != autoscaleHorizontalInterval) {
            this.autoscaleHorizontalInterval = autoscaleHorizontalInterval;
            // Turning autoscale on marks the interval dirty so paintComponent() applies it again.
            // Turning it off clears the flag, so the current interval is kept.
            this.dirtyHorizontalAutoInterval = autoscaleHorizontalInterval;
            recalcAndRepaintLayout();
        }
    }
    
    /**
     * @return true, if the horizontal axis intervals should be autoscaled.
     */
    public boolean isAutoscaleHorizontalInterval() {
        return autoscaleHorizontalInterval;
    }
    
    /**
     * See {@link AbstractDiagramViewer#setAutoscaleHorizontalInterval(boolean)}
     */
    public void setAutoscaleVerticalInterval(boolean autoscaleVerticalInterval) {
        if (this.autoscaleVerticalInterval != autoscaleVerticalInterval) {
            this.autoscaleVerticalInterval = autoscaleVerticalInterval;
            this.dirtyVerticalAutoInterval = autoscaleVerticalInterval;
            recalcAndRepaintLayout();
        }
    }
    
    /**
     * See {@link AbstractDiagramViewer#isAutoscaleHorizontalInterval()}
     */
    public boolean isAutoscaleVerticalInterval() {
        return autoscaleVerticalInterval;
    }
    
    /**
     * Forces recalculation of the layout and schedules repaint if repaintOnEvents is set.
     */
    protected void recalcAndRepaintLayout() {
        dirtyLayout = true;
        if (repaintOnEvents)
            repaint(REPAINT_DELAY);
    }
    
    /**
     * Enables/disables all interaction with the plot area, i.e. interactive
     * zoom, scrolling and setting the current time.
     * @param interactionAllowed local interaction is enabled if true
     */
    public void setInteractionAllowed(boolean interactionAllowed) {
        if (interactionAllowed)
            enableUserInteraction();
        else
            disableUserInteraction();
    }
    
    /**
     * @return whether local interaction is enabled or not.
     */
    public boolean isInteractionAllowed() {
        return interactionAllowed;
    }

    /**
     * Zooms into this chart by adapting the two given intervals for the
     * horizontal and vertical axis.
     * 
     * @param horizontalInterval the zoomed horizontal axis interval.
     * @param verticalInterval the zoomed vertical axis interval.
     */
    public void zoom(Interval horizontalInterval, Interval verticalInterval) {        
        //save the old interval to the history
        horizontalAxisIntervalHistory.push(horizontalAxisModel.getInterval());
        verticalAxisIntervalHistory.push(verticalAxisModel.getInterval());
        
        // Each setInterval() call fires intervalChanged, which may already switch autoscale off.
        // The lines below force it off either way.
        horizontalAxisModel.setInterval(horizontalInterval);
        verticalAxisModel.setInterval(verticalInterval);
        
        autoscaleHorizontalInterval = false;
        autoscaleVerticalInterval = false;
    }
    
    /**
     * Scrolls pane in chart to left or right.
     * @param toLeft scroll direction (true means: move view to the left).
     */
    protected void scrollHorizontal(boolean toLeft) {
        // determine new interval
        Interval h = horizontalAxisModel.getInterval();
        // The view shifts by 30 % of its length. For example, the interval 0..10 scrolled right
        // becomes 3..13. The shift goes through zoom(), so it can be undone with zoomBack().
        double moveBy = (toLeft ? -1 : 1) * h.getLength() * 0.3;
        Interval hi = new Interval(h.getFrom() + moveBy, h.getTo() + moveBy);
        zoom(hi, verticalAxisModel.getInterval());
    }
    
    /**
     * Zooms back into the previous/orignal interval.
     */
    public void zoomBack() {
        Interval hi = null;
        Interval vi = null;
        //if a zoom history is available
        if (horizontalAxisIntervalHistory.size() > 1) {
            hi = horizontalAxisIntervalHistory.pop();
            vi = verticalAxisIntervalHistory.pop();
            horizontalAxisModel.setInterval(hi);
            verticalAxisModel.setInterval(vi);
            
        } else
            //nothing in the history to fall back to, zoom out
            zoomOut(); 
    }
    
    public void zoomOut() {    
        // Both stacks are cleared together so zoom back has nothing left to undo once the view
        // fits the data again.
        horizontalAxisIntervalHistory.clear();
        verticalAxisIntervalHistory.clear();    
        
        // These calls only mark the intervals dirty if autoscale was actually off, because the
        // setter ignores a call that does not change the value.
        setAutoscaleHorizontalInterval(true);
        setAutoscaleVerticalInterval(true);
    }
    
    /**
     * @return true if at least one axis is not autoscaled, i.e. the view is zoomed
     */
    public boolean isZoomed() {
        return !autoscaleHorizontalInterval || !autoscaleVerticalInterval;
    }
    
    
    //layout properties
    
    /**
     * See {@link #setHorizontalAxisPolicy(int)}
     * @return the currently set axis flag.
     */
    public int getHorizontalAxisPolicy() {
        return horizontalAxisPolicy;
    }
    
    /**
     * Sets an integer flag describing whether to put the axis on top or on
     * bottom. Valid values are the flags: AXIS_TOP_OR_LEFT, AXIS_BOTTOM_OR_RIGHT,
     * AXIS_BOTH, AXIS_OFF
     * @param horizontalAxisPolicy the axis-layout flag to set. Value zero results in no axis, i.e. false.
     */
    public void setHorizontalAxisPolicy(int horizontalAxisPolicy) {
        // The policy is stored without a relayout. The bit flags only take effect on the next
        // layout and paint.
        this.horizontalAxisPolicy = horizontalAxisPolicy;
    }
    
    /**
     * @return see {@link #setHorizontalAxisPolicy(int)}.
     */
    public int getVerticalAxisPolicy() {
        return verticalAxisPolicy;
    }
    
    /**
     * See {@link AbstractDiagramViewer#setHorizontalAxisPolicy(int)}
     */    
    public void setVerticalAxisPolicy(int verticalAxisPolicy) {
        this.verticalAxisPolicy = verticalAxisPolicy;
    }
    
    /**
     * Sets whether to schedule a repaint, when an event is fired from
     * not totally thread safe listeners as from the current time manager.
     * If repaintOnEvents is set to false, then repainting must be initiated 
     * manually, which is mostly done in the overridden paintComponent(Graphics) 
     * method before calling super.paintComponent. false may
     * be needed to prevent synchronization problems when changing many attributes 
     * at once, or if repainting is heavy. 
     * @param repaintOnEvents repaint on event firing when true.
     */
    public void setRepaintOnEvents(boolean repaintOnEvents) {
        this.repaintOnEvents = repaintOnEvents;
    }
    
    /**
     * Returns state of flag whether to schedule a repaint, when an event is fired.
     * @return state of repaintOnEvents property.
     * @see #setRepaintOnEvents(boolean) 
     */
    public boolean isRepaintOnEvents() {
        return repaintOnEvents;
    }
    
    /**
     * See {@link AbstractDiagramViewer#setPaintScrollButtons(boolean)}
     */
    public boolean isPaintScrollButtons() {
        return zoomifier.paintScrollButtons;
    }
    
    /**
     * Enables/ disables the ability of scrolling along the x axis. Scroll
     * buttons are drawn via paintScrollButtons(Graphics2D).
     */
    public void setPaintScrollButtons(boolean paintScrollButtons) {
        zoomifier.paintScrollButtons = paintScrollButtons;
    }
    
    //models
    
    /**
     * See {@link AbstractDiagramViewer#setDataModel(DataModel)}
     */
    public DataModel getDataModel() {
        return dataModel;
    }
    
    /**
     * Sets a new data model as the current data model and adds this viewer
     * as this model's listener.
     * @param dataModel to be set
     * @throws IllegalArgumentException if the given dataModel equals to null.
     */
    public void setDataModel(DataModel dataModel) {
        if (dataModel == null)
            throw new IllegalArgumentException("dataModel may not be null");
        if (this.dataModel != dataModel) {
            if (this.dataModel != null)
                this.dataModel.removeListener(dataModelListener);            
            this.dataModel = dataModel;            
            this.dataModel.addListener(dataModelListener);
        }
    }
    
    /**
     * See {@link AbstractDiagramViewer#setSelectionModel(SelectionModel)}
     */
    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    /**
     * Sets a new selection model as the current selection model and adds
     * this viewer as this model's listener.
     * @param selectionModel
     * @throws IllegalArgumentException if the given selection model equals to null.
     */
    public void setSelectionModel(SelectionModel selectionModel) {
        if (selectionModel == null)
            throw new IllegalArgumentException("dataModel may not be null");
        if (this.selectionModel != selectionModel) {
            if (this.selectionModel != null)
                this.selectionModel.removeListener(selectionModelListener);            
            this.selectionModel = selectionModel;
            this.selectionModel.addListener(selectionModelListener);
        }
    }

    /**
     * See {@link AbstractDiagramViewer#setHorizontalAxisModel(AxisModel)}
     */
    public AxisModel getHorizontalAxisModel() {
        return horizontalAxisModel;
    }
    
    /**
     * Replaces the current horizontal axis model by the given
     * axis model and adds this viewer as its listener.
     * @param horizontalAxisModel
     * @throws IllegalArgumentException if the given axis model equals to null.
     */
    public void setHorizontalAxisModel(AxisModel horizontalAxisModel) {
        if (horizontalAxisModel == null)
            throw new IllegalArgumentException("axisModel may not be null");
        // Setting the same model again does nothing. This avoids registering the listener twice.
        if (this.horizontalAxisModel != horizontalAxisModel) {
            if (this.horizontalAxisModel != null)
                this.horizontalAxisModel.removeListener(horizontalAxisModelListener);
            this.horizontalAxisModel = horizontalAxisModel;
            this.horizontalAxisModel.addListener(horizontalAxisModelListener);
            if (horizontalAxis != null)
                horizontalAxis.setModel(this.horizontalAxisModel);
        }
    }
    
    /**
     * For details see: {@link AbstractDiagramViewer#setHorizontalAxisModel(AxisModel)}
     */
    public AxisModel getVerticalAxisModel() {
        return verticalAxisModel;
    }
    
    /**
     * See {@link AbstractDiagramViewer#setHorizontalAxisModel(AxisModel)}
     */
    public void setVerticalAxisModel(AxisModel verticalAxisModel) {
        if (verticalAxisModel == null)
            throw new IllegalArgumentException("axisModel may not be null");
        if (this.verticalAxisModel != verticalAxisModel) {
            if (this.verticalAxisModel != null)
                this.verticalAxisModel.removeListener(verticalAxisModelListener);
            this.verticalAxisModel = verticalAxisModel;
            this.verticalAxisModel.addListener(verticalAxisModelListener);
            if (verticalAxis != null)
                verticalAxis.setModel(this.verticalAxisModel);
        }
    }  
    
    /**
     * Creates the popup for the viewer.
     * @return the created popup.
     */
    protected JPopupMenu createPopupMenu() {
        JPopupMenu _popupMenu = new JPopupMenu();        
        Action zoomBack = new PopupAction(this, PopupAction.Type.ZOOM_BACK,
                "zoom back");
        Action zoomOut = new PopupAction(this, PopupAction.Type.ZOOM_TO_FIT,
                "zoom to fit");
        // Zoom back is enabled only while a history entry exists. The entry is taken at the moment
        // the menu is built, because a new menu is built on every right click.
        zoomBack.setEnabled(!horizontalAxisIntervalHistory.isEmpty());
        
        // enable the zoom fit, only when isZoomed is true
        zoomOut.setEnabled(isZoomed());
        
        Action title = new PopupAction(this, PopupAction.Type.SET_TITLE,
                "set title");
        _popupMenu.add(zoomBack);
        _popupMenu.add(zoomOut);
        _popupMenu.addSeparator();
        _popupMenu.add(title);
        return _popupMenu;
    }
    
    /**
     * Applies the currently computed horizontal autoscale interval
     * to this viewer's horizontal axis model and marks the current horizontal 
     * autoscale interval as being not dirty.
     */
    protected void applyHorizontalAutoInterval() {
        Interval all = computeHorizontalAutoInterval();
        // setInterval() fires intervalChanged. Since the new interval equals the computed one, the
        // listener keeps autoscale on. The dirty flag is cleared afterwards so the next paint does
        // not apply it again.
        horizontalAxisModel.setInterval(all);
        dirtyHorizontalAutoInterval = false;
    }
    
    /**
     * Computes an horizontal interval which contains all data of all
     * variables in the data model.
     */
    protected Interval computeHorizontalAutoInterval() {
        // The cache is reused until a data change or an autoscale switch sets the dirty flag. It
        // is also rebuilt when it was never computed.
        if ((dirtyHorizontalAutoInterval) || (cachedHorizontalAutoInterval == null)) {
            cachedHorizontalAutoInterval = dataModel.computeMaxTimeInterval();               
        }
        return cachedHorizontalAutoInterval;
    }   
    
    /**
     * See {@link AbstractDiagramViewer#applyHorizontalAutoInterval()}
     */
    protected void applyVerticalAutoInterval() {
        Interval all = computeVerticalAutoInterval();
        verticalAxisModel.setInterval(all);
        dirtyVerticalAutoInterval = false;
    }
    
    /**
     * See {@link AbstractDiagramViewer#computeHorizontalAutoInterval()}
     */
    protected Interval computeVerticalAutoInterval() {
        if ((dirtyVerticalAutoInterval) || (cachedVerticalAutoInterval == null)) {            
            cachedVerticalAutoInterval = dataModel.computeMaxValueInterval();
            // widen by 0.5 on each side if height is zero, otherwise by one quarter
            double to = cachedVerticalAutoInterval.getTo();
            double from = cachedVerticalAutoInterval.getFrom();
            // A flat signal would give an interval of zero length, and the vertical scale would
            // divide by zero. Widening by 0.5 on each side avoids this. For example, a constant 3
            // becomes the interval 2.5..3.5.
            if (to == from)
                cachedVerticalAutoInterval = new Interval(from - 0.5, to + 0.5);
            else {
                // Otherwise the range is padded by a quarter of its height on each side. For
                // example, 0..8 becomes -2..10, so curves do not touch the frame.
                double diff = to - from;
                cachedVerticalAutoInterval =
                        new Interval(from - diff / 4, to + diff / 4);
            }        
        }
        return cachedVerticalAutoInterval;
    }
 
    /**
     * Recalculates and sets all internal layout fields, such as scales and the
     * viewer's pixel boundaries.
     * @return true, if the pixel boundaries changed on recalculation.
     */
    protected boolean recalcLayout() {
        // find out which region the axes need, and compute scaling factors
        // pixel coordinates of area enclosed by axes
        double oldPx1 = px1;
        double oldPy1 = py1;
        double oldPx2 = px2;
        double oldPy2 = py2;
        
        // The plot keeps 55-pixel margins on the left and right and 15 above the plot. The title
        // adds 20 pixels and each horizontal axis adds 30. For example, an 800x600 viewer with a
        // title and a bottom axis plots in 55..745 by 35..560.
        px1 = 55;
        px2 = getWidth() - 55;
        py1 = 15;
        py2 = getHeight() - 10;
        
        if (title != null)
            py1 += 20;        
        if ((horizontalAxisPolicy & AXIS_TOP_OR_LEFT) != 0)
            py1 += 30;
        if ((horizontalAxisPolicy & AXIS_BOTTOM_OR_RIGHT) != 0)
            py2 -= 30;

        xscale = (double) (px2 - px1)
                / horizontalAxisModel.getInterval().getLength();
        // yscale is negative because pixel y grows downward. logic2pixel() adds this scaled offset
        // to py2, the bottom edge, so larger values are drawn higher up.
        yscale = (double) (py1 - py2)
                / verticalAxisModel.getInterval().getLength();

        // The old bounds are stored as doubles, but because they came from ints the comparison is
        // exact.
        return px1 != oldPx1 || py1 != oldPy1 || px2 != oldPx2 || py2 != oldPy2;
    }
    

    /**
     * @param g the graphics on which to paint the diagram.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        // Recompute the autoscale interval if necessary
        if (autoscaleHorizontalInterval && dirtyHorizontalAutoInterval)
            applyHorizontalAutoInterval();
        if (autoscaleVerticalInterval && dirtyVerticalAutoInterval)
            applyVerticalAutoInterval();
        
        if (dirtyLayout) {
            recalcLayout();
            dirtyLayout = false;
        }

        Graphics2D g2 = (Graphics2D) g;

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Color.white);
        // The whole clip area is cleared to white, not just the plot, so axes and labels from a
        // previous paint do not remain.
        g2.fill(g2.getClipBounds());

        // draw title if set
        g2.setColor(Color.BLACK);        
        if (title != null) {
            g2.setFont(TITLE_FONT);
            Rectangle2D rect = g2.getFontMetrics().
                getStringBounds(title, g2);
            g2.drawString(title,
                    ((px1 + px2) - (float)rect.getWidth()) / 2,
                    TITLE_FONT.getSize() + 5);            
        }
        
        // paint text if vertical space is too small
        g2.setFont(AXIS_FONT);        
        boolean tooSmallVertical = getHeight() < MIN_HEIGHT;
        String info = "Not enough space for painting diagram.";
        
        if (tooSmallVertical) {  
            Rectangle2D rect =
                g2.getFontMetrics().getStringBounds(info, g2); 
            // The message is centred vertically but kept below the title line.
            g2.drawString(info, ((px1 + px2) - (float) rect.getWidth()) / 2,
                Math.max(TITLE_FONT.getSize() + 20, (getHeight() + AXIS_FONT.getSize()) / 2));
        }
        
        // Below MIN_HEIGHT the plot area can collapse or invert because of the fixed margins. In
        // that case only the message is painted and no axes or curves.
        if (!tooSmallVertical) {
            // if completely small, do not grid/draw axes
            verticalAxis.paintGridLines(g, px1, py1, px2, py2);
            horizontalAxis.paintGridLines(g, px1, py1, px2, py2);
            
            // draw axes, scroll buttons and chart area
            if ((verticalAxisPolicy & AXIS_TOP_OR_LEFT) != 0) {
                verticalAxis.paintAxis(g2, px1, py1, py2 - py1,
                        Axis.CaptionLayout.ABOVE_OR_LEFT);
            }

            if ((verticalAxisPolicy & AXIS_BOTTOM_OR_RIGHT) != 0) {
                verticalAxis.paintAxis(g2, px2, py1, py2 - py1,
                        Axis.CaptionLayout.BELOW_OR_RIGHT);
            }

            if ((horizontalAxisPolicy & AXIS_TOP_OR_LEFT) != 0) {
                horizontalAxis.paintAxis(g2, px1, py1, px2- px1,
                        Axis.CaptionLayout.ABOVE_OR_LEFT);
            }

            if ((horizontalAxisPolicy & AXIS_BOTTOM_OR_RIGHT) != 0) {
                horizontalAxis.paintAxis(g2, px1, py2, px2 - px1,
                        Axis.CaptionLayout.BELOW_OR_RIGHT);
            }

            // paint current time value
            if (!Double.isNaN(currentTimeManager.getCurrentTime())) {
                g2.setColor(Color.gray);
                if ((horizontalAxisPolicy & AXIS_TOP_OR_LEFT) != 0)
                    currentTimeManager.paintTimeValueAt(g2, py1 - 7);
                if ((horizontalAxisPolicy & AXIS_BOTTOM_OR_RIGHT) != 0)
                    currentTimeManager.paintTimeValueAt(g2, py2 + 15);
            }

            // paint scroll buttons
            zoomifier.paintScrollButtons(g2);

            g2.setColor(Color.BLACK);
            g2.drawRect(px1, py1, px2 - px1, py2 - py1);

            // clip to chart area
            g2.clipRect(px1 + 1, py1 + 1, px2 - px1 - 1, py2 - py1 - 1);
            paintVariables(g2);
            // paint zoomifier and current time
            zoomifier.paintZoomifier(g2);
            this.currentTimeManager.paint(g2);
        }        
    }

    /**
     * Paints the enabled variables of the current data model into the given
     * graphics.
     * @param g2 graphics to paint on.
     */
    protected abstract void paintVariables(Graphics2D g2);

    /**
     * Checks whether the given time interval (specified in microseconds as
     * long) intersects with the viewers current view bounds.
     * @param clip the portion of the viewers are to paint.
     * @param startTime beginning of the time interval to check.
     * @param endTime end of the time interval to check.
     */
    protected boolean intersectsClipBounds(Rectangle clip,
            long startTime, long endTime) {        
        Point pendPoint = new Point();
        Point pstartPoint = new Point();
        // The times are in microseconds and are converted to the axis unit by multiplying with
        // 1E-6. For example, 2,500,000 µs becomes 2.5.
        Point2D.Double ldouble = new Point2D.Double(startTime * 1E-6, 0);

        logic2pixel(ldouble, pstartPoint);
        int x1 = pstartPoint.x;
        ldouble.x = endTime * 1E-6;
        logic2pixel(ldouble, pendPoint);
        
        // Overlap test: the interval starts before the right edge of the clip and ends after its
        // left edge.
        boolean clipsStart = x1 <= clip.x + clip.width;
        boolean clipsEnd = pendPoint.x >= clip.x;
        return clipsStart && clipsEnd;
    }

    /**
     * Translates and scales logical point coordinates into pixel coordinates.
     * The translation is done using the axes' models from and to interval
     * properties. Furthermore, this viewer's pixel boundaries are taking into
     * account.
     * @param location the logical point to translate.
     * @param pixelCoord the resulting pixel point.
     */
    protected final void logic2pixel(Point2D.Double location, Point pixelCoord) {
        // Casting to int truncates toward zero and does not round.
        pixelCoord.x = (int) (xscale * 
                (location.x - horizontalAxisModel.getInterval().getFrom())) + px1;        
        pixelCoord.y = (int) (yscale * 
                (location.y - verticalAxisModel.getInterval().getFrom())) + py2;        
    }
    
    /**
     * Translates and scales pixel point coordinats into logic coordinates.
     * The translation is done using the axes' models from and to interval
     * properties. Furthermore, this viewer's pixel boundaries are taking into
     * account.
     * @param pixelCoord the pixel point to translate.
     * @param location the resulting logical point.
     */
    protected final void pixel2logic(Point pixelCoord, Point2D.Double location) {
        // This is the exact inverse of logic2pixel() apart from the int truncation. If xscale or
        // yscale is zero, the result is infinite or NaN.
        location.x = (double) (pixelCoord.x - px1) / xscale +
            horizontalAxisModel.getInterval().getFrom();        
        location.y = (double) (pixelCoord.y - py2) / yscale +
            verticalAxisModel.getInterval().getFrom();        
    }    
 
    // user interaction, interaction could be avoided by calling setInteractionAllowed
    
    /**
     * Enables all mouse listeners.
     */
    private void enableUserInteraction() {
        // The flag stops the same listener instances from being added twice. Adding them twice
        // would double every zoom and time click.
        if (interactionAllowed)
            return;
        
        // zooming 
        addMouseListener(zoomifier.getMouseListener());
        addMouseMotionListener(zoomifier.getMouseMotionListener());
        
        // time cursor
        addMouseListener(currentTimeManager.getMouseListener());
        
        // use this flag to avoid multiple listeners of the same type
        interactionAllowed = true;
    }
        
    /**
     * Disables all mouse listener.
     */
    private void disableUserInteraction() {
        if (!interactionAllowed)
            return;      
        // A drag in progress is cancelled so no half-finished zoom rectangle stays painted once
        // its listeners are gone.
        if (zoomifier.isDragged())
            zoomifier.cancel();
        removeMouseListener(zoomifier.getMouseListener());
        removeMouseMotionListener(zoomifier.getMouseMotionListener());
        removeMouseListener(currentTimeManager.getMouseListener());
        interactionAllowed = false;
    }
    
    /**
     * Installs popup for the viewer.
     */
    private void installViewerPopup() {
        // for zoomBack()
        // for cancel exit zoom
        addMouseListener(new MouseAdapter() {            
            @Override
            public void mouseReleased(MouseEvent e) {
              // The popup opens on the right button being released, whatever the interaction
              // setting, so zoom back and zoom to fit stay reachable.
              if (e.getButton() == MouseEvent.BUTTON3) { //pop up trigger
                  JPopupMenu menu = createPopupMenu();
                  menu.show(AbstractDiagramViewer.this,
                          e.getX(), e.getY());
              }
          }
                    
        });
    }
    
    /**
     * Main class containing listeners for zooming in/out of chart.
     */
    private class Zoomifier {
        
        private final int SCROLLBUTTONDISTANCE = 12;
        
        private boolean isDragged;
        
        //is set if the mouse has been pressed
        private Point dragStart = null;
        //set the current position of the mouse when it is dragged    
        private Point dragCurrEndPos;
        private MouseListener ml;
        private MouseMotionListener mml;
        private Stroke thinZoomRectStroke;
        private Stroke thickZoomRectStroke;
        private Font hintTextFont;
        private Image scrollRightImage;
        private Image scrollLeftImage;    
        private Rectangle scrollLeftRectangle;
        private Rectangle scrollRightRectangle;
        //the width of the button images, -1 until first painted
        private int imageWidth;
        protected boolean paintScrollButtons;

        public Zoomifier() {
            isDragged = false;
            paintScrollButtons = true;
            thinZoomRectStroke = new BasicStroke(1.2f);
            thickZoomRectStroke = new BasicStroke(1.5f);
            hintTextFont = new Font("Dialog", Font.BOLD, 9);
            
            URL url = AbstractDiagramViewer.class.getResource("scrollLeftButton.png");        
            scrollLeftImage = Toolkit.getDefaultToolkit().getImage(url);
            url = AbstractDiagramViewer.class.getResource("scrollRightButton.png");        
            scrollRightImage = Toolkit.getDefaultToolkit().getImage(url);
            imageWidth = -1;
            scrollLeftRectangle = new Rectangle();
            scrollRightRectangle = new Rectangle();
            ml = new MouseAdapter() {
                
                @Override
                public void mousePressed(MouseEvent e) {
                    handleMousePressed(e);
                }
                
                @Override
                public void mouseReleased(MouseEvent e) {
                    handleMouseReleased(e);                    
                }                
            };
            mml = new MouseMotionAdapter() {
                @Override
                public void mouseDragged(MouseEvent e) {
                    handleMouseDragged(e);                    
                }            
            };
        }
        
        /**
         * Paints the horizontal ("scroll") buttons to the given graphics
         * @param g2d graphics to paint on.
         */
        public void paintScrollButtons(Graphics2D g2d) {
            if (paintScrollButtons) {
                // The image width is read lazily because the image may still be loading.
                // getWidth() returns -1 until the size is known, in which case this is retried on
                // the next paint.
                if (imageWidth == -1) { // first paint:
                    imageWidth = scrollLeftImage.getWidth(AbstractDiagramViewer.this);
                    int imageHeight = scrollLeftImage.getHeight(AbstractDiagramViewer.this);
                    scrollLeftRectangle.setSize(imageWidth, imageHeight);
                    scrollRightRectangle.setSize(imageWidth, imageHeight);
                }
                // paint scroll buttons
                
                scrollLeftRectangle.setLocation(px1 - (SCROLLBUTTONDISTANCE + imageWidth),
                    py2 + SCROLLBUTTONDISTANCE);
                scrollRightRectangle.setLocation(px2 + SCROLLBUTTONDISTANCE,
                    py2 + SCROLLBUTTONDISTANCE);       
                g2d.drawImage(scrollLeftImage, scrollLeftRectangle.x, 
                    scrollLeftRectangle.y, AbstractDiagramViewer.this);        
                g2d.drawImage(scrollRightImage, scrollRightRectangle.x, 
                    scrollRightRectangle.y, AbstractDiagramViewer.this);
            }   
        }
        
        /**
         * Paints the enlarged region above the viewer.
         * @param g2d Graphics to paint on.
         */
        public void paintZoomifier(Graphics2D g2d) {
            if (isDragged()) {
                Color color = g2d.getColor();
                Stroke stroke = g2d.getStroke();
                Font font = g2d.getFont();
                Rectangle zoomRectangle =
                        AbstractDiagramViewer.this.zoomifier.getZoomRectangle();
                g2d.setColor(Color.BLACK);                
                // use a thinner stroke if provided rectangle is 
                // two-dimensional, a thicker otherwise
                g2d.setStroke(isHorizontalZoom() &&
                        isVerticalZoom() ? thinZoomRectStroke : thickZoomRectStroke);
                // draw rectangle of the zoom region
                g2d.drawRect(zoomRectangle.x, zoomRectangle.y,
                        zoomRectangle.width, zoomRectangle.height);
                if ((isHorizontalZoom()) && !isVerticalZoom()) {
                    // draw two little vertical lines indicating 
                    // that only a horizontal zoom is done
                    g2d.drawLine(zoomRectangle.x, zoomRectangle.y - 3,
                            zoomRectangle.x, zoomRectangle.y + 3);
                    g2d.drawLine(zoomRectangle.x + zoomRectangle.width,
                            zoomRectangle.y - 3, zoomRectangle.x + zoomRectangle.width,
                            zoomRectangle.y + 3);
                } else if (isVerticalZoom() && !isHorizontalZoom()) {
                    // similar to upper, but in a vertical manner
                    g2d.drawLine(zoomRectangle.x -  3, zoomRectangle.y,
                            zoomRectangle.x +  3, zoomRectangle.y);
                    g2d.drawLine(zoomRectangle.x -  3, zoomRectangle.y + zoomRectangle.height,
                            zoomRectangle.x +  3, zoomRectangle.y + zoomRectangle.height);
                }
                // draw info text in top left corner of zoom rectangle
                Point infoPoint = new Point();
                infoPoint.x = zoomRectangle.x + 5;
                //paint the info above the zoom area, inside it if too close to the top
                if (zoomRectangle.y - py1 < 20)
                    infoPoint.y = zoomRectangle.y + 10;
                else
                    infoPoint.y = zoomRectangle.y - 10;
                g2d.setFont(hintTextFont);
                
                g2d.drawString("Use right click to zoom out again.",
                        infoPoint.x, infoPoint.y);
                g2d.setColor(color);
                g2d.setStroke(stroke);
                g2d.setFont(font);
            }
        }
               
        public MouseMotionListener getMouseMotionListener() {
            return mml;
        }
        
        public MouseListener getMouseListener() {
            return ml;
        }
        
        /**
         * @return Whether the mouse is currently dragged to set a new user zoom
         */
        public boolean isDragged() {
            return isDragged;
        }
        
        /**
         * @return the canonical rectangle which represents the currently
         * interactive selected zoom region, null if no interactive zoom is active.
         */
        public Rectangle getZoomRectangle() {
            if (!isDragged())
                return null;
            return toCanonicalRectangle(dragStart, dragCurrEndPos);            
        }
        
        /**
         * @return true, if the current drag spans more than 10 pixels horizontally.
         */
        public boolean isHorizontalZoom() {
            // A drag of 10 pixels or less on an axis counts as no zoom on that axis, so a slightly
            // shaky drag stays one-dimensional.
            return Math.abs(dragStart.x - dragCurrEndPos.x) > 10;
        }
                
        /**
         * @return true, if the current drag spans more than 10 pixels vertically.
         */
        public boolean isVerticalZoom() {
            return Math.abs(dragStart.y - dragCurrEndPos.y) > 10;           
        }
        
        /**
         * Resets the drag start and the drag state, so that the current
         * interactive zoom is cancelled.
         */
        protected void cancel() {
            dragStart = null;
            isDragged = false;
        }
        
        protected void handleMousePressed(MouseEvent e) {            
            // a left press with Ctrl held starts a zoom; wait for an eventual drag action
            if (e.getButton() == MouseEvent.BUTTON1 && (e.getModifiersEx() &
                MouseEvent.CTRL_DOWN_MASK) != 0) {        
                dragStart = e.getPoint();
                isDragged = false; //not yet
            }
        }
        
        protected void handleMouseReleased(MouseEvent e) {            
            // Releasing without any drag falls through to the scroll button checks. So a plain
            // click on a button scrolls, while a drag always zooms.
            if (isDragged && e.getButton() == MouseEvent.BUTTON1) {
                //there has been a drag event detectable before
                dragCurrEndPos = e.getPoint();
                Rectangle rect =
                    toCanonicalRectangle(dragStart, dragCurrEndPos);
                Point end = new Point(rect.x + rect.width, rect.y + rect.height);
                //apply the zoom to the new intervals
                Point2D.Double minFrom = new Point2D.Double();
                Point2D.Double minTo = new Point2D.Double();
                
                //determine the time value on the axis
                pixel2logic(rect.getLocation(), minFrom);
                pixel2logic(end, minTo);
                
                Interval hi =
                    getHorizontalAxisModel().getInterval();
                Interval vi =
                    getVerticalAxisModel().getInterval();
                // x and y coordinates in logical units        
                boolean zoomed = false;
                // Vertical bounds are swapped because the upper pixel edge maps to the larger
                // logical value. A drag that was not vertical leaves rect zero high, so this
                // branch is skipped and the vertical interval is kept.
                if (minFrom.y != minTo.y) {
                    vi = new Interval(minTo.y, minFrom.y);
                    zoomed = true;
                }
                
                if (minFrom.x != minTo.x) {
                    hi = new Interval(minFrom.x, minTo.x);
                    zoomed = true;
                }
                
                // A drag with no extent on either axis does not zoom. It only repaints to remove
                // the rectangle.
                if (zoomed)
                    zoom(hi, vi);
                else
                    repaint();                
                
            } else if (scrollLeftRectangle.contains(e.getPoint()))
                scrollHorizontal(true);                
            else if (scrollRightRectangle.contains(e.getPoint()))
                scrollHorizontal(false);
            // reset zoom rectangle's start and end
            isDragged = false;
            dragStart = null;
        }
        
        protected void handleMouseDragged(MouseEvent e) {
            // Drags that did not start with a Ctrl left press are ignored.
            if (dragStart != null) {
                isDragged = true;                
                dragCurrEndPos = e.getPoint();
                repaint();
            }
        }
        
        /**
         * Translates the given two points which are thought to represent a
         * zooming rectangle into a canonical rectangle, meaning that the
         * x and y coordinates of this rectangle are orientated on the upper
         * left corner of that rectangle. (and using .x and .y fields of the two param points)
         * @param start rectangle start point.
         * @param end rectangle end point.
         */
        private Rectangle toCanonicalRectangle(Point start, Point end) {
            Rectangle plotArea =
                new Rectangle(px1, py1, px2 - px1, py2 - py1);
            Rectangle corrRect = new Rectangle();
            //assign the correct rectangle
            if (isHorizontalZoom()) {
                //either the start or the end is the left bound
                corrRect.x = end.x < start.x ? end.x : start.x;
                corrRect.width = Math.abs(start.x - end.x);
            } else {
                //only one x value
                corrRect.x = start.x;
            }
            
            if (isVerticalZoom()) {
                corrRect.y = end.y < start.y ? end.y : start.y;
                corrRect.height = Math.abs(start.y - end.y);                
            } else {
                //only one y value
                corrRect.y = start.y;
            }
            
            // make sure that it is not larger than the plot area
            return corrRect.intersection(plotArea);            
        }
    }
    

    /**
     * Provides a mouse listener and painter methods for displaying and setting 
     * a current time value.
     */
    private class CurrentTimeManager {
        
        private MouseListener ml;

        public CurrentTimeManager() {
            ml = new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if ((e.getButton() == MouseEvent.BUTTON1) && 
                            (e.getClickCount() == 1)) {
                        Point2D.Double ldouble = new Point2D.Double();
                        pixel2logic(e.getPoint(), ldouble);
                        //recompute it to the next minor tick
                        double tickValue = horizontalAxis.getTickIterator().getMinorValueTick();
                        // The clicked time snaps to the nearest minor tick. For example, with a
                        // tick of 0.5, a click at 3.3 becomes 3.5.
                        ldouble.x = Math.round(ldouble.x / tickValue) * tickValue;
                        Interval hi = horizontalAxisModel.getInterval();                        
                        // Times exactly on the edge of the interval, or outside it, are ignored,
                        // so the selected time stays strictly inside the view.
                        if ((ldouble.x > hi.getFrom()) && (ldouble.x < hi.getTo()))
                            getSelectionModel().setSelectedTime(ldouble.x);                        
                    }
                }
            };
        }
        
        public MouseListener getMouseListener() {
            return ml;
        }
        
        /**
         * Returns the currently displayed time value.
         * @return the currently displayed time value.
         */
        protected double getCurrentTime() {
            return getSelectionModel().getSelectedTime();
        }
        
        /**
         * Paints an current time marker as dashed vertical line at the 
         * horizontal position specified by getCurrentTime if value lies 
         * within bounds. Take a look at {@see #getCurrentTime} and at the 
         * method parameter param g2.
         * @param g2 graphics to paint on.
         */
        public void paint(Graphics2D g2) {
            if (Double.isNaN(getCurrentTime()))
                return;
            
            //the current point to paint at
            Point2D.Double currLogicStart = new Point2D.Double(getCurrentTime(), 0);
            Point currPoint = new Point();
            logic2pixel(currLogicStart, currPoint);      
            Rectangle clip = g2.getClipBounds();            
            // do not paint if curr x is out of bounds
            if ((currPoint.x < clip.x) || (currPoint.x > clip.x + clip.width))
                return;                       
            // paint line
            g2.setColor(Color.GRAY);
            g2.setStroke(BaseRenderer.STROKE_DASHED);
            // The line starts at pixel y 0. The chart clip limits it to the plot area.
            g2.draw(new Line2D.Float(currPoint.x, 0, currPoint.x, clip.y + clip.height));
        }

        /**
         * Paints the current time value at the given pixel location.
         * @param g2d graphics to paint on.
         * @param y the pixel height to paint the current time value at the given
         * vertical pixel position y.
         */
        public void paintTimeValueAt(Graphics2D g2d, int y) {
            Point2D.Double currLogicStart = new Point2D.Double(getCurrentTime(), 0);
            Point currPoint = new Point();
            logic2pixel(currLogicStart, currPoint);                
            // The value is shown as a float to keep the label short.
            g2d.drawString(String.valueOf((float) getCurrentTime()), currPoint.x + 3, y);
        }
    }
    
    /**
     * Public class representing an action inside this viewer's pop up menu.
     */
    public static class PopupAction implements Action {
        
        public enum Type {
            ZOOM_BACK,
            ZOOM_TO_FIT,
            SET_TITLE
        }
        private Type type;
        private boolean enabled;
        private AbstractDiagramViewer viewer;
        private HashMap<String, Object> keyValues;
        
        /**
         * This constructor leaves type null, and actionPerformed() switches on type. An action
         * built only with it and then triggered throws a NullPointerException.
         */
        protected PopupAction(AbstractDiagramViewer viewer, String name) {
            this.viewer = viewer;
            this.enabled = true;
            this.keyValues = new HashMap<String, Object>();
            putValue(Action.NAME, name);
        }
        
        public PopupAction(AbstractDiagramViewer viewer, Type type, String name) {
            this(viewer, name);
            this.type = type;
        }
        
        /**
         * @return the viewer for which this action interacts.
         */
        public AbstractDiagramViewer getViewer() {
            return viewer;
        }
        
        public Object getValue(String key) {
            return keyValues.get(key);
        }
        
        public void putValue(String key, Object value) {
            keyValues.put(key, value);            
        }
        
        public void setEnabled(boolean b) {
            this.enabled = b;            
        }
        
        public boolean isEnabled() {            
            return enabled;
        }
        
        /**
         * Property listeners are not supported, so calls to setEnabled() or putValue() notify
         * nobody. That is why the popup reads the enabled state once, when the menu is built.
         */
        public void addPropertyChangeListener(PropertyChangeListener listener) {}
        
        public void removePropertyChangeListener(PropertyChangeListener listener) {}

        public void actionPerformed(ActionEvent e) {
            switch(type) {
                case ZOOM_BACK:
                    viewer.zoomBack();
                    break;
                case ZOOM_TO_FIT:
                    viewer.zoomOut();
                    break;
                case SET_TITLE:
                    String t = viewer.getTitle();
                    String result = (String) JOptionPane.showInputDialog((Component) null,
                            "Please enter a title for this diagram.",
                            "Enter Title", JOptionPane.PLAIN_MESSAGE, (Icon) null, null, t);
                    if (result != null) {
                        // Input that is empty or only whitespace removes the title. Cancelling the
                        // dialog returns null and leaves the title unchanged.
                        if (result.trim().length() == 0)
                            // if entered empty string, set null title
                            result = null;
                        viewer.setTitle(result);
                    }                     
                    break;
                default:
                    break;
            }            
        }        
    }
    

}
