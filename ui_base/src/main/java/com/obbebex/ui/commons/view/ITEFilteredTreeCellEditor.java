package com.obbebex.ui.commons.view;

import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * A text cell editor of an {@link ITEFilteredTree} with content proposals: while the proposal popup
 * is open, losing the focus to it or pressing Return does not end the editing.
 */
public class ITEFilteredTreeCellEditor extends TextCellEditor {

    protected ContentProposalAdapter contentProposalAdapter;
    protected ITEFilteredTree filteredTree;
    /**
     * While true, focus loss and Return or line feed key releases are ignored, so picking a
     * proposal does not end the editing.
     */
    protected boolean popupOpen;

    public ITEFilteredTreeCellEditor(Composite parent, ITEFilteredTree filteredTree) {
        super(parent);
        this.filteredTree = filteredTree;
    }

    @Override
    protected void focusLost() {
        if (!popupOpen) {
            super.focusLost();
        }
    }

    @Override
    protected boolean dependsOnExternalFocusListener() {
        // Keeps the viewer from adding its own focus listener, which would end the editing on
        // focus loss without the popup check above.
        return false;
    }

    @Override
    protected void keyReleaseOccured(KeyEvent keyEvent) {
        if (popupOpen && (keyEvent.character == SWT.CR || keyEvent.character == SWT.LF)) {
            return;
        }
        super.keyReleaseOccured(keyEvent);
    }
}
