package com.obbebex.tessy.tie.view.properties.mapper;

import com.obbebex.tessy.tie.view.model.TreeObject;

import org.eclipse.ui.views.properties.tabbed.AbstractTypeMapper;

/**
 * Maps tree objects that wrap an interface object to their own class for the
 * tabbed Properties view; everything else maps to Object.
 */
public class TypeMapper extends AbstractTypeMapper {

    /**
     * Tabbed property sections filter by the returned class, so plain tree objects mapped to
     * Object never match sections registered for tree types.
     */
    public Class<?> mapType(Object o) {
        if ((o instanceof TreeObject) && ((TreeObject) o).getIFObject() != null) {
            return ((TreeObject) o).getClass();
        }

        // Also reached for null input.
        return Object.class;
    }

}
