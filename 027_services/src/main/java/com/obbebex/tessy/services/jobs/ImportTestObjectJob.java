/*
 * Imports a file into a test object as an Eclipse background job, then fires a STRUCTURE event on
 * that test object. Progress runs through a ProgressAdapter bound to the job monitor, while
 * individual errors are read from the default StatusHelper, which run clears first. Outside
 * headless mode, a failed import returns either a MultiStatus summarizing the collected errors or
 * a single error status. In headless mode the job continues to the event and returns OK. Any
 * throwable escaping the import is caught, traced and returned as an error status in either mode.
 */
package com.obbebex.tessy.services.jobs;

import com.obbebex.event.api.EventService;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.library.support.Support;
import com.obbebex.tessy.impex.Importer;
import com.obbebex.tessy.impex.StatusHelper;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.services.common.ProgressAdapter;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ImportTestObjectJob extends Job {

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        try {
            progressAdapter.adapt(monitor);
            progressAdapter.beginTask("Importing file `" + fileType + "`...", 100);
            final StatusHelper statusHelper = StatusHelper.getDefaultHelper();
            // The helper comes from a static accessor, so it is cleared before this import to drop
            // entries left from earlier use.
            statusHelper.clear();
            try {
                // Verbosity comes from the global Support setting, and the third Importer flag is
                // always false here.
                final boolean isVerbose = Support.getInstance().getImportProcessing();
                final Importer importer = new Importer(resetTestObject, updatePassing, false, isVerbose);
                importer.doImport(testObject, new File(fileName), progressAdapter);

            } finally {
                // done runs in finally, so the task is closed even when doImport throws; that
                // throwable then reaches the outer catch.
                progressAdapter.done();
            }
            if (progressAdapter.getException() != null) {
                // Give the user some interactive feedback that something has
                // gone wrong.
                if (statusHelper.hasThrowables()) {
                    List<Throwable> throwables = statusHelper.getThrowables();
                    // Present a summarized list of no more than twenty errors.
                    MultiStatus multiStatus = new MultiStatus("com.obbebex.tessy.services", IStatus.ERROR, "Error(s) in import file.", null);
                    // With 30 throwables, the list is cut to the first 20 and a 21st entry reading
                    // "... 10 more errors" is appended. With exactly 21, the list is shown
                    // unchanged.
                    if (throwables.size() > 21) {
                        final int size = throwables.size();
                        throwables = throwables.subList(0, 20);
                        throwables.add(new RuntimeException("... " + (size - 20) + " more errors"));
                    }
                    // Each child status carries only the throwable's message; the throwable itself
                    // is not attached as a cause.
                    for (Throwable throwable : throwables) {
                        multiStatus.add(new Status(IStatus.ERROR, "com.obbebex.tessy.services", throwable.getMessage()));
                    }
                    if (! headlessMode) {
                        return multiStatus;
                    }
                }
                
                // Outside headless mode, this is reached only when no throwables were collected;
                // the adapter's exception becomes the cause of one error status.
                if (! headlessMode) {
                    return new Status(IStatus.ERROR, "com.obbebex.tessy.services", IStatus.ERROR, 
                                      "Error while importing file `" + fileType + "`", progressAdapter.getException());
                }
            }
        } catch (Throwable t) {
            // Catches anything from the whole block, including the adapter calls. It returns an
            // error in headless mode too, and skips the STRUCTURE event.
            FileUtilities.trace(t.getMessage());
            return new Status(IStatus.ERROR, "com.obbebex.tessy.services", IStatus.ERROR, 
                    "Error while importing file `" + fileType + "`", t);
        }
        // Fired after a successful import and also after a failed headless import.
        eventService.fireEvent(testObject, CommonEvent.STRUCTURE);

        return Status.OK_STATUS;

    }

    public ImportTestObjectJob(final TestObject testObject, final String fileName, final String fileType,
            final boolean resetTestObject, final boolean updatePassing, IServletProgress progress) {
        super("Importing file " + fileName);
        this.testObject = testObject;
        this.fileName = fileName;
        this.fileType = fileType;
        this.resetTestObject = resetTestObject;
        this.updatePassing = updatePassing;
        this.progressAdapter = (progress == null) ? ProgressAdapter.newInstance() : ProgressAdapter.convert(progress);
        // With a servlet progress given, this job runs in a headless fashion.
        // If that is the case, then issue no errors via the status return
        // facility.
        this.headlessMode = progress != null;
    }

    /**
     * Looked up once when the job object is built, not when run fires the event.
     */
    final EventService eventService = Services.require(EventService.class);
    final String fileType;
    final String fileName;
    final TestObject testObject;
    final boolean resetTestObject;
    final boolean updatePassing;
    final ProgressAdapter progressAdapter;
    final boolean headlessMode;

}
