package com.obbebex.dt.models;

import java.awt.Color;

import com.obbebex.dt.gui.ColorScheme;

/**
 * One cell of a diff table: the text of one side, or a blank cell where that side has no data at
 * all. The background tells normal, blank, missing ("-", the side lacks the value) and differing
 * cells apart.
 */
public class TableEntry {

    private final String text;

    private final boolean blank;

    private boolean diff;

    /** A blank cell: the side of this cell has no data. */
    public TableEntry() {
        this.text = "";
        this.blank = true;
    }

    /** A value of one side; null means the side lacks it and shows "-". */
    public TableEntry(String text) {
        // A side whose real value is the text "-" also counts as missing.
        this.text = text == null ? "-" : text;
        this.blank = false;
    }

    public boolean isBlank() {
        return blank;
    }

    public boolean isMissing() {
        // Blank cells are never missing, even though both kinds show no value of their own.
        return !blank && text.equals("-");
    }

    public boolean isDiff() {
        return diff;
    }

    public void setDiff(boolean diff) {
        this.diff = diff;
    }

    public Color getBgColor() {
        // Blank wins over diff, and a missing cell gets the miss colour only once marked as a
        // difference; unmarked, it stays normal.
        if (blank) {
            return ColorScheme.getColorBlank();
        } else if (diff) {
            return isMissing() ? ColorScheme.getColorMiss() : ColorScheme.getColorDiff();
        }
        return ColorScheme.getColorNormal();
    }

    @Override
    public String toString() {
        return text;
    }
}
