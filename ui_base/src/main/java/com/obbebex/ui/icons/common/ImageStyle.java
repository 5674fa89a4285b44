package com.obbebex.ui.icons.common;

/**
 * How an icon is drawn: as it is, or faded for elements that are cut to the clipboard.
 */
public enum ImageStyle {
    /**
     * NONE leaves the icon unchanged; only CUT fades it.
     */
    NONE, CUT
}
