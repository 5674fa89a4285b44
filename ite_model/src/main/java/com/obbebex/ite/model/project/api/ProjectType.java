package com.obbebex.ite.model.project.api;

/**
 * A kind of project, contributed by the tool that works with it.
 */
public interface ProjectType {

	/**
	 * The name of the type; the id it is stored under is kept by ProjectTypeService.
	 */
	String getTypeName();

	/**
	 * LocalProject reports its type as supported only when this is true.
	 */
	boolean isSupported();
}
