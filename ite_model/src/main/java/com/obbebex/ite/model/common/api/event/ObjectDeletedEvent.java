package com.obbebex.ite.model.common.api.event;

/**
 * Tells that a model object was deleted.
 */
public interface ObjectDeletedEvent extends IteEvent {

	/**
	 * The removed object, which need not be the same as getSource.
	 */
	Object getDeletedObject();
}
