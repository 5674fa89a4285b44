package com.obbebex.tessy.tie.view.operations;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tie.view.ViewModelBuilder;
import com.obbebex.tessy.tie.view.model.TreeObject;
import com.obbebex.tessy.tie.view.model.TreeObjectFactory;
import com.obbebex.tessy.tie.view.model.TreeParent;

/**
 * Undoable move of a single interface variable into or out of the "Unused" subtree; the direction
 * flag is interpreted as in the function move.
 */
public class MoveVariableOperation extends AbstractTIEOperation {
	
	private final TreeParent root;
	private final int id;
	private final boolean unused;
	
	public MoveVariableOperation(TreeParent root, IFObject ifObject, boolean unused) {
		this.root = root;
		this.id = ifObject.getId();
		this.unused = unused;
	}

	@Override
	public String getLabel() {
		return "Move Variable";
	}
	
	@Override
	protected void doExecute() {
		doRedo();
	}

	@Override
	protected void doUndo() {
		doMoveVariable(!unused);
	}

	@Override
	protected void doRedo() {
		doMoveVariable(unused);
	}
	
	private void doMoveVariable(boolean unused) {
		TreeParent insertat = null;
		String nodename = "";
		// When moving into "Unused", the target section is searched under the "Unused" child
		// instead of the root.
		TreeParent localRoot = root;

		TreeObject treeObject = findInterfaceTreeObject(id);
		IFObject ifObject = treeObject.getIFObject();
		IDBFunction function = getFunction();
		// The target section name comes from the scope; a variable whose scope is not extern
		// always goes to "Global Variables". With one section for globals and externals both go
		// to "Global and External Variables".
		nodename = ifObject.getScope() == IFScope.EXTERN ? "External Variables" : "Global Variables";
		

		// move to unused node
		if (!unused) {
			for (TreeObject to : root.getChildren()) {
				if (to.toString().equals("Unused")) {
					localRoot = (TreeParent) to;
					break;
				}
			}
			ifObject = function.removeVariable(ifObject);
		}
		// move from unused node
		else {
			ifObject = function.moveVariable(ifObject);
		}
		// find node to insert into
		for (TreeObject to : localRoot.getChildren()) {
			if (to.toString().equals(nodename) || to.toString().equals(ViewModelBuilder.GLOBAL_AND_EXTERNAL)) {
				insertat = (TreeParent) to;
				break;
			}
		}

		// If the section node is missing or the model returns null, the tree is left unchanged
		// even though the model call has already run.
		if (insertat != null && ifObject != null) {
			treeObject.getParent().removeChild(treeObject);
			treeObject = TreeObjectFactory.createTreeObject(insertat, ifObject, null);
			insertat.addChild(treeObject);
			treeObject.setUnused(!unused);
		}
	}

}
