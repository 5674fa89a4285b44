/*
 * Gives a test case that forwards its shared item methods to a private DefaultTestItem and answers
 * its own case methods with fixed values. Every DefaultTestItem interface method either does
 * nothing or returns a constant, so the case reports itself as an unnamed, read-only leaf with no
 * parent, children, states or test object. Setters leave it unchanged. Case queries return null,
 * zero, false or immutable empty lists. Mutators such as save, removeTestStep and overwrite do
 * nothing. The delegate is the only state, so calls may come in any order.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.note.api.Note;
import com.obbebex.ite.procedure.api.ReferenceItem;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Builds TestCase by composition. Only the methods that call fDelegate pick up DefaultTestItem's
 * answers; the rest return their values directly.
 */
public class DefaultTestCase implements TestCase {

    /**
     * Each instance creates its own delegate, which equals relies on. Forwarded getters return the
     * delegate's constants: getName gives null and isReadOnly gives true.
     */
    private final DefaultTestItem fDelegate = new DefaultTestItem();

    @Override
    public TestStep createTestStep(String name, Set<TestItemType> type) {
        // Returns null for any name and type, so getTestStepList stays empty.
        return null;
    }

    @Override
    public int getTestCaseNumber() {
        // Stays 0 because setTestCaseNumber ignores its argument.
        return 0;
    }

    @Override
    public List<TestStep> getTestStepList() {
        // The list is immutable, so calling add on it throws UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public void removeTestStep(TestStep testStep) {

    }

    @Override
    public void addTestItem(TestItem<?> testitem) {

    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public File getDataFile() {
        return null;
    }

    @Override
    public List<? extends TestItem<?>> getTestItems() {
        return Collections.emptyList();
    }

    @Override
    public void removeTestItem(TestItem<?> testitem) {

    }

    @Override
    public void save() {

    }

    @Override
    public void changeTestCaseType() {

    }

    @Override
    public GeneratorTestStep getGeneratorTestStep() {
        return null;
    }

    @Override
    public void assignForeignId(long foreignId) {
        // The delegate ignores the id, so getForeignId still returns 0 afterwards.
        fDelegate.assignForeignId(foreignId);
    }

    @Override
    public boolean equals(final Object obj) {
        // DefaultTestItem does not override equals, so comparing delegates is identity. Each case
        // owns a separate delegate, so a case equals another DefaultTestCase only when it is
        // compared with itself.
        if(obj instanceof DefaultTestCase) {
            return fDelegate.equals(((DefaultTestCase) obj).fDelegate);
        }
        // Other objects go to the delegate's identity check, which only that private delegate
        // could pass.
        return fDelegate.equals(obj);
    }

    @Override
    public List<TessyTreeItem> getChilds() {
        return fDelegate.getChilds();
    }

    @Override
    public String getComment() {
        return fDelegate.getComment();
    }

    @Override
    public String getDescription() {
        return fDelegate.getDescription();
    }

    @Override
    public long getForeignId() {
        return fDelegate.getForeignId();
    }

    @Override
    public long getId() {
        return fDelegate.getId();
    }

    @Override
    public String getName() {
        return fDelegate.getName();
    }

    @Override
    public TessyTreeItem getParent() {
        return fDelegate.getParent();
    }

    @Override
    public String getSpecification() {
        return fDelegate.getSpecification();
    }

    @Override
    public Set<TestDataState> getTestDataState() {
        return fDelegate.getTestDataState();
    }

    @Override
    public Set<TestItemType> getTestItemType() {
        return fDelegate.getTestItemType();
    }

    @Override
    public TestObject getTestObject() {
        // Returns the delegate's null, not a DefaultTestObject, so callers must handle a case with
        // no owning object.
        return fDelegate.getTestObject();
    }

    @Override
    public boolean hasChilds() {
        return fDelegate.hasChilds();
    }

    @Override
    public boolean isLeaf() {
        return fDelegate.isLeaf();
    }

    @Override
    public TessyTreeItem removeChild(final TessyTreeItem child) {
        return fDelegate.removeChild(child);
    }

    @Override
    public void removeTestDataState(final TestDataState... states) {
        fDelegate.removeTestDataState(states);
    }

    @Override
    public void removeTestDataState(final Set<TestDataState> states) {
        fDelegate.removeTestDataState(states);
    }

    @Override
    public void setComment(final String comment) {
        fDelegate.setComment(comment);
    }

    @Override
    public void setDescription(final String description) {
        fDelegate.setDescription(description);
    }

    @Override
    public void setEvaluated() {
        fDelegate.setEvaluated();
    }

    @Override
    public void setExecuted(final TestDataState... states) {
        fDelegate.setExecuted(states);
    }

    @Override
    public void setName(final String name) {
        fDelegate.setName(name);
    }

    @Override
    public void setParent(final TessyTreeItem parent) {
        fDelegate.setParent(parent);
    }

    @Override
    public void setSpecification(final String specification) {
        fDelegate.setSpecification(specification);
    }

    @Override
    public void setTestDataChanged(final TestDataState... states) {
        fDelegate.setTestDataChanged(states);
    }

    @Override
    public void setTestDataState(final Set<TestDataState> state) {
        fDelegate.setTestDataState(state);
    }

    @Override
    public void setTestDataState(final TestDataState... states) {
        fDelegate.setTestDataState(states);
    }

    @Override
    public DropType accept(final TessyTreeItem drag) {
        return fDelegate.accept(drag);
    }

    @Override
    public Object copy(final TessyTreeItem parent, final IServletProgress progress) {
        // The delegate returns null from copy and ignores move, so the parent stays null.
        return fDelegate.copy(parent, progress);
    }

    @Override
    public void move(final TessyTreeItem parent, final IServletProgress progress) {
        fDelegate.move(parent, progress);
    }

    @Override
    public String getCustomData() {
        return fDelegate.getCustomData();
    }

    @Override
    public void setCustomData(final String data) {
        fDelegate.setCustomData(data);
    }

    @Override
    public ReferenceItem getDelegate() {
        // Returns null; the private DefaultTestItem field is not exposed as a ReferenceItem.
        return null;
    }

    @Override
    public AttributedObject copyObject(final AttributedObject parent) {
        return null;
    }

    @Override
    public void moveObject(final AttributedObject parent) {

    }

    @Override
    public void reorderChildren(final List<? extends TestItem<?>> children) {

    }

    @Override
    public void overwrite(final TestCase target) {

    }

    @Override
    public boolean isReadOnly() {
        return fDelegate.isReadOnly();
    }

    @Override
    public boolean isSuspicious() {
        return false;
    }

    @Override
    public boolean hasUncommittedRequirementLinks() {
        return false;
    }

    @Override
    public List<String> getUncommittedRequirementLinks() {
        return Collections.emptyList();
    }

    @Override
    public TessyTreeItem getChildById(long id) {
        return null;
    }

    @Override
    public TessyTreeItem getChildByForeignId(long id) {
        return null;
    }

    @Override
    public void setTestCaseNumber(int number) {

    }

    @Override
    public List<? extends Note> getNotes() {
        return Collections.emptyList();
    }

    @Override
    public List<? extends Note> getDeletedNotes() {
        return Collections.emptyList();
    }

    /**
     * Returns null without throwing the declared MissingRightException, and getNotes stays empty.
     */
    @Override
    public Note createNote() throws MissingRightException {
        return null;
    }

    @Override
    public Note generateNote() throws MissingRightException {
        return null;
    }

    @Override
    public long getElementId() {
        return 0;
    }

    @Override
    public long getProjectId() {
        return 0;
    }

}
