package com.obbebex.tessy.scenarioeditor.tabbedproperties;

import com.obbebex.tessy.sce.api.HexElement;
import com.obbebex.tessy.sce.api.Variable;

import org.eclipse.jface.viewers.IFilter;

/**
 * Filter which determine if VariableSection should be displayed
 * @see VariableSection
 */
public class VariableSectionFilter implements IFilter {

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IFilter#select(java.lang.Object)
	 */
	public boolean select(Object toTest) {
		// Variables are accepted only when they are not hex elements, so hex elements never get
		// this section.
		if (toTest instanceof Variable){
			if (!(toTest instanceof HexElement)){
				return true;
			}
		}
		return false;
	}

}
