/*
 * Maps type ids to project types so that a stored id finds its type and a type finds its id.
 * Registering an id again replaces its type.
 */
package com.obbebex.ite.model.project.impl;

import com.obbebex.ite.model.project.api.ProjectType;
import com.obbebex.ite.model.project.api.ProjectTypeService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Project types by id, as the tools register them.
 */
public class ProjectTypeServiceImpl implements ProjectTypeService {

	private final Map<String, ProjectType> types = new ConcurrentHashMap<String, ProjectType>();

	@Override
	public void registerProjectTypeId(ProjectType type, String typeId) {
		types.put(typeId, type);
	}

	@Override
	public ProjectType getProjectType(String typeId) {
		// ConcurrentHashMap does not accept a null key, so a missing type id is answered with null
		// before the lookup.
		return typeId == null ? null : types.get(typeId);
	}

	@Override
	public String getProjectTypeId(ProjectType type) {
		// The reverse lookup scans every entry with equals; if one type is registered under
		// several ids, map order decides which id comes back.
		for (Map.Entry<String, ProjectType> entry : types.entrySet()) {
			if (entry.getValue().equals(type)) {
				return entry.getKey();
			}
		}
		return null;
	}
}
