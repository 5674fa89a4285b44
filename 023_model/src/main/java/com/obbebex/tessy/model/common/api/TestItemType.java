/*
 * Tags a test item's kind with distinct power-of-two values, so a set of kinds packs into one int
 * mask and back.
 */
package com.obbebex.tessy.model.common.api;

import java.util.EnumSet;
import java.util.Set;

public enum TestItemType {
    USER(1),
    CTE(2),
    SCENARIO(4),
    MASTER(8),
    GENERATED(16),
    CTE_TESTCASE(32),
    CTE_TESTSEQUENCE(64),
    CTE_TESTSTEP(128)
    ;
  
    private final int fValue;
    
    private TestItemType(int value) {
        fValue = value;
    }
    
    /**
     * Tests each constant's bit. For example, 5 gives {USER, SCENARIO}, while bits above 128 match
     * no constant and are ignored.
     */
    public static Set<TestItemType> fromMask(final int testCaseType) {
        final Set<TestItemType> result = EnumSet.noneOf(TestItemType.class);
        for(final TestItemType testItem : TestItemType.values()) {
            if ( (testCaseType & testItem.fValue)!=0 ) {
                result.add(testItem);
            }
        }
        return result;
    }
    
    /**
     * An empty set gives 0.
     */
    public static int toMask(final Set<TestItemType> testItemType) {
        int result = 0;
        for(final TestItemType testItem : testItemType) {
                result |= testItem.fValue; 
        }
        return result;
    }
}
