/*
 * Narrows a chapter with plain and versioned attributes to one whose getDocument returns the
 * owning RequirementDocument.
 */
package com.obbebex.ite.requirement.api;

import com.obbebex.ite.model.common.api.attributes.AttributeProvider;
import com.obbebex.ite.model.common.api.document.DocumentChapter;
import com.obbebex.ite.model.common.api.versionedattributes.VersionedAttributeProvider;

/**
 * A chapter of a requirement document.
 */
public interface RequirementChapter extends DocumentChapter, AttributeProvider, VersionedAttributeProvider
{
    RequirementDocument getDocument();
}
