/*
 * Keeps test steps keyed by ID, sums their per-branch and per-function counts, and lists their IDs
 * in a sorted order. Each constructed instance replaces the shared one that getInstance hands out,
 * together with its map.
 */
package com.obbebex.tessy.coverageviewer.managers;

import com.obbebex.tessy.coverageviewer.model.code.Teststep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Stellt eine Liste von Teststeps zur Verfügung
 */
public class TeststepManager
{

	private static TeststepManager instance;
	
	private HashMap<String, Teststep> hmTeststeps;
	
	/**
	 * Any direct construction becomes the shared instance, so steps held by the previous instance
	 * are no longer reachable through getInstance.
	 */
	public TeststepManager()
	{
		TeststepManager.instance = this;
		hmTeststeps = new HashMap<String, Teststep>();
	}
	
	public static TeststepManager getInstance()
	{
		if (instance == null)
			return new TeststepManager();
		
		return instance;
	}

	public void addTeststep(Teststep teststep)
	{
		// A step whose ID is already present replaces the stored one.
		hmTeststeps.put(teststep.getID(), teststep);		
	}

	public Teststep getTeststep(String id)
	{
		return hmTeststeps.get(id);
	}
	
	public List<Teststep> getTeststeps()
	{
		// Returns a fresh list on each call, so sorting it leaves the map untouched; its initial
		// order follows the hash map.
		return new ArrayList<Teststep>(hmTeststeps.values());
	}

	public int getTotalCountForBranch(String branchID)
	{
		List<Teststep> teststepList = getTeststeps();
		
		int count = 0;
		Iterator<Teststep> it = teststepList.iterator();
		while (it.hasNext())
		{
			Teststep testStep = it.next();
			Teststep.BranchReference branch = testStep.getBranchByID(branchID);
			// Fall-through branch references are left out of the total; steps that do not
			// reference the branch add nothing, so an unknown ID gives 0.
			if (branch != null && !branch.isFallThrough())
			{
				count += branch.getCount();
			}
		}
		return count;
	}

	public int getTotalCountForFunction(String functionID)
	{
		List<Teststep> teststepList = getTeststeps();
		
		int count = 0;
		Iterator<Teststep> it = teststepList.iterator();
		while (it.hasNext())
		{
			Teststep testStep = it.next();
			Teststep.FunctionReference functionRef = testStep.getFunctionByID(functionID);
			if (functionRef != null)
			{
				count += functionRef.getCount();
			}
		}
		return count;
	}

	public void sortTeststepList(List<Teststep> teststepList)
	{
		Collections.sort(teststepList, new Comparator<Teststep>() {
			@Override
			public int compare(Teststep t1, Teststep t2)
			{
				if (t1 == null || t2 == null)
					return 0;

				// Each ID must contain a dot followed by an integer; otherwise indexing [1] or
				// parsing throws an exception.
				String[] teststep1 = t1.getID().split("\\.");
				String[] teststep2 = t2.getID().split("\\.");
				
				if (teststep1[0].equals(teststep2[0]))
				{
					// With the same prefix, the numbers after the dot decide, so "1.2" comes
					// before "1.10"; different prefixes use string order, so "A.5" comes before
					// "B.1".
					return Integer.parseInt(teststep1[1]) - Integer.parseInt(teststep2[1]);
				}
				else
				{
					return teststep1[0].compareTo(teststep2[0]);
				}
			}
		});		
	}

	public String[] getTeststepNameArray()
	{
		List<Teststep> teststepList = getTeststeps();
		
		sortTeststepList(teststepList);
		
		if (teststepList.size() > 0)
		{
			String[] teststepNameArray = new String[teststepList.size()];
			int i = 0;
			
			Iterator<Teststep> it = teststepList.iterator();
			while (it.hasNext())
			{
				Teststep testStep = it.next();
				teststepNameArray[i++] = testStep.getID();
				
			}
			return teststepNameArray;
		}
		// An empty manager yields null, not an empty array.
		return null;
	}

	public void removeAllTeststeps()
	{
		hmTeststeps.clear();
	}

	public int getTeststepCount()
	{
		return hmTeststeps.size();
	}

}
