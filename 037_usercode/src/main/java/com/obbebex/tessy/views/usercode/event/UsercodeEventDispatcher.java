/*
 * Process-wide broadcaster for user code changes. Components register listeners on getInstance(),
 * and each reported change becomes a new event delivered synchronously, on the calling thread, to
 * every registered listener.
 */
package com.obbebex.tessy.views.usercode.event;

import com.obbebex.tessy.views.usercode.UsercodeDescriptor;

import java.util.HashSet;
import java.util.Set;

public class UsercodeEventDispatcher {
    
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final UsercodeEventDispatcher instance = new UsercodeEventDispatcher();
    
    /**
     * A HashSet: a listener added twice is notified once, and delivery order is unspecified.
     */
    private final Set<UsercodeChangedListener> listeners = new HashSet<UsercodeChangedListener>();
    
    private UsercodeEventDispatcher() {
    }
    
    public void usercodeChanged(Object object, UsercodeDescriptor.Type type, UsercodeEvent.State state, boolean flag) {
        UsercodeEvent e = new UsercodeEvent(object, type, state, flag);
        // Iterates the live set, so a listener that adds or removes listeners while being notified
        // triggers a ConcurrentModificationException. An exception thrown by one listener also
        // stops delivery to the rest.
        for (UsercodeChangedListener listener: this.listeners) {
            listener.usercodeChanged(e);
        }
    }
    
    public void addUsercodeChangedListener(UsercodeChangedListener listener) {
        if (listener == null) {
            // Rejecting null here means dispatch never meets a null entry.
            throw new NullPointerException("listener");
        }
        
        this.listeners.add(listener);
    }
    
    public void removeUsercodeChangedListener(UsercodeChangedListener listener) {
        if (listener == null) {
            // silently ignore
            return;
        }
        
        // Removing a listener that was never added has no effect.
        this.listeners.remove(listener);
    }

    public static UsercodeEventDispatcher getInstance() {
        return instance;
    }
}
