/*
 * Shows the environment model as a Swing tree and lets the user act on it with shortcuts, a
 * right-click menu, drag and drop, and renaming in place. The constructor sets a custom UI,
 * renderer, name editor and an EnvironmentTreeModel, opens the first two top-level sections, and
 * binds keys to actions fetched from ActionManager. A right-press selects the closest row and
 * either expands that node's whole subtree or opens a popup built from the same actions; while the
 * popup is open, hasFocus reports true. Drags start and end inside this component: a custom
 * recognizer starts the drag, a DNDControler follows which node under the pointer accepts the
 * dragged node, and drop passes that pair to handleDrop, which calls the model. Renames go through
 * MyCellEditor, which asks the model to check the name before the text field's own listeners may
 * commit it.
 */
package com.obbebex.ee.gui;

import com.obbebex.ee.action.ActionManager;
import com.obbebex.ee.environment.CompilerDecl;
import com.obbebex.ee.environment.DeclObject;
import com.obbebex.ee.environment.Environment;
import com.obbebex.ee.environment.EnvironmentDecl;
import com.obbebex.ee.environment.EnvironmentObject;
import com.obbebex.ee.environment.Target;
import com.obbebex.ee.environment.TargetDecl;
import com.obbebex.ee.model.DefaultTreeFilter;
import com.obbebex.ee.model.EnvironmentTreeModel;
import com.obbebex.ee.model.TreeFilter;
import com.obbebex.ee.property.PropertyObject;
import com.obbebex.ee.tree.EECompiler;
import com.obbebex.ee.tree.EECompilerDecl;
import com.obbebex.ee.tree.EEEnvironment;
import com.obbebex.ee.tree.EEEnvironmentDecl;
import com.obbebex.ee.tree.EEFileSection;
import com.obbebex.ee.tree.EESectionNode;
import com.obbebex.ee.tree.EETarget;
import com.obbebex.ee.tree.EETargetDecl;
import com.obbebex.ee.tree.EETreeCellRenderer;
import com.obbebex.ee.tree.EETreeNode;
import com.obbebex.ee.util.Trace;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.MouseDragGestureRecognizer;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Acts as its own drag source listener, drop target listener and focus listener, so one instance
 * both starts and receives each drag; fDNDControler is the state the two sides share.
 */
public class EETree extends JTree
    implements Autoscroll, DragGestureListener, DragSourceListener, DropTargetListener, FocusListener
{
    static final long serialVersionUID = 1L;
    /**
     * Set by the popup menu's addNotify and cleared by its removeNotify, so hasFocus reports true
     * while the tree's own popup holds the real focus.
     */
    private boolean fIsPopupShowing;
    /**
     * Non-null only from dragGestureRecognized until drop or dragDropEnd clears it; every
     * drag-source callback does nothing while it is null.
     */
    private DNDControler fDNDControler;
    /**
     * Width in pixels, 12 here, of the band inside the visible top and bottom edges where
     * autoscroll moves one row; getAutoscrollInsets adds it to both insets.
     */
    private int fMargin;

    EETree()
    {
        fIsPopupShowing = false;
        fDNDControler = null;
        fMargin = 12;

        // Must be an EETreeUI, because processMouseEvent casts getUI() to that type to test clicks
        // on expand controls.
        setUI(new EETreeUI());

        setRootVisible(false);
        setShowsRootHandles(false);
        setScrollsOnExpand(false);
        setEditable(true);
        // A row height of 0 makes JTree ask the renderer for each row's height instead of using a
        // fixed value.
        setRowHeight(0);
        setCellRenderer(new EETreeCellRenderer());
        // The editor is given the same renderer instance that was set just above, so an edited row
        // is laid out with the same icons as when it is shown.
        setCellEditor(new MyCellEditor(this, (EETreeCellRenderer) getCellRenderer()));
        // With single selection, getSelectedNode and the node actions always work on at most one
        // node.
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setModel(new EnvironmentTreeModel());
        setLargeModel(true);

        addFocusListener(this);
        // Needs the model set first, and its root must have at least two children, because
        // expandSections reads children 0 and 1.
        expandSections();

        DragSource dragSource = DragSource.getDefaultDragSource();
        // Passing this tree as both component and listener makes the recognizer register its mouse
        // listeners on the tree, so the instance does not have to be stored.
        new MyDragGestureRecognizer(dragSource, this, DnDConstants.ACTION_COPY_OR_MOVE, this);
        // Makes the tree its own drop target; with the recognizer above, drags are both started
        // and received here.
        new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
        
        registerActions();
    }
    
    // ----- actions -----------------------------------------------------------
    private void registerActions() 
    {
        // Each binding puts an action in the action map under a key, then maps a keystroke in the
        // default WHEN_FOCUSED input map to that key, so these shortcuts work only while the tree
        // has focus.
        getActionMap().put("refreshApplicaton", ActionManager.getAction("APPLICATION.REFRESH"));
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refreshApplicaton");

        getActionMap().put("forceRefreshApplicaton", ActionManager.getAction("APPLICATION.REFRESH"));
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F5,InputEvent.CTRL_MASK), "forceRefreshApplicaton");
        
        getActionMap().put("enableNode", ActionManager.getAction("NODE.ENABLE"));
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_MASK), "enableNode");

        getActionMap().put("expandAll", ActionManager.getAction("NODE.EXPAND_ALL"));
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK), "expandAll");

        getActionMap().put("deleteNode", ActionManager.getAction("NODE.DELETE"));
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "deleteNode");
        
        getActionMap().put("insertNode", ActionManager.getAction("NODE.NEW"));
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), "insertNode");

        // The dump and list actions are built here instead of taken from ActionManager, and the
        // dump actions act on the single selected node; with nothing selected they do nothing.
        KeyStroke keyDumpObject = KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK);
        Action dumpObject = new AbstractAction("DumpObject") 
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                EETreeNode node = getSelectedNode();
                if (node != null)
                {
                    // Ctrl+D passes false here, while Alt+D, bound to the action named
                    // RevalidateAndDumpObject, passes true.
                    node.getPropertyObject().dumpObject(false);
                }
            }
        };

        getActionMap().put("dumpObject",dumpObject);
        getInputMap().put(keyDumpObject, "dumpObject");

        KeyStroke keyReDumpObject = KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.ALT_MASK);
        Action reDumpObject = new AbstractAction("RevalidateAndDumpObject") 
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                EETreeNode node = getSelectedNode();
                if (node != null)
                {
                    node.getPropertyObject().dumpObject(true);
                }
            }
        };

        getActionMap().put("revalidateAndDumpObject",reDumpObject);
        getInputMap().put(keyReDumpObject, "revalidateAndDumpObject");

        KeyStroke keyListTree = KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_MASK);
        Action listTree = new AbstractAction("ListTree") 
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                ((EnvironmentTreeModel)EETree.this.getModel()).ListTree();
            }
        };

        getActionMap().put("listTree",listTree);
        getInputMap().put(keyListTree, "listTree");
    }
    
    // -------- model ----------
    public void setFilter(TreeFilter filter)
    {
        // Detaching and reattaching the model makes JTree drop its cached rows and expansion state
        // and rebuild from the filtered model; expandSections then reopens the two default
        // sections, and row 0 is selected.
        EnvironmentTreeModel model = (EnvironmentTreeModel) getModel();
        setModel(null);
        model.setFilter(filter);
        setModel(model);
        expandSections();
        setSelectionRow(0);
    }
    
    public void enableConfigurationFile()
    {
        enableConfigurationFile(true);
    }
    
    public void disableConfigurationFile()
    {
        enableConfigurationFile(false);
    }
    
    /**
     * Switches the file section on or off in the shared DefaultTreeFilter instance. It then
     * reopens the first two sections and selects row 0, so a row stays selected after the change.
     */
    private void enableConfigurationFile(boolean enable)
    {
        if (enable)
        {
            DefaultTreeFilter.getSharedInstance().enableFileSection();
        }
        else
        {
            DefaultTreeFilter.getSharedInstance().disableFileSection();
        }
        expandSections();
        setSelectionRow(0);
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        // Runs when the tree joins a displayable hierarchy and sets the font to one point larger
        // than the current one; focus and the first-row selection are set here because they need a
        // realized component.
        setFont(getFont().deriveFont(getFont().getSize2D() + 1.0F));
        requestFocus();
        setSelectionRow(0);
    }

    public void expandAll()
    {
        // Expands every node from the root down, without the scrolling that expandAll(TreeNode)
        // adds.
        expandAllImpl((TreeNode) getModel().getRoot());
    }

    public void expandAll(TreeNode node)
    {
        DefaultMutableTreeNode mutableNode = (DefaultMutableTreeNode) node;
        // Both paths are taken before expanding. Scrolling first to the last leaf and then back to
        // the node shows as much of the new subtree as fits while keeping the node in view; for a
        // leaf, getLastLeaf returns the node itself, so both paths are the same.
        DefaultMutableTreeNode leaf = mutableNode.getLastLeaf();
        TreePath firstPath = new TreePath(mutableNode.getPath());
        TreePath lastPath = new TreePath(leaf.getPath());
        expandAllImpl(node);
        scrollPathToVisible(lastPath);
        scrollPathToVisible(firstPath);
    }

    public void collapseAll(TreeNode node)
    {
        DefaultMutableTreeNode mutableNode = (DefaultMutableTreeNode) node;
        // depthFirstEnumeration visits children before their parent and ends with the node itself,
        // so each path is marked collapsed after all paths below it, and the node's own path comes
        // last. The loop's update clause runs after each body, so child always holds the element
        // just fetched.
        collapsePath(new TreePath(mutableNode.getPath()));
        DefaultMutableTreeNode child;
        for (Enumeration e = mutableNode.depthFirstEnumeration(); e
                .hasMoreElements(); setExpandedState(new TreePath(child
                .getPath()), false))
        {
            child = (DefaultMutableTreeNode) e.nextElement();
        }
    }

    private void expandAllImpl(TreeNode node)
    {
        // Calls JTree's expandPath directly, expanding parents before children; JTree ignores
        // expandPath for a leaf, so leaves cost nothing here.
        super.expandPath(new TreePath(((DefaultMutableTreeNode) node).getPath()));
        List children = Collections.list(node.children());
        for (Iterator iterator = children.iterator(); iterator.hasNext();)
        {
            TreeNode child = (TreeNode) iterator.next();
            expandAllImpl(child);
        }
    }

    @Override
    public void scrollPathToVisible(TreePath path)
    {
        // Follows the same steps as JTree's version, but rect.x is set to 0, so the scroll always
        // brings the left edge of the tree into view instead of shifting sideways to an indented
        // row.
        if (path != null)
        {
            makeVisible(path);
            Rectangle rect = getPathBounds(path);
            if (rect != null)
            {
                rect.x = 0;
                scrollRectToVisible(rect);
                // accessibleContext stays null until accessibility support is first requested, so
                // the change event is fired only when something may be listening.
                if (accessibleContext != null)
                {
                    ((AccessibleJTree) accessibleContext)
                            .fireVisibleDataPropertyChange();
                }
            }
        }
    }

    // ------ selection --------------------
    private void expandSections()
    {
        // Requires the root to have at least two children; only these two sections are expanded.
        TreeNode root = (TreeNode) getModel().getRoot();
        TreeNode[] treePath = new TreeNode[2];
        // expand the first two sections below the root
        treePath[0] = root;
        treePath[1] = root.getChildAt(0);
        // The two-element path of root and child is enough because each section is a direct child
        // of the root.
        expandPath(new TreePath(treePath));
        treePath[0] = root;
        treePath[1] = root.getChildAt(1);
        expandPath(new TreePath(treePath));
    }


    /**
     * A null node leaves the current selection unchanged.
     */
    public void selectNode(DefaultMutableTreeNode node)
    {
        if (null != node)
            setSelectionPath(new TreePath(node.getPath()));
    }

    /**
     * Returns null when nothing is selected, or when the selected row is not an EETreeNode.
     */
    public EETreeNode getSelectedNode()
    {
        if (getSelectionCount() == 1)
        {
            Object selection = getSelectionPath().getLastPathComponent();
            if ((selection instanceof EETreeNode))
                return (EETreeNode)selection;
        }
        return null;
    }

    /**
     * getPathForLocation matches only a point inside a row's bounds, so a point beside or below
     * the rows gives null, unlike the closest-row lookup used on right-press.
     */
    public EETreeNode getNode(Point pt)
    {
        TreePath path = getPathForLocation(pt.x, pt.y);
        if (path == null)
            return null;

        Object last = path.getLastPathComponent();
        if ((last instanceof EETreeNode))
            return (EETreeNode) last;
        else
            return null;
    }
        
    /**
     * Classifies the selected node's property object, mapping a declaration and a live object of
     * the same kind to one label: a CompilerDecl and a Compiler both give "Compiler". Any other
     * object, or no single selection, gives null, and createPopup then leaves out the enable item.
     */
    public String getSelectedNodeType()
    {
       EETreeNode node = getSelectedNode(); 
       if (node != null)
       {
           PropertyObject object = node.getPropertyObject();
           if (object instanceof DeclObject)
           {
               DeclObject dobject = (DeclObject)object;
               if (dobject instanceof CompilerDecl)
               {
                   return "Compiler";
               }
               else if (dobject instanceof TargetDecl)
               {
                   return "Target";
               }
               else if (dobject instanceof EnvironmentDecl)
               {
                   return "Environment";
               }
           }
           else if (object instanceof EnvironmentObject)
           {
               EnvironmentObject eobject = (EnvironmentObject)object;
               if (eobject instanceof com.obbebex.ee.environment.Compiler)
               {
                   return "Compiler";
               }
               else if (eobject instanceof Target)
               {
                   return "Target";
               }
               else if (eobject instanceof Environment)
               {
                   return "Environment";
               }
           }
       }
       return null;
    }

    @Override
    public boolean hasFocus()
    {
        // While the tree's own popup is open, anything that asks hasFocus, such as painting, sees
        // the tree as focused.
        return fIsPopupShowing || super.hasFocus();
    }

    @Override
    public void processMouseEvent(MouseEvent event)
    {
        int id = event.getID();
        // A right-press is handled entirely here and never reaches JTree's own handling; every
        // other mouse event is passed to super unchanged.
        if (id == MouseEvent.MOUSE_PRESSED && SwingUtilities.isRightMouseButton(event))
        {
            int x = event.getX();
            int y = event.getY();
            // Takes the closest row, so a right-press in empty space below the last row selects
            // that last row.
            TreePath path = getClosestPathForLocation(x, y);
            EETreeUI ui = (EETreeUI) getUI();
            if (path != null)
            {
                setSelectionPath(path);
                // On a collapsed node whose expand control was hit, the whole subtree opens and
                // the event is consumed, which keeps the popup from showing below.
                if (!isExpanded(path) && ui.isExpandControlClicked(path, x, x))
                {
                    expandAll((TreeNode) path.getLastPathComponent());
                    // process the event no further
                    event.consume();
                }
            }

            // Otherwise the popup opens for the node just selected; showPopup shows nothing when
            // no EETreeNode is selected.
            if (!event.isConsumed() && !ui.isExpandControlClicked(path, x, x))
            {
                showPopup(getSelectedNode(), x, y);
            }
        }
        else if (id == MouseEvent.MOUSE_PRESSED)
        {
            super.processMouseEvent(event);
        }
        else
        {
            super.processMouseEvent(event);
        }
    }

    public TreePath getTreePath(TreeNode node)
    {
        EnvironmentTreeModel emodel = (EnvironmentTreeModel) getModel();
        // The model supplies the chain of nodes from the root down to the given node.
        TreeNode[] path = emodel.getPathToRoot(node);
        return new TreePath(path);
    }

    public boolean isExpanded(TreeNode node)
    {
        return isExpanded(getTreePath(node));
    }

    public boolean isCollapsed(TreeNode node)
    {
        return !isExpanded(node);
    }

    private void showPopup(EETreeNode node, int x, int y)
    {
        // Focus is requested before showing, so the tree is the focus owner when the popup opens.
        requestFocus();
        if (node != null)
        {
            JPopupMenu popup = createPopup();
            popup.show(this, x, y);
        }
    }
    // ---------- popup ------------------------------
    public JPopupMenu createPopup()
    {
        Action actionNew;
        Action actionDelete;
        Action actionEdit;
        Action actionFactorySettings;
        Action actionExpand;
        Action actionCollapse;
        Action actionExpandAll;

        // Builds a new menu on each call from ActionManager actions, after configureActions has
        // run for the current state.
        EETreeNode node = getSelectedNode();
        String nodeType = getSelectedNodeType();
         
        ActionManager.configureActions();
        // The anonymous subclass follows its own lifetime: Swing calls addNotify when the popup
        // enters the component hierarchy and removeNotify when it leaves, which sets and clears
        // fIsPopupShowing.
        JPopupMenu menu = new JPopupMenu() 
        {
            @Override
            public void addNotify() 
            {
                super.addNotify();
                fIsPopupShowing = true;
            }
            @Override
            public void removeNotify() 
            {
                super.removeNotify();
                fIsPopupShowing = false;
            }
        };
        actionNew = ActionManager.getAction("NODE.NEW");
        menu.add(actionNew);
        actionDelete = ActionManager.getAction("NODE.DELETE");
        menu.add(actionDelete);
        actionEdit = ActionManager.getAction("NODE.EDIT");
        menu.add(actionEdit);
        menu.addSeparator();
        if (node instanceof EEFileSection)
        {
        }
        actionFactorySettings = ActionManager.getAction("NODE.FACTORY_SETTINGS");
        menu.add(actionFactorySettings);
        menu.addSeparator();
        // nodeType is non-null only when a node is selected, so node is not null here. The check
        // box shows the node's enabled state and a label taken from the type, for example "Enable
        // Target".
        if (nodeType != null)
        {
            JCheckBoxMenuItem enable = new JCheckBoxMenuItem(ActionManager.getAction("NODE.ENABLE"));
            enable.setSelected(node.getEnabled());
            enable.setText("Enable " + getSelectedNodeType());
            menu.add(enable);
            menu.addSeparator();
        }
        actionExpand = ActionManager.getAction("NODE.EXPAND");
        menu.add(actionExpand);
        actionCollapse = ActionManager.getAction("NODE.COLLAPSE");
        menu.add(actionCollapse);
        actionExpandAll = ActionManager.getAction("NODE.EXPAND_ALL");
        menu.add(actionExpandAll);
        return menu;
    }
    
    // ----- focus  -----------------------------------------------------------------------
    public void focusGained(FocusEvent event)
    {
        // Both focus changes only repaint, so rows drawn differently with and without focus are
        // updated.
        focusChanged();      
    }

    public void focusLost(FocusEvent event)
    {
        focusChanged();
    }

    private void focusChanged()
    {
        repaint();
    }
    
    // ---- DnD ---------------------------------
    private class MyDragGestureRecognizer extends MouseDragGestureRecognizer
    {
        /**
         * Point of the last press; null blocks any drag until the next press, and it is cleared
         * once a drag fires, so one press starts at most one drag.
         */
        private Point fStartPoint;
        /**
         * Node that was selected when the press arrived; a drag fires only once the pointer is
         * over a different node.
         */
        private TreeNode fNode;

        MyDragGestureRecognizer(DragSource ds, Component c, int act, DragGestureListener dgl)
        {
            super(ds, c, act, dgl);
        }

        @Override
        public void mouseDragged(MouseEvent event)
        {
            if (fStartPoint == null)
                return;

            appendEvent(event);
            Point pt = event.getPoint();
            int dx = Math.abs(fStartPoint.x - pt.x);
            int dy = Math.abs(fStartPoint.y - pt.y);

            EETreeNode node = getNode(pt);
            // A drag starts when the pointer has moved at least 10 pixels on either axis and the
            // node under it differs from fNode. For example, a press at (40,20) and a move to
            // (40,32) give dy 12, so a drag fires if the row at y 32 is another node. Empty space
            // gives null, which also differs from a non-null fNode.
            if ((dx >= 10 || dy >= 10) && node != fNode)
            {
                // Always reports a copy from the press point, so dragGestureRecognized looks up
                // the source at the press position, not at the current pointer.
                this.fireDragGestureRecognized(DnDConstants.ACTION_COPY, this.fStartPoint);
                this.fStartPoint = null;
            }
        }

        @Override
        public void mousePressed(MouseEvent event)
        {
            // Clears events from any earlier gesture and records this press as the first event of
            // the new one.
            super.resetRecognizer();
            super.appendEvent(event);
            fStartPoint = event.getPoint();
            fNode = EETree.this.getSelectedNode();
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            fStartPoint = null;
            fNode = null;
        }
    }
    
    /**
     * State for one drag: the source node, the last node checked under the pointer, and the node
     * that accepted the source, if any.
     */
    private class DNDControler
    {
        Component fComponent;
        EETreeNode fDragSource;
        /**
         * Set only when the node under the pointer accepted fDragSource; drop uses it, and null
         * makes a drop do nothing.
         */
        EETreeNode fDropTarget;
        /**
         * Last node checked, so accept is called once each time the pointer enters a node instead
         * of on every dragOver event.
         */
        EETreeNode fLastTarget;
        
        DNDControler(Component component, EETreeNode source)
        {
            this.fComponent = component;
            this.fDragSource = source;
            this.fDropTarget = null;
            this.fLastTarget = null;
            Trace.println(1, "startDrag: <"+ fDragSource.toString() + ">");  
        }
        
        void dragMove(DragSourceDragEvent event)
        {
            DragSourceContext context = event.getDragSourceContext();
            Point point = event.getLocation();
            // Drag events give screen coordinates; the point is converted in place to this
            // component's space before the hit test.
            SwingUtilities.convertPointFromScreen(point, this.fComponent);
            EETreeNode target;
            if ((target = getNode(point)) != null)
            {
                if (target != fLastTarget)
                {
                    Trace.print(1, "dragMove: <" + target.toString() + ">");
                    fLastTarget = target;
                    if (target.accept(this.fDragSource))
                    {
                        Trace.println(1, " accepted");
                        this.fDropTarget = target;
                        context.setCursor(DragSource.DefaultCopyDrop);
                    }
                    else
                    {
                        Trace.println(1, " rejected");
                        this.fDropTarget = null;
                        context.setCursor(DragSource.DefaultCopyNoDrop);
                    }
                }
            }
            else
            {
                // Over empty space both targets are cleared, so moving back onto the same node
                // calls accept again.
                Trace.println(1, "dragMove: <null@" + event.getLocation().toString() + ">");
                this.fDropTarget = null;
                this.fLastTarget = null;
                context.setCursor(DragSource.DefaultCopyNoDrop);
            }
            
            
        }
        
        void dragExit(DragSourceEvent event)
        {
            // After the pointer leaves, the next dragMove checks the node under it from scratch.
            Trace.println(1, "dragExit");
            this.fDropTarget = null;
            this.fLastTarget = null;
        }
    }

    @Override
    public void autoscroll(Point point)
    {
        // Shows one more row above when the pointer is within fMargin of the top of the visible
        // area, and one more below otherwise. Inside a viewport scrolled down by 200, bounds.y is
        // -200, so point.y + bounds.y is the distance from the visible top: a point at y 205 gives
        // 5, which is at most 12, so the row above is shown.
        int row = getClosestRowForLocation(point.x, point.y);
        Rectangle bounds = getBounds();
        int delta = bounds.y;
        if (row < 0)
        {
            return;
        }
        else if (point.y + delta <= fMargin)
        {
            // Stops at the first and last rows, so scrollRowToVisible is only given an index from
            // 0 to getRowCount() - 1.
            if (row <= 0)
                return;

            row--;
        }
        else
        {
            if (row >= getRowCount() - 1)
                return;

            row++;
        }
        scrollRowToVisible(row);
    }

    @Override
    public Insets getAutoscrollInsets()
    {
        // Places the autoscroll bands fMargin pixels inside the parent's visible bounds instead of
        // at the tree's full edges. With the parent at y 0 and height 300, and the tree at y -200
        // and height 1000, top is 0 + 200 + 12 = 212 and bottom is 1000 - 300 - 0 - 200 + 12 =
        // 512, so the bands are tree y 200 to 212 and 488 to 500.
        Rectangle bounds = getBounds();
        Rectangle parentBounds = getParent().getBounds();
        int top = (parentBounds.y - bounds.y) + fMargin;
        int left = 0;
        int bottom = (bounds.height - parentBounds.height - parentBounds.y + bounds.y) + fMargin;
        return new Insets(top, left, bottom, 0);
    }

    // -------- DnDListener ------------
    @Override
    public void dragGestureRecognized(DragGestureEvent event)
    {
        // getDragOrigin is the press point the recognizer stored, so the source is the pressed
        // node. Only the node's text goes into the transferable; the node itself is kept in
        // fDNDControler.
        EETreeNode source = getNode(event.getDragOrigin());
        if (source != null)
        {
            this.fDNDControler = new DNDControler(this,source);
            event.startDrag(DragSource.DefaultCopyDrop, new StringSelection(source.toString()), this);
        }
    }

    @Override
    public void dragDropEnd(DragSourceDropEvent event)
    {
        // dragDropEnd ends every drag, including a cancel or a drop outside the tree, so the drag
        // state is always cleared here.
        this.fDNDControler = null;
    }

    @Override
    public void dragEnter(DragSourceDragEvent event)
    {
        // Entering and moving both check the node under the pointer again.
        if (this.fDNDControler != null)
        {
            this.fDNDControler.dragMove(event);
        }
    }

    @Override
    public void dragExit(DragSourceEvent event)
    {
        if (this.fDNDControler != null)
        {
            this.fDNDControler.dragExit(event);
        }
    }


    @Override
    public void dragOver(DragSourceDragEvent event)
    {
        if (this.fDNDControler != null)
        {
            this.fDNDControler.dragMove(event);
        }
    }

    @Override
    public void dropActionChanged(DragSourceDragEvent event)
    {
        Trace.println(1, "DRAG dropActionChanged: " + event.toString());
    }

    @Override
    public void drop(DropTargetDropEvent event)
    {
        // fDNDControler is null unless this tree started the drag. The target used is the one
        // dragMove last accepted, not one looked up at the drop point.
        if (this.fDNDControler != null)
        {
            if (this.fDNDControler.fDropTarget != null)
            {
                handleDrop(this.fDNDControler.fDropTarget,this.fDNDControler.fDragSource); 
            }
            this.fDNDControler = null;
        }
    }

    /**
     * The drag-source cursor set in dragMove gives the drop feedback, so these drop-target
     * callbacks do nothing.
     */
    @Override
    public void dragEnter(DropTargetDragEvent event)
    {
        
    }

    @Override
    public void dragExit(DropTargetEvent event)
    {
        
    }

    @Override
    public void dragOver(DropTargetDragEvent event)
    {
        
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent event)
    {
        Trace.println(1, "DROP dropActionChanged: " + event.toString());
        
    }
    
    /**
     * Chooses the model call from the target's type: a section takes compilers, a compiler takes
     * targets, and a target takes environments, each from either a declaration node or an existing
     * node. Any other pair, such as a target dropped on a section, changes nothing.
     */
    private void handleDrop(EETreeNode target, EETreeNode source)
    {
        EnvironmentTreeModel model = (EnvironmentTreeModel) getModel();
        if (target instanceof EESectionNode)
        {
            if (source instanceof EECompilerDecl)
                model.addCompilerNode((EESectionNode)target,(EECompilerDecl)source);
            else if (source instanceof EECompiler)
                model.addCompilerNode((EESectionNode)target,(EECompiler)source);
        }
        else if (target instanceof EECompiler)
        {
            if (source instanceof EETargetDecl)
                model.addTargetNode((EECompiler)target,(EETargetDecl)source);
            else if (source instanceof EETarget)
                model.addTargetNode((EECompiler)target,(EETarget)source);
        }
        else if (target instanceof EETarget)
        {
            if (source instanceof EEEnvironmentDecl)
                model.addEnvironmentNode((EETarget)target,(EEEnvironmentDecl)source);
            else if (source instanceof EEEnvironment)
                model.addEnvironmentNode((EETarget)target,(EEEnvironment)source);
        }
    }
    
   
    /**
     * Lets a rename through only after the model accepts the new name: Enter and focus loss both
     * pass through validateName, and only then do the text field's original action listeners run.
     */
    public class MyCellEditor extends DefaultTreeCellEditor
        implements ActionListener, FocusListener
    {
        /**
         * The text field's original action listeners, captured in createTreeCellEditor and called
         * only after a valid name.
         */
        private List<ActionListener> fListeners;

        public MyCellEditor(JTree tree, DefaultTreeCellRenderer renderer)
        {
            super(tree, renderer);
        }

        @Override
        public boolean isCellEditable(EventObject event)
        {
            // Editing starts only on the node that is already selected, and only if that node
            // allows its name to be edited, so the first click on a row selects it.
            EETreeNode node = getNode(event);
            if (node != null)
            {
                EETreeNode current = ((EETree) tree).getSelectedNode();
                if (node == current)
                {
                    return node.isNameEditable();
                }
            }
            return false;
        }

        @Override
        public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected,
                boolean expanded, boolean leaf, int row)
        {
            // populate the renderer before calling super's method
            renderer.getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, true);
            // DefaultTreeCellEditor takes the icon and offset for the editing row from the
            // renderer, so the renderer is set up for this row first.
            return super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
        }

        @Override
        protected TreeCellEditor createTreeCellEditor()
        {
            // Builds the same kind of text field and editor the default would, then sends the
            // field's action events through this object.
            DefaultTreeCellEditor.DefaultTextField textField = new DefaultTreeCellEditor.DefaultTextField(UIManager.getBorder("Tree.editorBorder"));
            DefaultCellEditor editor = new DefaultCellEditor(textField);
            // keep the text field's own listeners so they only run after name validation
            fListeners = new ArrayList<ActionListener>();

            for (ActionListener actionListener : textField.getActionListeners()) 
            {
                fListeners.add(actionListener);
            }
            
            for (ActionListener actionListener : fListeners) 
            {
                textField.removeActionListener(actionListener);
            }
            
            // The DefaultCellEditor made above has already added its own listener, which stops
            // editing on Enter, so that listener is among those moved; Enter now reaches
            // actionPerformed here first.
            textField.addActionListener(this);
            textField.addFocusListener(this);
            // The inner editor needs two clicks before editing starts.
            editor.setClickCountToStart(2);
            return editor;
        }

        public void focusGained(FocusEvent event)
        {
            Trace.println(1, "focusGained");
        }

        public void focusLost(FocusEvent event)
        {
            Trace.println(1, "focusLost");
            // A valid name is committed when the field loses focus; an invalid one has already
            // been cancelled inside validateName.
            if (tree.isEditing() && validateName(tree.getEditingPath()))
            {
                super.stopCellEditing();
            }
        }

        /**
         * Returns true only when the model accepts the trimmed text for the node being edited, so
         * "  Foo " is checked as "Foo". On rejection it cancels editing, shows an error dialog,
         * and restarts editing on the same path. A null path, or a row that is not an EETreeNode,
         * returns false with no dialog.
         */
        private boolean validateName(TreePath path)
        {
            if (path == null)
            {
                return false;
            }
            Object last = path.getLastPathComponent();
            if (last instanceof EETreeNode)
            {
                String value = getCellEditorValue().toString().trim();
                EETreeNode node = (EETreeNode) last;
                EnvironmentTreeModel model = (EnvironmentTreeModel) tree
                        .getModel();
                if (model.isValidName(node, value))
                {
                    return true;
                }
                // Editing is cancelled before the dialog, so the rejected text is dropped and the
                // tree leaves editing mode.
                cancelCellEditing();
                JOptionPane
                        .showMessageDialog(
                                null,
                                "Cannot rename '"
                                        + node.toString()
                                        + "': A node with the name you specified already exists. Specify a different name.",
                                "Error Renaming node",
                                JOptionPane.ERROR_MESSAGE);
                // invokeLater restarts editing only after the cancel and the dialog have finished,
                // so the user can type a new name.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        tree.startEditingAtPath(path);
                    }
                });
            }
            return false;
        }

        @Override
        public void actionPerformed(ActionEvent event)
        {
            TreePath path = tree.getEditingPath();
            // The original listeners run only for a valid name, so an invalid Enter never commits.
            if (validateName(path))
            {
                for (ActionListener actionListener : fListeners)
                {
                    actionListener.actionPerformed(event);
                }
            }
        }

        private EETreeNode getNode(EventObject event)
        {
            // Mouse events use the row exactly under the pointer, and action events use the path
            // being edited. A null event, which JTree passes when editing is started in code such
            // as the restart in validateName, falls back to the selected node. Any other event
            // type gives null, so it never starts editing.
            EETreeNode node = null;
            if (event != null)
            {
                TreePath path = null;
                if (event instanceof MouseEvent)
                {
                    Point pt = ((MouseEvent) event).getPoint();
                    path = tree.getPathForLocation(pt.x, pt.y);
                }
                else if (event instanceof ActionEvent)
                {
                    path = tree.getEditingPath();
                }
                if (path != null)
                {
                    Object last = path.getLastPathComponent();
                    if (last instanceof EETreeNode)
                    {
                        node = (EETreeNode) last;
                    }
                }
            }
            else
            {
                node = ((EETree) tree).getSelectedNode();
            }
            return node;
        }
    }
}
