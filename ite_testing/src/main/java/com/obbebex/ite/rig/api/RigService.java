package com.obbebex.ite.rig.api;

import com.obbebex.ite.campaign.api.Campaign;
import com.obbebex.ite.execution.api.TestRun;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.procedure.api.Procedure;

/**
 * Creates test runs of procedures that are executed on a rig.
 */
public interface RigService
{
    /**
     * The implementation adds the run to the store of the procedure's project.
     */
    TestRun createRigTestRun(Procedure procedure, Campaign campaign) throws MissingRightException;
}
