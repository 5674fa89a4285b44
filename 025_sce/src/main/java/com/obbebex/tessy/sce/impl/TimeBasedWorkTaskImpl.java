/*
 * Holds the settings of a work task that is scheduled by time: a start time, a cycle time, a time
 * unit and a mode. toXML writes them as attributes of one empty worktask element whose type
 * attribute is "time", keyed by the function's id.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.TimeBasedWorkTask;

import java.io.IOException;

public class TimeBasedWorkTaskImpl extends WorkTaskImpl implements TimeBasedWorkTask {
    /**
     * These defaults are written as they stand if never changed, e.g. cycle="10", start="0" and
     * mode="-1"; the time unit stays null until set.
     */
    protected int cycleTime = 10;
    protected int startTime = 0;
    protected String timeUnit;
    protected int mode = -1;

    public TimeBasedWorkTaskImpl(final Function function) {
        super(function);
    }

    @Override
    public int getStartTime() {
        return this.startTime;
    }

    @Override
    public int getCycleTime() {
        return this.cycleTime;
    }

    @Override
    public String getTimeUnit() {
        return this.timeUnit;
    }

    @Override
    public void setCycleTime(int cycleTime) {
        this.cycleTime = cycleTime;
    }

    @Override
    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    @Override
    public void setTimeUnit(String timeUnit) {
        this.timeUnit = timeUnit;
    }

    @Override
    public int getMode() {
        return this.mode;
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void toXML(XmlWriter writer) throws IOException {
        // Entries alternate as name, then value; the six pairs here give 12 entries, and their
        // order sets the attribute order in the output.
        final String[] attr = {
                "func_id", Long.toString(getFunction().getId()),
                XMLNames.ATTR_TYPE, "time", XMLNames.ATTR_TIMEUNIT,
                ScenarioElementImpl.getString(this.timeUnit), "start", Integer.toString(this.startTime),
                "cycle", Integer.toString(this.cycleTime), "mode", Integer.toString(this.mode)
        };
        writer.startElement("worktask", attr);
        writer.endElement();
    }
}
