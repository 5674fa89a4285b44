/*
 * Walks the chart elements that stand for decisions forward or backward to the next one that is
 * not covered, and keeps the previous/next uncovered decision actions in step. Each uncovered
 * element reached is selected and fires a click event on its parent element. Elements keep the
 * order in which they were added, and a covered element is passed over without being marked
 * selected. selectDecisionByID jumps straight to the element whose ConditionalBlock parent carries
 * a given condition ID.
 */
package com.obbebex.tessy.coverageviewer.managers;

import com.obbebex.tessy.coverageviewer.chartlayout.ChartElement;
import com.obbebex.tessy.coverageviewer.chartlayout.CompositeChartElement;
import com.obbebex.tessy.coverageviewer.chartlayout.ConditionalBlock;
import com.obbebex.tessy.coverageviewer.listeners.ClickEvent;
import com.obbebex.tessy.coverageviewer.misc.ActionStorage;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;

public class DecisionSelectionManager extends SelectableElementManager<ChartElement>
{

	@Override
	public ChartElement selectNext()
	{
		ChartElement chartElement = null;
		// Bounds the search to elements.size() passes, so when no uncovered element is reached the
		// last element examined is returned even though it is covered.
		int missedDecisions = 0;
		do
		{
			missedDecisions++;
			
			if (indexOfActSelected != -1)
			{
				elements.get(indexOfActSelected).setSelected(false);
			}
			
			// At the last element the index stays, so later passes re-examine that element until
			// the pass limit is reached.
			if (indexOfActSelected != elements.size()-1)
			{
				indexOfActSelected++;
			}
			
			if (indexOfActSelected >= 0 && indexOfActSelected < elements.size())
			{
				chartElement = elements.get(indexOfActSelected);
				if (!chartElement.isCovered())
				{
					chartElement.setSelected(true);
					chartElement.getParentElement().notifyClickListeners(new ClickEvent(
							chartElement.getParentElement(), 0, 0, 0));
				}
			}
			
		} while (chartElement != null 
				&& chartElement.isCovered() 
				&& missedDecisions < elements.size());
		
		updateActionStatus();

		return chartElement;
	}

	@Override
	public ChartElement selectPrevious()
	{
		ChartElement chartElement = null;
		int missedDecisions = 0;
		do
		{
			missedDecisions++;
			
			if (indexOfActSelected != -1)
			{
				elements.get(indexOfActSelected).setSelected(false);
			}
			
			// Moves back only when an uncovered element exists earlier; otherwise the current
			// element is examined again.
			if (indexOfActSelected > 0 && hasPreviousUncovered(indexOfActSelected))
			{
				indexOfActSelected--;
			}
	
			if (indexOfActSelected >= 0 && indexOfActSelected < elements.size())
			{
				chartElement = elements.get(indexOfActSelected);
				if (!chartElement.isCovered())
				{
					chartElement.setSelected(true);
					chartElement.getParentElement().notifyClickListeners(new ClickEvent(
							chartElement.getParentElement(), 0, 0, 0));
				}
			}
			
		} while (chartElement != null 
				&& chartElement.isCovered() 
				&& missedDecisions < elements.size());
		
		updateActionStatus();

		return chartElement;
	}
	
	/**
	 * Every element whose parent is a ConditionalBlock with this condition ID is selected and
	 * becomes the current index, so with several matches the last one ends up current. The
	 * previously selected element is not deselected here, and the action states are not refreshed.
	 */
	public void selectDecisionByID(int id)
	{
		for (int i = 0; i < elements.size(); i++)
		{
			ChartElement chartElement = elements.get(i);
			CompositeChartElement parent = chartElement.getParentElement();
			
			if (parent instanceof ConditionalBlock)
			{
				if (id == ((ConditionalBlock) parent).getConditionID())
				{
					indexOfActSelected = i;
					chartElement.setSelected(true);
					chartElement.getParentElement().notifyClickListeners(new ClickEvent(
							chartElement.getParentElement(), 0, 0, 0));
				}
			}
		}
	}

	public void updateActionStatus()
	{
		// Navigation is disabled only in plain C1 mode, that is C1 on and C2 off; every other mode
		// combination falls through to the position checks.
		if (SysWrap.getC1Mode() & !SysWrap.getC2Mode())
		{
			ActionStorage.getAction("previous_uncovered_decision").setEnabled(false);
			ActionStorage.getAction("next_uncovered_decision").setEnabled(false);
			return;
		}
		
		// With nothing selected, only "next" can be offered, and only if some decision is still
		// uncovered.
		if (indexOfActSelected == -1)
		{
			if (this.hasUncovered())
			{
				ActionStorage.getAction("previous_uncovered_decision").setEnabled(false);
				ActionStorage.getAction("next_uncovered_decision").setEnabled(true);
			}
			else
			{
				ActionStorage.getAction("previous_uncovered_decision").setEnabled(false);
				ActionStorage.getAction("next_uncovered_decision").setEnabled(false);
			}
			return;
		}
		
		if (hasPreviousUncovered(indexOfActSelected))
		{
			ActionStorage.getAction("previous_uncovered_decision").setEnabled(true);
		}
		else
		{
			ActionStorage.getAction("previous_uncovered_decision").setEnabled(false);
		}
		
		if (hasNextUncovered(indexOfActSelected))
		{
			ActionStorage.getAction("next_uncovered_decision").setEnabled(true);
		}
		else
		{
			ActionStorage.getAction("next_uncovered_decision").setEnabled(false);
		}		
	}

	
}
