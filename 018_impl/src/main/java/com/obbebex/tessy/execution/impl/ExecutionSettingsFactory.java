/*
 * Builds, copies, loads, saves and adjusts ExecutionSettings objects through static helpers, so
 * callers never touch ExecutionSettingsImpl directly. Every new instance comes from
 * createExecutionSettings, which both the copy path and the load path reuse. Loading and saving
 * pass the XML work to ExecutionSettingsXMLReader and ExecutionSettingsXMLWriter, each given the
 * current project looked up through TessyService. applyRecommendedTestExecutionSettings reads the
 * modules and test objects already held by the settings and rewrites the operation flags from
 * their states.
 */
package com.obbebex.tessy.execution.impl;

import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.execution.impl.xml.ExecutionSettingsXMLReader;
import com.obbebex.tessy.execution.impl.xml.ExecutionSettingsXMLWriter;
import com.obbebex.tessy.model.common.TessyService;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ModuleState;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.service.Services;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Collected factory methods to {@link ExecutionSettings}.
 */
class ExecutionSettingsFactory {
    
    /**
     * Returns a fresh default instance filled by the two-argument overload; a null input gives an
     * unfilled default instance rather than null.
     */
    public static ExecutionSettings copyExecutionSettings(ExecutionSettings settings) {
        ExecutionSettings resultSettings = createExecutionSettings();
        copyExecutionSettings(settings, resultSettings);
        return resultSettings;
    }

    /**
     * Copies every flag, the element selection and all report options from settings into
     * resultSettings through their setters, so whether collections end up shared depends on those
     * setters. Does nothing if either argument is null.
     */
    public static void copyExecutionSettings(ExecutionSettings settings,
            ExecutionSettings resultSettings) {
        if(settings == null || resultSettings == null) {
            return;
        }
        resultSettings.setExecuteTest(settings.getExecuteTest());
        resultSettings.setGenerateBatchReport(settings.getGenerateBatchReport());
        resultSettings.setGenerateTestReport(settings.getGenerateTestReport());
        resultSettings.setGenerateExecutionCoverageReport(settings.getGenerateExecutionCoverageReport());
        resultSettings.setGeneratePlanningCoverageReport(settings.getGeneratePlanningCoverageReport());
        resultSettings.setElements(settings.getElements());
        resultSettings.setSortElements(settings.getSortElements());
        resultSettings.setUseDefaultInstrumentation(settings.useDefaultInstrumentation());
        resultSettings.setUseDefaultCoverage(settings.useDefaultCoverage());
        resultSettings.setUseDefaultCoveragePerTestObject(settings.useDefaultCoveragePerTestObject());
        resultSettings.setInstrumentationType(settings.getInstrumentationType());
        resultSettings.setCoverageTypes(settings.getCoverageTypes());
        resultSettings.setCompileLink(settings.getCompileLink());
        resultSettings.setCheckInterface(settings.getCheckInterface());
        resultSettings.setGenerateDriver(settings.getGenerateDriver());
        resultSettings.setRun(settings.getRun());
        resultSettings.setTestCasesSeparately(settings.getTestCasesSeparately());
        resultSettings.setCreateNewTestRun(settings.getCreateNewTestRun());
        resultSettings.setDefineBreakpoint(settings.getDefineBreakpoint());
        resultSettings.setCheckSource(settings.getCheckSource());

        resultSettings.setTemplatePath(settings.getTemplatePath());
        resultSettings.setLogoImage(settings.getLogoImage());
        resultSettings.setBatchReportDirectory(settings.getBatchReportDirectory());
        resultSettings.setBatchReportFileNamePattern(settings.getBatchReportFileNamePattern());
        resultSettings.setBatchReportOptions(settings.getBatchReportOptions());
        resultSettings.setTestReportDirectory(settings.getTestReportDirectory());
        resultSettings.setTestReportFileNamePattern(settings.getTestReportFileNamePattern());
        resultSettings.setTestReportOptions(settings.getTestReportOptions());
        resultSettings.setExecutionCoverageReportDirectory(settings.getExecutionCoverageReportDirectory());
        resultSettings.setExecutionCoverageReportFileNamePattern(settings.getExecutionCoverageReportFileNamePattern());
        resultSettings.setExecutionCoverageReportOptions(settings.getExecutionCoverageReportOptions());
        resultSettings.setExecutionCoverageReportRequirements(settings.getExecutionCoverageReportRequirements());
        resultSettings.setExecutionCoverageReportTestMeans(settings.getExecutionCoverageReportTestMeans());
        resultSettings.setPlanningCoverageReportDirectory(settings.getPlanningCoverageReportDirectory());
        resultSettings.setPlanningCoverageReportFileNamePattern(settings.getPlanningCoverageReportFileNamePattern());
        resultSettings.setPlanningCoverageReportOptions(settings.getPlanningCoverageReportOptions());
        resultSettings.setPlanningCoverageReportRequirements(settings.getPlanningCoverageReportRequirements());
        resultSettings.setPlanningCoverageReportTestMeans(settings.getPlanningCoverageReportTestMeans());
    }
    
    public static ExecutionSettings createExecutionSettings() {
        return new ExecutionSettingsImpl();
    }
    
    public static ExecutionSettings loadExecutionSettings(File file) {
        // A null file, a missing path or a directory all give default settings instead of an
        // error, so these cases still return a usable object.
        if(file == null || !file.isFile()) {
            return createExecutionSettings();
        }            
        Project project = Services.require(TessyService.class).getProject();
        ExecutionSettings settings = createExecutionSettings();
        ExecutionSettingsXMLReader reader = new ExecutionSettingsXMLReader(settings, project);
        reader.readXML(file);
        return settings;
    }
    
    public static void saveExecutionSettings(ExecutionSettings settings, File file) {
        if(settings == null || file == null) {
            return;
        }
        // An absent file is created empty first; a failure there is rethrown unchecked, which is
        // why this method declares no IOException.
        if(!file.exists()) {
            try {
                file.createNewFile();
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        Project project = Services.require(TessyService.class).getProject();
        ExecutionSettingsXMLWriter writer = new ExecutionSettingsXMLWriter(settings, project);
        writer.writeXML(file);
    }
    
    /**
     * Derives recommended operation flags from the states of the selected modules and test objects
     * and writes them back into settings. Expects settings and both of its lists to be non-null.
     * Example: two test objects, one with DRIVER_GENERATED while ENABLE_CL is on and none with
     * DRIVER_BUILD, give generateDriver false, compileLink true, run true, testcasesSeparately
     * null and defineBreakpoint false.
     */
    public static void applyRecommendedTestExecutionSettings(final ExecutionSettings settings) {
        boolean checkInterface = true;
        boolean generateDriver = true;
        boolean run = true;
        // Boxed so it can stay null, which is what gets stored when there are two or more test
        // objects.
        Boolean testcasesSeparatly = null;
        boolean compileLink = false;

        final List<Module> modules = settings.getModules();
        final List<TestObject> testobjects = settings.getTestObjects();

        // without test objects there is no driver to generate or run
        if(testobjects.isEmpty()) {
            generateDriver = false;
            run = false;
            testcasesSeparatly = false;
        }

        // no interface check if at least one module is analyzed and not forced to be made
        if(modules.isEmpty()) {
            // With no modules there is nothing to check; with modules but no test objects the
            // check stays on.
            checkInterface = false;
        } else if(testobjects.isEmpty()) {
                checkInterface = true;
        }
        else {
            // A single module that is ANALYZED and not marked FORCE_MAKE is enough to turn the
            // check off, hence the break.
            for (Module module : modules) {
                final Set<ModuleState> moduleState = module.getModuleState();
                if(moduleState.contains(ModuleState.ANALYZED) && !moduleState.contains(ModuleState.FORCE_MAKE) ) {
                    checkInterface = false;
                    break;
                }
            }
        }

        // if only one test object let try to what it istend to do
        if(testobjects.size() == 1) {
            final TestObject testObject = testobjects.get(0);
            // Starts from the TESTCASES_SEPARATLY state and then ORs in the object's boolean
            // property, which counts as false when absent; a state without the flag but the
            // property set still gives true.
            testcasesSeparatly = testObject.getTestExceutionState().contains(TestExecutionState.TESTCASES_SEPARATLY);
            testcasesSeparatly = testcasesSeparatly | testObject.getBoolean("Execute Testcases Separately", false);
        }

        // test object state
        for (TestObject testObject : testobjects) {
            // generateDriver only ever moves from true to false here, so one matching test object
            // turns it off for the whole run.
            final Set<TestExecutionState> states = testObject.getTestExceutionState();
            // set false if at least one driver need build
            if(states.contains(TestExecutionState.DRIVER_BUILD)) {
                generateDriver = false;
                // A test object whose driver still has to be built skips the check below, so it
                // never turns compileLink on.
                continue;
            }
            // set driver compile link is selected
            if(states.contains(TestExecutionState.DRIVER_GENERATED) && ExecutionSettings.ENABLE_CL) {
                // With a generated driver and ENABLE_CL on, generation is switched off in favor of
                // compile-link; with ENABLE_CL off neither flag changes.
                generateDriver =  false;
                compileLink = true;
            }
        }
        // change settings if needed
        settings.setCheckInterface(checkInterface);
        settings.setGenerateDriver(generateDriver);
        settings.setRun(run);
        settings.setTestCasesSeparately(testcasesSeparatly);
        settings.setCompileLink(compileLink);
        
        if(testobjects.size() != 1) {
            // With exactly one test object the existing breakpoint setting is left untouched; any
            // other count clears it.
            settings.setDefineBreakpoint(false);
        }
    }
}
