/*
 * Turns any TestItem into a TestStep. Tree, naming, state and copy/move calls are forwarded to one
 * wrapped item. Step-only members give fixed answers (repeat count 1, step and case numbers 0, no
 * test case), and their setters discard the value. copyObject, getChildById and
 * getChildByForeignId always return null, and moveObject and overwrite do nothing. Equality and
 * hashCode come from the wrapped item, so a step equals another step that holds an equal item.
 * Subclasses such as GeneratorTestStep override getters to read their values from elsewhere.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;

import java.util.List;
import java.util.Set;

public class DefaultTestStep implements TestStep {
    /**
     * A constructor sets this once and nothing replaces it. Every forwarding method dereferences
     * it, so a null delegate makes those calls throw NullPointerException.
     */
    private final TestItem<?> fDelegate;

    public DefaultTestStep() {
        super();
        // With no item to wrap, a new DefaultTestItem holds the state that the forwarding methods
        // read and write.
        fDelegate = new DefaultTestItem();
    }

    public DefaultTestStep(final TestItem<?> delegate) {
        super();
        fDelegate = delegate;
    }

    @Override
    public int getRepeatCount() {
        // Fixed at 1. setRepeatCount ignores its argument, so this value never changes.
        return 1;
    }

    @Override
    public TestCase getTestCase() {
        // No test case is linked, so callers get null here and must handle it.
        return null;
    }

    @Override
    public int getTestCaseNumber() {
        return 0;
    }

    @Override
    public int getTestStepNumber() {
        return 0;
    }

    @Override
    public void setRepeatCount(final int repeatCount) {
    }

    @Override
    public void assignForeignId(final long foreignId) {
        fDelegate.assignForeignId(foreignId);
    }

    /**
     * Two DefaultTestSteps compare by their delegates, and any other object is compared against
     * the delegate directly. hashCode is taken from the delegate, so equal steps share a hash
     * code.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof DefaultTestStep) {
            return fDelegate.equals(((DefaultTestStep) obj).fDelegate);
        } else {
            return fDelegate.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        return fDelegate.hashCode();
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
    public AttributedObject copyObject(final AttributedObject parent) {
        return null;
    }

    @Override
    public void moveObject(final AttributedObject parent) {
    }

    @Override
    public void overwrite(final TestStep target) {
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public TessyTreeItem getChildById(final long id) {
        return null;
    }

    @Override
    public TessyTreeItem getChildByForeignId(final long id) {
        return null;
    }

    /**
     * Ignored, so getTestStepNumber stays 0.
     */
    @Override
    public void setTestStepNumber(final int number) {
    }
}
