/*
 * Groups table-tree entries and nested categories into a hierarchy whose label shows a child
 * count. Adding a child sets that child's parent to this category. Entry additions and removals
 * are reported to the parent only when the parent is a TreeModelManager, while subcategory changes
 * go to this category's own listeners. After a structural change, updateName rebuilds the label
 * from the text before the first "(" plus a suffix such as "(3 entries) ", so the count always
 * covers direct entries and subcategories together.
 */
package com.obbebex.tessy.scenarioeditor.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.util.PropertyChangeEvent;

public class Category extends TableTreeElement {

	private String name;
	/**
	 * Opaque payload supplied by the caller; this class only stores and returns it.
	 */
	Object resource;
	private List<TableTreeElement> entries;
	private List<Category> categories;
	/**
	 * Receive categoryAdded, categoryRemoved and valueChanged callbacks; a listener is registered
	 * at most once.
	 */
	private List<TreeModelManagerListener> listeners = new ArrayList<TreeModelManagerListener>();
	
	public Category(TreeModelManager parent, String name) {
		super(parent);
		this.name = name;
		entries = new ArrayList<TableTreeElement>();
		categories = new ArrayList<Category>();
	}
	
	public Category(Category parent, String name) {
		super(parent);
		this.name = name;
		entries = new ArrayList<TableTreeElement>();
		categories = new ArrayList<Category>();
	}
	
	public Category(Category parent, String name, Object resource) {
		super(parent);
		this.name = name;
		this.resource = resource;
		entries = new ArrayList<TableTreeElement>();
		categories = new ArrayList<Category>();
	}
	
	/***************************************************************************************************************
	 * 									M E T H O D S
	 **************************************************************************************************************/
		
	public TableTreeElement[] getEntriesRecursive() {
		// Depth-first walk: own entries come first, then each subcategory's entries in order; the
		// subcategory objects themselves are left out.
		List<TableTreeElement> tmp = new ArrayList<TableTreeElement>();
		tmp.addAll(entries);
		for (Category category : categories) 
			tmp.addAll(Arrays.asList(category.getEntriesRecursive()));
		return tmp.toArray(new TableTreeElement[tmp.size()]);
	}
	
	@Override
	public TableTreeElement[] getChildren() {
		// Only direct children, entries first and subcategories after them.
		List<TableTreeElement> tmp = new ArrayList<TableTreeElement>();
		tmp.addAll(entries);
		tmp.addAll(categories);
		return tmp.toArray(new TableTreeElement[tmp.size()]);
	}

	@Override
	public void removeFromParent() {
		// The parent is assumed to be either a TreeModelManager or a Category; any other parent
		// type fails the cast.
		if (getParent() instanceof TreeModelManager)
			((TreeModelManager)getParent()).removeCategory(this);
		else	
			((Category)getParent()).removeCategory(this);
	}

	public void removeEntry(TableTreeEntry entry) {
		if (entries.remove(entry)) {
			TableTreeElement parent = getParent();
			// The label is refreshed only while the category is attached; a detached category
			// keeps its old count in its name.
			if (parent != null) {
				//check parent on class, parent could be category
				if (parent instanceof TreeModelManager)
					((TreeModelManager)parent).entryRemoved(this, entry);
				updateName();
			}
		}
		
	}

	public void removeCategory(Category category) {
		if (categories.remove(category)) {
			categoryRemoved(category);
			updateName();
		}
	}

	public void addEntry(TableTreeEntry entry, boolean sort) {
		// Duplicates are ignored, so nothing is relabelled or sorted on a repeat add.
		if (!entries.contains(entry)) {
			addEntry(entry);
			if (sort) {
				// Relabel and sort happen only when sorting is requested and the category already
				// has a parent.
				if (getParent() != null) {
					updateName();
					sortEntries();
				}
			}
		}
	}
	
	public void addEntry(TableTreeEntry entry) {
		if (!entries.contains(entry)) {
			entries.add(entry);
			entry.setParent(this);
			TableTreeElement parent = getParent();
			// As with removal, only a category directly under a TreeModelManager notifies it; this
			// overload leaves the label unchanged.
			if (parent != null && parent instanceof TreeModelManager)
					((TreeModelManager)parent).entryAdded(this, entry);
		}
	}

	public void refreshLabelAndSort() {
		updateName();
		sortEntries();
	}
	
	public void sortEntries() {
		// Uses the elements' natural ordering; subcategories are not sorted.
		Collections.sort(entries);
	}

	public Object getAdapter(Class adapter) {
		return null;
	}

	public int compareTo(Object t) {
		return 0;
	}

	
	/***************************************************************************************************************
	 * 									G E T T E R / S E T T E R
	 **************************************************************************************************************/
	
	public String getName() {
		return name;
	}
	
	public List<TableTreeElement> getEntries() {
		return entries;
	}
	
	public void setName(String name) {
		// Compares against the stored label including any count suffix, so passing just the base
		// name of a labelled category does not return early. Example: "Foo(2 entries) " renamed to
		// "Bar" with 3 children becomes "Bar(3 entries) ".
		if(this.name.equals(name))
			return;
		int chl =  entries.size() + categories.size();
		if(chl > 0)
			this.name = name+"("+chl+" entries) ";
		else
			this.name = name;
		
		if(getParent() instanceof TreeModelManager )
			((TreeModelManager)this.getParent()).nameChanged(this);
	}
	
	public void updateName() {
		// Example: label "Foo(2 entries) " after one more child gives prefix "Foo", count 3 and
		// label "Foo(3 entries) ".
		String namePrefix = getNamePrefix();
		int chl =  entries.size() + categories.size();
		if(chl > 0)
			name = namePrefix+"("+chl+" entries) ";
		else
			name = namePrefix;
		
	}
	
	public String getNamePrefix() {
		// The argument is a regex, so the parenthesis is escaped; any base name that contains "("
		// is cut at its first one.
		String[] tmp = name.split("\\(");
		if (tmp != null && tmp.length > 0) {
			return tmp[0];
		} else
			return name;
	}
	
	public void removeAllEntries() {
		
		// Leaves the label, the listeners and the removed entries' parent references untouched.
		entries.clear();
		
	}
	
	public void removeAllCategories() {
		categories.clear();
		
	}

	public TableTreeElement find(String text)
	{
    	
    	// Searches only direct entries, not subcategories, and returns the first exact,
    	// case-sensitive title match, or null.
    	for(Object o : entries) {
    		if(o instanceof TableTreeEntry) {
    			TableTreeEntry entry = (TableTreeEntry) o;
    			if(entry.getTitle().equals(text))
    				return entry;
    			
    		}
    	}
		return null;

	}
	
	public void addCategory(Category category) {
		if (!categories.contains(category))	{
			categories.add(category);
			// Parent is set before listeners run, so they see the category already attached.
			category.setParent(this);
			categoryAdded(category);
			updateName();
		}
	}

	protected void categoryAdded(Category category) {
		for (TreeModelManagerListener l : listeners) {
			l.categoryAdded(category);
		}
	}

	protected void categoryRemoved(Category category) {
		for (TreeModelManagerListener l : listeners) {
			l.categoryRemoved(category);
		}
	}
	
	public void propertyChange(PropertyChangeEvent event) {
	}

	public List<Category> getCategories() {
		// Live list: changes made through it skip parenting, notification and relabelling.
		return categories;
	}
	
	public void setCategories(List<Category> categories) {
		// Replaces the list as given, without setting parents or updating the label; setEntries
		// behaves the same way.
		this.categories = categories;
	}
	
	void addTreeModelManagerListener(TreeModelManagerListener l) {
		if(!listeners.contains(l))
			listeners.add(l);
	}
	
	void removeTreeModelManagerListener(TreeModelManagerListener l) {
		listeners.remove(l);
	}

	void valueChanged(Category category, TableTreeEntry entry) {
		for (TreeModelManagerListener l : listeners) {
			l.valueChanged(category, entry);
		}
	}

	public Object getResource() {
		return resource;
	}

	public void setResource(Object resource) {
		this.resource = resource;
	}

	public void setEntries(List<TableTreeElement> entries) {
		this.entries = entries;
	}
	
}
