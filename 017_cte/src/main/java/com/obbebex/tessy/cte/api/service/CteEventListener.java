/*
 * Single-method callback that receives each CteEvent as one object.
 */
package com.obbebex.tessy.cte.api.service;

public interface CteEventListener
{
	public void handleEvent(final CteEvent cteEvent);
}
