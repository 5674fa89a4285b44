/*
 * Orders functions alphabetically by name, ignoring case; both names must be non-null.
 */
package com.obbebex.tessy.scenarioeditor.tree;

import com.obbebex.tessy.sce.api.Function;

import java.util.Comparator;

public class FunctionComparator implements Comparator<Function>{

	@Override
	public int compare(Function o1, Function o2) {
	 return o1.getName().compareToIgnoreCase(o2.getName());
		
	}

}
