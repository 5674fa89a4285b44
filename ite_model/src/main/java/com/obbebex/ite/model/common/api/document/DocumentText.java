package com.obbebex.ite.model.common.api.document;

/**
 * A plain text part of a document.
 */
public interface DocumentText extends DocumentPart {
}
