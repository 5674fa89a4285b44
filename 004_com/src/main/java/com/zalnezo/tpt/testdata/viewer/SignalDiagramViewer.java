/*
 * Draws each variable of a DataModel as curves in a diagram, with one cached GeneralPath per
 * chunk, plus a legend, sample dots, click selection and a sample-editing mode. recalcLayout
 * empties the path caches and resets the corner extents. paintVariables then rebuilds missing or
 * dirty paths through paintVariable and createCurve, whose adjustCorners calls record where curves
 * run near the left and right edges, and paintLegend uses those extents to choose a free corner.
 * precalculatedPathOwners maps each cached path back to its variable for hit testing on mouse
 * clicks. Model, renderer and editing listeners mark variables in dirtyVariables, set dirtyCurves
 * or just request a repaint, and the flags are cleared once a full paint pass is done; the inner
 * Editifier adds its mouse and key listeners only while edit mode is on and forwards sample
 * changes to an EditingModel.
 */
package com.zalnezo.tpt.testdata.viewer;

import com.zalnezo.tpt.base.typesandconsts.BaseType;
import com.zalnezo.tpt.base.typesandconsts.Time;
import com.zalnezo.tpt.testdata.Chunk;
import com.zalnezo.tpt.testdata.SamplePoint;
import com.zalnezo.tpt.testdata.Signal;
import com.zalnezo.tpt.testdata.TimedVariable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SignalDiagramViewer extends AbstractDiagramViewer {

  /**
   * Interpolation modes: AUTO draws DOUBLE and FLOAT variables with straight lines and all other
   * types as steps, LINEAR always uses lines, LASTVALUE always uses steps, and OFF draws no curve
   * but still builds the paths for dots and hit testing.
   */
  public static final int INTERPOLATION_AUTO = 0;

  public static final int INTERPOLATION_LINEAR = 1;

  public static final int INTERPOLATION_LASTVALUE = 2;

  public static final int INTERPOLATION_OFF = 3;

  /**
   * Width in pixels of the left and right strips that adjustCorners watches; the legend box itself
   * is 20 pixels narrower.
   */
  protected int legendWidth = 250;

  private boolean showDots;

  /**
   * Dots are always shown while edit mode is on, whatever showDots holds.
   */
  public boolean isShowDots() {
    return showDots || editifier.isEditing();
  }

  public void setShowDots(boolean showDots) {
    this.showDots = showDots;
    repaint(100);
  }

  public boolean isShowLegend() {
    return showLegend;
  }

  public void setShowLegend(boolean showLegend) {
    this.showLegend = showLegend;
    repaint(100);
  }

  // curve extents near the corners, used to place the legend
  protected int pynw;

  /**
   * pynw and pysw are the smallest and largest curve pixel y inside the left strip, pyno and pyso
   * the same for the right strip; a smaller y is higher on screen.
   */
  protected int pysw;

  protected int pyno;

  protected int pyso;

  private boolean showLegend = true;

  /**
   * One of the INTERPOLATION_ constants; it is changed through setInterpolationMode, which forces
   * all curves to be rebuilt.
   */
  private int interpolationMode = INTERPOLATION_AUTO;

  // renderer providing the render styles of the signals
  private BaseRenderer renderer;

  /**
   * Created in installListeners and moved between renderers by setRenderer; it only requests a
   * repaint and never marks paths dirty.
   */
  private MutableRenderer.Listener rendererListener;

  /**
   * Cached pixel path per chunk, valid only for the current layout and interpolation mode;
   * recalcLayout clears it.
   */
  protected Map<Chunk, GeneralPath> precalculatedPaths = new HashMap<Chunk, GeneralPath>();

  /**
   * Reverse map from each cached path to its variable; paintVariable keeps it in step with
   * precalculatedPaths so hit testing sees only current paths.
   */
  private Map<GeneralPath, TimedVariable> precalculatedPathOwners =
      new HashMap<GeneralPath, TimedVariable>();

  /**
   * Names of variables whose paths must be rebuilt on the next paint; paintVariables clears it
   * after the pass.
   */
  protected List<String> dirtyVariables = new LinkedList<String>();

  /**
   * When true, every chunk's path is rebuilt on the next paint, whatever dirtyVariables holds.
   */
  private boolean dirtyCurves = false;

  /**
   * Passed to getPathIterator so the path coordinates are read without any transformation.
   */
  private AffineTransform identityAffineTransform = new AffineTransform();

  /**
   * Blue one-pixel style for the boxes around selected samples and for the rubber-band selection
   * rectangle.
   */
  protected static final RenderStyle SELECTIONRENDERSTYLE = new RenderStyle(
      Color.BLUE, new BasicStroke(1));

  protected Editifier editifier;

  /**
   * Both axes start at the interval 0 to 1.
   */
  public SignalDiagramViewer(
      DataModel dataModel, SelectionModel selectionModel) {
    this(null, dataModel, selectionModel,
        new AxisModel(new Interval(0, 1)),
        new AxisModel(new Interval(0, 1)));
  }

  public SignalDiagramViewer() {
    this(null, new DataModel(), new SelectionModel(),
        new AxisModel(new Interval(0, 1)),
        new AxisModel(new Interval(0, 1)));
  }

  public SignalDiagramViewer(
      String name,
      DataModel dataModel, SelectionModel selectionModel,
      AxisModel horizontalAxisModel, AxisModel verticalAxisModel) {
    super(name, dataModel, selectionModel, horizontalAxisModel, verticalAxisModel);
    
    setRenderer(new BaseRenderer());
    this.editifier = new Editifier();

    installListeners();
  }

  /**
   * Labels are computed from the state at the time of the call, e.g. "hide legend" while the
   * legend is shown; edit entries are added only when editing is allowed or active.
   */
  protected JPopupMenu createPopupMenu() {
    JPopupMenu popupMenu = super.createPopupMenu();

    // create popupmenu
    String labelDots = (isShowDots()) ? "hide" : "show";
    Action actionShowDots = new PopupAction(this, PopupAction.Type.TOGGLE_SHOW_DOTS, labelDots
        + " sampling points");

    labelDots = (showLegend) ? "hide" : "show";
    PopupAction actionShowLegend = new PopupAction(this, PopupAction.Type.TOGGLE_SHOW_LEGEND,
        labelDots + " legend");

    PopupAction actionInterpolAuto = new PopupAction(this,
        PopupAction.Type.SET_AUTO_INTERPOLATION_MODE, "auto");
    PopupAction actionInterpolLastValue = new PopupAction(this,
        PopupAction.Type.SET_LASTVALUE_INTERPOLATION_MODE, "discrete");
    PopupAction actionInterpolLinear = new PopupAction(this,
        PopupAction.Type.SET_LINEAR_INTERPOLATION_MODE, "continuous");
    PopupAction actionNoInterpolation = new PopupAction(this,
        PopupAction.Type.SET_NO_INTERPOLATION_MODE, "turned off");

    JMenu interpolationModeMenu = new JMenu("set interpolation mode");

    if (isEditable()) {
      String label = isEditing() ? "leave" : "enter";
      popupMenu.add(new PopupAction(this, PopupAction.Type.TOGGLE_EDIT_MODE, label
          + " edit mode"));
    }
    if (isEditing()) {
      // The label names the target type: a Regular signal is offered conversion to irregular, any
      // other type conversion to regular.
      String label = getSelectionModel().getSelectedVariable().getSignalType() == Signal.Type.Regular ? "irregular" : "regular";
      popupMenu.add(new PopupAction(this, PopupAction.Type.CONVERT_REGULAR_IRREGULAR,
          "convert signal to " + label));
      PopupAction actionDelete = new PopupAction(this,
          PopupAction.Type.DELETE_SELECTED_SAMPLES, "delete selected samples");
      popupMenu.add(actionDelete);
      popupMenu.add(new PopupAction(this, PopupAction.Type.SHOW_SIGNALEDITORTABLE,
          "show sample point table"));
      popupMenu.add(new PopupAction(this, PopupAction.Type.REVERT_CHANGES,
          "revert changes"));

      // While editing, isShowDots is always true, so the dots toggle is disabled.
      actionShowDots.setEnabled(false);
      
      // Deleting is offered only when the EditingModel has selected indices.
      if (!editifier.areIndicesSelected()) {
        actionDelete.setEnabled(false);
      }
    }

    interpolationModeMenu.add(actionInterpolAuto);
    interpolationModeMenu.add(actionInterpolLastValue);
    interpolationModeMenu.add(actionInterpolLinear);
    interpolationModeMenu.add(actionNoInterpolation);

    popupMenu.add(actionShowLegend);
    popupMenu.add(actionShowDots);
    popupMenu.add(interpolationModeMenu);

    return popupMenu;
  }

  /**
   * set Interpolation mode
   * @param interpolationMode
   */
  public void setInterpolationMode(int interpolationMode) {
    this.interpolationMode = interpolationMode;
    // The interpolation mode changes the shape of every path, so all cached paths are marked for
    // rebuilding.
    this.dirtyCurves = true;
    repaint(100);
  }

  public int getInterpolationMode() {
    return interpolationMode;
  }

  /**
   * returns a list with all signals whose curves are at given position
   * @param x
   * @param y
   * @return
   */
  public List<TimedVariable> timedVariablesAt(int x, int y) {
    List<TimedVariable> list = new LinkedList<TimedVariable>();

    for (Map.Entry<GeneralPath, TimedVariable> entry : precalculatedPathOwners
        .entrySet()) {
      GeneralPath path = entry.getKey();
      // Tests a 4x4 pixel box around the point against the cached paths only, so variables not
      // painted since the last layout change are not found.
      if (path.intersects(x - 2, y - 2, 4, 4)) {
        list.add(entry.getValue());
      }
    }

    return list;
  }

  /**
   * set renderer for this model
   * @param renderer
   */
  public void setRenderer(BaseRenderer renderer) {
    // The shared rendererListener is detached from the old renderer and attached to the new one
    // whenever either is a MutableRenderer.
    if (this.renderer != null && this.renderer instanceof MutableRenderer) {
      ((MutableRenderer)this.renderer).removeRendererListener(rendererListener);
    }
    
    this.renderer = renderer;
    
    if (this.renderer != null && this.renderer instanceof MutableRenderer) {
      ((MutableRenderer)this.renderer).addRendererListener(rendererListener);
    }
    
    repaint();
  }

  /**
   * returns current signal renderer
   * @return
   */
  public BaseRenderer getRenderer() {
    return renderer;
  }

  protected boolean recalcLayout() {
    // Cached paths are in pixel coordinates, so any layout change invalidates them.
    precalculatedPaths.clear();
    precalculatedPathOwners.clear();
    
    boolean result = super.recalcLayout();
    // all curves are rebuilt, so the corner extents start empty again
    pynw = py2;
    // An empty extent sets the minimum to the bottom edge py2 and the maximum to the top edge py1,
    // so paintLegend sees the whole height as free on that side until adjustCorners narrows it.
    pyno = py2;
    pysw = py1;
    pyso = py1;
    return result;
  }
  
  /**
   * Paints all chunks of one variable: it rebuilds a chunk's path when needed, then draws the
   * curve, the optional dots and the boxes around selected samples, in the renderer's style for
   * the selected or unselected state.
   */
  protected void paintVariable(TimedVariable timedVariable, Graphics2D g) {
    Interval horizontalInterval = getHorizontalAxisModel().getInterval();
    boolean selected =
        timedVariable.equals(getSelectionModel().getSelectedVariable());

    // Variables whose time span lies outside the clip are skipped entirely, including their path
    // rebuild.
    if (intersectsClipBounds(g.getClipBounds(),
        timedVariable.getStartTime(), timedVariable.getEndTime())) {
      // Decided once per variable and used both for building the paths and for picking the dot
      // vertices.
      boolean linearInterpolation = isLinearInterpolation(timedVariable);

      for (Chunk chunk : timedVariable.getChunks()) {
        GeneralPath path = this.precalculatedPaths.get(chunk);
        // The cached path is rebuilt when the variable's contents changed or the interpolation
        // mode changed. The old path is removed from precalculatedPathOwners.
        if (path == null || 
            dirtyVariables.contains(timedVariable.getName()) ||
            dirtyCurves) {
          path = createCurve(chunk, linearInterpolation, horizontalInterval);
          // put returns the replaced path; its owner entry is dropped so hit testing cannot match
          // the stale shape.
          GeneralPath oldPath = this.precalculatedPaths.put(chunk, path);
          if (oldPath != null) {
            this.precalculatedPathOwners.remove(oldPath);
          }
          
          this.precalculatedPathOwners.put(path, timedVariable);
        }

        RenderStyle renderStyle = this.renderer.getRenderStyle(timedVariable,
            selected);

        g.setPaint(renderStyle.getColor());
        g.setStroke(renderStyle.getStroke());
        try {
          // draw path to canvas
          if (this.interpolationMode != INTERPOLATION_OFF) {
            // In INTERPOLATION_OFF mode the path is still built, for dots and hit testing, but not
            // drawn.
            g.draw(path);
          }

          // Dots come from the path's own vertices: each connected Line2D append adds one lineTo
          // after the first moveTo, so a linear curve has one vertex per sample, while a step
          // curve alternates sample and corner vertices, which is why only even segment indices
          // count when not linear.
          if (isShowDots()) {
            // draw datapoints to canvas
            PathIterator pathIterator = path.getPathIterator(identityAffineTransform);
            float[] coordinates = new float[6];

            // x and y hold the previous vertex shifted by 2, so the 5x5 square centres on it; each
            // dot is drawn when the next vertex arrives, and -1 means nothing is stored yet.
            int x = -1;
            int y = -1;
            int i = 0;
            while (!pathIterator.isDone()) {
              int type = pathIterator.currentSegment(coordinates);
              switch (type) {
              case PathIterator.SEG_MOVETO:
              case PathIterator.SEG_LINETO: {
                if (linearInterpolation || (i % 2 == 0)) {
                  if (x >= 0 && y >= 0) {  
                    // draw datapoint to canvas
                    g.fillRect(x, y, 5, 5);
                  }                  
                  x = (int)(coordinates[0] - 2);
                  y = (int)(coordinates[1] - 2);
                }
                break;
              }
              }
              pathIterator.next();
              i++;
            }
          }
          // Selected sample indices from the EditingModel are marked only on the selected
          // variable, and indices past this chunk's sample count are ignored.
          List<Integer> selIndices = editifier.getSortedSelectedIndices();
          if (selected && selIndices != null && !selIndices.isEmpty()) {
            g.setPaint(SELECTIONRENDERSTYLE.getColor());
            g.setStroke(SELECTIONRENDERSTYLE.getStroke());
            SamplePoint spp = new SamplePoint(chunk);
            for (int index : selIndices) {
              if (index < chunk.getSamplePointSize()) {
	              chunk.getSamplePoint(index, spp);
                // The sample's time is converted to seconds and its value to double before mapping
                // to pixels, giving a 6x6 box around the point.
                Point2D.Double logicPoint = 
                  new Point2D.Double(Time.timeToDouble(spp.getTime()), spp.getValue().toDouble());
	              Point pp = new Point();
	              logic2pixel(logicPoint, pp);
	              g.drawRect(pp.x-3, pp.y-3, 6, 6);
              }
            }
          }
        } catch (Throwable t) {
          // log and continue painting the remaining chunks
          t.printStackTrace();
        }
      }
    }
  }

  /**
   * paint signals
   */
  protected void paintVariables(Graphics2D g) {
    // Every variable is painted before the dirty flags are cleared, so one pass rebuilds all
    // affected paths; the legend and the edit overlay are drawn last, on top of the curves.
    for (TimedVariable timedVariable : getDataModel().getVariables()) {
      paintVariable(timedVariable, g);
    }

    dirtyCurves = false;
    dirtyVariables.clear();

    if (showLegend) {
      paintLegend(g);
    }
    
    if(editifier.isEditing()) {
      editifier.paintEditifier(g);
    }
  }

  /**
   * Linear for INTERPOLATION_LINEAR, or in AUTO mode for DOUBLE and FLOAT data; every other case,
   * OFF included, gives steps.
   */
  private boolean isLinearInterpolation(TimedVariable timedVariable) {
    boolean linearInterpolation = interpolationMode == INTERPOLATION_LINEAR
        || (interpolationMode == INTERPOLATION_AUTO &&
              (timedVariable.getDataType() == BaseType.DOUBLE ||
               timedVariable.getDataType() == BaseType.FLOAT));
    return linearInterpolation;
  }

  /**
   * creates a curve for the given chunk.
   * @param chunk
   * @param linearInterpolation
   * @param horizontalInterval
   * @return the created curve
   */
  private GeneralPath createCurve(Chunk chunk,
      boolean linearInterpolation, Interval horizontalInterval) {
    // Any chunk that is not a Chunk.Regular is cast to Chunk.Irregular.
    if (chunk instanceof Chunk.Regular) {
      return createRegularCurve((Chunk.Regular)chunk, linearInterpolation, horizontalInterval);
    } else {
      return createIrregularCurve((Chunk.Irregular)chunk, linearInterpolation, horizontalInterval);
    }    
  }
  
  /**
   * creates a curve for the given regular chunk.
   * @param chunk
   * @param linearInterpolation
   * @param horizontalInterval
   * @return the created curve
   */
  private GeneralPath createRegularCurve(Chunk.Regular chunk,
      boolean linearInterpolation, Interval horizontalInterval) {
    // Builds the pixel path for the visible part of an evenly spaced chunk, sample i lying at
    // start + step*i microseconds; when optimizeWidthPixel exceeds 1, runs of samples that stay
    // within the range of their end samples are collapsed.
    GeneralPath path = new GeneralPath();

    // variables used in for-loop
    Point2D.Double logicPoint = new Point2D.Double();
    Point previousPixelPoint = new Point();
    Point pixelPoint = new Point();

    long start = chunk.getStartTime();
    long step = chunk.getStepSize();
    int sampleCount = chunk.getSamplePointSize();
    
    // maximal number of values to check for min/max/check for half pixel
    int optimizeWidthPixel = Math.max((int) (1 / (xscale * step * 1e-6)), 1);
    
    long ontimehalf = (long) (horizontalInterval.getFrom() * 1000000);
    long offtimehalf = (long) (horizontalInterval.getTo() * 1000000);
    // Index of the sample at or before the left edge, clamped to 0; e.g. start 0, step 1000 and a
    // view from 2.0 s give ontimehalf 2000000 and startIndex 2000.
    int startIndex = Math.max(0, (int) ((ontimehalf - start) / step));
    // Covers the visible span plus three samples, capped at the sample count; for a view of 2.0 to
    // 3.0 s that is 2000 + 1000 + 3 = 3003.
    int endIndex =
        Math.min(sampleCount, (startIndex + (int) ((offtimehalf - ontimehalf) / step)) + 3);

    int i = startIndex;
    // The bound is inclusive: the pass at i == endIndex reads no sample and keeps the previous
    // value, so the curve runs flat to time start + step*endIndex, one step past the last sample
    // when endIndex equals sampleCount.
    while (i <= endIndex) {
      long time = start + step*i;
      // assemble logic point, 1E-6 to convert microseconds to seconds
      logicPoint.x = time * 1E-6;

      // ignore points for the last iteration
      if (i < endIndex) {
        logicPoint.y = chunk.getAsDouble(time);
      }

      // we avoid drawing for (NaN) points that dont have a value
      if (!Double.isNaN(logicPoint.y)) {
        // draw the part of the signal
        logic2pixel(logicPoint, pixelPoint);
        // avoid the first point
        if (i > startIndex) {
          // A step curve draws a horizontal line at the previous value to the new x, then a
          // vertical line to the new value.
          if (linearInterpolation) {
            path.append(new Line2D.Float(previousPixelPoint.x, 
                previousPixelPoint.y, pixelPoint.x, pixelPoint.y), true);
          } else {
            // lastvalue
            path.append(new Line2D.Float(previousPixelPoint.x, 
                previousPixelPoint.y, pixelPoint.x, previousPixelPoint.y), true);
            path.append(new Line2D.Float(pixelPoint.x, 
                previousPixelPoint.y, pixelPoint.x, pixelPoint.y), true);
          }
          // Every drawn segment updates the corner extents used to place the legend.
          adjustCorners(previousPixelPoint.x, previousPixelPoint.y, pixelPoint.x, pixelPoint.y);
        }  
      }
      // After a NaN sample pixelPoint is unchanged, so the next segment starts from the last drawn
      // point and bridges the gap.
      previousPixelPoint.x = pixelPoint.x;
      previousPixelPoint.y = pixelPoint.y;

      // skip samples lying within the value range of the current and the
      // farthest checked sample
      boolean doSkip = false;
      if (i < endIndex - 1) {
        // optimizeWidthPixel is the floored reciprocal of xscale * step * 1e-6, at least 1; e.g.
        // xscale 100 and step 1000 give 0.1 and thus 10, while a value of 1 turns skipping off;
        // skipping also needs i below endIndex - 1.
        if (optimizeWidthPixel != 1) {
          // Looks ahead at most optimizeWidthPixel samples, never past endIndex - 1, and takes the
          // value range of the current and that farthest sample.
          int iWidth = Math.min(i + optimizeWidthPixel, endIndex - 1);
          double vWidth = chunk.getAsDouble(start + step*iWidth);
          double vMin = Math.min(logicPoint.y, vWidth);
          double vMax = Math.max(logicPoint.y, vWidth);
          // The first sample in between that leaves the range becomes the next point; e.g. values
          // 0,1,2,3,4 over a look-ahead of 4 all fit [0,4] and i jumps by 4, while 1,2,x,x,0 give
          // [0,1] and stop at i + 1, so the loop always advances.
          for (int j = i + 1; j < iWidth; j++) {
            double valueJ = chunk.getAsDouble(start + step*j);
            if ((valueJ < vMin) || (valueJ > vMax)) {
              iWidth = j;
              break;
            }
          }
          i = iWidth;
          doSkip = true;
        }
      }
      // Without a skip, samples are visited one by one.
      if (!doSkip) {
        i++;
      }
    }

    return path;
  }

  /**
   * creates a curve for the given irregular chunk.
   * @param chunk
   * @param linearInterpolation
   * @param horizontalInterval
   * @return the created curve
   */
  private GeneralPath createIrregularCurve(
      Chunk.Irregular chunk, boolean linearInterpolation, Interval horizontalInterval) {
    // Builds the pixel path for a chunk with individually timed samples, starting one sample
    // before the visible range and stopping after the first sample at or beyond its right edge, so
    // segments crossing both edges are drawn.
    GeneralPath path = new GeneralPath();

    // variables used in for-loop
    Point2D.Double logicPoint = new Point2D.Double();
    Point previousPixelPoint = new Point();
    Point pixelPoint = new Point();

    long ontimehalf = (long) (horizontalInterval.getFrom() * 1000000);
    long offtimehalf = (long) (horizontalInterval.getTo() * 1000000);
    
    // first index of sample, which is contributing to this diagram
    int startIndex = chunk.asSamplePointIndex(ontimehalf);
    // A negative result r is decoded as -r - 2, one less than the -r - 1 that getCeilIndexForTime
    // treats as the ceiling index, so drawing starts at the sample before the left edge; e.g. r =
    // -5 gives 3, and r = -1 clamps to 0.
    if (startIndex < 0) {
      startIndex = -startIndex-2;
      if (startIndex < 0) {
        startIndex = 0;
      }
    }

    // iterate over samplepoints
    SamplePoint sp = new SamplePoint(chunk);
    boolean isLastSP = false;
    int endIndex = chunk.getSamplePointSize();
    // i runs one past the last index for the end-time point handled below, and isLastSP ends the
    // loop early once the right edge of the view is passed.
    for (int i = startIndex; i <= endIndex && !isLastSP; i++) {
      if (i < endIndex) {
        chunk.getSamplePoint(i, sp);
      
        // assemble logic point, 1E-6 to convert microseconds to seconds
        logicPoint.x = sp.getTime() * 1E-6;
        logicPoint.y = sp.getValue().toDouble();
      } else {
        // past the last sample: keep the last value up to the end time of the chunk
        logicPoint.x = chunk.getEndTime() * 1E-6;
      }
      
      // draw the part of the signal
      logic2pixel(logicPoint, pixelPoint);
      
      // avoid the first point
      if (i > startIndex) {
        // Same line or step shapes as in createRegularCurve, and every segment updates the corner
        // extents.
        if (linearInterpolation) {
          path.append(new Line2D.Float(previousPixelPoint.x, 
            previousPixelPoint.y, pixelPoint.x, pixelPoint.y), true);
        } else {
          // lastvalue
          path.append(new Line2D.Float(previousPixelPoint.x, 
            previousPixelPoint.y, pixelPoint.x, previousPixelPoint.y), true);
          path.append(new Line2D.Float(pixelPoint.x, 
            previousPixelPoint.y, pixelPoint.x, pixelPoint.y), true);
        }
        
        adjustCorners(previousPixelPoint.x, previousPixelPoint.y, pixelPoint.x, pixelPoint.y);
      }
      
      previousPixelPoint.x = pixelPoint.x;
      previousPixelPoint.y = pixelPoint.y;

      // Checked after the point is added, so the first sample beyond the right edge still
      // contributes its segment; at i == endIndex sp still holds the last sample.
      if (sp.getTime() >= offtimehalf) {
        isLastSP = true;
      }
    }

    return path;
  }

  /**
   * Paint Legend Panel
   */
  protected void paintLegend(Graphics2D g) {
    // Draws a legend box that lists every variable with a short line in its render style and its
    // name, placed in the first corner with enough free height between the plot edge and the
    // curves there.
    List<String> names = new LinkedList<String>();
    List<Color> colors = new LinkedList<Color>();
    List<Stroke> strokes = new LinkedList<Stroke>();

    TimedVariable selectedSignal =
        getSelectionModel().getSelectedVariable();

    for (TimedVariable timedVariable : getDataModel().getVariables()) {
      names.add(timedVariable.getName());
      RenderStyle renderStyle =
          renderer.getRenderStyle(timedVariable,
              timedVariable.equals(selectedSignal));
      colors.add(renderStyle.getColor());
      strokes.add(renderStyle.getStroke());
    }

    int fontAscent = g.getFontMetrics().getAscent();
    // Each entry is one text line plus 5 pixels and the box adds 16 pixels, e.g. 3 variables with
    // a 15-pixel line height give 3*20 + 16 = 76 pixels.
    int entryHeight = g.getFontMetrics().getHeight() + 5;

    int w = 16;
    int h = names.size() * (entryHeight) + w;

    Rectangle legendRect = new Rectangle();
    boolean overlaps = false;

    legendRect.width = legendWidth - 20;
    legendRect.height = h;

    // Corners are tried top-right, bottom-right, top-left, bottom-left; a corner fits when the gap
    // between the plot edge and the curve extent in that strip is at least the box height plus 20,
    // e.g. py1 10, pyno 200 and h 76 give 190 >= 96.
    if (pyno - py1 >= h + 20) {
      legendRect.x = px2 - legendWidth + 10;
      legendRect.y = py1 + 10;
    } else if (py2 - pyso >= h + 20) {
      legendRect.x = px2 - legendWidth + 10;
      legendRect.y = py2 - h - 10;
    } else if (pynw - py1 >= h + 20) {
      legendRect.x = px1 + 10;
      legendRect.y = py1 + 10;
    } else if (py2 - pysw >= h + 20) {
      legendRect.x = px1 + 10;
      legendRect.y = py2 - h - 10;
    } else {
      // When no corner fits, the box goes top-right anyway with a low alpha so the curves show
      // through.
      overlaps = true;
      legendRect.x = px2 - legendWidth + 10;
      legendRect.y = py1 + 10;
    }

    int width = px2 - px1;
    int height = py2 - py1;
    float coverageWidth = (float)legendRect.width / width;
    float coverageHeight = (float)legendRect.height / height;

    if (coverageWidth >= 0.5F && coverageHeight >= 0.5F) {
      // if legend rectangle covers 50% or more of the available space
      // in both directions, we do not show it.
      return;
    }

    // paint Box
    g.setStroke(new BasicStroke(1));
    g.setPaint(Color.GRAY);
    
    // paint shadow
    g.drawLine(legendRect.x, legendRect.y + legendRect.height, legendRect.x + legendRect.width,
        legendRect.y + legendRect.height);
    // The shadow lines lie on x + width and y + height, which fill does not cover, so they stay
    // visible after the box is filled.
    g.drawLine(legendRect.x + legendRect.width, legendRect.y, legendRect.x + legendRect.width,
        legendRect.y + legendRect.height);
    
    // paint legend
    g.setPaint(new Color(0.9F, 0.9F, 0.8F, overlaps ? 0.4F : 0.9F));
    g.fill(legendRect);

    // Content
    int i = names.size();
    int x = legendRect.x + 7;
    // y starts 8 pixels below the box top plus half the ascent; each style line is drawn at y plus
    // half the ascent, 20 pixels long, and the name starts 25 pixels right of x.
    int y = legendRect.y + 8 + (fontAscent / 2);

    for (int j = 0; j < i; j++) {

      String name = names.get(j);
      Color color = colors.get(j);
      Stroke stroke = strokes.get(j);

      g.setPaint(color);
      g.setStroke(stroke);
      g.drawLine(x, y + (fontAscent / 2), x + 20, y + (fontAscent / 2));

      g.setPaint(Color.BLACK);
      FontMetrics fontMetrics = g.getFontMetrics();
      g.drawString(name, x + 25, y + (fontAscent / 2) +
          (fontMetrics.getAscent() / 2) - 1);

      y += entryHeight;

    }

  }

  // Adjust pixel corners of paint area for legend
  private void adjustCorners(int x1, int y1, int x2, int y2) {

    // The left strip runs from px1 to px1 + legendWidth; each endpoint inside it widens pynw and
    // pysw.
    int border = px1 + legendWidth;
    if (x1 <= border) {
      pynw = Math.min(pynw, y1);
      pysw = Math.max(pysw, y1);
    }

    if (x2 <= border) {
      pynw = Math.min(pynw, y2);
      pysw = Math.max(pysw, y2);
    }

    // The XOR holds only when exactly one endpoint is inside, so x1 differs from x2 and the
    // division is safe; it adds the y where the segment crosses the border, e.g. (200,50) to
    // (300,150) with border 260 gives 100*60/100 + 50 = 110.
    if (x1 <= border ^ x2 <= border) {
      int y = ((y2 - y1) * (border - x1)) / (x2 - x1) + y1;
      pynw = Math.min(pynw, y);
      pysw = Math.max(pysw, y);
    }

    // Same for the right strip from px2 - legendWidth to px2, feeding pyno and pyso.
    border = px2 - legendWidth;
    if (x1 >= border) {
      pyno = Math.min(pyno, y1);
      pyso = Math.max(pyso, y1);
    }

    if (x2 >= border) {
      pyno = Math.min(pyno, y2);
      pyso = Math.max(pyso, y2);
    }

    if (x1 >= border ^ x2 >= border) {
      int y = ((y2 - y1) * (border - x1)) / (x2 - x1) + y1;
      pyno = Math.min(pyno, y);
      pyso = Math.max(pyso, y);
    }

  }

  /**
   * Left-click handler: selects the first variable whose cached path runs through a 7x7 box around
   * the point; among overlapping curves the winner follows HashMap iteration order.
   */
  protected void handlePathIntersections(int x, int y) {
    List<TimedVariable> hits = new LinkedList<TimedVariable>();

    for (Map.Entry<GeneralPath, TimedVariable> entry : precalculatedPathOwners
        .entrySet()) {
      GeneralPath path = entry.getKey();
      TimedVariable timedVariable = entry.getValue();
      if (intersects(x, y, path)) {
        hits.add(timedVariable);
      }
    }

    // A click that hits no curve leaves the selection unchanged.
    if (hits.size() > 0) {
      getSelectionModel().setSelectedVariable(hits.get(0));
    }
  }

  /**
   * Check for intersection of a signal-Curve and the Cursor
   * @param x
   * @param y
   * @param path
   * @return
   */
  private boolean intersects(int x, int y, GeneralPath path) {
    Line2D.Float line = new Line2D.Float();
    Rectangle rect = new Rectangle(x - 3, y - 3, 7, 7);
    // The area test is only a quick filter, because Shape.intersects also counts the area an open
    // path encloses; each drawn line is then tested against the box on its own.
    if (path.intersects(rect)) {
      PathIterator pathIterator = path.getPathIterator(new AffineTransform());
      float[] coordinate1 = new float[2];
      float[] coordinate2 = new float[6];
      while (!pathIterator.isDone()) {
        // coordinate1 keeps the previous vertex, so each lineTo becomes a line from it; a moveTo
        // only sets the start point.
        coordinate1[0] = coordinate2[0];
        coordinate1[1] = coordinate2[1];
        int type = pathIterator.currentSegment(coordinate2);
        switch (type) {
        case PathIterator.SEG_LINETO: {
          line.setLine(coordinate1[0], coordinate1[1], coordinate2[0],
                       coordinate2[1]);
          if (line.intersects(rect)) {
            return true;
          }
          break;
        }
        }

        pathIterator.next();
      }
    }

    return false;
  }

  private MutableRenderer.Listener createRendererListener() {
    return new MutableRenderer.Listener(){
      public void renderStyleChanged(MutableRenderer mutableRenderer,
          TimedVariable timedVariable, int rdFlags) {
        // Paths are rebuilt only from dirtyVariables and dirtyCurves, so this repaint reuses them
        // with the new styles.
        repaint(100);
      }
    };
  }

  private void installListeners() {
    this.rendererListener = createRendererListener();

    // This click listener stays installed in every mode; the Editifier adds its own listeners only
    // in edit mode.
    addMouseListener(new MouseAdapter() {      
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1) {
          int i = e.getX();
          int j = e.getY();
          handlePathIntersections(i, j);
        }
      }
    });

    this.modelListener =
      new DataModel.Listener() {
        public void variablesSetChanged(DataModel dataModel) {
          // ignore
        }
        // A contents change marks every variable dirty, without duplicates, so all paths are
        // rebuilt on the next paint; set changes are ignored here.
        public void variablesContentsChanged(DataModel dataModel) {
          for (TimedVariable timedVariable : getDataModel().getVariables()) {
            if (!dirtyVariables.contains(timedVariable.getName())) {
              dirtyVariables.add(timedVariable.getName());
            }
          }
          repaint(100);
        }
      };
    // Registered on the model present at construction; setDataModel moves it to any later model.
    getDataModel().addListener(this.modelListener);
  }

  public void setDataModel(DataModel dataModel) {
    DataModel oldDataModel = getDataModel();
    // modelListener is null until installListeners has run, so these checks skip calls made before
    // that.
    if (oldDataModel != null && this.modelListener != null) {
      oldDataModel.removeListener(this.modelListener);
    }
    
    super.setDataModel(dataModel);
    
    DataModel newDataModel = getDataModel();
    if (newDataModel != null && this.modelListener != null) {
      newDataModel.addListener(this.modelListener);
    }
  }
  
  public boolean isEditing() {
    return editifier.isEditing();
  }
  
  public void setEditing(boolean enabled) {
    editifier.setEditing(enabled);
    repaint(100);
  }
  
  /**
   * Clearing editable also leaves edit mode.
   */
  public void setEditable(boolean state) {
    editifier.setEditable(state);
    repaint(100);
  }
  
  public boolean isEditable() {
    return editifier.isEditable();
  }
  
  private  DataModel.Listener modelListener;
  
  /**
   * Context menu entry whose Type selects which viewer or Editifier operation actionPerformed runs
   * on the viewer it was created for.
   */
  public static final class PopupAction extends AbstractDiagramViewer.PopupAction {
    public enum Type {
      TOGGLE_SHOW_DOTS, 
      TOGGLE_SHOW_LEGEND, 
      SET_AUTO_INTERPOLATION_MODE, 
      SET_LASTVALUE_INTERPOLATION_MODE, 
      SET_LINEAR_INTERPOLATION_MODE, 
      SET_NO_INTERPOLATION_MODE,
      TOGGLE_EDIT_MODE,
      DELETE_SELECTED_SAMPLES,
      CONVERT_REGULAR_IRREGULAR,
      SHOW_SIGNALEDITORTABLE,
      REVERT_CHANGES
    }
    
    private Type type;
    
    public PopupAction(SignalDiagramViewer signalViewer, Type type, String s) {
      super(signalViewer, s);
      this.type = type;
    }
    
    public SignalDiagramViewer getSignalViewer() {
      return (SignalDiagramViewer)getViewer();
    }
    
    public void actionPerformed(ActionEvent e) {
      SignalDiagramViewer sv = getSignalViewer();
      switch (type) {
        case TOGGLE_SHOW_DOTS: {
          sv.setShowDots(!sv.isShowDots());
          break;
        }
        case TOGGLE_SHOW_LEGEND: {
          sv.setShowLegend(!sv.isShowLegend());
          break;
        }
        case SET_AUTO_INTERPOLATION_MODE : {
          sv.setInterpolationMode(INTERPOLATION_AUTO);
          break;
        }
        case SET_LASTVALUE_INTERPOLATION_MODE : {
          sv.setInterpolationMode(INTERPOLATION_LASTVALUE);
          break;
        }
        case SET_LINEAR_INTERPOLATION_MODE: {
          sv.setInterpolationMode(INTERPOLATION_LINEAR);
          break;
        }
        case SET_NO_INTERPOLATION_MODE: {
          // With no curve drawn, dots are switched on so the samples stay visible.
          sv.setShowDots(true);
          sv.setInterpolationMode(INTERPOLATION_OFF);
          break;
        }
        case TOGGLE_EDIT_MODE: {
          sv.setEditing(!sv.isEditing());
          break;
        }
        case DELETE_SELECTED_SAMPLES: {
          sv.editifier.deleteSelection();
          break;
        }
        case SHOW_SIGNALEDITORTABLE: {
          sv.editifier.openSignalEditorTable();
          break;
        }
        case REVERT_CHANGES: {
          sv.editifier.revertChanges();
          break;
        }
        case CONVERT_REGULAR_IRREGULAR: {
          if (sv.getSelectionModel().getSelectedVariable().getSignalType() 
                == Signal.Type.Regular) {
            // Regular to irregular needs no step size, so 0 is passed.
            sv.editifier.convert(0);
          } else {
            // The entered step size is in seconds with 1.0 offered as default; cancelling yields
            // null and nothing is converted.
            String res = JOptionPane.showInputDialog(sv, 
                  "Please enter a stepsize in seconds for the converting to regular:", 
                  "1.0");
            if (res != null) {
              try {
                double timevalue = Double.parseDouble(res);
                sv.editifier.convert(timevalue);
              } catch (NumberFormatException ex) {
                // invalid input: nothing is converted
              }
            }
          }
          break;
        }
      }
    }
  }
  
  /**
   * Holds edit-mode state: the press point and whether it hit a sample, the rubber-band rectangle,
   * and listeners that are added to the viewer only while editing; sample changes go through
   * editingModel, and point edits mark the edited variable dirty and repaint.
   */
  private class Editifier {
    /**
     * When false, setEditing does nothing, so edit mode cannot be entered.
     */
    protected boolean editable = true;
    
    /**
     * Pixel point of the last left press, null when no drag is active.
     */
    protected Point downPoint;
    
    /**
     * True when the press hit a sample, making the drag move samples instead of drawing a
     * selection rectangle.
     */
    protected boolean downPointIsSample;

    /**
     * Current rubber-band rectangle in pixels, null outside a rectangle drag.
     */
    protected Rectangle selectionRectangle;

    protected MouseListener mouseListener;

    protected MouseMotionListener mouseMotionListener;
    
    protected KeyListener keyListener;

    protected EditingModel editingModel = new EditingModel();
    
    /**
     * Created on first use and then reused.
     */
    private JFrame signalEditorTableFrame;

    /**
     * Set from Shift at press time; chooses moveSelectionAsBellCurve for the drag.
     */
    protected boolean dragAsBellCurve;

    protected Editifier() {
      mouseListener = createMouseListener();
      mouseMotionListener = createMouseMotionListener();
      
      keyListener = createKeyListener();
      // Keeps the EditingModel's signal equal to the selected variable.
      getSelectionModel().addListener(createSelectionListener());
      editingModel.getListSelectionModel().addListSelectionListener(createListSelectionListener());
    }

    private ListSelectionListener createListSelectionListener() {
      return new ListSelectionListener() {
          public void valueChanged(ListSelectionEvent e) {
            // A change of the selected sample indices marks the editing signal dirty and repaints.
            dirtyVariables.add(editingModel.getEditingSignal().getName());
            repaint(100);
          }
        };
    }

    private SelectionModel.Listener createSelectionListener() {
      return new SelectionModel.Listener() {

          public void selectedVariableChanged(SelectionModel selectionModel,
              TimedVariable oldVal, TimedVariable newVal) {
            editingModel.setEditingSignal(newVal);
          }

          public void selectedTimeChanged(SelectionModel selectionModel,
              double oldVal, double newVal) {
          }};
    }

    private KeyListener createKeyListener() {
      return new KeyAdapter() {
        public void keyReleased(KeyEvent e) {
          // Delete works only while the viewer has keyboard focus, which setEditing requests.
          if (e.getKeyCode() == KeyEvent.VK_DELETE) {
            deleteSelection();
          }
        }
      };
    }

    public void paintEditifier(Graphics2D g) {
      
      if (isEditing()) {
        // The hint is drawn at py1 - 3, above the plot area, so the clip is lifted for it and
        // restored afterwards.
        Shape savedClip = g.getClip();
        g.setClip(null);
        g.setColor(Color.BLACK);
        g.drawString("double click to create new samples", px1 + 3, py1 - 3);
        g.setClip(savedClip);
        
        if (this.selectionRectangle != null) {
          g.setColor(SELECTIONRENDERSTYLE.getColor());
          g.setStroke(SELECTIONRENDERSTYLE.getStroke());
          g.drawRect(selectionRectangle.x, selectionRectangle.y,
              selectionRectangle.width, selectionRectangle.height);
        }
      }
    }
    
    public boolean isEditing() {
      return editingModel.isEditing();
    }

    public void setEditing(boolean value) {
      // Non-editable viewers ignore the call in both directions.
      if (this.editable) {
        // Without any variable to select, edit mode is not entered.
        if (value && getSelectionModel().getSelectedVariable() == null
            && !getDataModel().getVariables().iterator().hasNext()) {
          return;
        }
        editingModel.setEditing(value);
        
        if (value) {
          // The edit listeners are added here and removed when leaving, so they act only in edit
          // mode; focus is requested so the Delete key reaches keyListener.
          addMouseListener(mouseListener);
          addMouseMotionListener(mouseMotionListener);
          addKeyListener(keyListener);
          requestFocus();

          if (getSelectionModel().getSelectedVariable() == null) {
            // With no selection, the first variable of the data model becomes the edited one; the
            // check above guarantees that one exists.
            getSelectionModel().setSelectedVariable(getDataModel().getVariables().iterator().next());
          }
        } else {
          removeMouseListener(mouseListener);
          removeMouseMotionListener(mouseMotionListener);
          removeKeyListener(keyListener);
          // Leaving edit mode also drops the sample selection.
          editingModel.clearSelection();
        }
      }
    }
    
    protected List<Integer> getSortedSelectedIndices() {
      return editingModel.getSortedSelectedIndices();
    }
    
    public void setEditable(boolean value) {
      this.editable = value;
      if (!value) {
        setEditing(false);
      }
    }
    
    public boolean isEditable() {
      return editable;
    }
    
    protected boolean areIndicesSelected() {
      return editingModel.areIndicesSelected();
    }
    
    private MouseListener createMouseListener() {
      return new MouseAdapter() {
                
          // mouseClicked: Double mouse klick creates a new sample point at mouse position,
          // a single click toggles the selection of the sample point at mouse position
          public void mouseClicked(MouseEvent e) {
            // Only plain left clicks count; the press and click handlers ignore Ctrl-clicks.
            if (e.getButton() == MouseEvent.BUTTON1 &&
                (e.getModifiersEx() &
                 InputEvent.CTRL_DOWN_MASK) == 0) {
              // A double click hands the pointer position to doubleClick; a single click on a
              // sample toggles the selection of all samples in a 6x6 box around it.
              if (e.getClickCount() > 1) {
                  doubleClick(e.getPoint());
              } else if (isSamplePoint(e.getPoint())) {
                Rectangle rWithoutMargin = 
                  new Rectangle(e.getPoint().x - 3, e.getPoint().y - 3, 6, 6);
                Set<Integer> indices = 
                  getIndicesForRectangle(rWithoutMargin);
                editingModel.swapIndicesSelection(indices); 
              }
            }
          }

          // mousePressed: neue Drag-Operation wird gestartet    
          // Ist dabei ein Sample-Point im Spiel, so wird der Point vorbereitet fuer das Bewegen
          // ansonsten wird ein Selektionsrechteck aufgebaut
          public void mousePressed(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1 &&
                (e.getModifiersEx() &
                 InputEvent.CTRL_DOWN_MASK) == 0) {
              // Shift held at press time makes a sample drag follow a bell curve.
              dragAsBellCurve = ((e.getModifiersEx() &
                  (InputEvent.SHIFT_DOWN_MASK)) != 0);
              downPoint = e.getPoint();
              downPointIsSample = isSamplePoint(downPoint);
              selectionRectangle = null;
              
              if (downPointIsSample) {
                // The EditingModel is told a move starts; mouseReleased always calls stopMove.
                editingModel.startMove();
              }
            }
          }

          // mouseReleased: Drag-Operation wird beendet
          public void mouseReleased(MouseEvent e) {
            if (downPoint != null) {
              if (!downPointIsSample) {
                // A drag that began off a sample toggles the selection of every sample inside the
                // rectangle from the press to the release point.
                selectionRectangle = new Rectangle(downPoint);
                selectionRectangle.add(e.getPoint());
                
                Set<Integer> indices = 
                  getIndicesForRectangle(selectionRectangle);
                
                editingModel.swapIndicesSelection(indices); 
              }
            }
            
            // falls moving war wird es jetzt beendet.
            editingModel.stopMove();
            
            // Clearing downPoint ends the drag, so later motion events are ignored.
            downPoint = null;
            selectionRectangle = null;
            repaint(100);
          }

        };
    }
    
    private MouseMotionListener createMouseMotionListener() {
      return new MouseMotionAdapter() {
          public void mouseDragged(MouseEvent e) {
            if (downPoint != null) {
              // Each drag event passes the total offset from the press point, not the step since
              // the last event.
              if (downPointIsSample) {
                dragAndMove(e.getPoint(), dragAsBellCurve);
              } else {
                selectionRectangle = new Rectangle(downPoint);
                selectionRectangle.add(e.getPoint());
              }
              
              repaint(100);
            }
          }
        };
    }

    public TimedVariable getEditingSignal() {
      return getSelectionModel().getSelectedVariable();
    }
    
    public void deleteSelection() {
      Chunk c = editingModel.getEditingChunk();
      // Regular chunks allow deletion only when the last index is in the selection; irregular
      // chunks always do, after a Yes in the confirmation dialog.
      if (!c.isRegular() || editingModel.isLastIndexSelected()) {
        if (showDeleteDialog()) {
          editingModel.deleteSelection();
          repaint(100);
        }
      }
    }

    private boolean showDeleteDialog() {
      int decision = JOptionPane.showConfirmDialog(SignalDiagramViewer.this, 
            "Delete the selected samples?", "Delete Samples", JOptionPane.YES_NO_OPTION);
      // Any answer other than Yes, including closing the dialog, cancels.
      return (decision == JOptionPane.YES_OPTION);
    }

    /** Returns a Set with Integers. Each Integer is the index of a
     *  SamplePoint of a chunk of the editing signal lying inside the
     *  rectangle, which describes a 'selection rectangle' in pixel coordinates. 
     */
    protected Set<Integer> getIndicesForRectangle(Rectangle rectangle) {
      Point2D.Double llogic = new Point2D.Double();
      Point2D.Double rlogic = new Point2D.Double();
      // Both corners are mapped to logical coordinates; since pixel y grows downward, min and max
      // are taken on both axes.
      pixel2logic(rectangle.getLocation(), llogic);
      pixel2logic(new Point(rectangle.x + rectangle.width,
          rectangle.y + rectangle.height), rlogic);

      double yStart = Math.min(llogic.getY(), rlogic.getY());
      double yEnd = Math.max(llogic.getY(), rlogic.getY());
      // Time bounds are converted to the chunks' long time unit.
      long tStart = Time.doubleToTime(Math.min(llogic.getX(), rlogic.getX()));
      long tEnd = Time.doubleToTime(Math.max(llogic.getX(), rlogic.getX()));

      Set<Integer> result = new HashSet<Integer>();
      
      // Indices are per chunk but merged into one set, so equal indices from different chunks
      // count once.
      for (Chunk chunk : getEditingSignal().getChunksIntersecting(tStart, tEnd)) {
        int tStartIndex, tEndIndex;
        // Scans from the ceiling index of tStart to that of tEnd inclusive; the latter may lie
        // past tEnd, which the time test below filters out.
        tStartIndex = getCeilIndexForTime(chunk, tStart);
        tEndIndex = getCeilIndexForTime(chunk, tEnd);
        SamplePoint sp = new SamplePoint(chunk);
        for (int i = tStartIndex; i <= tEndIndex; i++) {
          chunk.getSamplePoint(i, sp);
          double value = sp.getValue().toDouble();

          // check time and value interval 
          boolean tIsIn = sp.getTime() >= tStart && sp.getTime() <= tEnd;
          // A sample counts only when both its time and its value lie inside the rectangle, edges
          // included.
          boolean valueIsIn = value >= yStart && value <= yEnd;
          
          if (tIsIn && valueIsIn) {
            result.add(i);
          }
        }
      }
      return result;
    }

    private int getCeilIndexForTime(Chunk chunk, long time) {
      // A negative result r is decoded as -r - 1, and indices past the end are clamped to the last
      // sample, e.g. size 10 and r = -11 give 10 and then 9.
      int tStartIndex = chunk.asSamplePointIndex(time);
      if (tStartIndex < 0) {
        tStartIndex = -tStartIndex - 1;
      }
      if (tStartIndex >= chunk.getSamplePointSize())
        tStartIndex = chunk.getSamplePointSize() - 1;
      return tStartIndex;
    }
    
    /**
     * test if the given pixel position is at a sample point of the editing
     * signal.
     * @param point
     * @return
     */
    protected boolean isSamplePoint(Point point) {
      // A sample is hit when it lies in the 6x6 pixel box around the point.
      Rectangle rWithoutMargin =
        new Rectangle(point.x - 3, point.y - 3, 6, 6);
      Set<Integer> indices = getIndicesForRectangle(rWithoutMargin);

      return ((indices != null) && !indices.isEmpty());
    }

    private double getHalfMinorTicks() {
      // Half the vertical axis's minor tick value, passed to the EditingModel with each create or
      // move.
      return (verticalAxis.getTickIterator().getMinorValueTick() / 2d);
    }
    
    protected void doubleClick(Point point) {
      Point2D.Double logicPoint = new Point2D.Double();
      pixel2logic(point, logicPoint);

      // The pixel point becomes a sample time and value, which are handed to createOrMoveSample.
      editingModel.createOrMoveSample(Time.doubleToTime(logicPoint.getX()),
          logicPoint.getY(), getHalfMinorTicks());
      
      dirtyVariables.add(getEditingSignal().getName());
      repaint(100);
    }
    
    protected void dragAndMove(Point point, boolean asBellCurve) {
      Point2D.Double llogic = new Point2D.Double();
      Point2D.Double nlogic = new Point2D.Double();
      pixel2logic(downPoint, llogic);
      pixel2logic(point, nlogic);

      // A normal drag passes the time and value offsets from the press point; a bell-curve drag
      // passes the absolute pointer time with the value offset.
      if (asBellCurve == false) {
        editingModel.moveSelection(Time.doubleToTime((nlogic.getX() - llogic.getX())),
            nlogic.getY() - llogic.getY(), getHalfMinorTicks());
      } else {
        editingModel.moveSelectionAsBellCurve(Time.doubleToTime(nlogic.getX()),
            nlogic.getY() - llogic.getY(), getHalfMinorTicks());
      }
      dirtyVariables.add(getEditingSignal().getName());
      repaint(100);
    }
    
    public void convert(double msteps) {
      TimedVariable ts = getEditingSignal();
      // msteps is a step size in seconds, used only for irregular chunks turned regular.
      Chunk newc = null;
      List<Chunk> newChunks = new LinkedList<Chunk>();
      // Every chunk is converted; all chunks are removed and the converted chunks are added.
      for (Chunk oldc : ts.getChunks()) {
        if (oldc instanceof Chunk.Regular) {
          newc = oldc.convertToIrregular();
        } else {
          newc = oldc.convertToRegular(Time.doubleToTime(msteps));
        }
        newChunks.add(newc);
      }
      // The converted chunks are collected first and swapped in after the loop, so the chunk list
      // is not changed while it is iterated.
      ts.removeAllChunks();
      for (Chunk c : newChunks) {
        ts.addChunk(c);
      }
      dirtyVariables.add(ts.getName());
      repaint(100);
    }
    
    protected void openSignalEditorTable() {
      // The frame and its table are created once, with the signal edited at that time, and are
      // shown again on later calls.
      if (signalEditorTableFrame == null) {
        SignalEditorTable st = new SignalEditorTable(editingModel);
        st.setSignal(getEditingSignal());
        signalEditorTableFrame = new JFrame("Sample Point Table");
        signalEditorTableFrame.setSize(300, 400);
        signalEditorTableFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        signalEditorTableFrame.getContentPane().add(st);
      }
      signalEditorTableFrame.setVisible(true);
    }
    
    /** reverts the changes made while editing */
    public void revertChanges() { 
      editingModel.revertEditing();
    }
  }
}
