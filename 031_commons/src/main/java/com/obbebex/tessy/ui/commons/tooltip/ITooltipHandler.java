package com.obbebex.tessy.ui.commons.tooltip;

public interface ITooltipHandler {

    /**
     * Called when a tooltip should be shown.
     *
     * The Handler has to store all necessary information in this method
     * so that {@link #getTooltipText()} will return the correct and up-to-date
     * tooltip.
     *
     * @param x
     *          x position of the mouse on the parent control.
     * @param y
     *          y position of the mouse on the parent control.
     *
     * @return
     *      False if no tooltip should be shown, true otherwise.
     *
     */
    public boolean prepareTooltip(int x, int y);


    /**
     * Returns the text stored by the last prepareTooltip call; TooltipSupport shows null as an
     * empty label.
     */
    public String getTooltipText();
}
