/*
 * Shows the signals of the selected plot as line series in an interactive chart and keeps that
 * chart in step with four selection sources: plot, variable selection, variable check state and
 * test item. Every change from those sources ends in refresh(null, false), which deletes all
 * series and rebuilds them from the plot's signal objects, graying and reordering them by the
 * current variable selection. A custom paint listener draws behind the series to mark the selected
 * test step with a dotted vertical line, or the selected test case with a shaded band. Left clicks
 * and arrow keys on the chart map positions back to test steps and write a new selection to the
 * test item provider, which in turn triggers another refresh. The providers read by the paint,
 * mouse and key code are stored by registerListeners, and init fills the image cache with signal
 * icons.
 */
package com.obbebex.tessy.views.plot.viewer.signal;

import com.obbebex.tessy.idb.api.plots.Plot;
import com.obbebex.tessy.idb.api.plots.PlotMode;
import com.obbebex.tessy.idb.api.plots.SignalType;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.views.plot.chart.ICustomPaintListener;
import com.obbebex.tessy.views.plot.chart.ILineSeries;
import com.obbebex.tessy.views.plot.chart.IPlotArea;
import com.obbebex.tessy.views.plot.chart.ISeries;
import com.obbebex.tessy.views.plot.chart.ISeriesSet;
import com.obbebex.tessy.views.plot.chart.LineStyle;
import com.obbebex.tessy.views.plot.chart.ext.InteractiveChart;
import com.obbebex.tessy.views.plot.chart.internal.Util;
import com.obbebex.tessy.views.plot.chart.internal.series.LineSeries;
import com.obbebex.tessy.views.plot.helper.internal.ImageCache;
import com.obbebex.tessy.views.plot.helper.internal.PlotPreferences;
import com.obbebex.tessy.views.plot.helper.internal.SelectionHelper;
import com.obbebex.tessy.views.plot.helper.internal.TestItemHelper;
import com.obbebex.tessy.views.plot.model.PlotObject;
import com.obbebex.tessy.views.plot.model.Signal;
import com.obbebex.tessy.views.plot.model.SignalObject;
import com.obbebex.tessy.views.plot.model.TreeRoot;
import com.obbebex.tessy.views.plot.model.VariableObject;
import com.obbebex.tessy.views.plot.viewer.api.ISignalViewer;
import com.obbebex.tessy.views.plot.viewer.api.IViewHandler;
import com.obbebex.tessy.views.plot.viewer.api.IViewProvider;
import com.obbebex.ui.commons.UI;

import java.util.List;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckable;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Composite holding one InteractiveChart; it acts as view handler, signal viewer and as the
 * chart's own mouse and key listener.
 */
public class SignalViewer extends Composite implements IViewHandler,ISignalViewer, MouseListener, KeyListener{
    /**************************************************************************
     * Fields
     * 
     *************************************************************************/

    protected InteractiveChart chart;
    protected Composite parent;
    
    /**************************************************************************
     * 
     * Selection provider section
     * 
     *************************************************************************/

    protected ISelectionProvider plotSelectionProvider;
    /**
     * Set by registerListeners, so it stays null until that call.
     */
    protected ISelectionProvider variablesSelectionProvider;
    /**
     * Check-state source for variables; a check change rebuilds the chart like a selection change
     * does.
     */
    protected ICheckable variablesCheckProvider;
    /**
     * Test item selection source; it is read when marking the current step or case and written on
     * click and key navigation.
     */
    protected ISelectionProvider testItemSelectionProvider;
    
    /**
     * Light gray created in the constructor, used as the fill of the test-case band, and disposed
     * in dispose().
     */
    protected final Color rectBgColor;
    
    /**************************************************************************
     * 
     * Selection listeners section
     * 
     *************************************************************************/

    protected ISelectionChangedListener plotSelectionListener = new ISelectionChangedListener() {
        @Override
        public void selectionChanged(SelectionChangedEvent event) {
            // Each listener ignores its event contents and goes through the same full rebuild, so
            // the chart always reflects the current state of all providers at once.
            handlePlotSelection();
        }
    };
    
    protected ISelectionChangedListener variablesSelectionListener = new ISelectionChangedListener() {
        @Override
        public void selectionChanged(SelectionChangedEvent event) {
            handleVariablesSelection();
        }
    };
    
    protected ICheckStateListener variablesCheckListener = new ICheckStateListener() {
        @Override
        public void checkStateChanged(CheckStateChangedEvent event) {
            handleVariablesCheck();
        }
    };

    protected ISelectionChangedListener testItemSelectionListener = new ISelectionChangedListener() {
        @Override
        public void selectionChanged(SelectionChangedEvent event) {
            handleTestItemSelection();
        }
    };
    
    /**
     * Draws step and case markers before the series are painted; any missing or invalid piece
     * (plot, data, test item, test case, inclusion in the plot) ends painting with no marker.
     */
    protected final ICustomPaintListener paintListener = new ICustomPaintListener() {

        @Override
        public void paintControl(PaintEvent event) {
    		
            PlotObject plotObject = SelectionHelper.getSelectedPlot(plotSelectionProvider);
            if(plotObject == null || !plotObject.isDataValid()){
                return;
            }
            
            Plot plot = plotObject.getPlot();
            if(plot == null){
                return;
            }
            
            TestItem<?> testItem = SelectionHelper.getSelectedTestItem(testItemSelectionProvider);
            if(testItem == null){
                return;
            }
            
            TreeRoot root = plotObject.getRoot();
            
            TestCase testCase = null;
            TestStep testStep = null;
    		// A TestCase marks the case itself; a TestStep marks the step and also yields its
    		// case; any other TestItem leaves testCase null and draws nothing.
    		if(testItem instanceof TestCase){
                testCase = (TestCase)testItem;
            }else if(testItem instanceof TestStep){
                testStep = (TestStep)testItem;
                testCase = testStep.getTestCase();
            }
            if(testCase == null){
                return;
            }
            
            // Items not included in the plot get no marker, even when selected.
            if(!TestItemHelper.isIncluded(testCase, plot)){
                return;
            }
    		
    	    GC gc = event.gc;
    	    // The event's dirty area; only its height is used, so markers span from the top down
    	    // to that height.
    	    Rectangle clipping = new Rectangle(event.x, event.y, event.width, event.height);
    	        
            // TC_PLOT marks a step with a line and a case with a band; TS_PLOT marks only steps;
            // every other mode, such as ARRAY_PLOT, gets no marker.
            switch(plot.getMode()){
            case TC_PLOT:
                if(testStep != null){
                    drawLine(gc, clipping, testStep, plot, root);
                }else{
                    drawRectangle(gc, clipping, testCase, plot, root);
                }
                break;
                
            case TS_PLOT:
                if(testStep != null){
                    drawLine(gc, clipping, testStep, plot, root);
                }
                break;

            default:
                break;
            }
        }
        
        
        // Returning true makes the markers sit underneath the series lines instead of covering
        // them.
        @Override
        public boolean drawBehindSeries(){
            return true;
        }
    };
    
    
    /**
     * Display.getCurrent() is only non-null on the UI thread, so the viewer must be built there;
     * the color is created before create() so it exists before any paint.
     */
    public SignalViewer(Composite parent, int style) {
        super(parent, style);
        this.parent = parent;
        rectBgColor = new Color(Display.getCurrent(), 247, 247, 247);
        create();
    }
    
    /**
     * Builds the chart to fill the composite, hides axis titles, grid lines and legend, and hooks
     * the marker paint listener into the plot area.
     */
    protected void create(){
        GridLayout gl = new GridLayout();
        setLayout(gl);
        
        chart = new InteractiveChart(this, SWT.NONE);
        GridData gridData1 = new GridData(GridData.FILL_BOTH);
        chart.setLayoutData(gridData1);
        chart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
        chart.getAxisSet().getYAxis(0).getTitle().setVisible(false);
        chart.getAxisSet().getXAxis(0).getTick().setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
        chart.getAxisSet().getYAxis(0).getTick().setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
        
        chart.getAxisSet().getXAxis(0).getGrid().setStyle(LineStyle.NONE);
        chart.getAxisSet().getYAxis(0).getGrid().setStyle(LineStyle.NONE);
            
        chart.getTitle().setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
        // A single space is the title used whenever no plot is shown; refresh sets the same value.
        chart.getTitle().setText(" ");
        chart.getLegend().setVisible(false);
        
        ((IPlotArea)chart.getPlotArea()).addCustomPaintListener(paintListener);
    }

    /**************************************************************************
     * 
     * Selection handling section
     * 
     *************************************************************************/
    
    protected void handleTestItemSelection() {
        // Test item changes rebuild the series as well, even though only the markers depend on the
        // test item.
        refresh(null, false);
    }
    
    protected void handleVariablesCheck(){
        refresh(null, false);
    }
    
    protected void handleVariablesSelection(){
        refresh(null, false);
    }

    protected void handlePlotSelection(){
        refresh(null, false);
    }
    
    /**************************************************************************
     * 
     * Interface implementation section
     * 
     *************************************************************************/
    
    @Override
    public void registerListeners(IViewProvider provider) {
        // Each provider is stored before its listener is added, so the handlers and the paint
        // listener can read the provider fields.
        plotSelectionProvider = provider.getPlotSelectionProvider();
        plotSelectionProvider.addSelectionChangedListener(plotSelectionListener);

        variablesCheckProvider = provider.getVariablesCheckProvider();
        variablesCheckProvider.addCheckStateListener(variablesCheckListener);

        variablesSelectionProvider = provider.getVariablesSelectionProvider();
        variablesSelectionProvider.addSelectionChangedListener(variablesSelectionListener);
        
        testItemSelectionProvider = provider.getTestItemSelectionProvider();
        testItemSelectionProvider.addSelectionChangedListener(testItemSelectionListener);
        
        // Clicks and keys are taken from the chart, not from this composite, because the chart
        // fills it.
        chart.addMouseListener(this);
        chart.addKeyListener(this);

    }

    
    @Override
    public void init() {
        // Must run after the chart exists; it fills the shared ImageCache with icons.
        initializeSeriesIcons();
    }
    
    /**
     * For each of the six signal types, builds a temporary series styled by PlotPreferences, draws
     * a 16x16 icon into ImageCache, then grays the same series and draws a second icon. For Input
     * the keys are "InputSignal" and "InputSignalInactive"; each built name must match an
     * ImageCache.Key constant.
     */
    protected void initializeSeriesIcons(){
        
        SignalType[] iconTypes = {SignalType.Input, SignalType.Lower, SignalType.Upper, SignalType.Expected, SignalType.Actual, SignalType.Failed};
        ISeriesSet seriesSet = chart.getSeriesSet();
        for(SignalType type : iconTypes){
            ILineSeries series = (ILineSeries)seriesSet.createSeries(ISeries.SeriesType.LINE, type.name());
            PlotPreferences.apply(type, series);
            
            //create image
            Image image = new Image(Display.getCurrent(), 16, 16);
            Rectangle bound = image.getBounds();
            GC graphicsContext = new GC(image);
            String imageKey = type.toString()+"Signal";
            ImageCache.Key key = ImageCache.Key.valueOf(imageKey);
            drawIcon(series, graphicsContext, bound);
            ImageCache.put(key, image);
            // The GC is released after drawing; the image itself stays alive in the cache.
            graphicsContext.dispose();
            
            
            //create inactive image
            series.setLineColor(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
            series.setSymbolColor(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
            image = new Image(Display.getCurrent(), 16, 16);
            bound = image.getBounds();
            graphicsContext = new GC(image);
            imageKey = imageKey + "Inactive";
            key = ImageCache.Key.valueOf(imageKey);
            drawIcon(series, graphicsContext, bound);
            ImageCache.put(key, image);
            graphicsContext.dispose();
        }
        
        //remove series
        for(ISeries s : seriesSet.getSeries()){
            seriesSet.deleteSeries(s.getId());
        }
        
    }
    
    /**
     * Returns early on any null argument. With a 16x16 image, the line runs at y = 8 from x = 1 to
     * x = 17, where the image edge clips it, and the symbol is centered at (8, 8). The cast
     * requires the series to be a LineSeries.
     */
    protected void drawIcon(ILineSeries series, GC graphicsContext, Rectangle bound){
        if((series == null) || (graphicsContext == null) || (bound == null)){
            return;
        }
        graphicsContext.setForeground(series.getLineColor());
        graphicsContext.setLineWidth(2);
        // Converts the chart LineStyle to the SWT constant; SWT.NONE means only the symbol is
        // drawn.
        int lineStyle = Util.getIndexDefinedInSWT(series.getLineStyle());
        int x = 1;
        int y = (bound.height/2);
        if(lineStyle != SWT.NONE){
            graphicsContext.setLineStyle(lineStyle);
            graphicsContext.drawLine(x, y, x+bound.width, y);
        }
        
        // A first entry in the per-point symbol colors takes precedence over the single symbol
        // color.
        Color symbolColor = series.getSymbolColor();
        Color[] symbolColors = series.getSymbolColors();
        if(symbolColors !=null && symbolColors.length > 0){
            symbolColor = symbolColors[0];
        }
        ((LineSeries)series).drawSeriesSymbol(graphicsContext, ( bound.width/2), y, symbolColor);
    }
    
    
    /**
     * Public rebuild from whatever plot is currently selected.
     */
    @Override
    public void refresh() {
        refresh(null, false);
    }

    /**
     * Rebuilds the chart from the given plot instead of the selection, then writes the chart to
     * the file.
     */
    @Override
    public boolean save(PlotObject plotObject, String fileName, int format) {
        refresh(plotObject, true);
        return save(fileName, format);
    }
    
    /**
     * With a null plotObject, the selected plot is used. The chart is always cleared first, so a
     * missing plot leaves an empty chart with a blank title. Finally the axis range is fitted to
     * the new series and a repaint is forced at once.
     */
    protected void refresh(PlotObject plotObject, boolean showLegend){

        if(plotObject == null){
            plotObject =  SelectionHelper.getSelectedPlot(plotSelectionProvider);
        }

        clearChart();
 
        if(plotObject == null){
            chart.getTitle().setText(" ");
            
        }else{
            List<SignalObject> signals = plotObject.getSignalObjects();
            SignalObject[] selectedSignals = SelectionHelper.getSelectedSignals(variablesSelectionProvider);
            // A null or empty signal list adds no series, but the plot's title is still shown.
            if(signals != null){
                if(signals.size() > 0){
                    for(SignalObject signalObject : signals){
                        doRefresh(selectedSignals, signalObject);
                    }
                }
            }

            chart.getTitle().setText(plotObject.toString());
        }
        
        chart.getAxisSet().adjustRange();
        chart.redraw();
        // update() processes the pending paint right away, so the markers are redrawn against the
        // new axis range.
        chart.update();
    }
    
    /**
     * Adds one series per signal object. Signals without a Signal are skipped. The parent must be
     * a VariableObject, or the cast fails.
     */
    protected void doRefresh(SignalObject[] selectedSignals, SignalObject signalObject){
    	Signal signal = signalObject.getSignal();
        if(signal == null){
            return;
        }
        SignalType signalType = signal.getType();
        // For a variable shown as "x" and an Actual signal, the series id becomes "x: Actual".
        String seriesName = ((VariableObject)signalObject.getParent()).toString()+": "+ signalType.name();
        ILineSeries series = (ILineSeries)chart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, seriesName);
        PlotPreferences.apply(signalType, series);
        
        // Row 0 of the signal's array holds the y values and row 1 the x values.
        double[][] results = signalObject.getSignal().getSeries();
        series.setXSeries(results[1]);
        series.setYSeries(results[0]);
        series.setVisible(signalObject.getVisible());
        
        //bring to front
        if(series.isVisible()){
            // Highlighting only applies to visible series and only while some signal is selected;
            // with no selection, colors and order come from the preferences alone.
            if((selectedSignals != null) && (selectedSignals.length > 0)){
                boolean doGray = true;
                for(SignalObject selectedSignal : selectedSignals){
                    // Matching is by identity, so a selected signal must be the same object as the
                    // one in the plot.
                    if(signalObject == selectedSignal){
                        //we found this series
                        if(signalObject.getSignal().getType() == SignalType.Actual){
                            // Only a selected Actual signal is thickened; other selected types
                            // keep their width.
                            series.setLineWidth(2);
                        }
                        chart.getSeriesSet().bringToFront(series.getId());
                        doGray = false;
                        break;
                    }
                }
                // A visible series that is not among the selected ones is grayed and pushed to the
                // back.
                if(doGray){
                    series.setLineColor(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
                    series.setSymbolColor(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
                    chart.getSeriesSet().sendToBack(series.getId());
                }
            }
        }
        
        //send backward unless exactly one signal is selected, except for the Failed signal
        if(signal.getType() != SignalType.Failed){
        	if((selectedSignals == null) || (selectedSignals.length != 1)){
        		chart.getSeriesSet().sendBackward(series.getId());
        	}
        }
    }
    
    /**
     * Removes every series by id, leaving axes and title untouched.
     */
    protected void clearChart(){
        for(ISeries series : chart.getSeriesSet().getSeries()){
            chart.getSeriesSet().deleteSeries(series.getId());
        }
    }
    
    /**
     * TC_PLOT counts the step's position across the whole tree, TS_PLOT within its own test case;
     * -1 means the step is not in the plot, and no line is drawn.
     */
    protected void drawLine(GC gc, Rectangle clipping, TestStep testStep, Plot plot, TreeRoot root){
        int index = -1;
        if(plot.getMode() == PlotMode.TC_PLOT){
            index = TestItemHelper.getTestStepIndex(root, testStep, plot);
        }else{
            index =TestItemHelper.getTestStepIndex(testStep.getTestCase(), testStep, plot); 
        }
        if(index == -1){
            return;
        }
        // Axis positions are one-based, so the step at index 0 is drawn at x value 1.
        index++;
        int x = chart.getAxisSet().getXAxis(0).getPixelCoordinate(index);
        gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
        gc.setLineWidth(2);
        gc.setLineStyle(SWT.LINE_DOT);
        gc.drawLine(x, 0, x, clipping.height);
    }
    
    /**
     * Draws nothing unless the plot includes at least two test cases and the case has included
     * first and last steps found in the tree.
     */
    protected void drawRectangle(GC gc, Rectangle clipping, TestCase testCase, Plot plot, TreeRoot root){
        if(TestItemHelper.getNumberOfIncludedTestCases(root, plot) < 2){
            return;
        }
        
        TestStep[] stepPair = TestItemHelper.getFirstAndLastIncludedTestStep(testCase, plot);
        if(stepPair == null){
            return;
        }
        
        int index1 = TestItemHelper.getTestStepIndex(root, stepPair[0], plot);
        int index2 = TestItemHelper.getTestStepIndex(root, stepPair[1], plot);
        
        if((index1 == -1) || (index2 == -1)){
            return;
        }
        index1++;
        index2++;
        int x1 = chart.getAxisSet().getXAxis(0).getPixelCoordinate(index1);
        int x2 = chart.getAxisSet().getXAxis(0).getPixelCoordinate(index2);
        
        // Pixel x1 = 100 and x2 = 160 give a fill 59 px wide starting at 100, with dotted borders
        // at 100 and 160. When the first and last step are the same, x1 equals x2, the width of -1
        // is clamped to 0, and only the border line shows.
        int width = (x2-x1)-1;
        
        
        if(width < 0){
            width = 0;
        }
        gc.setBackground(rectBgColor);
		gc.fillRectangle(x1, 0, width, clipping.height);
    	
    	gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
        gc.setLineWidth(2);
        gc.setLineStyle(SWT.LINE_DOT);
        
        gc.drawLine(x1, 0, x1, clipping.height);
        gc.drawLine(x2, 0, x2, clipping.height);
    }
    
    /**
     * Passes the color on to the chart, because it covers the whole composite.
     */
    @Override
    public void setBackground(Color color) {
        super.setBackground(color);
        chart.setBackground(color);
    }
    
    /**
     * Detaches the test item listener only if registerListeners ran, and the chart listeners only
     * while the chart is alive, then frees the fill color before the widget itself.
     */
    @Override
    public void dispose() {
        if(testItemSelectionProvider != null){
            testItemSelectionProvider.removeSelectionChangedListener(testItemSelectionListener);
        }
        if(!chart.isDisposed()){
        	chart.removeMouseListener(this);
        	chart.removeKeyListener(this);

        }
        rectBgColor.dispose();
        super.dispose();
    }
    
    @Override
    public void mouseDoubleClick(MouseEvent e) {
        // not used
    }
    
    /**
     * Selects the step under a left click. This works only for a plot with valid data, not in
     * ARRAY_PLOT mode, and only while the active perspective has the fixed ID below.
     */
    @Override
    public void mouseDown(MouseEvent e) {
        if(e.button != 1){
            //do only left button
            return;
        }
        PlotObject plotObject = SelectionHelper.getSelectedPlot(plotSelectionProvider);
        if(plotObject == null || !plotObject.isDataValid()){
            return;
        }
        
        Plot plot = plotObject.getPlot();
        if(plot == null){
            return;
        }
        
        if(plot.getMode() == PlotMode.ARRAY_PLOT){
            return;
        }
        
        String activePerspectiveID = UI.getActivePage().getPerspective().getId();
        if(!activePerspectiveID.equals("com.obbebex.tessy.perspective.tde")){
        	return;
        }
        //make sure that TestItemView is opened (it could happen that TestItemView has been closed)
        UI.showView("com.obbebex.tessy.views.TestItemView", null, IWorkbenchPage.VIEW_VISIBLE);
        
        TreeRoot root = plotObject.getRoot();
    	// Converts the click's pixel x to an axis value and rounds it; a click at 3.4 rounds to 3,
    	// which becomes index 2 after the one-based shift.
    	long index = Math.round(chart.getAxisSet().getXAxis(0).getDataCoordinate(e.x));
    	//subtract 1 from received index (axis positions are one-based)
    	index = index -1;
    	
    	// Clamps to [0, max]. In TS_PLOT, max is the last step of the plot's own test case;
    	// otherwise it is the highest step index across the tree.
    	if(index < 0){
    		index = 0;
    	}else{
    		long maxIndex = (plot.getMode() == PlotMode.TS_PLOT) ? plotObject.getTestCase().getTestStepList().size() -1 : TestItemHelper.getHighestTestStepIndex(root, plot);
    		if(index > maxIndex){
    			index = maxIndex;
    		}

    	}
    	
    	TestStep testStep = (plot.getMode() == PlotMode.TS_PLOT) ? plotObject.getTestCase().getTestStepList().get((int)index)
    			: TestItemHelper.getTestStep(root, (int)index, plot);
    	
    	if(testStep == null){
    		return;
    	}
    	// Setting the selection fires testItemSelectionListener, which rebuilds the chart and
    	// repaints the markers.
    	testItemSelectionProvider.setSelection(new StructuredSelection(testStep));

        
    }

    @Override
    public void mouseUp(MouseEvent e) {
        // not used
    }


    /**
     * Moves the selected step with the arrow keys, under the same plot, mode and perspective
     * checks as a click. It requires the current selection to be a TestStep found in the plot.
     */
    @Override
    public void keyPressed(KeyEvent event) {
    	PlotObject plotObject = SelectionHelper.getSelectedPlot(plotSelectionProvider);
        if(plotObject == null){
            return;
        }
        
        Plot plot = plotObject.getPlot();
        if(plot == null){
            return;
        }
        if(plot.getMode() == PlotMode.ARRAY_PLOT){
            return;
        }
        
        
        String activePerspectiveID = UI.getActivePage().getPerspective().getId();
        if(!activePerspectiveID.equals("com.obbebex.tessy.perspective.tde")){
        	return;
        }
        //make sure that TestItemView is opened (it could happen that TestItemView has been closed)
        UI.showView("com.obbebex.tessy.views.TestItemView", null, IWorkbenchPage.VIEW_VISIBLE);
        
        TreeRoot root = plotObject.getRoot();
    	TestItem<?>testItem = SelectionHelper.getSelectedTestItem(testItemSelectionProvider);
    	if( (testItem == null) || !(testItem instanceof TestStep)){
    		return;
    	}
    	
        TestStep testStep = (TestStep)testItem;

    	// Unlike drawLine, the position is counted across the whole tree even in TS_PLOT, so
    	// neighbours can come from another test case.
    	long index = TestItemHelper.getTestStepIndex(root, testStep, plot);
    	
    	if(index == -1){
    		return;
    	}
    	
    	// Up and Left go one step back, Down and Right one step forward, and both stop at the
    	// ends. For example, index 5 with Right becomes 6; any other key does nothing.
    	switch(event.keyCode){
        case SWT.ARROW_UP:
        case SWT.ARROW_LEFT:
        	if(index == 0){
        		return;
        	}
        	index--;
        	break;
        case SWT.ARROW_DOWN:
        case SWT.ARROW_RIGHT:
        	if(index == TestItemHelper.getHighestTestStepIndex(root, plot)){
        		return;
        	}
        	index++;
        	break;
    	default:
    		return;
    	}
        
    	TestStep newTestStep = TestItemHelper.getTestStep(root, (int)index, plot);
    	if(newTestStep == null){
    		return;
    	}
    	
    	// In TS_PLOT, a move that would land in another test case is refused, so the selection
    	// stays inside the current case.
    	if(plot.getMode() == PlotMode.TS_PLOT){
            if(testStep.getTestCase() != newTestStep.getTestCase()){
            	//not from the same testCase - is not allowed
            	return;
            }
    	}
    	
    	testItemSelectionProvider.setSelection(new StructuredSelection(newTestStep));
    	        
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // not used
    }

	/**
	 * Delegates to the chart and returns its success flag, writing whatever series are currently
	 * shown.
	 */
	@Override
	public boolean save(String filename, int format) {
		return chart.save(filename, format);
	}


}
