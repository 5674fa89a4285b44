/*
 * Project tree node for a stub function that carries the Function and the scenarios whose results
 * decide its icon in the label provider.
 */
package com.obbebex.tessy.scenarioeditor.tree;

import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.Scenario;

import java.util.ArrayList;
import java.util.List;

public class StubFunctionProjectTreeNode extends ProjectTreeNode {

    private List<Scenario> scenarioList;
    private Function function;

    public StubFunctionProjectTreeNode(ProjectTreeNode parent) {
        super(parent);

    }

    public void setScenarioList(List<Scenario> list) {
        scenarioList = list;

    }

    /**
     * Never returns null; when no list was set, a new empty list is returned, so adding to it
     * changes nothing stored here.
     */
    public List<Scenario> getScenarioList() {
        if (scenarioList == null)
            return new ArrayList<Scenario>(0);
        else
            return scenarioList;
    }

    public void setFunction(Function function) {
        this.function = function;

    }

    public Function getFunction() {
        return function;
    }

}
