/*
 * List of interface objects with lookups by id (flat or deep), by name, by name and source number,
 * and by a model object, plus a map keyed by NameKey. NameKey reduces an object to a name, with
 * null turned into the empty string, and a source number that is 0 unless given explicitly or
 * taken from a top-level static object.
 */
package com.obbebex.tessy.idb.api;

import com.obbebex.tessy.idb.api.types.IFObject;

import java.util.List;
import java.util.Map;

public interface IFObjectList extends List<IFObject> {
	public IFObject findId(Integer id);

	public IFObject findIdDeep(Integer value);

	public IFObject findId(Integer value, boolean deep);

	public IFObject findName(String name);

	public IFObject searchName(String name);

	public IFObject findNameKey(String name, Integer sourceno);

	public IFObject findObject(IFObject model);

	public IFObject remove(IFObject object);

	public static class NameKey {
		private final String fName;
		private final Integer fSourceno;

		public NameKey(String name) {
			fName = (null == name ? "" : name);
			fSourceno = 0;
		}

		/**
		 * Top-level global types are keyed by type name instead of object name. Top-level statics
		 * keep their source number, so equal names from different sources give unequal keys. Child
		 * objects and other scopes use source 0.
		 */
		public NameKey(IFObject obj) {
			if (obj.getParent() == null) {
				IFScope scope = obj.getScope();
				if (scope == IFScope.GLOBALTYPE) {
					fName = obj.getTypeName();
					fSourceno = 0;
				} else {
					if (scope == IFScope.STATIC) {
						fSourceno = obj.getSource();
					} else
						fSourceno = 0;
					String name = obj.getName();
					fName = (null == name ? "" : name);
				}
			} else {
				String name = obj.getName();
				fName = (null == name ? "" : name);
				fSourceno = 0;
			}
		}

		public NameKey(String name, Integer sourceno) {
			fName = (null == name ? "" : name);
			fSourceno = sourceno;
		}

		/**
		 * A source of 0 on the argument acts as a wildcard. new NameKey("x", 3).equals(new
		 * NameKey("x")) is true, but the reverse call compares 0 with 3 and is false.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null)
				return false;
			if (obj == this)
				return true;

			if (obj instanceof NameKey) {
				NameKey other = (NameKey) obj;
				if (fName.equals(other.fName)) {
					if (other.fSourceno != 0)
						return fSourceno.equals(other.fSourceno);
					return true;
				}
			}

			return false;
		}

		/**
		 * Combines name and source number with multiplier 29. For an empty name and source 0 this
		 * gives 29*(29*1+0)+0 = 841.
		 */
		@Override
		public int hashCode() {
			int result = 1;
			result = 29 * result + fName.hashCode();
			result = 29 * result + fSourceno.hashCode();
			return result;
		}
	}

	public Map<NameKey, IFObject> getNameMap();
}
