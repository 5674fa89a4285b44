/*
 * Copies the name of the object selected in the document tree view to the clipboard as plain text;
 * with no selected object it does nothing.
 */
package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.ui.commons.UI;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;

public class CopyNameHandler extends AbstractDocumentTreeViewHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        TessyObject<?> tessyObject = (TessyObject<?>) UI.getSelectedElement("com.obbebex.tessy.views.DocumentTreeView",
                TessyObject.class);
        if (tessyObject != null) {
            String name = tessyObject.getName();
            TextTransfer textTransfer = TextTransfer.getInstance();
            // Each call creates a new Clipboard on the UI display, and the name is set as its
            // single text transfer.
            Clipboard clipboard = new Clipboard(UI.getDisplay());
            clipboard.setContents(new Object[]{name}, new Transfer[] {textTransfer});
        }
        return null;
    }


}
