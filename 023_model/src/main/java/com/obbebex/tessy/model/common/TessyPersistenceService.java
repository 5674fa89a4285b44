/*
 * Implements the persistence-manager service by returning whatever
 * PersistenceManager.getInstance() yields on each call, so this class keeps no state of its own.
 */
package com.obbebex.tessy.model.common;

import com.obbebex.tessy.model.persistence.api.IPersistanceManager;
import com.obbebex.tessy.model.persistence.api.IPersistanceManagerService;
import com.obbebex.tessy.model.persistence.impl.PersistenceManager;

public class TessyPersistenceService implements IPersistanceManagerService
{

	@Override
	public IPersistanceManager getPersistanceManager()
	{
		return PersistenceManager.getInstance();
	}

}
