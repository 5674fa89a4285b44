/*
 * Callbacks that receive the name of an environment that was added, removed or changed.
 */
package com.obbebex.tessy.model.common;

public interface EnvironmentServiceListener {

    void environmentAdded(String environment);

    void environmentRemoved(String environment);

    void environmentChanged(String environment);

}
