package com.obbebex.ite.model.common.api.document;

/**
 * A chapter of a document, holding further parts.
 */
public interface DocumentChapter extends DocumentPart {
}
