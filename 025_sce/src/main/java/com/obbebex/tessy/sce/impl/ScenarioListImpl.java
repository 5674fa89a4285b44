/*
 * Stores ScenarioImpl elements in a growable ArrayList that also serves as the ScenarioList type.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.ScenarioList;

import java.util.ArrayList;

public class ScenarioListImpl extends ArrayList<ScenarioImpl> implements ScenarioList {

	/**
	 * ArrayList is Serializable, so this fixes the serialized class identifier across builds.
	 */
	private static final long serialVersionUID = 2819595624380131051L;

	@Override
	public Scenario findName(String name) {
		return null;
	}

}
