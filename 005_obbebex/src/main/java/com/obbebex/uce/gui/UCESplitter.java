/*
 * Builds the main split view: a scrolling tree on the left and a right-hand panel that holds one
 * editor component at a time. The constructor loads the document into the tree and into the
 * declaration and code-language panes, and gives the panes one shared map of keyboard shortcuts.
 * It then wires change listeners from those panes and the tree to handlers in Listener. Copy, cut,
 * paste, save, clear and the generated-code toggle are forwarded either to the editor now in the
 * right panel or to the static pane singletons. The nested KeyHandler moves the tree selection on
 * Ctrl+Page Up and Ctrl+Page Down.
 */
package com.obbebex.uce.gui;

import com.obbebex.uce.model.PrologEpilogObject;
import com.obbebex.uce.model.TestCase;
import com.obbebex.uce.model.TestObject;
import com.obbebex.uce.model.TestStep;
import com.obbebex.uce.model.UsercodeDocument;
import com.obbebex.uce.tree.PrologEpilogNode;
import com.obbebex.uce.tree.StubfunctionNode;
import com.obbebex.uce.tree.UCETreeModelBuilder;
import com.obbebex.uce.tree.UCETreeNode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

public class UCESplitter extends JSplitPane {

	/**
	 * Keeps at most one child, at index 0, which is the current editor. It is null until
	 * createRightComponent runs, so setEditorComponent must not be called before that.
	 */
	private JPanel fRightComponent;	

	/**
	 * Requires the module's first test object to have at least one test case, and the first case
	 * to have at least one step. Otherwise the get(0) calls at the end throw.
	 */
	UCESplitter(UsercodeDocument usercodeDocument) {
		TestObject firstTestObject = usercodeDocument.getModule().getFirstTestObject();
		
		UCETree.displayDocument(usercodeDocument);
		
		HashMap keyBindings = getKeyBindings();
		
		// Must come first, because registerKeyBindings creates the stub function editor that the
		// pane's other static methods dereference.
		UCEStubfunctionPane.registerKeyBindings(keyBindings);
		UCEDeclarationPane.displayDocument(firstTestObject, keyBindings);
		UCECodeLanguagePane.displayDocument(usercodeDocument, keyBindings);

		JScrollPane treeView = new JScrollPane(UCETree.THIS);
		treeView.setMinimumSize(new Dimension(200, 370));

		setLeftComponent(treeView);
		// The right panel must exist before the next line swaps an editor into it.
		setRightComponent(createRightComponent());
		
		setEditorComponent(UCECodeLanguagePane.THIS);

		//Changelisteners.
		UCEDeclarationPane.addEditorChangeListener(Listener.DeclEditorListener);
		UCEDeclarationPane.addTextChangeListener(Listener.TextListener);
		UCECodeLanguagePane.addTextChangeListener(Listener.TextListener);
		UCECodeLanguagePane.addEditorChangeListener(Listener.PrologEditorTabListener);
		UCETree.THIS.addSectionChangeListener(Listener.SectionChangeListener);
		UCETree.THIS.addStubfunctionNodeChangeListener(Listener.StubNodeListener);
		UCETree.THIS.addDefinitionDeclarationNodeChangeListener(Listener.DeclDefNodeListener);
		UCETree.THIS.addPrologEpilogObjectChangeListener(Listener.ProEpiObjectListener);
		UCETree.THIS.addPrologEpilogNodeChangeListener(Listener.ProEpiNodeListener);

		// Runs after every listener is registered, so any selection events these calls fire reach
		// the handlers.
		UCETree.selectNode(UCETreeNode.TESTOBJECT_NODE_CLASS);
		UCETree.selectNode(UCETreeNode.TESTOBJECT_NODE_CLASS, UCETreeNode.PROLOG_NODE_CLASS);
		// Opens the code pane on the first step of the first test case.
		UCECodeLanguagePane.setPrologEpilogObject((TestStep)
				((TestCase)firstTestObject.getTestCases().get(0)).getTestSteps().get(0));
	}

	/**
	 * Keeps the split pane itself out of keyboard focus traversal.
	 */
	public boolean isFocusable() {
		return false;
	}
	
	/**
	 * Maps shortcut names to handlers. The two paging entries are KeyHandler instances, and the
	 * save entry is the shared CMD_FILE_SAVE action. The same map goes to the stub function,
	 * declaration and code-language panes.
	 */
	private HashMap getKeyBindings() {
		HashMap keyBindings = new HashMap();
		
		keyBindings.put(new String("C+PAGE_UP"), new KeyHandler(KeyEvent.VK_PAGE_UP, InputEvent.CTRL_MASK));
		keyBindings.put(new String("C+PAGE_DOWN"), new KeyHandler(KeyEvent.VK_PAGE_DOWN, InputEvent.CTRL_MASK));
		keyBindings.put(new String("C+S"), UCEAction.getAction("CMD_FILE_SAVE"));
		
		return keyBindings;
	}
	
	private JPanel createRightComponent() {
		fRightComponent = new JPanel(new BorderLayout());
		fRightComponent.setBorder(BorderFactory.createEmptyBorder());
		fRightComponent.setMinimumSize(new Dimension(300, 370));

		return fRightComponent;
	}
	
	/**
	 * The preferred size is pinned to the current size so the split pane keeps its divider while
	 * the child is swapped. Only index 0 is removed, which keeps the panel at one child. Later, on
	 * the event thread, the panel takes the new editor's preferred size and lays out again.
	 */
	protected void setEditorComponent(final JComponent component) {
        final Dimension size = fRightComponent.getSize();

        fRightComponent.setPreferredSize(size);

        if (fRightComponent.getComponentCount() > 0) {
            fRightComponent.remove(0);
        }

        fRightComponent.add(component);
        SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				fRightComponent.setPreferredSize(component.getPreferredSize());
				fRightComponent.revalidate();
				fRightComponent.repaint();
			}
		});
	}
    
    private JComponent getEditorComponent() {
        if (fRightComponent.getComponentCount() > 0) {
            return (JComponent)(fRightComponent.getComponent(0));
        } else {
            return null;
        }
    }
    
	/**
	 * Any exception is printed and swallowed, so a failure partway through leaves the document,
	 * the panes and the tree only partly cleared.
	 */
	void clearAll() {
		// clear UsercodeDocument
		try {
			UsercodeDocument usercodeDocument = UCEFrame.getUsercodeDocument();
			usercodeDocument.clearDocument();
			
			// clear editor panes
			UCEStubfunctionPane.THIS.clearAll();
			UCEDeclarationPane.THIS.clearAll();
			UCECodeLanguagePane.THIS.clearAll();
			
			// clear tree
			UCETree.THIS.setModel(new UCETreeModelBuilder(usercodeDocument).getModel());
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setEditorComponent(UCECodeLanguagePane.THIS);
					UCETree.THIS.expandAll();
					UCETree.THIS.selectNode(UCETree.THIS.getNode(null, null, UCETreeNode.TESTOBJECT_NODE_CLASS), false);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	void save() {
		// save all editor panes
		UCEStubfunctionPane.save();
		UCEDeclarationPane.save();
		UCECodeLanguagePane.save();
	}
    
    JComponent getSelectedEditorPane() {
    	return getEditorComponent();
    }
    
	protected void selectObject(PrologEpilogObject object) {
		UCECodeLanguagePane.setPrologEpilogObject(object);
	}

	/**
	 * The requested bits are first narrowed to the languages the object has code for. The pane
	 * switches only when that mask shares no bit with the current language, and it then takes the
	 * first of source, script or Python present in the mask. If the object has none of the
	 * requested languages, the mask is zero and nothing changes.
	 */
	protected void selectLanguagePane(PrologEpilogObject object, int selectedLanguage) {
		int mask = object.getCode() & selectedLanguage;
		
		if (0 == (mask & UCECodeLanguagePane.getSelectedLanguage())) {
			if (0 != (mask & PrologEpilogObject.ANY_SOURCE)) {
				UCECodeLanguagePane.setSelectedLanguage(UCECodeLanguagePane.SOURCE);
			} else if (0 != (mask & PrologEpilogObject.ANY_SCRIPT)) {
				UCECodeLanguagePane.setSelectedLanguage(UCECodeLanguagePane.SCRIPT);
			} else if (0 != (mask & PrologEpilogObject.ANY_PYTHON)) {
				UCECodeLanguagePane.setSelectedLanguage(UCECodeLanguagePane.PYTHON);
			}
		}
	}

	/**
	 * The tab index is the prolog offset for the object's kind plus the language value. For
	 * example, a TestCase selects editor TESTCASE_PROLOG + selectedLanguage. Any other object type
	 * returns without selecting anything.
	 */
	protected void selectObjectPane(PrologEpilogObject object, int selectedLanguage) {
		final PrologEpilogTabPane pePane = UCECodeLanguagePane.getActivePETabPane();
		int offset;
		
		if (object instanceof TestObject) {
			offset = PrologEpilogTabPane.TESTOBJECT_PROLOG;
		} else if (object instanceof TestCase) {
			offset = PrologEpilogTabPane.TESTCASE_PROLOG;
		} else if (object instanceof TestStep) {
			offset = PrologEpilogTabPane.TESTSTEP_PROLOG;
		} else {
			return;
		}
		pePane.setSelectedEditor(offset + selectedLanguage, false);
	}
	
	/**
	 * Requires the right panel's child to implement UCEEditorPane, otherwise the cast throws. It
	 * returns null when the panel is empty.
	 */
	private UCEEditorPane getEditorPane() {
		return (UCEEditorPane)getSelectedEditorPane();
	}
	void copy() {
		if (getEditorPane() != null) {
			getEditorPane().copy();
		}
	}
	
	void cut() {
		if (getEditorPane() != null) {
			getEditorPane().cut();
		}
	}
	
	void paste() {
		if (getEditorPane() != null)
			getEditorPane().paste();
	}
	
	/**
	 * Needs an editor in the right panel, because the result of getEditorPane is used without a
	 * null check.
	 */
	boolean isSelected() {
		return getEditorPane().hasSelection();
	}

	void showGeneratedCode(boolean show) {
		UCECodeLanguagePane.showGeneratedCode(show);
		UCEDeclarationPane.showGeneratedCode(show);
	}

	/**
	 * KeyHandler classes 
	 */
	private class KeyHandler implements ActionListener {
		int fKey, fModifier;

		KeyHandler(int key, int modifier) {
			fKey = key;
			fModifier = modifier;
		}

		public void actionPerformed(ActionEvent arg0) {
			if ((fKey == KeyEvent.VK_PAGE_UP) && (fModifier == InputEvent.CTRL_MASK)) {
				handleCtrlPageUp();
			} else if ((fKey == KeyEvent.VK_PAGE_DOWN) && (fModifier == InputEvent.CTRL_MASK)) {
				handleCtrlPageDown();
			}
		}

		/**
		 * On a stub function node it moves to the previous sibling, and stays put at the first
		 * one. On a prolog or epilog node it collects the matching nodes under the test object
		 * node and steps one back. On any other node it reselects the current node.
		 */
		private void handleCtrlPageUp() {
			DefaultMutableTreeNode curNode = getSelectedNode();
			
			if (null != curNode) {
				if (curNode instanceof StubfunctionNode) {
					curNode = curNode.getPreviousSibling();
				} else if (curNode instanceof PrologEpilogNode) { // go to the same section of the next or prev step/case/object
					PrologEpilogNodeComparator comparator = new PrologEpilogNodeComparator((PrologEpilogNode)curNode, getKey());
					DefaultMutableTreeNode root = UCETree.THIS.getNode(null, null, UCETreeNode.TESTOBJECT_NODE_CLASS);
					List list = UCETree.THIS.getNodeList(root, comparator);
					if (null != list) {
						int index = list.indexOf(curNode);
						// This is cleared only once a list exists, so a node missing from the
						// list, or the first entry, leaves the selection unchanged. A null list
						// reselects the current node.
						curNode = null;
						if (-1 != index) {
							index--;
							if (index >= 0) {
								curNode = (DefaultMutableTreeNode)list.get(index);
							}
						}
					}
				}
			}
			if (null != curNode) {
				UCETree.THIS.selectNode(curNode, true);
			}
		}

		/**
		 * Mirrors handleCtrlPageUp but moves forward. It stops at the last sibling or the last
		 * entry in the list.
		 */
		private void handleCtrlPageDown() {
			DefaultMutableTreeNode curNode = getSelectedNode();

			if (null != curNode) {
				if (curNode instanceof StubfunctionNode) {
					curNode = curNode.getNextSibling();
				} else if (curNode instanceof PrologEpilogNode) { // go to the same section of the next or prev step/case/object
					PrologEpilogNodeComparator comparator = new PrologEpilogNodeComparator((PrologEpilogNode)curNode, getKey());
					DefaultMutableTreeNode root = UCETree.THIS.getNode(null, null, UCETreeNode.TESTOBJECT_NODE_CLASS);
					List list = UCETree.THIS.getNodeList(root, comparator);
					if (null != list) {
						int index = list.indexOf(curNode);
						curNode = null;
						if (-1 != index) {
							index++;
							if (index < list.size()) {
								curNode = (DefaultMutableTreeNode)list.get(index);
							}
						}
					}
				}
			}
			if (null != curNode) {
				UCETree.THIS.selectNode(curNode, true);
			}
		}

		/**
		 * The code pane's selected language is the filter key, so paging skips nodes that have no
		 * code in that language.
		 */
		private int getKey() {
			return UCECodeLanguagePane.getSelectedLanguage();
		}

		private DefaultMutableTreeNode getSelectedNode() {
			return UCETree.THIS.getSelectedNode();
		}
		
		/**
		 * Used as a match test rather than an ordering: arg0 is ignored, and compare returns 0 for
		 * a match and -1 otherwise. A node matches when its class and its user object's class are
		 * the same as, or subclasses of, those of fNode, and the object has code for fKey.
		 */
		private class PrologEpilogNodeComparator implements Comparator {
			private PrologEpilogNode fNode;
			private int fKey;

			PrologEpilogNodeComparator(PrologEpilogNode node, int key) {
				fNode = node;
				fKey = key;
			}

			public int compare(Object arg0, Object arg1) {
				if (fNode.getClass().isAssignableFrom(arg1.getClass())) {
					PrologEpilogObject object0 = (PrologEpilogObject)fNode.getUserObject();
					PrologEpilogObject object1 = (PrologEpilogObject)((PrologEpilogNode)arg1).getUserObject();
					if (object0.getClass().isAssignableFrom(object1.getClass()) && object1.hasCode(fKey)) {
						return 0;
					}
				}
				return -1;
			}

			public boolean equals(Object obj) {
				return super.equals(obj);
			}
		}
	}
}
