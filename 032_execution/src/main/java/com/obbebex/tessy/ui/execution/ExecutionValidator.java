/*
 * Checks an ExecutionSettings object and reduces it to a single Eclipse IStatus. doValidate runs
 * its checks in a fixed order and returns the first problem it finds, so only one message is
 * reported even when several apply. All error checks come before all warning checks. Every outcome
 * is a private ValidationStatus: an Error or Warning constant, a ReportFileNameError built from a
 * pattern-validation message, or the shared OK_STATUS. validate turns that outcome into an IStatus
 * and converts any exception into an error status.
 */
package com.obbebex.tessy.ui.execution;

import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.requirement.api.RequirementDocumentService;
import com.obbebex.ite.testmeans.api.TestMean;
import com.obbebex.ite.testmeans.api.TestMeanService;
import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.execution.api.report.util.ReportFileNamePatterns;
import com.obbebex.tessy.execution.api.report.util.ReportType;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.project.api.TessyProject;
import com.obbebex.tessy.model.proxy.api.ProjectProxy;
import com.obbebex.tessy.model.service.Services;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ExecutionValidator {
	/**
	 * Each constant builds a new ERROR-severity Status under the plugin id on every getStatus
	 * call, using its fixed message.
	 */
	private enum Error implements ValidationStatus {
		NO_OPERATION_SELECTED("No operation selected."),
		NO_TESTOBJECT_SELECTED_FOR_REPORT("No test object selected for report."),
		NO_TESTRUN_SELECTED_FOR_REPORT("No test object or test run selected for report."),
		NO_MODULE_SELECTED_FOR_EXECUTION("No test object or module selected for test execution."),
		NO_REQUIREMENTS_AVAILABLE_FOR_COVERAGE_REPORT("No requirement documents available for coverage report."),
		NO_TESTMEANS_AVAILABLE_FOR_COVERAGE_REPORT("No test means available for coverage report.");

		private final String message;
		
		private Error(final String message) {
			this.message = message;
		}

		@Override
        public IStatus getStatus() {
			return new Status(IStatus.ERROR, "com.obbebex.tessy.ui.execution", message);
		}

	}

	/**
	 * Same shape as Error, but with WARNING severity.
	 */
	private enum Warning implements ValidationStatus {
		NO_ACTION_SELECTED_FOR_EXECUTION("No action selected for test execution."),
		NO_EXECUTABLE_TESTOBJECT_SELECTED_FOR_EXECUTION("No executable test object selected for test execution."),
		NO_REQUIREMENTS_SELECTED_FOR_COVERAGE_REPORT("No requirement document selected for coverage report.");
		
		private final String message;
		
		private Warning(final String message) {
			this.message = message;
		}

		@Override
        public IStatus getStatus() {
			return new Status(IStatus.WARNING, "com.obbebex.tessy.ui.execution", message);
		}

	}
	
	/**
	 * Wraps the message returned by ReportFileNamePatterns.validate and prefixes it with "Invalid
	 * report file name: " as an ERROR status.
	 */
	private static class ReportFileNameError implements ValidationStatus {
		private final String message;

		public ReportFileNameError(final String message) {
			this.message = message;
		}

		@Override
        public IStatus getStatus() {
			return new Status(IStatus.ERROR, "com.obbebex.tessy.ui.execution", String.format("Invalid report file name: %s", message));
		}
	}
	
	/**
	 * A single shared instance returned when every check passes; it maps to Status.OK_STATUS.
	 */
	private static final ValidationStatus OK_STATUS = new ValidationStatus() {
		@Override
        public IStatus getStatus() {
			return Status.OK_STATUS;
		}
	};
	
	private final ExecutionSettings settings;
	
	public ExecutionValidator(final ExecutionSettings settings) {
		this.settings = settings;
	}
	
	/**
	 * Any exception thrown while reading settings, resolving the current project or looking up
	 * services becomes an ERROR status with the exception attached, so callers always get a status
	 * back rather than an exception.
	 */
	public IStatus validate() {
		try {
			return doValidate().getStatus();
		} catch (Exception e) {
			return new Status(IStatus.ERROR, "com.obbebex.tessy.ui.execution", "Unable to validate execution settings.", e);
		}
	}

	private ValidationStatus doValidate() {
		final boolean executeTest = settings.getExecuteTest();
		final boolean generateBatchReport = settings.getGenerateBatchReport();
		final boolean generateTestReport = settings.getGenerateTestReport();
		final boolean generateExecutionCoverageReport = settings.getGenerateExecutionCoverageReport();
		final boolean generatePlanningCoverageReport = settings.getGeneratePlanningCoverageReport();
		// True when at least one of the four report kinds is selected. The report-related checks
		// below depend on it.
		final boolean generateReport = generateBatchReport  || generateTestReport || generateExecutionCoverageReport || generatePlanningCoverageReport;
		final boolean checkInterface = settings.getCheckInterface();
		final boolean generateDriver = settings.getGenerateDriver();
		final boolean run = settings.getRun();
		// Compile/link counts as a selected action only when the ExecutionSettings.ENABLE_CL
		// constant is true. Otherwise the getter's value is ignored.
		final boolean compileLink = ExecutionSettings.ENABLE_CL && settings.getCompileLink();
		
		if (!executeTest && !generateReport) {
			return Error.NO_OPERATION_SELECTED;
		}
		
		// Coverage reports need at least one requirement document in the current project's ITE
		// project. Test means are queried only after requirements are found, so a project with
		// neither reports the missing requirements.
		if (generateExecutionCoverageReport || generatePlanningCoverageReport) {
			// The ITE project is the delegate of the current project's ITE proxy.
			final Project iteProject = ((ProjectProxy)TessyProject.getCurrent().getIteProxy()).getDelegate();
			final RequirementDocumentService requirementDocumentService = Services.require(RequirementDocumentService.class);
			final List<? extends RequirementDocument> requirements = requirementDocumentService.getRequirementDocuments(iteProject);
			if (requirements.isEmpty()) {
				return Error.NO_REQUIREMENTS_AVAILABLE_FOR_COVERAGE_REPORT;
			} else {
				final TestMeanService testMeanService = Services.require(TestMeanService.class);
				final List<? extends TestMean> testMeans = testMeanService.getAllTestMeans(iteProject);
				if (testMeans.isEmpty()) {
					return Error.NO_TESTMEANS_AVAILABLE_FOR_COVERAGE_REPORT;
				}
			}
		}
		
		if (executeTest && settings.getModules().isEmpty()) {
			return Error.NO_MODULE_SELECTED_FOR_EXECUTION;
		}
		
		final List<TestObject> testObjects = settings.getTestObjects();
		// The message depends only on whether the test details report is selected. For example,
		// selecting both the batch and test details reports with an empty test-object list yields
		// NO_TESTRUN_SELECTED_FOR_REPORT.
		if (generateReport && testObjects.isEmpty()) {
			if (generateTestReport) {
				return Error.NO_TESTRUN_SELECTED_FOR_REPORT;
			} else {
				return Error.NO_TESTOBJECT_SELECTED_FOR_REPORT;
			}
		}
		
		// File name patterns are checked in the order overview, details, planning coverage,
		// execution coverage. The first non-null error message is returned and the later patterns
		// are not checked.
		if (generateReport) {
			if (generateBatchReport) {
				final String error = ReportFileNamePatterns.validate(settings.getBatchReportFileNamePattern(), ReportType.TEST_OVERVIEW);
				if (error != null) {
					return new ReportFileNameError(error);
				}
			}
			if (generateTestReport) {
				final String error = ReportFileNamePatterns.validate(settings.getTestReportFileNamePattern(), ReportType.TEST_DETAILS);
				if (error != null) {
					return new ReportFileNameError(error);
				}
			}
			if (generatePlanningCoverageReport) {
				final String error = ReportFileNamePatterns.validate(settings.getPlanningCoverageReportFileNamePattern(), ReportType.PLANNING_COVERAGE);
				if (error != null) {
					return new ReportFileNameError(error);
				}
			}
			if (generateExecutionCoverageReport) {
				final String error = ReportFileNamePatterns.validate(settings.getExecutionCoverageReportFileNamePattern(), ReportType.EXECUTION_COVERAGE);
				if (error != null) {
					return new ReportFileNameError(error);
				}
			}
		}
		
		if (executeTest) {
			// With all four execution actions off, the result is a warning. Only driver generation
			// or a run requires an executable test object; interface check or compile/link alone
			// skip that search.
			if (!checkInterface && !generateDriver && !run && !compileLink) {
				return Warning.NO_ACTION_SELECTED_FOR_EXECUTION;
			} else if (generateDriver || run) {
				boolean executable = false;
				// An empty testObjects list leaves executable false and produces the warning. A
				// test object counts only if it is not read-only and its data state contains
				// EXECUTEABLE.
				for (final TestObject testObject : testObjects) {
					if (!testObject.isReadOnly() && testObject.getTestDataState().contains(TestDataState.EXECUTEABLE)) {
						executable = true;
						break;
					}
				}
				if (!executable) {
					return Warning.NO_EXECUTABLE_TESTOBJECT_SELECTED_FOR_EXECUTION;
				}
			}
		}
		
		// Both coverage kinds return the same warning when no requirements are selected for them.
		// The execution coverage report is checked first.
		if (generateExecutionCoverageReport) {
			if (settings.getExecutionCoverageReportRequirements().isEmpty()) {
				return Warning.NO_REQUIREMENTS_SELECTED_FOR_COVERAGE_REPORT;
			}
		}
		
		if (generatePlanningCoverageReport) {
			if (settings.getPlanningCoverageReportRequirements().isEmpty()) {
				return Warning.NO_REQUIREMENTS_SELECTED_FOR_COVERAGE_REPORT;
			}
		}
		
		return OK_STATUS;
	}
	
	/**
	 * Lets enum constants and ad hoc objects be returned uniformly from doValidate. Conversion to
	 * IStatus happens only in validate.
	 */
	private static interface ValidationStatus {
		public IStatus getStatus();
	}
	
	
}
