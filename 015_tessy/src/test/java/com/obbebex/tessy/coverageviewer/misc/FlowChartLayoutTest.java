/*
 * Builds the chart of the if/else function once in build and shares it and its MasterController
 * with the tests through static fields. build registers the coverage file and the file names
 * first, then builds, lays out and places the chart, hands it to the controller, processes the
 * branches and links the connections last. The tests check where the decision and its then/else
 * connections lie, which connection highlightPath marks as covered, and that the manual bypass of
 * an if without else is rerouted after a relayout. A last test checks that a rendered label stays
 * within its measured width.
 */
package com.obbebex.tessy.coverageviewer.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obbebex.tessy.coverageviewer.chartlayout.ChartElement;
import com.obbebex.tessy.coverageviewer.chartlayout.ConditionalBlock;
import com.obbebex.tessy.coverageviewer.chartlayout.Connection;
import com.obbebex.tessy.coverageviewer.chartlayout.FlowChart;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.LabelElement;
import com.obbebex.tessy.coverageviewer.controller.MasterController;
import com.obbebex.tessy.coverageviewer.managers.DataFilenameManager;
import com.obbebex.tessy.coverageviewer.managers.TeststepManager;
import com.obbebex.tessy.coverageviewer.misc.xml.XmlHelper;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Builds and lays out the chart of the if/else function as the viewer does, and colours the
 * connections by the test step's branch counts.
 */
public class FlowChartLayoutTest {

	static MasterController controller;
	static FlowChart chart;

	@BeforeClass
	public static void build() throws Exception {
		// SWT needs a Display on the current thread before images or GCs can be made; a new one is
		// created only when none is current, so an existing Display is reused.
		if (Display.getCurrent() == null) {
			new Display();
		}
		SysWrap.showMessageDialogs = false;
		String flow = new File(FlowChartLayoutTest.class.getResource("/com/obbebex/tessy/coverageviewer/ifelse_flow.xml").toURI()).getPath();
		String coverage = new File(FlowChartLayoutTest.class.getResource("/com/obbebex/tessy/coverageviewer/ifelse_coverage.xml").toURI()).getPath();
		// Clears test steps that earlier tests may have left in the singleton manager before the
		// coverage file is read again.
		TeststepManager.getInstance().removeAllTeststeps();
		DataFilenameManager.getInstance().setFilenames(flow, coverage);
		// Only the constructor's reading of the coverage file is wanted; the builder instance is
		// not kept.
		new CoverageDataBuilder(coverage);

		// The chart is built from the flow child of the first function in the flow file.
		Element function = XmlHelper.getFunctionElements(flow).get(0);
		FlowChartBuilder.setRoot(function);
		controller = Helper.createMasterController(function);
		chart = FlowChartBuilder.buildFlowChart(function.getChild("flow"));
		chart.layout();
		// as FlowChartPanel places it
		chart.setPosition(10, 10);
		controller.setFlowChart(chart);
		FlowChartBuilder.processBranches(controller.getBranchManager());
		controller.getConnectionManager().linkConnections();
	}

	/**
	 * Returns the first connection of the given branch type in the manager's order, or null if
	 * none matches, which the tests catch with assertNotNull.
	 */
	private static Connection connection(Connection.BranchType type) {
		for (Connection c : controller.getConnectionManager().getConnections()) {
			if (c.getBranchType() == type) {
				return c;
			}
		}
		return null;
	}

	@Test
	public void decisionBranchesAreLaidOutSideBySideBelowTheStart() {
		List<ChartElement> decisions = chart.collectDecisions();
		assertEquals(1, decisions.size());
		Point start = Helper.getPositionOfElement(chart.getStartSymbol());
		Point decision = Helper.getPositionOfElement(decisions.get(0));
		// SWT y grows downward, so a larger y puts the decision below the start symbol.
		assertTrue(decision.y > start.y);

		Connection thenBranch = connection(Connection.BranchType.THEN);
		Connection elseBranch = connection(Connection.BranchType.ELSE);
		assertNotNull(thenBranch);
		assertNotNull(elseBranch);
		// both leave the decision and go different ways
		assertTrue(Helper.getOwnerFromJunction(thenBranch.getSourceJunction()) == decisions.get(0));
		assertTrue(Helper.getOwnerFromJunction(elseBranch.getSourceJunction()) == decisions.get(0));
		Point thenEnd = Helper.getPositionOfElement(Helper.getOwnerFromJunction(thenBranch.getTargetJunction()));
		Point elseEnd = Helper.getPositionOfElement(Helper.getOwnerFromJunction(elseBranch.getTargetJunction()));
		// Different x positions of the two targets mean the branches sit side by side, and the
		// chart must be wider than their horizontal distance.
		assertTrue(thenEnd.x != elseEnd.x);
		assertTrue(chart.getBounds().width > Math.abs(thenEnd.x - elseEnd.x));
		assertTrue(chart.getBounds().height > decision.y);
	}

	@Test
	public void theTakenBranchIsCoveredAndTheOtherIsNot() {
		Connection thenBranch = connection(Connection.BranchType.THEN);
		Connection elseBranch = connection(Connection.BranchType.ELSE);
		assertEquals("1", thenBranch.getConnectionID());
		assertEquals("2", elseBranch.getConnectionID());

		// The single path id "1.1" is highlighted. Afterwards the then connection counts one reach
		// and the else connection none, so the selection manager still reports uncovered
		// connections.
		controller.getConnectionManager().highlightPath(new String[] { "1.1" });

		assertTrue(thenBranch.isCovered());
		assertEquals(1, thenBranch.getReachCount());
		assertFalse(elseBranch.isCovered());
		assertTrue(controller.getConnectionSelectionManager().hasUncovered());
	}

	@Test
	public void theBypassOfAnIfWithoutElseFollowsEachRelayout() throws Exception {
		String flow = new File(FlowChartLayoutTest.class.getResource("/com/obbebex/tessy/coverageviewer/ifonly_flow.xml").toURI()).getPath();
		Element function = XmlHelper.getFunctionElements(flow).get(0);
		FlowChartBuilder.setRoot(function);
		MasterController ifOnly = Helper.createMasterController(function);
		FlowChart ifOnlyChart = FlowChartBuilder.buildFlowChart(function.getChild("flow"));
		ifOnlyChart.layout();

		// the outer if's missing else runs around the then branch into the connector
		Connection bypass = null;
		for (Connection c : ifOnly.getConnectionManager().getConnections()) {
			// Keeps the last MANUAL-routed connection found; the asserts below need it to have two
			// custom control points and to start at the outer decision.
			if (c.getRoute() == Connection.Route.MANUAL) {
				bypass = c;
			}
		}
		assertNotNull(bypass);
		assertEquals(2, bypass.getCustomControlPoints().size());
		ChartElement outer = Helper.getOwnerFromJunction(bypass.getSourceJunction());
		ConditionalBlock inner = null;
		// The inner decision is any decision that is not the bypass's source. Its parent element
		// is the ConditionalBlock that gets collapsed, and with more than one such decision the
		// last one wins.
		for (ChartElement decision : ifOnlyChart.collectDecisions()) {
			if (decision != outer) {
				inner = (ConditionalBlock) decision.getParentElement();
			}
		}

		// the then branch gets smaller, so the bypass is laid out again at other places
		inner.setCollapsed(true);
		ifOnlyChart.layout();
		assertEquals(2, bypass.getCustomControlPoints().size());
		// The second control point takes the target junction's y, so the last leg of the bypass
		// meets the connector at its new height after the relayout.
		assertEquals(bypass.getTargetJunction().getParentContextPosition().y, bypass.getCustomControlPoints().get(1).y);
	}

	@Test
	public void aLabelIsDrawnInTheFontItIsMeasuredIn() {
		// style and height, as the symbols pass them
		LabelElement label = new LabelElement("MMMMMMMMMM", SWT.NORMAL, 10f);
		Dimension bounds = label.getBounds();
		Image image = new Image(Display.getCurrent(), 400, 100);
		GC gc = new GC(image);
		gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		gc.fillRectangle(0, 0, 400, 100);
		label.render(gc);
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		// The bottom-right corner pixel gives the background value in the image's own pixel
		// format, so it can be compared directly with other getPixel results.
		int white = data.getPixel(399, 99);
		int right = -1;
		// Scans every column and row and keeps the largest x of any non-background pixel; right
		// stays -1 if nothing was drawn.
		for (int x = 0; x < data.width; x++) {
			for (int y = 0; y < data.height; y++) {
				if (data.getPixel(x, y) != white) {
					right = x;
				}
			}
		}
		assertTrue(right >= 0);
		// The rightmost drawn pixel may not pass the measured width: for example, right 95 with
		// width 100 passes and right 105 fails.
		assertTrue("drawn up to " + right + ", measured " + bounds.width, right <= bounds.width);
	}
}
