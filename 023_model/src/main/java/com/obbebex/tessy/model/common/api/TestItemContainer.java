/*
 * Extends TestItem with an ordered list of child test items that can be added, removed, counted
 * and reordered, plus a data file and a save operation.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.tessy.model.persistence.api.ITestItemContainerDAO;

import java.io.File;
import java.util.List;

public interface TestItemContainer<T extends ITestItemContainerDAO> extends TestItem<T> {

    List<? extends TestItem<?>> getTestItems();

    void addTestItem(TestItem<?> testItem);

    void removeTestItem(TestItem<?> testItem);
    
    File getDataFile();

	int getChildCount();

	void save();

    void reorderChildren(List<? extends TestItem<?>> childs);

}
