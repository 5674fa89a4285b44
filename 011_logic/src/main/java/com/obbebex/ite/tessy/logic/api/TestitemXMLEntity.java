package com.obbebex.ite.tessy.logic.api;

/**
 * This interface defines basic functionality of all test cases and test steps items.
 */

public interface TestitemXMLEntity extends TestcodeProviderXMLEntity {

    /** The TestDataMask is used for masking test data */
    long TEST_DATA_MASK = 0xFF00;

    /** The Eval macro mask is used for masking parts of the formula. */
    long EVAL_MACRO_MASK = 0xFF0000;

    /** The Call trace mask */
    long CALL_TRACE_MASK = 0xFF000000L;

    /** The Teststatus is executed */
    long TEST_EXECUTED = 0x00000001;

    /** The TestData has value */
    long TEST_DATA_INPUT = 0x00000100;
    /** The TestData is completed */
    long TEST_DATA_INPUT_COMPLETED = 0x00000200;
    /** The TestData has expected result */
    long TEST_DATA_EXPECTED = 0x00000400;
    /** The TestData expected result is completed */
    long TEST_DATA_EXPECTED_COMPLETED = 0x00000800;
    /** The Teststatus is executed and result OK */
    long TEST_DATA_RESULT_OK = 0x00001000;
    /** The Teststatus is executed and result NOT OK */
    long TEST_DATA_RESULT_NOT_OK = 0x00002000;

    /** The evaluation mask exists */
    long EVAL_MACRO_EXIST = 0x00010000;
    /** The evaluation mask is OK */
    long EVAL_MACRO_OK = 0x00100000;
    /** The evaluation mask is not OK */
    long EVAL_MACRO_NOT_OK = 0x00200000;

    /** The call trace exist */
    long CALL_TRACE_EXIST = 0x01000000;
    /** The call trace is ok */
    long CALL_TRACE_OK = 0x10000000;
    /** The call trace is not ok */
    long CALL_TRACE_NOT_OK = 0x20000000;

    /** The Teststatus is executed and result OK */
    long ANY_OK = (TEST_DATA_RESULT_OK | EVAL_MACRO_OK | CALL_TRACE_OK);
    /** The Teststatus is executed and result NOT OK */
    long ANY_NOT_OK = (TEST_DATA_RESULT_NOT_OK | EVAL_MACRO_NOT_OK | CALL_TRACE_NOT_OK);

    /** Type attribute value for user defined item */
    int TYPE_USER = 0;
    /** Type attribute value for test case */
    int TYPE_TESTCASE = 1;
    /** Type attribute value for test sequence */
    int TYPE_TESTSEQUENCE = 2;
    /** Type attribute value for test step */
    int TYPE_TESTSTEP = 3;
    /** Type attribute value for TPT test case */
    int TYPE_TPT = 4;
    /** Type attribute value for Scenario test case */
    int TYPE_SCENARIO = 5;


    /**
     * Get access to the test object which is parent for current Testitem.
     *
     * @return parent test object for testitem.
     */
    TestobjectXMLEntity getTestobject();

    /**
     * @return parent {@link TestitemContainerXMLEntity}
     */
    TestitemContainerXMLEntity getParent();

    /**
     * Sets the parent {@link TestitemContainerXMLEntity}.
     */
    void setParent(TestitemContainerXMLEntity parent);

    /**
     * Returns the ID which is used in *.TSM file.
     * If this ID has already been assigned, a valid long value greater than 0 is returned.
     * If no such ID has been assigned, 0 is returned.
     */
    long getId();

    /**
     * Returns the ID which is used in *.FSM file.
     * If this ID has already been assigned, a valid long greater than 0 is returned.
     * If no such id has been assigned, 0 is returned.
     */
    long getForeignId();

    /**
     * Sets the ID which is used in *.FSM file.
     */
    void setForeignId(long foreignId);


    /**
     * Returns the state of this TestItem.
     */
    long getTestitemState();

    /**
     * Returns the name of this test item.
     */
    String getName();

    /**
     * Sets the name of this test item.
     */
    void setName(String name);

    /**
     * Returns the description of this test item.
     */
    String getDescription();

    /**
     * Sets the description of this test item.
     */
    void setDescription(String desc);

    /**
     * Returns the specification of this test item.
     */
    String getSpecification();

    /**
     * Sets the specification of this test item.
     */
    void setSpecification(String spec);

    /**
     * Returns the comment of this test item.
     */
    String getComment();

    /**
     * Sets the comment of this test item.
     */
    void setComment(String comment);

}
