/*
 * Holds one proposal text and its image. The text serves as both content and label, and there is
 * no description.
 */
package com.obbebex.ui.commons.helper;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.swt.graphics.Image;

/**
 * A value proposal of a filtered tree cell editor, shown with its image.
 */
public class ITEFiltererdTreeProposal implements IContentProposal {

    private final String content;
    private final Image image;

    public ITEFiltererdTreeProposal(String content, Image image) {
        this.content = content;
        this.image = image;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public int getCursorPosition() {
        // The caret goes right after the inserted text, for example at 4 for "true".
        return content.length();
    }

    @Override
    public String getLabel() {
        return content;
    }

    @Override
    public String getDescription() {
        return null;
    }

    public Image getImage() {
        return image;
    }
}
