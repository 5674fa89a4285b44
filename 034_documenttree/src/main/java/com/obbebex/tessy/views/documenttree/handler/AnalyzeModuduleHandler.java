/*
 * Runs module analysis as background jobs for the item selected in the document tree. execute
 * resolves the selection to modules: a test object's owning module, a selected module, or each
 * module directly inside a selected folder. Locked modules are skipped, and createJob is called
 * for each remaining module. createJob collapses an expanded module and schedules a MyJob under a
 * ProjectSchedulingRule, with a listener that may open the console when the job ends in error.
 * MyJob locks the module while the module service analyzes it, then refreshes the viewer on the UI
 * thread and restores the expansion.
 */
package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.model.common.api.Folder;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ModuleState;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.services.TessyModuleService;
import com.obbebex.tessy.services.common.ProjectSchedulingRule;
import com.obbebex.tessy.views.documenttree.viewer.DocumentTreeViewer;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.icons.common.Icon;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.progress.IProgressConstants;

public class AnalyzeModuduleHandler extends AbstractDocumentTreeViewHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        TessyObject<?> selected = getSelectedItem();

        DocumentTreeViewer viewer = getViewer();
        // For a test object the lock check is on its owning module, because the whole module is
        // analyzed.
        if (selected instanceof TestObject) {
            Module module = ((TestObject) selected).getModule();
            if (!module.getLocked()) {
                createJob(viewer, module, true);
            }
        } else if (selected instanceof Module && !((Module) selected).getLocked()) {
            Module module = (Module) selected;
            createJob(viewer, module, true);
        } else if (selected instanceof Folder) {
            // Only the first unlocked module in a folder gets a user job; with three modules, the
            // other two run as non-user jobs.
            boolean firstAnalysis = true;
            for (TessyTreeItem i : ((Folder) selected).getChilds()) {
                if (i instanceof Module && !((Module) i).getLocked()) {
                    createJob(viewer, (Module) i, firstAnalysis);
                    firstAnalysis = false;
                }
            }
        }
        return null;
    }

    private void createJob(DocumentTreeViewer viewer, Module module, boolean openShowConsoleDialog) {
        // The expanded state is taken before collapsing, so MyJob can expand the module again
        // after analysis.
        boolean expanded = viewer.getExpandedState(module);
        if (expanded) {
            viewer.collapseToLevel(module, AbstractTreeViewer.ALL_LEVELS);
        }
        try {
            MyJob job = new MyJob(viewer, module, expanded);
            job.setUser(openShowConsoleDialog);
            // The job runs under this rule, so the job manager will not run it alongside jobs
            // whose rules conflict with it.
            ISchedulingRule schedulingRule = new ProjectSchedulingRule();
            job.setRule(schedulingRule);
            job.setProperty(IProgressConstants.ICON_PROPERTY, Icon.ANALYZE.getImageDescriptor());
            job.addJobChangeListener(new JobChangeAdapter() {
                @Override
                public void done(IJobChangeEvent event) {
                    // Results other than ERROR return at once. For ERROR, the console opens only
                    // when the execution.showConsoleOnError preference is true. The call is posted
                    // to the UI thread because done may be called from another thread.
                    IStatus result = event.getResult();
                    int resultCode = result.getSeverity();
                    // We want to trap on ERROR
                    if (resultCode != IStatus.ERROR) {
                        return;
                    }
                    PreferenceService preferenceService = Services
                            .require(PreferenceService.class);
                    if (!preferenceService.getBoolean("execution.showConsoleOnError")) {
                        return;
                    }
                    UI.asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            UI.showView(IConsoleConstants.ID_CONSOLE_VIEW);
                        }
                    });
                }
            });
            job.schedule();

        } catch (Exception ex) {
            // Failures while setting up or scheduling the job are printed and dropped, so execute
            // still returns normally.
            ex.printStackTrace();
        }

    }

    /**
     * Job that analyzes one module; it keeps the viewer and the expansion state from before the
     * run for the UI update afterwards.
     */
    private class MyJob extends Job {

        final Module fModule;
        final DocumentTreeViewer fViewer;
        final boolean fExpanded;

        MyJob(DocumentTreeViewer viewer, Module module, boolean expanded) {
            super("Analyze Module '" + module.getName() + "'");
            this.fViewer = viewer;
            fModule = module;
            fExpanded = expanded;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            IStatus status = Status.OK_STATUS;
            try {
                // The module is locked for the whole analysis and unlocked in finally, so the lock
                // is released even when analyze throws.
                fModule.lock();
                TessyModuleService tessyModuleService = Services
                        .require(TessyModuleService.class);
                // The boolean result of analyze becomes an OK or ERROR status; the done listener
                // checks for ERROR.
                if (tessyModuleService.analyze(monitor, fModule, false, true)) {
                    status = new Status(IStatus.OK, "Tessy", "Analyze Module finished ok");
                } else {
                    status = new Status(IStatus.ERROR, "Tessy", "Analyze Module finished with error");
                }
            } catch (Throwable th) {
                // Catching Throwable turns any failure into an ERROR status that carries the
                // exception message, so the console listener still fires.
                status = new Status(IStatus.ERROR, "Tessy",
                        String.format("Failed to analyze module: %s", FileUtilities.getMessage(th)));
            } finally {
                fModule.unlock();
            }
            // Viewer updates are posted to the UI thread because run executes in a job thread;
            // they happen whatever the status.
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    fViewer.refresh(fModule);

                    // The module is only re-expanded if it was expanded before and now has test
                    // objects. It is set expanded when its state lacks ANALYZE_FAILED and
                    // collapsed otherwise.
                    if (!fModule.getTestObjects().isEmpty() && fExpanded) {
                        fViewer.setExpandedState(fModule, !fModule.getModuleState().contains(ModuleState.ANALYZE_FAILED));
                    }
                }
            });
            return status;
        }

    }

}
