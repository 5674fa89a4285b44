/*
 * Caches images in one static map shared by synchronized methods, keyed by a string per icon,
 * style and decorator set, or per lone decorator. The first image made registers disposeAll with
 * the display, which disposes every cached image and clears the hook flag so a later display can
 * register again. A decorated image is drawn over the undecorated one, which the nested get
 * fetches or makes under the same lock.
 */
package com.obbebex.ui.icons.common;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Makes each combination of icon, style and decorators once and keeps it until the display is
 * disposed.
 */
final class IconRegistry {

    private static final Map<String, Image> IMAGES = new HashMap<String, Image>();
    private static boolean disposeHooked;

    private IconRegistry() {
    }

    static synchronized Image get(Icon icon, ImageStyle style, Collection<Decorator> decorators) {
        // Copying into an EnumSet drops nulls and repeats and orders by ordinal, so decorators
        // {GLOBAL, FAILED} and {FAILED, GLOBAL} both end the key in [FAILED, GLOBAL].
        EnumSet<Decorator> set = EnumSet.noneOf(Decorator.class);
        for (Decorator decorator : decorators) {
            if (decorator != null) {
                set.add(decorator);
            }
        }
        String key = icon + "/" + style + "/" + set;
        Image image = IMAGES.get(key);
        // An image a caller has disposed is replaced by a new one under the same key.
        if (image == null || image.isDisposed()) {
            image = create(icon, style, set);
            IMAGES.put(key, image);
        }
        return image;
    }

    static synchronized Image get(Decorator decorator) {
        String key = "decorator/" + decorator;
        Image image = IMAGES.get(key);
        if (image == null || image.isDisposed()) {
            hookDispose(display());
            image = decorator.getImageDescriptor().createImage(display());
            IMAGES.put(key, image);
        }
        return image;
    }

    private static Display display() {
        return Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
    }

    private static void hookDispose(Display display) {
        if (!disposeHooked) {
            disposeHooked = true;
            display.disposeExec(IconRegistry::disposeAll);
        }
    }

    private static Image create(Icon icon, ImageStyle style, EnumSet<Decorator> decorators) {
        final Display display = display();
        hookDispose(display);
        if (!decorators.isEmpty()) {
            // Indexed by IDecoration quadrant; decorators on the same corner overwrite each other
            // in ordinal order, so ADD with FAILED, both bottom right, shows only FAILED.
            ImageDescriptor[] overlays = new ImageDescriptor[5];
            for (Decorator decorator : decorators) {
                overlays[decorator.getQuadrant()] = decorator.getImageDescriptor();
            }
            Image base = get(icon, style, EnumSet.noneOf(Decorator.class));
            return new DecorationOverlayIcon(base, overlays).createImage(display);
        }
        ImageDescriptor descriptor = icon.getImageDescriptor();
        if (style == ImageStyle.CUT) {
            descriptor = ImageDescriptor.createWithFlags(descriptor, SWT.IMAGE_DISABLE);
        }
        return descriptor.createImage(display);
    }

    private static synchronized void disposeAll() {
        for (Image image : IMAGES.values()) {
            image.dispose();
        }
        IMAGES.clear();
        disposeHooked = false;
    }
}
