package com.obbebex.tessy.execution.api.report.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Report file name patterns: a file name without extension that may hold the variables
 * $(DATE), $(TIME), $(DATETIME), $(PROJECT) and, for the test details report, $(MODULE) and
 * $(TESTOBJECT).
 */
public final class ReportFileNamePatterns {

    public static final String DATE = "DATE";
    public static final String TIME = "TIME";
    public static final String DATETIME = "DATETIME";
    public static final String PROJECT = "PROJECT";
    public static final String MODULE = "MODULE";
    public static final String TESTOBJECT = "TESTOBJECT";

    /**
     * Matches "$(" up to the first ")". A "$(" with no ")" does not match, and validate catches it
     * by its '$'.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\(([^)]*)\\)");
    /**
     * Characters illegal in Windows file names are rejected on every platform.
     */
    private static final String ILLEGAL_CHARACTERS = "\\/:*?\"<>|";

    private ReportFileNamePatterns() {
    }

    /**
     * @return the names of the variables a pattern of the given report may hold
     */
    public static List<String> getVariables(ReportType reportType) {
        List<String> result = new ArrayList<String>();
        result.add(DATE);
        result.add(TIME);
        result.add(DATETIME);
        result.add(PROJECT);
        // Only the test details report has one file per test object to fill these variables.
        if (reportType == ReportType.TEST_DETAILS) {
            result.add(MODULE);
            result.add(TESTOBJECT);
        }
        return result;
    }

    /**
     * @return the tool tip that names the variables of the given report
     */
    public static String getInfoText(ReportType reportType) {
        StringBuilder sb = new StringBuilder("File name of the report without extension. Variables:");
        for (String variable : getVariables(reportType)) {
            sb.append("\n  $(").append(variable).append(')');
        }
        return sb.toString();
    }

    /**
     * @return an error message, or null if the pattern is a valid file name pattern of the report
     */
    public static String validate(String pattern, ReportType reportType) {
        // A pattern of only whitespace is rejected like an empty one.
        if (pattern == null || pattern.trim().isEmpty()) {
            return String.format("The file name of the %s must not be empty.", reportType.getName());
        }
        List<String> variables = getVariables(reportType);
        Matcher matcher = VARIABLE.matcher(pattern);
        while (matcher.find()) {
            // Reports the first unknown variable before any character check.
            if (!variables.contains(matcher.group(1))) {
                return String.format("Unknown variable `%s` in the file name of the %s.", matcher.group(),
                        reportType.getName());
            }
        }
        // replaceAll resets the matcher and removes all variables, so only the literal text is
        // checked. For example, "rep_$(DATE)" leaves "rep_".
        String text = matcher.replaceAll("");
        for (char c : text.toCharArray()) {
            // Control characters below space are rejected as well.
            if (ILLEGAL_CHARACTERS.indexOf(c) >= 0 || c < ' ') {
                return String.format("The file name of the %s must not contain `%s`.", reportType.getName(), c);
            }
            // A '$' left over is not part of a complete variable. Both "a$(DATE" and "a$b" fail
            // here.
            if (c == '$') {
                return String.format("Incomplete variable in the file name of the %s.", reportType.getName());
            }
        }
        return null;
    }

    /**
     * Replaces the variables of a pattern: the date and time ones by the given date, the others by
     * the values of the map (a variable without value stays).
     */
    public static String resolve(String pattern, Date date, Map<String, String> values) {
        // Does not validate. Unknown variables stay as written.
        Matcher matcher = VARIABLE.matcher(pattern);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            String value;
            if (DATE.equals(name)) {
                // A new SimpleDateFormat per match, since instances are not thread-safe. It
                // formats in the JVM's default time zone.
                value = new SimpleDateFormat("yyyyMMdd").format(date);
            } else if (TIME.equals(name)) {
                value = new SimpleDateFormat("HHmmss").format(date);
            } else if (DATETIME.equals(name)) {
                value = new SimpleDateFormat("yyyyMMdd_HHmmss").format(date);
            } else {
                // Variables missing from the map, or a null map, leave the $(...) text in place.
                value = values == null ? null : values.get(name);
            }
            // quoteReplacement keeps a '$' or '\' in names from being read as group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
