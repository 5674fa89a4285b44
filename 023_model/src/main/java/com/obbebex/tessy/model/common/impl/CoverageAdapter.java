package com.obbebex.tessy.model.common.impl;

import com.obbebex.tessy.model.common.api.Coverage;
import com.obbebex.tessy.model.common.api.CoverageData;
import com.obbebex.tessy.model.common.api.CoverageType;
import com.obbebex.tessy.model.persistence.api.ICoverageDataDAO;
import com.obbebex.tessy.model.persistence.api.ITestResultDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Coverage data per coverage type, in declaration order of the types. Data for a type is created
 * on first request; the overall result passes when every type that has a result passes.
 */
public class CoverageAdapter implements Coverage
{
	/**
	 * The EnumMap keeps the types in their declaration order, so every list built from its values
	 * comes out in that order, whatever order the data was added in.
	 */
	private final Map<CoverageType, CoverageData> fData = new EnumMap<CoverageType, CoverageData>(CoverageType.class);

	CoverageAdapter()
	{
	}

	/** Loads the coverage stored with a test result. */
	CoverageAdapter(ITestResultDAO persistence)
	{
		for (ICoverageDataDAO i : persistence.getCoverageData())
		{
			fData.put(i.getType(), new CoverageDataAdapter(i));
		}
	}

	@Override
	public boolean hasResult()
	{
		for (CoverageData i : fData.values())
		{
			if (i.hasResult())
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean getResult()
	{
		for (CoverageData i : fData.values())
		{
			if (i.hasResult() && !i.getResult())
			{
				return false;
			}
		}
		// With no type that has a result, this is true; hasResult() is false then.
		return true;
	}

	/** A copy of all entries, so callers may discard data while iterating it. */
	@Override
	public List<CoverageData> getCoverageData()
	{
		return new ArrayList<CoverageData>(fData.values());
	}

	@Override
	public List<CoverageData> getCoverageData(boolean includeDisabled, boolean includeWithoutData)
	{
		List<CoverageData> result = new ArrayList<CoverageData>();
		for (CoverageData i : fData.values())
		{
			if ((includeDisabled || i.isEnabled()) && (includeWithoutData || i.hasData()))
			{
				result.add(i);
			}
		}
		return result;
	}

	@Override
	public CoverageData getCoverageData(CoverageType type)
	{
		CoverageData result = fData.get(type);
		if (result == null)
		{
			// Created on request and kept, so the type is listed from now on even before it has
			// any data.
			result = new CoverageDataAdapter(type);
			fData.put(type, result);
		}
		return result;
	}

	@Override
	public List<CoverageData> getCoverageData(Collection<CoverageType> types)
	{
		List<CoverageData> result = new ArrayList<CoverageData>();
		// Follows the map's type order, not the order of the given types; a type listed twice
		// still gives one entry.
		for (CoverageData i : fData.values())
		{
			if (types.contains(i.getType()))
			{
				result.add(i);
			}
		}
		return result;
	}

	/**
	 * Adds the counts of every type of the other coverage that has a result. The minimum is the
	 * highest of the merged ones; without calculateResult a failed part fails the sum.
	 */
	@Override
	public void addData(Coverage coverage, boolean calculateResult)
	{
		if (coverage == null)
		{
			return;
		}
		for (CoverageData i : coverage.getCoverageData())
		{
			// A type without a result in the other coverage is neither created here nor merged.
			if (!i.hasResult())
			{
				continue;
			}
			// Taken before getCoverageData, which inserts the type and would make every type look
			// known.
			final boolean isNew = !fData.containsKey(i.getType());
			final CoverageData data = getCoverageData(i.getType());
			data.addData(i.getTotal(), i.getReached());
			// A new type takes the other's minimum as it is; a known one keeps the stricter, e.g.
			// 80 and 90 give 90.
			data.setMinimumCoverage(isNew ? i.getMinimumCoverage() : Math.max(data.getMinimumCoverage(), i.getMinimumCoverage()));
			if (calculateResult)
			{
				data.calculateResult();
			}
			else
			{
				// Once a known type failed it stays failed, e.g. false merged with a passing part
				// stays false; a new type takes the other's result.
				data.setResult((isNew || data.getResult()) && i.getResult());
			}
		}
	}

	@Override
	public void addData(CoverageType type, long total, long reached)
	{
		getCoverageData(type).addData(total, reached);
	}

	@Override
	public void discardData(CoverageType type)
	{
		// Removing a type that is not there does nothing.
		fData.remove(type);
	}

	@Override
	public Coverage clone()
	{
		CoverageAdapter result = new CoverageAdapter();
		for (CoverageData i : fData.values())
		{
			// Each entry gets its own clone rather than the copy sharing this map's entries.
			result.fData.put(i.getType(), i.clone());
		}
		return result;
	}

	@Override
	public String toString()
	{
		return fData.values().toString();
	}
}
