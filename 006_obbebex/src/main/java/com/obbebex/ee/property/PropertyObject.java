/*
 * Models a named node in a tree of property sets. Each node keeps its own properties and can pick
 * up inheritable properties from two sources: its parent and a separate object it inherits from.
 * getProperties merges those sources with the local list into a cached view. computeState
 * validates that view into severity bits and then has the root roll children's severities up
 * through validateChildren. Changes to a node are sent as events to its listeners. Child nodes and
 * inheriting nodes register themselves as listeners at construction, so they recompute their own
 * state and pass the event on to their own listeners.
 */
package com.obbebex.ee.property;

import com.obbebex.ee.model.FilteredTreeModel;
import com.obbebex.ee.util.Bitmask;
import com.obbebex.ee.util.Parser;
import com.obbebex.ee.util.Trace;
import com.obbebex.ee.util.XMLWritable;
import com.obbebex.ee.util.XMLWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.w3c.dom.Node;

public class PropertyObject implements PropertyObjectListener, XMLWritable
{
	/**
	 * Enablement bits live in the low byte of fState, and severities live higher up. The OK,
	 * QUESTION, INFORMATION, WARNING and ERROR bits describe the object itself, the PARENT_ bits
	 * the parent range, and the CHILD_ bits what validateChildren rolls up from children.
	 */
	public static final long PROPERTY_STATE_ENABLED = 0x01L;
	public static final long PROPERTY_STATE_ACTIVE = 0x02L;
	public static final long PROPERTY_STATE_PARENT_DISABLED = 0x04L;
	public static final long PROPERTY_STATE_DONT_PROPAGTE_STATE = 0x100L;

	public static final long PROPERTY_STATE_OK = 0x10000L;

	public static final long PROPERTY_STATE_QUESTION = 0x10000000L;
	public static final long PROPERTY_STATE_INFORMATION = 0x20000000L;
	public static final long PROPERTY_STATE_WARNING = 0x40000000L;
	public static final long PROPERTY_STATE_ERROR = 0x80000000L;

	public static final long PROPERTY_STATE_PARENT_QUESTION = 0x1000000L;
	public static final long PROPERTY_STATE_PARENT_INFORMATION = 0x2000000L;
	public static final long PROPERTY_STATE_PARENT_WARNING = 0x4000000L;
	public static final long PROPERTY_STATE_PARENT_ERROR = 0x8000000L;

	public static final long PROPERTY_STATE_CHILD_QUESTION = 0x100000L;
	public static final long PROPERTY_STATE_CHILD_INFORMATION = 0x200000L;
	public static final long PROPERTY_STATE_CHILD_WARNING = 0x400000L;
	public static final long PROPERTY_STATE_CHILD_ERROR = 0x800000L;

	public static final long PROPERTY_FLAG_SYSTEM = 0x01L;

	/**
	 * This flag sits above bit 31, outside every state mask, so clearing state bits in
	 * computeState or validateChildren never clears it.
	 */
	private static final long PROPERTY_FLAG_FILTERED = 0x100000000L;

	/**
	 * 0xf0010000 is OK | QUESTION | INFORMATION | WARNING | ERROR, that is, the object's own
	 * severity bits.
	 */
	private static final long PROPERTY_STATE_BITS = 0xf0010000L;
	private static final long PROPERTY_PARENT_STATE_BITS = 0x0f000000L;
	private static final long PROPERTY_CHILD_STATE_BITS = 0x00f00000L;
	/**
	 * The union is 0xfff10000, which covers own, parent and child severities but none of the
	 * enablement or filter flags.
	 */
	private static final long PROPERTY_ALL_STATE_BITS = PROPERTY_STATE_BITS | PROPERTY_CHILD_STATE_BITS
			| PROPERTY_PARENT_STATE_BITS;
	private static final long PROPERTY_INHERIT_MASK = 0xC83000B4L;

	private static final long PROPERTY_STATE_NONE = 0;

	/**
	 * Holds both the enablement, propagation and filter flags and the severity bits that
	 * computeState and validateChildren write.
	 */
	protected Bitmask fState;
	protected String fName;
	protected String fPathName;
	protected PropertyObject fParent;
	protected PropertyObject fInherited;
	/**
	 * Only the properties set on this object itself; inherited entries appear only in
	 * fAllProperties.
	 */
	protected PropertyList fProperties;
	/**
	 * Cache of the merged view built by getProperties; it is set to null whenever the local list
	 * or an upstream object changes, so the next read rebuilds it.
	 */
	protected PropertyList fAllProperties;
	/**
	 * Filled by each child's constructor, which adds the child to its parent's list.
	 */
	protected List<PropertyObject> fChildren = new ArrayList<PropertyObject>();
	protected Set<PropertyObjectListener> fListeners = new HashSet<PropertyObjectListener>();
	/**
	 * Maps a property name to the value to restore: a Property for non-inherited entries, a String
	 * for inherited ones, or a Long holding flags when the inherited factory string was empty.
	 */
	private Map<String, Object> fFactoryProperties = new HashMap<String, Object>();
	/**
	 * Names whose factory value was recorded by putProperty rather than by loading; removing the
	 * local entry also forgets these factory values.
	 */
	private Set<String> fOverwritenFactoryProperties = new HashSet<String>();

	/**
	 * Starts enabled and active. It registers as a listener on the parent and on the inherit
	 * source so their change events reach propertyObjectChange. It then merges flags from the
	 * inherit source.
	 */
	public PropertyObject(String name, PropertyObject parent, PropertyObject inheritFrom)
	{
		fName = name;
		fParent = parent;
		fInherited = inheritFrom;
		fState = new Bitmask(PROPERTY_STATE_ENABLED | PROPERTY_STATE_ACTIVE);
		fProperties = new PropertyList();

		if (fParent != null)
		{
			fParent.addPropertyChangeObjectListener(this);
			fParent.fChildren.add(this);
		}
		if (fInherited != null)
		{
			fInherited.addPropertyChangeObjectListener(this);
			inheritFlags(fInherited);
		}
	}

	/**
	 * Builds the object from an XML node, taking the name from its "name" attribute when none is
	 * given. Only an explicit enabled="false" disables it.
	 */
	public PropertyObject(String name, PropertyObject parent, PropertyObject inheritFrom, Node data)
	{
		this((name != null) ? name : Parser.getStringValue(data, "name"), parent, inheritFrom);
		if (Parser.hasAttribute(data, "enabled"))
		{
			if (Parser.getBooleanValue(data, "enabled") == false)
			{
				fState.clear(PROPERTY_STATE_ENABLED);
			}
		}
		Node properties = Parser.getChild(data, "properties");
		if (properties != null)
		{
			// The inherit-source flags were merged inside this() against the list now replaced, so
			// here only the parent's flags are merged into the loaded properties.
			fProperties = Parser.getPropertyList(properties);
			if (fParent != null)
			{
				inheritFlags(fParent);
			}
			for (Entry<String, Property> i : fProperties.entrySet())
			{
				// force is false, so these loaded factory values are not marked as overwritten and
				// survive removal of the local entry.
				addFactoryValue(i.getKey(), i.getValue(), false);
			}
		}
		// Not forced, so validation is delayed when the object or an ancestor is disabled or
		// inactive.
		this.revalidate(fProperties, false);
	}

	public PropertyObject getParent()
	{
		return fParent;
	}

	public String getName()
	{
		return fName;
	}

	public String toString()
	{
		return fName;
	}

	/**
	 * Fires NAME_CHANGED with the old name as old value and the new name as new value.
	 */
	public void setName(String name)
	{
		String oldName = fName;
		fName = name;
		fireNameChange(oldName);
	}

	/**
	 * Walks up the parent chain, so a node counts as filtered when any ancestor has the filter
	 * flag.
	 */
	public boolean isFiltered()
	{
		if (fState.isSet(PROPERTY_FLAG_FILTERED))
		{
			return true;
		}
		if (fParent != null)
		{
			return fParent.isFiltered();
		}
		return false;
	}

	public void setFiltered(boolean value)
	{
		if (value)
		{
			fState.set(PROPERTY_FLAG_FILTERED);
		} else
		{
			fState.clear(PROPERTY_FLAG_FILTERED);
		}
	}

	/**
	 * Returns true when no factory value was recorded, and false when the local entry is missing.
	 * Otherwise it compares the current string form with the recorded value. A Long was recorded
	 * for an empty inherited factory string, so it matches only an empty current value. Any other
	 * recorded type is never a match.
	 */
	public boolean isFactorySetting(String name)
	{
		Object factoryValue = fFactoryProperties.get(name);
		if (factoryValue == null)
		{
			return true;
		}

		Property property = fProperties.get(name);
		if (property == null)
		{
			return false;
		}

		String actualValue = property.toString();
		String savedFactoryValue = null;
		if (factoryValue instanceof Long)
		{
			savedFactoryValue = "";
		} else if (factoryValue instanceof String)
		{
			savedFactoryValue = factoryValue.toString();
		} else if (factoryValue instanceof Property)
		{
			savedFactoryValue = factoryValue.toString();
		} else
		{
			return false;
		}

		if (actualValue.equals(savedFactoryValue))
		{
			return true;
		}

		return false;
	}

	public void addPropertyChangeObjectListener(PropertyObjectListener listener)
	{
		fListeners.add(listener);
	}

	public void removePropertyObjectChangeListener(PropertyObjectListener listener)
	{
		fListeners.remove(listener);
	}

	/**
	 * Setting the don't-propagate bit stops computeEnabled in children and inheritors from
	 * treating this object's disabled state as theirs.
	 */
	public void setPropragateState(boolean propagate)
	{
		if (propagate)
		{
			fState.clear(PROPERTY_STATE_DONT_PROPAGTE_STATE);
		} else
		{
			fState.set(PROPERTY_STATE_DONT_PROPAGTE_STATE);
		}
	}

	/**
	 * Discards the merged cache and validates the rebuilt view even if inactive. It then
	 * recomputes state with children forced. Nothing happens when the object is disabled and force
	 * is false.
	 */
	public void revalidate(boolean force)
	{
		if (force || getEnabled())
		{
			fAllProperties = null;
			this.revalidate(getProperties(), true);
			computeState(true);
		}
	}

	/**
	 * The old state is captured first so the STATE_CHANGED event carries it. computeState is
	 * forced here so severities are refreshed even after disabling. The root then rolls the
	 * children's severities up again.
	 */
	public void setEnabled(boolean enabled)
	{
		long saveState = fState.get();
		if (enabled)
		{
			fState.set(PROPERTY_STATE_ENABLED);
		} else
		{
			fState.clear(PROPERTY_STATE_ENABLED);
		}
		this.revalidate(getProperties(), false);
		computeState(true);
		getRootObject().validateChildren(false);
		fireStateChange(saveState);
	}

	/**
	 * Reads the bits only; unlike isEnabled, it does not re-check the parent and inherit-source
	 * chains.
	 */
	public boolean getEnabled()
	{
		return (fState.isSet(PROPERTY_STATE_ENABLED) && fState.isNotSet(PROPERTY_STATE_PARENT_DISABLED));
	}

	public void setActive(boolean active)
	{
		if (active)
		{
			fState.set(PROPERTY_STATE_ACTIVE);
		} else
		{
			fState.clear(PROPERTY_STATE_ACTIVE);
		}
	}

	public boolean getActive()
	{
		return fState.isSet(PROPERTY_STATE_ACTIVE);
	}

	/**
	 * True only when every local entry matches its factory value and every recorded factory name
	 * still has a local entry.
	 */
	public boolean hasFactorySettings()
	{
		for (String key : fProperties.keySet())
		{
			if (!isFactorySetting(key))
			{
				return false;
			}
		}
		for (String key : fFactoryProperties.keySet())
		{
			if (!fProperties.contains(key))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Replaces the local list without clearing fAllProperties or revalidating, so callers must
	 * trigger those themselves.
	 */
	public PropertyList setProperties(PropertyList newList)
	{
		fProperties = newList;
		return newList;
	}

	/**
	 * A factory value recorded by putProperty is forgotten with the entry, so restoreProperty
	 * cannot bring it back afterwards. Child listeners receive REMOVED and drop their own local
	 * entry of the same name.
	 */
	public Property removeProperty(String name)
	{
		Property result = fProperties.remove(name);
		if (fOverwritenFactoryProperties.contains(name))
		{
			fOverwritenFactoryProperties.remove(name);
			fFactoryProperties.remove(name);
		}
		fAllProperties = null;
		this.revalidate(getProperties(), false);
		fireRemoved(name);
		return result;
	}

	private void invalidate(PropertyList list)
	{
		for (Entry<String, Property> i : list.entrySet())
		{
			i.getValue().invalidate();
		}
	}

	private void validate(PropertyList list)
	{
		for (Entry<String, Property> i : list.entrySet())
		{
			i.getValue().validate(i.getKey(), list);
		}
	}

	/**
	 * Skipped unless the object and its ancestors are enabled and it is active, or force is set.
	 * All entries are invalidated and then validated.
	 */
	private void revalidate(PropertyList list, boolean force)
	{
		Trace.print(32, "revalidate <" + this.getPath() + ">");
		if ((isEnabled() && getActive()) || force)
		{
			Trace.println(32, " OK");
			invalidate(list);
			validate(list);
			// Each validate call receives the whole list, so this second pass re-checks non-empty
			// entries still invalid after the first pass. File and directory entries without a '$'
			// are always validated again.
			for (Entry<String, Property> i : list.entrySet())
			{
				String key = i.getKey();
				Property property = i.getValue();

				String value = property.toString();
				if (value.length() > 0)
				{
					if (!property.isValid())
					{
						property.invalidate();
						property.validate(key, list);
					} else if (property instanceof FileOrDirectoryProperty)
					{
						if (value.indexOf('$') == -1)
						{
							property.invalidate();
							property.validate(key, list);
						}
					}
				}
			}
		} else
		{
			Trace.println(32, " delayed");
		}
	}

	public void restoreProperty(String name)
	{
		restorePropertyImpl(name, true);
	}

	/**
	 * Does nothing when no factory value is recorded. A local entry restores itself; validate
	 * controls whether the state is recomputed and an event fired. Otherwise an entry is rebuilt
	 * from the merged view, or the recorded Property is put back.
	 */
	public void restorePropertyImpl(String name, boolean validate)
	{
		Object factoryValue = fFactoryProperties.get(name);
		if (factoryValue == null)
		{
			return;
		}

		Property property = fProperties.get(name);
		if (property != null)
		{
			property.restoreFactoryValue();
			if (validate)
			{
				long saveState = fState.get();
				this.revalidate(getProperties(), false);
				computeState(false);
				fireStateChange(saveState);
			}
		} else
		{
			Property sourceProperty;
			if (null != (sourceProperty = getProperties().get(name)))
			{
				// The inherited copy is overwritten with the factory string or flags, and the
				// property returned by overwrite goes through putProperty. putProperty may then
				// drop it as equal to the source.
				Property newProperty = sourceProperty.inherit();
				Property oldProperty = null;
				if (factoryValue instanceof String)
				{
					oldProperty = newProperty.overwrite(factoryValue);
				} else if (factoryValue instanceof Long)
				{
					oldProperty = newProperty.overwrite("", 0L, ((Long) factoryValue).longValue());
				} else
				{
					return;
				}
				putProperty(name, oldProperty);
			} else if (factoryValue instanceof Property)
			{
				putProperty(name, (Property) factoryValue);
			}
		}
	}

	/**
	 * Iterates over a copy of the keys because putProperty, reached through restorePropertyImpl,
	 * can add or remove factory entries. Validation and the event happen once at the end instead
	 * of per key.
	 */
	public void restoreProperties()
	{
		for (String key : new ArrayList<String>(fFactoryProperties.keySet()))
		{
			restorePropertyImpl(key, false);
		}
		long saveState = fState.get();
		this.revalidate(getProperties(), false);
		computeState(false);
		fireStateChange(saveState);
	}

	/**
	 * The inherit source is checked before the parent. If an inheritable source entry equals the
	 * new property and the new property has no overwrite flags, the local entry is redundant. It
	 * is removed, and the source entry is returned. Otherwise the property is stored locally and
	 * the replaced entry is returned.
	 */
	public Property putProperty(String name, Property property)
	{
		Property oldProperty = null;
		Property sourceProperty;
		if (fInherited != null && null != (sourceProperty = fInherited.getProperties().get(name)))
		{
			if (sourceProperty.isInheritable())
			{
				if (sourceProperty.equals(property) && !property.isOverwriteFlags())
				{
					oldProperty = sourceProperty;
				}
			}
		}
		if (oldProperty == null && fParent != null && null != (sourceProperty = fParent.getProperties().get(name)))
		{
			if (sourceProperty.isInheritable())
			{
				if (sourceProperty.equals(property) && !property.isOverwriteFlags())
				{
					oldProperty = sourceProperty;
				}
			}
		}

		fAllProperties = null;
		if (oldProperty == null)
		{
			oldProperty = fProperties.put(name, property);
			// The first time a name is put, the factory value of the entry being replaced is
			// recorded and marked as overwritten.
			if (!fFactoryProperties.containsKey(name))
			{
				addFactoryValue(name, oldProperty, true);
			}
		} else
		{
			fProperties.remove(name);
			if (fOverwritenFactoryProperties.contains(name))
			{
				fOverwritenFactoryProperties.remove(name);
				fFactoryProperties.remove(name);
			}
		}
		long saveState = fState.get();
		this.revalidate(getProperties(), false);
		computeState(false);
		fireStateChange(saveState);
		return oldProperty;
	}

	/**
	 * Applies the given flags to the property before the normal put, so they take part in the
	 * overwrite-flag check.
	 */
	public Property putProperty(String name, Property property, long additionalFlags)
	{
		property.setFlags(additionalFlags);
		return putProperty(name, property);
	}

	/**
	 * Recomputes lazily when the state bits read as not set, for example after a delayed
	 * computeState.
	 */
	public long getState()
	{
		if (fState.isNotSet(PROPERTY_ALL_STATE_BITS))
		{
			computeState(false);
		}
		return fState.get();
	}

	public Property getProperty(String name)
	{
		return fProperties.get(name);
	}

	/**
	 * Editable only when enabled, active and the merged view has at least one entry.
	 */
	public boolean isEditable()
	{
		if (getEnabled() && getActive())
		{
			if (getProperties().entrySet().isEmpty())
			{
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Iterates the source's merged view but looks up with getProperty, so only the source's own
	 * local entries are cloned in. Each putProperty call revalidates and fires its own event.
	 */
	public void copyProperties(PropertyObject source)
	{
		for (Entry<String, Property> i : source.getProperties().entrySet())
		{
			String key = i.getKey();
			Property property = source.getProperty(key);
			if (property != null)
			{
				putProperty(key, (Property) property.clone());
			}
		}
	}

	/**
	 * The inherit source's inheritable entries are added first and the parent's second, so a
	 * parent entry replaces one with the same key. Local entries then win when they carry
	 * overwrite flags or differ from the inherited one.
	 */
	public PropertyList getProperties()
	{
		if (fAllProperties != null)
		{
			Trace.println(32, "getProperties <" + this.getPath() + "> ["
					+ NumberProperty.toHexString(fState.get()) + "] cached");
			return fAllProperties;
		}

		Trace.println(32, "getProperties <" + this.getPath() + "> ["
				+ NumberProperty.toHexString(fState.get()) + "] computed");
		fAllProperties = new PropertyList();
		if (fInherited != null)
		{
			for (Entry<String, Property> i : fInherited.getProperties().entrySet())
			{
				String key = i.getKey();
				Property inherited = i.getValue();
				if (inherited.isInheritable())
				{
					fAllProperties.put(key, inherited.inherit());
				}
			}
		}
		if (fParent != null)
		{
			for (Entry<String, Property> i : fParent.getProperties().entrySet())
			{
				String key = i.getKey();
				Property inherited = i.getValue();
				if (inherited.isInheritable())
				{
					fAllProperties.put(key, inherited.inherit());
				}
			}
		}

		// A local entry equal to its inherited one without overwrite flags is removed from
		// fProperties. Building the view therefore also prunes the local list. For example, a
		// local "x" equal to the parent's inheritable "x" is dropped, and the view keeps the
		// parent's copy.
		List<String> duplicates = new ArrayList<String>();
		for (Entry<String, Property> i : fProperties.entrySet())
		{
			String key = i.getKey();
			Property myProperty = i.getValue();

			if (fAllProperties.contains(key))
			{
				Property inherited = fAllProperties.get(key);
				if (myProperty.isOverwriteFlags())
				{
					fAllProperties.put(key, myProperty);
				} else if (!inherited.equals(myProperty))
				{
					fAllProperties.put(key, myProperty);
				} else
				{
					duplicates.add(key);
				}
			} else
			{
				fAllProperties.put(key, myProperty);
			}
		}

		Iterator i = duplicates.iterator();
		String key;
		while (i.hasNext())
		{
			key = (String) i.next();
			fProperties.remove(key);
		}

		// Inherited copies that are not overwritten are validated again against the merged view,
		// because their own source validated them against a different list.
		for (Entry<String, Property> entry : fAllProperties.entrySet())
		{
			key = entry.getKey();
			Property property = entry.getValue();
			if (property.isInherited() && !property.isOverwritten() && property.isValidate())
			{
				property.invalidate();
				property.validate(key, fAllProperties);
			}
		}
		return fAllProperties;
	}

	/**
	 * Starts at OK and ORs in ERROR and WARNING from the property; for example, an entry with an
	 * error yields 0x80010000. With validate set, the flags are adjusted for the check and
	 * restored afterwards when the saved flags were non-zero.
	 */
	private long getPropertyState(String key, Property property, PropertyList valueList, boolean validate)
	{
		long state = PROPERTY_STATE_OK;
		if (property != null)
		{
			long saveFlags = 0L;
			if (validate)
			{
				// temporarily adjust the flags for validation, restored below
				saveFlags = property.getFlags();
				property.setFlags((saveFlags | Property.PROPERTY_FLAG_INHERITED) & ~0x3000340L);
			}
			if (property.isSet(Property.PROPERTY_FLAG_VALIDATE))
			{
				property.validate(key, valueList);
			}
			if (property.hasError())
			{
				state |= PROPERTY_STATE_ERROR;
			}
			if (property.hasWarning())
			{
				state |= PROPERTY_STATE_WARNING;
			}
			if (saveFlags != 0L)
			{
				property.setFlags(saveFlags);
			}
		}
		return state;
	}

	/**
	 * For a key with no local entry, the parent's merged entry is checked first. An inherit-source
	 * entry is consulted only when the parent has none. An always-valid parent entry that fails
	 * counts as ERROR only when the parent set the key itself. An inherit-source entry that fails
	 * and is not always valid counts as WARNING.
	 */
	private long getPropertyState(String key, PropertyList valueList, PropertyList parentValueList,
			PropertyList inheritedValueList)
	{
		Property property = fProperties.get(key);
		long state = PROPERTY_STATE_OK;
		if (property == null)
		{
			if (parentValueList != null)
			{
				property = parentValueList.get(key);
				if (property != null)
				{
					long parentState = getPropertyState(key, property, valueList, true);
					if (parentState != PROPERTY_STATE_OK)
					{
						if (property.isAlwaysValid())
						{
							if (fParent.fProperties.contains(key))
							{
								state = PROPERTY_STATE_ERROR;
							}
						}
					}
				}
			}
			if (property == null)
			{
				if (inheritedValueList != null)
				{
					property = inheritedValueList.get(key);
					if (property != null)
					{
						long inheritedState = getPropertyState(key, property, valueList, true);
						if (inheritedState != PROPERTY_STATE_OK)
						{
							if (property.isAlwaysValid())
							{
								if (fInherited.fProperties.contains(key))
								{
									if (property.isEmpty() && property.isNotEmpty())
									{
										state = PROPERTY_STATE_ERROR;
									} else
									{
										state = PROPERTY_STATE_WARNING;
									}
								}
							} else
							{
								state = PROPERTY_STATE_WARNING;
							}
						}
					}
				}
			}
		} else
		{
			// Local entries flagged as inherited are checked as they are; other local entries
			// marked always valid are never reported.
			if (property.isInherited())
			{
				state = getPropertyState(key, property, valueList, false);
			} else
			{
				if (property.isAlwaysValid())
				{
					return PROPERTY_STATE_OK;
				}
				return getPropertyState(key, property, valueList, false);
			}
		}
		return state;
	}

	/**
	 * Returns the highest severity in this subtree. Unless forced, a disabled or filtered node is
	 * skipped and returns 0. Inactive or disabled children are skipped too. A leaf returns its own
	 * state bits.
	 */
	private long validateChildren(boolean force)
	{
		Trace.print(32, "validateChildren <" + this.getPath() + "> ["
				+ NumberProperty.toHexString(fState.get()) + "]");
		if (force)
		{
			Trace.println(32, " forced");
		} else if (!getEnabled() || isFiltered())
		{
			Trace.println(32, " delayed");
			return 0;
		} else
		{
			Trace.println(32, " OK");
		}

		fState.clear(PROPERTY_CHILD_STATE_BITS);
		if (fChildren.isEmpty())
		{
			return getState() & PROPERTY_STATE_BITS;
		}

		long myState = fState.get() & PROPERTY_STATE_BITS;
		long childState = PROPERTY_STATE_NONE;
		for (PropertyObject i : fChildren)
		{
			if (!i.getActive() || !i.getEnabled())
			{
				if (!force)
				{
					continue;
				}
			}
			childState |= i.validateChildren(force);
		}
		// The comparison works as a severity order because ERROR has the highest bit. For example,
		// a child's 0x80010000 exceeds an own 0x10000.
		if (childState > myState)
		{
			// shift the children's state bits into the child state range
			fState.set((childState >> 8) & PROPERTY_CHILD_STATE_BITS);
			return childState;
		}
		return myState;
	}

	/**
	 * Cached after the first call; for example, child "b" under root "a" yields "a.b".
	 */
	public String getPath()
	{
		if (fPathName == null)
		{
			if (fParent != null)
			{
				fPathName = fParent.getPath() + '.' + fName;
			} else
			{
				fPathName = fName;
			}
		}
		return fPathName;
	}

	private PropertyObject getRootObject()
	{
		if (fParent != null)
		{
			return fParent.getRootObject();
		}
		return this;
	}

	/**
	 * Sets PARENT_DISABLED when the parent, or else the inherit source, is disabled or
	 * parent-disabled, unless that object has the don't-propagate bit. The inherit source is
	 * checked only when the parent did not disable this object.
	 */
	private boolean computeEnabled()
	{
		boolean parentDisabled = false;
		if (fParent != null)
		{
			Bitmask state = new Bitmask(fParent.fState);
			if (state.isNotSet(PROPERTY_STATE_DONT_PROPAGTE_STATE))
			{
				parentDisabled = state.isNotSet(PROPERTY_STATE_ENABLED) || state.isSet(PROPERTY_STATE_PARENT_DISABLED);
			}
		}
		if (!parentDisabled)
		{
			if (fInherited != null)
			{
				Bitmask state = new Bitmask(fInherited.fState);
				if (state.isNotSet(PROPERTY_STATE_DONT_PROPAGTE_STATE))
				{
					parentDisabled = state.isNotSet(PROPERTY_STATE_ENABLED)
							|| state.isSet(PROPERTY_STATE_PARENT_DISABLED);
				}
			}
		}
		if (parentDisabled)
		{
			fState.set(PROPERTY_STATE_PARENT_DISABLED);
		} else
		{
			fState.clear(PROPERTY_STATE_PARENT_DISABLED);
		}
		return (fState.isSet(PROPERTY_STATE_ENABLED | PROPERTY_STATE_PARENT_DISABLED));
	}

	/**
	 * Recurses up both the parent and the inherit-source chains. It marks this object
	 * PARENT_DISABLED when any ancestor reports disabled.
	 */
	private boolean isEnabled()
	{
		boolean enabled = computeEnabled();

		if (enabled)
		{
			if (fParent != null)
			{
				enabled = fParent.isEnabled();
			}
			if (enabled)
			{
				if (fInherited != null)
				{
					enabled = fInherited.isEnabled();
				}
			}
			if (!enabled)
			{
				fState.set(PROPERTY_STATE_PARENT_DISABLED);
			}
		}
		return enabled;
	}

	/**
	 * Unless forced, it returns 0 without touching fState when disabled, inactive or filtered.
	 * Otherwise all severity bits are cleared, OK is set, and each merged key's state is ORed in.
	 * The return value also carries the non-severity flags present in fState.
	 */
	private long computeState(boolean validateChildren)
	{
		Trace.print(32, "computeState <" + this.getPath() + "> ["
				+ NumberProperty.toHexString(fState.get()) + "]");
		if (validateChildren)
		{
			Trace.println(32, " forced");
		} else if (!isEnabled() || !getActive() || isFiltered())
		{
			Trace.println(32, " delayed");
			return PROPERTY_STATE_NONE;
		} else
		{
			Trace.println(32, " OK");
		}
		fState.clear(PROPERTY_ALL_STATE_BITS);
		fState.set(PROPERTY_STATE_OK);

		long propertyState = fState.get();

		PropertyList valueList = getProperties();

		PropertyList parentValueList = null;
		if (fParent != null)
		{
			parentValueList = fParent.getProperties();
		}

		PropertyList inheritedValueList = null;
		if (fInherited != null)
		{
			inheritedValueList = fInherited.getProperties();
		}

		for (Entry<String, Property> i : valueList.entrySet())
		{
			propertyState |= getPropertyState(i.getKey(), valueList, parentValueList, inheritedValueList);
		}

		fState.set(propertyState);
		// The root re-aggregates the whole tree, so ancestors pick up this object's new severity
		// in their child bits.
		getRootObject().validateChildren(false);
		return propertyState;
	}

	/**
	 * For each local entry flagged as inherited, ORs in the other object's overwrite flags for the
	 * same key. When the entry already has overwrite flags, the mask becomes a subset of its own
	 * flags, so the OR changes nothing.
	 */
	private void inheritFlags(PropertyObject other)
	{
		for (Entry<String, Property> i : fProperties.entrySet())
		{
			String key = i.getKey();
			Property inherited = i.getValue();
			long oldFlags = inherited.getFlags();
			// flags taken over from the other object's property
			long mask = Property.PROPERTY_OVERWRITE_FLAGS;
			if (inherited.isOverwriteFlags())
			{
				mask &= oldFlags;
			}
			if (inherited.isInherited())
			{
				Property myProperty = other.fProperties.get(key);
				if (myProperty != null)
				{
					inherited.setFlags(oldFlags | (myProperty.getFlags() & mask));
				}
			}
		}
	}

	/**
	 * Records nothing when the property has no factory value. force marks the name as overwritten,
	 * tying the record to the local entry's lifetime.
	 */
	private void addFactoryValue(String name, Property property, boolean force)
	{
		String factoryValue = property.getFactoryValue();
		if (factoryValue != null)
		{
			if (!property.isInherited())
			{
				fFactoryProperties.put(name, property.getFactoryProperty());
			} else if (factoryValue.length() == 0)
			{
				fFactoryProperties.put(name, new Long(property.getFlags()));
			} else
			{
				fFactoryProperties.put(name, factoryValue);
			}
			if (force)
			{
				fOverwritenFactoryProperties.add(name);
			}
		}
	}

	private void fireRemoved(String name)
	{
		PropertyObjectChangeEvent event = new PropertyObjectChangeEvent(this, PropertyObjectChangeEvent.REMOVED, name, null);
		Trace.println(2, getClass().getName() + " <" + getName() + "> send propertyChange <REMOVED key='"
				+ name + "'>");
		fireChangeEvent(event);
	}

	private void fireNameChange(String oldName)
	{
		PropertyObjectChangeEvent event = new PropertyObjectChangeEvent(this, PropertyObjectChangeEvent.NAME_CHANGED, oldName, fName);
		Trace.println(2, getClass().getName() + " <" + getName() + "> send propertyChange <NAME old='"
				+ oldName + "' new='" + getName() + "'>");
		fireChangeEvent(event);
	}

	/**
	 * The new value comes from a fresh computeState(false), which is 0 when that call is delayed.
	 */
	private void fireStateChange(long oldState)
	{
		Long oldValue = new Long(oldState);
		Long newValue = new Long(computeState(false));
		PropertyObjectChangeEvent event = new PropertyObjectChangeEvent(this, PropertyObjectChangeEvent.STATE_CHANGED, oldValue, newValue);
		Trace.println(2, getClass().getName() + " <" + getName() + "> send propertyChange <STATE old='"
				+ NumberProperty.toHexString(oldState) + "' new='" + NumberProperty.toHexString(newValue.longValue())
				+ "'>");
		fireChangeEvent(event);
	}

	/**
	 * Non-tree-model listeners, including child and inheriting objects, are prepended and tree
	 * models appended. Every other listener therefore handles the event before any
	 * FilteredTreeModel.
	 */
	private void fireChangeEvent(PropertyObjectChangeEvent event)
	{
		List<PropertyObjectListener> listeners = new ArrayList<PropertyObjectListener>();
		for (PropertyObjectListener listener : fListeners)
		{
			if (listener instanceof FilteredTreeModel)
			{
				listeners.add(listener);
			} else
			{
				listeners.add(0, listener);
			}
		}
		for (PropertyObjectListener listener : listeners)
		{
			listener.propertyObjectChange(event);
		}
	}

	/**
	 * Tree models are skipped here, so a forwarded event reaches only objects further down, which
	 * forward it again in turn.
	 */
	private void forwardChangeEvent(PropertyObjectChangeEvent event)
	{
		for (PropertyObjectListener listener : fListeners)
		{
			if (!(listener instanceof FilteredTreeModel))
			{
				listener.propertyObjectChange(event);
			}
		}
	}

	/**
	 * Called for events from the parent or the inherit source. STATE_CHANGED and REMOVED drop the
	 * merged cache and recompute state. REMOVED also deletes this object's own entry of that name.
	 * Every event is then forwarded unchanged, so the original source stays on it.
	 */
	public void propertyObjectChange(PropertyObjectChangeEvent event)
	{
		if (event.getChange() == PropertyObjectChangeEvent.STATE_CHANGED)
		{
			fAllProperties = null;
			long oldState = fState.get();
			computeState(false);
			long newState = fState.get();
			Trace.println(2, getClass().getName() + " <" + getName() + "> forward propertyChange <STATE old='"
					+ NumberProperty.toHexString(oldState) + "' new='" + NumberProperty.toHexString(newState) + "'>");
		} else if (event.getChange() == PropertyObjectChangeEvent.NAME_CHANGED)
		{
			Trace.println(2, getClass().getName() + " <" + getName() + "> forward propertyChange <NAME old='"
					+ getName() + "' new='" + getName() + "'>");
		} else if (event.getChange() == PropertyObjectChangeEvent.REMOVED)
		{
			String name = event.oldValue().toString();
			fAllProperties = null;
			fProperties.remove(name);
			fState.get();
			computeState(false);
			fState.get();
			Trace.println(2, getClass().getName() + " <" + getName() + "> forward propertyChange <REMOVED key='"
					+ name + "'>");
		}
		forwardChangeEvent(event);
	}

	/**
	 * Traces at level 16 the state and flags of the first entry found: the local one, else the
	 * parent's, else the inherit source's. For the latter two it also traces an inherited copy
	 * checked against this object's view.
	 */
	public void dumpPropertyFlags(String key)
	{
		Property own = fProperties.get(key);
		Property inherited = null;
		Property parent = null;

		if (fParent != null)
		{
			parent = fParent.getProperties().get(key);
		}

		if (fInherited != null)
		{
			inherited = fInherited.getProperties().get(key);
		}
		Trace.println(16, "Property: <" + key + ">");

		if (own != null)
		{
			Trace.println(16, "Own property       ["
					+ NumberProperty.toHexString(getPropertyState(key, own, getProperties(), false)) + "] "
					+ own.getFlagsAsString());
		} else if (parent != null)
		{
			Trace.println(16, "Parent property    ["
					+ NumberProperty.toHexString(getPropertyState(key, parent, fParent.getProperties(), true)) + "] "
					+ parent.getFlagsAsString());
			Property child = parent.inherit();
			Trace.println(16, "as inheritedy      ["
					+ NumberProperty.toHexString(getPropertyState(key, child, getProperties(), false)) + "] "
					+ child.getFlagsAsString());
		} else if (inherited != null)
		{
			Trace.println(16, "Inherited property ["
					+ NumberProperty.toHexString(getPropertyState(key, inherited, fInherited.getProperties(), true)) + "] "
					+ inherited.getFlagsAsString());
			Property child = inherited.inherit();
			Trace.println(16, "as inheritedy      ["
					+ NumberProperty.toHexString(getPropertyState(key, child, getProperties(), false)) + "] "
					+ child.getFlagsAsString());
		} else
		{
			Trace.println(16, "Property not found");
		}
	}

	/**
	 * With validateAll, state is recomputed with children forced before it is traced.
	 */
	public void dumpObject(boolean validateAll)
	{
		if (validateAll)
		{
			computeState(true);
		}
		Trace.println(16, "State [" + NumberProperty.toHexString(fState.get()) + "] ");
	}

	/**
	 * Writes only the local properties, so inherited entries are not serialized.
	 */
	public XMLWriter.Node toXML()
	{
		return fProperties.toXML();
	}
}
