/*
 * A named environment whose properties are preset in the constructor through putValue. "A" and "B"
 * each get Includes, Defines and Makefile plus two keys of their own, and any other name gets no
 * properties.
 */
package com.obbebex.ite.tessy.logic.impl.xml;

import com.obbebex.ite.tessy.logic.api.EnvironmentObjectXMLEntity;

public class EnvironmentObjectXMLEntityImpl extends PropertyObjectXMLEntityImpl implements EnvironmentObjectXMLEntity {
	
	private String fName;
	
	/**
	 * Fills in fixed sample properties for the environments "A" and "B".
	 */
	public EnvironmentObjectXMLEntityImpl(String name) {
		super(null);
		fName = name;
		if(fName.equals("A")) {
			putValue("Includes", "A.Include");
			putValue("Defines", "A.Defines");
			putValue("Makefile", "A.Makefile");
			putValue("A.One", "A.One");
			putValue("A.Two", "A.Two");
		}
		else if(fName.equals("B")) {
			putValue("Includes", "B.Include");
			putValue("Defines", "B.Defines");
			putValue("Makefile", "B.Makefile");
			putValue("B.One", "B.One");
			putValue("B.Two", "B.Two");
		}
	}

	public String getName() {
		return fName;
	}
	
	
	
}
