package com.obbebex.ui.commons.helper;

import java.util.Map;

import org.eclipse.swt.graphics.Image;

/**
 * An element of a filtered tree that brings its own value proposals (text to image).
 */
public interface ProposalListProvider {

    /** True when these proposals replace the default ones instead of being added to them. */
    boolean replaceDefaultMap();

    /**
     * Keys are the proposal texts; each image is shown beside its text.
     */
    Map<String, Image> getProposalMap();
}
