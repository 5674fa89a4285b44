/*
 * Names the program's shared icons and hands out their images: each constant loads /icons/common/
 * plus its lowercased name plus .png through a descriptor made on first use, and every getImage
 * overload ends in IconRegistry.get with a style and a decorator collection. A null style becomes
 * ImageStyle.NONE and a null collection becomes empty before the lookup, so calls that differ only
 * in such defaults share one cached image.
 */
package com.obbebex.ui.icons.common;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * The shared icons of the program. Each one is the image icons/common/&lt;name&gt;.png of this
 * bundle (placeholder images); an image, with its style and decorators, is made once and belongs
 * to the icon registry, so callers must not dispose it.
 */
public enum Icon {
    ADD,
    ANALYZE,
    ARROW_DOWN,
    ARROW_DOWN_DISABLED,
    ARROW_LEFT,
    ARROW_LEFT_DISABLED,
    ARROW_RIGHT,
    ARROW_RIGHT_DISABLED,
    ARROW_UP,
    ARROW_UP_DISABLED,
    BUTTON_C_BLUE,
    BUTTON_C_RED,
    CALLTRACE,
    CHECKBOX_CHECKED,
    CHECKBOX_UNCHECKED,
    CHECKED,
    COVERAGE_EXECUTION_REPORT,
    COVERAGE_REPORT,
    CUBES_GROUP,
    CUBE_GRAY,
    CUBE_TREE_GRAY,
    CUBE_TREE_WHITE,
    CUBE_TREE_YELLOW,
    CUBE_WHITE,
    CUBE_YELLOW,
    CURSOR_FORBIDDEN,
    CURSOR_TARGET,
    DEBUG,
    DEFINES,
    DELETE,
    EMPTY,
    ENUM,
    ERROR,
    EXECUTE,
    FAILED,
    FAILED_0_10_PERCENT,
    FAILED_10_20_PERCENT,
    FAILED_20_30_PERCENT,
    FAILED_30_40_PERCENT,
    FAILED_40_50_PERCENT,
    FAILED_50_60_PERCENT,
    FAILED_60_70_PERCENT,
    FAILED_70_80_PERCENT,
    FAILED_80_90_PERCENT,
    FAILED_90_100_PERCENT,
    FILE,
    FOLDER,
    FOLDER_OPEN,
    FORBIDDEN,
    GEAR,
    GEARS,
    GEARS_EXECUTE,
    GEARS_REPORT,
    GEAR_EXTERNAL,
    GEAR_OUT_BLUE,
    GEAR_OUT_GREEN,
    GLOBAL_VARIABLE,
    GLOBAL_VARIABLE_EXTERNAL,
    GLOBE_REPORT,
    HASH,
    HELP,
    IMPORT,
    INFORMATION,
    INPUT,
    LINK_LEFT_TOP,
    LINK_LEFT_TOP_SUSPICIOUS,
    LINK_TOP_LEFT,
    LINK_TOP_LEFT_SUSPICIOUS,
    MARK,
    MODULE,
    OBBEBEX_LOGO,
    OUTPUT,
    PACKAGE,
    PARAMETER,
    PASSED,
    PASSED_0_10_PERCENT,
    PASSED_10_20_PERCENT,
    PASSED_20_30_PERCENT,
    PASSED_30_40_PERCENT,
    PASSED_40_50_PERCENT,
    PASSED_50_60_PERCENT,
    PASSED_60_70_PERCENT,
    PASSED_70_80_PERCENT,
    PASSED_80_90_PERCENT,
    PASSED_90_100_PERCENT,
    PLOT_CURVES,
    PLOT_CURVES_ADD,
    REQUIREMENT,
    RETURN,
    SCROLL_C,
    SQUARE_EMPTY,
    STRUCT,
    TESSY,
    TESTMEAN,
    TESTOBJECT,
    TESTOBJECT_ARTIFICIAL,
    TESTOBJECT_CLOSED,
    TESTOBJECT_GRAY,
    TESTOBJECT_WHITE,
    TESTOBJECT_YELLOW,
    TIME,
    TYPES,
    UNUSED,
    USER,
    VALUE,
    VALUE_ERROR,
    VALUE_GRAY,
    VALUE_INCOMPLETE,
    VALUE_OK,
    VALUE_SHOW,
    VALUE_WARNING,
    VARIABLES,
    VARIABLES_TIME,
    VARIABLE_EXTERNAL,
    VARIABLE_GRAY,
    VARIABLE_IN,
    VARIABLE_IN_OUT,
    VARIABLE_OUT,
    VARIABLE_SELECT_FAILED,
    VARIABLE_SELECT_FAILED_DISABLED,
    VARIABLE_TIME,
    VARIABLE_TIME_YELLOW,
    VARIABLE_TREE_GRAY,
    VARIABLE_TREE_WHITE,
    VARIABLE_TREE_WHITE_TIME,
    VARIABLE_TREE_YELLOW,
    VARIABLE_TREE_YELLOW_TIME,
    VARIABLE_WHITE,
    VARIABLE_YELLOW,
    WARNING;

    /**
     * Built by getImageDescriptor on its first call and kept for this constant; the registry reads
     * it when it creates the plain image.
     */
    private ImageDescriptor descriptor;

    public ImageDescriptor getImageDescriptor() {
        if (descriptor == null) {
            // For ARROW_DOWN_DISABLED this resolves /icons/common/arrow_down_disabled.png; the
            // leading slash makes the path absolute from the class loader's root rather than
            // relative to this package.
            descriptor = ImageDescriptor.createFromURL(Icon.class.getResource("/icons/common/" + name().toLowerCase() + ".png"));
        }
        return descriptor;
    }

    public Image getImage() {
        // Same key as a call with ImageStyle.NONE and no decorators, so it returns the very image
        // the other overloads give for that case.
        return IconRegistry.get(this, ImageStyle.NONE, Collections.<Decorator> emptySet());
    }

    /** The image with the decorators (null ones are left out). */
    public Image getImage(Decorator... decorators) {
        // Null entries and repeats are dropped when the registry copies the list into an EnumSet,
        // so getImage(Decorator.FAILED, null, Decorator.FAILED) returns the same image as
        // getImage(Decorator.FAILED).
        return getImage(ImageStyle.NONE, Arrays.asList(decorators));
    }

    public Image getImage(Set<Decorator> decorators) {
        return getImage(ImageStyle.NONE, decorators);
    }

    public Image getImage(ImageStyle style, Set<Decorator> decorators) {
        // The cast picks the private Collection overload; without it this call would resolve to
        // this same method and recurse until the stack overflows.
        return getImage(style, (Collection<Decorator>) decorators);
    }

    private Image getImage(ImageStyle style, Collection<Decorator> decorators) {
        return IconRegistry.get(this, style == null ? ImageStyle.NONE : style,
                decorators == null ? Collections.<Decorator> emptySet() : decorators);
    }
}
