/*
 * Immutable value carrying one change notification: which object and which user code section
 * changed, whether it concerns the code existing or being modified, plus a boolean flag. The
 * dispatcher builds one event per change and hands that same instance to every listener.
 */
package com.obbebex.tessy.views.usercode.event;

import com.obbebex.tessy.views.usercode.UsercodeDescriptor;

public class UsercodeEvent {
    public enum State {
        EXISTS,
        IS_MODIFIED
    };
    
    private final Object                 object;
    private final UsercodeDescriptor.Type type;
    private final State                  state;
    private final boolean                flag;
    
    public UsercodeEvent(Object object, UsercodeDescriptor.Type type, State state, boolean flag) {
        this.object = object;
        this.type = type;
        this.state = state;
        this.flag = flag;
    }

    public Object getObject() {
        return this.object;
    }

    public UsercodeDescriptor.Type getType() {
        return this.type;
    }

    public State getState() {
        return this.state;
    }

    public boolean getFlag() {
        return this.flag;
    }
}
