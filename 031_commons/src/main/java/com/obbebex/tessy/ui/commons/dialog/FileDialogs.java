/*
 * Builds SWT file and directory dialogs, parented on UI.getShell(), that open in a starting folder
 * chosen from a ranked list of candidates. Each public factory only picks the style (open, open
 * with multiple selection, or save) and the preferred path and fallback, then hands off to one of
 * two private builders. Both builders call getFilterPath, which tries the given path, the
 * fallback, the project root placeholder and the JVM working directory, in that order. Each
 * candidate has placeholders expanded through the current project and is walked up to its nearest
 * existing directory.
 */
package com.obbebex.tessy.ui.commons.dialog;

import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.project.api.TessyProject;
import com.obbebex.ui.commons.UI;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;

/**
 * This class provides factory methods for opening and saving file dialogs.
 */
public final class FileDialogs {
    
    /**
     * Placeholder that the current project expands in getDirectory; it is the default preferred
     * path and the third candidate in getFilterPath.
     */
    public static final String PROJECTROOT = "$(PROJECTROOT)";
    public static final String SOURCEROOT = "$(SOURCEROOT)";
    /**
     * Read once when the class is loaded; it is the last candidate in getFilterPath, and a null
     * value there is simply skipped.
     */
    public static final String USERDIR = System.getProperty("user.dir");

    public static FileDialog newOpenFileDialog() {
        return newFileDialog(SWT.OPEN, PROJECTROOT, PROJECTROOT);
    }
    
    public static FileDialog newOpenFileDialog(String filterPath) {
        return newFileDialog(SWT.OPEN, filterPath, PROJECTROOT);
    }
    
    public static FileDialog newOpenFileDialog(String filterPath, String fallback) {
        return newFileDialog(SWT.OPEN, filterPath, fallback);
    }
    
    public static FileDialog newOpenMultiFileDialog() {
        return newFileDialog(SWT.OPEN | SWT.MULTI, PROJECTROOT, PROJECTROOT);
    }
    
    public static FileDialog newOpenMultiFileDialog(String filterPath) {
        return newFileDialog(SWT.OPEN | SWT.MULTI, filterPath, PROJECTROOT);
    }
    
    public static FileDialog newOpenMultiFileDialog(String filterPath, String fallback) {
        return newFileDialog(SWT.OPEN | SWT.MULTI, filterPath, fallback);
    }
    
    public static FileDialog newSaveFileDialog() {
        return newFileDialog(SWT.SAVE, PROJECTROOT, PROJECTROOT);
    }
    
    public static FileDialog newSaveFileDialog(String filterPath) {
        return newFileDialog(SWT.SAVE, filterPath, PROJECTROOT);
    }
    
    public static FileDialog newSaveFileDialog(String filterPath, String fallback) {
        return newFileDialog(SWT.SAVE, filterPath, fallback);
    }
    
    public static DirectoryDialog newOpenDirectoryDialog() {
        return newDirectoryDialog(SWT.OPEN, PROJECTROOT, PROJECTROOT);
    }
    
    public static DirectoryDialog newOpenDirectoryDialog(String filterPath) {
        return newDirectoryDialog(SWT.OPEN, filterPath, PROJECTROOT);
    }
    
    public static DirectoryDialog newOpenDirectoryDialog(String filterPath, String fallback) {
        return newDirectoryDialog(SWT.OPEN, filterPath, fallback);
    }
    
    private static FileDialog newFileDialog(int style, String filterPath, String fallback) {
        final FileDialog fileDialog = new FileDialog(UI.getShell(), style);
        fileDialog.setFilterPath(getFilterPath(filterPath, fallback));
        return fileDialog;
    }
    
    private static DirectoryDialog newDirectoryDialog(int style, String filterPath, String fallback) {
        final DirectoryDialog fileDialog = new DirectoryDialog(UI.getShell(), style);
        fileDialog.setFilterPath(getFilterPath(filterPath, fallback));
        return fileDialog;
    }
    
    private static String getFilterPath(String filterPath, String fallback) {
        // The first candidate that resolves to a directory wins. For example, with filterPath
        // "C:/work/missing/a.c" where only C:/work exists, the result is C:/work and the fallback
        // is never looked at.
        for (String path : new String[] { filterPath, fallback, PROJECTROOT, USERDIR }) {
            File directory = getDirectory(path);
            if (directory != null) {
                return directory.getAbsolutePath();
            }
        }
        
        // set no filter dir
        return null;
    }
    
    /**
     * Null or empty paths give null. Placeholders are expanded only while a project is current;
     * otherwise the text is used as a plain, possibly relative, path.
     */
    private static File getDirectory(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        
        Project project = TessyProject.getCurrent();
        if (project != null) {
            path = project.expand(path);
        }
        
        // Climbs from the path to its ancestors, so a file or a not-yet-created folder yields its
        // closest existing directory. The loop ends when getParentFile returns null at the root or
        // above a single-segment relative path.
        for (File file = new File(path); file != null; file = file.getParentFile()) {
            if (file.isDirectory()) {
                return file;
            }
        }
        
        return null;
    }
}
