/*
 * Holds the settings of a work task that is scheduled by segments: a segment count, two variable
 * names, and a current and an initial crank shaft position, each kept in a field with a plain
 * getter and setter. toXML writes all of them as attributes of one empty worktask element whose
 * type attribute is "seg". That element is keyed by the id of the function given to the
 * constructor, so the function must be non-null by the time toXML runs.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.SegmentBasedWorkTask;

import java.io.IOException;

public class SegmentBasedWorkTaskImpl extends WorkTaskImpl implements SegmentBasedWorkTask {
    /**
     * Unset int fields stay 0, so a task that is never configured serialises segment_count="0",
     * crank_shaft_pos="0" and init_crank_shaft_pos="0".
     */
    private int segmentCount;
    /**
     * Both name fields are null until their setters run; toXML passes them through
     * ScenarioElementImpl.getString rather than writing them directly.
     */
    private String engineSpeedVariableName;
    private String actualSegmentVariableName;
    private int crankShaftPosition;
    private int initialCrankShaftPosition;

    /**
     * The function is handed to WorkTaskImpl and read back through getFunction() when the func_id
     * attribute is built.
     */
    public SegmentBasedWorkTaskImpl(final Function function) {
        super(function);
    }

    @Override
    public int getSegmentCount() {
        return this.segmentCount;
    }

    @Override
    public void setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
    }

    @Override
    public String getEngineSpeedVariableName() {
        return this.engineSpeedVariableName;
    }

    @Override
    public void setEngineSpeedVariableName(String engineSpeedVariableName) {
        this.engineSpeedVariableName = engineSpeedVariableName;
    }

    @Override
    public String getActualSegmentVariableName() {
        return this.actualSegmentVariableName;
    }

    @Override
    public void setActualSegmentVariableName(String actualSegmentVariableName) {
        this.actualSegmentVariableName = actualSegmentVariableName;
    }

    @Override
    public int getCrankShaftPosition() {
        return this.crankShaftPosition;
    }

    @Override
    public void setCrankShaftPosition(int crankShaftPosition) {
        this.crankShaftPosition = crankShaftPosition;
    }

    @Override
    public int getInitialCrankShaftPosition(){
        return this.initialCrankShaftPosition;
    }

    @Override
    public void setInitialCrankShaftPosition(int initialCrankShaftPosition) {
        this.initialCrankShaftPosition = initialCrankShaftPosition;
    }

    @Override
    public void toXML(XmlWriter writer) throws IOException {
        // Entries alternate as attribute name, then value, so any new attribute must be added as a
        // pair; the seven pairs here give 14 entries.
        final String[] attr = {
                "func_id", Long.toString(getFunction().getId()),
                XMLNames.ATTR_TYPE, "seg", "segment_count",
                Integer.toString(this.segmentCount), "crank_shaft_pos",
                Integer.toString(this.crankShaftPosition), "init_crank_shaft_pos",
                Integer.toString(this.initialCrankShaftPosition), "engine_speed_name",
                ScenarioElementImpl.getString(this.engineSpeedVariableName), "actual_segment_name",
                ScenarioElementImpl.getString(this.actualSegmentVariableName)
        };
        // endElement immediately follows startElement, so the worktask element carries only
        // attributes and no children.
        writer.startElement("worktask", attr);
        writer.endElement();
    }


}
