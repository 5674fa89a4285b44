/*
 * Base class for the document tree view's command handlers. It fixes the generic view command
 * handler to that view, its tree viewer and model objects as the selection type. The second
 * constructor argument is the same view id the other handlers use to read the tree selection.
 */
package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.ui.commons.AbstractViewCommandHandler;
import com.obbebex.tessy.views.documenttree.DocumentTreeView;
import com.obbebex.tessy.views.documenttree.viewer.DocumentTreeViewer;

public abstract class AbstractDocumentTreeViewHandler extends AbstractViewCommandHandler<DocumentTreeView, DocumentTreeViewer, TessyObject<?>> {

    public AbstractDocumentTreeViewHandler() {
        super("com.obbebex.tessy.views.documenttree", "com.obbebex.tessy.views.DocumentTreeView");
    }



}
