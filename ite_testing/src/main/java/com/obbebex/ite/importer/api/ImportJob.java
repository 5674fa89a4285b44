package com.obbebex.ite.importer.api;

import java.io.File;

/**
 * Imports the files added to it: first read (startFileImport), then stored (startCommitImport).
 */
public interface ImportJob
{
    void addFile(File file);
    void defineFileBaseline(File file, String baseline);
    void startFileImport();
    /**
     * Stores what startFileImport read, so it is called after that step.
     */
    void startCommitImport(boolean dryRun);
    int getImportProgressInPercent();
}
