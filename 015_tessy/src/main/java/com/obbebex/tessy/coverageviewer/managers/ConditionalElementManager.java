/*
 * Manages chart elements with navigation overrides that select nothing: both selection methods
 * return null and updateActionStatus changes no state.
 */
package com.obbebex.tessy.coverageviewer.managers;

import com.obbebex.tessy.coverageviewer.chartlayout.ChartElement;

public class ConditionalElementManager extends SelectableElementManager<ChartElement>
{

	@Override
	public ChartElement selectNext()
	{

		return null;
	}

	@Override
	public ChartElement selectPrevious()
	{
		
		return null;
	}

	@Override
	public void updateActionStatus()
	{
		

		
	}

	/**
	 * Returns false whatever pre is.
	 */
	@Override
	public boolean checkNext(boolean pre)
	{
		
		return false;
	}

	public void bla()
	{
		
	}
}
