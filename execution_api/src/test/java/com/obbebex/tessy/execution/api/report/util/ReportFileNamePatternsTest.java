/*
 * Checks which report file name patterns are accepted and how resolve fills in their variables.
 * The validate method answers null for an accepted pattern and a non-null result for a refused
 * one.
 */
package com.obbebex.tessy.execution.api.report.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * The report file name patterns the settings dialog and preference page validate.
 */
public class ReportFileNamePatternsTest {

    @Test
    public void defaultPatternsAreValid() {
        assertNull(ReportFileNamePatterns.validate("TESSY_OverviewReport_$(DATETIME)", ReportType.TEST_OVERVIEW));
        assertNull(ReportFileNamePatterns.validate("TESSY_DetailsReport_$(TESTOBJECT)_$(DATETIME)", ReportType.TEST_DETAILS));
    }

    @Test
    public void invalidPatternsAreRefused() {
        // These are refused in turn: an empty pattern, a path separator, an unknown variable and
        // an unclosed variable.
        assertNotNull(ReportFileNamePatterns.validate("", ReportType.TEST_OVERVIEW));
        assertNotNull(ReportFileNamePatterns.validate("report/$(DATE)", ReportType.TEST_OVERVIEW));
        assertNotNull(ReportFileNamePatterns.validate("report_$(UNKNOWN)", ReportType.TEST_DETAILS));
        assertNotNull(ReportFileNamePatterns.validate("report_$(DATE", ReportType.TEST_DETAILS));
        // the test object names only the files of the test details report
        assertNotNull(ReportFileNamePatterns.validate("report_$(TESTOBJECT)", ReportType.TEST_OVERVIEW));
    }

    @Test
    public void resolveReplacesTheVariables() {
        // Calendar months count from zero, so the constant is used. The time is read in the
        // default time zone, and DATETIME is expected as four-digit year, month and day, an
        // underscore, then hour, minute and second, each two digits.
        Calendar date = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 7, 9);
        assertEquals("Details_init_20240305_140709",
                ReportFileNamePatterns.resolve("Details_$(TESTOBJECT)_$(DATETIME)", date.getTime(),
                        Collections.singletonMap(ReportFileNamePatterns.TESTOBJECT, "init")));
    }
}
