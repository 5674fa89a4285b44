/*
 * Declares an empty Swing panel that adds nothing to JPanel.
 */
package com.obbebex.ee.gui;

import javax.swing.JPanel;

public class EETreePanel extends JPanel {
}
