/*
 * Holds the state of one long request in volatile fields, so the working thread can write the
 * percentage, message and exception while a watching thread reads them or raises the abort flag;
 * no method here ever clears that flag.
 */
package com.obbebex.ite.remoting.webapp.servlet.progress;

/**
 * Progress that keeps what it is told; safe to share between the working thread and the one
 * watching it.
 */
public class DefaultServletProgress implements IServletProgress {

    private volatile boolean aborted;
    /**
     * Starts at 0, not at the -1 that means unknown.
     */
    private volatile int progress;
    private volatile String errorMessage;
    private volatile Throwable exception;

    @Override
    public void abort() {
        aborted = true;
    }

    @Override
    public boolean isAborted() {
        return aborted;
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public void setProgress(final int progress) throws IllegalArgumentException {
        // Accepts -1 through 100 only; a value such as 101 or -2 throws and leaves the previous
        // progress in place.
        if (progress < -1 || progress > 100) {
            throw new IllegalArgumentException("Progress out of range: " + progress);
        }
        this.progress = progress;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public Throwable getException() {
        return exception;
    }

    @Override
    public void setException(final Throwable exception) {
        this.exception = exception;
    }
}
