package com.obbebex.ite.tessy.logic.api;

import java.util.List;
import java.util.Set;

/**
 * This interface provides functionality of Testcode Specification.
 */

public interface TestcodeProviderXMLEntity {
    /**
     * This interface defines supported types of the testcodes languages.
     */
    public static enum TestcodeType {
        /**
         * Languages that test code such as prolog and epilog can be written in; getProlog and
         * getEpilog take one of these values, so each language keeps its own separate text. Check
         * getSupportedCodeTypes before using a value, because a provider may not support all
         * three. The constant names are mixed case rather than upper case, so name() returns
         * "Source", "Python" and "Practice" exactly. Renaming a constant changes that text, and
         * changing the order changes ordinal(), so any stored form built from either would break.
         */
        Source, Python, Practice
    }

    /**
     * @param id of the stub function
     * @return StubfunctionXMLEntity the stub function with given id
     */
    StubfunctionXMLEntity getStubfunction(long id);

    /**
     * @param name of the stub function
     * @return StubfunctionXMLEntity the stub function with given name or null if nothing found
     */
    StubfunctionXMLEntity getStubfunction(String name);

    /**
     * Adds a given stub function to this testcode provider.
     * <P> Defines linkage to the testcode provider.
     */
    void addStubfunction(StubfunctionXMLEntity stubFunction);

    /**
     * @return List of all Stub function for this testcode provider.
     */
    List<StubfunctionXMLEntity> getStubfunctionList();

    /**
     * @return Defined global declaration for this testcode provider.
     */
    String getDeclarations();

    /**
     * Defines global declaration for this testcode provider.
     */
    void setDeclarations(String value);

    /**
     * @return Defined global definitions for this testcode provider.
     */
    String getDefinitions();

    /**
     * Defines global definitions for this testcode provider.
     */
    void setDefinitions(String value);

    /**
     * Pre-Test Settings is code which will be executed before each test case.
     * IT could related to the specific language.
     * @return For the specific language defined PreTest Settings for this testcode provider.
     */
    String getProlog(TestcodeType type);

    /**
     * Pre-Test Settings is code which will be executed before each test case.
     * It could related to the specific language.
     * <p/>
     * This method defines PreTest Settings for this testcode provider to the given language.
     */
    void setProlog(String value, TestcodeType type);

    /**
     * Post-Test Settings is code which will be executed after each test case.
     * IT could related to the specific language.
     * @return For the specific language defined PostTest Settings for this testcode provider.
     */
    String getEpilog(TestcodeType type);

    /**
     * Post-Test Settings is code which will be executed after each test case.
     * It could related to the specific language.
     * <p/>
     * This method defines PostTest Settings for this testcode provider to the given language.
     */
    void setEpilog(String value, TestcodeType type);

    /**
     * @return a set with all Supported Types
     */
    Set<TestcodeType> getSupportedCodeTypes();
}
