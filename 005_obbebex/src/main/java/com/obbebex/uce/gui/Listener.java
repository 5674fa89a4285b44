/*
 * Connects the editor's widgets, its tree and the open usercode document through static nested
 * handler classes, each created once in a static field of this class. The handlers share no state
 * of their own beyond one remembered language index; they call static methods and THIS singletons
 * on UCEFrame, UCETree, UCEDeclarationPane, UCECodeLanguagePane and UCEStubfunctionPane. Text and
 * call trace table changes mark the document modified, then add or remove tree nodes depending on
 * whether content remains. Tree node events select the matching editor pane, and editor tab events
 * select the matching tree node, so the two views follow each other in both directions.
 */
package com.obbebex.uce.gui;

import com.obbebex.uce.event.DefinitionDeclarationNodeChangeEvent;
import com.obbebex.uce.event.DefinitionDeclarationNodeChangeListener;
import com.obbebex.uce.event.EditorChangeEvent;
import com.obbebex.uce.event.EditorChangeListener;
import com.obbebex.uce.event.LanguageChangeEvent;
import com.obbebex.uce.event.LanguageChangeListener;
import com.obbebex.uce.event.ObjectChangeEvent;
import com.obbebex.uce.event.PrologEpilogNodeChangeEvent;
import com.obbebex.uce.event.PrologEpilogNodeChangeListener;
import com.obbebex.uce.event.PrologEpilogObjectChangeEvent;
import com.obbebex.uce.event.PrologEpilogObjectChangeListener;
import com.obbebex.uce.event.SectionChangeEvent;
import com.obbebex.uce.event.SectionChangeListener;
import com.obbebex.uce.event.StubfunctionNodeChangeEvent;
import com.obbebex.uce.event.StubfunctionNodeChangeListener;
import com.obbebex.uce.event.TextChangeListener;
import com.obbebex.uce.model.PrologEpilogObject;
import com.obbebex.uce.model.TestObject;
import com.obbebex.uce.model.TestStep;
import com.obbebex.uce.swing.JToolBarButton;
import com.obbebex.uce.tree.CallTraceNode;
import com.obbebex.uce.tree.DeclarationNode;
import com.obbebex.uce.tree.DefinitionNode;
import com.obbebex.uce.tree.PrologEpilogNode;
import com.obbebex.uce.tree.TestStepNode;
import com.obbebex.uce.tree.UCETreeNode;

import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The static nested listener classes of the user code editor GUI.
 */
public class Listener {

	// handles selection change events of the PrologEpilogTabPane
	static final PrologEditorChangedHandler PrologEditorTabListener = new PrologEditorChangedHandler();

	// handles declaration/definition node change events
	static final DefinitionDeclarationNodeChangeHandler DeclDefNodeListener = new DefinitionDeclarationNodeChangeHandler();

	// handles selection change events of the UCEDeclarationPane
	static final DeclarationEditorChangeHandler DeclEditorListener = new DeclarationEditorChangeHandler();

	// handles prolog/epilog object change events
	static final PrologEpilogObjectChangeHandler ProEpiObjectListener = new PrologEpilogObjectChangeHandler();

	// handles node selection change events of the UCETree
	static final PrologEpilogNodeChangeHandler ProEpiNodeListener = new PrologEpilogNodeChangeHandler();

	// handles UCEFrame section change events
	static final SectionChangeHandler SectionChangeListener = new SectionChangeHandler();

	// handles stubfunction node change events
	static final StubfunctionNodeChangeHandler StubNodeListener = new StubfunctionNodeChangeHandler();

	// handles text change events
	static final TextChangeHandler TextListener = new TextChangeHandler();

	// handles call trace table model changes
	static final CallTraceChangeListener TraceChangeListener = new CallTraceChangeListener();

	// handles selection change events of the UCECodeLanguagePane
	static final LanguagePaneChangeHandler handler = new LanguagePaneChangeHandler();
	
	/**
	 * Unlike the other handler fields, this one is public, so code outside this package can reach
	 * it.
	 */
	public static final RepeatCountChangeListener RepeatCountChangeListener = new RepeatCountChangeListener();

	// shared TextListener that adds or removes ProEpiNodes
	static class TextChangeHandler implements TextChangeListener {

		/**
		 * Additions and removals of prologs share one path: handleEvent decides from the code left
		 * in the object, not from the event kind, whether a tree node should exist.
		 */
		public void prologAdded(ObjectChangeEvent evt) {
			UCEFrame.getUsercodeDocument().setModified();
			handleEvent((PrologEpilogObject) evt.getObject(), true);
		}

		/**
		 * Identical to prologAdded on purpose, since removing one piece of code may still leave
		 * other prolog code that keeps the node.
		 */
		public void prologRemoved(ObjectChangeEvent evt) {
			UCEFrame.getUsercodeDocument().setModified();
			handleEvent((PrologEpilogObject) evt.getObject(), true);
		}

		public void epilogAdded(ObjectChangeEvent evt) {
			UCEFrame.getUsercodeDocument().setModified();
			handleEvent((PrologEpilogObject) evt.getObject(), false);
		}

		public void epilogRemoved(ObjectChangeEvent evt) {
			UCEFrame.getUsercodeDocument().setModified();
			handleEvent((PrologEpilogObject) evt.getObject(), false);
		}

		public void declarationAdded(ObjectChangeEvent evt) {
			UCEFrame.getUsercodeDocument().setModified();
			// add a node for Declaration/Definition
			UCETree.THIS.addDeclarationNode();
		}

		public void declarationRemoved(ObjectChangeEvent evt) {
			UCEFrame.getUsercodeDocument().setModified();
			// remove the declaration node in the UCE tree
			// if no declarations are left
			String tcName = UCEFrame.getUsercodeDocument()
					.getTestObjectName();
			// The test object is looked up by the document's test object name and must exist,
			// because its declarations are read without a null check.
			TestObject to = UCEFrame.getUsercodeDocument()
					.getModule().getTestObject(tcName);
			boolean b = true;
			// The node is removed only when all three flag combinations of getDeclarations return
			// something of length 0; the first non-empty result stops the checks.
			if (to.getDeclarations(true, false).length() > 0)
				b = false;
			else if (to.getDeclarations(false, false).length() > 0)
				b = false;
			else if (to.getDeclarations(false, true).length() > 0)
				b = false;
			if (b)
				UCETree.THIS.removeDeclarationNode();
		}

		public void definitionAdded(ObjectChangeEvent evt) {
			UCEFrame.getUsercodeDocument().setModified();
			// add a node for Declaration/Definition
			UCETree.THIS.addDefinitionNode();
		}

		public void definitionRemoved(ObjectChangeEvent evt) {
			UCEFrame.getUsercodeDocument().setModified();
			String tcName = UCEFrame.getUsercodeDocument()
					.getTestObjectName();
			TestObject to = UCEFrame.getUsercodeDocument()
					.getModule().getTestObject(tcName);
			// Only two flag combinations are checked here, (false, false) and (false, true), and
			// the node is removed only when both are empty.
			boolean b = true;
			if (to.getDefinitions(false, false).length() > 0)
				b = false;
			else if (to.getDefinitions(false, true).length() > 0)
				b = false;
			if (b)
				UCETree.THIS.removeDefinitionNode();
		}

		/**
		 * Works on the tree node currently selected as the prolog/epilog owner; with no such
		 * selection the event only marks the document modified, which the caller has already done.
		 */
		private void handleEvent(PrologEpilogObject obj, boolean isProlog) {
			UCETreeNode proEpiNode = UCETree.getSelectedProEpiNode();
			if (null == proEpiNode) {
				return;
			}
			if (isProlog)
				if (hasCode(obj, true))
					UCETree.THIS.addPrologNode(proEpiNode);
				else
					UCETree.THIS.removePrologNode(proEpiNode);
			else {
				if (hasCode(obj, false))
					UCETree.THIS.addEpilogNode(proEpiNode);
				else
					UCETree.THIS.removeEpilogNode(proEpiNode);
			}
		}

		/**
		 * Builds one key set by OR-ing two keys that differ only in the last flag, so code in
		 * either variant counts; for a prolog the middle flag is false (getKey(ANY_CODE, false,
		 * false) | getKey(ANY_CODE, false, true)), for an epilog it is true.
		 */
		private boolean hasCode(PrologEpilogObject obj, boolean isProlog) {
			return obj.hasCode(PrologEpilogObject.getKey(PrologEpilogObject.ANY_CODE, !isProlog, false)
					| PrologEpilogObject.getKey(PrologEpilogObject.ANY_CODE, !isProlog, true));
		}

	}

	static class CallTraceChangeListener implements TableModelListener {
		/**
		 * The test step comes from the shared call trace table, not from the event, so the table
		 * must already show the step whose settings changed.
		 */
		public void tableChanged(TableModelEvent e) {
			TestStep ts = CallTraceTable.getSharedInstance().getTestStep();
			UCEFrame.getUsercodeDocument().setModified();
			UCETreeNode proEpiNode = UCETree.getSelectedProEpiNode();
			if (null == proEpiNode) {
				return;
			}
			// When monitoring is on, the call trace node is added under the selected test step
			// node, or under the parent of the selected node if a child is selected; when it is
			// off, removal is asked of the selected node itself.
			if (ts.getIsCallTraceMonitored())
				if(proEpiNode instanceof TestStepNode){
					UCETree.THIS.addCallTraceNode(proEpiNode, ts);
				}else{
					//assume it's a Call Trace node then...
					UCETree.THIS.addCallTraceNode((DefaultMutableTreeNode) proEpiNode.getParent(), ts);
				}
			else
				UCETree.THIS.removeCallTraceNode(proEpiNode);
		}
	}

	static class LanguagePaneChangeHandler implements
			LanguageChangeListener {

		/**
		 * Index of the language tab that was selected before the current change; starts at 0 and
		 * is updated at the end of each languageChanged so the next event knows which pane to copy
		 * the editor choice from.
		 */
		int lastKnownLang = 0;

		/**
		 * Registers itself while Listener's static fields are initialized, so
		 * UCECodeLanguagePane.THIS must already exist at that point.
		 */
		LanguagePaneChangeHandler() {
			UCECodeLanguagePane.THIS.addLanguageListener(this);
		}

		/**
		 * Handle Language change event from the UCECodeLanguagePane
		 * 
		 */

		public void languageChanged(LanguageChangeEvent e) {
			PrologEpilogTabPane currentTp = UCECodeLanguagePane
					.getActivePETabPane();
			PrologEpilogTabPane lastTp = UCECodeLanguagePane
					.getPETabPane(lastKnownLang);
			int lastEditor = lastTp.getSelectedEditor();
			// editor 6 is carried over as editor 4
			if (lastEditor == 6) lastEditor = 4;
			currentTp.setSelectedEditor(lastEditor, false);
			// Read after the new pane is updated, so it records the language now shown.
			lastKnownLang = UCECodeLanguagePane.THIS.getSelectedIndex();
		}
	}
	
	/**
	 * Listener for the repeat count spinner.
	 * If the active document belongs to a test step,
	 * adjust the repeat count of that test step.
	 *
	 */
	public static class RepeatCountChangeListener implements ChangeListener {

		/**
		 * Acts only when the document of editor 4 in the active tab pane belongs to a TestStep;
		 * otherwise the spinner change is ignored.
		 */
		public void stateChanged(ChangeEvent e) {
			PrologEpilogTabPane activeTabPane = 
				UCECodeLanguagePane.getActivePETabPane();
			EditorDocument document =
				(EditorDocument)activeTabPane.getUsercodeEditor(
						4).getDocument();
			// The spinner value goes through toString and Long.parseLong, so an Integer 3 becomes
			// "3" and then 3L; a value that is not a whole number throws NumberFormatException.
			if (document.getPEObject() instanceof TestStep) {
				((TestStep)document.getPEObject()).setRepeatCount(
						Long.parseLong(
								(((JSpinner)e.getSource()).getValue().toString())));
				UCEFrame.getUsercodeDocument().setModified();
				//	update the UCETree to repaint the teststep that changed
				//	repeat count value
				SwingUtilities.invokeLater(
					new Runnable() {
						public void run() {
							UCETree.THIS.repaint();
						}
					});
			}
		}
		
	}

	static class StubfunctionNodeChangeHandler implements
			StubfunctionNodeChangeListener {

		public void stubFunctionChanged(StubfunctionNodeChangeEvent e) {
			UCEStubfunctionPane.setStubfunction(e.getStubfunction());
		}

	}

	/**
	 * SectionChangeHandler class
	 *  
	 */
	static class SectionChangeHandler implements SectionChangeListener {

		/**
		 * Shows the selected section in the UCEFrame.
		 *  
		 */

		public void sectionChanged(SectionChangeEvent e) {
			// The specific editor button is unlocked and deselected on every section change,
			// including unknown section numbers.
			JToolBarButton specificEditorButton = UCEAction.getToolBarButton("CMD_EDIT_SPECIFIC");
			specificEditorButton.setLocked(false);
			specificEditorButton.setSelected(false);
			// For each known section, the two panes that are being hidden are saved before the
			// splitter shows the third, so their edits are not lost; numbers other than 1 to 3
			// switch nothing.
			int section = e.getSection();
			// 1: stubfunctions, 2: declarations, 3: code
			if (1 == section) {
				UCEDeclarationPane.save();
				UCECodeLanguagePane.save();
				UCEFrame.getSplitter().setEditorComponent(
						UCEStubfunctionPane.THIS);
			} else if (2 == section) {
				UCEStubfunctionPane.save();
				UCECodeLanguagePane.save();
				// Before the declaration pane is shown it is set to node 0, the same index
				// DeclarationEditorChangeHandler uses for declarations.
				UCEDeclarationPane.performNodeChange(0);
				UCEFrame.getSplitter().setEditorComponent(
						UCEDeclarationPane.THIS);
			} else if (3 == section) {
				UCEStubfunctionPane.save();
				UCEDeclarationPane.save();
				UCEFrame.getSplitter().setEditorComponent(
						UCECodeLanguagePane.THIS);
			}
		}

	}

	/**
	 * PrologEpilogObjectChangeHandler class
	 *  
	 */
	static class PrologEpilogObjectChangeHandler implements
			PrologEpilogObjectChangeListener {

		/**
		 * Selects the new object in the splitter and shows its
		 * first object pane.
		 *  
		 */

		public void objectChanged(PrologEpilogObjectChangeEvent e) {
			// The object is selected before its pane index is chosen; pane 0 is the same index
			// used for a prolog in handlePrologEpilogNodeChanged.
			UCEFrame.getSplitter().selectObject(e.getObject());
			UCEFrame.getSplitter().selectObjectPane(e.getObject(), 0);
		}
	}

	/**
	 * PrologEpilogNodeChangeHandler class
	 *  
	 */
	static class PrologEpilogNodeChangeHandler implements
			PrologEpilogNodeChangeListener {

		/**
		 * Shows the new prolog in the PrologEpilogPane.
		 *  
		 */
		public void prologNodeChanged(PrologEpilogNodeChangeEvent e) {
			// The node's parent must be a UCETreeNode whose user object is a PrologEpilogObject,
			// or the casts throw ClassCastException.
			PrologEpilogNode pe = (PrologEpilogNode) e.getNode();
			handlePrologEpilogNodeChanged((PrologEpilogObject)((UCETreeNode) pe.getParent())
					.getUserObject(), PrologEpilogObject.ANY_PROLOG_MASK, false);
		}

		/**
		 * Shows the new epilog in the PrologEpilogPane.
		 *  
		 */
		public void epilogNodeChanged(PrologEpilogNodeChangeEvent e) {
			PrologEpilogNode pe = (PrologEpilogNode) e.getNode();
			handlePrologEpilogNodeChanged((PrologEpilogObject)((UCETreeNode) pe.getParent())
					.getUserObject(), PrologEpilogObject.ANY_EPILOG_MASK, true);
		}
		
		/**
		 * Shows the call trace view of the Test Step in the UCECodeLanguagePane.
		 *  
		 */
		public void ctraceNodeChanged(PrologEpilogNodeChangeEvent e) {
			CallTraceNode cn = (CallTraceNode) e.getNode();
			handleCallTraceNodeChanged((PrologEpilogObject)((UCETreeNode) cn.getParent())
					.getUserObject());
		}

		/**
		 * Selects the language pane and the object, then shows the prolog
		 * or epilog pane of the object.
		 * @param pe
		 * @param editor_t
		 * @param isEpilog
		 */
		private void handlePrologEpilogNodeChanged(PrologEpilogObject pe, int editor_t, boolean isEpilog) {
			// Order matters: language pane first, then object, then object pane, where 0 shows the
			// prolog and 1 the epilog.
			UCEFrame.getSplitter().selectLanguagePane(pe, editor_t);
			UCEFrame.getSplitter().selectObject(pe);
			UCEFrame.getSplitter().selectObjectPane(pe, (isEpilog ? 1 : 0));
		}

		private void handleCallTraceNodeChanged(PrologEpilogObject pe) {
			// The call trace view uses the prolog mask to choose the language pane and object pane
			// 2, next to prolog 0 and epilog 1.
			UCEFrame.getSplitter().selectLanguagePane(pe, PrologEpilogObject.ANY_PROLOG_MASK);
			UCEFrame.getSplitter().selectObject(pe);
			UCEFrame.getSplitter().selectObjectPane(pe, 2);
		}
	}

	/**
	 * DefinitionDeclarationNodeChangeHandler class
	 *  
	 */
	static class DefinitionDeclarationNodeChangeHandler implements
			DefinitionDeclarationNodeChangeListener {

		/**
		 * Shows the right editor: a DeclarationEditor or a DefinitionEditor.
		 *  
		 */

		public void nodeChanged(DefinitionDeclarationNodeChangeEvent e) {
			// DeclarationNode maps to index 0 and DefinitionNode to 1 for both the node change and
			// the editor; any other node type is ignored.
			Object selected = e.getNode();
			if (selected instanceof DeclarationNode) {
				UCEDeclarationPane.performNodeChange(0);
				UCEDeclarationPane.setSelectedEditor(0);
			} else if (selected instanceof DefinitionNode) {
				UCEDeclarationPane.performNodeChange(1);
				UCEDeclarationPane.setSelectedEditor(1);
			}
		}
	}

	static class PrologEditorChangedHandler implements EditorChangeListener {

		public void editorChanged(EditorChangeEvent e) {
			// Maps an editor index back to a tree node: editors 2 to 6 find the node by the string
			// form of the active pane's object. For example, editor 5 selects the epilog node of
			// that test step; indexes outside 0 to 6 select nothing.
			int editor = e.getEditor();
			// editors 0/1: test object, 2/3: test case, 4-6: test step
			if (0 == editor || 1 == editor) {
				UCETree.selectNode(UCETreeNode.TESTOBJECT_NODE_CLASS, 
						0 == editor ? UCETreeNode.PROLOG_NODE_CLASS : UCETreeNode.EPILOG_NODE_CLASS);
			} else if (2 == editor || 3 == editor) {
				UCETree.selectNode(UCECodeLanguagePane.getActivePETabPane()
				     .getPEObject().toString(), UCETreeNode.TESTCASE_NODE_CLASS,
				     2 == editor ? UCETreeNode.PROLOG_NODE_CLASS : UCETreeNode.EPILOG_NODE_CLASS);
			} else if (4 == editor || 5 == editor || 6 == editor) {
				UCETree.selectNode(UCECodeLanguagePane.getActivePETabPane().getPEObject().toString(), 
						UCETreeNode.TESTSTEP_NODE_CLASS, 
						6 == editor ? UCETreeNode.CALLTRACE_NODE_CLASS :
							 			(
							 				4 == editor ? UCETreeNode.PROLOG_NODE_CLASS : 
							 							  UCETreeNode.EPILOG_NODE_CLASS));
			}
		}
	}

	/**
	 * DeclarationEditorChangeHandler class
	 *  
	 */
	static class DeclarationEditorChangeHandler implements
			EditorChangeListener {

		/**
		 * Shows the right section node in the UCETree.
		 *  
		 */

		public void editorChanged(EditorChangeEvent e) {
			// Editor 0 looks up the "Declarations" node and editor 1 the "Definitions" node, and
			// each also updates the declaration pane to the same index.
			int editor = e.getEditor();
			DefaultMutableTreeNode node = null;
			if (0 == editor) {
				node = UCETree.THIS.getNode(
						"Declarations",
						UCETreeNode.DECLARATION_NODE_CLASS);

				UCEDeclarationPane.performNodeChange(0);
				UCEDeclarationPane.setSelectedEditor(editor);
			} else if (1 == editor) {
				node = UCETree.THIS.getNode(
						"Definitions",
						UCETreeNode.DEFINITION_NODE_CLASS);

				UCEDeclarationPane.performNodeChange(1);
				UCEDeclarationPane.setSelectedEditor(editor);
			}
			// Falls back to the combined section node when the editor index is neither 0 nor 1 or
			// when the lookup found no node.
			if (null == node) {
				node = UCETree.THIS.getNode("Declarations/Definitions",
						UCETreeNode.SECTION_NODE_CLASS);
			}
			UCETree.THIS.selectNode(node, false);
		}
	}
}
