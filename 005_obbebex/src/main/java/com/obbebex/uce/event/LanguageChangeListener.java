/*
 * Callback that receives LanguageChangeEvent through languageChanged.
 */
package com.obbebex.uce.event;

import java.util.EventListener;

public interface LanguageChangeListener extends EventListener {

    public void languageChanged (LanguageChangeEvent event);
}
