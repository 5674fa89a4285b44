/*
 * Wraps one tree item of a classification tree document as a test data provider. The constructor
 * asks the manager for the CteTreeNode that belongs to the item, and nearly every data call is
 * forwarded unchanged to that node. Only the name comes from the tree item, and the test object
 * comes from the base class's fTreeNodeManager. Nothing is buffered here, so changes take effect
 * in the node at once. adapt hands the node out as a TDBTestStep.
 */
package com.obbebex.tessy.cte.impl;

import com.obbebex.tessy.cte.api.CteTreeNode;
import com.obbebex.tessy.cte.api.CteTreeNodeTestdataProvider;
import com.obbebex.tessy.cte.api.cte32.Cte32TreeItem;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBDynamic;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;

import java.util.List;
import java.util.Map;

public class CteTreeNodeTestdataProviderAdapter extends CteTestdataProviderAdapter implements CteTreeNodeTestdataProvider {

    private final Cte32TreeItem fCteTreeItem;
    /**
     * Resolved once in the constructor and never replaced, so all forwarding methods act on the
     * node the manager returned at that moment.
     */
    private final CteTreeNode fDelegate;

    public CteTreeNodeTestdataProviderAdapter(CteTreeNodeManager manager, Cte32TreeItem item) {
        super(manager);
        fCteTreeItem = item;
        // Runs after super(manager) with the item already stored, so the lookup uses the same item
        // that getName later reads.
        fDelegate = manager.getCteTreeNode(fCteTreeItem);
    }

    public void setPointerValue(TDBInterfaceObject tdb_object, DataType data_type, TDBValue tdb_value, String point_to, TDBObject tdb_target) {
        fDelegate.setPointerValue(tdb_object, data_type, tdb_value, point_to, tdb_target);
    }

    public void setValue(TDBInterfaceObject tdb_object, DataType data_type, TDBValue tdb_value) {
        fDelegate.setValue(tdb_object, data_type, tdb_value);
    }

    public String getInputValue(TDBInterfaceObject tdb_object, TDBValue tdb_value) {
        return fDelegate.getInputValue(tdb_object, tdb_value);
    }

    public String getExpectedValue(TDBInterfaceObject tdb_object, TDBValue tdb_value) {
        return fDelegate.getExpectedValue(tdb_object, tdb_value);
    }

    public String getActualValue(TDBInterfaceObject tdb_object, TDBValue tdb_value) {
        return fDelegate.getActualValue(tdb_object, tdb_value);
    }

    public boolean isReadOnly() {
        // Together with canModify, this reports the provider as writable in every case, whatever
        // state the delegate node is in.
        return false;
    }

    @Override
    public boolean canModify() {
        return true;
    }

    @Override
    public String getName() {
        return fCteTreeItem.getName();
    }

    public List<TDBDynamic> getDynamicObjects(IFPass passing) {
        return fDelegate.getDynamicObjects(passing);
    }

    public Map<TDBArray, List<TDBArrayElement>> getArrayObjects() {
        return fDelegate.getArrayObjects();
    }

    public void removeDynamicObject(IFPass passing, TDBDynamic tdb_object) {
        fDelegate.removeDynamicObject(passing, tdb_object);
    }

    public void addDynamicObject(IFPass passing, TDBDynamic tdb_object) {
        fDelegate.addDynamicObject(passing, tdb_object);
    }

    @Override
    public TDBValue getValue(TDBInterfaceObject tdb_object) {
        return fDelegate.getValue(tdb_object);
    }

    /**
     * Empty because values were already handed to the delegate by setValue and the other setters,
     * so there is nothing left here to write back.
     */
    public void commit() {
    }

    /**
     * Empty for the same reason as commit: actual values live only in the delegate node.
     */
    public void commitActual() {
    }

    @Override
    public TDBTestobject getTDBTestObject() {
        return fTreeNodeManager.getTDBTestObject();
    }

    public boolean hasValue(TDBObject tdb_object) {
        return fDelegate.hasValue(tdb_object);
    }

    public void setComponentIndex(TDBUnion tdb_object, int index) {
        fDelegate.setComponentIndex(tdb_object, index);
    }

    public String getComponentName(TDBUnion tdb_object) {
        return fDelegate.getComponentName(tdb_object);
    }

    @Override
    public boolean hasTestData() {
        return fDelegate.hasTestData();
    }

    @Override
    public TDBTestStep adapt() {
        return fDelegate;
    }

}
