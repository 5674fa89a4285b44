/*
 * Abstract base for work tasks that keeps the function given at construction and returns it from
 * getFunction.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.WorkTask;

/**
 * Implementierung von {@link WorkTask}
 * 
 * 
 */
public abstract class WorkTaskImpl implements WorkTask {
    private Function function;

    public WorkTaskImpl(Function function) {
        this.function = function;
    }

    @Override
    public Function getFunction() {
        return function;
    }

}
