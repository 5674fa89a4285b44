package com.obbebex.ite.ui.views.api;

import org.eclipse.swt.graphics.Image;

/**
 * The state of one cell of the link matrix: its image, and whether the two objects may be linked
 * and their link is suspicious.
 */
public interface MatrixCellState {

    Image getImage();

    /**
     * Only cells whose state is linkable react to a double click in the link matrix.
     */
    boolean isLinkable();

    boolean isSuspicious();
}
