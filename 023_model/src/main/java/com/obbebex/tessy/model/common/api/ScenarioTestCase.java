/*
 * A test case within a scenario that carries a case number, its list of test steps and a scenario
 * string. It can overwrite itself from another case, reports whether it is suspicious and which
 * requirement links are uncommitted, and also acts as a reference proxy and a note provider.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.ite.note.api.NoteProvider;
import com.obbebex.tessy.model.persistence.api.IScenarioTestCaseDAO;
import com.obbebex.tessy.model.proxy.api.ReferenceItemProxy;

import java.util.List;

public interface ScenarioTestCase extends TestItem<IScenarioTestCaseDAO>, ReferenceItemProxy,NoteProvider {

    /**
     * May only be set to the TestItem of type TEST_CASE.
     *
     * <pre>
     * TEST_CASE.getMeta(&quot;TEST_CASE_NUMBER&quot;)
     * </pre>
     */
    int getTestCaseNumber();

    void setTestCaseNumber(int number);

    List<TestStep> getTestStepList();

    String getScenario();

    void setScenario(String scenario);

    void overwrite(ScenarioTestCase tc);

    boolean isSuspicious();
    boolean hasUncommittedRequirementLinks();
    List<String> getUncommittedRequirementLinks();
}
