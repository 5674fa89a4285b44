package com.obbebex.ite.model.common.api.versioning;

/**
 * What is recorded about one version: its number.
 */
public interface VersionMetaData {

	/**
	 * The number this version was recorded under.
	 */
	VersionNumber getVersionNumber();
}
