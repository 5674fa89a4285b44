package com.obbebex.ui.icons.common;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.graphics.Image;

/**
 * The overlays drawn on an icon, each at a corner named by its suffix (_LEFT bottom left,
 * _TOP_LEFT top left, _TOP top right, none bottom right). The images are
 * icons/decorators/&lt;name&gt;.png of this bundle (placeholder images).
 */
public enum Decorator {
    ADD(IDecoration.BOTTOM_RIGHT),
    ADD_LEFT(IDecoration.BOTTOM_LEFT),
    ADVANCED_LEFT(IDecoration.BOTTOM_LEFT),
    CLOSED(IDecoration.BOTTOM_RIGHT),
    CONTENT_TOP(IDecoration.TOP_RIGHT),
    FAILED(IDecoration.BOTTOM_RIGHT),
    FAILED_BLACK(IDecoration.BOTTOM_RIGHT),
    FAILED_LEFT(IDecoration.BOTTOM_LEFT),
    GENERATOR_TOP_LEFT(IDecoration.TOP_LEFT),
    GLOBAL(IDecoration.BOTTOM_RIGHT),
    INCOMPLETE_TOP_LEFT(IDecoration.TOP_LEFT),
    INHERITED_LEFT(IDecoration.BOTTOM_LEFT),
    INVALID(IDecoration.BOTTOM_RIGHT),
    OUT_OF_SYNC_LEFT(IDecoration.BOTTOM_LEFT),
    OVERWRITTEN_LEFT(IDecoration.BOTTOM_LEFT),
    PASSED(IDecoration.BOTTOM_RIGHT),
    PASSED_LEFT(IDecoration.BOTTOM_LEFT),
    READONLY_LEFT(IDecoration.BOTTOM_LEFT),
    SPECIAL_ERROR_LEFT(IDecoration.BOTTOM_LEFT),
    WARNING_LEFT(IDecoration.BOTTOM_LEFT);

    /**
     * Used as the index into the five-slot overlay array of IconRegistry; of two decorators on one
     * corner, the later in enum order wins.
     */
    private final int quadrant;
    private ImageDescriptor descriptor;

    Decorator(int quadrant) {
        this.quadrant = quadrant;
    }

    /** The corner, as an {@link IDecoration} quadrant. */
    public int getQuadrant() {
        return quadrant;
    }

    /** The overlay alone, as an image of the icon registry (not to be disposed). */
    public Image getImage() {
        // Cached under its own key, apart from the icon images, until the display is disposed.
        return IconRegistry.get(this);
    }

    public ImageDescriptor getImageDescriptor() {
        if (descriptor == null) {
            // Made on first use, e.g. ADD_LEFT reads /icons/decorators/add_left.png from the class
            // path root.
            descriptor = ImageDescriptor.createFromURL(Decorator.class.getResource("/icons/decorators/" + name().toLowerCase() + ".png"));
        }
        return descriptor;
    }
}
