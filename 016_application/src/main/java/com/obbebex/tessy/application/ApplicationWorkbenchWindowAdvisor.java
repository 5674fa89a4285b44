/*
 * Configures the application's main workbench window and drives its startup and shutdown.
 * preWindowOpen sets the window size and bars, and starts the message receiver unless a standalone
 * system property is true. postWindowCreate locks the cool bar. postWindowOpen queues
 * doPostWindowActions on the display thread; it checks the database daemon, initializes the
 * project, sets the title and registers part, perspective, workbench and event listeners. The
 * applicationReady flag, set only after that setup succeeds, decides in dispose between normal
 * disposal and an immediate process exit. At shutdown the workbench listener closes C/C++ and
 * debug perspectives, stops CTE and deletes the workspace project "Tessy".
 */
package com.obbebex.tessy.application;

import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventService;
import com.obbebex.event.api.EventType;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.library.database.DatabaseDaemon;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.cte.api.service.ICte32ProtocolServer;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.project.api.TessyProject;
import com.obbebex.tessy.model.project.api.TessyProjectService;
import com.obbebex.tessy.model.proxy.api.ProjectProxy;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.ui.commons.service.TessySaveException;
import com.obbebex.tessy.ui.commons.service.TessySaveRequestListener;
import com.obbebex.tessy.ui.commons.service.TessySaveService;
import com.obbebex.tessy.ui.project.startup.ProjectInitializer;
import com.obbebex.ui.commons.EventHandler;
import com.obbebex.ui.commons.UI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.IExpressionManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PerspectiveAdapter;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.handlers.IHandlerService;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {
    /**
     * System property read with Boolean.getBoolean; when it is "true", doPostWindowActions
     * initializes the project service with null instead of running the project initializer.
     */
    private static final String TESTING_MODE_PROPERTY = "com.obbebex.tessy.test";

    /**
     * A single instance, added to the workbench in doPostWindowActions once the project is set up.
     */
    private final IWorkbenchListener workbenchListener = new WorkbenchListener();

    /**
     * False until a runnable queued at the end of a successful doPostWindowActions sets it on the
     * UI thread. It stays false if startup returned early or failed, and dispose then exits the
     * process instead of disposing normally.
     */
    private boolean applicationReady;

    public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        super(configurer);
    }

    @Override
    public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
        return new ApplicationActionBarAdvisor(configurer);
    }

    @Override
    public void preWindowOpen() {
        super.preWindowOpen();

        // These settings are applied before the shell opens, so the first window shown already has
        // this size and these bars.
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        configurer.setInitialSize(new Point(1300, 800));
        configurer.setShowCoolBar(true);
        configurer.setShowStatusLine(false);
        configurer.setShowProgressIndicator(true);
        configurer.setShowPerspectiveBar(true);

        // The property defaults to "false" and parseBoolean ignores case, so the receiver starts
        // unless the property is exactly "true" in some casing.
        if (!Boolean.parseBoolean(System.getProperty("com.obbebex.ite.tessy.standalone", "false"))) {
            MessageReceiver.getInstance().start();
        }
    }

    @Override
    public void postWindowOpen() {
        super.postWindowOpen();

        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        // The startup work runs later on the display thread, after postWindowOpen has returned,
        // rather than inside this callback.
        configurer.getWindow().getShell().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                IStatus status = doPostWindowActions();
                // Any non-OK status is logged and the workbench is asked to close. That covers a
                // cancel for a missing daemon or project, or an error. If the close is refused,
                // the process exits with status 0.
                if (!status.isOK()) {
                    Activator.getDefault().getLog().log(status);
                    if (!PlatformUI.getWorkbench().close()) {
                        System.exit(0);
                    }
                }
            }
        });
    }

    @Override
    public void postWindowCreate() {
        super.postWindowCreate();
        // Locking the layout keeps the toolbar arrangement fixed for the whole session.
        getWindowConfigurer().getActionBarConfigurer().getCoolBarManager().setLockLayout(true);
        UI.addPerspectiveListener(new ItePerspectiveListener());
    }

    /**
     * The steps run in a fixed order: console, daemon check, then project setup. The title and
     * listeners come after the project because updateTitle and the event listeners read the
     * current project. Returns CANCEL when the daemon is down or no project results, an ERROR
     * status wrapping any RuntimeException after showing it, and OK otherwise.
     */
    private IStatus doPostWindowActions() {
        try {
            Application.initConsole();
            if (!DatabaseDaemon.isRunning()) {
                // The message shows the configuration path of this installation; after the dialog
                // the method returns CANCEL, which makes postWindowOpen close the workbench.
                UI.error("TESSY", String.format("\nThe database daemon process is not running.\n\nPlease ensure that no other process uses network port `1527` or specify an alternate one by setting the TESSY_DERBYD_PORT environment variable in your `%s\\config\\tessy.conf` file.", FileUtilities.getConfigPath()));
                return Status.CANCEL_STATUS;
            }

            if (Boolean.getBoolean(TESTING_MODE_PROPERTY)) {
                Services.require(TessyProjectService.class).initialize(null);
            } else {
                // Only a null result matters here: it means project setup was abandoned, so
                // startup is cancelled.
                Project project = new ProjectInitializer().initProject();
                if (project == null) {
                    return Status.CANCEL_STATUS;
                }
            }

            // Update frame title
            updateTitle();

            // Add workbench listener for custom closing actions
            PlatformUI.getWorkbench().addWorkbenchListener(workbenchListener);

            // Add listener that handles different behavior for the code editing perspective
            UI.addPartListener(new CDTPartListener());
            UI.addPerspectiveListener(new CDTPerspectiveListener());

            // Listen for project property changes and created markers.
            EventService eventService = Services.require(EventService.class);
            // Both listeners handle their event batches on the UI thread.
            eventService.addBatchListener(new ProjectEventListener());
            eventService.addBatchListener(new MarkerEventListener());

            // The flag is set through a further queued runnable rather than directly. If the
            // window is disposed before the display thread processes it, dispose still sees false.
            getWindowConfigurer().getWindow().getShell().getDisplay().asyncExec(new Runnable() {

                @Override
                public void run() {
                    applicationReady = true;
                }
            });

        } catch (RuntimeException ex) {
            // The status is both shown to the user and returned, so postWindowOpen also logs it
            // and closes the workbench.
            IStatus failureStatus = new Status(IStatus.ERROR, "com.obbebex.tessy.application", "Failed to initialize TESSY", ex);
            UI.error("TESSY", failureStatus);
            return failureStatus;
        }
        return Status.OK_STATUS;
    }

    /**
     * Determine if a folder location is durable for the given perspective.
     * Only the "right" folder of the IDA perspective and the "center" folder
     * of the SCE perspective are durable.
     *
     * @param perspectiveId
     *            the perspective Id
     * @param folderId
     *            the folder Id
     * @return true if the folder is durable
     */
    @Override
    public boolean isDurableFolder(String perspectiveId, String folderId) {
        // id = com.obbebex.tessy.perspective.ida, folder = right -> true
        if (perspectiveId.equals("com.obbebex.tessy.perspective.ida") && folderId.equals("right")) {
            return true;
        }

        // id = com.obbebex.tessy.perspective.sce, folder = center -> true
        if (perspectiveId.equals("com.obbebex.tessy.perspective.sce") && folderId.equals("center")) {
            return true;
        }

        // Every other combination of perspective and folder, including unknown ids, is not
        // durable; a null perspectiveId would throw NullPointerException at the first equals.
        return false;
    }

    @Override
    public void dispose() {
        if (!applicationReady) {
            // A warning is logged, and super.dispose is skipped on this path. The exit status is 0
            // even here.
            IStatus status = new Status(IStatus.WARNING, "com.obbebex.tessy.application", "Application shutdown occurred before launch was complete.");
            Activator.getDefault().getLog().log(status);

            // Launch did not complete, so exit the process directly.
            System.exit(0);

        } else {
            // Normal disposal happens only after startup completed.
            super.dispose();
        }
    }

    /**
     * Builds the shell text: for a current project named Demo the title becomes "TESSY | Project:
     * Demo", and with no current project it is just "TESSY". Both callers run on the UI thread,
     * which setText needs.
     */
    private void updateTitle() {
        StringBuilder builder = new StringBuilder();
        builder.append("TESSY");

        Project project = TessyProject.getCurrent();
        if (project != null) {
            builder.append(" | Project: ");
            builder.append(project.getName());
        }

        getWindowConfigurer().getWindow().getShell().setText(builder.toString());
    }

    /**
     * Registers with the save service while the C/C++ perspective is active
     * and saves its dirty editors when the perspective is left.
     */
    private static class CDTPerspectiveListener extends PerspectiveAdapter implements TessySaveRequestListener {

        private final TessySaveService saveService;

        public CDTPerspectiveListener() {
            saveService = Services.require(TessySaveService.class);
        }

        @Override
        public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
            if (perspective.getId().equals("org.eclipse.cdt.ui.CPerspective")) {
                // Registration lasts only while the C/C++ perspective is active;
                // perspectiveDeactivated removes it again, so the two calls pair up.
                saveService.registerSaveListener(this);
            }
        }

        @Override
        public void perspectivePreDeactivate(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
            // Nothing happens for other perspectives or when the page has no dirty editors.
            if (!perspective.getId().equals("org.eclipse.cdt.ui.CPerspective") || page.getDirtyEditors().length <= 0) {
                return;
            }
            // This listener is marked dirty before querySave, so the save service holds it as a
            // pending save; saveRequested is its callback that saves the page's editors.
            saveService.setDirty(this, true);
            saveService.querySave(false);

            // Close and reopen every editor that is still dirty, discarding its unsaved changes.
            for (IEditorPart editor : page.getDirtyEditors()) {
                IEditorInput editorInput = editor.getEditorInput();
                String editorId = editor.getSite().getId();
                // Closing with save=false drops the unsaved changes, and reopening from the same
                // input and editor id shows the stored content again.
                page.closeEditor(editor, false);
                try {
                    // If reopening fails, the trace is printed and the editor stays closed.
                    page.openEditor(editorInput, editorId);
                } catch (PartInitException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void perspectiveDeactivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
            if (perspective.getId().equals("org.eclipse.cdt.ui.CPerspective")) {
                saveService.unregisterSaveListener(this);
            }
        }

        @Override
        public String getName() {
            // The name and the empty tag list are what this listener reports about itself to the
            // save service.
            return "Source Files";
        }

        @Override
        public List<String> getTags() {
            return Collections.emptyList();
        }

        @Override
        public void saveRequested() throws TessySaveException {
            // The argument false saves every dirty editor of the active page without a
            // confirmation prompt.
            UI.getActivePage().saveAllEditors(false);
        }

    }

    /**
     * Disables the context menu of the Project Explorer when it is activated.
     */
    private static class CDTPartListener implements IPartListener {

        private static final String PROJECT_EXPLORER_ID = "org.eclipse.ui.navigator.ProjectExplorer";

        @Override
        public void partActivated(IWorkbenchPart part) {
            // Parts are matched by their site id; other parts are ignored.
            if (part.getSite().getId().equals(PROJECT_EXPLORER_ID)) {
                ISelectionProvider provider = UI.getSelectionProvider(PROJECT_EXPLORER_ID);
                // Only a Viewer exposes a control whose menu can be cleared. Clearing it on each
                // activation removes any menu set again since the last activation.
                if (provider instanceof Viewer) {
                    Viewer viewer = (Viewer)provider;
                    viewer.getControl().setMenu(null);
                }
            }
        }

        /**
         * The remaining callbacks do nothing; IPartListener requires them.
         */
        @Override
        public void partBroughtToTop(IWorkbenchPart part) {

        }

        @Override
        public void partClosed(IWorkbenchPart part) {

        }

        @Override
        public void partDeactivated(IWorkbenchPart part) {

        }

        @Override
        public void partOpened(IWorkbenchPart part) {

        }

    }

    private static class WorkbenchListener implements IWorkbenchListener {
        /**
         * Closes C/C++ and debug perspectives, which also deletes the "Tessy" project. It then
         * stops CTE if its perspective is active, and switches to the overview perspective when
         * the preference is set or the active perspective id lacks the application prefix.
         * Exceptions are printed, and the method always returns true, so shutdown is never vetoed.
         */
        @Override
        public boolean preShutdown(IWorkbench workbench, boolean forced) {
            try {
                closeCDTPerspectives();
                closeCTE();
                IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
                // Each step tolerates a missing window, page or perspective; with a null id the
                // overview is shown only when the preference is enabled.
                IWorkbenchPage page = (window == null) ? null : window.getActivePage();
                IPerspectiveDescriptor perspective = (page == null) ? null : page.getPerspective();
                String perspectiveId = (perspective == null) ? null : perspective.getId();
                boolean overviewEnabled = Services.require(PreferenceService.class).getBoolean("project.showOverview");
                if (overviewEnabled || (perspectiveId != null && !perspectiveId.startsWith("com.obbebex.tessy"))) {
                    UI.getWorkbench().showPerspective("com.obbebex.tessy.perspective.overview", UI.getActiveWorkbenchWindow());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void postShutdown(IWorkbench workbench) {
            // Runs the project cleanup even when preShutdown found no active window or page; a
            // project already deleted is skipped by the exists checks.
            deleteTessyProject();
        }

        private void closeCTE() {
            String perspectiveId = UI.getPerspectiveId();
            // CTE is stopped only when the current perspective, read after the C/C++ and debug
            // perspectives were closed, is the CTE one.
            if ("com.obbebex.tessy.perspective.cte".equals(perspectiveId)) {
                Services.require(ICte32ProtocolServer.class).stopCte();
            }
        }
        private void closeCDTPerspectives() {
            // Without an active window and page nothing happens, and the "Tessy" project is not
            // deleted here either.
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            if (window != null) {
                IWorkbenchPage activePage = window.getActivePage();
                if (activePage != null) {
                    IPerspectiveDescriptor[] perspectives = activePage.getOpenPerspectives();

                    // getProject returns a handle whether or not such a project exists; existence
                    // is checked before use.
                    IProject tessyProject = ResourcesPlugin.getWorkspace().getRoot().getProject("Tessy");
                    for (IPerspectiveDescriptor perspective : perspectives) {
                        if (perspective.getId().equals("org.eclipse.cdt.ui.CPerspective")) {
                            // The current perspective's layout is saved before the C/C++
                            // perspective is closed without saving its parts or closing the page.
                            activePage.savePerspective();
                            // Close the perspective without saving its parts.
                            activePage.closePerspective(perspective, false, false);
                        } else if (perspective.getId().equals("org.eclipse.debug.ui.DebugPerspective")) {
                            IHandlerService handlerService = PlatformUI.getWorkbench().getService(IHandlerService.class);
                            try {
                                // Terminate is run again and again until it returns null. Any
                                // throwable, such as the command not being enabled, ends the loop
                                // silently.
                                while(handlerService.executeCommand("org.eclipse.debug.ui.commands.Terminate", null) != null){
                                    // keep terminating until the command returns null
                                }
                            }
                            catch (Throwable th) {
                                // ignore error
                            }
                            IExpressionManager expressionManager = DebugPlugin.getDefault().getExpressionManager();
                            // Removes every expression currently registered with the debug
                            // expression manager.
                            expressionManager.removeExpressions(expressionManager.getExpressions());

                            IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
                            IBreakpoint[] breakpoints = breakpointManager.getBreakpoints();
                            for (IBreakpoint bp: breakpoints){
                                try {
                                    // Passing true also deletes each breakpoint's marker. A
                                    // failure on one breakpoint is ignored so the rest are still
                                    // removed.
                                    breakpointManager.removeBreakpoint(bp, true);
                                } catch (CoreException e) {
                                    // ignore error
                                }
                            }

                            activePage.closePerspective(perspective, false, false);
                        }
                    }

                    // Make the files listed in .MakeReadWrite.txt writable, then delete the "Tessy" project.
                    if (tessyProject.exists()) {
                        // The list file sits in the project's root folder on disk.
                        File makeReadWrite = new File(tessyProject.getLocation().toOSString(), ".MakeReadWrite.txt");
                        if (makeReadWrite.exists()) {
                            try {
                                BufferedReader br = new BufferedReader(new FileReader(makeReadWrite));
                                String line = null;
                                // Each line is taken as a file path; for a path that does not
                                // exist, setWritable just returns false, and that result is
                                // ignored.
                                while ((line = br.readLine()) != null) {
                                    File rFile = new File(line);
                                    rFile.setWritable(true);
                                }
                                br.close();
                                // The list is deleted only after every line was read; on a read
                                // error it is left in place.
                                makeReadWrite.delete();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    try {
                        if (tessyProject.exists()) {
                            // The force flag true deletes the project even when resources are out
                            // of sync with the file system.
                            tessyProject.delete(true, new NullProgressMonitor());
                        }
                    } catch (CoreException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        /**
         * Repeats the cleanup at the end of closeCDTPerspectives without needing a window or page:
         * files from the list become writable, then the project is force-deleted.
         */
        private void deleteTessyProject() {
            IProject tessyProject = ResourcesPlugin.getWorkspace().getRoot().getProject("Tessy");
            // Make the files listed in .MakeReadWrite.txt writable, then delete the "Tessy" project.
            if (tessyProject != null) {
                if (tessyProject.exists()) {
                    File makeReadWrite = new File(tessyProject.getLocation().toOSString(), ".MakeReadWrite.txt");
                    if (makeReadWrite.exists()) {
                        try {
                            BufferedReader br = new BufferedReader(new FileReader(makeReadWrite));
                            String line = null;
                            while ((line = br.readLine()) != null) {
                                File rFile = new File(line);
                                rFile.setWritable(true);
                            }
                            br.close();
                            makeReadWrite.delete();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    if (tessyProject.exists()) {
                        tessyProject.delete(true, new NullProgressMonitor());
                    }
                } catch (CoreException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static class ItePerspectiveListener extends PerspectiveAdapter {
        @Override
        public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
        }

        @Override
        public void perspectivePreDeactivate(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
            // Only leaving the requirement perspective prompts the user to save; every other
            // perspective change is ignored.
            if (perspective.getId().equals("com.obbebex.ite.perspective.requirement.views.Perspective")) {
                UI.askForSave();
            }
        }

        @Override
        public void perspectiveDeactivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
        }
    }

    /**
     * Listener for project events.
     */
    private class ProjectEventListener extends EventHandler {
        @Override
        protected EventFilter createEventFilter(EventFilterBuilder builder) {
            // Only PROPERTY events on ITE project objects reach this handler.
            return builder
                    .classes(new Class<?>[] { com.obbebex.ite.model.project.api.Project.class })
                    .types(new EventType[] { CommonEvent.PROPERTY })
                    .build();
        }

        @Override
        protected void handleInUIThread(EventBatch batch) {
            Project project = TessyProject.getCurrent();
            // Without a current project there is nothing to compare the events with.
            if (project == null){
                return;
            }
            // The current project is cast to ProjectProxy to reach its ITE delegate, which is what
            // the events refer to; any other Project type would throw ClassCastException.
            com.obbebex.ite.model.project.api.Project iteProject = ((ProjectProxy) project).getDelegate();
            // The title is rebuilt only when the batch holds a "name" property change of this
            // delegate; other projects or properties are ignored.
            if (batch.hasEventsWithData(iteProject, CommonEvent.PROPERTY, "name")) {
                // Update frame title
                updateTitle();
            }
        }
    }

    /**
     * Listener for markers
     */
    private static final class MarkerEventListener extends EventHandler {
        @Override
        protected EventFilter createEventFilter(EventFilterBuilder builder) {
            // Only creation events for markers reach this handler.
            return builder.classes(new Class<?>[] {IMarker.class})
                    .types(new EventType[] {CommonEvent.CREATED})
                    .build();
        }

        @Override
        protected void handleInUIThread(EventBatch batch) {
            // Bring up problems view if preference set
            PreferenceService ps = Services.require(PreferenceService.class);
            // When the preference is off, no markers are inspected at all.
            if (!ps.getBoolean("project.showProblemsViewOnError")) {
                // this option is disabled
                return;
            }

            boolean isErrorOrWarning = batch.getObjects(IMarker.class).stream().anyMatch((IMarker m) -> {
                // A marker without a severity attribute counts as a warning. For example, an info
                // marker gives false, while one with no severity gives true.
                int severity = m.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
                if (severity != IMarker.SEVERITY_WARNING && severity != IMarker.SEVERITY_ERROR) {
                    // we are only interested in errors and warnings
                    return false;
                }

                return true;
            });

            if (isErrorOrWarning) {
                // The view is opened through a later UI task instead of inside the event handling.
                UI.asyncExec(() -> UI.showView("com.obbebex.tessy.views.ProblemsView"));
            }
        }
    }
}
