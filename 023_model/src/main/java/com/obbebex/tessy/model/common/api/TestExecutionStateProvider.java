/*
 * Marker interface that declares no members of its own.
 */
package com.obbebex.tessy.model.common.api;

public interface TestExecutionStateProvider {
}
