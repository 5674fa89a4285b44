/*
 * Shows a usercode document as a Swing tree and turns the user's selection into typed change
 * events for registered listeners. The single instance THIS gets a fresh model from
 * UCETreeModelBuilder in displayDocument, and the static helpers work on that instance. Each
 * selection change reaches TreeSelectionSynchroniser.valueChanged, which reads the top-level
 * section node and the selected node from the path and notifies the listener set that matches the
 * node's class. Methods that add, remove or select nodes in code raise the counter fIgnoreEvent
 * first, so their selection changes produce no events. While listeners run, isActivatingEditor
 * makes the selection-path overrides drop any new selection.
 */
package com.obbebex.uce.gui;

import com.obbebex.uce.event.DefinitionDeclarationNodeChangeEvent;
import com.obbebex.uce.event.DefinitionDeclarationNodeChangeListener;
import com.obbebex.uce.event.PrologEpilogNodeChangeEvent;
import com.obbebex.uce.event.PrologEpilogNodeChangeListener;
import com.obbebex.uce.event.PrologEpilogObjectChangeEvent;
import com.obbebex.uce.event.PrologEpilogObjectChangeListener;
import com.obbebex.uce.event.SectionChangeEvent;
import com.obbebex.uce.event.SectionChangeListener;
import com.obbebex.uce.event.StubfunctionNodeChangeEvent;
import com.obbebex.uce.event.StubfunctionNodeChangeListener;
import com.obbebex.uce.model.PrologEpilogObject;
import com.obbebex.uce.model.TestStep;
import com.obbebex.uce.model.UsercodeDocument;
import com.obbebex.uce.tree.CallTraceNode;
import com.obbebex.uce.tree.DeclarationNode;
import com.obbebex.uce.tree.DefaultSectionNode;
import com.obbebex.uce.tree.DefinitionNode;
import com.obbebex.uce.tree.EpilogNode;
import com.obbebex.uce.tree.PrologEpilogNode;
import com.obbebex.uce.tree.PrologNode;
import com.obbebex.uce.tree.SectionNode;
import com.obbebex.uce.tree.StubfunctionNode;
import com.obbebex.uce.tree.TestCaseNode;
import com.obbebex.uce.tree.TestObjectNode;
import com.obbebex.uce.tree.TestStepNode;
import com.obbebex.uce.tree.UCETreeCellRenderer;
import com.obbebex.uce.tree.UCETreeModelBuilder;
import com.obbebex.uce.tree.UCETreeNode;

import java.awt.Container;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Extends JTree. The constructor is package-private, so outside this package the tree is reached
 * through THIS and the static methods.
 */
public class UCETree extends JTree {
   /* keep the only instance that we will need */
   public static final UCETree THIS = new UCETree();
   /* set of <class SectionChangeListener> */
   private Set fSectionChangeListeners;
   /* set of <class StubfunctionNodeChangeListener> */
   private Set fStubfunctionChangedListeners;
   /* set of <class PrologEpilogObjectChangeListener> */
   private Set fPrologEpilogObjectChangeListeners;
   /* set of <class PrologEpilogNodeChangeListener> */
   private Set fPrologEpilogNodeChangeListeners;
   /* set of <class DefinitionDeclarationNodeChangeListener> */
   private Set fDefinitionDeclarationNodeChangeListeners;
   /**
    * Section number of the last selected section node. It starts at 0 and setModel resets it to 0.
    * handleSectionChanged notifies listeners only when a new section differs from this value.
    */
   private int fSection;
   /**
    * Nesting counter, not a flag: each increment is paired with a decrement in a finally block.
    * Event dispatch in valueChanged runs only while it is 0, so nested programmatic changes stay
    * silent until the outermost one finishes.
    */
   private int fIgnoreEvent;
   /**
    * True only while valueChanged is notifying listeners. The selection-path overrides below
    * ignore requests while it is set, so a listener cannot move the selection while it is being
    * handled.
    */
   private transient boolean isActivatingEditor;

   
   UCETree()
   {
	   super();

	   fSectionChangeListeners = new HashSet();
	   fStubfunctionChangedListeners = new HashSet();
	   fPrologEpilogObjectChangeListeners = new HashSet();
	   fPrologEpilogNodeChangeListeners = new HashSet();
	   fDefinitionDeclarationNodeChangeListeners = new HashSet();
	   fSection = 0;
	   fIgnoreEvent = 0;

	   /* root is not shown */
	   setRootVisible(false);
	   /* tree handles should be shown */
	   setShowsRootHandles(true);
	   /* no scrolling on expand */
	   setScrollsOnExpand(false);
	   /* fixed row height */
	   setRowHeight(20);
	   /* enable tool tips */
	   ToolTipManager.sharedInstance().registerComponent(this);
	   /* set tree cell renderer */
	   setCellRenderer(new UCETreeCellRenderer());
	   /* single selection only */
	   getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	   // The synchroniser is added only after single-selection mode is set. It is the one place
	   // where selection changes become listener events.
	   super.addTreeSelectionListener(new TreeSelectionSynchroniser());
   }


   public static final void displayDocument(UsercodeDocument usercodeDocument)
   {
	   final UCETreeModelBuilder utmb = new UCETreeModelBuilder(usercodeDocument);

	   // setModel also resets fSection to 0. After a reload, selecting a section whose number is 0
	   // therefore raises no SectionChangeEvent.
	   THIS.setModel(utmb.getModel());
   }
   
   
   /**
    * Returning false keeps keyboard focus out of the tree, so it changes only through mouse
    * selection or the methods below.
    */
   public boolean isFocusable()
   {
	   return false;
   }
   
   
   /**
    * Registration goes into a set: adding a listener twice has no extra effect, and removing a
    * listener that was never added does nothing.
    */
   void addSectionChangeListener(SectionChangeListener listener)
   {
	   fSectionChangeListeners.add(listener);
   }

   
   void removeSectionChangeListener(SectionChangeListener listener)
   {
	   fSectionChangeListeners.remove(listener);
   }

   
   void addPrologEpilogObjectChangeListener(PrologEpilogObjectChangeListener listener)
   {
	   fPrologEpilogObjectChangeListeners.add(listener);
   }
  
   
   void removePrologEpilogObjectChangeListener(PrologEpilogObjectChangeListener listener)
   {
	   fPrologEpilogObjectChangeListeners.remove(listener);
   }

   
   void addPrologEpilogNodeChangeListener(PrologEpilogNodeChangeListener listener)
   {
	   fPrologEpilogNodeChangeListeners.add(listener);
   }
   
   
   void removePrologEpilogNodeChangeListener(PrologEpilogNodeChangeListener listener)
   {
	   fPrologEpilogNodeChangeListeners.remove(listener);
   }

   
   void addDefinitionDeclarationNodeChangeListener(DefinitionDeclarationNodeChangeListener listener)
   {
	   fDefinitionDeclarationNodeChangeListeners.add(listener);
   }
   
   
   void removeDefinitionDeclarationNodeChangeListener(DefinitionDeclarationNodeChangeListener listener)
   {
	   fDefinitionDeclarationNodeChangeListeners.remove(listener);
   }
   
   
   void addStubfunctionNodeChangeListener(StubfunctionNodeChangeListener listener)
   {
	   fStubfunctionChangedListeners.add(listener);
   }

   
   void removeStubfunctionNodeChangeListener(StubfunctionNodeChangeListener listener)
   {
	   fStubfunctionChangedListeners.remove(listener);
   }


   /**
    * Static reader for the singleton's current section, which is 0 until a section with another
    * number is selected.
    */
   public static int getSection()
   {
	   return THIS.fSection;
   }
   
   
   /* @override */
   public void setModel(TreeModel model)
   {
	   super.setModel(model);
	   // Selection from an earlier model is meaningless here, so the section restarts at 0 and the
	   // next nonzero section selection fires an event.
	   fSection = 0;
   }

   
   /**
    * Method setModified
    *
    * @param  o 
    * @param  modified 
    * @param  fireEvent 
    *
    */
   public void setModified(PrologEpilogObject o, boolean modified, boolean fireEvent)
   {
   }


   /**
    * The cast requires the model's root to be a DefaultMutableTreeNode. Any other root type throws
    * ClassCastException.
    */
   public DefaultMutableTreeNode getRoot()
   {
	   return (DefaultMutableTreeNode) getModel().getRoot();
   }
   

   public DefaultMutableTreeNode getSelectedNode()
   {
	   // The tree uses single selection, so in practice this returns null only when nothing is
	   // selected.
	   if(getSelectionCount() != 1)
		   return null;
	   
	   final TreePath tp = getSelectionPath();
	   return (DefaultMutableTreeNode) tp.getLastPathComponent();
   }


   /**
    * Finds the node whose prolog/epilog code matches the active prolog/epilog tab, and may move
    * the selection to that node without firing events.
    */
   public static final UCETreeNode getSelectedProEpiNode()
   {
	   DefaultMutableTreeNode n = THIS.getSelectedNode();
	   
	   if (null == n)
		   return null;

	   // A selected prolog or epilog node stands for its owner, so the search continues from its
	   // parent.
	   if (n instanceof PrologEpilogNode)
		   n = (DefaultMutableTreeNode) n.getParent();

	   // Call-trace nodes pass this check, and for tab indexes other than 0 to 3 they are returned
	   // as they are.
	   if (!(n instanceof TestObjectNode)
	      && !(n instanceof TestCaseNode)
		  && !(n instanceof TestStepNode)
		  && !(n instanceof CallTraceNode))
		   return null;

	   // Tab index 0 needs a test object, 1 a test case, and 2 or 3 a test step. If the current
	   // node is of another kind, selectNode(Class) looks for the nearest node of the needed
	   // class, first among the ancestors of the selection and then in subtrees. For example, with
	   // a call-trace node selected and tab 1 active, its enclosing TestCaseNode is selected and
	   // returned.
	   final int selectedIndex = UCECodeLanguagePane.getActivePETabPane().getSelectedIndex();
	   
	   if (0 == selectedIndex)
	   {
		   if (!(n instanceof TestObjectNode))
			   n = selectNode(UCETreeNode.TESTOBJECT_NODE_CLASS);
	   } else if (1 == selectedIndex) {
		   if (!(n instanceof TestCaseNode))
			   n = selectNode(UCETreeNode.TESTCASE_NODE_CLASS);
	   } else if ((2 == selectedIndex) || (3 == selectedIndex)) {
		   if (!(n instanceof TestStepNode))
			   n = selectNode(UCETreeNode.TESTSTEP_NODE_CLASS);
	   }

	   // selectNode(Class) returns null when no node of the needed class is found, so the result
	   // may be null even though a node was selected.
	   return (UCETreeNode) n;
   }

   
   /**
    * Looks for a node by label and class anywhere in the tree, then selects its first direct child
    * of exactly childClass, or the node itself if it has none. No listener events fire. If no node
    * matches the label and class, the selection is unchanged.
    */
   public static void selectNode(String name, Class parentClass, Class childClass)
   {
	   DefaultMutableTreeNode children;
	   DefaultMutableTreeNode n = THIS.getNode(name, parentClass);
	   if (null != n)
	   {
		   children = THIS.getChild(n, childClass);
	   
		   if(null != children)
			   THIS.selectNode(children, false);
		   else
			   THIS.selectNode(n, false);
	   }
   }


   /**
    * Same as the label-based variant, except that the parent is found relative to the current
    * selection with an exact class match. Nothing happens when no node is selected.
    */
   public static void selectNode(Class parentClass, Class childClass)
   {
	   DefaultMutableTreeNode children;
	   DefaultMutableTreeNode n = THIS.getNode(parentClass);
	   if (null != n)
	   {
		   children = THIS.getChild(n, childClass);
	   
		   if(null != children)
			   THIS.selectNode(children, false);
		   else
			   THIS.selectNode(n, false);
	   }
   }


   /**
    * Method expandAll
    *
    */
   public void expandAll()
   {
	   // The root has no parent, so the recursion in expandPath starts by expanding the paths to
	   // its children and works downward from there.
	   final TreeNode n = getRoot();
	   expandPath(n);
   }


   /**
    * Method scrollRectToVisible
    *
    * @param  r 
    *
    */
   public void scrollRectToVisible(Rectangle r)
   {
	   /* keep the current horizontal position */
	   r.x = 0;
	   /* do the scrolling */
	   final Container parent = getParent();

	   // r.x is first set to 0 and then to the viewport's current horizontal offset, so only
	   // vertical scrolling happens. For example, a rectangle at x=40 in a viewport scrolled to
	   // x=120 becomes x=120. This changes the caller's Rectangle object.
	   if (parent instanceof JViewport)
		   r.x += ((JViewport) parent).getViewPosition().x;

	   super.scrollRectToVisible(r);
   }


   /**
    * Method expandPath
    *
    * @param  n 
    *
    */
   public void expandPath(TreeNode n)
   {
	   TreeNode tn;

	   // Expands the path ending at n's parent, then recurses into each child. Every node that has
	   // children in the subtree ends up expanded. The recursion goes as deep as the tree.
	   tn = n.getParent();

	   if (null != tn)
	   {
		   final DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) tn;
		   final int treeNodeLevel = dmtn.getLevel();
		   // The array is filled from the end while climbing toward the root. For a parent at
		   // level 2 it holds [root, grandparent, parent].
		   final Object[] treeNodeBranch = new Object[treeNodeLevel + 1];

		   for (int i = treeNodeLevel; i >= 0; --i)
		   {
			   treeNodeBranch[i] = tn;
			   tn = tn.getParent();
		   }
		   // The argument is a TreePath, so this calls JTree.expandPath(TreePath), not this
		   // recursive TreeNode overload.
		   expandPath(new TreePath(treeNodeBranch));
	   }

	   for (Enumeration enumeration = n.children(); enumeration.hasMoreElements();)
		   expandPath((TreeNode) enumeration.nextElement());
   }


   /**
    * Method expandNode
    *
    * @param  n 
    * @return TreePath 
    *
    */
   private TreePath expandNode(TreeNode n)
   {
	   // Expands the path to n's parent and returns the full path to n. It returns null when n has
	   // no parent, meaning n is the root.
	   TreeNode tn = n.getParent();
	   TreePath tp = null;

	   if (null != tn)
	   {
		   final DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) tn;
		   final int treeNodeLevel = dmtn.getLevel();
		   final Object[] treeNodeBranch = new Object[treeNodeLevel + 1];
		   
		   for (int i = treeNodeLevel; i >= 0; --i)
		   {
			   treeNodeBranch[i] = tn;
			   tn = tn.getParent();
		   }
		   tp = new TreePath(treeNodeBranch);
		   expandPath(tp);
		   tp = tp.pathByAddingChild(n);
	   }

	   return tp;
   }


   /**
    * Collects the nodes under rootNode, rootNode included, for which the comparator returns 0, in
    * postorder depth-first order. It returns null for a null root.
    */
   public List getNodeList(DefaultMutableTreeNode rootNode, Comparator c)
   {
	   final List l = new ArrayList();

	   if (null == rootNode)
		   return null;

	   for (Enumeration enumeration = rootNode.depthFirstEnumeration(); enumeration.hasMoreElements();)
	   {
		   final DefaultMutableTreeNode n = (DefaultMutableTreeNode) enumeration.nextElement();

		   // The comparator is used as a filter: its first argument is always null, and only the
		   // node is compared.
		   if (0 == c.compare(null, n))
			   l.add(n);
	   }

	   return l;
   }

   
   /**
    * The helper adds a declaration node only if the section has none yet, and then selects it
    * without firing events.
    */
   public void addDeclarationNode()
   {
	   addDeclarationDefinitionNode(new DeclarationNode());
   }

   
   /**
    * Removes the node labelled "Declarations" of the declaration class from the
    * "Declarations/Definitions" section, without changing the selection or raising events.
    */
   public void removeDeclarationNode()
   {
	   removeDeclarationDefinitionNode(UCETreeNode.DECLARATION_NODE_CLASS, "Declarations");
   }


   public void addDefinitionNode()
   {
	   addDeclarationDefinitionNode(new DefinitionNode());
   }


   public void removeDefinitionNode()
   {
	   removeDeclarationDefinitionNode(UCETreeNode.DEFINITION_NODE_CLASS, "Definitions");
   }
   
   
   /**
    * Method addDeclarationDefinitionNode
    *
    * @param  n 
    *
    */
   private void addDeclarationDefinitionNode(DefaultMutableTreeNode n)
   {
	   // Both node kinds live under the section node labelled "Declarations/Definitions". That
	   // section is found by label and class anywhere in the tree.
	   final DefaultMutableTreeNode rootTreeNode = getNode("Declarations/Definitions", UCETreeNode.SECTION_NODE_CLASS);

	   if (n instanceof DeclarationNode)
	   {
		   if (null == getNode(rootTreeNode, "Declarations", UCETreeNode.DECLARATION_NODE_CLASS))
		   {
			   // Declarations always go first in the section, at index 0, while definitions are
			   // appended last. The existence check above keeps at most one of each.
			   insertNode(rootTreeNode, n, 0);
			   selectNode(n, false);
		   }
	   } else if (n instanceof DefinitionNode) {
		   if (null == getNode(rootTreeNode, "Definitions", UCETreeNode.DEFINITION_NODE_CLASS))
		   {
			   insertNode(rootTreeNode, n, rootTreeNode.getChildCount());
			   selectNode(n, false);
		   }
		}
   }

   
   /**
    * Looks for the target only inside the "Declarations/Definitions" section, and does nothing if
    * it is not there.
    */
   private void removeDeclarationDefinitionNode(Class c, String name)
   {
	   final DefaultMutableTreeNode n = getNode("Declarations/Definitions", UCETreeNode.SECTION_NODE_CLASS);

	   final DefaultMutableTreeNode target = getNode(n, name, c);
	   if (null != target)
		   removeNode(target);
   }


   /**
    * Method addPrologNode
    *
    * @param  parentTreeNode 
    *
    */
   public void addPrologNode(DefaultMutableTreeNode parentTreeNode)
   {
      try
      {
         // Suppresses the selection events caused by reload and selection below. The counter is
         // restored in finally even if an exception is printed.
         fIgnoreEvent++;
         
         /* reuse an existing prolog node */
         for (Enumeration enumeration = parentTreeNode.children(); enumeration.hasMoreElements();)
         {
            final DefaultMutableTreeNode ct = (DefaultMutableTreeNode) enumeration.nextElement();

            // Only the first prolog child is reused, so calling this again does not add a second
            // prolog node.
            if (ct instanceof PrologNode)
            {
               final PrologNode p = (PrologNode) ct;
   
               // An existing node is invalidated rather than replaced, so it stays in the same
               // position under its parent.
               p.invalidate();
                // The reload comes before the selection because reloading collapses the subtree.
                // reloadNode restores the earlier expansion, and expandNode then makes the prolog
                // visible.
                reloadNode(parentTreeNode);
                setSelectionPath(expandNode(ct));
                
               return;
            }
         }

         // A new prolog node is appended after all existing children.
         final PrologNode p = new PrologNode();
         
         parentTreeNode.add(p);
         
         reloadNode(parentTreeNode);
         setSelectionPath(expandNode(p));
      } catch(Exception e) {
         e.printStackTrace();
      } finally {
         fIgnoreEvent--;
      }
   }


   /**
    * Method addEpilogNode
    *
    * @param  parentTreeNode 
    *
    */
   public void addEpilogNode(DefaultMutableTreeNode parentTreeNode)
   {
      try
      {
         // Mirrors addPrologNode for epilog nodes: it raises the event counter, reuses the first
         // epilog child if there is one, and otherwise appends a new one.
         fIgnoreEvent++;
         
         /* reuse an existing epilog node */
         for (Enumeration enumeration = parentTreeNode.children(); enumeration.hasMoreElements();)
         {
            final DefaultMutableTreeNode ct = (DefaultMutableTreeNode) enumeration.nextElement();

            // An existing epilog is invalidated and selected rather than replaced.
            if (ct instanceof EpilogNode)
            {
               final EpilogNode p = (EpilogNode) ct;
   
               p.invalidate();
                reloadNode(parentTreeNode);
                setSelectionPath(expandNode(ct));
                
               return;
            }
         }

         final EpilogNode p = new EpilogNode();
         
         parentTreeNode.add(p);
         
         reloadNode(parentTreeNode);
         setSelectionPath(expandNode(p));
      } catch(Exception e) {
         e.printStackTrace();
      } finally {
         fIgnoreEvent--;
      }
   }


   /**
    * Method removePrologNode
    *
    * @param  parentTreeNode 
    *
    */
   public void removePrologNode(DefaultMutableTreeNode parentTreeNode)
   {
      try
      {
         // Selection changes made while removing the prolog node raise no listener events.
         fIgnoreEvent++;

         /* remove the prolog node from it */
         for (Enumeration enumeration = parentTreeNode.children(); enumeration.hasMoreElements();)
         {
            final DefaultMutableTreeNode ct = (DefaultMutableTreeNode) enumeration.nextElement();

            // Only the first prolog child is removed. The break also stops the enumeration after
            // the child list has changed.
            if (ct instanceof PrologNode)
            {
               parentTreeNode.remove(ct);
               break;
            }
         }

         // After removal the owner node is selected, so the selection never points at the removed
         // child.
         reloadNode(parentTreeNode);
         setSelectionPath(expandNode(parentTreeNode));
      } catch(Exception e) {
         e.printStackTrace();
      } finally {
         fIgnoreEvent--;
      }
   }

   
   /**
    * Method removeEpilogNode
    *
    * @param  parentTreeNode 
    *
    */
   public void removeEpilogNode(DefaultMutableTreeNode parentTreeNode)
   {
      try
      {
         fIgnoreEvent++;
         
         /* remove a node from it */
         for (Enumeration enumeration = parentTreeNode.children(); enumeration.hasMoreElements();)
         {
            final DefaultMutableTreeNode ct = (DefaultMutableTreeNode) enumeration.nextElement();

            // Same as removePrologNode, applied to the first epilog child: it removes it and then
            // selects the owner.
            if (ct instanceof EpilogNode)
            {
               parentTreeNode.remove(ct);
               break;
            }
         }

         reloadNode(parentTreeNode);
         setSelectionPath(expandNode(parentTreeNode));
      } catch(Exception e) {
         e.printStackTrace();
      } finally {
         fIgnoreEvent--;
      }
   }


   /**
    * Method addCallTraceNode
    *
    * @param  parentTreeNode 
    * @param  step 
    *
    */
   public void addCallTraceNode(DefaultMutableTreeNode parentTreeNode, TestStep step)
   {
      try
      {
         // Events are suppressed as in addPrologNode. The step argument is used only when a new
         // call-trace node has to be created.
         fIgnoreEvent++;
         
         /* add a node trace to it */
         for (Enumeration enumeration = parentTreeNode.children(); enumeration.hasMoreElements();)
         {
            final DefaultMutableTreeNode ct = (DefaultMutableTreeNode) enumeration.nextElement();

            // Unlike the prolog and epilog cases, an existing call-trace node is not invalidated.
            // It is only reloaded and selected, and the given step is ignored.
            if (ct instanceof CallTraceNode)
            {
               reloadNode(parentTreeNode);
               setSelectionPath(expandNode(ct));
                
               return;
            }
         }

         // A new call-trace node is built from the step and appended as the last child.
         final CallTraceNode p = new CallTraceNode(step);
         
         parentTreeNode.add(p);
         
         reloadNode(parentTreeNode);
         setSelectionPath(expandNode(p));
      } catch(Exception e) {
         e.printStackTrace();
      } finally {
         fIgnoreEvent--;
      }
   }


   /**
    * Method removeCallTraceNode
    *
    * @param  parentTreeNode 
    *
    */
   public void removeCallTraceNode(DefaultMutableTreeNode parentTreeNode)
   {
      try
      {
         fIgnoreEvent++;
         
         /* remove the node trace from it */
         for (Enumeration enumeration = parentTreeNode.children(); enumeration.hasMoreElements();)
         {
            final DefaultMutableTreeNode ct = (DefaultMutableTreeNode) enumeration.nextElement();

            // Removes only the first call-trace child, then reloads and selects the owner with
            // events suppressed.
            if (ct instanceof CallTraceNode)
            {
               parentTreeNode.remove(ct);
               break;
            }
         }

         reloadNode(parentTreeNode);
         setSelectionPath(expandNode(parentTreeNode));
      } catch(Exception e) {
         e.printStackTrace();
      } finally {
         fIgnoreEvent--;
      }
   }

   
   /**
    * Method removeNode
    *
    * @param  n The tree node to remove from it's parent.
    */
   private void removeNode(DefaultMutableTreeNode n)
   {
	   // A node without a parent cannot be detached, so the call does nothing for the root or a
	   // detached node.
	   final DefaultMutableTreeNode parentTreeNode = (DefaultMutableTreeNode) n.getParent();
	   if (null == parentTreeNode)
		   return;

	   parentTreeNode.remove(n);

	   reloadNode(parentTreeNode);
   }


   /**
    * Method insertNode
    *
    * @param  parentTreeNode The parent tree node that will contain the tree node n.
    * @param  n The tree node that will be inserted at index.
    * @param  index The index into the parent tree node only accessible to it's siblings.
    */
   private void insertNode(DefaultMutableTreeNode parentTreeNode, DefaultMutableTreeNode n, int index)
   {
	   // Any index at or beyond the child count appends the node. Index 0 inserts it first. A
	   // negative index reaches insert, which rejects it.
	   if (index >= parentTreeNode.getChildCount())
		   parentTreeNode.add(n);
	   else
		   parentTreeNode.insert(n, index);
	   
	   reloadNode(parentTreeNode);
   }


   /**
    * Method setSelectionPath
    *
    * @param  tp 
    *
    */
   public void setSelectionPath(TreePath tp)
   {
      // Scrolling happens even when the selection change itself is blocked, so calls made during
      // listener dispatch still bring the path into view.
      scrollPathToVisible(tp);
      /* if we are activating an editor do not do it */
      if (!isActivatingEditor)
         super.setSelectionPath(tp);
   }


   /**
    * Method setSelectionPaths
    *
    * @param  tp 
    *
    */
   public void setSelectionPaths(TreePath[] tp)
   {
      // Unlike setSelectionPath, this and the add/remove variants below do not scroll. They are
      // ignored while listeners run.
      if (!isActivatingEditor)
         super.setSelectionPaths(tp);
   }


   /**
    * Method addSelectionPath
    *
    * @param  tp 
    *
    */
   public void addSelectionPath(TreePath tp)
   {
      // Blocked during listener dispatch like the other selection overrides.
      if (!isActivatingEditor)
         super.addSelectionPath(tp);
   }


   /**
    * Method addSelectionPaths
    *
    * @param  tp 
    *
    */
   public void addSelectionPaths(TreePath[] tp)
   {
      if (!isActivatingEditor)
         super.addSelectionPaths(tp);
   }


   /**
    * Method removeSelectionPath
    *
    * @param  tp 
    *
    */
   public void removeSelectionPath(TreePath tp)
   {
      if (!isActivatingEditor)
         super.removeSelectionPath(tp);
   }


   /**
    * Method removeSelectionPaths
    *
    * @param  tp 
    *
    */
   public void removeSelectionPaths(TreePath[] tp)
   {
      if (!isActivatingEditor)
         super.removeSelectionPaths(tp);
   }


   /**
    * Method getChild
    *
    * @param  parentTreeNode 
    * @param  childNodeClass 
    * @return DefaultMutableTreeNode 
    *
    */
   DefaultMutableTreeNode getChild(DefaultMutableTreeNode parentTreeNode, Class childNodeClass)
   {
      // Looks only at direct children, not deeper descendants, and returns the first match in
      // child order.
      for (Enumeration enumeration = parentTreeNode.children(); enumeration.hasMoreElements();)
      {
            final DefaultMutableTreeNode r = (DefaultMutableTreeNode) enumeration.nextElement();

         // This needs exact class equality, so subclasses do not match. That is stricter than the
         // label-based getNode, which accepts subclasses.
         if (r.getClass().equals(childNodeClass))
            return r;
      }
      
      /* not found */
      return null;
   }


   /**
    * Method selectNode
    *
    * @param  n 
    * @param  fireEvent 
    *
    */
   void selectNode(DefaultMutableTreeNode n, boolean fireEvent)
   {
      /* by default select the first top level node */
      if (null == n)
         n = (DefaultMutableTreeNode) getRoot().children().nextElement();

      // With a null node, the first top-level node is selected instead. If the root has no
      // children, nextElement throws NoSuchElementException.
      try
      {
         // When fireEvent is false, the counter is raised so valueChanged skips dispatch. When it
         // is true, events fire only if no outer call has the counter raised.
         if (!fireEvent)
            fIgnoreEvent++;
         
         // n.getPath() runs from the root down to n, which is the order TreePath needs.
         final TreePath tp = new TreePath(n.getPath());
         
         setSelectionPath(tp);
      } finally {
         if (!fireEvent)
            fIgnoreEvent--;
      }
   }


   /**
    * Method selectNode
    *
    * @param  nodeClassType 
    * @return DefaultMutableTreeNode 
    *
    */
   static DefaultMutableTreeNode selectNode(Class nodeClassType)
   {
      // Finds the nearest node of exactly the given class relative to the current selection, then
      // selects it without events. Any exception is swallowed and null returned.
      try
      {
         THIS.fIgnoreEvent++;

         // Returns null when nothing is selected or no node of that class is found, and the
         // selection stays as it was.
         final DefaultMutableTreeNode n = THIS.getNode(nodeClassType);
         if (null == n)
            return null;

         final TreePath tp = new TreePath(n.getPath());
         // The node is returned even when isActivatingEditor blocked the selection change, so
         // callers cannot tell whether it is actually selected now.
         THIS.scrollPathToVisible(tp);
         THIS.setSelectionPath(tp);

         return n;
      } catch (Exception e) {
         return null;
      } finally {
         THIS.fIgnoreEvent--;
      }
   }


   /**
    * Method getNode
    *
    * @param  name 
    * @param  nodeClassType 
    * @return DefaultMutableTreeNode 
    *
    */
   DefaultMutableTreeNode getNode(DefaultMutableTreeNode startNode, String name, Class nodeClassType)
   {
      /* nothing to be searched for */
	   if (null == name && null == nodeClassType)
		   return null;

	   /* default to root node */
	   if (null == startNode)
           startNode = getRoot();

       // Matching uses toString for the label and isAssignableFrom for the class, so subclasses
       // match too. A null startNode means the whole tree. The enumeration is postorder, so
       // descendants are checked before startNode itself.
       for (Enumeration enumeration = startNode.depthFirstEnumeration(); enumeration.hasMoreElements();)
       {
          final DefaultMutableTreeNode r = (DefaultMutableTreeNode) enumeration.nextElement();
          final String nodeName = r.toString();
          final Class nodeClass = r.getClass();

          // With a label given, both label and class must match, unless the class is null. For
          // example, ("Definitions", DEFINITION_NODE_CLASS) returns the first node with that label
          // whose class is DEFINITION_NODE_CLASS or a subclass of it.
          if (null != name)
          {
        	  if (nodeName.equals(name))
        	  {
        		  if (null == nodeClassType)
        			  return r;
        		  if (nodeClassType.isAssignableFrom(nodeClass))
        			  return r;
        	  }
          } else {
        	  // Without a label, the first node of the class or a subclass in postorder is
        	  // returned.
        	  if (null != nodeClassType)
	          {
	        	  if (nodeClassType.isAssignableFrom(nodeClass))
	        		  return r;
	          }
          } 
       }

      return null;
   }

   
   /**
    * Searches the whole tree from the root.
    */
   DefaultMutableTreeNode getNode(String name, Class nodeClassType)
   {
	   return getNode(null, name, nodeClassType);
   }


   /**
    * Finds the nearest node of exactly this class. It first walks from the selected node up
    * through its ancestors. If none matches, it searches the subtree of the selection and then of
    * each ancestor up to the root. It returns null when nothing is selected.
    */
   DefaultMutableTreeNode getNode(Class nodeClassType)
   {
      DefaultMutableTreeNode n = getSelectedNode();
      
      if (null == n)
      {
         return null;
      }
      
      /* get a tree node of the specified type by parent searching */
      while (!n.getClass().equals(nodeClassType))
      {
         // Walking past the root yields null, which ends the ancestor search and starts the
         // subtree search.
         n = (DefaultMutableTreeNode) n.getParent();
         if (null == n)
         {
            /* parent search failed now do a child search */
            for (n = getSelectedNode(); null != n; n = (DefaultMutableTreeNode) n.getParent())
            {
                // Each wider subtree also contains the narrower ones already searched. Matches
                // closer to the selection are found first because the nearer subtrees are searched
                // earlier.
                for (Enumeration enumeration = n.depthFirstEnumeration(); enumeration.hasMoreElements();)
                {
                  final DefaultMutableTreeNode r = (DefaultMutableTreeNode) enumeration.nextElement();

                  // Postorder returns the first match whose own subtree finishes earliest. For
                  // siblings, that is the one earlier in child order.
                  if (r.getClass().equals(nodeClassType))
                     return r;
                }
            }

            /* child search also failed */
            return null;
         }
      }

      return n;
   }

   
   /**
    * Method reloadNode
    *
    * @param  parentTreeNode 
    */

   private void reloadNode(DefaultMutableTreeNode parentTreeNode)
   {
	   
	   // The expanded paths are taken before the reload because DefaultTreeModel.reload reports a
	   // structure change, and the tree then collapses that subtree. The result is null when the
	   // parent itself is not expanded, and then nothing is restored.
	   final Enumeration expandedNodes = getExpandedDescendants(new TreePath(parentTreeNode.getPath()));

	   /* reload the affected tree parentTreeNode */
	   ((DefaultTreeModel)getModel()).reload(parentTreeNode);
	   

	   // Each saved path is re-expanded through JTree.expandPath(TreePath), which restores the
	   // layout the user had before the reload.
	   if (null != expandedNodes)
		   while (expandedNodes.hasMoreElements())
			   expandPath((TreePath) expandedNodes.nextElement());
   }


   /**
    * Method handleSectionChanged
    *
    * @param  sn 
    *
    */
   private void handleSectionChanged(SectionNode sn)
   {
      // Notifies listeners only on a real change. For example, with fSection at 2, selecting
      // another node in section 2 does nothing, while a node in section 3 sets fSection to 3 and
      // sends an event carrying 3.
      final int section = sn.getSection();

      /* check if selection is in fact changed */
      if (section != fSection)
      {
         fSection = section;
         
         /* inform listeners */
         if(!fSectionChangeListeners.isEmpty())
         {
            final SectionChangeEvent sce = new SectionChangeEvent(this, fSection);
         
            for (Iterator iter = fSectionChangeListeners.iterator(); iter.hasNext();)
               ((SectionChangeListener) iter.next()).sectionChanged(sce);
         }
      }
   }


   /**
    * Method handleDeclarationNodeChanged
    *
    * @param  dn 
    *
    */
   private void handleDeclarationNodeChanged(DeclarationNode dn)
   {
      /* inform listeners */
      if (!fDefinitionDeclarationNodeChangeListeners.isEmpty())
      {
         // One event object is shared by all listeners. None is created when no listener is
         // registered.
         final DefinitionDeclarationNodeChangeEvent ddnce = new DefinitionDeclarationNodeChangeEvent(this, dn);

         for (Iterator iter = fDefinitionDeclarationNodeChangeListeners.iterator(); iter.hasNext();)
            ((DefinitionDeclarationNodeChangeListener) iter.next()).nodeChanged(ddnce);
      }
   }


   /**
    * Method handleDefinitionNodeChanged
    *
    * @param  dn 
    *
    */
   private void handleDefinitionNodeChanged(DefinitionNode dn)
   {
      /* inform listeners */
      if (!fDefinitionDeclarationNodeChangeListeners.isEmpty())
      {
         final DefinitionDeclarationNodeChangeEvent ddnce = new DefinitionDeclarationNodeChangeEvent(this, dn);

         for (Iterator iter = fDefinitionDeclarationNodeChangeListeners.iterator(); iter.hasNext();)
            ((DefinitionDeclarationNodeChangeListener) iter.next()).nodeChanged(ddnce);
      }
   }
   
   
   /**
    * Method handlePrologEpilogTraceNodeChanged
    *
    * @param  n 
    *
    */
   private void handlePrologEpilogTraceNodeChanged(DefaultMutableTreeNode n)
   {
      /* inform listeners */
      if (!fPrologEpilogNodeChangeListeners.isEmpty())
      {
         // Prolog nodes go to prologNodeChanged and epilog nodes to epilogNodeChanged. Any other
         // node, such as a call-trace node, goes to ctraceNodeChanged.
         final PrologEpilogNodeChangeEvent o = new PrologEpilogNodeChangeEvent(this, n);
         
         // The prolog test comes before the epilog test, so a node that is both is reported only
         // as a prolog.
         if (n instanceof PrologNode)
         {
            for (Iterator iter = fPrologEpilogNodeChangeListeners.iterator(); iter.hasNext();)
               ((PrologEpilogNodeChangeListener) iter.next()).prologNodeChanged(o);
         } else if (n instanceof EpilogNode) {
            for (Iterator iter = fPrologEpilogNodeChangeListeners.iterator(); iter.hasNext();)
               ((PrologEpilogNodeChangeListener) iter.next()).epilogNodeChanged(o);
         } else {
            for (Iterator iter = fPrologEpilogNodeChangeListeners.iterator(); iter.hasNext();)
               ((PrologEpilogNodeChangeListener) iter.next()).ctraceNodeChanged(o);
         }

         }
   }

   
   /**
    * Method handlePrologEpilogNodeChanged
    *
    * @param  cn 
    *
    */
   private void handlePrologEpilogNodeChanged(CallTraceNode cn)
   {
      /* inform listeners */
      if (!fPrologEpilogNodeChangeListeners.isEmpty())
      {
         final PrologEpilogNodeChangeEvent o = new PrologEpilogNodeChangeEvent(this, cn);
         
         for (Iterator iter = fPrologEpilogNodeChangeListeners.iterator(); iter.hasNext();)
            ((PrologEpilogNodeChangeListener) iter.next()).ctraceNodeChanged(o);
      }
   }


   /**
    * Method handlePrologEpilogObjectChanged
    *
    * @param  peo 
    *
    */
   private void handlePrologEpilogObjectChanged(PrologEpilogObject peo)
   {
      /* inform listeners */
      if (!fPrologEpilogObjectChangeListeners.isEmpty())
      {
         // The event carries the model object, not the tree node, so listeners receive the test
         // step, test case or test object data.
         final PrologEpilogObjectChangeEvent o = new PrologEpilogObjectChangeEvent(this, peo);
      
         for (Iterator iter = fPrologEpilogObjectChangeListeners.iterator(); iter.hasNext();)
            ((PrologEpilogObjectChangeListener) iter.next()).objectChanged(o);
      }
   }


   /**
    * Method handleStubfunctionChanged
    *
    * @param  sN 
    *
    */
   private void handleStubfunctionChanged(StubfunctionNode sN)
   {
      /* inform listeners */
      if (!fStubfunctionChangedListeners.isEmpty())
      {
         StubfunctionNodeChangeEvent sI;
         
         // A null node sends an event with a null stub function. valueChanged uses this when the
         // stub-function folder itself is selected.
         if(null != sN)
        	 sI = new StubfunctionNodeChangeEvent(this, sN.getStubfunction());
         else
            sI = new StubfunctionNodeChangeEvent(this, null);
         
         for (Iterator iter = fStubfunctionChangedListeners.iterator(); iter.hasNext();)
            ((StubfunctionNodeChangeListener) iter.next()).stubFunctionChanged(sI);
      }
   }

   
   /**
    * Class TreeSelectionSynchroniser
    *
    */
   private class TreeSelectionSynchroniser implements TreeSelectionListener
   {
      /**
       * Method valueChanged
       *
       * @param  tse 
       *
       */
      public void valueChanged(TreeSelectionEvent tse)
      {
         // Clearing the selection gives a count of 0 and raises no event, so listeners keep their
         // last state.
         if (getSelectionCount() != 1)
            return;

         // Programmatic selections made with the counter raised stop here, so listeners hear only
         // about changes the user makes.
         if (fIgnoreEvent == 0)
         {
            final TreePath tp = getSelectionPath();
			// Index 0 is the hidden root, so index 1 is the top-level section node holding the
			// selection. Both casts need every node on the path to be a UCETreeNode, and the
			// top-level node to be a SectionNode.
			final UCETreeNode sn = (UCETreeNode) tp.getPathComponent(1);
			final UCETreeNode n = (UCETreeNode) tp.getLastPathComponent();
			
            /* block selection changes while listeners run */
            isActivatingEditor = true;
            
            // Both guards are reset in the finally block, so a throwing listener cannot leave
            // selection blocked or events suppressed.
            try
            {
               /* prevent from being called again */
               fIgnoreEvent++;

               /* fire section changed */
               handleSectionChanged((SectionNode) sn);
                  
               // The section event always fires before the node-type event, and only the first
               // matching branch runs. A DefaultSectionNode produces an event only when its label
               // is exactly "Stub Functions".
               if (n instanceof StubfunctionNode)
               {
                  final StubfunctionNode vN = (StubfunctionNode) n;
                  
                  handleStubfunctionChanged(vN);
               } else if ((n instanceof PrologEpilogNode)
                  || (n instanceof CallTraceNode))
               {
                  handlePrologEpilogTraceNodeChanged(n);
               } else if ((n instanceof TestStepNode)
                  || (n instanceof TestCaseNode)
                  || (n instanceof TestObjectNode))
               {
                  final PrologEpilogObject peo;

                  // For test step, test case and test object nodes, the user object must be a
                  // PrologEpilogObject, or this cast throws ClassCastException.
                  peo = (PrologEpilogObject) n.getUserObject();
                  handlePrologEpilogObjectChanged(peo);
               } else if (n instanceof DeclarationNode) {
                  final DeclarationNode dn = (DeclarationNode) n;

                  handleDeclarationNodeChanged(dn);
               } else if (n instanceof DefinitionNode) {
                  final DefinitionNode dn = (DefinitionNode) n;
                  
                  handleDefinitionNodeChanged(dn);
               } else if (n instanceof DefaultSectionNode) {
                  /* handle the case when the stub function folder was selected */
                  if (n.toString().equals("Stub Functions"))
                     handleStubfunctionChanged(null);
               }
            } finally {
               /* allow selection changes again */
               isActivatingEditor = false;
               /* allow events now */
               fIgnoreEvent--;
            }
         }
      }
   }
}
