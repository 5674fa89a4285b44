/*
 * Names for the XML elements and attributes of a batch report: report structure, selected objects,
 * run details and per-metric coverage counts for C1, MCC and MCDC.
 */
package com.obbebex.tessy.execution.impl.xml;

public enum BatchReportXMLNames {
REPORT,
PROGRESS,
STATISTIC,
INFO,
SETTINGS,
CATEGORY,
ACTIONS,
TESSYOBJECT,
TESTCASES,
COVERAGE,
TESTCASE_STATISTICS,

SELECTED_OBJECTS,
SELECTED_OBJECT,
PROJECT,
TEST_COLLECTION,
FOLDER,
MODULE,
TESTOBJECT,
TYPE,
NAME,
NUMBER,
SUCCESS,
LEVEL,
XML_VERSION,
TESSY_VERSION,
COUNT,
TOTAL,
OK,
NOTOK,
NOTOK_LIST,
NOTEXECUTED,
DATE,
TIME,
USER,
HOST,
PDBFILE,
INSTRUMENTATION,
LOGFILE,
GENERATE_DRIVER,
EXECUTE_TEST,
CHECK_INTERFACE,
CREATE_NEW_TESTRUN,
                TESTCASE,
                MODULEPATH,

    C1_TOTAL,
    C1_REACHED,
    C1_NOTREACHED,
    C1_COVERAGE,
    C1_MINIMUM_COVERAGE,
    
    MCC_TOTAL,
    MCC_REACHED,
    MCC_NOTREACHED,
    MCC_COVERAGE,
    MCC_MINIMUM_COVERAGE,
    
    MCDC_TOTAL,
    MCDC_REACHED,
    MCDC_NOTREACHED,
    MCDC_COVERAGE,
    MCDC_MINIMUM_COVERAGE
    ;
    

    /* (non-Javadoc)
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString() {
        // Gives the constant name in lower case, e.g. TESTCASE_STATISTICS becomes
        // testcase_statistics, so renaming a constant changes the XML it names.
        return name().toLowerCase();
    }
    
}
