/*
 * Builds and runs the main editor window: a splitter with the tree and attribute table in the
 * centre, the toolbar at the top, the status bar at the bottom and the menu bar. ActionManager is
 * created first and is registered as the listener for tree selection, tree expansion and table
 * selection. setup restores the window bounds from the "Frame" preferences node. setVisible(true)
 * restores the filter, the expert mode and the divider location. dispose writes all of these back
 * before the window is released. Closing the window runs the FILE.EXIT action, because the default
 * close operation is turned off.
 */
package com.obbebex.ee.gui;

import com.obbebex.ee.action.ActionManager;
import com.obbebex.ee.environment.Configuration;
import com.obbebex.ee.environment.ConfigurationFileFilter;
import com.obbebex.ee.property.PropertyList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class EEFrame extends JFrame {
	static final long serialVersionUID = 1L;
	private EESplitter fSplitter;
	private EEToolBar fToolBar;
	private EEStatusBar fStatusBar;
	private EEMenuBar fMenuBar;

	/**
	 * Package-private; all construction happens in setup, so the frame is fully wired once this
	 * returns.
	 */
	EEFrame() {
		setup();
	}
	
	public EEToolBar getToolBar() {
		return fToolBar;
	}
	
	public EEMenuBar getEEMenuBar() {
		return fMenuBar;
	}
	
	public EEStatusBar getStatusBar() {
		return fStatusBar;
	}

	public EETree getTree() {
		return fSplitter.getTree();
	}

	public EEAttributePane getTable() {
		return fSplitter.getAttributeTable();
	}
	
	public void repaintAll() {
	}

	private void repaintAll(Container container) {
		container.invalidate();
		container.repaint();
		Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof Container) {
				repaintAll((Container)components[i]);
			}
		}
	}

	/**
	 * Sets the cursor on the frame only; callers must pair this with stopWaiting, or the wait
	 * cursor stays.
	 */
	public void startWaiting() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void stopWaiting() {
		setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Restores saved state only when the frame is opened; hiding goes straight to
	 * super.setVisible, but it still queues the refresh below.
	 */
	public void setVisible(boolean bopen) {
		if (bopen) {
			// With an initial configuration file, the toolbar filter is built from the FILE
			// section's environments and the saved filter is not restored; the saved filter is
			// used only without one.
			if (Configuration.getSharedInstance().haveInitialConfigurationFile()) {
				getToolBar().setConfigurationFileFilter(new ConfigurationFileFilter(Configuration.getSharedInstance().getEnvironments(Configuration.Section.FILE)));
				if (!EEApplication.getForcedVisble()) {
					// Queued on the event thread so the tree expansion and the dialog run after
					// super.setVisible below has shown the frame.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							EEFrame.this.getTree().expandAll();
							JOptionPane.showMessageDialog(EEFrame.this, "The environment needs your inspection.", "Environment Editor", JOptionPane.INFORMATION_MESSAGE);
						}
					});
				} else {
					// In forced-visible mode a dialog appears only when an error message was
					// recorded, and then as a warning.
					if (EEApplication.getErrorMessage() != null) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								EEFrame.this.getTree().expandAll();
								JOptionPane.showMessageDialog(EEFrame.this, EEApplication.getErrorMessage(), "Environment Editor", JOptionPane.WARNING_MESSAGE);
							}
						});
					}
				}
			} else {
				// Reads the value that dispose stores under "Toolbar"/"Filter"; it is null on a
				// first run, so the combo keeps its default.
				String s = EEApplication.getPreferences().node("Toolbar").get("Filter", null);
				if (s != null) {
					fToolBar.setFilter(s);
				}
			}

			AbstractAction action = ActionManager.getAction("OPTIONS.EXPERT_MODE");
			// Defaults to false when nothing is stored; the casts below assume that the action
			// under this key is an OptionsExpertMode.
			boolean expertMode = EEApplication.getPreferences().node("Options").getBoolean("Expert Mode", false /*default*/);
			if (expertMode) {
				((ActionManager.OptionsExpertMode)action).setExpertMode(true);
			} else {
				((ActionManager.OptionsExpertMode)action).setExpertMode(false);
			}
			
			// Zero means "not stored", so a saved location of exactly 0 is never restored and the
			// splitter keeps its initial 0.4 proportion.
			int i = EEApplication.getPreferences().node("Frame").getInt("DividerLocation", 0);
			if (i != 0) {
				fSplitter.setDividerLocation(i);
			}
			
			fStatusBar.setProjectRoot(Configuration.getSharedInstance().getProjectRoot());
			
		}
		super.setVisible(bopen);
		// Runs APPLICATION.REFRESH with a null event after the pending events, on every call,
		// whether showing or hiding.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ActionManager.getAction("APPLICATION.REFRESH").actionPerformed(null);
			}
		});
		}
	
	/**
	 * Saves the state before super.dispose, while the splitter, table and toolbar still exist; x,
	 * y, w and h are the keys that setup reads back.
	 */
	public void dispose() {
		Preferences p = EEApplication.getPreferences().node("Frame");
		p.putInt("x", getLocation().x);
		p.putInt("y", getLocation().y);
		p.putInt("w", getSize().width);
		p.putInt("h", getSize().height);
		p.putInt("DividerLocation", fSplitter.getDividerLocation());
		
		// One key per column by index, e.g. three columns give ColumnWidth.0, ColumnWidth.1 and
		// ColumnWidth.2.
		int n = getTable().getTableHeader().getColumnModel().getColumnCount();
		for (int i = 0; i < n; i++) {
			int w = getTable().getTableHeader().getColumnModel().getColumn(i).getWidth();
			p.putInt("ColumnWidth." + i, w);
		}
		
		Preferences pp = EEApplication.getPreferences().node("Toolbar");
		String filter = fToolBar.getFilter();
		// getFilter returns null while the combo is disabled; then the previously stored filter is
		// left as it was.
		if (filter != null) {
			pp.put("Filter", filter);
		}

		
		pp = EEApplication.getPreferences().node("Options");
		ActionManager.OptionsExpertMode a = 
			(ActionManager.OptionsExpertMode)ActionManager.getAction("OPTIONS.EXPERT_MODE");
		if (a.getExpertMode()) {
			pp.putBoolean("Expert Mode", true);
		} else {
			pp.putBoolean("Expert Mode", false);
		}

		super.dispose();
	}

	/**
	 * The name goes through PropertyList.simpleCollapse with PROJECTROOT and the root path only
	 * when a root is set; a null name gives the plain title without brackets.
	 */
	public void setConfigurationFile(String filename) {
		File root = Configuration.getSharedInstance().getProjectRoot();
		if (filename != null) {
			if (root != null) {
				filename = PropertyList.simpleCollapse(filename, "PROJECTROOT", root.getAbsolutePath());
			}
			setTitle("TEE - Tessy Environment Editor [" + filename + "]");
		} else {
			setTitle("TEE - Tessy Environment Editor");
		}
	}


	/**
	 * Order matters: the components must exist before the listeners are attached to the tree and
	 * table, and before the title and bounds are set.
	 */
	private void setup() {
		ActionManager actionManager = new ActionManager();
		fSplitter = new EESplitter();
		fToolBar = new EEToolBar();
		fStatusBar= new EEStatusBar();
		fMenuBar = new EEMenuBar();
		setIconImage(new ImageIcon(ClassLoader.getSystemResource("pictures/tessy.png")).getImage());
		getContentPane().add(fSplitter, BorderLayout.CENTER);
		getContentPane().add(fToolBar, BorderLayout.NORTH);
		getContentPane().add(fStatusBar, BorderLayout.SOUTH);
		setJMenuBar(fMenuBar);
		getTree().addTreeSelectionListener(actionManager);
		getTree().addTreeExpansionListener(actionManager);
		getTable().getSelectionModel().addListSelectionListener(actionManager);
		setConfigurationFile(Configuration.getSharedInstance().getConfigurationFilename());
		// Enforces a minimum of 520x400; e.g. a resize to 400x500 is corrected to setSize(520,
		// 500), whose own resize event then passes unchanged.
		this.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				int w = getWidth();
				int h = getHeight();
				if (w < 520 || h < 400) {
					setSize((w < 520 ? 520: w), (h < 400 ? 400: h));
				}
			}
		});
		// Because of DO_NOTHING_ON_CLOSE below, the window closes only if the FILE.EXIT action
		// closes it.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				ActionManager.getAction("FILE.EXIT").actionPerformed(null); 
			}		
		});
		// The first run falls back to 10,10 and 800x600; validate lays out the added components
		// before the bounds are applied.
		Preferences p = EEApplication.getPreferences().node("Frame");
		int x = p.getInt("x", 10);
		int y = p.getInt("y", 10);
		int w = p.getInt("w", 800);
		int h = p.getInt("h", 600);
		validate();
		setBounds(x, y, w, h);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// Called last, once the frame is fully built.
		EEApplication.thanks();
	}

}
