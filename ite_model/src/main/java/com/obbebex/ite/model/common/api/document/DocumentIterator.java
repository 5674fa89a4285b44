package com.obbebex.ite.model.common.api.document;

import java.util.Iterator;

/**
 * Walks the parts of a document in document order.
 */
public interface DocumentIterator extends Iterator<DocumentPart> {
}
