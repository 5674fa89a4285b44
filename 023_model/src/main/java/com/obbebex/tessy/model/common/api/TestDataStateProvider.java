/*
 * Marker interface with no members; TestItem extends it to tag test items.
 */
package com.obbebex.tessy.model.common.api;

public interface TestDataStateProvider {
}
