package com.obbebex.ite.tessy.logic.api;

import java.util.List;

/**
 * This interface defines XML Entity which may contains {@link TestitemXMLEntity}s.
 */
public interface TestitemContainerXMLEntity {

    /**
     * Get the list of the contained test items.
    */
    List<? extends TestitemXMLEntity> getTestitemList();

    /**
     * Removes now containing test items, its tbc file and
     * updates entry in tss or tfo file.
     * @param testItem testitem to remove
     */
    void removeTestitem(TestitemXMLEntity testItem);

    /**
     * Add the test item to the list.
     */
    TestitemXMLEntity addTestitem(TestitemXMLEntity testItem);
}
