/*
 * Adapts a persisted test case record into the test tree: it owns the test step children, an
 * optional generator test step, and a reference item proxy that carries requirement links, the
 * suspicious flag and the external id used for notes. Construction decides whether a generator
 * step exists, and a loaded non-master case gets one step if it has none. changeTestCaseType
 * switches a case between USER and MASTER. doOverwrite, used by overwrite and copyObject, copies
 * name, attributes, steps, requirement links and test data onto another case, then takes over its
 * states without the execution states. write exports the case as XML, and notes are filtered from
 * the test object by a reference prefix.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.event.api.EventService;
import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.ite.note.api.Note;
import com.obbebex.ite.procedure.api.ReferenceItem;
import com.obbebex.ite.procedure.api.ReferenceItemRequirementLinking;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.common.api.AttributedObject;
import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.GeneratorTestStep;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemContainer;
import com.obbebex.tessy.model.common.api.TestItemGroup;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.helper.XMLHelper;
import com.obbebex.tessy.model.persistence.api.ITestCaseDAO;
import com.obbebex.tessy.model.persistence.api.ITestDatabaseService;
import com.obbebex.tessy.model.persistence.api.ITestItemGroupDAO;
import com.obbebex.tessy.model.persistence.api.ITestStepDAO;
import com.obbebex.tessy.model.proxy.api.ReferenceItemProxy;
import com.obbebex.tessy.model.proxy.impl.ITEReferenceItemProxy;
import com.obbebex.tessy.model.service.Services;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TestCaseAdapter extends TestItemContainerAdapter<ITestCaseDAO> implements TestCase {
    /**
     * Wraps the reference item that the owning test object holds for this case; its delegate
     * supplies the display name, requirement linking, suspicious flag and the external id used in
     * note references.
     */
    private final ReferenceItemProxy fReferenceItemProxy;
    /**
     * Null unless the case is MASTER or the test database already holds data for it; set by
     * createGeneratorTestStep and by changeTestCaseType.
     */
    private GeneratorTestStep fGeneratorTestStep;

    /**
     * Wraps an existing DAO; unlike the private constructor, it can add a default step when none
     * is stored.
     */
    TestCaseAdapter(TestItemContainer<?> parent,
                    ITestCaseDAO persistence, EventService eventService) {
        super(parent, persistence, eventService);
        createGeneratorTestStep();

        // non-master test cases always get at least one test step
        if (!getTestItemType().contains(TestItemType.MASTER) && !getTestItemPersistanceObject().hasTestItems()) {
            createTestStep("", getTestItemType());
        }
        fReferenceItemProxy = new ITEReferenceItemProxy(((TestObjectAdapter) getTestObject()).getReferenceItem(this));
    }

    /**
     * Creates a new persisted case through the parent group's DAO and adds no default step;
     * copyObject fills it through doOverwrite.
     */
    private TestCaseAdapter(TestItemContainerAdapter<?> parent,
                            Set<TestItemType> type, String name, EventService eventService) {
        super(parent, ((ITestItemGroupDAO) parent.getTestItemPersistanceObject()).createTestCase(type, name), eventService);
        fReferenceItemProxy = new ITEReferenceItemProxy(((TestObjectAdapter) getTestObject()).getReferenceItem(this));
        createGeneratorTestStep();
    }

    /**
     * A MASTER case always gets a generator step; any other case gets one only when the test
     * database service reports that this case exists there.
     */
    private void createGeneratorTestStep() {
        boolean generate = false;
        if (getTestItemType().contains(TestItemType.MASTER)) {
            generate = true;
        } else {
            if (Services.require(ITestDatabaseService.class).exists(this)) {
                generate = true;
            }
        }
        if (generate) {
            this.fGeneratorTestStep = new GeneratorTestStep(this);
        } else {
            this.fGeneratorTestStep = null;
        }
    }

    @Override
    public void setName(String name) {
        super.setName(name);
    }

    @Override
    public int getTestCaseNumber() {
        return this.fPersistenceObject.getTestCaseNumber();
    }

    @Override
    public void setTestCaseNumber(int number) {
        // The reference item's name follows the number, e.g. 3 gives "Test Case 3"; it is renamed
        // before the DAO number is stored.
        fReferenceItemProxy.getDelegate().setName(String.format("Test Case %d", number));
        fPersistenceObject.setTestCaseNumber(number);
    }

    @Override
    public void changeTestCaseType() {
        ITestCaseDAO dao = getTestItemPersistanceObject();
        // Steps are read before the type changes, so the MASTER branch still sees the USER steps.
        List<? extends TestItem<?>> testSteps = getTestItems();
        if (getTestItemType().contains(TestItemType.USER)) {
            dao.setType(EnumSet.of(TestItemType.MASTER));
            boolean copytestdata = false;
            if (fGeneratorTestStep == null) {
                fGeneratorTestStep = new GeneratorTestStep(this);
                copytestdata = true;
            }
            if (!testSteps.isEmpty()) {
                TestStep ts = (TestStep) testSteps.get(0);
                // Test data from the first step goes only into a freshly created generator step;
                // an existing generator step keeps its own data.
                if (copytestdata) {
                    Services.require(ITestDatabaseService.class).copyTestData(ts, this.fGeneratorTestStep);
                }
                for (TestItem<?> i : getTestItems()) {
                    removeTestStep((TestStep) i);
                }
            }
            // On top of the execution states cleared below, a case turned MASTER also loses
            // EXECUTEABLE.
            removeTestDataState(TestDataState.EXECUTEABLE);
        } else {
            if (getTestItemType().contains(TestItemType.MASTER)) {
                dao.setType(EnumSet.of(TestItemType.USER));
                if (!testSteps.isEmpty()) {
                    for (TestItem<?> i : testSteps) {
                        // Step types are changed directly on each step's DAO, not through the step
                        // adapter.
                        ITestStepDAO tsdao = (ITestStepDAO) ((AbstractTestItem) i).fPersistenceObject;
                        tsdao.setType(EnumSet.of(TestItemType.USER));
                    }
                } else {
                    createTestStep("", getTestItemType());
                }
            }
        }
        removeTestDataState(TestDataState.getExecutionStates());
    }

    @Override
    public List<TestStep> getTestStepList() {
        // Returns a copy, so callers such as removeTestStep and doOverwrite can iterate it while
        // the children change.
        List<TestStep> result = new ArrayList<>();
        for (TestItem<?> i : getTestItems()) {
            result.add((TestStep) i);
        }
        return Collections.unmodifiableList(result);
    }

    @Override
    public TestStep createTestStep(String name, Set<TestItemType> type) {
        // The step is persisted through this case's DAO first, then wrapped, added as a child, and
        // marked executable last.
        ITestStepDAO persistence = getTestItemPersistanceObject().createTestStep(type, name);
        TestStepAdapter result = new TestStepAdapter(this, persistence, this.fEventService);
        doAddChild(result, false, true);
        result.setExecutable();
        return result;
    }


    @Override
    public GeneratorTestStep getGeneratorTestStep() {
        return this.fGeneratorTestStep;
    }

    @Override
    protected String getTagName() {
        // Same element name that write emits.
        return "testcase";
    }

    @Override
    public void removeTestStep(TestStep testStep) {
        // Removing the last step of a non-master case also removes the case from its parent group;
        // each remaining step's number is then cleared.
        doRemoveChild(testStep);
        if (getTestItems().isEmpty() && !getTestItemType().contains(TestItemType.MASTER)) {
            ((TestItemGroup) getParent()).removeTestCase(this);
        }
        for (TestStep i : getTestStepList()) {
            ((TestStepAdapter) i).clearTestStepNumber();
        }
    }

    @Override
    public void save() {
        new TestItemSaver(this, false);
    }

    @Override
    void write(XmlWriter writer) throws IOException {

        String description = getDescription();
        String specification = getSpecification();
        String comment = getComment();
        String attributes[] = {
                "name", getName(),
                "type", String.format("%d", TestItemType.toMask(getTestItemType())),
                "id", String.format("%d", getId()),
                "foreign_id", String.format("%d", getForeignId()),
                "state_mask", XMLHelper.toHexString(TestDataState.toLong(getTestDataState())),
                "testcase_number", String.format("%d", getTestCaseNumber()),
                "child_count", String.format("%d", getChildCount()),
                "description", (description == null) ? "" : description,
                "specification", (specification == null) ? "" : specification,
                "comment", (comment == null) ? "" : comment
        };

        writer.startElement("testcase", attributes);

        ReferenceItem delegate = getDelegate();
        // Each stage of the requirement lookup has its own catch, so a failure is traced with the
        // case name and the export continues with the steps; a null requirement list writes
        // nothing.
        try {
            ReferenceItemRequirementLinking linking = delegate.getRequirementLinking();
            try {
                List<Requirement> requirements = linking.getLinkedRequirements();
                if (requirements != null) {
                    try {
                        TestItemSaver.writeRequirements(writer, requirements);
                    } catch (Throwable t_write) {
                        FileUtilities.trace("Failed to write requirements for test case `%s`; %s\n", new Object[]{
                                delegate.getName(), t_write
                        });
                    }
                }
            } catch (Throwable t_requirements) {
                FileUtilities.trace("Failed to get linked requirements for test case `%s`; %s\n", new Object[]{
                        delegate.getName(), t_requirements
                });
            }
        } catch (Throwable t_linking) {
            FileUtilities.trace("Failed to get requirement linking for test case `%s`; %s\n", new Object[]{
                    delegate.getName(), t_linking
            });
        }

        if (getChildCount() > 0) {
            for (TestItem<?> i : getTestItems()) {
                ((TestStepAdapter) i).write(writer);
            }
        }

        writer.endElement();
    }

    /**
     * Merges the states of executed steps into the case. old_state is the current state without
     * execution bits, and each step whose state holds EXECUTED is ORed in. User-code bits are
     * masked out only for the comparison, so the state is stored and STATE is fired only when
     * other bits change. Example with no user-code bits involved: old_state 0b0001 and an executed
     * step contributing 0b0110 give new_state 0b0111, which differs, so the state becomes 0b0111.
     */
    void doSetEvaluated() {
        long old_state = TestDataState.toLong(fTestDataState) & (~TestDataState.getExecutionStatesMask());
        long new_state = old_state;
        for (TestItem<?> i : getTestItems()) {
            Set<TestDataState> testitem_state = i.getTestDataState();
            if (testitem_state.contains(TestDataState.EXECUTED)) {
                new_state |= TestDataState.toLong(testitem_state);
            }
        }
        new_state = (new_state & (~TestDataState.getUserCodeStatesMask()));
        if (new_state != (old_state & (~TestDataState.getUserCodeStatesMask()))) {
            // The set is rebuilt from old_state, so earlier execution states are replaced by those
            // of the executed steps; steps' user-code bits are dropped, while the case's own bits
            // survive through old_state.
            setupTestDataState(TestDataState.toSet(new_state | old_state));
            this.fPersistenceObject.setTessyState(TestDataState.toLong(fTestDataState));
            this.fEventService.fireEvent(this, CommonEvent.STATE);
        }
    }


    @Override
    public Object copy(TessyTreeItem parent, IServletProgress progress) {
        // A test object parent is replaced by its item container; any other accepted parent must
        // itself be a TestItemGroupAdapter or the cast fails.
        if (!((parent instanceof TestItemContainer<?>) || (parent instanceof TestObjectAdapter))) {
            throw new IllegalArgumentException(parent.toString());
        }
        TestItemGroupAdapter container = (parent instanceof TestObjectAdapter) ?
                ((TestItemGroupAdapter) ((TestObjectAdapter) parent).getTestItemContainer()) :
                ((TestItemGroupAdapter) parent);
        return container.doCopyObject(this);
    }

    @Override
    public void move(TessyTreeItem parent, IServletProgress progress) {
        throw new RuntimeException("not yet implemented");
    }

    @Override
    public AttributedObject copyObject(AttributedObject parent) {
        if (!(parent instanceof TestItemContainer)) {
            throw new IllegalArgumentException(parent.toString());
        }
        TestItemGroupAdapter container = (parent instanceof TestObjectAdapter)
                ? ((TestItemGroupAdapter) ((TestObjectAdapter) parent).getTestItemContainer())
                : ((TestItemGroupAdapter) parent);
        // Makes a new persisted case in the container, keeps this case's foreign id, then fills it
        // through doOverwrite.
        TestCaseAdapter result = new TestCaseAdapter(container, getTestItemType(), getName(), this.fEventService);
        result.assignForeignId(getForeignId());
        doOverwrite(result);
        return result;
    }

    @Override
    public DropType accept(TessyTreeItem drag) {
        Set<TestItemType> type = getTestItemType();
        // CTE and MASTER cases refuse every drop. Otherwise, dropping the case on itself goes to
        // the parent, another case overwrites this one, and a step is dropped inside.
        if (type.contains(TestItemType.CTE) || type.contains(TestItemType.MASTER)) {
            return DropType.NO_DROP;
        }
        if (drag == this) {
            return DropType.DROP_IN_PARENT;
        }
        if (drag instanceof TestCase) {
            return DropType.DROP_OVERWRITE;
        } else if (drag instanceof TestStep) {
            return DropType.DROP_IN;
        } else {
            return DropType.NO_DROP;
        }
    }

    @Override
    public ReferenceItem getDelegate() {
        return (this.fReferenceItemProxy != null) ? this.fReferenceItemProxy.getDelegate() : null;
    }


    @Override
    public void overwrite(TestCase target) {
        // Targets of any other TestCase implementation are left unchanged.
        if (target instanceof TestCaseAdapter) {
            doOverwrite((TestCaseAdapter) target);
        }
    }


    /**
     * Synchronized on the source case. The target's steps are removed and replaced by copies of
     * this case's steps. This case's requirements are linked on the target, the test data is
     * copied, and the target takes this case's states without the execution states, which are then
     * persisted and propagated.
     */
    protected synchronized void doOverwrite(final TestCaseAdapter target) {
        target.setName(getName());
        target.assignAttributedObject(this);

        final List<TestStep> testStepsToRemove = new ArrayList<>(target.getTestStepList());
        for (TestStep testStep : testStepsToRemove) {
            target.doRemoveChild(testStep);
        }

        // The child list is cleared or created here so that it holds only the copies added next.
        if (target.fChildren != null) {
            target.fChildren.clear();
        } else {
            target.fChildren = new ArrayList<>();
        }
        for (TestStep i : getTestStepList()) {
            target.fChildren.add((TestStep) i.copyObject(target));
        }
        // Links are added to the target's existing links; none are removed first.
        copyRequirementLinking(target);
        Services.require(ITestDatabaseService.class).copyTestData(this, target);
        // CALLTRACE counts as user code here, and a USERCODE event is fired for the target if
        // either side had any such state before the copy.
        final Set<TestDataState> allUsercodeStates = new HashSet<>(TestDataState.getUserCodeStates());
        allUsercodeStates.add(TestDataState.CALLTRACE);
        // Both checks run before setupTestDataState, which replaces the target's previous states.
        final boolean hasSourceUsercode = !Collections.disjoint(allUsercodeStates, fTestDataState);
        final boolean hasTargetUsercode = !Collections.disjoint(allUsercodeStates, target.fTestDataState);

        target.setupTestDataState(fTestDataState);
        target.fTestDataState.removeAll(TestDataState.getExecutionStates());
        target.fPersistenceObject.setTessyState(TestDataState.toLong(target.fTestDataState));
        target.propagateTestDataState();
        if (hasSourceUsercode || hasTargetUsercode) {//an user code was changed.
            this.fEventService.fireEvent(target, TessyEvent.USERCODE);
        }
    }

    @Override
    protected void propagateTestDataState() {
        Set<TestDataState> child_states = new HashSet<>();
        Set<TestDataState> state = new HashSet<>(fTestDataState);
        boolean executable = true;
        for (TestItem<?> i : getTestItems()) {
            Set<TestDataState> childState = i.getTestDataState();
            child_states.addAll(childState);
            if (!childState.contains(TestDataState.EXECUTEABLE)) {
                executable = false;
            }
        }
        child_states.removeAll(TestDataState.getUserCodeStates());
        if (!child_states.contains(TestDataState.EVALMACROS)) {
            state.removeAll(TestDataState.getEvalMacroStates());
            state.remove(TestDataState.EVALMACROS);
        }
        if (!executable) {
            state.remove(TestDataState.EXECUTEABLE);
        }
        child_states.addAll(state);
        setTestDataState(child_states);
    }

    private void copyRequirementLinking(TestCaseAdapter target) {
        // Links each requirement linked on this case onto the target's reference item.
        ReferenceItemRequirementLinking linking = target.getDelegate().getRequirementLinking();
        for (Requirement requirement : getDelegate().getRequirementLinking().getLinkedRequirements()) {
            linking.link(requirement);
        }
    }

    @Override
    public boolean isReadOnly() {
        return getTestObject().isReadOnly();
    }

    @Override
    public boolean isSuspicious() {
        return getDelegate().isSuspicious();
    }

    Set<Requirement> getLinkedRequirements() {
        // An insertion-ordered set drops duplicate links; a null list yields an empty set.
        Set<Requirement> result = new LinkedHashSet<>();
        List<Requirement> requirements = getDelegate().getRequirementLinking().getLinkedRequirements();
        if (requirements != null) {
            result.addAll(requirements);
        }
        return result;
    }

    @Override
    public List<String> getUncommittedRequirementLinks() {
        List<String> result = new ArrayList<>();
        Set<Requirement> requirements = getLinkedRequirements();
        if (requirements.isEmpty()) {
            return null;
        }
        for (Requirement i : requirements) {
            if (!i.isLatestVersion()) {
                if (i.getLatestVersion().hasUncommitedChanges()) {
                    result.add(i.getName());
                }
            } else {
                if (i.hasUncommitedChanges()) {
                    result.add(i.getName());
                }
            }
        }
        return result.isEmpty() ? null : result;
    }

    @Override
    public boolean hasUncommittedRequirementLinks() {
        // True exactly when the list above is non-null, which implies non-empty.
        if (getUncommittedRequirementLinks() != null) {
            return true;
        }
        return false;
    }

    @Override
    public List<? extends Note> getNotes() {
        List<? extends Note> notes = getTestObject().getNotes();
        List<Note> filteredNotes = new LinkedList<>();
        for (Note n : notes) {
            String ref = n.getReference();
            // The limit of 3 keeps any colons in the name inside the last field; only the first
            // field is compared.
            String[] strings = ref.split(":", 3);
            String id = strings[0];
            if (Long.toString(this.getDelegate().getExternalId()).equals(id)) {
                filteredNotes.add(n);
            }
        }
        return filteredNotes;
    }

    @Override
    public List<? extends Note> getDeletedNotes() {
        List<? extends Note> notes = getTestObject().getDeletedNotes();
        List<Note> filteredNotes = new LinkedList<>();
        for (Note n : notes) {
            String ref = n.getReference();
            String[] strings = ref.split(":", 3);
            String id = strings[0];
            if (Long.toString(this.getDelegate().getExternalId()).equals(id)) {
                filteredNotes.add(n);
            }
        }
        return filteredNotes;
    }

    @Override
    public Note createNote() throws MissingRightException {
        Note note = getTestObject().createNote();
        // The reference is externalId:testCaseNumber:name, e.g. "42:3:Init"; getNotes matches on
        // the first field only.
        note.setReference(Long.toString(this.getDelegate().getExternalId()) + ":" + Integer.toString(this.getTestCaseNumber()) + ":" +this.getName());
        return note;
    }

    @Override
    public Note generateNote() throws MissingRightException
    {
        Note note = getTestObject().generateNote();
        // Same reference format as createNote.
        note.setReference(Long.toString(this.getDelegate().getExternalId()) + ":" + Integer.toString(this.getTestCaseNumber()) + ":" +this.getName());
        return note;
    }

    @Override
    public long getElementId() {
        // Element and project ids come from the owning test object, so every case of one object
        // reports the same ids.
        return getTestObject().getElementId();
    }

    @Override
    public long getProjectId() {
        return getTestObject().getProjectId();
    }
}
