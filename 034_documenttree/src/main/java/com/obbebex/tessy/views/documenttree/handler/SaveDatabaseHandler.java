/*
 * Exports modules chosen in a dialog into a folder: each module becomes a tmb file, optionally
 * with requirement documents as XML files and with coverage, report and dialog settings in a
 * preferences subfolder. execute opens the dialog and, when it is confirmed with at least one
 * module and an existing folder, hands every choice to MyJob, which runs in the background. The
 * job writes the selected settings files first, then for each module its requirement documents
 * followed by its tmb file. Progress counts one unit per module and one per settings file, and
 * MyServletProgress only fills the exporter's progress parameter.
 */
package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.ite.common.util.stringconversion.URLStringEncoder;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.ite.reporting.api.RequirementExportService;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.requirement.api.RequirementDocumentService;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.common.TessyService;
import com.obbebex.tessy.model.common.api.CoverageConfiguration;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.proxy.api.ModuleProxy;
import com.obbebex.tessy.model.proxy.api.ProjectProxy;
import com.obbebex.tessy.model.proxy.api.ReferenceItemProxy;
import com.obbebex.tessy.model.proxy.api.TestObjectProxy;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.services.exporter.TMBExporter;
import com.obbebex.tessy.ui.execution.preferences.ExecutionPreferences;
import com.obbebex.tessy.ui.execution.preferences.PropertyPreferencesAdapter;
import com.obbebex.tessy.ui.preferences.TessyPreferences;
import com.obbebex.tessy.views.documenttree.dialog.SaveDatabaseDialog;
import com.obbebex.tessy.views.documenttree.dialog.SaveDatabaseDialog.SaveRequirementsOption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler export modules to the `tmb` files.
 * Handler writes to the selected `folder` exported modules in the `tmb` format, the selected
 * requirement documents and the selected settings files in the `preferences` subfolder.
 *
 */
public class SaveDatabaseHandler extends AbstractDocumentTreeViewHandler {

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        // The dialog starts at the current project's backup folder and is parented to the shell
        // that triggered the command.
        final SaveDatabaseDialog dialog = new SaveDatabaseDialog(
                Services.require(TessyService.class).getProject().getBackupFolder(),
                    HandlerUtil.getActiveShell(event)
        );
        if (dialog.open() == Window.OK) {
            final List<Module> modules = dialog.getModules();
            final File outputFolder = dialog.getOutputFolder();
            // Nothing is exported when the dialog returns no modules or when the chosen folder
            // does not exist as a directory; the user gets no message in either case.
            if (!modules.isEmpty() && outputFolder.isDirectory()) {
                saveModules(outputFolder, modules, dialog.getSaveRequirements(),
                        dialog.getSaveCoverageSettings(), dialog.getSaveReportSettings(),
                        dialog.getSaveDialogSettings()
                );
            }
        }

        // Returns null as the handler result; the export itself goes on in the job after this
        // method has returned.
        return null;
    }

    private void saveModules(
            final File folder, final List<Module> modules,
            final SaveRequirementsOption saveRequirements,
            final boolean saveCoverageSettings,
            final boolean saveReportSettings,
            final boolean saveDialogSettings
    ) {
        // The job receives the dialog's choices as they are at this moment, so later dialog state
        // has no effect on it.
        final MyJob job = new MyJob(folder, modules, saveRequirements,
                saveCoverageSettings, saveReportSettings, saveDialogSettings
        );
        // Marking the job as user-initiated lets the platform show its progress to the user;
        // schedule returns at once and the work runs on a job thread.
        job.setUser(true);
        job.schedule();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Implementation of the Job

    /**
     * Class `MyJob` implements the Job for export modules to the files.
     */
    private static class MyJob extends Job {

        MyJob(
                final File folder, final List<Module> modules,
                final SaveRequirementsOption saveRequirements,
                final boolean saveCoverageSettings,
                final boolean saveReportSettings,
                final boolean saveDialogSettings
        ) {
            // The job name is the text the platform shows in its progress display.
            super("Saving Modules");
            fFolder = folder;
            fModules = modules;
            fSaveRequirements = saveRequirements;
            fSaveCoverageSettings = saveCoverageSettings;
            fSaveReportSettings = saveReportSettings;
            fSaveDialogSettings = saveDialogSettings;
        }

        @Override
        protected IStatus run(final IProgressMonitor monitor) {
            try {
                // calculate number of work units
                int totalWork = fModules.size();
                // One work unit per module plus one per selected settings file; for example 3
                // modules with coverage and dialog settings selected give 3 + 2 = 5 units.
                // Requirement documents add no units of their own.
                for (final boolean item : new boolean[] {
                        fSaveCoverageSettings, fSaveReportSettings, fSaveDialogSettings
                }) {
                    if (item) {
                        totalWork++;
                    }
                }

                monitor.beginTask("Saving Modules", totalWork);

                // export selected coverage settings
                if (fSaveCoverageSettings) {
                    // Settings are written before any module, into the preferences subfolder of
                    // the output folder; a failure here ends the job before any module is
                    // exported.
                    monitor.setTaskName("Saving coverage settings");
                    saveCoverageSettings(fFolder);
                    monitor.worked(1);
                }

                // export selected report settings
                if (fSaveReportSettings) {
                    monitor.setTaskName("Saving report settings");
                    saveReportSettings(fFolder);
                    monitor.worked(1);
                }

                // export selected dialog settings
                if (fSaveDialogSettings) {
                    monitor.setTaskName("Saving dialog settings");
                    saveDialogSettings(fFolder);
                    monitor.worked(1);
                }

                // Modules are exported in the dialog's order. Cancellation is checked only after a
                // module's tmb file is written, so the settings steps and the module in progress
                // always run to completion once started.
                for (final Module module : fModules) {
                    monitor.setTaskName(String.format("Saving module %s", module.getName()));
                    // The tmb file sits directly in the output folder under a name built from the
                    // module's parent chain, so modules with equal names in different folders get
                    // different files.
                    final String tmbfile = new File(fFolder, getTMBFileName(module)).getAbsolutePath();

                    // the exporter's progress is not tracked
                    final IServletProgress progress = new MyServletProgress();

                    // collect requirement documents to export
                    final Set<RequirementDocument> documents = new HashSet<>();

                    // With LINKED only documents reached through the module's links are exported.
                    // With ALL every document of the module's project is exported, so each module
                    // in the list writes those same files again. Any other option exports none.
                    switch (fSaveRequirements) {
                    case LINKED:
                        // save only linked (used) requirement documents
                        documents.addAll(getLinkedRequirementDocuments(module));
                        break;
                    case ALL:
                        // save all existent requirement documents
                        final Project iteProject = ((ProjectProxy)module.getProject()).getDelegate();
                        final List<? extends RequirementDocument> requirementDocuments =
                                Services.require(RequirementDocumentService.class).getRequirementDocuments(
                                        iteProject
                        );
                        documents.addAll(requirementDocuments);
                        break;
                    default:
                        break;
                    }

                    if (!documents.isEmpty()) {
                        // export requirement documents
                        final RequirementExportService service =
                                Services.require(RequirementExportService.class)
                        ;
                        // Each document is written as its encoded name plus .xml into the output
                        // folder itself, not into preferences; two documents whose encoded names
                        // match write to the same file.
                        for (final RequirementDocument document : documents) {
                            final File file = new File(fFolder, URLStringEncoder.encode(
                                    document.getName()) + ".xml"
                            );
                            monitor.setTaskName(String.format(
                                    "Saving requirement document %s", document.getName()
                            ));

                            try {
                                service.exportRequirementDocument(document, file);
                            } catch (final IOException e) {
                                // A document that fails to export is only traced; the loop goes on
                                // with the next document and the module's tmb file is still
                                // written.
                                FileUtilities.trace(
                                        "Failed to save `%s`; %s\n", document.getName(), e.getMessage() == null ?
                                        "unknown error" : e.getMessage()
                                );
                            }
                        }
                    }

                    // export module in tmb format
                    TMBExporter.doExport(module, tmbfile, progress);
                    monitor.worked(1);

                    if (monitor.isCanceled()) {
                        break;
                    }
                }
            } catch (final Throwable t) {
                // Any failure, including one from the settings steps or the tmb exporter, ends the
                // whole job. The monitor is closed, the message is traced, and a RuntimeException
                // carrying the message goes to the job framework, so later modules are not
                // exported.
                monitor.done();
                final String message = String.format("Failed to save module; %s", t.getMessage() == null ?
                        "unknown error" : t.getMessage()
                );
                FileUtilities.trace("%s\n", message);
                throw new RuntimeException(message);
            }

            // Also reached after a cancellation, so a cancelled job still reports OK.
            return Status.OK_STATUS;
        }

        // returns the file name of the exported module, prefixed by its parent names
        private String getTMBFileName(final Module module) {
            // The name is built from the module outward. For a module A inside folder B directly
            // under the project, the loop prepends B to give enc(B).enc(A).tmb, where enc is
            // URLStringEncoder.encode.
            String result = URLStringEncoder.encode(module.getName()) + ".tmb";

            TessyTreeItem parent = module;
            while ((parent = parent.getParent()) != null) {
                // The walk stops at the first project ancestor or at the root, so the project's
                // own name never enters the file name.
                if (parent instanceof com.obbebex.tessy.model.common.api.Project) {
                    break;
                }

                result = URLStringEncoder.encode(parent.getName()) + "." + result;
            }

            return result;
        }

        // returns requirement documents that are used in this module
        private Set<RequirementDocument> getLinkedRequirementDocuments(final Module module) {
            // A set is used because many requirements and many test objects can point into the
            // same document, so each document is exported only once per module. Links are read
            // from the objects behind the proxies, so the module and its test objects must be
            // ModuleProxy and TestObjectProxy or the casts throw.
            final Set<RequirementDocument> result = new HashSet<>();

            // add module linked requirements
            for (final Requirement requirement : ((ModuleProxy)module).getDelegate().getRequirementLinking()
                    .getLinkedRequirements()
            ) {
                result.add(requirement.getDocument());
            }

            // add testobject and testitem linked requirements
            for (final TestObject testObject : module.getTestObjects()) {
                // testobject linked requirements
                for (final Requirement requirement : ((TestObjectProxy)testObject).getDelegate()
                        .getRequirementLinking().getLinkedRequirements()
                ) {
                    result.add(requirement.getDocument());
                }

                // testitem linked requirements
                for (final TestItem<?> testCase : testObject.getTestCaseList()) {
                    // Only test cases that are ReferenceItemProxy instances contribute links;
                    // other kinds of test items are skipped.
                    if (testCase instanceof ReferenceItemProxy) {
                        for (final Requirement requirement : ((ReferenceItemProxy)testCase).getDelegate()
                                .getRequirementLinking().getLinkedRequirements()
                        ) {
                            result.add(requirement.getDocument());
                        }
                    }
                }
            }

            return result;
        }

        // save coverage settings to the file `preferences/coverage.xml`
        private static void saveCoverageSettings(final File folder) {
            // Coverage settings come from the currently open project, not from the project of the
            // exported modules.
            final com.obbebex.tessy.model.common.api.Project project =
                    Services.require(TessyService.class).getProject()
            ;
            final CoverageConfiguration configuration = project.getCoverageConfiguration();
            // The configuration writes its own file format; getSettingsFolder creates the
            // preferences folder on first use.
            configuration.exportToFile(new File(getSettingsFolder(folder), "coverage.xml"));
        }

        // save report settings to the file `preferences/report.xml`
        private static void saveReportSettings(final File folder) {
            // Report and dialog settings share saveSettings, which stores a key-value map as a
            // Java properties XML file.
            saveSettings(
                    new File(getSettingsFolder(folder), "report.xml"),
                    getReportSettings()
            );
        }

        // save dialog settings to the file `preferences/dialog.xml`
        private static void saveDialogSettings(final File folder) {
            saveSettings(
                    new File(getSettingsFolder(folder), "dialog.xml"),
                    getDialogSettings()
            );
        }

        // make folder `preferences`
        private static File getSettingsFolder(final File folder) {
            // mkdirs also creates missing parents. Its result is not checked, so if the folder
            // cannot be made, the later file write is the step that raises the error.
            final File result = new File(folder, "preferences");
            if (!result.isDirectory()) {
                result.mkdirs();
            }

            return result;
        }

        // read report settings and prepare them to the save.
        private static Map<String, String> getReportSettings() {
            final Map<String, String> map = new HashMap<>();

            // The adapter over the execution preference store is loaded before any value is read;
            // the values themselves are read through ExecutionPreferences.getString.
            final PropertyPreferencesAdapter adapter = new PropertyPreferencesAdapter(
                    ExecutionPreferences.getPreferenceStore()
            );
            adapter.load();

            // Only these report directory, file name and logo keys are saved, and the key names
            // become the property keys in report.xml.
            for (final String key : new String[] {
                    "preferences.execution.batchReportDirectory",
                    "preferences.execution.testReportDirectory",
                    "preferences.execution.planningCoverageReportDirectory",
                    "preferences.execution.executionCoverageReportDirectory",
                    "preferences.execution.batchReportFileName",
                    "preferences.execution.testReportFileName",
                    "preferences.execution.planningCoverageFileName",
                    "preferences.execution.executionCoverageFileName",
                    "preferences.execution.logoImage"
            }) {
                map.put(key, ExecutionPreferences.getString(key));
            }

            return map;
        }

        // read dialog directory settings and prepare them to save.
        private static Map<String, String> getDialogSettings() {
            final Map<String, String> map = new HashMap<>();

            final IPreferenceStore preferenceStore = TessyPreferences.getInstance().getPreferenceStore();
            // Only the four directory keys used by the import, export and source dialogs are
            // saved, read as strings from the shared preference store.
            for (final String key : new String[] {
                    "dialog.importExportTestObjectDirectory",
                    "dialog.importExportModuleDirectory",
                    "dialog.addSourceFileDirectory",
                    "dialog.addIncludeDirectory"
            }) {
                map.put(key, preferenceStore.getString(key));
            }

            return map;
        }

        private static void saveSettings(final File file, final Map<String, String> settings) {
            // Properties holds only string pairs, and setProperty rejects a null key or value with
            // a NullPointerException, which run then reports as a failed save.
            final Properties properties = new Properties();
            for (final Map.Entry<String, String> entry : settings.entrySet()) {
                properties.setProperty(entry.getKey(), entry.getValue());
            }

            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(file);
                // storeToXML writes the properties XML format in UTF-8 with no comment line. The
                // stream is closed in finally whether or not the write succeeded, and an error on
                // close is dropped.
                properties.storeToXML(outputStream, null);
            } catch (final IOException e) {
                // The IOException is wrapped as unchecked so that it ends the job through the
                // catch in run.
                throw new RuntimeException(e);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (final IOException e) {
                        // ignore
                    }
                }
            }
        }

        /**
         * Choices from the dialog, fixed at construction and only read by run.
         */
        private final File fFolder;
        private final List<Module> fModules;
        private final SaveRequirementsOption fSaveRequirements;
        private final boolean fSaveCoverageSettings;
        private final boolean fSaveReportSettings;
        private final boolean fSaveDialogSettings;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // Implementation of IServletProgress interface

    /**
     * Class `MyServletProgress` implements IServletProgress and ignores
     * progress, status and cancellation.
     * It is only needed as an input parameter of the exporter.
     */
    private static class MyServletProgress implements IServletProgress {
        /**
         * The exporter only ever sees this object. Because isAborted always returns false and
         * setProgress does nothing, the tmb export can neither be cancelled through it nor report
         * progress through it.
         */
        @Override
        public void abort() {
            // Ignore
        }

        @Override
        public String getErrorMessage() {
            return null;
        }

        @Override
        public Throwable getException() {
            return null;
        }

        @Override
        public int getProgress() {
            return 0;
        }

        @Override
        public boolean isAborted() {
            return false;
        }

        @Override
        public void setErrorMessage(final String errorMessage) {
            // Ignore
        }

        @Override
        public void setException(final Throwable exception) {
            // Ignore
        }

        @Override
        public void setProgress(final int progress) throws IllegalArgumentException {
            // Ignore
        }
    }
}
