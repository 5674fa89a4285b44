package com.obbebex.tessy.model.common.impl;

import com.obbebex.event.api.EventService;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemContainer;
import com.obbebex.tessy.model.common.api.TestItemGroup;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.helper.XMLHelper;
import com.obbebex.tessy.model.persistence.api.IScenarioTestCaseDAO;
import com.obbebex.tessy.model.persistence.api.ITestCaseDAO;
import com.obbebex.tessy.model.persistence.api.ITestItemGroupDAO;

import java.io.File;
import java.util.Set;

/**
 * Adapter class for a test item group.
 *
 * @see TestItemGroup
 */
public class TestItemGroupAdapter
    extends TestItemContainerAdapter<ITestItemGroupDAO>
    implements TestItemGroup {

    /**
     * constructor
     */
    protected TestItemGroupAdapter(final TestItemContainer<?> parent, final ITestItemGroupDAO persistence, final EventService eventService) {
        super(parent, persistence, eventService);
    }

    /**
     * creates a new folder to this one,
     * therefore a new TestItemContainer has to be
     * created
     *
     */
    @Override
    public TestItemGroup createFolder(final String name) {
        // The new group's persistence object is created before the adapter, and the adapter is
        // appended with the test object updated.
        ITestItemGroupDAO persistence = getTestItemPersistanceObject().createTestItemGroup(name);
        TestItemGroup result = new TestItemGroupAdapter(this, persistence, fEventService);
        doAddChild(result, false, true);
        return result;
    }

    /**
     * inserts a test case to this folder, see also the
     * non-insertion methods
     *
     */
    @Override
    public TestCase insertTestCase(final String name, final Set<TestItemType> type) {
        // Insert and create differ only in the insert flag: here the case goes first among the
        // children.
        ITestCaseDAO persistence = getTestItemPersistanceObject().createTestCase(type, name);
        TestCase result = new TestCaseAdapter(this, persistence, fEventService);
        doAddChild(result, true, true);
        return result;
    }

    /**
     * creates a test case appended to the end of this folder,
     * see also the insertion methods,
     * e.g. insertTestCase(...)
     *
     */
    @Override
    public TestCase createTestCase(final String name, final Set<TestItemType> type) {
        // Same as insertTestCase but appended at the end.
        ITestCaseDAO persistence = getTestItemPersistanceObject().createTestCase(type, name);
        TestCase result = new TestCaseAdapter(this, persistence, fEventService);
        doAddChild(result, false, true);
        return result;
    }

    /**
     * inserts a scenario test case, see also
     * the non-insertion methods
     *
     */
    @Override
    public ScenarioTestCase insertScenarioTestCase(final String name) {
        // Inserted first among the children, the same as insertTestCase.
        IScenarioTestCaseDAO persistence = getTestItemPersistanceObject().createScenario(name);
        ScenarioTestCase result = new ScenarioTestCaseAdapter(this, persistence, fEventService);
        doAddChild(result, true, true);
        return result;
    }

    /**
     * creates a scenario test case appended to the end
     * of this folder, see also method
     * insertScenarioTestCase(...)
     *
     */
    @Override
    public ScenarioTestCase createScenarioTestCase(final String name) {
        // Appended at the end, the same as createTestCase.
        IScenarioTestCaseDAO persistence = getTestItemPersistanceObject().createScenario(name);
        ScenarioTestCase result = new ScenarioTestCaseAdapter(this, persistence, fEventService);
        doAddChild(result, false, true);
        return result;
    }

    /**
     * removes the given folder
     *
     */
    @Override
    public void removeFolder(final TestItemGroup folder) {
        // A folder that is not a loaded child is ignored by doRemoveChild.
        doRemoveChild(folder);
    }

    /**
     * removes the given test case
     *
     */
    @Override
    public void removeTestCase(final TestCase testCase) {
        doRemoveChild(testCase);
    }

    /**
     * removes the given scenario test case
     *
     */
    @Override
    public void removeScenarioTestCase(final ScenarioTestCase scenarioTestCase) {
        doRemoveChild(scenarioTestCase);
    }

    /**
     * answers a DataFile object
     */
    @Override
	public File getDataFile() {
        return new File(getTestObject().getDatabaseFolder(), XMLHelper.hexString(getId()) +
				".xml");
	}

    /**
     * name of the XML tag representing this
     * type of container in the persistence
     * format
     *
     */
    @Override
    protected String getTagName() {
        return "folder";
    }

    /**
     * saves this folder to its data file
     *
     */
    @Override
    public void save() {
        // The saver writes in its constructor; properties are left out for folders.
        new TestItemSaver(this, false);
    }

    /**
     * see TessyTreeItem#accept(TessyTreeItem)
     *
     * test cases, scenario test cases and folders are
     * accepted if they have the same test type
     */
    @Override
    public DropType accept(final TessyTreeItem drag) {
        if (drag == this) {
            // Dropping a folder on itself maps to its parent, not to the folder.
            return DropType.DROP_IN_PARENT;
        } else if ((!(drag instanceof TestCase) &&!(drag instanceof ScenarioTestCase) &&!(drag instanceof TestItemGroup))) {
            return DropType.NO_DROP;
        } else {
            // Items are accepted only between modules with the same test type, so no drop crosses
            // test types.
            final TestType thisTestType = getTestObject().getModule().getTestType();
            final TestType dragTestType = ((TestItem<?>)drag).getTestObject().getModule().getTestType();
            return thisTestType == dragTestType ? DropType.DROP_IN : DropType.NO_DROP;
        }
    }

    /**
     * see AttributedObject#copy(TessyTreeItem, IServletProgress)
     *
     * @todo implement me
     */
    @Override
    public Object copy(final TessyTreeItem parent, final IServletProgress progress) {
        throw new RuntimeException("not yet implemented");
    }

    /**
     * see AttributedObject#move(TessyTreeItem, IServletProgress)
     * @todo implement me
     */
    @Override
    public void move(final TessyTreeItem parent, final IServletProgress progress) {
        throw new RuntimeException("not yet implemented");
    }

    /**
     * @return whether this folder is read-only,
     *         i.e. whether its test object is read-only
     *
     * see also {@link TestItem#isReadOnly()}
     */
    @Override
    public boolean isReadOnly() {
        // A folder has no read-only flag of its own; it follows its test object.
        return getTestObject().isReadOnly();
    }

}
