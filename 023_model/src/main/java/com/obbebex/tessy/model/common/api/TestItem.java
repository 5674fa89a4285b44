/*
 * Defines a tree item that belongs to a TestObject and has a set of TestItemType values. It tracks
 * its TestDataState flags through set, executed, changed and remove operations, offered in both
 * varargs and Set forms.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.tessy.model.persistence.api.ITestItemDAO;

import java.util.Set;

public interface TestItem<T extends ITestItemDAO> extends TessyTreeItem, AttributedObject, TestDataStateProvider {

    TestObject getTestObject();
    
    Set<TestItemType> getTestItemType();
       
    void setEvaluated();
    
    void assignForeignId(long forginId);

    void setExecuted(TestDataState ... state);

    void setTestDataChanged(TestDataState ... state);

    Set<TestDataState> getTestDataState();

    void setTestDataState(Set<TestDataState> toLong);

    void setTestDataState(TestDataState ... state);

    void removeTestDataState(TestDataState... states);

    void removeTestDataState(Set<TestDataState> states);
}
