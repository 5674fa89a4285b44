/*
 * Handles a drop onto an existing child element of a time step. A single dragged child from the
 * same time step is moved relative to the target, and a child from another time step is cloned and
 * added there. A dragged Function makes ScenarioFactory create a new child at the target, and
 * other drops do nothing.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.TimeStepChildElement;
import com.obbebex.tessy.sce.controller.ScenarioFactory;

import java.util.List;

public class TimeStepChildElementDropHelper {

        static void dropToChild(List<TessyTreeItem> drag, TimeStepImpl timeStep, TimeStepChildElementImpl target) {

            // Multi-item drags and a missing time step are ignored; drag itself must be non-null.
            if ((timeStep != null) && (drag.size() == 1)) {
                final TessyTreeItem td = drag.get(0);
                if (td instanceof TimeStepChildElement) {
                    // The time steps are compared by identity, so reordering happens only within
                    // the very same time step object.
                    if (((TimeStepChildElement) td).getTimeStep() == timeStep) {
                        timeStep.moveChild((TimeStepChildElementImpl) drag.get(0), target);
                    } else {
                        // the child is originated from another time step
                        final TimeStepChildElementImpl imp = (TimeStepChildElementImpl) ((TimeStepChildElementImpl) drag.get(0)).clone();
                        timeStep.addChild(imp, target);
                    }
                } else if (td instanceof Function) {
                    ScenarioFactory.createTimeStepChildElement(timeStep.getScenario(), (Function) td, timeStep, target);

                }
            }

        }

}
