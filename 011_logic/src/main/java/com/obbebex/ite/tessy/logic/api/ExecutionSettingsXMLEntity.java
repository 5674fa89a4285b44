package com.obbebex.ite.tessy.logic.api;

import java.util.List;

/**
 * This interface defines entity to set execution settings for {@link TestobjectXMLEntity}.
 * This entity is class only for the execution settings for test object. It has no valid object ID because it has no representation in project XML file.
 * This object should be provided by {@link TestobjectXMLEntity#initializeExecutionSettings()} from valid {@link TestobjectXMLEntity} {@link ITEObjectXMLEntity.State#CURRENT} than this object may be used to execute current test object.
 */
public interface ExecutionSettingsXMLEntity {

    /**
     * Coverage instrumentation used for a run; each value after NONE pairs a coverage kind with
     * the scope of functions that get instrumented.
     */
    public enum Instrumentation {
        NONE, C1_TESTOBJECT, C1_CALLED_FUNCTIONS, C2_TESTOBJECT, C2_CALLED_FUNCTIONS, C1_C2_TESTOBJECT, C1_C2_CALLED_FUNCTIONS
    }

    void setGenerateDriver(boolean generateDriver);

    boolean getGenerateDriver();

    void setCompileLink(boolean compileLink);

    boolean getCompileLink();

    void setRun(boolean run);

    boolean getRun();

    void setSeparately(boolean separately);

    boolean getSeparately();

    void setDefineBreakpoint(boolean defineBreakpoint);

    boolean getDefineBreakpoint();

    /**
     * Selects which of the Instrumentation values this execution uses.
     */
    void setInstrumentation(Instrumentation instrumentation);

    Instrumentation getInstrumentation();

    /**
     * Tells the GUI whether the compile checkbox should be offered for these settings.
     */
    boolean showCompileCheckbox();

    /**
     * Limits the run to the given test steps of the test object.
     */
    void setTeststepList(List<TeststepXMLEntity> teststeps);

    List<TeststepXMLEntity> getTeststepList();

}
