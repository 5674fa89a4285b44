package com.obbebex.tessy.cte.api;

import com.obbebex.tessy.cte.api.cte32.Cte32TreeItem;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBTestStep;

import java.util.Map;

/**
 * This interface abstracts the access to CTE data within the tree editor. It is a mixture of an adapter and
 * a proxy for a CTE 3.2 'TreeItem'. Methods are provided in order to access the underlying 'TreeItem' and to
 * access the test interface. It is also possible to mark the 'TreeItem' as modified.
 * 
 */
public interface CteTreeNode extends TestStep, TDBTestStep
{
    /**
     * Returns the 'Cte32TreeItem' which is represented by this object.
     * 
     * @return the tree item
     */
    public Cte32TreeItem getTreeItem();

    /**
     * Marks this object as modified, so this object has to merge all modifications into the underlying
     * 'TreeItem' before the save process is started.
     * 
     */
    public void prepareSave();

    /**
     * Returns the test data for the <code>tessy</code> test interface objects. The key of the map is the test
     * interface object and the value is a internal data base object which can be used to modify the test data
     * for the corresponding test interface object. If the argument is <code>true</code> the returned map will
     * contain all objects which belongs to the test interface, otherwise only the objects which are modifiable
     * will be returned.
     * 
     * @param allObjects
     *            defines whether the map should contain only modifiable objects or all test interface objects
     * @return the mapping between test interface object and test data
     */
    public Map<TDBInterfaceObject, CteValue> getInterfaceObjects(final boolean allObjects);

    /**
     * Returns <code>true</code> if this object is not part of the current tree model, otherwise returns
     * <code>false</code>.
     * 
     * @return <code>true</code> if this object is new for the current tree model, otherwise <code>false</code>
     */
    public boolean isNew();
}
