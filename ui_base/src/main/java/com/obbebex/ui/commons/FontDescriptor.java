package com.obbebex.ui.commons;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Font;

/**
 * The shared fonts of the dialogs; they belong to the JFace font registry and must not be disposed.
 */
public enum FontDescriptor {
    DEFAULT, BOLD;

    public Font getFont() {
        // BOLD is the bold form of the default font; the registry keeps both.
        return this == BOLD ? JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT)
                : JFaceResources.getDefaultFont();
    }
}
