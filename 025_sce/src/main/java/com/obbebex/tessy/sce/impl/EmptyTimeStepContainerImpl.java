/*
 * Read-only placeholder node under a scenario that spans a start and an end position. It reports
 * id 0, is always valid, rejects every drop, and returns null from clone and copy. move does
 * nothing and toXML writes nothing. Members it inherits without overriding, such as getName, still
 * throw.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.sce.api.EmptyTimeStepContainer;
import com.obbebex.tessy.sce.api.Scenario;

import java.io.IOException;

public class EmptyTimeStepContainerImpl extends AbstractTessyTreeItem implements EmptyTimeStepContainer {
	/**
	 * Start and end are stored as given; nothing checks that start is at most end.
	 */
	private int start;
	private int end;
    private final Scenario scenario;
	

    public EmptyTimeStepContainerImpl(Scenario scenario, int start, int end) {
        super();
        this.scenario = scenario;
        this.start=start;
        this.end=end;
    }

    @Override
    public int getEndPosition() {
        return end;
    }


    @Override
    public int getStartPosition() {
        return start;
    }

    @Override
    public long getId()
    {
        // Every instance reports id 0, so the id cannot tell two containers apart.
        return 0;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public EmptyTimeStepContainer clone()
    {
        // it is not clonable!
        return null;
    }

    @Override
    public DropType accept(TessyTreeItem drag)
    {
        return DropType.NO_DROP;
    }

    @Override
    public Scenario getScenario() {
        return scenario;
    }

    @Override
    public TessyTreeItem getParent() {
        // The parent is the scenario passed in, which replaces the throwing base version.
        return scenario;
    }

    public Object copy(TessyTreeItem parent, IServletProgress progress) {
        // it is not clonable!
        return null;
    }

    public void move(TessyTreeItem parent, IServletProgress progress) {
        // not allowed
    }

    public boolean isReadOnly() {
        // by definition it is readonly
        return true;
    }

    @Override
    public void toXML(XmlWriter writer, int flags) throws IOException {
        // not exported
    }
    
}
