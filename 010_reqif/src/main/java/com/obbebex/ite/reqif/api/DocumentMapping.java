/*
 * Declares how one imported document is tied to a target: an existing requirement document, a new
 * document, or an ignore flag. It also offers a title hint, a lookup for a matching document and a
 * completeness check.
 */
package com.obbebex.ite.reqif.api;

import com.obbebex.ite.requirement.api.RequirementDocument;

public interface DocumentMapping {

	String getPossibleTitle();

	RequirementDocument findMatchingDocument();

	RequirementDocument getRequirementDocument();

	void setRequirementDocument(RequirementDocument requirementDocument);

	boolean isCreateNewDocument();

	void setCreateNewDocument(boolean createNewDocument);

	boolean isIgnore();

	void setIgnore(boolean ignore);

	boolean isDocumentMappingComplete();

}
