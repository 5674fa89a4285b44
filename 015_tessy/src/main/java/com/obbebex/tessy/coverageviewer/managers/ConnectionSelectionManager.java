/*
 * Steps through the flow chart's connections in ascending numeric ID order, moving the selection
 * forward or back toward connections that are not covered. Each move deselects the old connection
 * and selects the new one. It then fires a click event on the new connection's parent, reports the
 * connection to the master controller's connection manager, and refreshes the enabled state of the
 * previous/next unreached actions. The list is sorted lazily on the first move and stays sorted
 * until clearElements resets the flag.
 */
package com.obbebex.tessy.coverageviewer.managers;

import com.obbebex.tessy.coverageviewer.chartlayout.Connection;
import com.obbebex.tessy.coverageviewer.controller.MasterController;
import com.obbebex.tessy.coverageviewer.listeners.ClickEvent;
import com.obbebex.tessy.coverageviewer.misc.ActionStorage;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import java.util.Collections;
import java.util.Comparator;

public class ConnectionSelectionManager extends SelectableElementManager<Connection>
{

	/**
	 * True once the list has been sorted; clearElements sets it back to false so the next set of
	 * connections is sorted again.
	 */
	private boolean sorted = false;
	private MasterController mc;
	
	public ConnectionSelectionManager(MasterController mc)
	{
		this.mc = mc;		
	}
	
	@Override
	public Connection selectNext()
	{
		sortConnections();
		// Counts loop passes; the loop ends after elements.size() passes, so a list where every
		// connection is covered cannot loop forever.
		int missedConnections = 0;

		// Stays null when the list is empty: the index is -1, which equals size()-1, so nothing is
		// selected and null is returned.
		Connection connToSel = null;
		do
		{
			missedConnections++;
		if (indexOfActSelected != -1)
		{
			elements.get(indexOfActSelected).setSelected(false);
		}
		
		// At the last index the position stays put, and later passes reselect the same connection
		// until the pass limit ends the loop. Example: with [covered, uncovered] and nothing
		// selected, pass one selects index 0, which is covered, and pass two moves to index 1 and
		// stops there.
		if (indexOfActSelected != elements.size()-1)
		{
			indexOfActSelected++;
		}

			if (indexOfActSelected >= 0 && indexOfActSelected < elements.size())
			{
				connToSel = elements.get(indexOfActSelected);
				connToSel.setSelected(true);
				connToSel.getParent().notifyClickListeners(new ClickEvent(
						connToSel.getParent(), 0, 0, 0));
				mc.getConnectionManager().connectionClicked(connToSel);
			}
				
			
		} while (connToSel != null 
				&& connToSel.isCovered() 
				&& missedConnections < elements.size());
		
		updateActionStatus();
		
		return connToSel;
	}

	
	public void updateActionStatus()
	{
		if (!SysWrap.getC1Mode())
		{		
			ActionStorage.getAction("previous_unreached_connection").setEnabled(false);
			ActionStorage.getAction("next_unreached_connection").setEnabled(false);
			return;
		}
		
		if (indexOfActSelected == -1)
		{			
			if (this.hasUncovered())
			{
				ActionStorage.getAction("previous_unreached_connection").setEnabled(false);
				ActionStorage.getAction("next_unreached_connection").setEnabled(true);
			}
			else
			{
				ActionStorage.getAction("previous_unreached_connection").setEnabled(false);
				ActionStorage.getAction("next_unreached_connection").setEnabled(false);
			}
			return;
		}
		
		if (hasPreviousUncovered(indexOfActSelected))
		{
			ActionStorage.getAction("previous_unreached_connection").setEnabled(true);
		}
		else
		{
			ActionStorage.getAction("previous_unreached_connection").setEnabled(false);
		}
		
		if (hasNextUncovered(indexOfActSelected))
		{
			ActionStorage.getAction("next_unreached_connection").setEnabled(true);
		}
		else
		{
			ActionStorage.getAction("next_unreached_connection").setEnabled(false);
		}
	}
	
	@Override
	public Connection selectPrevious()
	{
		sortConnections();
		int missedConnections = 0;

		Connection connToSel = null;
		do
		{
			missedConnections++;
		if (indexOfActSelected != -1)
		{
			elements.get(indexOfActSelected).setSelected(false);
		}
		
		// Steps back only if an uncovered connection lies before the current one; otherwise the
		// current connection is selected again and the loop ends on the pass limit or because that
		// connection is uncovered.
		if (indexOfActSelected > 0 && hasPreviousUncovered(indexOfActSelected))
		{
			indexOfActSelected--;
		}
			if (indexOfActSelected >= 0 && indexOfActSelected < elements.size())
			{
				connToSel = elements.get(indexOfActSelected);
				connToSel.setSelected(true);
				connToSel.getParent().notifyClickListeners(new ClickEvent(
						connToSel.getParent(), 0, 0, 0));
				mc.getConnectionManager().connectionClicked(connToSel);
			}
			
		} while (connToSel != null 
				&& connToSel.isCovered() 
				&& missedConnections < elements.size());
		
		updateActionStatus();
		
		return connToSel;		
	}

	@Override
    public void clearElements()
	{
		sorted = false;
		super.clearElements();
	}
	
	public void sortConnections()
	{
		if (!sorted)
		{
			sorted = true;
			Collections.sort(elements, new Comparator<Connection>() {				
				@Override
				public int compare(Connection c1, Connection c2)
				{
					String id1 = c1.getConnectionID();
					String id2 = c2.getConnectionID();
					
					// A null ID makes the pair compare equal, so the stable sort leaves the two
					// connections in their existing relative order.
					if (id1 == null || id2 == null)
						return 0;
					
					// Compares IDs as integers, so "2" sorts before "10" (2 - 10 = -8), unlike
					// string order; an ID that is not a number throws NumberFormatException.
					return Integer.parseInt(id1) - Integer.parseInt(id2);
				}
			});
		}
	}
		
}
