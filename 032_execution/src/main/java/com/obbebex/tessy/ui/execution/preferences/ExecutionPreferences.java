/*
 * Moves execution settings to and from the plugin's preference store, with keys kept separately
 * for each project. apply reads stored values into an ExecutionSettings object for one operation,
 * and save writes selected values back. Both choose which groups of keys to touch from the
 * operation, and DEFINE_BATCH_TEST covers every report group. Every key of this class's store
 * passes through convertKey, which appends the current project's identifier, so a current
 * TessyProject must exist before any read or write. Lists of report options, coverage types,
 * requirement documents and test means are stored as strings and rebuilt by the private
 * converters.
 */
package com.obbebex.tessy.ui.execution.preferences;

import com.obbebex.birt.reporting.api.ReportOption;
import com.obbebex.ite.common.util.stringconversion.ListUtilities;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.requirement.api.RequirementDocumentService;
import com.obbebex.ite.testmeans.api.TestMean;
import com.obbebex.ite.testmeans.api.TestMeanService;
import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.model.common.api.CoverageType;
import com.obbebex.tessy.model.common.api.InstrumentationType;
import com.obbebex.tessy.model.project.api.TessyProject;
import com.obbebex.tessy.model.proxy.api.ProjectProxy;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.ui.execution.Activator;
import com.obbebex.tessy.ui.execution.ExecutionOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Executions preferences.
 *
 */
public class ExecutionPreferences {

    public static final String TBS_DIRECTORY               = "preferences.execution.batchDirectory";
    public static final String RECENT_REPORT_DIRECTORY     = "preferences.execution.recentReportDirectory";

    /**
     * Flags for the five batch steps. apply copies them into the settings and save writes them,
     * both only for DEFINE_BATCH_TEST. Their defaults come from ExecutionPreferenceInitializer.
     */
    public static final String EXECUTE_TEST                        = "preferences.execution.executeTest";
    public static final String GENERATE_BATCH_REPORT               = "preferences.execution.generateBatchReport";
    public static final String GENERATE_TEST_REPORT                = "preferences.execution.generateTestReport";
    public static final String GENERATE_EXECUTION_COVERAGE_REPORT  = "preferences.execution.generateExecutionCoverageReport";
    public static final String GENERATE_PLANNING_COVERAGE_REPORT   = "preferences.execution.generatePlanningCoverageReport";

    /**
     * Remembered execution choices, each read or written only as the matching global
     * PreferenceService switch allows. INSTRUMENTATION holds an InstrumentationType constant name,
     * and COVERAGE holds CoverageType names that are read back by splitting on commas.
     */
    public static final String CREATE_NEW_TESTRUN          = "preferences.execution.createNewTestRun";
    public static final String DEFINE_BREAKPOINT           = "preferences.execution.defineBreakpoint";
    public static final String INSTRUMENTATION             = "preferences.execution.instrumentation";
    public static final String COVERAGE                    = "preferences.execution.coverage";

    /**
     * For each report there is an output directory, a file name pattern and an options string of
     * name=boolean pairs. The two coverage reports add lists of requirement document names and
     * test mean names.
     */
    public static final String BATCH_REPORT_DIRECTORY          = "preferences.execution.batchReportDirectory";
    public static final String BATCH_REPORT_FILENAME           = "preferences.execution.batchReportFileName";
    public static final String BATCH_REPORT_ARGUMENTS          = "preferences.execution.batchReportArguments";

    public static final String TEST_REPORT_DIRECTORY          = "preferences.execution.testReportDirectory";
    public static final String TEST_REPORT_FILENAME           = "preferences.execution.testReportFileName";
    public static final String TEST_REPORT_ARGUMENTS          = "preferences.execution.testReportArguments";

    public static final String EXECUTION_COVERAGE_REPORT_DIRECTORY              = "preferences.execution.executionCoverageReportDirectory";
    public static final String EXECUTION_COVERAGE_REPORT_FILENAME               = "preferences.execution.executionCoverageFileName";
    public static final String EXECUTION_COVERAGE_REPORT_ARGUMENTS              = "preferences.execution.executionCoverageReportArguments";
    public static final String EXECUTION_COVERAGE_REPORT_REQUIREMENTS           = "preferences.execution.executionCoverageReportRequirements";
    public static final String EXECUTION_COVERAGE_REPORT_TESTMEANS              = "preferences.execution.executionCoverageReportTestMeans";

    public static final String PLANNING_COVERAGE_REPORT_DIRECTORY                 = "preferences.execution.planningCoverageReportDirectory";
    public static final String PLANNING_COVERAGE_REPORT_FILENAME                  = "preferences.execution.planningCoverageFileName";
    public static final String PLANNING_COVERAGE_REPORT_ARGUMENTS                 = "preferences.execution.planningCoverageReportArguments";
    public static final String PLANNING_COVERAGE_REPORT_REQUIREMENTS              = "preferences.execution.planningCoverageReportRequirements";
    public static final String PLANNING_COVERAGE_REPORT_TESTMEANS                 = "preferences.execution.planningCoverageReportTestMeans";

    public static final String REPORT_LOGO_IMAGE                = "preferences.execution.logoImage";
    public static final String REPORT_TEMPLATE_PATH             = "preferences.execution.templatePath";


    /**
     * All accessors below read and write this store using project-qualified keys.
     */
    public static IPreferenceStore getPreferenceStore() {
        return Activator.getDefault().getPreferenceStore();
    }

    /**
     * Applies the stored preferences to the given settings.
     *
     * @param settings {@link ExecutionSettings}
     * @param operation {@link ExecutionOperation} that have to be executed.
     * @throws IllegalArgumentException for unknown operations
     */
    public static void apply(ExecutionSettings settings, ExecutionOperation operation) {
        // A null settings or operation returns silently and changes nothing, rather than throwing.
        if ((settings == null) || (operation == null)) {
            return;
        }

        PropertyPreferencesAdapter adapter = new PropertyPreferencesAdapter(getPreferenceStore());
        adapter.load();

        // The switch decides which steps run. DEFINE_BATCH_TEST restores all five stored flags.
        // Each single-step operation only forces its own flag true and leaves the other flags as
        // the caller set them. An operation with no case throws here, before any later setting is
        // changed.
        switch (operation) {
            case DEFINE_BATCH_TEST:
                settings.setExecuteTest(getBoolean(EXECUTE_TEST));
                settings.setGenerateBatchReport(getBoolean(GENERATE_BATCH_REPORT));
                settings.setGenerateTestReport(getBoolean(GENERATE_TEST_REPORT));
                settings.setGenerateExecutionCoverageReport(getBoolean(GENERATE_EXECUTION_COVERAGE_REPORT));
                settings.setGeneratePlanningCoverageReport(getBoolean(GENERATE_PLANNING_COVERAGE_REPORT));
                break;
            case EXECUTE_TEST:
                settings.setExecuteTest(true);
                break;
            case GENERATE_BATCH_REPORT:
                settings.setGenerateBatchReport(true);
                break;
            case GENERATE_PLANNING_COVERAGE_REPORT:
                settings.setGeneratePlanningCoverageReport(true);
                break;
            case GENERATE_EXECUTION_COVERAGE_REPORT:
                settings.setGenerateExecutionCoverageReport(true);
                break;
            case GENERATE_TEST_REPORT:
                settings.setGenerateTestReport(true);
                break;
            default:
                throw new IllegalArgumentException("Unknown operation: " + operation);
        }

        // The remember switches are read through the global PreferenceService under plain keys,
        // not through convertKey, so they do not vary by project.
        PreferenceService preferences = Services.require(PreferenceService.class);

        // The breakpoint choice is restored only for a direct run of exactly one test object. With
        // two or more objects, or with the switch off, the caller's value stays.
        if (operation == ExecutionOperation.EXECUTE_TEST) {
            if (preferences.getBoolean("execution.rememberDefineBreakpoint")
                && (settings.getTestObjects().size() == 1)) {
                settings.setDefineBreakpoint(getBoolean(DEFINE_BREAKPOINT));
            }
        }

        if ((operation == ExecutionOperation.DEFINE_BATCH_TEST) || (operation == ExecutionOperation.EXECUTE_TEST)) {
            if (preferences.getBoolean("execution.rememberCreateTestRun")) {
                settings.setCreateNewTestRun(getBoolean(CREATE_NEW_TESTRUN));
            }
            // Instrumentation and coverage are restored together, and only when the global setting
            // equals lastExecution. Any other value, including an empty one, keeps the caller's
            // types.
            if ("lastExecution".equals(preferences.getString("execution.rememberInstrumentation"))) {
                settings.setInstrumentationType(getInstrumentationType());
                settings.setCoverageTypes(getCoverageTypes());
            }
        }

        // Each report group below is filled for DEFINE_BATCH_TEST and for its own single-report
        // operation. The options may be null when nothing is stored for the key; see
        // getReportOptions.
        if ((operation == ExecutionOperation.DEFINE_BATCH_TEST) || (operation == ExecutionOperation.GENERATE_BATCH_REPORT)) {
            settings.setBatchReportDirectory(getString(BATCH_REPORT_DIRECTORY));
            settings.setBatchReportFileNamePattern(getString(BATCH_REPORT_FILENAME));
            settings.setBatchReportOptions(getReportOptions(BATCH_REPORT_ARGUMENTS));
        }

        if ((operation == ExecutionOperation.DEFINE_BATCH_TEST) || (operation == ExecutionOperation.GENERATE_TEST_REPORT)) {
            settings.setTestReportDirectory(getString(TEST_REPORT_DIRECTORY));
            settings.setTestReportFileNamePattern(getString(TEST_REPORT_FILENAME));
            settings.setTestReportOptions(getReportOptions(TEST_REPORT_ARGUMENTS));
        }

        if ((operation == ExecutionOperation.DEFINE_BATCH_TEST) || (operation == ExecutionOperation.GENERATE_EXECUTION_COVERAGE_REPORT)) {
            settings.setExecutionCoverageReportDirectory(getString(EXECUTION_COVERAGE_REPORT_DIRECTORY));
            settings.setExecutionCoverageReportFileNamePattern(getString(EXECUTION_COVERAGE_REPORT_FILENAME));
            settings.setExecutionCoverageReportOptions(getReportOptions(EXECUTION_COVERAGE_REPORT_ARGUMENTS));
            // Stored names are resolved against the current project, and names with no match are
            // dropped.
            settings.setExecutionCoverageReportRequirements(stringToRequirements(getString(EXECUTION_COVERAGE_REPORT_REQUIREMENTS)));
            settings.setExecutionCoverageReportTestMeans(stringToTestMeans(getString(EXECUTION_COVERAGE_REPORT_TESTMEANS)));
        }

        if ((operation == ExecutionOperation.DEFINE_BATCH_TEST) || (operation == ExecutionOperation.GENERATE_PLANNING_COVERAGE_REPORT)) {
            settings.setPlanningCoverageReportDirectory(getString(PLANNING_COVERAGE_REPORT_DIRECTORY));
            settings.setPlanningCoverageReportFileNamePattern(getString(PLANNING_COVERAGE_REPORT_FILENAME));
            settings.setPlanningCoverageReportOptions(getReportOptions(PLANNING_COVERAGE_REPORT_ARGUMENTS));
            settings.setPlanningCoverageReportRequirements(stringToRequirements(getString(PLANNING_COVERAGE_REPORT_REQUIREMENTS)));
            settings.setPlanningCoverageReportTestMeans(stringToTestMeans(getString(PLANNING_COVERAGE_REPORT_TESTMEANS)));
        }

        // Logo and template are applied for every operation. An unset key yields the store's empty
        // string.
        settings.setLogoImage(getString(REPORT_LOGO_IMAGE));
        settings.setTemplatePath(getString(REPORT_TEMPLATE_PATH));
    }

    /**
     * Writes back, under the current project's keys, the parts of the settings that the given
     * operation touched. Directories, file name patterns, logo and template are never written
     * here, so the store keeps their earlier or default values. A null settings or operation
     * writes nothing.
     */
    public static void save(ExecutionSettings settings, ExecutionOperation operation) {
        if ((settings == null) || (operation == null)) {
            return;
        }

        PreferenceService preferences = Services.require(PreferenceService.class);

        // With the remember switch off, false is stored instead of the user's choice, so a later
        // apply with the switch turned on restores breakpoints as off.
        if ((operation == ExecutionOperation.EXECUTE_TEST) && (settings.getTestObjects().size() == 1)) {
            if (preferences.getBoolean("execution.rememberDefineBreakpoint")) {
                setValue(DEFINE_BREAKPOINT, settings.getDefineBreakpoint());
            } else {
                setValue(DEFINE_BREAKPOINT, false);
            }
        }

        if ((operation == ExecutionOperation.DEFINE_BATCH_TEST) || (operation == ExecutionOperation.EXECUTE_TEST)) {

            if (preferences.getBoolean("execution.rememberCreateTestRun")) {
                setValue(CREATE_NEW_TESTRUN, settings.getCreateNewTestRun());
            } else {
                setValue(CREATE_NEW_TESTRUN, false);
            }

            if ("lastExecution".equals(preferences.getString("execution.rememberInstrumentation"))) {
                setValue(INSTRUMENTATION, settings.getInstrumentationType().name());
                // When default coverage is in use, the COVERAGE key is left unchanged, so the last
                // explicit selection survives for the next apply.
                if (!settings.useDefaultCoverage()) {
                    setValue(COVERAGE, coverageTypesToString(settings.getCoverageTypes()));
                }
            } else {
                // With remembering disabled, INSTRUMENTATION is reset to NONE and COVERAGE to the
                // string form of an empty list.
                setValue(INSTRUMENTATION, InstrumentationType.NONE.name());
                setValue(COVERAGE, coverageTypesToString(null));
            }
        }
        // The five step flags are saved only for DEFINE_BATCH_TEST, so single-step runs never
        // change the batch defaults.
        if (operation == ExecutionOperation.DEFINE_BATCH_TEST) {
            setValue(EXECUTE_TEST, settings.getExecuteTest());
            setValue(GENERATE_BATCH_REPORT, settings.getGenerateBatchReport());
            setValue(GENERATE_TEST_REPORT, settings.getGenerateTestReport());
            setValue(GENERATE_EXECUTION_COVERAGE_REPORT, settings.getGenerateExecutionCoverageReport());
            setValue(GENERATE_PLANNING_COVERAGE_REPORT, settings.getGeneratePlanningCoverageReport());
        }

        // For each report group only the options, requirements and test means are written, grouped
        // by operation in the same way as apply.
        if ((operation == ExecutionOperation.DEFINE_BATCH_TEST) || (operation == ExecutionOperation.GENERATE_BATCH_REPORT)) {
            setValue(BATCH_REPORT_ARGUMENTS, reportOptionsToString(settings.getBatchReportOptions()));
        }

        if ((operation == ExecutionOperation.DEFINE_BATCH_TEST) || (operation == ExecutionOperation.GENERATE_TEST_REPORT)) {
            setValue(TEST_REPORT_ARGUMENTS, reportOptionsToString(settings.getTestReportOptions()));
        }

        if ((operation == ExecutionOperation.DEFINE_BATCH_TEST) || (operation == ExecutionOperation.GENERATE_EXECUTION_COVERAGE_REPORT)) {
            setValue(EXECUTION_COVERAGE_REPORT_ARGUMENTS, reportOptionsToString(settings.getExecutionCoverageReportOptions()));
            setValue(EXECUTION_COVERAGE_REPORT_REQUIREMENTS, requirementsToString(settings.getExecutionCoverageReportRequirements()));
            setValue(EXECUTION_COVERAGE_REPORT_TESTMEANS, testMeansToString(settings.getExecutionCoverageReportTestMeans()));
        }

        if ((operation == ExecutionOperation.DEFINE_BATCH_TEST) || (operation == ExecutionOperation.GENERATE_PLANNING_COVERAGE_REPORT)) {
            setValue(PLANNING_COVERAGE_REPORT_ARGUMENTS, reportOptionsToString(settings.getPlanningCoverageReportOptions()));
            setValue(PLANNING_COVERAGE_REPORT_REQUIREMENTS, requirementsToString(settings.getPlanningCoverageReportRequirements()));
            setValue(PLANNING_COVERAGE_REPORT_TESTMEANS, testMeansToString(settings.getPlanningCoverageReportTestMeans()));
        }
    }

    /**
     * Returns null, not an empty list, when the key has neither a stored nor a default value. The
     * initializer registers no default for any ARGUMENTS key, so a project gets null here until
     * its first save.
     */
    private static List<ReportOption> getReportOptions(String key) {
        if (!contains(key)) {
            return null;
        }
        return stringToReportOptions(getString(key));
    }

    /**
     * A missing key, or a stored name that is not exactly an InstrumentationType constant, falls
     * back to NONE instead of failing. valueOf is case sensitive.
     */
    private static InstrumentationType getInstrumentationType() {
        if (!contains(INSTRUMENTATION)) {
            return InstrumentationType.NONE;
        }
        try {
            return InstrumentationType.valueOf(getString(INSTRUMENTATION));
        } catch (IllegalArgumentException e) {
            return InstrumentationType.NONE;
        }
    }

    /**
     * A missing key gives an immutable empty list. Otherwise each comma-separated element must
     * match a CoverageType constant name exactly. Elements that do not match are skipped, so a
     * partly outdated string still yields its valid types.
     */
    private static List<CoverageType> getCoverageTypes() {
        if (!contains(COVERAGE)) {
            return Collections.emptyList();
        }
        List<CoverageType> result = new ArrayList<CoverageType>();
        List<String> coverageStrings = ListUtilities.ListFromString(getString(COVERAGE), ",");
        for (String coverageString : coverageStrings) {
            try {
                CoverageType coverageType = CoverageType.valueOf(coverageString);
                result.add(coverageType);
            } catch (IllegalArgumentException e) {
                // unknown coverage types are skipped
            }
        }
        return result;
    }

    /**
     * A null collection is treated as empty. The result holds constant names, which is the form
     * getCoverageTypes parses with valueOf.
     */
    private static String coverageTypesToString(Collection<CoverageType> coverageTypes) {
        List<String> coverageStrings = new ArrayList<String>();
        if (coverageTypes != null) {
            for (CoverageType coverageType : coverageTypes) {
                coverageStrings.add(coverageType.name());
            }
        }
        return ListUtilities.ListToString(coverageStrings, null);
    }

    /**
     * Parses comma-separated name=value pairs by splitting each element at its first '=', trimming
     * both sides and reading the value with Boolean.valueOf. For example ' bold = TRUE ' gives
     * bold -> true, and 'a=b=c' gives a -> false because 'b=c' is not 'true'. An element without
     * '=' is dropped, and a later duplicate name overwrites the earlier one.
     */
    private static Map<String, Boolean> stringToMap(String string) {
        List<String> list = ListUtilities.ListFromString(string, ",");
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        for (String s : list) {
            String[] tokens = s.split("=", 2);
            if (tokens.length == 2) {
                String key = tokens[0].trim();
                String value = tokens[1].trim();
                map.put(key, Boolean.valueOf(value));
            }
        }
        return map;
    }

    /**
     * Entries with a null value are left out. HashMap iteration has no fixed order, so the pairs
     * may be written in any order.
     */
    private static String mapToString(Map<String, Boolean> map) {
        List<String> list = new ArrayList<String>();
        for (Map.Entry<String, Boolean> entry : map.entrySet()) {
            Boolean value = entry.getValue();
            if (value != null) {
                String string = entry.getKey() + "=" + value;
                list.add(string);
            }
        }
        return ListUtilities.ListToString(list, null);
    }

    /**
     * Each parsed pair becomes a ReportOption built with the name as both of its first two
     * arguments and false as the third, then given the parsed value. The list follows the map's
     * unordered iteration, not the stored order.
     */
    private static List<ReportOption> stringToReportOptions(final String string) {
        Map<String, Boolean> options = stringToMap(string);
        List<ReportOption> result = new ArrayList<ReportOption>(options.size());
        for (Map.Entry<String, Boolean> entry : options.entrySet()) {
            final String name = entry.getKey();
            final Boolean value = entry.getValue();
            ReportOption option = new ReportOption(name, name, false);
            option.setValue(value == null ? false : value.booleanValue());
            result.add(option);
        }
        return result;
    }

    /**
     * Null options give an empty map. A repeated key keeps the value of the last option with that
     * key.
     */
    private static String reportOptionsToString(Collection<? extends ReportOption> options) {
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        if (options != null) {
            for (ReportOption option : options) {
                map.put(option.getKey(), option.getValue());
            }
        }
        return mapToString(map);
    }

    /**
     * An empty name list returns at once without looking up RequirementDocumentService. Otherwise
     * the result follows the service's document order, not the stored order. It includes every
     * document whose name is listed, including several documents that share one listed name.
     */
    private static List<RequirementDocument> stringToRequirements(final String string) {
        List<RequirementDocument> result = new ArrayList<RequirementDocument>();
        final List<String> names = ListUtilities.ListFromString(string, ",");
        if (names.isEmpty()) {
            return result;
        }
        final RequirementDocumentService service = Services.require(RequirementDocumentService.class);
        List<RequirementDocument> documents = service.getRequirementDocuments(getITEProject());
        for (RequirementDocument requirement : documents) {
            if (names.contains(requirement.getName())) {
                result.add(requirement);
            }
        }
        return result;
    }

    /**
     * Only names are written; stringToRequirements later matches them against the current
     * project's documents.
     */
    private static String requirementsToString(List<RequirementDocument> requirements) {
        List<String> names = new ArrayList<String>();
        for (RequirementDocument requirement : requirements) {
            names.add(requirement.getName());
        }
        return ListUtilities.ListToString(names, null);
    }

    /**
     * Uses the same scheme as stringToRequirements, matching against all test means of the current
     * project.
     */
    private static List<TestMean> stringToTestMeans(String string) {
        List<TestMean> result = new ArrayList<TestMean>();
        final List<String> names = ListUtilities.ListFromString(string, ",");
        if (names.isEmpty()) {
            return result;
        }
        final TestMeanService service = Services.require(TestMeanService.class);
        List<TestMean> testMeans = service.getAllTestMeans(getITEProject());
        for (TestMean testMean : testMeans) {
            if (names.contains(testMean.getName())) {
                result.add(testMean);
            }
        }
        return result;
    }

    private static String testMeansToString(List<TestMean> testMeans) {
        List<String> names = new ArrayList<String>();
        for (TestMean testMean : testMeans) {
            names.add(testMean.getName());
        }
        return ListUtilities.ListToString(names, null);
    }

    /**
     * Unwraps the current project's ITE proxy. The cast requires that proxy to be a ProjectProxy
     * and throws ClassCastException otherwise.
     */
    private static Project getITEProject() {
        return ((ProjectProxy) TessyProject.getCurrent().getIteProxy()).getDelegate();
    }

    private static com.obbebex.tessy.model.common.api.Project getProject() {
        return TessyProject.getCurrent();
    }

    /**
     * The default is registered under the key of whichever project is current at the time of the
     * call.
     */
    static void setDefault(String key, final boolean value) {
        getPreferenceStore().setDefault(convertKey(key), value);
    }

    static void setDefault(String key, final String value) {
        getPreferenceStore().setDefault(convertKey(key), value);
    }

    public static void setValue(String key, final boolean value) {
        getPreferenceStore().setValue(convertKey(key), value);
    }

    public static void setValue(String key, final String value) {
        getPreferenceStore().setValue(convertKey(key), value);
    }

    /**
     * For a key with no stored or default value the JFace store returns false; getString likewise
     * returns an empty string.
     */
    public static boolean getBoolean(String key) {
        return getPreferenceStore().getBoolean(convertKey(key));
    }

    public static String getString(String key) {
        return getPreferenceStore().getString(convertKey(key));
    }

    public static boolean contains(String key) {
        return getPreferenceStore().contains(convertKey(key));
    }

    /**
     * Appends the identifier of the current project to the given key.
     *
     * @param prefixKey the key to extend.
     * @return The project specific key.
     */
    public static String convertKey(final String prefixKey) {
        // For example, with a project identifier P1 the key preferences.execution.executeTest
        // becomes preferences.execution.executeTest#P1, so each project keeps its own values.
        return prefixKey + "#" + getProject().getIdentifier();
    }

}
