package com.obbebex.tessy.cte.api.cte32;

import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;

import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A CTE 3.2 tree document for one test object, giving access to tree items, test items, selection,
 * listeners and the save cycle.
 */
public interface Cte32Document
{
    /**
     * Defines which mark value should be used in order to evaluate the result of both marks.
     */
    public enum MarkToUse
    {
        /**
         * Uses left mark.
         */
        LEFT,
        /**
         * Uses right mark.
         */
        RIGHT;
    }

    /**
     * Returns the underlying {@link TestObject}.
     * 
     * @return the test object
     */
    public TestObject getTestObject();

    /**
     * Returns the corresponding {@link TDBTestobject}.
     * 
     * @return the TDB test object
     */
    public TDBTestobject getTDBTestObject();

    /**
     * Returns the root nodes of the tree.
     * 
     * @return the root tree items
     */
    public List<Cte32TreeItem> getRootNodes();

    /**
     * Returns the direct child test items for the current test object.
     * 
     */
    public List<Cte32TestItem> getTestItems();

    /**
     * Returns the tree as sequence of {@link Cte32TreeItem} as a flatten tree.
     * 
     * @return the tree as sequence
     */
    public Set<Cte32TreeItem> getTreeAsSet();

    /**
     * Returns the {@link Cte32TreeItem} for the given <code>id</code> from the current tree model. If the given
     * identifier is not found, <code>null</code> is returned.
     * 
     * @param id
     *            defines the unique identifier of a {@link Cte32TreeItem}
     * @return the tree item with the given <code>id</code> or <code>null</code>
     */
    public Cte32TreeItem getTreeItem(final int id);

    /**
     * Returns the {@link Cte32TestItem} for the given <code>id</code> from the current tree model. If the given
     * identifier is not found, <code>null</code> is returned.
     * 
     * @param id
     *            defines the unique identifier of a {@link Cte32TestItem}
     * @return the test item with the given <code>id</code> or <code>null</code>
     */
    public Cte32TestItem getTestItem(final int id);

    /**
     * Returns the test data provider for the given CTE item.
     * 
     * @param cteItem
     *            defines the CTE item
     * @return the test data provider for the given CTE item
     */
    public TDBTestdataProvider getTestdataProvider(final Cte32Item cteItem);

    /**
     * Adds a listener to this document.
     * 
     * @param listener
     *            defines a document listener
     */
    public void addDocumentListener(final Cte32DocumentListener listener);

    /**
     * Removes the given listener from this document. If the given listener was not registered at this document
     * this method has no effect.
     * 
     * @param listener
     *            defines a document listener
     */
    public void removeDocumentListener(final Cte32DocumentListener listener);

    /**
     * Adds a listener to this document which will be informed about all changes to the document.
     * 
     * @param listener
     *            defines a cte item listener
     */
    public void addItemListener(final Cte32ItemListener listener);

    /**
     * Removes the given listener from this document. If the given listener was not registered at this document
     * this method has no effect.
     * 
     * @param listener
     *            defines a cte item listener
     */
    public void removeItemListener(final Cte32ItemListener listener);

    /**
     * Returns all selected {@link Cte32Item}.
     * 
     * @return the items which are currently selected
     */
    public List<Cte32Item> getSelection();

    /**
     * Selects given test interface object. This methods must be called from the UI thread.
     * 
     * @param tdbObject
     *            defines a test interface object
     */
    public void selectInterfaceObject(final TDBInterfaceObject tdbObject);

    /**
     * Updates the document, so it merges all modifications to the corresponding CTE data structure.
     * 
     */
    public void update();

    /**
     * Closes the document. This method has to be called by the command which opens and creates the document
     * instance.
     * 
     */
    public void close();

    /**
     * Saves the corresponding test database.
     * 
     * @param monitor
     *            defines the progress monitor
     */
    public void save(final IProgressMonitor monitor);

    /**
     * Compares two marks that they are mergeable or not.
     * 
     * @param markLeft
     *            defines the left mark
     * @param markRight
     *            defines the right mark
     * @return the value which should be used to store the value
     */
    public MarkToUse compareMarks(final Cte32TreeItem markLeft, final Cte32TreeItem markRight);

}
