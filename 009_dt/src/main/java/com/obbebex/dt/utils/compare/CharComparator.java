/*
 * Presents a string to org.eclipse.compare's RangeDifferencer as one range per character, so
 * differences come out as character offsets.
 */
package com.obbebex.dt.utils.compare;

import org.eclipse.compare.rangedifferencer.IRangeComparator;

/**
 * A text as ranges of single characters, for a character by character diff.
 */
public class CharComparator implements IRangeComparator {

    private final String text;

    public CharComparator(String text) {
        this.text = text;
    }

    public int getRangeCount() {
        return text.length();
    }

    public boolean rangesEqual(int thisIndex, IRangeComparator other, int otherIndex) {
        // An exact char match in which case counts; the other side must also be a CharComparator.
        return text.charAt(thisIndex) == ((CharComparator) other).text.charAt(otherIndex);
    }

    public boolean skipRangeComparison(int length, int maxLength, IRangeComparator other) {
        return false;
    }
}
