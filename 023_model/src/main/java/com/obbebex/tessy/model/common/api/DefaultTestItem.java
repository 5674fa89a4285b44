/*
 * Gives an inert test item: each method does nothing or returns a fixed answer, and there are no
 * fields. All instances therefore behave alike, and calls may come in any order. It reports a
 * read-only leaf with no name, parent, children, states or test object. Setters and state changes
 * are dropped, so a value that is set is never read back. DefaultTestCase forwards its shared item
 * methods here, which is where its own constant answers come from.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Implements TestItem as a raw type, which is why the Set overloads of setTestDataState and
 * removeTestDataState take an untyped Set.
 */
public class DefaultTestItem implements TestItem {


    @Override
    public void assignForeignId(long foreignId) {

    }

    @Override
    public Set<TestDataState> getTestDataState() {
        // Immutable empty sets; callers that want to add states must copy them first.
        return Collections.emptySet();
    }

    @Override
    public Set<TestItemType> getTestItemType() {
        return Collections.emptySet();
    }

    @Override
    public TestObject getTestObject() {
        return null;
    }

    @Override
    public void removeTestDataState(TestDataState... states) {

    }

    @Override
    public void setEvaluated() {

    }

    @Override
    public void setExecuted(TestDataState... states) {

    }

    @Override
    public void setTestDataChanged(TestDataState... states) {

    }

    @Override
    public void setTestDataState(Set state) {

    }

    @Override
    public void setTestDataState(TestDataState... states) {

    }

    @Override
    public List<TessyTreeItem> getChilds() {
        return Collections.emptyList();
    }

    @Override
    public long getForeignId() {
        return 0;
    }

    @Override
    public long getId() {
        return 0;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public TessyTreeItem getParent() {
        return null;
    }

    @Override
    public boolean hasChilds() {
        return false;
    }

    @Override
    public boolean isLeaf() {
        // Returns true, in line with hasChilds returning false and getChilds returning an empty
        // list.
        return true;
    }

    @Override
    public TessyTreeItem removeChild(TessyTreeItem child) {
        return null;
    }

    @Override
    public void setName(String name) {

    }

    @Override
    public void setParent(TessyTreeItem parent) {

    }

    @Override
    public String getComment() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getSpecification() {
        return null;
    }

    @Override
    public void setComment(String comment) {

    }

    @Override
    public void setDescription(String description) {

    }

    @Override
    public void setSpecification(String specification) {

    }

    @Override
    public DropType accept(TessyTreeItem drag) {
        // Refuses every drag, including a null one.
        return DropType.NO_DROP;
    }

    @Override
    public Object copy(TessyTreeItem parent, IServletProgress progress) {
        return null;
    }

    @Override
    public void move(TessyTreeItem parent, IServletProgress progress) {

    }

    @Override
    public String getCustomData() {
        return null;
    }

    @Override
    public void setCustomData(String data) {

    }

    @Override
    public void removeTestDataState(Set states) {

    }

    @Override
    public AttributedObject copyObject(AttributedObject parent) {
        return null;
    }

    @Override
    public void moveObject(AttributedObject parent) {

    }

    @Override
    public boolean isReadOnly() {
        // Reports read-only, while the setters ignore their input silently instead of failing.
        return true;
    }

    @Override
    public TessyTreeItem getChildById(long id) {
        return null;
    }

    @Override
    public TessyTreeItem getChildByForeignId(long id) {
        return null;
    }

}
