/*
 * Read-only view of a test item's name, numeric id, description and specification.
 */
package com.obbebex.tessy;

public interface ExportTestcase {
	public abstract String getName();

	public abstract long getId();

	public abstract String getDescription();

	public abstract String getSpecification();
}
