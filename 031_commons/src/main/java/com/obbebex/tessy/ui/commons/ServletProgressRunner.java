/*
 * Runs an IServletProgressRunnable on its own thread while the calling thread polls a shared
 * DefaultServletProgress about every 100 ms, mirroring it into an Eclipse progress monitor and
 * passing a cancel request back as abort. The returned status is built from the progress object's
 * abort flag, error message and exception.
 */
package com.obbebex.tessy.ui.commons;

import com.obbebex.ite.remoting.webapp.servlet.progress.DefaultServletProgress;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A helper class. Usage:
 * 
 *  IProgressMonitor pm = ... //the progress monitor
 *  
 *  IServletProgressRunnable r = new IServletProgressRunnable {
 *      public IStatus run(IServletProgress progress) {
 *          ...
 *      }
 *  } 
 *  ServletProgressRunner runner = new ServletProgressRunner(pm, r);
 *  runner.run(); //the progress monitor will update its state
 * 
 * @see IServletProgressRunnable
 * @see IServletProgress
 * 
 */
public class ServletProgressRunner {
    final IProgressMonitor fProgressMonitor;
    final IServletProgressRunnable fRunnable;
    
    public ServletProgressRunner(IProgressMonitor pm, IServletProgressRunnable r ){
        fProgressMonitor = pm;
        fRunnable = r;
    }

    public IStatus run() {
        
        final DefaultServletProgress progress = new DefaultServletProgress();
        
        Runnable runner = new Runnable() {
            public void run() {
                fRunnable.run(progress);
            }
        };
        
        try {
            Thread runnerThread = new Thread(runner);
            boolean taskStarted = false;
            int workedSoFar = 0;
            runnerThread.start();
            while (runnerThread.isAlive()) {
                // -2: progress not supported
                if (-2 != progress.getProgress()) {
                    if (fProgressMonitor.isCanceled()) {
                        // After aborting, the loop ends without waiting for the worker thread to
                        // finish.
                        progress.abort();
                        break;
                    }                    
                    // Read again because the worker thread may have changed it; -1 means
                    // indeterminate, other values count toward a total of 100.
                    int pm = progress.getProgress(); //will be updated in another thread
                    if (!taskStarted) {
                        if (-1 == pm) {
                            //indeterminate
                            fProgressMonitor.beginTask("Execute test", IProgressMonitor.UNKNOWN);
                        }
                        else {
                            fProgressMonitor.beginTask("Execute test", 100);
                        }
                        taskStarted = true;
                    }
                    if (-1 != pm) {
                        // Reports one unit per step until the shown amount catches up; with
                        // workedSoFar 30 and pm 45, worked(1) is called 15 times. A value lower
                        // than before reports nothing.
                        for (; workedSoFar < pm; ++workedSoFar) {
                            fProgressMonitor.worked(1);
                        }
                    }
                }
    
                // Waits at most 100 ms, which sets how often progress and cancellation are
                // checked.
                runnerThread.join(100);
            }
        
            if (progress.isAborted()) { return Status.CANCEL_STATUS; }
            // check for error
            String error = progress.getErrorMessage();
            Throwable t = progress.getException();
            if (error != null || t != null) {
                // The progress error message wins; a bare exception gets a generic message and is
                // attached as the cause.
                String msg = (null != error) ? error : "Error while executing runnable";
                return new Status(IStatus.ERROR, "Tessy", IStatus.ERROR, msg, t);
            }
        }
        catch (Throwable t) {
            return new Status(IStatus.ERROR, "Tessy", IStatus.ERROR, "Error while executing runnable", t);
        }
        finally {
            // done is called on every exit path, including an abort and any exception.
            fProgressMonitor.done();
        }
        return Status.OK_STATUS;        
    }
}
