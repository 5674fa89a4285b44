/*
 * Runs a local render server that turns signal samples sent over a socket into PNG charts. main
 * binds a loopback port, stores it in the user preferences, then serves one connection at a time.
 * A DIAGRAM request carries a directory, a variable name, a test case number, a sample count and
 * five blocks of values, which readSignal turns into signals. generateDiagram feeds them to one
 * shared offscreen viewer held by the singleton, and generate writes that viewer's PNG screenshot
 * to the target file. Each finished DIAGRAM request is answered with one newline byte before its
 * socket closes.
 */
package com.obbebex.tessy.sdg;

import com.zalnezo.tpt.base.typesandconsts.BaseType;
import com.zalnezo.tpt.base.typesandconsts.CDouble;
import com.zalnezo.tpt.testdata.Chunk;
import com.zalnezo.tpt.testdata.ChunkFactory;
import com.zalnezo.tpt.testdata.TimedVariable;
import com.zalnezo.tpt.testdata.viewer.ViewerScreenshotUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

public class DiagramGenerator {
	
	public static final String IS_SIGNAL_NAME = "Actual";
	public static final String TOBE_SIGNAL_NAME = "Expected";
	public static final String UPPER_BOUNDS_NAME = "Upper Bounds";
	public static final String LOWER_BOUNDS_NAME = "Lower Bounds";
	
	/**
	 * Created lazily and then reused, so the frame, viewer and model persist across all requests.
	 */
	private static DiagramGenerator instance;
	private static synchronized DiagramGenerator getInstance() {
		if (null == instance)
			instance = new DiagramGenerator();
		return instance;
	}
	
	/**
	 * Configuring and rendering happen under one class lock because signals, title, size and
	 * target file are instance state that the next call overwrites. A null diagram throws
	 * NullPointerException only after signals, title and size were already applied.
	 */
	public static synchronized boolean generateDiagram(final TimedVariable isSignal, final TimedVariable toBeSignal,
													   final TimedVariable upperBounds, final TimedVariable lowerBounds, final TimedVariable okNokSignal,
													   final String title, 
													   final int pixelwidth, final int pixelheight, final File diagram) {
		DiagramGenerator instance = getInstance();
		instance.setSignals(isSignal, toBeSignal, upperBounds, lowerBounds, okNokSignal);
		instance.setTitle(title);
		instance.setSize(pixelwidth, pixelheight);
		instance.setDiagram(diagram);
		return instance.generate();
	}
	
	private JFrame frame;
	private SignalAnalyseViewer viewer;
	private AnalyseDataModel model;
	
	private File diagram;
	/**
	 * The viewer is built once and placed in an undecorated, invisible frame, giving it a
	 * container to lay out in without showing a window.
	 */
	private DiagramGenerator() {
		super();
		this.model = new AnalyseDataModel();
		this.viewer = new SignalAnalyseViewer(model);
		this.viewer.setEditable(false);
		this.viewer.setShowLegend(true);
		this.viewer.setShowDots(false);
		this.frame = new JFrame();
		frame.setUndecorated(true);
		frame.setVisible(false);
		frame.getContentPane().add(this.viewer);
	}
	
	private void setDiagram(final File diagram) {
		if (null == diagram) throw new NullPointerException("diagram");
		this.diagram = diagram;			
	}
	
	private void setSize(final int pixelwidth, final int pixelheight) {
		this.frame.setSize(pixelwidth,pixelheight);
		this.viewer.setSize(pixelwidth,pixelheight);
	}
	
	private void setTitle(final String title) {
		this.viewer.setTitle(title);
	}
	
	/**
	 * The model is the same object each time, but handing it to the viewer again makes
	 * setDataModel build a new renderer whose styles are keyed to the new signal objects.
	 */
	private void setSignals(final TimedVariable isSignal, final TimedVariable toBeSignal, 
							final TimedVariable upperBounds, final TimedVariable lowerBounds,
							final TimedVariable okNokSignal) {
		this.model.setSignals(isSignal, toBeSignal, upperBounds, lowerBounds, okNokSignal);
		this.viewer.setDataModel(model);
	}
	
	/**
	 * Errors are printed, not thrown; false comes back when the file cannot be opened or closing
	 * it fails.
	 */
	private boolean generate() {
		this.viewer.validate();
		byte[] screenshot = ViewerScreenshotUtil.getInstance().getPNGScreenshot(this.viewer);
		FileOutputStream fos = null; 
		try {
			fos = new FileOutputStream(this.diagram);
			fos.write(screenshot);
		} catch (Throwable thr) {
			System.out.println("Error creating diagram `" + this.diagram.getAbsolutePath() + "`; " + thr.getMessage());
		} finally {
			if (null != fos) {
				try {
					fos.close();
					fos = null;
					return true;
				} catch (Throwable thr) {
					System.out.println("Error closing diagram `" + this.diagram.getAbsolutePath() + "`; " + thr.getMessage());
					fos = null;
				} 					
			}
		} 
		return false;		
	}
	
	/**
	 * Only the first argument is checked: --verbose or --trace switch that output on; anything
	 * else makes the first two arguments width and height, e.g. "1024 400". Without arguments the
	 * chart is 800 by 300 pixels.
	 */
	public static void main(String[] args) {
		boolean verbose = false;
		boolean trace = false;
		
		int pixelwidth = 800;
		int pixelheight = 300;
		if (args.length > 0) {
			if (args[0].equals("--verbose")) {
				verbose = true;
			} else if (args[0].equals("--trace")) {
				trace = true;
			} else {
				pixelwidth = Integer.parseInt(args[0]);
				pixelheight = Integer.parseInt(args[1]);				
			}
		}		
		
		// A numeric value here overrides --trace: above zero turns tracing on, zero or below turns
		// it off, and non-numeric text is ignored.
		String traceEnv = System.getenv("TESSY_TRACE_PLOT_CREATION");
		if ((null != traceEnv) && (traceEnv.length() > 0)) {
			try {
				int value = Integer.parseInt(traceEnv);
				trace = value > 0; 
			} catch (Throwable thr) {
				//NOP
			}
		}
		
		Socket socket = null;
		try {
			// Port 0 lets the system pick a free port, the loopback binding accepts only local
			// connections, and the stored port lets clients find the server.
			ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Preferences pref = Preferences.userRoot().node("Obbebex/Tessy/DiagramGenerator");
			pref.putInt("ServerPort", ss.getLocalPort());
			if (verbose) System.out.println("Diagram Generator ready at port " + ss.getLocalPort());
			// An Exception inside one request closes that socket and the loop goes on; anything
			// thrown outside it ends the server.
			while (true) {
				socket = ss.accept();
				try {
				BufferedReader requestReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String line = requestReader.readLine();
				if ("EXIT".equals(line.toUpperCase())) { 
					System.exit(0);
				} else if ("DIAGRAM".equals(line.toUpperCase())) {
					String dir = requestReader.readLine();
					String var = requestReader.readLine();
					int testCase = Integer.parseInt(requestReader.readLine());
					int samples = Integer.parseInt(requestReader.readLine());
					
					if (verbose) System.out.println("DIAGRAM directory'" + dir + "', variable='" + var + "', testcase=" + testCase + ", count=" + samples +")");
					
					// The five blocks arrive in this order, each with exactly samples lines:
					// expected, actual, upper bounds, lower bounds, then the OK/NOK signal.
					TimedVariable tbs = readSignal(TOBE_SIGNAL_NAME, samples, requestReader);
					TimedVariable sas = readSignal(IS_SIGNAL_NAME, samples, requestReader);
					TimedVariable ubs = readSignal(UPPER_BOUNDS_NAME, samples, requestReader);
					TimedVariable lbs = readSignal(LOWER_BOUNDS_NAME, samples, requestReader);
					TimedVariable oks = readSignal("OkNokSignal", samples, requestReader);
					
					if (verbose) System.out.println("Signals created");
					
					String title = "";
					File plot = null;
					// Variable a:b with test case 2 in directory out becomes out/a_b_2.png; a test
					// case of zero or below gives out/a_b.png for all test cases.
					if (testCase > 0) {
						title = "Variable " + var + " for Test Case " + testCase;
						plot = new File(dir + File.separator + var.replace(':', '_') + "_" + testCase + ".png");
					} else {
						title = "Variable " + var + " for all Test Cases";
						plot = new File(dir + File.separator + var.replace(':', '_') + ".png");							
					}
					// A variable name such as ../x resolves outside dir, so no file is written for
					// it.
					boolean insideDirectory = isInsideDirectory(new File(dir + File.separator), plot);
					if (!insideDirectory && verbose) System.out.println("PNG-File '" + plot.getAbsolutePath() + "' is outside of directory '" + dir + "'");
					if (insideDirectory && generateDiagram(sas, tbs, ubs, lbs, oks, title, pixelwidth, pixelheight, plot)) {
						if (verbose) System.out.println("PNG-File '" + plot.getAbsolutePath() + "' created");
						if (trace) {
							if (plot.exists()) {
								System.out.println("PNG-File `" + plot.getAbsolutePath() + "` OK");
							} else {
								System.out.println("Generator signals success but PNG-File `" + plot.getAbsolutePath() + "` not found");
							}
						}
					} else {
						if (trace) System.out.println("Failed to generate PNG-File `" + plot.getAbsolutePath() + "`");
					}			
					// The newline is sent whether or not the PNG was produced, so it only tells
					// the client the request is finished.
					try {
						if (socket != null) {
							socket.getOutputStream().write(10);
							socket.getOutputStream().flush();
							socket.close();
							socket = null;
						}
					} catch (Throwable thr) {
						socket = null;
					}
				} else {
					if (verbose) System.out.println("Unknown request '" + line + "'");
				}
				} catch (Exception e) {
					if (verbose) System.out.println("Request failed; " + e.getMessage());
					try {
						if (socket != null) socket.close();
					} catch (IOException ioe) {
						//NOP
					}
					socket = null;
				}
			} //while true...
		} catch (Throwable thr) {
			thr.printStackTrace();
		} finally {
			Preferences pref = Preferences.userRoot().node("Obbebex/Tessy/DiagramGenerator");
			pref.putInt("ServerPort", 0);
			try {
				if (null != socket) {
					socket.close();
					socket = null;					
				}
			} catch (Throwable th) {
				th.printStackTrace();
				socket = null;
			}
		}		
	}
	
	/**
	 * Canonical paths drop . and .. parts before comparing, and the trailing separator keeps a
	 * sibling such as /data/out2 from matching the base /data/out.
	 */
	private static boolean isInsideDirectory(final File directory, final File file) throws IOException {
		String base = directory.getCanonicalPath();
		if (!base.endsWith(File.separator)) base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Sample i is stored at time i * 1000000, so three samples sit at 1000000, 2000000 and
	 * 3000000, which the viewer scales by 0.000001 back to steps 1, 2 and 3. A non-numeric or
	 * missing line throws.
	 */
	private static TimedVariable readSignal(final String name, int count, BufferedReader reader) throws NumberFormatException, IOException {
		TimedVariable signal = new TimedVariable(name, BaseType.DOUBLE);
		Chunk chunk = ChunkFactory.createIrregular(BaseType.DOUBLE);
		signal.addChunk(chunk);
		for (int i=1; i<=count; i++) {
			double d = Double.parseDouble(reader.readLine());
			chunk.add(i * 1000000L, new CDouble(d));
		}
		return signal;
	}
}
