/*
 * Lets a JFace tree viewer walk CVTreeNode trees by reading each node's children and parent links;
 * the viewer's input node is not shown itself, and only its children become the top-level rows.
 */
package com.obbebex.tessy.coverageviewer.tree;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class MyTreeContentProvider<T extends CVTreeNode> implements
		ITreeContentProvider {

	
	public Object[] getChildren(Object element) {
		
		// Anything that is not a CVTreeNode, including null, yields null rather than an empty
		// array.
		if (element!=null && element instanceof CVTreeNode)
			return ((CVTreeNode)element).getChildren().toArray();
		 
		return null;
		
	}

	public Object getParent(Object element) {
	  
		if (element!=null && element instanceof CVTreeNode)
			return ((CVTreeNode)element).getParent();
		 
		return null;
		
		
	}

	public boolean hasChildren(Object element) {
		
		
		if (element!=null && element instanceof CVTreeNode)
			return ((CVTreeNode)element).getChildren().isEmpty() == false;
		 
		return false;
	
		
	}

	public Object[] getElements(Object inputElement) {
		
		return getChildren(inputElement);
		
	}

	public void dispose() {
	
		
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	
		
	}

}
