/*
 * Builds ProjectIdentifier values that return the id, name and persistence passed in.
 */
package com.obbebex.ite.model.project.util;

import com.obbebex.ite.model.project.api.ProjectIdentifier;
import com.obbebex.ite.model.project.api.ProjectPersistence;

/**
 * Creates {@link ProjectIdentifier} values.
 */
public final class ProjectIdentifierFactory {

	private ProjectIdentifierFactory() {
	}

	public static ProjectIdentifier createProjectIdentifier(final long id, final String name,
			final ProjectPersistence persistence) {
		// The anonymous class keeps the captured values and does not override equals, so two
		// identifiers with the same id are still not equal.
		return new ProjectIdentifier() {
			public long getId() {
				return id;
			}

			public String getName() {
				return name;
			}

			public ProjectPersistence getPersistence() {
				return persistence;
			}
		};
	}
}
