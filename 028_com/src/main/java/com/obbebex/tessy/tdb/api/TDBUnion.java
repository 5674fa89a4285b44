/*
 * A union with component names, a component list, and a selected component set by index.
 */
package com.obbebex.tessy.tdb.api;

public interface TDBUnion extends TDBComplexObject, TDBInterfaceObject {

	String[] getComponentNames();

	TDBObjectList getComponents();

	TDBObject getSelectedComponent();

	int getSelectedComponentIndex();

	void setSelectedComponent(int selectedComponent);

	int getComponentIndex(TDBObject tdb_component);

}
