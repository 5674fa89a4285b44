package com.obbebex.swing.jedit;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the syntax scheme files of one language, whose type is the file type extension (".c"):
 * "<name><type>" or "<name><type>.<scheme>", e.g. "uce.c.default"; folders when asked to.
 */
public class SchemeFilter implements FileFilter {

    private final String type;

    private final boolean acceptDirectories;

    public SchemeFilter(String type, boolean acceptDirectories) {
        this.type = type;
        this.acceptDirectories = acceptDirectories;
    }

    public boolean accept(File file) {
        // Folders are decided by the flag alone, whatever their name.
        if (file.isDirectory()) {
            return acceptDirectories;
        }
        String name = file.getName();
        // endsWith matches "uce.c", and contains matches "uce.c.default".
        return name.endsWith(type) || name.contains(type + ".");
    }
}
