/*
 * Singleton panel that wraps one StubfunctionEditor for showing and saving a stub function. A
 * function is either global or specific to the module's first test object. setStubfunction shows
 * the specific version whenever one exists. setSpecificCode copies a function into specific mode
 * or removes that copy to fall back to the global one, then updates the selected tree node and
 * marks the document modified. The toolbar's CMD_EDIT_SPECIFIC toggle is kept in step with the
 * shown function's flag. registerKeyBindings must run before the other methods because it creates
 * the editor.
 */
package com.obbebex.uce.gui;

import com.obbebex.uce.model.Module;
import com.obbebex.uce.model.PrologEpilogObject;
import com.obbebex.uce.model.Stubfunction;
import com.obbebex.uce.tree.PrologEpilogNode;
import com.obbebex.uce.tree.StubfunctionNode;
import com.obbebex.uce.tree.UCETreeNode;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

public class UCEStubfunctionPane extends JPanel implements UCEEditorPane {

	/**
	 * Created when the class loads. Its editor field stays null until registerKeyBindings is
	 * called.
	 */
	public static final UCEStubfunctionPane THIS = new UCEStubfunctionPane();
	private StubfunctionEditor fStubfunctionEditor;

	private UCEStubfunctionPane() {
		super(new BorderLayout());
	}

	public static final void registerKeyBindings(HashMap keyBindings) {
		THIS.fStubfunctionEditor = new StubfunctionEditor(keyBindings);
		THIS.add(THIS.fStubfunctionEditor, BorderLayout.CENTER);
	}
	
	/**
	 * Deferred to the event thread so the toolbar toggle is synced after the pane joins a
	 * displayed hierarchy.
	 */
	public void addNotify() {
		super.addNotify();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setSpecificButtonState();
			}
		});
	}
	
	/**
	 * Example: if a global function "foo" is passed and the module also holds a "foo" under the
	 * first test object's name, that specific one is shown. The editor is added back after
	 * removeAll. A null argument leaves the pane empty.
	 */
	static void setStubfunction(Stubfunction stubfunction) {
		if (null != stubfunction) {
			if (!stubfunction.getSpecific()) {
				Module module = UCEFrame.getUsercodeDocument().getModule();
				String specificName = module.getFirstTestObject().toString();
				String name = stubfunction.getName();
				if (null != module.getStubfunction(name, specificName)) {
					stubfunction = module.getStubfunction(name, specificName);
				}
			}
			THIS.fStubfunctionEditor.setStubfunction(stubfunction);
			
			THIS.removeAll();
			THIS.add(THIS.fStubfunctionEditor, BorderLayout.CENTER);
		} else {
			THIS.removeAll();			
		}
		THIS.revalidate();
		THIS.repaint();
		THIS.setSpecificButtonState();
	}
	
	/**
	 * Empties the editor but leaves it in the panel.
	 */
	public void clearAll() {
		fStubfunctionEditor.setStubfunction(null);
	}
	
	/**
	 * The toggle is selected only when a tree node is selected, the editor holds a function, and
	 * that function is specific. In all other cases it is cleared. The button is the one
	 * UCEToolBar registers under this key.
	 */
	private void setSpecificButtonState() {
		boolean specific = false;
		Stubfunction stubfunction;
		
		if ((null != getNode()) && (null != (stubfunction = fStubfunctionEditor.getStubfunction()))) {
			specific = stubfunction.getSpecific();
		}
		
		UCEAction.getToolBarButton("CMD_EDIT_SPECIFIC").setSelected(specific);
	}
	
	static void save() {
		THIS.fStubfunctionEditor.save();
	}
	
	public Editor getEditorComponent() {
		return fStubfunctionEditor.getEditor();
	}
	
	public void copy() {
		if (getEditorComponent() != null) {
			getEditorComponent().copy();
		}
	}
	
	public void cut() {
		if (getEditorComponent() != null) {
			getEditorComponent().cut();
		}
	}
	
	public void paste() {
		if (getEditorComponent() != null) {
			getEditorComponent().paste();
		}
	}
	
	/**
	 * Returns false when there is no editor, or when the selection is null or empty.
	 */
	public boolean hasSelection() {
		if (getEditorComponent() == null)
            return false;
		else {
			String selection = getEditorComponent().getSelectedText();
			if (null == selection)
				return false;
			else
				return selection.length() > 0;
		}
	}
	
	public boolean hasGeneratedCode() {
		return false;
	}
	
	/**
	 * True only while a stub function node is selected in the tree.
	 */
	public boolean hasSpecificCode() {
		return getNode() instanceof StubfunctionNode;
	}
	
	/**
	 * Requires the editor to hold a function, because getName is called on it directly. In
	 * specific mode a copy is flagged and added under the first test object's name. Otherwise that
	 * entry is removed and the function is looked up again with a null specific name.
	 */
	public void setSpecificCode(boolean specific) {
		Stubfunction stubfunction = fStubfunctionEditor.getStubfunction();
		Module module = UCEFrame.getUsercodeDocument().getModule();
		String specificName = module.getFirstTestObject().toString();
		String name = stubfunction.getName();
		
		if (specific) {
			// transfer selected stubfunction in specific mode
			stubfunction = new Stubfunction(stubfunction);
			stubfunction.setSpecific(specific);
			module.addStubfunction(stubfunction, specificName);
		} else {
			// transfer selected stubfunction in global mode
			module.removeStubfunction(name, specificName);
			stubfunction = module.getStubfunction(name, null);
		}
		
		// update node
		DefaultMutableTreeNode node = getNode();
		if (node instanceof StubfunctionNode) {
			((StubfunctionNode)node).setStubfunction(stubfunction);
		}
		
		// set documents
		setStubfunction(stubfunction);
		
		// document has been modified
		UCEFrame.getUsercodeDocument().setModified();
	}
	
	private DefaultMutableTreeNode getNode() {
		return UCETree.THIS.getSelectedNode();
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

		private int getKey() {
			return UCECodeLanguagePane.getSelectedLanguage();
		}

		private DefaultMutableTreeNode getSelectedNode() {
			return UCETree.THIS.getSelectedNode();
		}
		
		/**
		 * Match test, not an ordering: it returns 0 when arg1 has fNode's node and object type and
		 * has code for fKey, and -1 otherwise.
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
