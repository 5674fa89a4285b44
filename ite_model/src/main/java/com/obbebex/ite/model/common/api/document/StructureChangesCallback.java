package com.obbebex.ite.model.common.api.document;

/**
 * Asked what to do with the structure changes found when a document is refreshed.
 */
public interface StructureChangesCallback {

	/**
	 * A change of the document structure (a part added, moved or removed).
	 */
	interface StructureChange {
	}
}
