/*
 * Decides whether a function may become a work task. Three checks run in a fixed order, and the
 * first reason that applies is returned; OK comes back when none apply.
 */
package com.obbebex.tessy.sce.workTask;

import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.ReturnValue;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.ScenarioProject;
import com.obbebex.tessy.sce.api.TimeStep;
import com.obbebex.tessy.sce.api.TimeStepChildElement;
import com.obbebex.tessy.sce.api.TimeStepElement;

import java.util.List;

public class WorkTaskHelper {
    /**
     * Example: a function with one parameter and an int return yields PARAM, because the parameter
     * check runs first. A parameterless void function yields OK unless some time step already
     * holds it.
     */
    public static WorkTaskCandidateState getWorkTaskCandidateState(Function function, ScenarioProject project) {
        WorkTaskCandidateState state = WorkTaskCandidateState.OK;

        // A called function is rejected whatever its parameters. A null parameter list counts as
        // empty.
        if (function.isCalledFunction() || (function.getParameters() != null && function.getParameters().size() != 0)) {
            return WorkTaskCandidateState.PARAM;
        }

        ReturnValue returnValue = function.getReturnValue();
        // Matches the whole type, so "void" is accepted but "void *" is not.
        if (returnValue != null && !returnValue.getType().trim().equals("void")) {
            return WorkTaskCandidateState.RETURN;
        } else {
            // Only reached for a null or void return. Elements that are not TimeStep, and steps
            // with a null child list, are skipped.
            List<Scenario> list = project.getScenarioList();
            for (Scenario sc : list) {
                for (TimeStepElement t : sc.getTimeSteps()) {
                    if (t instanceof TimeStep) {
                        TimeStep timeStep = (TimeStep) t;
                        List<TimeStepChildElement> childList = timeStep.getChildren();
                        if (childList != null) {
                            for (TimeStepChildElement ts : childList) {
                                if (ts instanceof Function) {
                                    // The first id match in any scenario ends the whole scan with
                                    // SET.
                                    if (((Function) ts).getId() == function.getId()) {
                                        return WorkTaskCandidateState.SET;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return state;
    }
}
