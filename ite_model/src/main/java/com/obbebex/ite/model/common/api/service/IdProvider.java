package com.obbebex.ite.model.common.api.service;

/**
 * A model element that is known by an element id within its project.
 */
public interface IdProvider {

	/**
	 * The element id is unique only together with getProjectId.
	 */
	long getElementId();

	long getProjectId();
}
