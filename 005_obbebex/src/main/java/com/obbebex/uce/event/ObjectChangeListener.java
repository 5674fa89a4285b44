/*
 * Callback that receives ObjectChangeEvent through objectChanged.
 */
package com.obbebex.uce.event;

import java.util.EventListener;

public interface ObjectChangeListener extends EventListener {

    public void objectChanged (ObjectChangeEvent event);
}
