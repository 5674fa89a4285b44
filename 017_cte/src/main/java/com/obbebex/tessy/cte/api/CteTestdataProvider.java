package com.obbebex.tessy.cte.api;

import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;

/**
 * This interface is the common ancestor for all classes which provides the access to the test data for
 * the tabs. This is the key interface in this model. The concrete implementation passes the calls to the
 * corresponding 'CteTreeNode' or 'CteTestItem' object.
 * 
 */
public interface CteTestdataProvider extends TDBTestdataProvider
{
    /**
     * Returns the corresponding TDB test object this test data provider accesses.
     * 
     * @return the TDB test object
     */
    public TDBTestobject getTDBTestObject();

    /**
     * Returns the name of this test data provider as shown within the tab.
     * 
     * @return the name
     */
    public String getName();

    /**
     * Returns whether this object is modifiable. If the test data is attached and the project is shared the
     * value will always be stored into the central repository. If a sharepoint is required but the currently
     * selected shared project/variant is different from this attached project/variant the value cannot be
     * modified.
     */
    public boolean canModify();

    /**
     * Returns the adapter for this test data provider. The adapter is a TDB test step and allows external
     * access to the test data.
     * 
     * @return the test database adapter
     */
    public TDBTestStep adapt();
}
