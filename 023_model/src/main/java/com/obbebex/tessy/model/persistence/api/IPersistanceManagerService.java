/*
 * Service wrapper that hands out an IPersistanceManager instance.
 */
package com.obbebex.tessy.model.persistence.api;

public interface IPersistanceManagerService {
	public IPersistanceManager getPersistanceManager();
}
