package com.obbebex.ite.model.common.api.document;

/**
 * A formatted text part of a document.
 */
public interface FormatedDocumentText extends DocumentPart {
}
