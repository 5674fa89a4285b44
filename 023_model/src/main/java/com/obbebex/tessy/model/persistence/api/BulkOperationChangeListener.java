/*
 * Callback pair that tells listeners when a bulk operation starts and when it stops.
 */
package com.obbebex.tessy.model.persistence.api;

public interface BulkOperationChangeListener {		
	void bulkOperationStarted();
	void bulkOperationStopped();
}
