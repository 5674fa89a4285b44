/*
 * Supplies the shared state of the test platform's stored elements: an id taken from the owning
 * Store, name-keyed attributes and versioned attributes, notes, the list of committed version
 * numbers and a changed flag. The attribute, versioned-attribute and note mutators call changed(),
 * and commit turns that flag into a new version number; commitChanges and delete then write the
 * whole store. Subclasses supply removeFromStore, which delete calls before saving. The server
 * update, conflict and link methods are empty, and version lookups find only the element itself at
 * its current number.
 */
package com.obbebex.ite.testdefinition.impl;

import com.obbebex.ite.model.common.api.attributes.Attribute;
import com.obbebex.ite.model.common.api.attributes.AttributeType;
import com.obbebex.ite.model.common.api.attributes.definitions.AttributeDefinitionProvider;
import com.obbebex.ite.model.common.api.document.VersioningState;
import com.obbebex.ite.model.common.api.service.IdProvider;
import com.obbebex.ite.model.common.api.versionedattributes.VersionedAttribute;
import com.obbebex.ite.model.common.api.versioning.VersionMetaData;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.note.api.Note;
import com.obbebex.ite.note.api.NoteProvider;
import com.obbebex.ite.note.impl.NoteImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * What every element of the test platform has: an id in its project's store, attributes, notes
 * and one line of committed versions. The store is local, so there is no other copy to update
 * from or to be in conflict with.
 */
public abstract class Element implements IdProvider, NoteProvider, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Protected so subclasses can create child elements in the same store and reach its lists.
     */
    protected final Store store;
    private final long elementId;
    /**
     * LinkedHashMap keeps creation order, so getAttributeList returns attributes in the order they
     * were first created. A name that is created again keeps its old position.
     */
    private final Map<String, AttributeImpl> attributes = new LinkedHashMap<String, AttributeImpl>();
    private final Map<String, AttributeImpl> versionedAttributes = new LinkedHashMap<String, AttributeImpl>();
    private final List<NoteImpl> notes = new ArrayList<NoteImpl>();
    /**
     * Committed version numbers, oldest first; the last entry is the current version.
     */
    private final List<VersionNumberImpl> versions = new ArrayList<VersionNumberImpl>();
    /**
     * Sorted by the natural ordering of version numbers, and a number that is added twice is held
     * once.
     */
    private final Set<VersionNumber> semanticEqual = new TreeSet<VersionNumber>();
    /**
     * Starts as true, so a new element reports uncommitted changes until its first commit.
     */
    private boolean changed = true;
    private boolean deleted;

    protected Element(Store store)
    {
        this.store = store;
        // The id is drawn at construction, so each element created in a store gets the next value
        // of that store's counter.
        this.elementId = store.nextId();
    }

    public Store getStore()
    {
        return store;
    }

    public long getElementId()
    {
        return elementId;
    }

    public long getProjectId()
    {
        return store.getProjectId();
    }

    public Project getProject()
    {
        return store.getProject();
    }

    /** Marks the element as changed since its last commit. */
    protected void changed()
    {
        changed = true;
    }

    public boolean hasUncommitedChanges()
    {
        return changed;
    }

    public boolean hasVersionDrivingChanges()
    {
        // No change is treated as minor here, so any change leads to a new version.
        return changed;
    }

    public boolean hasOnlyAttributesChanges()
    {
        return false;
    }

    /** Records a new version when something changed (the first commit gives 1.0) and saves the store. */
    public void commitChanges(String commitComment, boolean major)
    {
        // Commits before saving, so the written file already holds the new version number.
        commit(major);
        store.save();
    }

    protected void commit(boolean major)
    {
        // The first commit always records 1.0, even when nothing was changed.
        if(versions.isEmpty())
        {
            versions.add(new VersionNumberImpl(1, 0));
        }
        else if(changed)
        {
            // Derives the next number from the last one. If 1.0 is committed again after a change,
            // it becomes next(true) on a major commit and next(false) otherwise. With no change,
            // no number is added.
            versions.add(versions.get(versions.size() - 1).next(major));
        }
        // Cleared even when no version was added, so a second commit with no change in between
        // adds nothing.
        changed = false;
    }

    public void solveConflict()
    {
    }

    public void updateFromServer()
    {
    }

    public void updateAllLinks()
    {
    }

    /** The committed version, or 1.0 while the element was never committed. */
    public VersionNumber getVersionNumber()
    {
        // Before the first commit, each call returns a new 1.0 object rather than a stored one.
        return versions.isEmpty() ? new VersionNumberImpl(1, 0) : versions.get(versions.size() - 1);
    }

    public VersionNumber getLatestVersionNumber()
    {
        return getVersionNumber();
    }

    public VersionMetaData getVersionMetaData()
    {
        // The cast holds because VersionNumberImpl is a VersionMetaData; otherwise the copy in
        // getAllVersionMetaData would not compile.
        return (VersionMetaData)getVersionNumber();
    }

    public List<? extends VersionMetaData> getAllVersionMetaData()
    {
        // A copy, so callers cannot add to or remove from the version history.
        return new ArrayList<VersionMetaData>(versions);
    }

    public VersionMetaData getFirstVersionMetaData()
    {
        return versions.isEmpty() ? null : versions.get(0);
    }

    public VersionMetaData getLatestVersionMetaData()
    {
        return versions.isEmpty() ? null : versions.get(versions.size() - 1);
    }

    public boolean isLatestVersion()
    {
        return true;
    }

    public VersioningState getVersioningState()
    {
        return versions.isEmpty() ? VersioningState.NOT_VERSIONED : VersioningState.VERSIONED;
    }

    public Long getVersionId()
    {
        // The count of committed versions: 0 before the first commit, 1 after it, and so on.
        return Long.valueOf(versions.size());
    }

    /** This element when it has the given version number, else null. */
    protected Element versionOf(VersionNumber versionNumber)
    {
        // Only the current number resolves. Older numbers in the version list give null, because
        // no earlier state is kept.
        return getVersionNumber().equals(versionNumber) ? this : null;
    }

    public boolean isSemanticEqual(VersionNumber secondVersionNumber)
    {
        // Checks only the given number, so the result does not depend on which version this
        // element currently has.
        return semanticEqual.contains(secondVersionNumber);
    }

    public Set<VersionNumber> setSemanticEqual(VersionNumber secondVersionNumber)
    {
        // Adds both the current number and the given one to a single shared set. Calling it again
        // with another number joins that number to the same group.
        semanticEqual.add(getVersionNumber());
        semanticEqual.add(secondVersionNumber);
        return getSemanticEqualsVersionNumbers();
    }

    public void unsetSemanticEqual()
    {
        semanticEqual.clear();
    }

    public Set<VersionNumber> getSemanticEqualsVersionNumbers()
    {
        return new TreeSet<VersionNumber>(semanticEqual);
    }

    public boolean isSuspicious()
    {
        return false;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public boolean isDeletePossible()
    {
        // Deletion is refused only once the element is already deleted.
        return !deleted;
    }

    /** Takes the element out of its store and saves the store. */
    public void delete()
    {
        // The flag is set first, then the subclass detaches the element, then the store is
        // written.
        deleted = true;
        removeFromStore();
        store.save();
    }

    public void deleteRecursive()
    {
        delete();
    }

    protected abstract void removeFromStore();

    public Attribute createAttribute(AttributeType type, String name)
    {
        AttributeImpl attribute = new AttributeImpl(type, name);
        // An existing attribute of the same name is replaced, and its value is lost.
        attributes.put(name, attribute);
        changed();
        return attribute;
    }

    public Attribute getAttribute(String name)
    {
        return attributes.get(name);
    }

    public Iterator<? extends Attribute> getAttributeIterator()
    {
        return getAttributeList().iterator();
    }

    public List<? extends Attribute> getAttributeList()
    {
        return new ArrayList<Attribute>(attributes.values());
    }

    public List<? extends Attribute> getOwnAttributeList()
    {
        return getAttributeList();
    }

    public Object getAttributeValue(String name)
    {
        AttributeImpl attribute = attributes.get(name);
        return attribute == null ? null : attribute.getValue();
    }

    /** Sets the value, creating a string attribute when there is none of that name; returns the old value. */
    public Object setAttributeValue(String name, Object value)
    {
        AttributeImpl attribute = attributes.get(name);
        if(attribute == null)
        {
            // createAttribute always returns an AttributeImpl, so the cast holds. That call
            // already marks the element changed.
            attribute = (AttributeImpl)createAttribute(AttributeType.STRING, name);
        }
        Object old = attribute.getValue();
        attribute.setValue(value);
        changed();
        return old;
    }

    public void removeAttribute(String name)
    {
        // Marks the element changed even when no attribute of that name existed.
        attributes.remove(name);
        changed();
    }

    public AttributeDefinitionProvider getAttributeDefinitionProvider()
    {
        return null;
    }

    public AttributeDefinitionProvider getVersionedAttributeDefinitionProvider()
    {
        return null;
    }

    public VersionedAttribute createVersionedAttribute(AttributeType type, String name)
    {
        AttributeImpl attribute = new AttributeImpl(type, name);
        // Same-name replacement as for plain attributes, but kept in a separate map, so a plain
        // and a versioned attribute may share a name.
        versionedAttributes.put(name, attribute);
        changed();
        return attribute;
    }

    public VersionedAttribute getVersionedAttribute(String name)
    {
        return versionedAttributes.get(name);
    }

    public List<? extends VersionedAttribute> getVersionedAttributes()
    {
        return new ArrayList<VersionedAttribute>(versionedAttributes.values());
    }

    public boolean hasVersionedAttributeNamed(String name)
    {
        return versionedAttributes.containsKey(name);
    }

    public void removeVersionedAttribute(String name)
    {
        versionedAttributes.remove(name);
        changed();
    }

    public Note createNote()
    {
        // The note is created with this element as its owner and kept in creation order.
        NoteImpl note = new NoteImpl(this);
        notes.add(note);
        changed();
        return note;
    }

    public Note generateNote()
    {
        return createNote();
    }

    public List<? extends Note> getNotes()
    {
        return new ArrayList<Note>(notes);
    }

    /** Notes cannot be deleted here, so there are none. */
    public List<? extends Note> getDeletedNotes()
    {
        return Collections.emptyList();
    }
}
