/*
 * Flips the lock state of the selected tree item and refreshes the whole viewer so that the change
 * shows; with nothing selected it does nothing.
 */
package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.tessy.model.common.api.TessyObject;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class ToggleLockHandler extends AbstractDocumentTreeViewHandler {

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        final TessyObject<?> item = getSelectedItem();

        if (item != null) {
            if (item.getLocked()) {
                item.unlock();
            } else {
                item.lock();
            }

            getViewer().refresh();
        }

        return null;
    }
}
