/*
 * Root of the table tree that owns a list of named categories plus one internal "unnamed"
 * category, and passes category and entry changes on to registered listeners. Its children are the
 * unnamed category's entries followed by the named categories. update refills existing categories
 * from new ones matched by name prefix, and lookups match category names by substring.
 */
package com.obbebex.tessy.scenarioeditor.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.util.PropertyChangeEvent;

public class TreeModelManager extends TableTreeElement {

    private Object resource;

    private Category unnamedCategory;

    private List<Category> categories;

    private List<TreeModelManagerListener> listeners = new ArrayList<TreeModelManagerListener>();

    public TreeModelManager(String ti) {
        super(null);
        categories = new ArrayList<Category>();
        // The unnamed category is created with this manager as parent but is kept out of the
        // categories list, so name lookups and getEntries skip it.
        unnamedCategory = new Category(this, "unnamed");
    }

    @Override
    public TableTreeElement[] getChildren() {

        // Entries of the unnamed category come first, then the named categories in insertion
        // order.
        List<Object> list = new ArrayList<Object>();
        list.addAll(unnamedCategory.getEntries());
        list.addAll(categories);
        return list.toArray(new TableTreeElement[list.size()]);
    }

    @Override
    public void removeFromParent() {
    }

    public void addCategory(Category category) {
        // Equality decides duplicates; listeners hear only about categories that were really
        // added.
        if (!categories.contains(category)) {
            categories.add(category);
            categoryAdded(category);
        }
    }

    public void removeCategory(Category category) {
        // Listeners are notified only when the category was in the list.
        if (categories.remove(category)) {

            categoryRemoved(category);

        }
    }

    void entryAdded(Category parent, TableTreeEntry entry) {
        // Each relay method below calls every registered listener in registration order.
        for (TreeModelManagerListener listener : listeners)
            listener.entryAdded(parent, entry);
    }

    void entryRemoved(Category category, TableTreeEntry entry) {
        for (TreeModelManagerListener listener : listeners)
            listener.entryRemoved(category, entry);
    }

    private void categoryRemoved(Category category) {
        for (TreeModelManagerListener listener : listeners)
            listener.categoryRemoved(category);
    }

    private void categoryAdded(Category category) {
        for (TreeModelManagerListener listener : listeners)
            listener.categoryAdded(category);
    }

    public void nameChanged(Category category) {
        for (TreeModelManagerListener listener : listeners) {
            listener.nameChanged(category);
        }
    }

    void addTreeModelManagerListener(TreeModelManagerListener listener) {
        // A listener already registered is not added twice.
        if (!listeners.contains(listener))
            listeners.add(listener);

    }

    void removeTreeModelManagerListener(TreeModelManagerListener listener) {
        listeners.remove(listener);

    }

    void valueChanged(Category category, TableTreeEntry entry) {

        for (TreeModelManagerListener listener : listeners)
            listener.valueChanged(category, entry);

    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object getAdapter(Class adapter) {
        return null;
    }

    public Category getFirstCategory() {

        // Categories are returned by insertion position; null when there are not enough.
        if (categories.size() > 0)
            return categories.get(0);
        return null;
    }

    public Category getSecondCategory() {

        if (categories.size() > 1)
            return categories.get(1);
        return null;
    }

    @Override
    public int compareTo(Object arg0) {
        return 0;
    }

    public boolean hasCatgories() {
        if (categories.size() > 0)
            return true;
        return false;
    }

    public void update(Category[] newCategories) {

        // Every old category whose name contains a new category's name prefix is emptied and
        // refilled with that category's entries, then relabelled and sorted. Example: old "Alpha
        // 2" with new prefix "Alpha" takes the new entries. When several new categories match one
        // old one, the last match wins. Each new entry must be a TableTreeEntry.
        for (Category oldCategory : categories)

            for (Category newCategory : newCategories)

                if (oldCategory.getName().contains(newCategory.getNamePrefix())) {

                    oldCategory.removeAllEntries();

                    for (TableTreeElement element : newCategory.getEntries())
                        oldCategory.addEntry((TableTreeEntry) element);
                    oldCategory.refreshLabelAndSort();
                }
    }

    public Category find(String name) {
        // Returns the first category whose name contains the given text, so "Al" also finds "Alpha
        // 2".
        for (Category category : categories) {
            if (category.getName().contains(name))
                return category;

        }
        return null;
    }

    public List<TableTreeElement> getEntries() {

        List<TableTreeElement> entries = new ArrayList<TableTreeElement>();

        // Collects entries of the named categories only, including nested ones through
        // getEntriesRecursive.
        for (Category category : categories)
            entries.addAll(Arrays.asList(category.getEntriesRecursive()));

        return entries;
    }

    public Object getResource() {
        return resource;
    }

    public void setResource(Object resource) {
        this.resource = resource;
    }

    /**
     * Property changes are ignored at the root.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {

    }

}
