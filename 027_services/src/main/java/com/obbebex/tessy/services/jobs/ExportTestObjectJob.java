/*
 * Runs the export of a test object to a file as an Eclipse background job, reporting through a
 * ProgressAdapter that wraps either the caller's servlet progress or a new instance. The
 * constructor fixes all inputs and turns on headless mode when a servlet progress is given. run
 * binds the job monitor to the adapter, constructs the Exporter, and then checks the adapter for a
 * recorded exception instead of catching one itself. A recorded failure is always traced, but it
 * is returned as an error status only outside headless mode.
 */
package com.obbebex.tessy.services.jobs;

import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.impex.Exporter;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.services.common.ProgressAdapter;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ExportTestObjectJob extends Job {

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        // The adapter is bound to this run's monitor before beginTask, which declares a total of
        // 100 work units for the export.
        progressAdapter.adapt(monitor);
        progressAdapter.beginTask("Exporting " + fileType + " file ...", 100);
        try {
            new Exporter(testObject, templateFile, fileName, exportActualValues, progressAdapter);
        } finally {
            // done sits in finally so the task is closed even if the Exporter throws; such a
            // throwable is not caught here and propagates out of run.
            progressAdapter.done();
        }
        if (progressAdapter.getException() != null) {
            final Throwable t = progressAdapter.getException();
            final String message = String.format("Error exporting `%s`; %s", fileName, FileUtilities.getMessage(t));
            FileUtilities.trace(message + "\n");
            // In headless mode the error is only traced, and the job still ends with OK status.
            if (! headlessMode) {
                return new Status(IStatus.ERROR, "com.obbebex.tessy.impex", IStatus.ERROR, message, t);
            }
        } 
        return Status.OK_STATUS;
    }

    public ExportTestObjectJob(final TestObject testObject, final File templateFile, final String fileName, final String fileType,
            final boolean export_actual_values, final IServletProgress progress) {
        super("Exporting file " + fileName);
        this.testObject = testObject;
        this.templateFile = templateFile;
        this.fileName = fileName;
        this.fileType = fileType;
        this.exportActualValues = export_actual_values;
        this.progressAdapter = (progress == null) ? ProgressAdapter.newInstance() : ProgressAdapter.convert(progress);
        // Headless exactly when a servlet progress was passed in; this alone decides whether run
        // reports failures as an error status.
        this.headlessMode = progress != null;
    }

    final String fileType;
    final String fileName;
    final File templateFile;
    final TestObject testObject;
    final boolean exportActualValues;
    final ProgressAdapter progressAdapter;
    final boolean headlessMode;

}
