/*
 * Base for elements that live inside a time step, either directly or nested under other child
 * elements. It keeps a parent and a position, and getTimeStep climbs the parent chain to the
 * enclosing TimeStepImpl. accept uses that lookup to decide drop behaviour, and copy uses the
 * target's time step to find where a clone is added to the scenario. isReadOnly asks the time
 * step's test object.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.ScenarioElement;
import com.obbebex.tessy.sce.api.TimeStep;
import com.obbebex.tessy.sce.api.TimeStepChildElement;

public abstract class TimeStepChildElementImpl extends ScenarioElementImpl implements TimeStepChildElement {

    private ScenarioElement parent;
    /**
     * Starts at -1 until setPosition is called.
     */
    private int position;

    public TimeStepChildElementImpl(long id, ScenarioElement parent) {
        super(id);
        this.parent = parent;
        this.position = -1;
    }

    @Override
    public ScenarioElement getParent() {
        return this.parent;
    }

    public void setParent(ScenarioElement parent) {
        this.parent = parent;
    }

    @Override
    public final TimeStep getTimeStep() {
        ScenarioElement el = getParent();
        TimeStep timeStep = null;
        // For example, with a parent child element whose parent is a TimeStepImpl, the loop climbs
        // one level and then stops. A parent that is a TimeStep but not a TimeStepImpl, or any
        // other type, ends the walk with null.
        while((timeStep == null) && (el != null)) {
            if(el instanceof TimeStepImpl) {
                timeStep = (TimeStep) el;
            } else if(el instanceof TimeStepChildElement) {
                el = ((TimeStepChildElement) el).getParent();
            } else {
                el = null;
            }
        }
        return timeStep;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public DropType accept(TessyTreeItem drag) {
        final TimeStep ts = getTimeStep();
        // An element that is not inside a time step accepts no drop.
        if (ts == null) {
            return DropType.NO_DROP;
        } else if (drag == this) {
            return DropType.DROP_IN_PARENT;
        } else if ((drag instanceof TimeStepChildElement) || (drag instanceof Function)) {
            return DropType.INSERT_BEFORE;
        } else {
            return DropType.NO_DROP;
        }
    }

    @Override
    public Object copy(final TessyTreeItem parent, final IServletProgress progress) {
        // Throws NullPointerException if either argument is null.
        if ((parent == null) || (progress == null)) {
            throw new NullPointerException();
        }

        TimeStep timeStep = null;
        TimeStepChildElement targetPosition = null;
        // A time step target takes the copy with no target position, unless its type is EOF. A
        // child target places the copy at that child inside the child's time step. Anything else
        // leaves timeStep null and throws.
        if ((parent instanceof TimeStep) && (((TimeStep) parent).getType() != TimeStep.TimeStepType.EOF)) {
            timeStep = (TimeStep) parent;
        } else if (parent instanceof TimeStepChildElement) {
            timeStep = ((TimeStepChildElement) parent).getTimeStep();
            targetPosition = (TimeStepChildElement) parent;
        }
        if (timeStep == null) {
            throw new NullPointerException("timeStep");
        }

        // copy itself
        final TimeStepChildElement copy = (TimeStepChildElement) clone();

        // hook it in the pool
        timeStep.getScenario().add(copy, timeStep, targetPosition);

        return copy;
    }

    public boolean isReadOnly() {
        // Requires the element to be attached, since getTimeStep returns null when no TimeStepImpl
        // is found.
        return getTimeStep().getTestObject().isReadOnly();
    }

}
