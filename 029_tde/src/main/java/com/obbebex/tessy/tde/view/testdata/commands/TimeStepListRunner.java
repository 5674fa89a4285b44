/*
 * Test step list runner whose step list holds only the given time steps: the list filled by the
 * superclass is cleared and refilled, so a null list leaves it empty.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.sce.api.TimeStep;
import com.obbebex.tessy.tdb.api.TDBTestobject;

import java.util.List;

public abstract class TimeStepListRunner extends TestStepListRunner
{

    protected TimeStepListRunner(String task_name, TDBTestobject tdb_testobject, List<TimeStep> usedTimeSteps)
    {
        super(task_name, tdb_testobject);

        fTestSteps.clear();

        if (usedTimeSteps != null)
        {
            for (TestStep step : usedTimeSteps)
            {
                fTestSteps.add(step);
            }
        }
    }

}
