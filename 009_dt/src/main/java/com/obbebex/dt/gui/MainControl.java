/*
 * Builds and drives the main window of a two-file diff viewer: a menu bar, toolbar and popup menus
 * filled from a resource bundle and a fixed action list, a tree on the left and a tabbed set of
 * viewer panes on the right. openDiffData parses a reference and a comparison file into one JDOM
 * document on a background worker, builds a DtTree from it and installs it on the event thread
 * through setupTree. Selecting a tree node refills the panes from TreeBuilder data found through
 * that document and marks each tab as empty, ok or different. The fields doc, tb and tree are
 * shared between the worker, the Swing thread and the selection handler, and the
 * BuildThreadSemaphore flags coordinate cancelling. A global key listener routes Ctrl+F and F3 to
 * the text search.
 */
package com.obbebex.dt.gui;

import com.obbebex.dt.actions.AboutAction;
import com.obbebex.dt.actions.CollapseTreeAction;
import com.obbebex.dt.actions.ContentAction;
import com.obbebex.dt.actions.CopyAllFromListAction;
import com.obbebex.dt.actions.CopySingleLineFromListAction;
import com.obbebex.dt.actions.ExitAction;
import com.obbebex.dt.actions.ExpandTreeAction;
import com.obbebex.dt.actions.FindAgainAction;
import com.obbebex.dt.actions.FindTextAction;
import com.obbebex.dt.actions.NextDiffAction;
import com.obbebex.dt.actions.OpenAction;
import com.obbebex.dt.actions.PrevDiffAction;
import com.obbebex.dt.main.DiffTool;
import com.obbebex.dt.models.DtTableModel;
import com.obbebex.dt.pdbobjects.Testcase;
import com.obbebex.dt.pdbobjects.Testobject;
import com.obbebex.dt.pdbobjects.Teststep;
import com.obbebex.dt.pdbobjects.TsElement;
import com.obbebex.dt.utils.BuildThreadSemaphore;
import com.obbebex.dt.utils.CompUt;
import com.obbebex.dt.utils.DocUtils;
import com.obbebex.dt.utils.SaxDocCreator;
import com.obbebex.dt.utils.TreeBuilder;
import com.obbebex.dt.utils.TreeUtils;
import com.obbebex.swing.guibuilder.SimpleGUIBuilder;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Implements AWTEventListener so that it can be registered with the Toolkit and see every key
 * event in the application, not just those of one focused component.
 */
public class MainControl implements AWTEventListener {
    /* SerialVersionUID */
    private static final long serialVersionUID = 3257008769496789558L;
    /* Variables & Constants */
    private final int iButSize = 22;
    /**
     * INPUT to STUB are tab indices and must match the order of the tabbedPane.add calls in the
     * constructor: irtp 0, ctp 1, tsprop 2, pep 3, stubpane 4. PROP is also the slot where tsprop
     * and toprop are swapped in and out.
     */
    private final int INPUT = 0;
    private final int CALL = 1;
    private final int PROP = 2;
    private final int PROLOG = 3;
    private final int STUB = 4;
    private DtFrame mainFrame;
    private SimpleGUIBuilder guiBuilder;
    private JMenuBar menubar;
    private JToolBar toolbar;
    private JPopupMenu treemenu;
    private JPopupMenu viewermenu;
    /**
     * Stays null until a build finishes and setupTree installs a tree; clearTree sets it back to
     * null.
     */
    private DtTree tree = null;
    private JScrollPane treepane;
    private StatusBar statusbar;
    private Cursor waitCursor;
    private Cursor normalCursor;
    private TabPane tabbedPane;
    private PrologEpilogPane pep;
    private InputResultPane irtp;
    private CallTracePane ctp;
    private TeststepPropertiesPane tsprop;
    private TestobjectPropertiesPane toprop;
    private StubPane stubpane;
    /**
     * doc and tb are replaced together on the Swing thread after a successful build, and the
     * selection handler needs both to find the data for a node.
     */
    private Document doc;
    private TreeBuilder tb;
    /**
     * These three icon instances are compared by reference when a tab is chosen (getIconAt(i) ==
     * icDiffTab), so tabs must only ever get their icons through these fields.
     */
    private Icon icEmptyTab = new ImageIcon(ClassLoader.getSystemResource("pictures/icon_tab_empty.png"));
    private Icon icDiffTab = new ImageIcon(ClassLoader.getSystemResource("pictures/icon_tab_diff.png"));
    private Icon icOkTab = new ImageIcon(ClassLoader.getSystemResource("pictures/icon_tab_ok.png"));

    /**
     * MainControl constructor
     */
    public MainControl() {
        // Reports progress to the splash screen while the window is being built.
        DiffTool.setSplashCurrentTask("Initializing Gui...");
        // Create Main Frame
        mainFrame = new DtFrame();
        // Tooltips appear after 500 ms and stay for 500000 ms, so long cell texts can be read.
        ToolTipManager.sharedInstance().setInitialDelay(500);
        ToolTipManager.sharedInstance().setDismissDelay(500000);
        // Set global Key-Listener for finding text in tree
        setGlobalKeyListener(true);
        // No tree yet
        tree = null;
        // Actions for menus, toolbar and popups
        Action[] actions =
        {
                new ExitAction(),
                new OpenAction(),
                new NextDiffAction(),
                new PrevDiffAction(),
                new CollapseTreeAction(),
                new ExpandTreeAction(),
                new CopyAllFromListAction(),
                new CopySingleLineFromListAction(),
                new AboutAction(),
                new FindTextAction(),
                new FindAgainAction(),
                new ContentAction(),
        };
        // Loads the bundle "<this package>.menue", which defines the menu, toolbar and popup
        // layouts; without it nothing can be built, so any failure prints the trace and ends the
        // process with status -1.
        ResourceBundle bundle = null;
        try {
            bundle = ResourceBundle.getBundle(getClass().getPackage().getName() + "." + "menue");
        } catch (Exception e) {
            System.err.println("Error while initalizing GUI!");
            e.printStackTrace();
            System.exit(-1);
        }
        // Anonymous subclass that gives every toolbar button a fixed 22 x 22 size and no focus
        // ring, instead of the size the builder would choose.
        guiBuilder = new SimpleGUIBuilder(bundle, actions) {
            protected JButton createToolbarButton(String actionCommand) {
                JButton button = super.createToolbarButton(actionCommand);
                button.setPreferredSize(new Dimension(iButSize, iButSize));
                button.setMaximumSize(new Dimension(iButSize, iButSize));
                button.setFocusPainted(false);
                return button;
            }
        };
        // The bars and menus are created empty here and filled by guiBuilder.fillUp below.
        menubar = new JMenuBar();
        toolbar = new JToolBar();
        toolbar.setRollover(true);
        treemenu = new JPopupMenu();
        viewermenu = new JPopupMenu();
        // Cursors
        normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        // Both cursors are created once and reused by setWaitingCursor and setNormalCursor.
        waitCursor = new Cursor(Cursor.WAIT_CURSOR);
        // Fill menubar, toolbar and popup menus
        guiBuilder.fillUp(menubar, "menubar");
        guiBuilder.fillUp(toolbar, "toolbar");
        guiBuilder.fillUp(treemenu, "treepopup");
        guiBuilder.fillUp(viewermenu, "viewerpopup");
        // Disable menu entries and buttons which should be disabled on tree
        // creation
        guiBuilder.getAction("next-diff").setEnabled(false);
        guiBuilder.getAction("prev-diff").setEnabled(false);
        guiBuilder.getAction("find-text").setEnabled(false);
        guiBuilder.getAction("find-again").setEnabled(false);
        // add menubar and toolbar to panel
        final JPanel panel = new JPanel(new BorderLayout());
        // Menu bar goes above the toolbar inside a panel that is itself placed at the top of the
        // etched outer panel.
        panel.add(menubar, BorderLayout.NORTH);
        panel.add(toolbar, BorderLayout.CENTER);
        final JPanel panel1 = new JPanel(new BorderLayout());
        panel1.setBorder(BorderFactory.createEtchedBorder());
        panel1.setLayout(new BorderLayout());
        panel1.add(panel, BorderLayout.NORTH);
        // tree is still null here, so the scroll pane starts with no view and shows only its gray
        // viewport until setupTree sets the new tree as the view.
        treepane = new JScrollPane(tree);
        treepane.getViewport().setBackground(new Color(128, 128, 128));
        // Tabbed pane with the viewers
        tabbedPane = new TabPane();
        // toprop is created but not added; it only enters the tab set when a test object is
        // selected and it replaces tsprop at index PROP.
        irtp = new InputResultPane("Inputs / Results");
        pep = new PrologEpilogPane("Prologs / Epilogs");
        ctp = new CallTracePane("Call Trace");
        tsprop = new TeststepPropertiesPane("Properties");
        toprop = new TestobjectPropertiesPane("Properties");
        stubpane = new StubPane("Stub Functions");
        // The order of these adds fixes the indices INPUT, CALL, PROP, PROLOG and STUB.
        tabbedPane.add(irtp);
        tabbedPane.add(ctp);
        tabbedPane.add(tsprop);
        tabbedPane.add(pep);
        tabbedPane.add(stubpane);
        // Until a node is selected every tab shows the empty icon and is disabled.
        tabbedPane.setIconAll(icEmptyTab);
        tabbedPane.setEnabledAll(false);
        final JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treepane, tabbedPane);
        panel1.add(pane, BorderLayout.CENTER);
        CompUt.sizeComponent(treepane, new Dimension(230, 300), false);
        // The divider starts in the middle; when the window is resized the tree side gets 30
        // percent of the extra space and the viewer side 70 percent.
        pane.setDividerLocation(0.5);
        pane.setResizeWeight(0.3);
        // Status -bar
        statusbar = new StatusBar();
        mainFrame.getContentPane().add(panel1, BorderLayout.CENTER);
        mainFrame.getContentPane().add(statusbar, BorderLayout.SOUTH);
        DiffTool.setSplashCurrentTask("Starting...");
        DiffTool.thanks();
        // Switching always-on-top on and straight off brings the new window to the front once
        // without keeping it above other windows.
        mainFrame.setVisible(true);
        mainFrame.setAlwaysOnTop(true);
        mainFrame.setAlwaysOnTop(false);
    }

    /**
     * Starts a comparison at launch only when both the first and second start arguments are
     * present; otherwise the window stays empty until a file is opened.
     */
    public void checkStartMode() {
        if (DiffTool.getArgument1() != null && DiffTool.getArgument2() != null) {
            openDiffData(DiffTool.getArgument1(), DiffTool.getArgument2());
        }
    }

    /**
     * Opens the two files and creates the treestructure and an input/result
     * viewer
     */
    public void openDiffData(final String sReference, final String sCompare) {
        // Reset statusbar
        statusbar.setLabelText1(" ");
        // Two threads are used: the outer one shows and polls the progress dialog, the inner
        // worker parses the files and builds the tree, so neither job blocks the Swing thread.
        Thread workThread = new Thread() {
            public void run() {
                final Thread worker = new Thread() {
                    public void run() {
                        // The worker sets the flag to true at its start; the Swing-thread block
                        // and the status-bar update below skip their work once a cancel has
                        // cleared it.
                        BuildThreadSemaphore.running = true;
                        // Both files are read into this one fresh document, tagged 1 for the
                        // reference and 2 for the comparison, so the tree builder can pair their
                        // entries.
                        final Document newDoc = new Document();
                        SaxDocCreator sdc = new SaxDocCreator();
                        try {
                            // If a file cannot be read, an error dialog is shown and the worker
                            // returns before doc, tb or the tree are touched, so the previously
                            // shown comparison stays on screen.
                            sdc.buildDocument(newDoc, new File(sReference), 1);
                        } catch (IOException ioe) {
                            JOptionPane.showMessageDialog(DiffTool.getMainControl().getMainFrame(), "Corrupted File: '"
                                    + ioe.getMessage() + "'", "Diff Viewer", JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        try {
                            sdc.buildDocument(newDoc, new File(sCompare), 2);
                        } catch (Exception ioe) {
                            JOptionPane.showMessageDialog(DiffTool.getMainControl().getMainFrame(), "Corrupted File: '"
                                    + ioe.getMessage() + "'", "Diff Viewer", JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        // The tree is built on the worker thread; only the swap of the shared
                        // fields and the tree setup are passed to the Swing thread.
                        final TreeBuilder newTb = new TreeBuilder(newDoc);
                        try {
                            final DtTree newTree = newTb.buildTree();
                            // invokeAndWait makes the worker wait until doc, tb and the tree are
                            // installed, so the status bar below is only updated after the new
                            // tree is shown.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    // Checked again because a cancel can arrive while buildTree
                                    // runs; in that case the old document, builder and tree are
                                    // kept.
                                    if (!BuildThreadSemaphore.running)
                                        return;
                                    doc = newDoc;
                                    tb = newTb;
                                    try {
                                        setupTree(newTree);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // Start arguments 3 and 4, when given, are shown instead of the file
                            // paths, e.g. "Reference: "a.xml" - Comparison: "b.xml"" when both are
                            // absent.
                            if (BuildThreadSemaphore.running) {
                                StringBuffer sb = new StringBuffer();
                                sb.append("Reference: \"");
                                if (DiffTool.getArgument3() != null)
                                    sb.append(DiffTool.getArgument3());
                                else
                                    sb.append(sReference);
                                sb.append("\" - Comparison: \"");
                                if (DiffTool.getArgument4() != null)
                                    sb.append(DiffTool.getArgument4());
                                else
                                    sb.append(sCompare);
                                sb.append("\"");
                                statusbar.setLabelText1(sb.toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // interrupt does not interrupt the thread; it only clears the running flag, so
                    // the worker stops doing visible work at the next place that checks that flag.
                    public void interrupt() {
                        BuildThreadSemaphore.running = false;
                    }
                };
                // The semaphore is reset before the worker starts so that progress values from an
                // earlier run are not read by the loop below.
                BuildThreadSemaphore.init();
                ClockDialog cd = new ClockDialog(mainFrame);
                // The progress dialog is shown only when either path is a directory; for two plain
                // files it stays hidden but is still polled.
                if (new File(sReference).isDirectory() || new File(sCompare).isDirectory()) {
                    cd.setVisible(true);
                }
                worker.start();
                // Polls every 100 ms while the worker lives: a cancel in the dialog triggers
                // worker.interrupt and hides the dialog; once actValue rises above 0, the first
                // pass sets the progress range from maxValue and each pass then passes the current
                // actValue to the dialog.
                boolean firstProgressStart = false;
                while (worker.isAlive()) {
                    if (cd.isInterrupted()) {
                        worker.interrupt();
                        cd.setVisible(false);
                    }
                    if (BuildThreadSemaphore.actValue > 0) {
                        if (!firstProgressStart) {
                            cd.setProgressStart(BuildThreadSemaphore.maxValue);
                            firstProgressStart = true;
                        }
                        cd.incProgress(BuildThreadSemaphore.actValue);
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Hides the dialog once the worker ends, whether it finished, failed or was
                // cancelled.
                cd.setVisible(false);
            }
        };
        workThread.start();
    }

    /**
     * Sets the mouse cursor to the waiting-image
     */
    public void setWaitingCursor() {
        mainFrame.setCursor(waitCursor);
    }

    /**
     * Sets the mouse cursor to the normal-image
     */
    public void setNormalCursor() {
        mainFrame.setCursor(normalCursor);
    }

    /**
     * @return the mainframe
     */
    public DtFrame getMainFrame() {
        return mainFrame;
    }

    /**
     * Closes the application
     */
    public void closeApplication() {
        // Position and size are saved only for a window that is not maximized; a maximized window
        // saves state 1 and keeps the size stored earlier, so restoring it later still has a
        // normal size to return to.
        if (mainFrame.getExtendedState() != Frame.MAXIMIZED_BOTH) {
            // Window was not maximized - store position and size
            DiffTool.setWindowExState(0);
            DiffTool.setWindowLocX(mainFrame.getX());
            DiffTool.setWindowLocY(mainFrame.getY());
            DiffTool.setWindowWidth(mainFrame.getWidth());
            DiffTool.setWindowHeight(mainFrame.getHeight());
        } else {
            // Save maximized state
            DiffTool.setWindowExState(1);
        }
        // Ends the process right after the window settings are handed to DiffTool.
        System.exit(0);
    }

    /**
     * Unregister everything from the panes
     */
    public void clearPaneContents() {
        // Empties every table, including those of toprop even when it is not in the tab set, so no
        // old data remains when panes are swapped at PROP.
        irtp.getTable().clear();
        pep.getPrologTable().clear();
        pep.getEpilogTable().clear();
        ctp.getTable().clear();
        tsprop.getTable().clear();
        toprop.getPropTable().clear();
        toprop.getAttribTable().clear();
        stubpane.getTable().clear();
        // After clearing, every tab is empty and disabled until setIconState enables those that
        // received data.
        tabbedPane.setIconAll(icEmptyTab);
        tabbedPane.setEnabledAll(false);
    }

    /**
     * Clears the tree
     */
    public void clearTree() {
        // The viewport is given the null tree so the old tree disappears; find-again is not
        // touched here.
        tree = null;
        treepane.getViewport().setView(tree);
        guiBuilder.getAction("next-diff").setEnabled(false);
        guiBuilder.getAction("prev-diff").setEnabled(false);
        guiBuilder.getAction("find-text").setEnabled(false);
    }

    /**
     * Returns the reference to the status bar
     * 
     * @return StatusBar
     */
    public StatusBar getStatusBar() {
        return statusbar;
    }

    /**
     * Prepares the testobject tree and input/result table
     * 
     * @param tree
     */
    public void setupTree(final DtTree tree) throws Exception {
        // A build that was cancelled leaves the current tree as it is.
        if (!BuildThreadSemaphore.running)
            return;
        // The field is assigned before the null check, so a null argument leaves tree set to null
        // and then throws.
        this.tree = tree;
        if (this.tree == null)
            throw new Exception("Null-tree passed");
        // Each new tree gets its own listeners, since a tree from an earlier build is dropped with
        // its listeners.
        this.tree.addTreeSelectionListener(createTreeSelectionListener());
        this.tree.addTreeExpansionListener(new TreeExpansionListener() {
            public void treeExpanded(TreeExpansionEvent arg0) {
            }

            // When the root itself is collapsed it has no expanded descendants, so row 0 is
            // expanded again and the root always stays open.
            public void treeCollapsed(TreeExpansionEvent arg0) {
                // Workaround: avoid collapsing root
                if (MainControl.this.tree.getExpandedDescendants(new TreePath(((DtTreeNode) MainControl.this.tree
                        .getModel().getRoot()).getPath())) == null) {
                    MainControl.this.tree.expandRow(0);
                }
            }
        });
        // The popup trigger is checked on both press and release because platforms differ on which
        // of the two events reports it.
        this.tree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            private void maybeShowPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    treemenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
        // next-diff is enabled only if TreeUtils.nextDiff finds a difference after the current
        // position; find-text becomes available as soon as a tree with a root is shown.
        if ((DtTreeNode) this.tree.getModel().getRoot() != null) {
            guiBuilder.getAction("next-diff").setEnabled(TreeUtils.nextDiff() != null);
            guiBuilder.getAction("find-text").setEnabled(true);
        }
        // Putting the tree into the viewport is what makes it visible; until then the previous
        // view stays.
        treepane.getViewport().setView(this.tree);
    }

    /**
     * Creates a TreeSelectionListener
     * 
     * @return TreeSelectionListener
     */
    private TreeSelectionListener createTreeSelectionListener() {
        // The work is deferred with invokeLater and runs in this order: wait cursor, clear every
        // pane (all tabs empty and disabled), update diff navigation, fill panes by node type,
        // choose a tab, normal cursor.
        return new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setWaitingCursor();
                        clearPaneContents();
                        TreePath path = tree.getSelectionPath();
                        // set next diff in tree available or not
                        guiBuilder.getAction("next-diff").setEnabled(TreeUtils.nextDiff() != null);
                        guiBuilder.getAction("prev-diff").setEnabled(TreeUtils.prevDiff() != null);
                        // For a test step the properties slot holds the step pane; the step is
                        // found by the path1 and path2 attributes of its test object element, the
                        // name of the parent node and the step name.
                        if (((DtTreeNode) path.getLastPathComponent()).getType() == DtTreeNode.TESTSTEP) {
                            // Removing and reinserting at PROP keeps the tab at index 2; the
                            // inserted tab has no icon until setIconState sets it below.
                            tabbedPane.remove(PROP);
                            tabbedPane.insertTab("Properties", null, tsprop, null, PROP);
                            String ts = path.getLastPathComponent().toString();
                            String to = ((DtTreeNode) path.getLastPathComponent()).getParent().toString();
                            Element to_elem = DocUtils.getTestobjectByTreePath(doc, path);
                            Teststep tmptest = tb.getTeststep(to_elem.getAttributeValue("path1"), to_elem
                                    .getAttributeValue("path2"), to, ts);
                            // Each table follows the same pattern: set content, fire a data change
                            // so the view repaints, then set the tab icon and enabled state from
                            // the model's state.
                            irtp.getTable().getDtModel().setContent(tmptest.getInputResults());
                            irtp.getTable().fireTableDataChanged();
                            tabbedPane.setIconState(INPUT, irtp.getTable().getDtModel().getState());
                            ctp.getTable().getDtModel().setContent(tmptest.getCallTraces());
                            ctp.getTable().fireTableDataChanged();
                            tabbedPane.setIconState(CALL, ctp.getTable().getDtModel().getState());
                            pep.getPrologTable().getDtModel().setContent(tmptest.getPrologs());
                            pep.getPrologTable().fireTableDataChanged();
                            pep.getEpilogTable().getDtModel().setContent(tmptest.getEpilogs());
                            pep.getEpilogTable().fireTableDataChanged();
                            // Prologs and epilogs share one tab, so their two states are merged by
                            // decideState.
                            tabbedPane.setIconState(PROLOG, decideState(pep.getPrologTable().getDtModel().getState(),
                                    pep.getEpilogTable().getDtModel().getState()));
                            ((DtTableModel) tsprop.getTable().getModel()).setContent(tmptest.getRepeatCount());
                            ((DtTableModel) tsprop.getTable().getModel()).fireTableDataChanged();
                            tabbedPane.setIconState(PROP, ((DtTableModel) tsprop.getTable().getModel()).getState());
                        } else if (((DtTreeNode) path.getLastPathComponent()).getType() == DtTreeNode.TESTOBJECT) {
                            // For a test object toprop replaces tsprop at PROP, and its tab state
                            // merges the properties and attributes tables.
                            tabbedPane.remove(PROP);
                            tabbedPane.insertTab("Properties", null, toprop, null, PROP);
                            Element node_data = DocUtils.getTestobjectByTreePath(doc, path);
                            Testobject to = tb.getTestobject(node_data.getAttributeValue("path1"), node_data
                                    .getAttributeValue("path2"));
                            ((DtTableModel) toprop.getPropTable().getModel()).setContent(to.getProperties());
                            ((DtTableModel) toprop.getPropTable().getModel()).fireTableDataChanged();
                            ((DtTableModel) toprop.getAttribTable().getModel()).setContent(to.getAttributes());
                            ((DtTableModel) toprop.getAttribTable().getModel()).fireTableDataChanged();
                            tabbedPane.setIconState(PROP, decideState(((DtTableModel) toprop.getPropTable().getModel())
                                    .getState(), ((DtTableModel) toprop.getAttribTable().getModel()).getState()));
                            pep.getPrologTable().getDtModel().setContent(to.getPrologs());
                            pep.getPrologTable().fireTableDataChanged();
                            pep.getEpilogTable().getDtModel().setContent(to.getEpilogs());
                            pep.getEpilogTable().fireTableDataChanged();
                            tabbedPane.setIconState(PROLOG, decideState(pep.getPrologTable().getDtModel().getState(),
                                    pep.getEpilogTable().getDtModel().getState()));
                            // The stub tab is filled only for test objects; for steps and test
                            // cases it stays empty and disabled.
                            stubpane.getTable().getDtModel().setContent(to.getStubs());
                            stubpane.getTable().fireTableDataChanged();
                            tabbedPane.setIconState(STUB, stubpane.getTable().getDtModel().getState());
                        } else if (((DtTreeNode) path.getLastPathComponent()).getType() == DtTreeNode.TESTCASE) {
                            // For a test case only the prolog and epilog tab gets data; every
                            // other tab stays empty and disabled after the clear above. Node types
                            // other than these three leave all tabs disabled.
                            String tc = ((DtTreeNode) path.getLastPathComponent()).toString();
                            Element to_elem = DocUtils.getTestobjectByTreePath(doc, path);
                            Testcase tmptc = tb.getTestcase(to_elem.getAttributeValue("path1"), to_elem
                                    .getAttributeValue("path2"), tc);
                            pep.getPrologTable().getDtModel().setContent(tmptc.getPrologs());
                            pep.getPrologTable().fireTableDataChanged();
                            pep.getEpilogTable().getDtModel().setContent(tmptc.getEpilogs());
                            pep.getEpilogTable().fireTableDataChanged();
                            tabbedPane.setIconState(PROLOG, decideState(pep.getPrologTable().getDtModel().getState(),
                                    pep.getEpilogTable().getDtModel().getState()));
                        }
                        // now select tab which has data into
                        if (tabbedPane.hasEnabledIcon()) {
                            boolean done = false;
                            // first check for difference icon
                            for (int i = 0; i < tabbedPane.getComponentCount(); i++) {
                                if (tabbedPane.getIconAt(i) == icDiffTab) {
                                    tabbedPane.setSelectedIndex(i);
                                    done = true;
                                    break;
                                }
                                done = false;
                            }
                            if (!done) {
                                // if not done yet, check for ok-tab
                                for (int i = 0; i < tabbedPane.getComponentCount(); i++) {
                                    // Reads the component's enabled state, which
                                    // TabPane.setEnabledAt keeps in step with the tab's.
                                    if (tabbedPane.getComponentAt(i).isEnabled()) {
                                        tabbedPane.setSelectedIndex(i);
                                        break;
                                    }
                                }
                            }
                        }
                        // The normal cursor is restored only when the handler reaches its end.
                        setNormalCursor();
                    }
                });
            }
        };
    }

    /**
     * Decides which state is used (22 = difference, 23 = ok, 0 = no entry)
     * 
     * @param one
     *            first state
     * @param two
     *            second state
     * @return state
     */
    private int decideState(int one, int two) {
        // Differences win over everything; the result is empty only if both inputs are empty; any
        // other pair counts as ok. Example: (ok, empty) gives ok, (empty, differences) gives
        // differences.
        if ((one == TsElement.STATE_DIFFERENCES) || (two == TsElement.STATE_DIFFERENCES))
            return TsElement.STATE_DIFFERENCES;
        else if ((one == TsElement.STATE_EMPTY) && (two == TsElement.STATE_EMPTY))
            return TsElement.STATE_EMPTY;
        else
            return TsElement.STATE_OK;
    }

    /**
     * Returns the tree
     * 
     * @return the tree
     */
    public DtTree getTree() {
        return tree;
    }

    /**
     * @return the guiBuilder
     */
    public SimpleGUIBuilder getGuiBuilder() {
        return guiBuilder;
    }

    /**
     * @return the viewermenu
     */
    public JPopupMenu getViewerMenu() {
        return viewermenu;
    }

    /**
     * Returns the prolog-/epilog-viewer
     * 
     * @return Returns the prolog-/epilog-viewer
     */
    public PrologEpilogPane getPrologEpilogPane() {
        return pep;
    }

    /**
     * Catches the pressed key
     */
    public void eventDispatched(AWTEvent ev) {
        // Acts only while the main frame is active and only on key presses, and matches the text
        // of KeyEvent.paramString: "keyText=F" with "modifiers=Strg" runs the find-text action,
        // and any text containing "F3" runs searchF3. The Ctrl+F test comes first.
        if (mainFrame.isActive() && ev.getID() == KeyEvent.KEY_PRESSED) {
            if (ev.paramString().contains("keyText=F") && ev.paramString().contains("modifiers=Strg")) {
                guiBuilder.getAction("find-text").actionPerformed(new ActionEvent(this, 0, null));
                ((KeyEvent) ev).consume();
            } else if (ev.paramString().contains("F3")) {
                searchF3();
                ((KeyEvent) ev).consume();
            }
        }
    }

    /**
     * Searches for the last searched text (insert via shortcut)
     */
    public void searchF3() {
        // Does nothing until some text has been searched; the stored case and direction flags are
        // reused, and with no match a message is shown and the search dialog opens.
        if (DiffTool.getLastSearchedText() != null) {
            TreePath tp = TreeUtils.findText(DiffTool.getLastSearchedText(), DiffTool.getCaseSensitive(), DiffTool
                    .getForwardSearch());
            if (tp != null) {
                // Selecting the found path also fires the tree selection handler, so the panes
                // show the found node.
                DiffTool.getMainControl().getTree().setSelectionPath(tp);
                DiffTool.getMainControl().getTree().scrollPathToVisible(tp);
            } else {
                JOptionPane.showMessageDialog(DiffTool.getMainControl().getMainFrame(), "No matches found for '" + DiffTool.getLastSearchedText() + "'", "Diff Viewer", JOptionPane.INFORMATION_MESSAGE);
                searchWithDialog();
            }
        }
    }

    /**
     * Searches for new text (insert via shortcut)
     */
    public void searchWithDialog() {
        // The listener is removed while the dialog is open so that keys typed into it do not start
        // another search, and it is added again at the end.
        setGlobalKeyListener(false);
        boolean done = false;
        // The dialog reopens after every failed search and stops after a match or when it returns
        // null text; a match also enables find-again.
        do {
            FindTextDialog ftd = new FindTextDialog(DiffTool.getMainControl().getMainFrame());
            if (ftd.getText() != null) {
                TreePath tp = TreeUtils.findText(ftd.getText(), ftd.caseSensitive(), ftd.searchForward());
                if (tp != null) {
                    DiffTool.getMainControl().getTree().setSelectionPath(tp);
                    DiffTool.getMainControl().getTree().scrollPathToVisible(tp);
                    done = true;
                    guiBuilder.getAction("find-again").setEnabled(true);
                } else {
                    JOptionPane.showMessageDialog(DiffTool.getMainControl().getMainFrame(), "No matches found for '" + ftd.getText() + "'", "Diff Viewer", JOptionPane.INFORMATION_MESSAGE);
                }
            } else {
                done = true;
            }
        } while (!done);
        setGlobalKeyListener(true);
    }

    /**
     * Sets the global key listener
     * 
     * @param enable
     *            enable or disable
     */
    public void setGlobalKeyListener(boolean enable) {
        // Enabling registers for key events only; disabling removes this listener.
        if (enable)
            Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK);
        else
            Toolkit.getDefaultToolkit().removeAWTEventListener(this);
    }

    /**
     * Tabbed Pane
     */
    public class TabPane extends JTabbedPane {
        /* SerialVersionUID */
        private static final long serialVersionUID = 1;

        /**
         * Sets the enabled state
         * 
         * @param index
         *            index
         * @param bool
         *            state
         */
        public void setEnabledAt(int index, boolean bool) {
            // Also enables or disables the pane itself, because hasEnabledIcon and the tab choice
            // in the selection handler read the component's state rather than the tab's.
            getComponentAt(index).setEnabled(bool);
            super.setEnabledAt(index, bool);
        }

        /**
         * Sets the enabled state for all components
         * 
         * @param bool
         *            state
         */
        public void setEnabledAll(boolean bool) {
            // Sets both states for every tab, the same as setEnabledAt for each index.
            for (int i = 0; i < getComponentCount(); i++) {
                getComponentAt(i).setEnabled(bool);
                super.setEnabledAt(i, bool);
            }
        }

        /**
         * Sets the icon for all tabs
         * 
         * @param icon
         *            icon
         */
        public void setIconAll(Icon icon) {
            // Sets the same icon on every tab, used to reset all tabs to empty.
            for (int i = 0; i < getComponentCount(); i++) {
                setIconAt(i, icon);
            }
        }

        /**
         * Checks if at least one component has enable state
         * 
         * @return state
         */
        public boolean hasEnabledIcon() {
            // True if any pane is enabled; with all tabs disabled the selection handler does not
            // change the chosen tab.
            for (int i = 0; i < getComponentCount(); i++) {
                if (getComponentAt(i).isEnabled())
                    return true;
            }
            return false;
        }

        /**
         * Sets the icon for specified state
         * 
         * @param index
         *            index
         * @param state
         *            state
         */
        public void setIconState(int index, int state) {
            // STATE_OK and STATE_DIFFERENCES enable the tab with their icon; any other value,
            // including STATE_EMPTY, gives the empty icon and disables it.
            if (state == TsElement.STATE_OK) {
                setIconAt(index, icOkTab);
                setEnabledAt(index, true);
            } else if (state == TsElement.STATE_DIFFERENCES) {
                setIconAt(index, icDiffTab);
                setEnabledAt(index, true);
            } else {
                // icon_tab_empty
                setIconAt(index, icEmptyTab);
                setEnabledAt(index, false);
            }
        }
    }
}
