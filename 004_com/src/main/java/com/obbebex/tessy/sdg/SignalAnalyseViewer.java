/*
 * Draws one read-only chart of an analysis model: the expected signal, its upper and lower bounds,
 * and the actual signal shown as its OK and NOK parts, with stars on failing samples and a compact
 * legend. setDataModel accepts only an AnalyseDataModel and builds a renderer that gives each
 * signal object a color and stroke, which the painting methods look up. paintVariable swaps the
 * actual signal for the NOK and OK signals, paintVariables adds stars on top, and paintLegend
 * places the legend in the corner with the most free space.
 */
package com.obbebex.tessy.sdg;

import com.zalnezo.tpt.testdata.Chunk;
import com.zalnezo.tpt.testdata.SamplePointIterator;
import com.zalnezo.tpt.testdata.TimedVariable;
import com.zalnezo.tpt.testdata.viewer.Axis;
import com.zalnezo.tpt.testdata.viewer.AxisModel;
import com.zalnezo.tpt.testdata.viewer.BaseRenderer;
import com.zalnezo.tpt.testdata.viewer.DataModel;
import com.zalnezo.tpt.testdata.viewer.Interval;
import com.zalnezo.tpt.testdata.viewer.MutableRenderer;
import com.zalnezo.tpt.testdata.viewer.RenderStyle;
import com.zalnezo.tpt.testdata.viewer.SelectionModel;
import com.zalnezo.tpt.testdata.viewer.SignalDiagramViewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.List;

/**
 * An <code>SignalAnalyseViewer</code> displays one chart with custom layout.
 */
public class SignalAnalyseViewer extends SignalDiagramViewer {
	
	private static final long serialVersionUID = 3193259182958748949L;

	/**
	 * {@link RenderStyle} for the <tt>toBe</tt> signal.
	 */
	private static final RenderStyle TOBESIGNALSTYLE = new RenderStyle(Color.BLUE, 
																	   BaseRenderer.STROKE_NORMAL);
	
	/**
	 * {@link RenderStyle} for the <tt>isOK</tt> signal.
	 */
	private static final RenderStyle OKSIGNALSTYLE = new RenderStyle(Color.GREEN, 
    										                	     BaseRenderer.STROKE_NORMAL);
	
	/**
	 * {@link RenderStyle} for the <tt>isNOK</tt> signal.
	 */
	private static final RenderStyle NOKSIGNALSTYLE = new RenderStyle(Color.RED, 
    										                	      BaseRenderer.STROKE_NORMAL);
	
	/**
	 * {@link RenderStyle} for the <tt>toBe</tt> bounds signal.
	 */
	private static final RenderStyle BOUNDSSTYLE = new RenderStyle(Color.BLUE, 
                                                   				   BaseRenderer.STROKE_DOTTED);
	
	/**
	 * Arms reach 3 px from the star's center horizontally and vertically, the two diagonals 2 px
	 * along each axis.
	 */
	private static final int STAR_RADIUS = 3;	
	private static final int STAR_DIAGONAL = 2;
	
	/**
	 * No title, and both axes start on the interval 0 to 1 until data arrives.
	 */
	public SignalAnalyseViewer(AnalyseDataModel dataModel) {
		this(null, dataModel,
			 new SelectionModel(),
			 new AxisModel("Test Steps", new Interval(0D, 1D)),
			 new AxisModel("Values", new Interval(0D, 1D)));
	}
	
	/**
	 * Constructs a <code>SignalAnalyseViewer</code> with specified parameters.
	 * 
	 * @param title
	 * 			The title of the viewer, displayed at the header of the viewer layout.
	 * @param dataModel
	 * 			Data model.
	 * @param selectionModel
	 * 			Selection model.
	 * @param horizontalAxisModel
	 * 			Horizontal axis model.
	 * @param verticalAxisModel
	 * 			Vertical axis model. 
	 */
	public SignalAnalyseViewer(final String title,
							   final AnalyseDataModel dataModel,
							   final SelectionModel selectionModel,
							   final AxisModel horizontalAxisModel,
							   final AxisModel verticalAxisModel) {
		super(title, dataModel, selectionModel, horizontalAxisModel, verticalAxisModel);
		
		// An IntegerAxis replaces the horizontal axis so test steps are labelled as whole numbers;
		// legendWidth sets the legend box paintLegend draws.
		this.horizontalAxis = new IntegerAxis(this.horizontalAxisModel, Axis.Orientation.HORIZONTAL, 40);
		this.legendWidth = 150;
		
		setPaintScrollButtons(false);
		// Calling setDataModel here installs the per-signal styles; the legend starts hidden and
		// the caller must switch it on.
		setDataModel(dataModel);
		setShowLegend(false);
		
		getSelectionModel().setSelectedTime(Double.NaN);
	}
	
	/**
	 * A new renderer is built on every call because styles are stored per signal object. Only
	 * non-null signals get one; the actual signal shares the green OK style and both bounds share
	 * the dotted blue style. Any other model type is rejected with AnalyseModelException before
	 * the superclass sees it.
	 */
	@Override
	public void setDataModel(final DataModel dataModel) {
		if (dataModel instanceof AnalyseDataModel) {
			super.setDataModel(dataModel);
			AnalyseDataModel myDataModel = (AnalyseDataModel)dataModel;
			
			MutableRenderer renderer = new MutableRenderer();
			if (null != myDataModel.getOKSignal())
				renderer.setStoredRenderStyle(myDataModel.getOKSignal(), OKSIGNALSTYLE);
			if (null != myDataModel.getIsSignal())
				renderer.setStoredRenderStyle(myDataModel.getIsSignal(), OKSIGNALSTYLE);
			if (null != myDataModel.getNOKSignal())
				renderer.setStoredRenderStyle(myDataModel.getNOKSignal(), NOKSIGNALSTYLE);
			if (null != myDataModel.getToBeSignal())
				renderer.setStoredRenderStyle(myDataModel.getToBeSignal(), TOBESIGNALSTYLE);
			if (null != myDataModel.getUpperBounds())
				renderer.setStoredRenderStyle(myDataModel.getUpperBounds(), BOUNDSSTYLE);
			if (null != myDataModel.getLowerBounds())
				renderer.setStoredRenderStyle(myDataModel.getLowerBounds(), BOUNDSSTYLE);
			this.setRenderer(renderer);
		} else {
			throw new AnalyseDataModel.AnalyseModelException("Only a AnalyseDataModel is valid inside a SignalAnalyseViewer.");
		}
	}
	
	/**
	 * Sets a new <code>SelectionModel</code> for this <code>SignalDiagram</code>.
	 * 
	 * @param selectionModel
	 * 			A <code>SelectionModel</code>.
	 */
	public void setSelectionModel(final SelectionModel selectionModel) {
		super.setSelectionModel(selectionModel);
	}
	
	/**
	 * The cast holds because setDataModel rejects every other model type.
	 */
	public AnalyseDataModel getDataModel() {
		return (AnalyseDataModel)super.getDataModel();
	}
	
	/**
	 * The actual signal is never drawn itself: the NOK signal is painted first and the OK signal
	 * after it, so OK lines lie on top where both overlap.
	 */
	protected void paintVariable(TimedVariable var, Graphics2D g2) {
		if (var == getDataModel().getIsSignal()) {			
			super.paintVariable(getDataModel().getNOKSignal(), g2);				
			super.paintVariable(getDataModel().getOKSignal(), g2);
		} else {
			super.paintVariable(var, g2);
		}		
	}
	
	/**
	 * Paints the variables and then the *stars* marking
	 * the not-okay samples.
	 * 
	 * @param	g2
	 * 			Graphic context to paint at.
	 */
	protected void paintVariables (final Graphics2D g2) {
		// Stars come after all lines so they stay visible above them.
		super.paintVariables(g2);
		paintStars(g2);
	}
	
	/**
	 * Uses the NOK signal's red style and skips chunks outside the clip. For each sample the model
	 * reports as not OK, the time is scaled back to a step (3000000 gives x = 3.0), paired with
	 * the sample value and mapped to pixels.
	 */
	private void paintStars(final Graphics2D g2) {
		TimedVariable nok = getDataModel().getNOKSignal();
		Rectangle clip = g2.getClipBounds();		
		Point2D.Double logicalPoint = new Point2D.Double();
		Point pixelPoint = new Point();
		RenderStyle style = getRenderer().getRenderStyle(nok, false);
		g2.setPaint(style.getColor());
		g2.setStroke(style.getStroke());
		for (Chunk chunk : nok.getChunks()) {
			SamplePointIterator sampleIter = null;
			if (intersectsClipBounds(clip, chunk.getStartTime(), chunk.getEndTime())) {
				sampleIter = chunk.iterator();
				while (sampleIter.next()) {
					if (! getDataModel().isSampleOK(sampleIter.getTime())) {
						logicalPoint.x = (sampleIter.getTime() * 0.000001);
						logicalPoint.y = sampleIter.getValue().toDouble();
						logic2pixel(logicalPoint, pixelPoint);
						
						paintStar(g2, pixelPoint.x, pixelPoint.y);
					}
				}
			}
		}
	}		
	
	/**
	 * For center (100, 50) the arms span x 97 to 103 and y 47 to 53, and the diagonals join (102,
	 * 52) to (98, 48) and (102, 48) to (98, 52).
	 */
	private void paintStar(final Graphics2D g2, int px, int py) {
		g2.drawLine(px-STAR_RADIUS, py, px+STAR_RADIUS, py);
		g2.drawLine(px, py+STAR_RADIUS, px, py-STAR_RADIUS);
		g2.drawLine(px+STAR_DIAGONAL, py+STAR_DIAGONAL, px-STAR_DIAGONAL, py-STAR_DIAGONAL);
		g2.drawLine(px+STAR_DIAGONAL, py-STAR_DIAGONAL, px-STAR_DIAGONAL, py+STAR_DIAGONAL);
	}
	
	/**
	 * Paints a legend element into the diagram, showing
	 * the selected variable signals.
	 * 
	 * @param	g2
	 * 			Graphic context to paint at.
	 */
	protected void paintLegend(final Graphics2D g2) {
		// The four lists are index-aligned, one entry per row: expected, actual, and the NOK
		// signal only when NOK samples exist, marked with a star instead of a line.
		List<String> varNames = new LinkedList<String>();
	    List<Paint> varPaints = new LinkedList<Paint>();
	    List<Stroke> varStrokes = new LinkedList<Stroke>();
	    List<Boolean> doStar = new LinkedList<Boolean>();

    	TimedVariable toBeVar = getDataModel().getToBeSignal();
    	varNames.add(toBeVar.getName());
    	RenderStyle style = getRenderer().getRenderStyle(toBeVar, false);
        varPaints.add(style.getColor());
        varStrokes.add(style.getStroke());
        doStar.add(false);
        
    	TimedVariable isVar = getDataModel().getIsSignal();
    	varNames.add(isVar.getName());
    	style = getRenderer().getRenderStyle(isVar, false);
        varPaints.add(style.getColor());
        varStrokes.add(style.getStroke());
        doStar.add(false);
    	
    	if (getDataModel().hasNOKSamples()) {	    		    	
	    	TimedVariable nokVar = getDataModel().getNOKSignal();   
	    	varNames.add(nokVar.getName());
	    	style = getRenderer().getRenderStyle(nokVar, false);
	        varPaints.add(style.getColor());
	        varStrokes.add(style.getStroke());
	        doStar.add(true);
    	}
    	
    	// With a font height of 15, each row is 20 px, so three rows give a box 3 * 20 + 16 = 76
    	// px tall and legendWidth - 20 = 130 px wide.
    	int ascent = g2.getFontMetrics().getAscent();
        int fontHeight = g2.getFontMetrics().getHeight() + 5;
        int legendHeight = varNames.size() * fontHeight + 16;
        
        Rectangle rect = new Rectangle();
        rect.width = legendWidth - 20;
        rect.height = legendHeight;
        
        // Each space is the difference between the plot's top py1 or bottom py2 and the inherited
        // pyno, pyso, pynw or pysw value; ties go north-east, south-east, north-west, then
        // south-west.
        int spaceNorthEast = pyno - py1;
        int spaceSouthEast = py2 - pyso;
        int spaceNorthWest = pynw - py1;
        int spaceSouthWest = py2 - pysw;
        int maxSpace = Math.max(
                Math.max(spaceNorthEast, spaceSouthEast),
                Math.max(spaceNorthWest, spaceSouthWest));

        //better with transparency
        boolean lowContrast = maxSpace < legendHeight + 10;

        // The box sits 10 px inside the chosen corner: on the east side x = px2 - 150 + 10, so the
        // 130 px box ends 10 px before px2. When even the largest space is under legend height
        // plus 10, alpha drops from 0.9 to 0.4 so the chart shows through.
        if (maxSpace == spaceNorthEast) {
            rect.x = px2 - legendWidth + 10;
            rect.y = py1 + 10;
        } else if (maxSpace == spaceSouthEast) {
            rect.x = px2 - legendWidth + 10;
            rect.y = py2 - legendHeight - 10;
        } else if (maxSpace == spaceNorthWest) {
            rect.x = px1 + 10;
            rect.y = py1 + 10;
        } else {
            rect.x = px1 + 10;
            rect.y = py2 - legendHeight - 10;
        }

        // The legend is drawn only when it covers less than half the plot width or height; a 130
        // px box on an 800 px wide plot gives fill of about 0.16.
        float fill = (float) rect.width / (float) (px2 - px1);
        float fillv = (float) rect.height / (float) (py2 - py1);

        if (fill < 0.5f || fillv < 0.5f) {
            g2.setStroke(new BasicStroke(1));
            g2.setPaint(Color.GRAY);
            g2.drawLine(rect.x, rect.y + rect.height, rect.x + rect.width,
                    rect.y + rect.height);
            g2.drawLine(rect.x + rect.width, rect.y, rect.x + rect.width, rect.y
                    + rect.height);
            g2.setPaint(new Color(
                    0.9f,
                    0.9f,
                    0.9f,
                    lowContrast ? 0.4f : 0.9f ));
            g2.fill(rect);

            int size = varNames.size();
			// Each mark is centered at y + ascent / 2: a 20 px line, or a star at its midpoint x +
			// 10. The name starts 25 px right of x, and each row moves down by fontHeight.
			int x = rect.x + 7;
            int y = rect.y + 8 + ascent / 2;

            for (int i = 0; i < size; i++) {
                String name = varNames.get(i);
                Paint paint = varPaints.get(i);
                Stroke stroke = varStrokes.get(i);

                g2.setPaint(paint);
                g2.setStroke(stroke);
                
                if (doStar.get(i)) {
                	paintStar(g2, x+10, y + ascent / 2);
                } else {
                	g2.drawLine(x, y + ascent / 2, x + 20, y + ascent / 2);
                }

                g2.setPaint(Color.BLACK);
                FontMetrics fm = g2.getFontMetrics();
                g2.drawString(name, x + 25, y + ascent / 2
                        + fm.getAscent() / 2 - 1);
                y += fontHeight;
            }
        }
	}
}
