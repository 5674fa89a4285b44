/*
 * Exposes a persisted coverage selection through the CoverageSelection interface and holds no
 * state of its own beyond the DAO and the event service. Reads go straight to the DAO, and each
 * write stores into the DAO and then fires a PROPERTY event for this selection.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.event.api.EventService;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.tessy.model.common.api.CoverageSelection;
import com.obbebex.tessy.model.common.api.CoverageType;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.persistence.api.ICoverageSelectionDAO;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class CoverageSelectionAdapter implements CoverageSelection {

	private final ICoverageSelectionDAO		persistence;
	private final EventService				eventService;
	
	
	CoverageSelectionAdapter(ICoverageSelectionDAO persistence, EventService eventService) {
		this.persistence = persistence;
		this.eventService = eventService;
	}
	
	@Override
	public ICoverageSelectionDAO getPersistence() {
		return persistence;
	}

	@Override
	public long getId() {
		return persistence.getId();
	}

	@Override
	public boolean isUserDefined() {
		return persistence.isUserDefined();
	}

	@Override
	public String getName() {
		return persistence.getName();
	}

	@Override
	public void setName(String name) {
		// Only user-defined selections may be renamed; any other selection throws before anything
		// is stored or announced.
		if (!isUserDefined()) {
			throw new UnsupportedOperationException("name can only be set for user defined coverage selections.");
		}
		
		persistence.setName(name);
		
		eventService.fireEvent(this, CommonEvent.PROPERTY);
	}
	
	@Override
	public TestType getTestType() {
		return persistence.getTestType();
	}

	@Override
	public void setTestType(TestType type) {
		persistence.setTestType(type);
		
		eventService.fireEvent(this, CommonEvent.PROPERTY);
	}
	
	@Override
	public Set<CoverageType> getCoverageTypes() {
		// Returns a sorted copy in enum order, so changes to it never reach the DAO; use the
		// setters instead.
		return new TreeSet<CoverageType>(persistence.getCoverageTypes());
	}
	
	@Override
	public void setCoverageTypes(Collection<CoverageType> coverageTypes) {
		persistence.setCoverageTypes(coverageTypes);
		
		eventService.fireEvent(this, CommonEvent.PROPERTY);
	}
	
	@Override
	public void addCoverageType(CoverageType coverageType) {
		// Reads the whole set, copies it, changes the copy and writes it back. The event fires
		// even when the type was already present.
		Set<CoverageType> coverageTypes = new HashSet<CoverageType>(persistence.getCoverageTypes());
		coverageTypes.add(coverageType);
		persistence.setCoverageTypes(coverageTypes);
		
		eventService.fireEvent(this, CommonEvent.PROPERTY);
	}
	
	@Override
	public void removeCoverageType(CoverageType coverageType) {
		// Works the same way for removal: removing an absent type still writes the set and fires
		// the event.
		Set<CoverageType> coverageTypes = new HashSet<CoverageType>(persistence.getCoverageTypes());
		coverageTypes.remove(coverageType);
		persistence.setCoverageTypes(coverageTypes);
		
		eventService.fireEvent(this, CommonEvent.PROPERTY);
	}

}
