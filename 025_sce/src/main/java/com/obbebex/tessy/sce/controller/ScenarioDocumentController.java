package com.obbebex.tessy.sce.controller;

import com.obbebex.tessy.sce.api.CheckVariable;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.HexSet;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.ScenarioElement;
import com.obbebex.tessy.sce.api.ScenarioProject;
import com.obbebex.tessy.sce.api.SetVariable;
import com.obbebex.tessy.sce.api.TimeStepChildElement;
import com.obbebex.tessy.sce.api.UserCode;
import com.obbebex.tessy.sce.api.Variable;

import java.util.List;

/**
 * The scenario editor's view of the scenario it shows: the project, functions and variables of
 * the scenario's test object and the creation of time step elements, through the
 * {@link ScenarioFactory} of that test object.
 */
public class ScenarioDocumentController {

    private Scenario fScenario;

    public ScenarioDocumentController() {
    }

    /** Sets the scenario that the editor shows; the created elements go into it. */
    public void setScenario(Scenario scenario) {
        fScenario = scenario;
    }

    /**
     * Null until setScenario has been called, so every getter then returns null instead of
     * throwing.
     */
    private ScenarioFactory getFactory() {
        return fScenario == null ? null : ScenarioFactory.getInstance(fScenario.getTestObject());
    }

    public ScenarioProject getProject() {
        ScenarioFactory factory = getFactory();
        return factory == null ? null : factory.getScenarioProject();
    }

    public List<Variable> getGlobalVariables() {
        ScenarioFactory factory = getFactory();
        return factory == null ? null : factory.getGlobalVariables();
    }

    /** The functions that the component calls (stubs). */
    public List<Function> getCalledFunctions() {
        ScenarioFactory factory = getFactory();
        // The stubs come from the factory's function calls list.
        return factory == null ? null : factory.getFunctionCallsList();
    }

    /** The functions of the component that a scenario calls. */
    public List<Function> getFunctionCalls() {
        ScenarioFactory factory = getFactory();
        // The functions a scenario calls come from the factory's component functions list.
        return factory == null ? null : factory.getComponentFunctionsList();
    }

    public HexSet createHexSetElement(ScenarioElement parent, TimeStepChildElement targetPosition) {
        // The create methods pass fScenario without the null check the getters make, so
        // setScenario must come first.
        return ScenarioFactory.createHexSetElement(fScenario, parent, targetPosition);
    }

    public UserCode createUserCodeChildElement(ScenarioElement parent, TimeStepChildElement targetPosition) {
        return ScenarioFactory.createUserCodeChildElement(fScenario, parent, targetPosition);
    }

    public TimeStepChildElement createTimeStepChildElement(Function child, ScenarioElement parent,
            TimeStepChildElement targetPosition) {
        return ScenarioFactory.createTimeStepChildElement(fScenario, child, parent, targetPosition);
    }

    public SetVariable createSetVariableChildElement(Variable child, ScenarioElement parent, TimeStepChildElement targetPosition) {
        return ScenarioFactory.createSetVariableChildElement(fScenario, child, parent, targetPosition);
    }

    public CheckVariable createCheckVariableChildElement(Variable child, ScenarioElement parent,
            TimeStepChildElement targetPosition) {
        return ScenarioFactory.createCheckVariableChildElement(fScenario, child, parent, targetPosition);
    }
}
