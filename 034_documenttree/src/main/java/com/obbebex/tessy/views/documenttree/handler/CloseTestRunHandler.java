/*
 * Document tree command handler whose execute reads the selected item but takes no action with it
 * and returns null.
 */
package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.tessy.model.common.api.TessyObject;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class CloseTestRunHandler extends AbstractDocumentTreeViewHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        TessyObject<?> selectedItem = getSelectedItem();

        return null;
    }
}
