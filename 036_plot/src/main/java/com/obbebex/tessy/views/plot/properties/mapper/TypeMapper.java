package com.obbebex.tessy.views.plot.properties.mapper;

import com.obbebex.tessy.views.plot.model.PlotObject;

import org.eclipse.ui.views.properties.tabbed.AbstractTypeMapper;

/**
 * A factory mapper that allows to use different sections for different types
 * of objects.
 */
public class TypeMapper extends AbstractTypeMapper {

	public TypeMapper() {
		super();
	}

	/**
	 * This method is used by Eclipse to determine what kind of objects are being
	 * edited in the properties tab. Plot objects are mapped to their concrete
	 * class so that the matching sections are shown.
	 */
	public Class<?> mapType(Object object) {
		// Returning the runtime class lets sections registered for a PlotObject subclass match;
		// anything else gets the default mapping.
		if (object instanceof PlotObject) {
			return ((PlotObject) object).getClass();
		}
		return super.mapType(object);
	}
}
