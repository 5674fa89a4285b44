/*
 * Completion popup built like JEditCompletionPopup from the given editor and TokenizedTST, but it
 * draws its list with UCECompletionPopupRenderer.
 */
package com.obbebex.uce.gui;

import com.obbebex.swing.jedit.JEditCompletionPopup;
import com.obbebex.swing.jedit.TokenizedTST;

/**
 * Completion popup for the UCE.
 * 
 */
public class UCECompletionPopup extends JEditCompletionPopup
{

    public UCECompletionPopup( Editor editor, TokenizedTST tst)
    {
        super( editor, tst );
        list.setCellRenderer(new UCECompletionPopupRenderer());
    }

}
