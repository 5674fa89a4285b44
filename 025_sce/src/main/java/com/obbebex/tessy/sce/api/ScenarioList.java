package com.obbebex.tessy.sce.api;

/*
 * Represents the list of Scenarios
 */
public interface ScenarioList {

	Scenario findName(String name);

}
