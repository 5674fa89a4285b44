/*
 * Callback that receives SectionChangeEvent through sectionChanged.
 */
package com.obbebex.uce.event;

import java.util.EventListener;

public interface SectionChangeListener extends EventListener {

    public void sectionChanged (SectionChangeEvent event);
}
