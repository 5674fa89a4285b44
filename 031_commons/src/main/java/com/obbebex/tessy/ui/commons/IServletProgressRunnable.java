package com.obbebex.tessy.ui.commons;

import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;

import org.eclipse.core.runtime.IStatus;

/**
 * Just a runnable with the ability to return {@link IStatus}
 * 
 */
public interface IServletProgressRunnable {
    /**
     * Executes the runnable.
     * 
     * @param servletProgress the progress monitor
     * 
     * @return the resulting status
     */
    IStatus run(IServletProgress servletProgress);
}
