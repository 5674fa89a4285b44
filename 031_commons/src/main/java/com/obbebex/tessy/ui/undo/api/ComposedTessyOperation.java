package com.obbebex.tessy.ui.undo.api;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * One undo step made of several operations: executed in order, undone in reverse order. A
 * subclass can show the result in {@link #afterExecute()}, which runs after both.
 */
public class ComposedTessyOperation<T extends TessyOperation> implements TessyOperation {

    private final String name;
    private final List<T> operations = new ArrayList<T>();

    public ComposedTessyOperation(String name) {
        this.name = name;
    }

    public void addOperation(T operation) {
        operations.add(operation);
    }

    public T getOperation(int index) {
        return operations.get(index);
    }

    public int getOperationCount() {
        return operations.size();
    }

    public boolean isEmpty() {
        return operations.isEmpty();
    }

    @Override
    public String getLabel() {
        return name;
    }

    @Override
    public IStatus execute() {
        // Every operation runs even when an earlier one fails; all their statuses are collected.
        MultiStatus status = new MultiStatus("com.obbebex.tessy.ui.commons", 0, name, null);
        for (T operation : operations) {
            status.add(operation.execute());
        }
        afterExecute();
        // All OK gives OK_STATUS; otherwise the MultiStatus carries the worst severity of its
        // children.
        return status.isOK() ? Status.OK_STATUS : status;
    }

    @Override
    public IStatus undo() {
        MultiStatus status = new MultiStatus("com.obbebex.tessy.ui.commons", 0, name, null);
        // Reverse order, so each undo sees the state its own execute left.
        for (int i = operations.size() - 1; i >= 0; i--) {
            status.add(operations.get(i).undo());
        }
        // afterExecute also runs after undo, so the result is shown either way.
        afterExecute();
        return status.isOK() ? Status.OK_STATUS : status;
    }

    /** Runs after the operations were executed or undone. */
    protected void afterExecute() {
    }
}
