package com.obbebex.tessy.model.common.impl;

import com.obbebex.event.api.EventService;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemContainer;
import com.obbebex.tessy.model.persistence.api.IScenarioTestCaseDAO;
import com.obbebex.tessy.model.persistence.api.ITestCaseDAO;
import com.obbebex.tessy.model.persistence.api.ITestItemDAO;
import com.obbebex.tessy.model.persistence.api.ITestItemGroupDAO;
import com.obbebex.tessy.model.persistence.api.ITestStepDAO;
import com.obbebex.tessy.model.service.Services;

/**
 * This factory is used to create a specific test item
 * for a given parent test item container.
 * The kind of test item to create is provided by the
 * given persistence object. A test item adapter
 * instance is keeping a reference to this persistence
 * object in order to forward method calls.
 * The creation of new test items is transparent,
 * i.e. the parent TestItemContainer object calls
 * the factory {@link TestItemFactory}
 * @see TestItemContainer
 * @see TestItem
 */
class TestItemFactory {

    private final EventService eventService;

    private static class SingletonHolder {
        /**
         * The holder class delays building the instance until the first getInstance() call, and
         * the JVM class loading makes that building happen once.
         */
        public static final TestItemFactory INSTANCE = new TestItemFactory();
    }

    static TestItemFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private TestItemFactory() {
        // Fails at first use if no EventService is registered, because every adapter created here
        // needs it.
        eventService = Services.require(EventService.class);
    }

    /**
     * creates the test item adapter matching the
     * type of the given persistence object
     *
     */
    TestItem<?> createTestItem(final TestItemContainer<?> parent, final ITestItemDAO persistence) {
        // Order matters only if one object carries several of these types; the first match wins.
        if (persistence instanceof ITestStepDAO) {
            return new TestStepAdapter(parent, (ITestStepDAO)persistence, eventService);
        } else if (persistence instanceof ITestCaseDAO) {
            return new TestCaseAdapter(parent, (ITestCaseDAO)persistence, eventService);
        } else if (persistence instanceof IScenarioTestCaseDAO) {
            return new ScenarioTestCaseAdapter(parent, (IScenarioTestCaseDAO)persistence, eventService);
        } else if (persistence instanceof ITestItemGroupDAO) {
            return new TestItemGroupAdapter(parent, (ITestItemGroupDAO)persistence, eventService);
        }
        // Any other persistence type is an error; no adapter is returned for it.
        throw new RuntimeException(String.format("failed to create test item for `%s`", persistence.getClass().getName()));
    }
}
