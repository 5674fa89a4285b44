/*
 * Document tree command handler whose execute returns null without reading the event or the
 * selection.
 */
package com.obbebex.tessy.views.documenttree.handler;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class AddIncludeHandler extends AbstractDocumentTreeViewHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        return null;
    }
}
