package com.obbebex.ite.tessy.logic.api;

/**
 * This interface defines XML entity for the <code>SourceFile</code> XML tag.
 */

public interface SourceFileXMLEntity {

    /**
     * Returns the filename of the source file.
     */
    String getFilename();
}
