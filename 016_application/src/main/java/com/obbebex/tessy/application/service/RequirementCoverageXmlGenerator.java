/*
 * Holds the requirement document and test mean selections that coverage generators fill in, and
 * checks a requirement against the test mean selection.
 */
package com.obbebex.tessy.application.service;

import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.requirement.api.RequirementTestMeanLinking;
import com.obbebex.ite.testmeans.api.TestMean;

import java.util.Iterator;
import java.util.List;

public class RequirementCoverageXmlGenerator {

    protected List<? extends RequirementDocument> requirementDocuments;
    protected List<TestMean> testMeans;

    protected boolean isLinkedWithTestMeans(Requirement requirement) {
    	// testMeans must be set before the call; an empty selection means no filtering, otherwise
    	// any one selected linked test mean is enough to pass.
    	if (testMeans.isEmpty())
    		return true;
        RequirementTestMeanLinking testMeanLinking = requirement.getTestMeanLinking();
        Iterator<?> iterator = testMeanLinking.getLinkedTestMeans().iterator();

        while (iterator.hasNext()) {
            if (testMeans.contains(iterator.next())) {
            	return true;
            }
        }
        return false;
    }
}
