package com.obbebex.ite.model.common.api.event;

/**
 * A change of the model, as passed to views.
 */
public interface IteEvent {

	/**
	 * The source of the change; a deletion event also gives the deleted object separately.
	 */
	Object getSource();
}
