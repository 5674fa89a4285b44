/*
 * Contract for hover help: a boolean check at point x, y, plus a text getter.
 */
package com.obbebex.tessy.scenarioeditor.helper.tooltip;

public interface ITooltipHandler {
    boolean prepareTooltip(int x, int y);

    String getTooltipText();
}
