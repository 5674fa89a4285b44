package com.obbebex.ite.model.project.api;

/**
 * Names of well-known project attributes.
 */
public final class ProjectAttributes {

	/** Path of the logo image shown in reports. */
	public static final String REPORT_LOGO_IMAGE = "report.logo.image";

	/**
	 * Holds constants only, so it is never instantiated.
	 */
	private ProjectAttributes() {
	}
}
