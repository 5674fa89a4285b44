/*
 * Presents a CTE test item as a read-only test data provider whose data comes from the tree items
 * the test item marks. For each marked tree item, `getValue` and `hasTestData` ask the shared tree
 * node manager for that item's provider and query it. `getValue` keeps one `CteValue`, letting the
 * document's mark comparison choose between candidates. Writing, actual-value access, committing
 * actual results, union selection and adaptation throw `UnsupportedOperationException`, and the
 * other queries return fixed answers.
 */
package com.obbebex.tessy.cte.impl;

import com.obbebex.tessy.cte.api.CteTestItemTestdataProvider;
import com.obbebex.tessy.cte.api.CteValue;
import com.obbebex.tessy.cte.api.cte32.Cte32Document;
import com.obbebex.tessy.cte.api.cte32.Cte32TestItem;
import com.obbebex.tessy.cte.api.cte32.Cte32TreeItem;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBDynamic;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CteTestItemTestdataProviderAdapter extends CteTestdataProviderAdapter implements CteTestItemTestdataProvider
{
    /**
     * Source of the marks and the name; set once by the constructor.
     */
    private final Cte32TestItem fCteTestItem;

    public CteTestItemTestdataProviderAdapter(CteTreeNodeManager tree_node_manager, Cte32TestItem cte_test_item)
    {
        super(tree_node_manager);
        fCteTestItem = cte_test_item;
    }

    /**
     * @see TDBTestdataProvider
     */
    public void setPointerValue(TDBInterfaceObject tdb_object, DataType data_type, TDBValue tdb_value, String autoref_modifier, TDBObject tdb_target)
    {
        throw new UnsupportedOperationException("setPointerValue not supported");
    }

    /**
     * @see TDBTestdataProvider
     */
    public void addDynamicObject(IFPass passing, TDBDynamic dynamic)
    {
        throw new UnsupportedOperationException("addDynamicObject not supported");
    }

    /**
     * @see TDBTestdataProvider
     */
    public void setValue(TDBInterfaceObject tdb_object, DataType data_type, TDBValue tdb_value)
    {
        throw new UnsupportedOperationException("setValue not supported");
    }

    /**
     * @see TDBTestdataProvider
     */
    public String getInputValue(TDBInterfaceObject tdb_object, TDBValue tdb_value)
    {
        throw new UnsupportedOperationException("getInputValue not supported");
    }

    /**
     * @see TDBTestdataProvider
     */
    public String getExpectedValue(TDBInterfaceObject tdb_object, TDBValue tdb_value)
    {
        throw new UnsupportedOperationException("getExpectedValue not supported");
    }

    /**
     * @see TDBTestdataProvider
     */
    public String getActualValue(TDBInterfaceObject tdb_object, TDBValue tdb_value)
    {
        throw new UnsupportedOperationException("getActualValue not supported");
    }

    /**
     * @see TDBInterfaceObject
     */
    public boolean isReadOnly()
    {
        // Always true, in line with `setValue` and `setPointerValue`, which throw instead of
        // storing anything.
        return true;
    }

    /**
     * @see TDBTestdataProvider
     */
    @Override
    public boolean canModify()
    {
        return false;
    }

    /**
     * @see TDBInterfaceObject
     */
    @Override
    public String getName()
    {
        return fCteTestItem.getName();
    }

    /**
     * @see TDBTestdataProvider
     */
    public List<TDBDynamic> getDynamicObjects(IFPass passing)
    {
        // No dynamic objects exist here, so an empty list is returned and callers can iterate
        // without a null check.
        return Collections.emptyList();
    }

    /**
     * @see TDBTestdataProvider
     */
    public Map<TDBArray, List<TDBArrayElement>> getArrayObjects()
    {
        // Callers get null here, not an empty map, so they must check for it.
        return null;
    }

    /**
     * @see TDBTestdataProvider
     */
    public void removeDynamicObject(IFPass passing, TDBDynamic dyn_obj)
    {
    }

    /**
     * Starts from null and walks the marks in list order, skipping marks without a provider and
     * results that are not `CteValue`. The first `CteValue` found is kept, and each later one
     * replaces it only when the document reports RIGHT for the pair. Example: marks A, B, C all
     * yield values; if comparing A with B gives RIGHT, B is kept; if comparing B with C does not
     * give RIGHT, B is returned. Returns null when no mark yields a `CteValue`.
     */
    @Override
    public TDBValue getValue(TDBInterfaceObject tdb_object)
    {
        List<Cte32TreeItem> marks = fCteTestItem.getMarks();
        CteValue cte_value = null;
        for (Cte32TreeItem mark : marks)
        {
            TDBTestdataProvider testData = fTreeNodeManager.getTestDataProvider(mark);
            if (testData != null)
            {
                TDBValue tdb_value = testData.getValue(tdb_object);
                if (tdb_value instanceof CteValue)
                {
                    CteValue actual_cte_value = (CteValue) tdb_value;
                    if (cte_value == null)
                    {
                        cte_value = actual_cte_value;
                    }
                    else
                    {
                        // The current winner is passed as the left item and the new candidate as
                        // the right one, so only a RIGHT result switches to the candidate.
                        if (Cte32Document.MarkToUse.RIGHT == fTreeNodeManager.getDocument().compareMarks(cte_value.getTreeNode().getTreeItem(),
                                ((CteValue) tdb_value).getTreeNode().getTreeItem()))
                        {
                            cte_value = (CteValue) tdb_value;
                        }
                    }
                }
            }
        }
        return cte_value;
    }

    /**
     * Nothing is ever written through this adapter, so there is nothing to store.
     */
    public void commit()
    {

    }

    public void commitActual()
    {
        throw new UnsupportedOperationException("commitActual not supported");
    }

    @Override
    public TDBTestobject getTDBTestObject()
    {
        // Comes from the shared tree node manager rather than from the test item.
        return fTreeNodeManager.getTDBTestObject();
    }

    public boolean hasValue(TDBObject tdb_object)
    {
        // Always false, whatever object is passed.
        return false;
    }

    public void setComponentIndex(TDBUnion tdb_object, int component_index)
    {
        throw new UnsupportedOperationException("setComponentIndex not supported");
    }


    public String getComponentName(TDBUnion tdb_object)
    {
        // Read from the union object's own selected component; the marks play no part.
        return tdb_object.getSelectedComponent().getName();
    }

    @Override
    public boolean hasTestData()
    {
        // Stops at the first marked item whose provider reports data; with no marks, or no
        // providers, the result is false.
        List<Cte32TreeItem> marks = fCteTestItem.getMarks();
        for (Cte32TreeItem mark : marks)
        {
            TDBTestdataProvider testData = fTreeNodeManager.getTestDataProvider(mark);
            if (testData != null && testData.hasTestData())
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public TDBTestStep adapt()
    {
        throw new UnsupportedOperationException("adapt not supported");
    }
}
