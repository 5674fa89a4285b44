/*
 * Exposes a tree of SCETreeNode objects to a JFace viewer, taking roots, children and parents
 * directly from the nodes. An object that is not an SCETreeNode yields null for its children and
 * parent.
 */
package com.obbebex.tessy.scenarioeditor.tree;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider. 
 */
public class ProjectTreeContentProvider implements IStructuredContentProvider, ITreeContentProvider {

  @Override
  public Object[] getElements(Object inputElement) {
    // The viewer's top-level elements are the input node's children, so the input itself is not
    // shown.
    return getChildren(inputElement);
  }

  @Override
  public void dispose() {
  }

  @Override
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
  }

  @Override
  public Object[] getChildren(Object parentElement) {
    if(parentElement instanceof SCETreeNode) {
      return ((SCETreeNode)parentElement).getChildren().toArray();
    } else {
      return null;
    }
  }

  @Override
  public Object getParent(Object element) {
    if(element instanceof SCETreeNode) {
      return ((SCETreeNode)element).getParent();
    } else {
      return null;
    }
  }

  @Override
  public boolean hasChildren(Object element) {
    if(element instanceof SCETreeNode) {
      if(((SCETreeNode)element).getChildren().isEmpty()) return false;
    }
    
    // Only an SCETreeNode with an empty child list reports false. Any other object reports true,
    // even though getChildren returns null for it.
    return true;
    
  }

}
