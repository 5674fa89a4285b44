/*
 * Base for the nodes of this tree, wrapping a user object. When that object is a PropertyObject,
 * the label, enabled flag, active flag and state are read from it, with fixed fallbacks otherwise.
 * Subclasses decide renaming and which dropped nodes they accept. Writability is stored per node
 * unless the parent is an EEDefaultTreeNode; in that case reads and writes go to the parent, so
 * its children share one flag.
 */
package com.obbebex.ee.tree;

import com.obbebex.ee.property.PropertyObject;
import com.obbebex.ee.util.IconManager;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public abstract class EETreeNode extends DefaultMutableTreeNode {
    
    protected boolean fIsWritable = false;

    public EETreeNode(Object node ) {
        super(node);
    }
    
    public EETreeNode(String sectionStr) {
        super(sectionStr);
    }

    @Override
    public String toString() {
        // Falls back to the wrapped object's own text when it is not a PropertyObject, as with
        // plain section labels.
        PropertyObject tmpSrc = getPropertyObject();
        return (tmpSrc == null)? super.toString() : tmpSrc.toString();
    }
    
    public abstract boolean isNameEditable();
    
    public abstract void setName(String name);
    
    /**
     * The path is resolved through the system class loader, so it is relative to the classpath
     * root.
     */
    protected static Icon loadIcon(String iconPath) {
        return new ImageIcon(ClassLoader.getSystemResource(iconPath));
    }
    
    public EETreeNode parentNode() {
        TreeNode treeNode = getParent();
        if( treeNode instanceof EETreeNode ) {
            return (EETreeNode)treeNode;
        }
        // root or parent of another node type
        return null;
    }
    
    public boolean getEnabled() {
        // Only declaration and environment nodes carry an enabled flag. Other nodes, and nodes
        // without a property object, report true, and setEnabled leaves them unchanged.
        if(this instanceof EEDeclarationNode || this instanceof EEEnvironmentNode ) {
            PropertyObject propertyObject = getPropertyObject();
            if( propertyObject != null ) {
                return propertyObject.getEnabled();
            }
        }
        return true;
    }
    
    
    public void setEnabled(boolean enabled) {
        if(this instanceof EEDeclarationNode || this instanceof EEEnvironmentNode ) {
            PropertyObject propertyObject = getPropertyObject();
            if( propertyObject != null ) {
                propertyObject.setEnabled(enabled);
            }
        }
    }
    
    public Icon getClosedIcon() { 
        return IconManager.getIcon(this);
    }
    
    public Icon getLeafIcon() {
        return IconManager.getIcon(this);
    }
    
    public Icon getOpenIcon() {
        return IconManager.getIcon(this);
    }
    
    public abstract boolean accept(EETreeNode node);

    public PropertyObject getPropertyObject() {
        if( getUserObject() instanceof PropertyObject ) {
            return (PropertyObject)getUserObject();
        }

        return null;
    }
    public boolean getActive() {
        // Only environment nodes report activity; every other node, or one lacking a property
        // object, counts as active.
        if(this instanceof EEEnvironmentNode) {
            PropertyObject propertyObject = getPropertyObject();
            if( propertyObject != null ) {
                return propertyObject.getActive();
            }
        }
        return true;
    }
    
    public long getState() {
        
        PropertyObject propertyObject = getPropertyObject();
        if(propertyObject != null) {
            return propertyObject.getState();
        }
        
        // Nodes without a property object report state 0.
        return 0L;
    }
    
    public boolean isWritable() {
        EETreeNode parentNode = parentNode();
        // Unless EEDefaultTreeNode overrides this, the parent repeats the same check. The flag
        // therefore lives on the highest of a run of EEDefaultTreeNode ancestors, and setWritable
        // follows the same path.
        if( parentNode instanceof EEDefaultTreeNode ) {
            return parentNode.isWritable();
        }
        return fIsWritable;
    }

    public void setWritable(boolean writable) {
        EETreeNode parentNode = parentNode();
        if( parentNode instanceof EEDefaultTreeNode ) {
            parentNode.setWritable(writable);
        } else {
            this.fIsWritable = writable;
        }
    }
}
