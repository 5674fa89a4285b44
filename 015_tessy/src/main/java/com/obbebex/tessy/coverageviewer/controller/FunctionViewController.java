/*
 * Shows functions and scenarios in an SWT tree, wrapped by a JFace TreeViewer, with three coverage
 * columns: C1, MC/DC and MCC. The constructor loads the icons and builds the listeners, and
 * createTree must run before any method that uses tree or treeViewer. fillTree sorts the children
 * and sets the input. Choosing a node drives the code, test case, MCC and MC/DC views through the
 * selection listener, and oldSelectedID lets an invalid pick fall back to the last accepted one.
 * Coverage icons are drawn per cell on paint events, and dispose releases the images and the tree.
 */
package com.obbebex.tessy.coverageviewer.controller;

import com.obbebex.tessy.coverageviewer.managers.PreferenceManager;
import com.obbebex.tessy.coverageviewer.misc.Helper;
import com.obbebex.tessy.coverageviewer.misc.PluginImages;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;
import com.obbebex.tessy.coverageviewer.tree.CVTreeNode;
import com.obbebex.tessy.coverageviewer.tree.FunctionTreeNode;
import com.obbebex.tessy.coverageviewer.tree.MyTreeContentProvider;
import com.obbebex.tessy.sce.api.Evaluable;
import com.obbebex.tessy.sce.api.Scenario;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class FunctionViewController {
	/**
	 * Every constructor call overwrites this, so getInstance hands out the most recently built
	 * controller.
	 */
	private static FunctionViewController instance = null;
	
	private Tree tree = null;
	private TreeViewer treeViewer;
	
	private Image image_function;
	private Image image_scenario;
	
	private Image image_covered;
	private Image image_notcovered;
	
	private Image image_scenario_passed;
	private Image image_scenario_failed;
	
	private Image image_100percent;
	private Image image_90percent;
	private Image image_80percent;
	private Image image_70percent;
	private Image image_60percent;
	private Image image_50percent;
	private Image image_40percent;
	private Image image_30percent;
	private Image image_20percent;
	private Image image_10percent;
	private Image image_0percent;

	/**
	 * ID of the last scenario or non-stub function the selection listener accepted. A stub or
	 * ID-less pick reselects it, getLastSelectionID exposes it and clear resets it to null.
	 */
	private String oldSelectedID = null;
	private ISelectionChangedListener selectionListener;
	private Listener tooltipListener;
	private Listener labelListener;
	private ControlListener treeControlListener;
	private Listener paintListener;
	
	/**
	 * Read from the preferences once. toggleShowCoverageColums flips it, and the resize listener
	 * uses it to choose the header visibility and the column widths.
	 */
	private boolean bShowCoverage = PreferenceManager.getInstance().getShowCoverageButtonToggled();
	
	
	
	public FunctionViewController() {
		// Construction makes this object the shared instance before anything else happens.
		instance = this;
		
		//load images
				image_notcovered  = PluginImages.getActionImageDescriptorMap ("tree_notcovered.gif").get("obj16").createImage ();
				// Each image created here belongs to this controller and is released in dispose.
				image_covered     = PluginImages.getActionImageDescriptorMap ("tree_covered.gif"   ).get("obj16").createImage ();
				image_100percent  = PluginImages.getActionImageDescriptorMap ("cv_100_green.gif"   ).get("obj16").createImage ();
				image_100percent  = PluginImages.getActionImageDescriptorMap ("cv_100_green.gif"   ).get("obj16").createImage ();
				image_90percent   = PluginImages.getActionImageDescriptorMap ("cv_90_green.gif"   ).get("obj16").createImage ();
				image_80percent   = PluginImages.getActionImageDescriptorMap ("cv_80_green.gif"   ).get("obj16").createImage ();
				image_70percent   = PluginImages.getActionImageDescriptorMap ("cv_70_green.gif"   ).get("obj16").createImage ();
				image_60percent   = PluginImages.getActionImageDescriptorMap ("cv_60_green.gif"   ).get("obj16").createImage ();
				image_50percent   = PluginImages.getActionImageDescriptorMap ("cv_50_green.gif"   ).get("obj16").createImage ();
				image_40percent   = PluginImages.getActionImageDescriptorMap ("cv_40_green.gif"   ).get("obj16").createImage ();
				image_30percent   = PluginImages.getActionImageDescriptorMap ("cv_30_green.gif"   ).get("obj16").createImage ();
				image_20percent   = PluginImages.getActionImageDescriptorMap ("cv_20_green.gif"   ).get("obj16").createImage ();
				image_10percent   = PluginImages.getActionImageDescriptorMap ("cv_10_green.gif"   ).get("obj16").createImage ();
				// The 0 percent icon comes from the red image, unlike the green ones above it.
				image_0percent    = PluginImages.getActionImageDescriptorMap ("cv_100_red.gif"   ).get("obj16").createImage ();
				image_function    = PluginImages.getActionImageDescriptorMap ("functions.gif"     ).get("obj16").createImage ();
				image_scenario    = PluginImages.getActionImageDescriptorMap ("scenario.gif"      ).get("obj16").createImage ();
				image_scenario_failed = PluginImages.getActionImageDescriptorMap("scenario_failed.gif"      ).get("obj16").createImage ();
				image_scenario_passed = PluginImages.getActionImageDescriptorMap("scenario_ok.gif"      ).get("obj16").createImage ();
				
		// The listeners must exist before createTree, which registers them on the tree and viewer.
		createListeners();
	}
	
	private void createListeners() {
		selectionListener = new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Only the first selected element is examined. The cast assumes the viewer always
				// reports a TreeSelection.
				Object sel = ((TreeSelection)event.getSelection()).getFirstElement();

				if (sel instanceof FunctionTreeNode) {

					String functionID = ((FunctionTreeNode)sel).getFunctionID();
					if (functionID != null) {						
						// check if selected element is a scenario
						if (((FunctionTreeNode) sel).isScenario()) {
							// A scenario opens its own view, blanks the code view and disables the
							// test case, MCC and MC/DC table views.
							Helper.openScenarioView(((FunctionTreeNode) sel).getFunctionID());
							CodeViewController.getInstance().setText("");
							CodeViewController.getInstance().setViewTitle("Code");
							CodeViewController.getInstance().setViewTitleToolTip("");
							TestcaseViewController.getInstance().setEnabled(false);
							MCCViewController.getInstance().setEnabled(false);
							MCDCCoverageTableController.getInstance().setEnabled(false);

							oldSelectedID = functionID;

						}
						else if (!((FunctionTreeNode)sel).isStub()) {
							// A real function prepares the views for its ID and re-enables the
							// test case and MCC views. The MC/DC table is not re-enabled here.
							Helper.prepareView(functionID);
							TestcaseViewController.getInstance().setEnabled(true);
							MCCViewController.getInstance().setEnabled(true);

							oldSelectedID = functionID;
						}
						else {			
							//restore selection on last valid item
							if (oldSelectedID != null) {
								// A stub cannot stay selected, so selection moves back to the last
								// accepted item, matched as a function.
								selectItem(oldSelectedID, true);
							}										
						}
					}
					else {
						//restore selection on last valid item
						if (oldSelectedID != null) {
							// With isFunction false, selectItem only matches a scenario whose ID
							// equals oldSelectedID.
							selectItem(oldSelectedID, false); //false because here is no function
						}
					}
					
					//keep the focus on the tree
					Display.getDefault().asyncExec(new Runnable() {					
						@Override
						public void run() {
							if (tree != null && !tree.isDisposed()) {
								tree.setFocus();
							}
						}
					});
					
				}
			}
		};
		
		// Keeps at most one custom tooltip shell, plus its label, across events. Disposal of the
		// tree, any key press or mouse movement closes it.
		tooltipListener = new Listener() {
			Shell tip = null;
			Label label = null;
			public void handleEvent(Event event) {
				switch (event.type) {
				
				case SWT.Dispose:
				case SWT.KeyDown:
				case SWT.MouseMove: {
					if (tip == null) break;
					tip.dispose ();
					tip = null;
					label.dispose ();
					label = null;
					break;
				}
				case SWT.MouseHover: {
					// x is fixed at 50 so the row is found from the pointer's y alone, whichever
					// column the pointer is over.
					TreeItem item = tree.getItem (new Point (50, event.y));
					if (item != null) {
						FunctionTreeNode node = (FunctionTreeNode)item.getData();

						// Any earlier tip is disposed first so hovers never stack shells.
						if (tip != null  && !tip.isDisposed ()) tip.dispose ();
						tip = new Shell (SysWrap.DISPLAY, SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS);
						tip.setBackground (SysWrap.INFO_BACKGROUND);

						FillLayout layout = new FillLayout ();
						layout.marginWidth = 2;
						tip.setLayout (layout);
						label = new Label (tip, SWT.NONE);
						label.setForeground (SysWrap.INFO_FOREGROUND);
						label.setBackground (SysWrap.INFO_BACKGROUND);
						
						if (node != null) {
							if (node.isScenario()) {
								label.setText("Scenario");
							}
							else {
								// C1 reads N/A when the value is -1 or C1 mode is off, while MC/DC
								// and MCC only check for -1. For example, 87.5 formats as
								// "87.50%".
								String sC1Value = node.getC1Coverage() != -1 && SysWrap.getC1Mode() ?  String.format(Locale.ENGLISH, "%3.2f", node.getC1Coverage())+"%" : "N/A";
								
								String sMCDCValue = node.getMCDCCoverage() == -1 ? "N/A" : String.format(Locale.ENGLISH, "%3.2f", node.getMCDCCoverage())+"%";
								
								String sMCCValue = node.getMCCCoverage() == -1 ? "N/A" : String.format(Locale.ENGLISH, "%3.2f", node.getMCCCoverage())+"%";
								
								label.setText("C1:\t" + sC1Value + 
										"\nMC/DC:\t" + sMCDCValue +
										"\nMCC:\t" + sMCCValue);
							}
						}
						
						// Leaving the label closes the tip through labelListener, which acts only
						// on MouseExit.
						label.addListener (SWT.MouseExit, labelListener);
						label.addListener (SWT.MouseDown, labelListener);
						Point size = tip.computeSize (SWT.DEFAULT, SWT.DEFAULT);
						Rectangle rect = item.getBounds (0);
						Rectangle imageRect = item.getImageBounds(0);
						rect.x += imageRect.x;
						rect.y += imageRect.y;
						
						// The tip is placed 10 pixels right of the pointer, in display
						// coordinates.
						Point pt = tree.toDisplay (event.x + 10, event.y);
						tip.setBounds (pt.x, pt.y, size.x, size.y);
						tip.setVisible (true);
					}
					break;
				}
				}
				}
		};
		
		labelListener = new Listener() {
			public void handleEvent (final Event event) {
				Label label = (Label) event.widget;
				Shell shell = label.getShell ();
				switch (event.type) {
					case SWT.MouseExit:
						// Disposing the label's shell closes the whole tooltip.
						shell.dispose ();
						break;
				}
			}
		};
		
		treeControlListener = new ControlListener() {
			
			@Override
			public void controlResized(ControlEvent e) {
				// The tree is sized to fill its parent before the column widths are computed.
				Point sizeCurrent = new Point(tree.getParent().getSize().x, tree.getParent().getSize().y);
				tree.setSize(sizeCurrent); 
				
				// Coverage columns are 48 pixels wide. When coverage is hidden they collapse to 0
				// and the header disappears.
				int columnWidth = 48;
				if (!bShowCoverage) {
					columnWidth = 0;
					tree.setHeaderVisible(false);
				}
				else {
					tree.setHeaderVisible(true);
				}

				int buffer = 20;
				// The name column takes the remaining width. For example, a 400 pixel tree with
				// coverage shown gives 400-144-20 = 236, and 380 when coverage is hidden.
				tree.getColumn(0).setWidth(tree.getBounds().width-(3*columnWidth)-buffer);
				tree.getColumn(1).setWidth(columnWidth);
				tree.getColumn(2).setWidth(columnWidth);
				tree.getColumn(3).setWidth(columnWidth);
				
			}
			
			@Override
			public void controlMoved(ControlEvent e) {}
		};
		
		paintListener =	new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				// Only the coverage columns 1 to 3 are custom painted; the label provider fills
				// column 0.
				if (event.index > 0) {
					TreeItem item = (TreeItem) event.item;
					Image image = null;
					float fValue = -1f;

					GC gc = event.gc;
					FunctionTreeNode userData = (FunctionTreeNode)item.getData();
					
				    if (userData.isScenario()) {
				        //nothing to do here for scenarios
				        return;
				     }
					
					// Function heads, like scenarios, get no coverage cells.
					if (userData.isFunctionHead()) return;
					
					// fValue stays -1 when the column's mode is off, which leads to the "N/A"
					// text.
					switch (event.index) {
					case 1:
						if (SysWrap.getC1Mode()) {
							fValue = userData.getC1Coverage();
						}
						break;
					case 2: 
						if (SysWrap.getC2Mode()) {
							fValue = userData.getMCDCCoverage();
						}
						break;
					case 3: 
						if (SysWrap.getC2Mode()) {
							fValue = userData.getMCCCoverage();
						}
						break;
					case 0:	
						
					default:
						break;
					}
					image = getCoverageImage(fValue);

					if (image != null) {
						// The icon is centred using column 1's width, which all coverage columns
						// share. For example, a 48 pixel column and a 16 pixel icon put it 24-8 =
						// 16 pixels from the cell's left edge.
						gc.drawImage(image, event.x + tree.getColumn(1).getWidth()/2 -(image.getBounds().width/2), event.y+10-(image.getBounds().height/2));
					}
					else {
						gc.drawText("N/A",event.x+15, event.y+2);
					}
				}
			}
		};
	}
	

	
	public Tree createTree(Composite parent) {
		// Must run before fillTree, the selection methods and the queries, all of which use tree
		// or treeViewer.
		tree = new Tree (parent,SWT.BORDER);
		treeViewer = new TreeViewer(tree);
		treeViewer.setContentProvider(new MyTreeContentProvider<FunctionTreeNode>());
		
		treeViewer.setLabelProvider(new FunctionTreeLabelProvider()); 
		treeViewer.addSelectionChangedListener(selectionListener);
		
		// These four event types are exactly the ones the tooltip listener's switch handles.
		tree.addListener(SWT.Dispose, tooltipListener);
		tree.addListener(SWT.KeyDown, tooltipListener);
		tree.addListener(SWT.MouseMove, tooltipListener);
		tree.addListener(SWT.MouseHover, tooltipListener);
		
		TreeColumn column = new TreeColumn(tree, SWT.CENTER);   
		column.setText("Function");
		// The 200 pixel widths are only initial; the resize listener replaces them.
		column.setWidth(200);  
		column = new TreeColumn(tree, SWT.CENTER);   
		column.setText("C1");  	
		column.setWidth(200);
		
		// C1 is made fixed-width only after its width is set, like MC/DC and MCC below.
		column.setResizable(false); 	
		column = new TreeColumn(tree, SWT.CENTER);   
		column.setText("MC/DC");  	
		column.setWidth(200);
		column.setResizable(false); 
		column = new TreeColumn(tree, SWT.CENTER);   
		column.setText("MCC");  	
		column.setWidth(200);
		column.setResizable(false);
		tree.setHeaderVisible(bShowCoverage); 
		tree.setLinesVisible(bShowCoverage);
		
		// PaintItem events draw the coverage icons over cells 1 to 3.
		tree.addListener(SWT.PaintItem, paintListener);
		tree.addControlListener(treeControlListener);
		
		return tree;
	}
	
	public void toggleShowCoverageColums() {
		bShowCoverage = !bShowCoverage;
		tree.setLinesVisible(bShowCoverage);
		// A synthetic Resize event reaches the ControlListener's controlResized, which reapplies
		// the header visibility and column widths for the new flag.
		tree.notifyListeners(SWT.Resize, new Event());
	}
	
	public  void fillTree(FunctionTreeNode root) {
		//sort function nodes
		sortNodes(root);
		// Sorting happens before setInput so the viewer builds its items in the sorted order.
		treeViewer.setInput(root);
		treeViewer.expandAll();
		
		//Stubs shall be greyed
		TreeItem[] nodes =tree.getItem(0).getItems();
		for (int i=0; i< nodes.length;i++) {
			FunctionTreeNode node = (FunctionTreeNode) nodes[i].getData();
			if (node.isStub()) {
				nodes[i].setGrayed(true);
			}
		}
	}
	
	/**
	 * Only children of root's direct children that are function heads or test objects are sorted,
	 * by case-insensitive name. Every child of root is cast to FunctionTreeNode.
	 */
	private void sortNodes(FunctionTreeNode root) {
		//sort function nodes
		for (CVTreeNode n : root.getChildren()) {
			FunctionTreeNode ftn = (FunctionTreeNode) n;
			if (ftn.isFunctionHead() || ftn.isTestobject()) {
				Collections.sort(ftn.getChildren(), new FTNComparator());
			}
		}
	}
		
	/**
	 * Creates a controller lazily; a controller made here has no tree until createTree is called.
	 */
	public static FunctionViewController getInstance() {
		if (instance == null) {
			new FunctionViewController();
		}
		return instance;
	}
	
	/**
	 * Select the tree item with the coresponding functionID
	 * @param functionID
	 */
	private void selectItem(String functionID, boolean isFunction) {
		if (functionID == null) {
			return;
		}
				
		for (TreeItem main: tree.getItems()) {
			FunctionTreeNode mainstn = (FunctionTreeNode)main.getData();
			
			if (functionID.equals(mainstn.getFunctionID()) && isFunction == !mainstn.isScenario()) {
				tree.setSelection(main);
				Event e = new Event();
				// The SWT.Selection notification makes the TreeViewer report the new selection, so
				// the selection listener handles it like a user pick.
				tree.notifyListeners(SWT.Selection, e);
			}
			else {
				for (TreeItem i: main.getItems()) {
					FunctionTreeNode stn = (FunctionTreeNode)i.getData();

					if (stn.getFunctionID().equals(functionID) && isFunction == !stn.isScenario()) {
						tree.setSelection(i);
						tree.notifyListeners(SWT.Selection, new Event());
						return;						
					}

				}
			}
		}

	}

	public void selectScenario(String functionID) {
		this.selectItem(functionID, false);
	}

	public void selectFunction(String functionID) {
		this.selectItem(functionID, true);
	}
	
	/**
	 * Returns the ID of the first selected item, or null when there is no tree or no selection.
	 */
	public String getSelectedFunction() {
		if (tree != null && tree.getSelectionCount() > 0 ){
			TreeItem item = tree.getSelection()[0];
			if (item != null) {
				return ((FunctionTreeNode)item.getData()).getFunctionID();
			}
		}
		return null;
	}
	
	/**
	 * Reads only the first top-level item and its direct children; other top-level items are
	 * ignored.
	 */
	public List<String> getFunctionNames(){
		List<String> names = new ArrayList<String>();

		TreeItem categoryNode = tree.getItem(0);

		if (categoryNode != null) {
			names.add(((FunctionTreeNode)categoryNode.getData()).getName());
			for (TreeItem item: categoryNode.getItems()) {
				names.add(((FunctionTreeNode)item.getData()).getName());
			}
			return names;
		}
		return names;
	}
	
	/**
	 * Covers two levels in tree order and skips scenarios and null IDs.
	 */
	public List<String> getFunctionIDs(){
		List<String> iDs = new ArrayList<String>();

		for (TreeItem node: tree.getItems()) {
			if (node != null) {
				FunctionTreeNode func = (FunctionTreeNode)node.getData();
				if (!func.isScenario()){
					String s = func.getFunctionID();
					if (s!= null) {
						iDs.add(s);
					}
				}
				for (TreeItem item: node.getItems()) {
				   FunctionTreeNode f = (FunctionTreeNode)item.getData();
				   if (!f.isScenario()) {
					   String s = f.getFunctionID();
					   if (s!= null) {
						   iDs.add(s);
					   }
				   }
				}
			}
		}
		return iDs;
	}
	
	public String getSelectedFunctionName() {
		String functionName = null;
		// Callers must ensure something is selected, because index 0 is read unchecked.
		TreeItem item = tree.getSelection()[0];
		if (item != null) {
			functionName = ((FunctionTreeNode)item.getData()).getName();
		}
		return functionName;
	}
	
	/**
	 * Tries these in order: a test object as the first top-level item, then that item's first
	 * child. If the first category is an empty "Scenarios", it takes the first child of a second
	 * "Functions" category. Otherwise it selects the first category itself.
	 */
	public void selectFirst() {
		// select testobject when there are no functions
		TreeItem categoryNode = tree.getItem(0);
		if (categoryNode != null) {
			
			if (categoryNode.getData() instanceof FunctionTreeNode && ((FunctionTreeNode)categoryNode.getData()).isTestobject()) {
				tree.setSelection(categoryNode);
				tree.notifyListeners(SWT.Selection, new Event());
				return;
			}
			
			TreeItem[] subnodes = categoryNode.getItems();
			if (subnodes != null && subnodes.length > 0) {
				tree.setSelection(subnodes[0]);
				tree.notifyListeners(SWT.Selection, new Event());
			}
			else {
				//select second category if scenarios exist and it is not empty
				if (categoryNode.getText().equals("Scenarios") && tree.getItemCount()>1) {
					TreeItem otherCategoryNode = tree.getItem(1);
					if (otherCategoryNode != null) {
						if (otherCategoryNode.getData() instanceof FunctionTreeNode && otherCategoryNode.getText().equals("Functions")) {
							TreeItem[] subnode = otherCategoryNode.getItems();
							if (subnode != null && subnode.length >0) {
								categoryNode = subnode[0];
							}
						}
					}
				}
				tree.setSelection(categoryNode);
				tree.notifyListeners(SWT.Selection, new Event());
			}
		}
	}
		
	public Tree getTree() {
		return tree;
	}
	
	public void activateListener() {
		treeViewer.addSelectionChangedListener(selectionListener);
	}
	
	/**
	 * Detaching lets callers change the selection without triggering the view updates in
	 * selectionListener.
	 */
	public void deactivateListener() {
		treeViewer.removeSelectionChangedListener(selectionListener);
	}
	
	/**
	 * The value is truncated before banding. For example, 99.9 becomes 99 and gets the 90% icon,
	 * 15 gets the 10% icon and 0.5 becomes 0 and gets the red icon. Exactly -1 gives null, and the
	 * caller draws "N/A" for it.
	 */
	private Image getCoverageImage(float fValue) {
		
		int ivalue = (int)fValue;
		if (ivalue == -1) return null;
		
		if (ivalue == 100)
			return image_100percent;
		
		if (ivalue == 0)
			return image_0percent;
		
		if (ivalue < 20)
			return image_10percent;
		
		if (ivalue < 30)
			return image_20percent;
		
		if (ivalue < 40)
			return image_30percent;

		if (ivalue < 50)
			return image_40percent;

		if (ivalue < 60)
			return image_50percent;	
		
		if (ivalue < 70)
			return image_60percent;
		
		if (ivalue < 80)
			return image_70percent;
		
		if (ivalue < 90)
			return image_80percent;
		
		if (ivalue < 100)
			return image_90percent;
		return null;
	}
	
	public String getLastSelectionID() {
		return oldSelectedID;
	}
	
	/**
	 * Orders nodes by name, ignoring case. Any pair that includes a node that isn't a
	 * FunctionTreeNode counts as equal.
	 */
	class FTNComparator implements Comparator<CVTreeNode> {

		@Override
		public int compare(CVTreeNode item1, CVTreeNode item2) {
			if (!(item1 instanceof FunctionTreeNode) || !(item2 instanceof FunctionTreeNode)) return 0;
			
			String function1 = ((FunctionTreeNode) item1).getName();
			String function2 = ((FunctionTreeNode) item2).getName();
			return (function1).compareToIgnoreCase((function2)); 
		}
	}
	
	/**
	 * Supplies an icon and text for column 0 only; the coverage columns are painted by
	 * paintListener. The listener methods are empty, so label changes are never signalled.
	 */
	class FunctionTreeLabelProvider implements ITableLabelProvider, ITableColorProvider {


		@Override
		public void addListener(ILabelProviderListener listener) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0) {
				if (((FunctionTreeNode)element).isScenario()) {
					Scenario sc = ((FunctionTreeNode)element).getScenario();

					// An executed scenario whose result is anything but PASSED gets the failed
					// icon. A missing or unexecuted scenario gets the plain icon.
					if (sc != null && sc.isExecuted()) {
						if (Evaluable.Result.PASSED != sc.getPassed()) {
							return image_scenario_failed;
						}
						else {
							return image_scenario_passed;
						}
					}
					else {
						return image_scenario;
					}
				}
				else {
					if (((FunctionTreeNode)element).isFunctionHead()) {
						return image_function;
					}
					else if (((FunctionTreeNode)element).isCovered())
						return image_covered;
					else
						return image_notcovered;
				}
			}
			else
				return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			String txt = null;
			FunctionTreeNode node = (FunctionTreeNode)element;
			if (columnIndex == 0) {
				txt = node.getName();
			}
			return txt;
		}

		@Override
		public Color getBackground(Object element, int columnIndex) {
			return SysWrap.WHITE;
		}

		@Override
		public Color getForeground(Object element, int columnIndex) {
			// Stubs are drawn in gray text, matching the greyed items set in fillTree.
			if (((FunctionTreeNode)element).isStub()) {
				return SysWrap.GRAY;
			}	
			else {
				return SysWrap.BLACK;
			}
		}
		
	}
	
	
	
	public void clear() {
		// Resetting the ID keeps a later restore from targeting a node that no longer exists.
		oldSelectedID = null;
		if (treeViewer.getContentProvider() != null) {
			treeViewer.setInput(null);
			treeViewer.refresh();
		}
	}
	
	public void dispose() {
		clear();
		// All disposals share one try block, so an exception skips the remaining ones and is only
		// printed.
		try {
			image_covered.dispose();
			image_notcovered.dispose();
			
			image_100percent.dispose();
			image_90percent.dispose();
			image_80percent.dispose();
			image_70percent.dispose();
			image_60percent.dispose();
			image_50percent.dispose();
			image_40percent.dispose();
			image_30percent.dispose();
			image_20percent.dispose();
			image_10percent.dispose();
			image_0percent.dispose();
			
			image_function.dispose();
			image_scenario.dispose();
			image_scenario_passed.dispose();
			image_scenario_failed.dispose();


			tree.dispose();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
