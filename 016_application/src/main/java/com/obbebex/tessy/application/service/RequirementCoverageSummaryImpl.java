/*
 * Holds how one requirement is covered by test executions: the requirement, the evaluation state
 * for each linked reference item, counts of linked, passed and failed tests, and an overall state.
 * The constructor rejects a null requirement or state through ParameterCheck but stores the map
 * and counts as given, so callers must pass consistent numbers.
 */
package com.obbebex.tessy.application.service;

import com.obbebex.ite.common.util.ParameterCheck;
import com.obbebex.ite.execution.api.RequirementEvaluationState;
import com.obbebex.ite.procedure.api.ReferenceItem;
import com.obbebex.ite.reporting.api.ExecutionCoverageState;
import com.obbebex.ite.reporting.api.ExecutionCoverageSummary;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.tessy.application.helper.ReferenceItemHelper;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class RequirementCoverageSummaryImpl implements ExecutionCoverageSummary {

    private final Requirement requirement;
    /**
     * Stored by reference; its keys are the linked reference items and its values their results.
     */
    private final Map<ReferenceItem, RequirementEvaluationState> linkedRefItemStates;
	private final int numberOfLinked;
	private final int numberOfPassed;
	private final int numberOfFailed;
	private final ExecutionCoverageState state;

    public RequirementCoverageSummaryImpl(Requirement requirement, Map<ReferenceItem, RequirementEvaluationState> linkedRefItemStates,
                                          int numberOfLinked, int numberOfPassed, int numberOfFailed, ExecutionCoverageState state) {
        ParameterCheck.checkNull(requirement, "requirement");
        ParameterCheck.checkNull(state, "state");

        this.requirement = requirement;
        this.state = state;
        this.linkedRefItemStates = linkedRefItemStates;
        this.numberOfLinked = numberOfLinked;
        this.numberOfPassed = numberOfPassed;
        this.numberOfFailed = numberOfFailed;
    }

	@Override
	public int getNumberOfLinkedTests() {
		return numberOfLinked;
	}

    @Override
    public int getNumberOfPassedTests() {
        return numberOfPassed;
    }

    public Requirement getRequirement() {
        return requirement;
    }

    @Override
    public int getNumberOfFailedTests() {
        return numberOfFailed;
    }

    @Override
    public ExecutionCoverageState getSummaryState() {
        return state;
    }

    @Override
    public List<ReferenceItem> getLinkedRefItems() {
        // Copies the keys into a new list on each call and sorts it with ReferenceItemHelper's
        // comparator, so callers can change the result without touching the map.
        List<ReferenceItem> sortedItems = new LinkedList<ReferenceItem>(linkedRefItemStates.keySet());
        Collections.sort(sortedItems, ReferenceItemHelper.getComparator());

        return sortedItems;
    }

    @Override
	public int getNumberOfNotExecutedTests() {
		// Derived rather than stored: with 10 linked, 6 passed and 3 failed, 1 test counts as not
		// executed.
		return getNumberOfLinkedTests() - (getNumberOfPassedTests() + getNumberOfFailedTests());
	}
    
    @Override
    public RequirementEvaluationState getRefItemResult(ReferenceItem item) {
    	// Returns null for an item that is not a key of the map.
    	return linkedRefItemStates.get(item);
    }
	

	

}
