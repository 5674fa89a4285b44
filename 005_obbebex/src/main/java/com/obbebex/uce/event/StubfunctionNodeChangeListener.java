/*
 * Callback that receives StubfunctionNodeChangeEvent through stubFunctionChanged.
 */
package com.obbebex.uce.event;

import java.util.EventListener;

public interface StubfunctionNodeChangeListener extends EventListener {

    public void stubFunctionChanged (StubfunctionNodeChangeEvent event);
}
