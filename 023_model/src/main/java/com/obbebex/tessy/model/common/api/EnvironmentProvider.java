/*
 * Gives an object an environment to get and set, reports whether that environment is inherited,
 * and receives removal and change notices.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.tessy.model.attributes.AttributeSet;

public interface EnvironmentProvider extends AttributeSet, CompilerOptions {

    public Environment getEnvironment();
    public void setEnvironment(Environment environment);
    public boolean isInherited();

    void environmentRemoved();
    void environmentChanged();
}
