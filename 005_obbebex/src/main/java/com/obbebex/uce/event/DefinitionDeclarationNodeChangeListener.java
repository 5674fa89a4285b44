/*
 * Callback that receives DefinitionDeclarationNodeChangeEvent through nodeChanged.
 */
package com.obbebex.uce.event;

import java.util.EventListener;

public interface DefinitionDeclarationNodeChangeListener extends EventListener {

    public void nodeChanged (DefinitionDeclarationNodeChangeEvent event);

}
