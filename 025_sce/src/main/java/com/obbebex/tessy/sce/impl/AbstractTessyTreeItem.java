/*
 * Base tree item in which almost every member throws a RuntimeException reading "Operation not
 * supported!", so a subclass overrides only the operations it actually supports. The two child
 * lookups are the exception: they return null.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.TessyTreeItem;

import java.util.List;

public abstract class AbstractTessyTreeItem implements TessyTreeItem {
    /**
     * getChilds, hasChilds and isLeaf all throw here, so a tree walker that reaches a subclass
     * that does not override them fails instead of treating the node as a leaf.
     */
    public List<TessyTreeItem> getChilds() {
        throw new RuntimeException("Operation not supported!");
    }

    @Override
    public long getForeignId() {
        throw new RuntimeException("Operation not supported!");
    }

    @Override
    public String getName() {
        throw new RuntimeException("Operation not supported!");
    }

    @Override
    public TessyTreeItem getParent() {
        throw new RuntimeException("Operation not supported!");
    }

    public boolean hasChilds() {
        throw new RuntimeException("Operation not supported!");
    }

    public boolean isLeaf() {
        throw new RuntimeException("Operation not supported!");
    }

    @Override
    public TessyTreeItem removeChild(TessyTreeItem child) {
        throw new RuntimeException("Operation not supported!");
    }

    public void setName(String name) {
        throw new RuntimeException("Operation not supported!");
    }

    public void setParent(TessyTreeItem parent) {
        throw new RuntimeException("Operation not supported!");
    }

    public DropType accept(TessyTreeItem drag) {
        throw new RuntimeException("Operation not supported!");
    }

    /**
     * The lookup returns null rather than throwing, so a search by id on a subclass that does not
     * override it reads as "not found".
     */
    public TessyTreeItem getChildById(long id) {
        return null;
    }

    public TessyTreeItem getChildByForeignId(long id) {
        return null;
    }

}
