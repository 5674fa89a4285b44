/*
 * Builds and drives a singleton SWT tree of testcases and their teststeps, with a coverage
 * percentage on each row, plus a label showing the total C1 coverage of the current selection.
 * createTree builds the widget and its listeners. createNodes groups TeststepManager's teststeps
 * into testcase nodes, refreshCoverage fills in node coverages from a MasterController, and
 * fillTree hands the root to the viewer. Each selection change is widened so that a testcase and
 * its teststeps are selected together. It is then turned into teststep IDs that update the
 * coverage label and highlight paths in every MasterController's flow chart. calculateC1 keeps a
 * one-entry cache in teststepHash and cachedC1 that all its callers share.
 */
package com.obbebex.tessy.coverageviewer.controller;

import com.obbebex.tessy.coverageviewer.chartlayout.FlowChartPanel;
import com.obbebex.tessy.coverageviewer.managers.BranchManager;
import com.obbebex.tessy.coverageviewer.managers.TeststepManager;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;
import com.obbebex.tessy.coverageviewer.model.BranchInformation;
import com.obbebex.tessy.coverageviewer.model.code.Teststep;
import com.obbebex.tessy.coverageviewer.tree.CVTreeNode;
import com.obbebex.tessy.coverageviewer.tree.MyTreeContentProvider;
import com.obbebex.tessy.coverageviewer.tree.TestcaseTreeNode;
import com.obbebex.tessy.coverageviewer.views.FlowAreaView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class TestcaseViewController {

  /**
   * Single shared controller, created lazily by getInstance.
   */
  private static TestcaseViewController instance = null;

  private Tree      tree;

  /**
   * Root returned by createNodes; its children are testcase nodes and their children are teststep
   * nodes. It is null until createNodes runs and again after clear, which makes refreshCoverage
   * return early.
   */
  private TestcaseTreeNode root;



  private TreeViewer  treeViewer;

  private Label       coverageLabel;

  private boolean     disposed         = false;

  private ISelectionChangedListener changeListener;

  private Menu             popupMenu;

  private String           TESTCASE_COL        = "Testcase / Teststep";

  private String           SCENARIO_COL        = "Scenario";

  private float cachedC1; // last calculated C1 Coverage.

  private int teststepHash = 0; // use to avoid repeated calculation.

  private String lastSelectedFunctionID     = null; // select function name, is used to avoid repeated calculation.

  /**
   * Selection seen by the previous selection event; getNewSelected compares against it by identity
   * to tell which items were just added. clear resets it to null.
   */
  TreeItem[] oldSelection = null;


  /**
   * Gives column 0 the row's name and column 1 its coverage. A teststep node shows its full
   * teststep ID, for example "3.2", while a testcase node, whose teststep ID is null, shows its
   * number and child count, for example "3 (2)".
   */
  class TestcaseTreeLabelProvider implements ITableLabelProvider {

    @Override
    public void addListener(ILabelProviderListener listener) {
      // NOT USED
    }

    @Override
    public void dispose() {
      // NOT USED
    }

    @Override
    public boolean isLabelProperty(Object element, String property) {
      // NOT USED
      return false;
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
      // NOT USED
    }

    @Override
    public Image getColumnImage(Object element, int columnIndex) {
      return null;
    }

    @Override
    public String getColumnText(Object element, int columnIndex) {
      String result = null;
      switch( columnIndex ) {
        case 0 :

          result = ((TestcaseTreeNode)element).getTeststepId();
          if( result == null ) {
            // Testcase node: show its number and the count of its teststeps.
            StringBuilder sb = new StringBuilder();
            sb.append( ( (TestcaseTreeNode) element ).getNumber() );
            sb.append( " (" );
            sb.append( ( (TestcaseTreeNode) element ).getChildren().size() );
            sb.append( ")" );
            result = sb.toString();
          }

        break;
        case 1 :
          // The float coverage goes through cutFractionalPortion, so 66.666664 is shown as "66.67
          // %".
          result = new StringBuilder( cutFractionalPortion( Float.toString( ( (TestcaseTreeNode) element ).getCoverage() ) ) ).append( " %" ).toString();

        break;
      }
      return result;
    }
  }




  private TestcaseViewController() {
    super();

  }



  /**
   * Must run before createNodes and fillTree, since those only touch the viewer and columns when
   * tree exists. The tree allows multiple selection so several teststeps can be chosen at once,
   * and the popup menu stays disabled until fillTree gives the viewer input.
   */
  public Tree createTree(Composite parent) {
    tree = new Tree( parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL );

    treeViewer = new TreeViewer( tree );
    treeViewer.setContentProvider( new MyTreeContentProvider<>() );
    treeViewer.setLabelProvider( new TestcaseTreeLabelProvider() );

    tree.addControlListener( new ControlListener() {

      public void controlMoved( ControlEvent e ) {
      }

      public void controlResized( ControlEvent e ) {
        // Keeps the tree 15 pixels narrower and 30 pixels shorter than its parent and splits its
        // width evenly over both columns; a 400 by 300 parent gives a 385 by 270 tree and columns
        // of 191 pixels each.
        Point parentSize = tree.getParent().getSize();
        // set calculated size
        Point newSize = new Point( parentSize.x - 15, parentSize.y - 30 );
        tree.setSize( newSize );

        tree.getColumn( 0 ).setWidth( ( tree.getBounds().width / 2 ) - 1 );
        tree.getColumn( 1 ).setWidth( ( tree.getBounds().width / 2 ) - 1 );

      }
    } );



    // Runs after every selection change: widens the selection to whole testcases, writes it back
    // to the tree, then updates the coverage label and the flow chart highlighting from the
    // selected teststep IDs.
    changeListener = new ISelectionChangedListener() {

      @Override
      public void selectionChanged(SelectionChangedEvent event) {

        SysWrap.setSelectionMode( false );


        /**
         * A newly selected testcase selects all of its teststeps as well.
         */
              TreeItem selection[] = tree.getSelection();

              // Work set that starts as the widget's selection and is widened or narrowed below
              // before being written back.
              Set<TreeItem> completeSelection = new HashSet<TreeItem>( selection.length );
              for( TreeItem treeItem: selection ) {
                completeSelection.add( treeItem );
              }

              // Only items added since oldSelection count as new. If there are any, each one's
              // child items join the set, so clicking a testcase selects all its teststeps.
              TreeItem[] newSelected = getNewSelected( selection );
              if( newSelected != null ) { //There is a new selected element.
                for( TreeItem item: newSelected ) {
                  TreeItem[] items = item.getItems();
                  for( int j = 0; j < items.length; j++ ) {
                    completeSelection.add( items[j] );
                  }
                }
              } else {


                /*
                 * But we also want to track deselect of an element.
                 * Example: select parent with all children, then deselect child element,
                 * now parent should be removed from selection as well.
                 */
                Object[] expandedItems = treeViewer.getExpandedElements();
                // Only expanded testcases are checked here, so a selected collapsed testcase keeps
                // its selection even if its child items are not in the set.
                Set<Object> expandedSet = new HashSet<Object>( expandedItems.length );
                for( int i = 0; i < expandedItems.length; i++ ) {
                  expandedSet.add( expandedItems[i] );
                }

                /*
                 * Find where user deselects a child element and propagate it upward to parent
                 */
                for( TreeItem treeItem: selection ) {
                  Object data = treeItem.getData();
                  // A testcase stays selected only while every one of its child items is in the
                  // set; one missing child removes it.
                  if( data instanceof TestcaseTreeNode && expandedSet.contains( data ) ) {
                    TreeItem[] items = treeItem.getItems();
                    boolean allSelected = true;
                    for( int j = 0; j < items.length; j++ ) {
                      if( completeSelection.contains( items[j] ) == false ) {
                        allSelected = false;
                        break;
                      }
                    }
                    if( allSelected == false ) {
                      completeSelection.remove( treeItem );
                    }
                  }
                }
              }

              /*
               * Propagate selection of all children upward to parent.
               * It is needed for select complete testcase.
               */
              for( TreeItem rootItem: tree.getItems() ) {
                // tree.getItems() returns only top-level items, so this check holds for each of
                // them. A top-level item with no child items leaves allSelected true and is added.
                if( rootItem.getParentItem() == null ) {
                  boolean allSelected = true;
                  for( TreeItem item: rootItem.getItems() ) {
                    if( completeSelection.contains( item ) == false ) {
                      allSelected = false;
                      break;
                    }
                  }
                  if( allSelected == true ) {
                    completeSelection.add( rootItem );
                  }

                }
              }


              // Avoid being notified of our own selection change
              treeViewer.removeSelectionChangedListener( this );

              // Items are ordered by displayed text, compared without case, before being written
              // back and kept as the new selection.
              TreeItem[] newSelection = completeSelection.toArray( new TreeItem[completeSelection.size()] );

              Arrays.sort( newSelection, new Comparator<TreeItem>() {

                public int compare( TreeItem o1, TreeItem o2 ) {
                  return o1.getText().compareToIgnoreCase( o2.getText() );
                }
              } );

              tree.setSelection( newSelection );

              treeViewer.addSelectionChangedListener( this ); // Restore listener.

              // From here on selection is the widened list, so both the teststep IDs and
              // oldSelection match what the tree now shows.
              selection = newSelection;

        /*
         * Format the selected teststeps to be passed to the path highlighting.
         */
        String[] selectionArray = createSelectionArray( selection );

        // The label is recalculated only when a function is selected; otherwise it keeps its
        // previous text.
        String currentFunctionName = FunctionViewController.getInstance().getSelectedFunction();
        if( currentFunctionName != null ) {
          fillC1Label( MasterController.getInstance( currentFunctionName ) );
        }

        /*
         * Highlight paths and redraw the flow charts.
         */
        Iterator<MasterController> it = MasterController.getInstances().iterator();
        // Every MasterController that has a flow chart gets the same teststep IDs highlighted. Its
        // panel is redrawn only if the view, the panel and the widget still exist.
        while( it.hasNext() ) {
          MasterController next = it.next();
          if( next.getFlowChart() != null ) {
            next.getConnectionManager().highlightPath( selectionArray );
            FlowAreaView faView = next.getFlowAreaView();
            if( faView != null ) {
              FlowChartPanel fcPanel = faView.getFlowChartPanel();
              if( fcPanel != null ) {
                if( fcPanel.isDisposed() == false ) {
                  fcPanel.redraw();
                }
              }
            }
          }
        }

        // Stored so the next event can tell newly added items apart.
        oldSelection = selection;

      }

    };


    /*
     * Treat clicking on an empty area as a "deselect" action.
     */
    tree.addMouseListener( new MouseAdapter() {
      // A left click where no item lies clears the selection and fires the same handling as a user
      // deselect, through deselectAllTeststeps.
      public void mouseDown( MouseEvent e ) {
        if( e.button == 1 ) { // Left button
          Point pt = new Point( e.x, e.y );
          if( pt != null ) {
            if( tree.getItem( pt ) == null ) {
              deselectAllTeststeps();
            }

          }
        }
      }
    } );


    // Create and Add Popup menu for the tree
    popupMenu = createPopupMenu();
    // Menu entries stay disabled until fillTree sets viewer input, so Expand All, Collapse All and
    // Select All are not offered on an empty tree.
    setMenuItemsEnabled(false);
    tree.setMenu( popupMenu );

    // The listener is registered here once; the handler itself removes and re-adds it around its
    // own setSelection call.
    treeViewer.addSelectionChangedListener( changeListener );

    tree.setLinesVisible( true );
    tree.setHeaderVisible( true );

    TreeColumn column1 = new TreeColumn( tree, SWT.CENTER );
    // The column title depends on scenario mode at creation time; createNodes sets it again each
    // time the nodes are rebuilt.
    if( SysWrap.getScenarioMode() ) {
      column1.setText( SCENARIO_COL );
    } else {
      column1.setText( TESTCASE_COL );
    }
    column1.setWidth( 200 );

    TreeColumn column2 = new TreeColumn( tree, SWT.CENTER );
    column2.setText( "Coverage" );
    column2.setWidth( 200 );

    return tree;
  }

    /**
     * Builds three entries that act on the whole tree. The menu is also stored in popupMenu, whose
     * items setMenuItemsEnabled walks.
     */
    private Menu createPopupMenu() {
      popupMenu = new Menu( tree );

      MenuItem itemExpandAll = new MenuItem( popupMenu, SWT.NONE );
      itemExpandAll.setText( "Expand All" );
      itemExpandAll.addListener( SWT.Selection, new Listener() {
          public void handleEvent( Event event ) {
            treeViewer.expandAll();
          }
      });

      MenuItem itemCollapseAll = new MenuItem( popupMenu, SWT.NONE );
      itemCollapseAll.setText( "Collapse All" );
      itemCollapseAll.addListener( SWT.Selection, new Listener() {
          public void handleEvent( Event event ) {
            treeViewer.collapseAll();
          }
      });

      MenuItem itemSelectAll = new MenuItem( popupMenu, SWT.NONE );
      itemSelectAll.setText( "Select All" );
      itemSelectAll.addListener( SWT.Selection, new Listener() {
          public void handleEvent( Event event ) {
            selectAllTeststeps();
          }
      });

      return popupMenu;
    }

    private void setMenuItemsEnabled( boolean enable ) {
      for( MenuItem item: popupMenu.getItems() ) {
        item.setEnabled( enable );
      }
    }


    /**
     * Collects the teststep IDs of the selected items; a selected testcase contributes all of its teststeps.
     *
     * @param selection
     */
    private String[] createSelectionArray( TreeItem[] selection ) {
      // Using a set means a teststep picked both directly and through its selected testcase
      // appears once, and the returned order follows the set's iteration rather than the tree.
      // Null, disposed or data-less items are skipped.
      Set<String> teststepSet = new HashSet<String>();
      TestcaseTreeNode node;
      for( int i = 0; i < selection.length; i++ ) {
        if( selection[i] != null ) {
          if( selection[i].isDisposed() == false ) {
            node = (TestcaseTreeNode)selection[i].getData();
            if( node != null ) {

              // A testcase node has no teststep ID of its own, so its children's IDs are used
              // instead.
              if( node.getTeststepId() == null ) { // It is the root.
                //Add all children to set
                Iterator<CVTreeNode> iterator = node.getChildren().iterator();
                while( iterator.hasNext() ) {
                  TestcaseTreeNode child = (TestcaseTreeNode) iterator.next();
                  teststepSet.add( child.getTeststepId() );
                }
              } else {
                teststepSet.add( node.getTeststepId() );
              }
            }
          }
        }
      }
      String selectionArray[] = new String[teststepSet.size()];
      Iterator<String> iterator = teststepSet.iterator();
      int i = 0;
      while( iterator.hasNext() ) {
        String teststepId = iterator.next();
        selectionArray[i] = teststepId;
        i++;
      }
      return selectionArray;
    }

    /**
     * Does nothing when the tree was never created or is disposed; otherwise it replaces the
     * viewer input and enables the popup menu entries.
     */
    public void fillTree( TestcaseTreeNode root ) {
      if( ( tree != null ) && ( tree.isDisposed() == false ) ) {
        if( treeViewer != null ) {
          treeViewer.setInput( root );
          setMenuItemsEnabled( true );
        }
      }
    }

    /**
     * Create tree with Teststep entries. For every testcase one branch in the tree.
     * Teststeps belonging to that testcase are placed as leaf under this branch.
     *
     * @param activeMCInstance controller used to calculate the coverage, may be null
     * @return the root node
     */
    public TestcaseTreeNode createNodes( MasterController activeMCInstance ) {

      if( tree != null ) {
        if( tree.isDisposed() == false ) {
          TreeColumn column = tree.getColumn( 0 );
          if( column != null ) {
            if( SysWrap.getScenarioMode() ) {
              column.setText( SCENARIO_COL );
            } else {
              column.setText( TESTCASE_COL );
            }
          }
        }
      }

      List<Teststep> teststeps = TeststepManager.getInstance().getTeststeps();

      TeststepManager.getInstance().sortTeststepList( teststeps );

      root = new TestcaseTreeNode();

      Map<String, TestcaseTreeNode> treeitemMap = new HashMap<String, TestcaseTreeNode>();

      TestcaseTreeNode module;
      String[] moduleScenarioTokens;

      Iterator<Teststep> iterator = teststeps.iterator();
      while( iterator.hasNext() ) {
        Teststep teststep = iterator.next();
        String scenario = teststep.getID();
        // Each teststep ID must contain a dot. The part before the first dot names the testcase
        // and the second part names the step, so "3.2" goes under testcase "3" as step "2" while
        // the node keeps "3.2" as its teststep ID. An ID without a dot makes index 1 fail.
        moduleScenarioTokens = scenario.split( "\\." );
         // The map ensures each testcase number yields exactly one testcase node, however many
         // steps share it.
         module = treeitemMap.get( moduleScenarioTokens[0] );
         if( module == null ) {
           module = new TestcaseTreeNode( root, moduleScenarioTokens[0] );
           treeitemMap.put( moduleScenarioTokens[0], module );
         }
         TestcaseTreeNode node = new TestcaseTreeNode( module, moduleScenarioTokens[1] );
         node.setTeststepId( scenario );
      }

      // Testcases are sorted by the numeric value of their number, so "10" comes after "9" rather
      // than after "1"; every number must parse as an int.
      Collections.sort( root.getChildren(), new Comparator<CVTreeNode>() {

        public int compare( CVTreeNode o1, CVTreeNode o2 ) {
           int value1 = Integer.parseInt( ( (TestcaseTreeNode) o1 ).getNumber() );
           int value2 = Integer.parseInt( ( (TestcaseTreeNode) o2 ).getNumber() );
           return value1 - value2;
        }
      } );


      // With no controller the nodes keep their default coverage.
      if( activeMCInstance != null ) {
        refreshCoverage( activeMCInstance );
      }

      fillTree( root );

      if( tree != null ) {
        if( tree.isDisposed() == false ) {
          tree.pack();
        }
      }
      return root;
    }

    /**
     * Fills coverage for every teststep and testcase node from the given controller, then
     * refreshes the viewer while keeping the selection. It returns early if the nodes have not
     * been built, the tree is gone, or the controller's function ID equals the one saved last
     * time. clear resets that saved ID so the next call recalculates.
     */
    public void refreshCoverage( MasterController activeMCInstance ) {
      if( ( root == null ) || ( tree == null ) || ( tree.isDisposed() ) ) {
        return;
      }
      /**
       * If function name is the same, then do not do anything.
       * Coverage has been already calculated for this function.
       */
      if( activeMCInstance.getFunctionID().equals( lastSelectedFunctionID ) ) {
        return;
      } else {
        // For a sub flow the parent's function ID is saved instead of the sub flow's own.
        if( activeMCInstance.isSubFlow() ) {
          lastSelectedFunctionID = activeMCInstance.getParentFunctionID();
        } else {
          lastSelectedFunctionID = activeMCInstance.getFunctionID(); // Save last selected function.
        }

      }

      for( Iterator<CVTreeNode> iterator = root.getChildren().iterator(); iterator.hasNext(); ) {
        TestcaseTreeNode node = (TestcaseTreeNode) iterator.next();
        List<CVTreeNode> childrenTeststeps = node.getChildren();
        String[]  teststepIds = new String[childrenTeststeps.size()];
        int i = 0;
        for( CVTreeNode tmp: childrenTeststeps ) {

          TestcaseTreeNode teststep = (TestcaseTreeNode)tmp;

          // Each teststep gets its own coverage, and its ID is gathered so the testcase node can
          // get the union coverage of all its steps from calculateC1.
          teststep.setCoverage( getTeststepCoverage( teststep.getTeststepId(), activeMCInstance ) );
          teststepIds[i] = teststep.getTeststepId();
          i++;
        }
        node.setCoverage( calculateC1( activeMCInstance, teststepIds ) );
      }

      // The selection is cleared during the refresh and restored afterwards, so the same items
      // stay selected once the labels are updated.
      TreeItem[] selection = tree.getSelection();
      tree.deselectAll();
      treeViewer.refresh();
      tree.setSelection( selection );

    }


    /**
     * Sets coverage for specific testcase(child).
     *
     * @param activeMCInstance
     * @param childrenTeststeps - testcase list
     */
    public void calculateTestcaseCoverage( MasterController activeMCInstance, List<CVTreeNode> childrenTeststeps ) {

      // Only testcase nodes, recognized by a null teststep ID, get a value; teststep nodes in the
      // list are left untouched. Each value is the union coverage of that testcase's children from
      // calculateC1.
      for( CVTreeNode tmp : childrenTeststeps ) {
        if( tmp instanceof TestcaseTreeNode ) {
          TestcaseTreeNode teststep = (TestcaseTreeNode)tmp;
          if( teststep.getTeststepId() == null ) {
            String[] teststepIds = new String[teststep.getChildren().size()];

            int i = 0;
            for( Iterator<CVTreeNode> iterator = teststep.getChildren().iterator(); iterator.hasNext(); ) {
              CVTreeNode next = iterator.next();
              TestcaseTreeNode child = (TestcaseTreeNode) next;
              teststepIds[i] = child.getTeststepId();
              i++;
            }
            // calculate
            float coverage = calculateC1( activeMCInstance, teststepIds );
            // set coverage
            teststep.setCoverage( coverage );
          } // end if
        } // end if
      } // end for
    }


    /**
     * Returns the items in selection that were not in oldSelection, compared by identity. A null
     * selection gives null, and with no previous selection the whole selection is returned. An
     * empty result is reported as null, which the listener treats as a deselect.
     */
    private  TreeItem[] getNewSelected(TreeItem[] selection) {

        if( selection == null ) {
          return null;
        }
        if( oldSelection == null ) {
          return selection;
        }

        List<TreeItem> list = new ArrayList<TreeItem>();

        for( TreeItem el: selection ) {
          boolean found = false;
          for( TreeItem el2: oldSelection ) {
            if( el == el2 ) {
              found = true;
              break;
            }
          }
          if( found == false ) {
            list.add( el );
          }
        }

        if( list.size() == 0 ) {
          return null;
        } else {
          return list.toArray( new TreeItem[list.size()] );
        }
    }


    /**
     * Created on the first call and reused afterwards; the private constructor leaves this as the
     * only place an instance is made.
     */
    static public TestcaseViewController getInstance() {
      if( instance == null ) {
        instance = new TestcaseViewController();
      }
      return instance;
    }



    /**
     * Returns percentage of one teststep. As much branches are covered as many percent.
     * Uses the coverage cached in the MasterController if present, otherwise calculates and caches it.
     *
     * @param teststepId
     * @param activeMCInstance
     * @return total coverage
     */
    public float getTeststepCoverage( String teststepId, MasterController activeMCInstance ) {
      if( activeMCInstance == null  ) {
        return 0.0f;
      }

      // A value of -1 from the controller means nothing is cached yet for this teststep; any other
      // value is returned directly.
      float coverage = 0;
      int coveredBranches = 0;

      Teststep teststep = TeststepManager.getInstance().getTeststep( teststepId );
      coverage = activeMCInstance.getTeststepCoverage( teststep );
      if( coverage != -1 ) {
        return coverage;
      } else {
        coverage = 0;
      }
      BranchManager branchManager = activeMCInstance.getBranchManager();

      // Example: with 4 branches known to the branch manager and a teststep whose raw IDs hold 3
      // entries, one a fall-through and the other two known, coverage is 2 * 100 / 4 = 50.
      int branchCount = getTotalBranches( branchManager );

      if( teststep != null ) {
        int rawIds[] = teststep.getRawIDList();
        for (int i = 0; i < rawIds.length; i++) {
          // ignore fallthrough branches
          if( teststep.isFallThrough( i ) == false ) {
            // Raw IDs are looked up as decimal strings in the branch manager; IDs it does not know
            // are not counted.
            if( branchManager.getBranch( Integer.toString( rawIds[i] ) ) != null ) {
              coveredBranches++;
            }
          }
        }// end for
        if( branchCount > 0 ) {
          coverage = (float) ( coveredBranches * 100 ) / branchCount;
        } else {
          // With no branches at all, a teststep counts as fully covering the function only if it
          // refers to the controller's function ID.
          if( teststep.getFunctionByID( activeMCInstance.getFunctionID() ) != null ) {
            coverage = 100.0f;
          } else {
            coverage = 0;
          }
        }
        // Stored in the controller so the next call for this teststep returns at once. A null
        // teststep gives 0 and is not cached.
        activeMCInstance.addTeststepCoverage( teststep, coverage );
      } else {
        coverage = 0;
      }

      return coverage;
    }

    /**
     * Disposes the label and the tree only on the first call; later calls return at once.
     */
    public void dispose() {
      if( disposed ) {
        return;
      }
      disposed = true;
      if( coverageLabel != null ) {
        coverageLabel.dispose();
      }
      if( tree != null ) {
        tree.dispose();
      }
    }

    /**
     * The label repacks itself whenever it is resized.
     */
    public Label createLabel(Composite parent) {
      coverageLabel = new Label( parent, 128 );
      coverageLabel.addControlListener( new ControlListener() {
        public void controlMoved( ControlEvent e ) {
        }

        public void controlResized( ControlEvent e ) {
          coverageLabel.pack();
        }
      } );
      return coverageLabel;

    }

    /**
     * Sets text for Coverage
     *
     * @param str
     */
    public void setCoverageLabelText( String str ) {
      // Does nothing when the label is missing or disposed. A number string is shown as, for
      // example, "Total Coverage: 45.00%" after trimming to two decimals; null clears the label
      // and returns.
      if( ( coverageLabel != null ) && ( coverageLabel.isDisposed() == false) ) {
        if( ( str == null ) || ( str.equals( "" ) == true ) ) {
          coverageLabel.setText( "" );
          coverageLabel.pack();
        }
        String cutStr = cutFractionalPortion( str );
        if( cutStr == null ) {
          return;
        }

        coverageLabel.setText( "Total Coverage: " + cutStr + "%" );



      coverageLabel.pack();
      }
    }

    /**
     * Returns null for null and "Error!" for text that is not a number. Otherwise it formats with
     * two decimals and an English locale so the separator is a dot; "33.333332" becomes "33.33".
     */
    private String cutFractionalPortion(String str) {

      if( str == null ) {
        return null;
      }
      try {
        float coverage = Float.parseFloat( str );

        return String.format( Locale.ENGLISH, "%3.2f", coverage );
      } catch( NumberFormatException e ) {
        return "Error!";
      }
    }

    /**
     * Counts all branches of the manager, or 0 when there is no manager, which callers treat as
     * the no-branch case.
     */
    private int getTotalBranches( BranchManager branchManager ) {
      if( branchManager != null ) {
        return branchManager.getBranches().size();
      }
      return 0;
    }


    /**
     * Expands everything first so every item exists to be selected. It then fires an SWT.Selection
     * event so the selection listener widens and applies the selection as it would for a click,
     * and finally restores the previously expanded paths.
     */
    public void selectAllTeststeps() {
      TreePath[] expanded = treeViewer.getExpandedTreePaths();
      treeViewer.expandAll();

      tree.selectAll();
      tree.notifyListeners( SWT.Selection, new Event() );


      treeViewer.setExpandedTreePaths(expanded);
    }

    public void deselectAllTeststeps() {
      tree.deselectAll();
      // Firing the event runs the selection listener, so highlighting and the coverage label
      // follow the empty selection.
      tree.notifyListeners(SWT.Selection, new  Event());
    }

    /**
     * The label shows the union coverage of the teststeps currently selected in the tree; nothing
     * happens when the tree is missing or disposed.
     */
    public void fillC1Label( MasterController activeMCInstance ) {
      if( ( tree == null ) || ( tree.isDisposed() == true ) ) {
        return;
      }
      String str = Float.toString( calculateC1( activeMCInstance, createSelectionArray( tree.getSelection() )) );
      setCoverageLabelText(str);
    }


    /**
     * Calculates total coverage for specific teststeps
     * < code >HashSet<String> coveredBranches< /code > - shows all covered branches (combination on banches for selected items)
     * Branch is covered regardless how many times it is covered.
     *
     * @param teststepIds
     * @return total coverage, number of covered branches/number of all branches
     */
    public float calculateC1( MasterController activeMCInstance, String[] teststepIds ) {
      // Same as the three-argument form, without collecting branch IDs.
      return calculateC1( activeMCInstance, teststepIds, null );
    }

    /**
     * Calculates total coverage for specific teststeps, collecting the covered branch IDs in coveredItems.
     * @param activeMCInstance
     * @param teststepIds all teststeps if null
     * @param coveredItems set to collect covered branches, may be null
     * @return total coverage, or -1 on error
     */
    public float calculateC1( MasterController activeMCInstance, String[] teststepIds, HashSet<String> coveredItems ) {
      if( activeMCInstance == null ) {
        return -1;
      }
      try {
        BranchManager branchManager = activeMCInstance.getBranchManager();
        float coverage = 0;

        // A null ID array means every teststep known to TeststepManager is counted.
        if( teststepIds == null ) {
          List<Teststep> teststepsList = TeststepManager.getInstance().getTeststeps();
          teststepIds = new String[teststepsList.size()];
          int i = 0;
          for( Iterator<Teststep> iterator = teststepsList.iterator(); iterator.hasNext(); ) {
            Teststep t = iterator.next();
            teststepIds[i] = t.getID();
            i++;
          }
        }
        //Caching Begin
        int newHash = teststepIds.hashCode();
        // Compares this array's hashCode with the last computed one. On a match the stored
        // cachedC1 is returned before coveredItems is touched, so that set is not filled. This
        // state is shared by every caller of calculateC1.
        if( newHash == teststepHash ) {
          return cachedC1;
        } else {
          teststepHash = newHash;
        }
        //Caching End

        HashSet<String> coveredBranches;
        // A caller-supplied set is added to, not cleared, so its earlier contents count toward the
        // result.
        if( coveredItems == null ) {
          coveredBranches = new HashSet<String>();
        } else {
          coveredBranches = coveredItems;
        }

        TeststepManager teststepManager = TeststepManager.getInstance();
        Teststep tmpTeststep;

        Teststep.BranchReference branchRef = null;
        //go through array
        for( int i = 0; i < teststepIds.length; i++ ) {
          tmpTeststep = teststepManager.getTeststep( teststepIds[i] );
            // Each branch of the manager is looked up in the teststep. It counts as covered when
            // the teststep has it with a hit count above zero and it is not a fall-through. The
            // set keeps one entry per branch ID however many teststeps hit it.
            for( Iterator<BranchInformation> iterator = branchManager.getBranches().iterator(); iterator.hasNext(); ) {
              BranchInformation branch = iterator.next();
              String rawId = branch.getId();
              try {
                branchRef = tmpTeststep.getBranchByID( rawId );
              } catch( Exception e ) {
                e.printStackTrace();
              }
              if( branchRef != null ) {
                if( ( branchRef.isFallThrough() == false ) && ( branchRef.getCount() > 0 ) ) {
                  String branchID = branchRef.getID();
                  coveredBranches.add( branchID );
                }
              }
            } // end for
        } // end for

        //calculate
        int totalBranches = getTotalBranches( branchManager );
        if( totalBranches > 0 ) {
          // Example: with 5 branches in total, one teststep covering b1 and b2 and another
          // covering b2 and b3, the set holds 3 IDs and the result is 60.0.
          coverage = ( coveredBranches.size() * 100.0f )  / totalBranches;
          this.cachedC1 = coverage;
          return coverage;
        } else {
          // Without branches, the result is 100 if any listed teststep refers to the controller's
          // function, otherwise 0.
          boolean found = false;
          for( int i = 0; i < teststepIds.length; i++ ) {
            tmpTeststep = teststepManager.getTeststep( teststepIds[i] );
            if( tmpTeststep.getFunctionByID( activeMCInstance.getFunctionID() ) != null ) {
              found = true;
              break;
            }
          }
          if( found == true ) {
            this.cachedC1 = 100.0f;
            return 100.0f;
          } else {
            this.cachedC1 = 100.0f;
            return 0;
          }
        }
      } catch ( Exception e ) {
        // Any exception yields -1 and resets cachedC1 to 0.
        e.printStackTrace();
        this.cachedC1 = 0.0f;
        return -1;
      }
    }



  public Tree getTree() {
    return tree;
    }

  /**
   * Empties the tree and forgets the root, the last function and the previous selection, so the
   * next refreshCoverage recalculates; it then clears the label.
   */
  public void clear() {
    if( ( tree != null ) && ( tree.isDisposed() == false ) ) {
      tree.removeAll();
    }
    lastSelectedFunctionID = null;
    root = null;
    oldSelection = null;
    setCoverageLabelText( null );
  }

  /**
   * Disabling also hides the tree and the label; enabling shows them again.
   */
  public void setEnabled( boolean enabled ) {
    if( ( tree != null ) && ( tree.isDisposed() == false ) ) {
      tree.setEnabled( enabled );
      tree.setVisible( enabled );
    }
    if( ( coverageLabel != null ) && ( coverageLabel.isDisposed() == false ) ) {
      coverageLabel.setVisible( enabled );
    }
  }

}
