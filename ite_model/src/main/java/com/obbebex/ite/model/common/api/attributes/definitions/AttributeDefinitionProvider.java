package com.obbebex.ite.model.common.api.attributes.definitions;

/**
 * Source of the attribute definitions of a document.
 */
public interface AttributeDefinitionProvider {
}
