/*
 * Wraps a ReferenceItem so it can also be handed out as a ReferenceItemProxy. Every method
 * forwards unchanged to the wrapped item, so all reads and writes act on that item and the proxy
 * keeps no state of its own. Unlike the procedure and test run proxies, it does not override
 * equals or hashCode, so two proxies around the same item compare by identity.
 */
package com.obbebex.tessy.model.proxy.impl;

import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.procedure.api.ReferenceItem;
import com.obbebex.ite.procedure.api.ReferenceItemRequirementLinking;
import com.obbebex.tessy.model.proxy.api.ReferenceItemProxy;

/**
 * Proxy for a reference item
 * 
 *
 */
public class ITEReferenceItemProxy implements ReferenceItemProxy, ReferenceItem {

	/**
	 * Delegate for the proxy
	 */
	private final ReferenceItem fDelegate;

	/**
	 * Stores the delegate as given, without checks; a null delegate only fails at the first
	 * forwarded call.
	 */
	public ITEReferenceItemProxy(ReferenceItem delegate) {
		fDelegate = delegate;
	}
	
	@Override
	public ReferenceItem getDelegate() {
		return fDelegate;
	}

	@Override
	public void delete() {
		fDelegate.delete();
	}

	@Override
	public String getDescription() {
		return fDelegate.getDescription();
	}

	@Override
	public Long getExternalId() {
		return fDelegate.getExternalId();
	}

	@Override
	public String getName() {
		return fDelegate.getName();
	}

	@Override
	public Procedure getProcedure() {
		return fDelegate.getProcedure();
	}

	@Override
	public ReferenceItemRequirementLinking getRequirementLinking() {
		return fDelegate.getRequirementLinking();
	}

	@Override
	public boolean isModifiable() {
		return fDelegate.isModifiable();
	}

	@Override
	public boolean isSuspicious() {
		return fDelegate.isSuspicious();
	}

	@Override
	public void setDescription(String description) {
		fDelegate.setDescription(description);
	}

	@Override
	public void setExternalId(Long externalId) {
		fDelegate.setExternalId(externalId);
	}

	@Override
	public void setName(String name) {
		fDelegate.setName(name);
	}

	@Override
	public long getElementId() {
		return fDelegate.getElementId();
	}

	@Override
	public long getProjectId() {
		return fDelegate.getProjectId();
	}
}
