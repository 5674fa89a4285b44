/*
 * Outline tree state that expands the whole tree and records paths whose elements are keyed
 * through descriptors.
 */
package com.obbebex.tessy.views.usercode.memento;

import com.obbebex.ite.ui.views.memento.TreePath;
import com.obbebex.ite.ui.views.memento.TreeViewerState;

public class UsercodeViewerState extends TreeViewerState {

    private static final long serialVersionUID = 1783974568499865963L;

    protected int getAutoExpandLevel() {
        // expand all levels
        return -1;
    }

    protected TreePath createTreePath() {
        return new UsercodeViewerTreePath();
    }
}
