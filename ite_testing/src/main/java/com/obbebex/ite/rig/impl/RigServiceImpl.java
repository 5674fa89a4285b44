/*
 * Creates a rig test run in the procedure's store and registers it there.
 */
package com.obbebex.ite.rig.impl;

import com.obbebex.ite.campaign.api.Campaign;
import com.obbebex.ite.execution.api.TestRun;
import com.obbebex.ite.execution.impl.TestRunImpl;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.rig.api.RigService;
import com.obbebex.ite.testdefinition.impl.Element;
import com.obbebex.ite.testdefinition.impl.Store;

/**
 * Creates the test runs of procedures in their project's store.
 */
public class RigServiceImpl implements RigService
{
    public TestRun createRigTestRun(Procedure procedure, Campaign campaign)
    {
        // The procedure must be an Element, since the store is taken from it by a cast.
        Store store = ((Element)procedure).getStore();
        TestRunImpl run = new TestRunImpl(store, procedure, campaign);
        // Adding the run to the store's test runs is what makes it part of that store.
        store.getTestRuns().add(run);
        return run;
    }
}
