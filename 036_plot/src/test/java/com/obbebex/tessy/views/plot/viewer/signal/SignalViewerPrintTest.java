/*
 * Renders a plot built from in-memory stubs through SignalViewer.save into a PNG and checks by
 * pixel colour that both curves were drawn. A minimal OSGi framework is started once per class so
 * the plug-in's activator can run and Activator.getDefault works. The plug-in's preference store
 * is then replaced through reflection with one backed by an in-memory preferences node. Interface
 * and plot objects are dynamic proxies that answer from maps keyed by method name, so only the
 * methods the viewer calls need answers.
 */
package com.obbebex.tessy.views.plot.viewer.signal;

import static org.junit.Assert.assertTrue;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.plots.Plot;
import com.obbebex.tessy.idb.api.plots.PlotMode;
import com.obbebex.tessy.idb.api.plots.PlotParameter;
import com.obbebex.tessy.idb.api.plots.SignalType;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.views.plot.Activator;
import com.obbebex.tessy.views.plot.model.PlotObject;
import com.obbebex.tessy.views.plot.model.Signal;
import com.obbebex.tessy.views.plot.model.SignalObject;
import com.obbebex.tessy.views.plot.model.TreeRoot;
import com.obbebex.tessy.views.plot.model.VariableObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The test details report prints each plot through the signal viewer into a PNG file
 * (PrintUIJob -> SignalViewer.save): both variables' curves must be in the picture.
 */
public class SignalViewerPrintTest {

	/**
	 * Gives each test a fresh directory for the PNG, removed after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Static because it is started in startPlugin and stopped in stopPlugin.
	 */
	private static Framework framework;

	/**
	 * The plot preferences live in the plug-in's preference store, so the plug-in must run (in an
	 * OSGi framework of this process). Its store is the workbench's instance-scope store, which
	 * needs the whole workbench running; here it is kept in memory.
	 */
	@BeforeClass
	public static void startPlugin() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		// A new temporary storage directory, so each run starts with empty framework storage.
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
		// Takes the first FrameworkFactory on the classpath through ServiceLoader; with none,
		// next() throws NoSuchElementException and the class setup fails.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		// The activator is started by hand with the framework's bundle context instead of being
		// installed as a bundle.
		new Activator().start(framework.getBundleContext());
		IScopeContext memory = new IScopeContext() {
			// One node backs every qualifier, so everything read or written through this scope
			// stays in memory.
			private final IEclipsePreferences node = new EclipsePreferences(new EclipsePreferences(), "plot") {
			};

			@Override
			public String getName() {
				// Reports itself as the instance scope, the scope the real store would use.
				return InstanceScope.SCOPE;
			}

			@Override
			public IEclipsePreferences getNode(String qualifier) {
				return node;
			}

			@Override
			public IPath getLocation() {
				// No file location, so the node has nowhere on disk to be stored.
				return null;
			}
		};
		// AbstractUIPlugin keeps its store in a private field that getPreferenceStore fills
		// lazily; setting the field first makes the plug-in use this store.
		Field store = AbstractUIPlugin.class.getDeclaredField("preferenceStore");
		store.setAccessible(true);
		store.set(Activator.getDefault(), new ScopedPreferenceStore(memory, Activator.PLUGIN_ID) {
			@Override
			public boolean getBoolean(String name) {
				// Reads booleans straight from the memory node with false for unset keys, so no
				// default scope is consulted.
				return memory.getNode(Activator.PLUGIN_ID).getBoolean(name, false);
			}
		});
	}

	@AfterClass
	public static void stopPlugin() throws Exception {
		framework.stop();
	}

	/**
	 * Each interface method returns the map entry for its name, or null when there is none; a
	 * method returning a primitive with no entry would fail when null is unboxed.
	 */
	private static <T> T stub(Class<T> type, Map<String, Object> answers) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> answers.get(method.getName())));
	}

	/**
	 * Builds variable, parameter and signal under the plot, with the signal's x values being step
	 * numbers counted from 1.
	 */
	private static void addVariable(PlotObject plot, String name, long id, SignalType type, double[] values) {
		Map<String, Object> variable = new HashMap<String, Object>();
		variable.put("getQualifiedName", name);
		variable.put("getId", id);
		// An Input signal belongs to an IN variable and every other type to an OUT one.
		variable.put("getPassing", type == SignalType.Input ? IFPass.IN : IFPass.OUT);
		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("getIFObject", stub(IFObject.class, variable));
		parameter.put("getPassing", variable.get("getPassing"));
		parameter.put("isScalar", true);
		parameter.put("getSignalTypes", EnumSet.of(type));
		VariableObject variableObject = new VariableObject(plot, stub(PlotParameter.class, parameter));
		// Five values get the x values 1, 2, 3, 4, 5.
		double[] steps = new double[values.length];
		for (int i = 0; i < steps.length; i++) {
			steps[i] = i + 1;
		}
		Signal signal = new Signal(type);
		signal.setSeries(new double[][] { values, steps });
		new SignalObject(variableObject, signal);
	}

	/** @return whether a pixel has about the colour (lines are drawn antialiased) */
	private static boolean contains(ImageData image, RGB colour) {
		// Scans the pixels row by row and stops at the first match, so an image without one costs
		// a full scan.
		for (int y = 0; y < image.height; y++) {
			for (int x = 0; x < image.width; x++) {
				// The palette lookup turns the pixel value into RGB for direct as well as indexed
				// palettes.
				RGB pixel = image.palette.getRGB(image.getPixel(x, y));
				int distance = Math.abs(pixel.red - colour.red) + Math.abs(pixel.green - colour.green)
						+ Math.abs(pixel.blue - colour.blue);
				// The summed channel differences must stay under 40: a pixel off by 10, 10 and 15
				// scores 35 and matches, one off by 20 in each channel scores 60 and does not.
				if (distance < 40) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void printedPlotShowsBothVariables() throws Exception {
		// The viewer needs a display and a parent shell, though the shell is never opened.
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			Map<String, Object> plotAnswers = new HashMap<String, Object>();
			plotAnswers.put("getTitle", "a and b over the test steps");
			plotAnswers.put("getMode", PlotMode.TC_PLOT);
			// Only getTitle and getMode are stubbed on the plot; any other Plot method returns
			// null.
			PlotObject plot = new PlotObject(new TreeRoot(), stub(Plot.class, plotAnswers));
			addVariable(plot, "a", 1L, SignalType.Input, new double[] { 1, 4, 2, 8, 5 });
			addVariable(plot, "b", 2L, SignalType.Expected, new double[] { 10, 20, 15, 30, 25 });

			SignalViewer viewer = new SignalViewer(shell, SWT.NONE);
			viewer.init();
			shell.setSize(640, 400);
			// The viewer is sized to fit within the 640 by 400 shell before save is called.
			viewer.setSize(600, 360);
			File png = new File(folder.getRoot(), "plot.png");

			// save must report success; the PNG is then read back to inspect its pixels.
			assertTrue(viewer.save(plot, png.getPath(), SWT.IMAGE_PNG));

			ImageData image = new ImageData(png.getPath());
			// Input curves are expected in the system dark yellow and Expected curves in dark
			// blue.
			assertTrue("input curve", contains(image, display.getSystemColor(SWT.COLOR_DARK_YELLOW).getRGB()));
			assertTrue("expected curve", contains(image, display.getSystemColor(SWT.COLOR_DARK_BLUE).getRGB()));
		} finally {
			// The viewer is a child of the shell, so disposing the shell frees both even when an
			// assertion fails.
			shell.dispose();
		}
	}
}
