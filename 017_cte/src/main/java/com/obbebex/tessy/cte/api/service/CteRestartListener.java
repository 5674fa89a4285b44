/*
 * Callback with a single no-argument notification that the CTE was restarted.
 */
package com.obbebex.tessy.cte.api.service;

public interface CteRestartListener
{
	public void handleCteRestarted();	
}
