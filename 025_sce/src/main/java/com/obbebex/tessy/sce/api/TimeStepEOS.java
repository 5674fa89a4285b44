package com.obbebex.tessy.sce.api;

/**
 * dummy timesteop at end of scenario
 *
 */
public interface TimeStepEOS extends TimeStep {

}
