package com.obbebex.tessy.sce.api;

public interface EmptyTimeStepContainer extends TimeStepElement {
	
	/**
	 * Start of the range of time steps this empty container stands for.
	 */
	public int getStartPosition();
		
	/**
	 * Not wrapped by proxy!
	 * case: new TimeSteps are insert before an EmptyContainer:
	 * in order to remember, where they have to be also inserted to the StaticModelList a reference to the previous TimeStep element is needed.
	 */
	public int getEndPosition();

}
