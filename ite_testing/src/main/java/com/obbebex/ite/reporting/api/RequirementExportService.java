package com.obbebex.ite.reporting.api;

import com.obbebex.ite.requirement.api.RequirementDocument;
import java.io.File;
import java.io.IOException;

/**
 * Writes a requirement document to a file that the import service reads back.
 */
public interface RequirementExportService
{
    /**
     * The implementation reports XML parser and transformer failures as an IOException whose cause
     * is the original exception.
     */
    void exportRequirementDocument(RequirementDocument document, File file) throws IOException;
}
