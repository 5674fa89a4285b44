package com.obbebex.tessy.idb.impl.alias;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * Alias Map with get and add methods to modify map
 * 
 */
@SuppressWarnings("serial")
public class AliasMap extends HashMap<Integer, ArrayList<AliasMap.Alias>> {

	/**
	 * Get the name of the Alias if alias matches for given ID and indices
	 * @param id    The ID of the symbol
	 * @param indices    If symbol is member of an array and then the aliases are indexed
	 * @return Found alias name or null if no alias matched
	 */
	public String get(Integer id, Integer[] indices) {
		// With indices, only aliases with the same indices match; without indices, a match needs
		// exactly one alias stored for the id, and that alias must have no indices.
		ArrayList<Alias> aliases = get(id);
		if (aliases != null) {
			if (indices != null) {
				// Check with indices
				for (Alias alias : aliases) {
					if ((alias.Indices != null) && compareIndices(indices, alias.Indices)) {
						return alias.AliasName;
					}
				}
			} else if (aliases.size() == 1) {
				// Not with indices, take single alias
				Alias alias = aliases.get(0);
				if (alias.Indices == null) {
					return alias.AliasName;
				}
			}
		}
		return null;
	}

	/**
	 * Duplicates are not filtered; the same name and indices can be added twice.
	 */
	protected void add(Integer id, String name, Integer[] indices) {
		ArrayList<Alias> aliases = get(id);
		if (aliases == null) {
			aliases = new ArrayList<Alias>();
			put(id, aliases);
		}
		Alias alias = new Alias(name, indices);
		aliases.add(alias);
	}

	private boolean compareIndices(Integer[] actualIndices, Integer[] aliasIndices) {
		if (actualIndices.length == aliasIndices.length) {
			for (int i = 0; i < actualIndices.length; ++i) {
				// Objects.equals compares Integer values; == would compare boxed references.
				if (!Objects.equals(actualIndices[i], aliasIndices[i])) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	protected class Alias {
		protected String AliasName;
		protected Integer[] Indices;
		
		Alias(String name, Integer[] indices) {
			AliasName = name;
			// Indices are copied, so later changes to the caller's array do not alter the alias.
			Indices = ((indices != null) ? indices.clone() : null);
		}
	};
}
