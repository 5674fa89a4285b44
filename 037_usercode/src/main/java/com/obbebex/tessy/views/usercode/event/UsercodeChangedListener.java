/*
 * Callback that the dispatcher invokes once per user code change.
 */
package com.obbebex.tessy.views.usercode.event;

public interface UsercodeChangedListener {
    public void usercodeChanged(UsercodeEvent e);
}
