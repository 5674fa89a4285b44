package com.obbebex.ite.remoting.webapp.servlet.progress;

/**
 * Progress of a long request: the percentage done, an abort request from the caller, and the
 * error that ended it.
 */
public interface IServletProgress {

    /** Asks the work to stop; it sees this through {@link #isAborted()}. */
    void abort();

    /**
     * True once abort() has been called; the work polls this to stop.
     */
    boolean isAborted();

    /** @return the percentage done, 0..100, or -1 while unknown */
    int getProgress();

    /**
     * @param progress the percentage done, 0..100, or -1 while unknown
     * @throws IllegalArgumentException for any other value
     */
    void setProgress(int progress) throws IllegalArgumentException;

    String getErrorMessage();

    /**
     * The message and the exception are set separately, and either may be set without the other.
     */
    void setErrorMessage(String errorMessage);

    Throwable getException();

    void setException(Throwable exception);
}
