/*
 * Singleton project type: one instance is built when the class loads, its name is returned by
 * getTypeName and toString, and isSupported is always true.
 */
package com.obbebex.tessy.model.proxy.impl;

import com.obbebex.ite.model.project.api.ProjectType;

public class TessyProjectType implements ProjectType {

	public static final String TYPE_ID = "com.obbebex.ite.projecttype.tessy";
	private static final String TYPE_NAME = "Tessy Project";

	private static final TessyProjectType instance = new TessyProjectType();

	public static TessyProjectType getInstance() {
		return instance;
	}

	private TessyProjectType() {
	}

	public String getTypeName() {
		return TYPE_NAME;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Any object of exactly this class is equal; since the private constructor runs only for
		// the instance field, that object is the singleton.
		return this.getClass().equals(obj.getClass());
	}

	@Override
	public int hashCode() {
		return this.getClass().hashCode();
	}

	public boolean isSupported() {
		return true;
	}

	@Override
	public String toString() {
		return getTypeName();
	}

}
