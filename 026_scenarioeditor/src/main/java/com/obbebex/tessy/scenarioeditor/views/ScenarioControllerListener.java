/*
 * Declares a listener with two void, argument-free callbacks: one for a scenario change and one
 * for a save request.
 */
package com.obbebex.tessy.scenarioeditor.views;

public interface ScenarioControllerListener {
    public void scenarioChanged();
    public void saveRequested();  
}
