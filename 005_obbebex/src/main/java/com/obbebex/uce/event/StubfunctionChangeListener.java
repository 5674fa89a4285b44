/*
 * Callback that receives StubfunctionChangeEvent through stubFunctionChanged.
 */
package com.obbebex.uce.event;

import java.util.EventListener;

public interface StubfunctionChangeListener extends EventListener {

    public void stubFunctionChanged (StubfunctionChangeEvent event);
}
