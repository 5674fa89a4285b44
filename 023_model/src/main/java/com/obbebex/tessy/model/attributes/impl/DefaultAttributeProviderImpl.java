/*
 * Resolves the attributes a provider exposes by merging three sources: its own stored attributes,
 * those of an assigned attribute set, and the merged list of the provider returned by
 * getParentProvider. Every change goes through doPut, doRemove, doSetValue or doSetFlags. These
 * update the in-memory map, mirror the change to the persistence proxy and invalidate the cache by
 * moving its timestamp forward. Reads go through doGetAttributesMap. It reuses the cached map
 * while no newer timestamp is reported by this cache, the assigned environment or any ancestor,
 * and otherwise rebuilds it, pruning stale own entries on the way. List-style reads delegate to a
 * fresh attribute list over that map, and list mutators throw.
 */
package com.obbebex.tessy.model.attributes.impl;

import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.Attribute.Flag;
import com.obbebex.tessy.model.attributes.Attribute.Type;
import com.obbebex.tessy.model.attributes.AttributeList;
import com.obbebex.tessy.model.attributes.AttributeProvider;
import com.obbebex.tessy.model.attributes.AttributeSet;
import com.obbebex.tessy.model.attributes.DefaultAttributeProvider;
import com.obbebex.tessy.model.common.api.Environment;
import com.obbebex.tessy.model.common.api.EnvironmentProvider;
import com.obbebex.tessy.model.persistence.api.IAttributeProviderDAO;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Resolve the attributes.
 *
 */
public abstract class DefaultAttributeProviderImpl implements AttributeProvider {
	/**
	 * Attributes stored on this provider itself, keyed by name. The field is null rather than
	 * empty when there are none: the constructor leaves it null for an empty persisted list and
	 * doRemove resets it to null once emptied. Every reader therefore checks for null.
	 */
	private Map<String, Attribute<?>> fAttributes;
	/**
	 * Explicitly assigned set. When it is null, getAttributeSet may fall back to the set of a
	 * parent environment provider.
	 */
	private AttributeSet fAttributeSet;
	/**
	 * Never null once constructed; every change to own attributes is mirrored here.
	 */
	private IAttributeProviderDAO fPersistanceProxy;
	/**
	 * Last merged result plus its timestamp; null until the first read or assign(AttributeSet).
	 * Invalidation keeps the object but nulls its map and sets the timestamp to nanoTime()+1.
	 * Children compare their cache time against this provider's getTimeStamp, so the bump makes
	 * them rebuild too.
	 */
	private AttributeCache fCache;
	
	/**
	 * Rejects a null proxy, then loads the persisted attributes into the own map. Duplicate names
	 * in the persisted list keep the last entry.
	 */
	public DefaultAttributeProviderImpl(IAttributeProviderDAO persitance, AttributeSet attribute_set) {
		if(null==persitance){
			throw new IllegalArgumentException("null persitence object passed in"); //$NON-NLS-1$
		}
		fPersistanceProxy= persitance;
		fAttributeSet= attribute_set;
		
		// The proxy must return a non-null collection, since isEmpty is called on it directly.
		Collection<Attribute<?>> attributes= this.fPersistanceProxy.getAttributeList();
		
		if(attributes.isEmpty()){
			return;
		}
		fAttributes= new HashMap<String, Attribute<?>>();
		for (Attribute<?> attribute : attributes) {
			fAttributes.put(attribute.getName(), attribute);
		}
	}
	
	/**
	 * Replaces the set without pruning own attributes, notifying children or touching the cache,
	 * unlike assign(AttributeSet).
	 */
	void setup(final AttributeSet attributeSet) {
		fAttributeSet= attributeSet;
	}

	/**
	 * Private, so subclasses must use the constructor that requires a proxy.
	 */
	private DefaultAttributeProviderImpl() {
		//disable default constructor
	}

	/**
	 * Returns the newest of the cache timestamp, the assigned environment's timestamp and the
	 * parent's timestamp. The environment is consulted only when a cache exists. With no cache,
	 * the current nanoTime is used, so this provider looks newer than any cache its descendants
	 * built earlier. Example: cache 100, environment 150, parent 120 gives 150.
	 */
	public long getTimeStamp() {
		final AttributeProvider parent= this.getParentProvider();
		long result= System.nanoTime();
		
		if(null!=fCache){
			result= fCache.TimeStamp;
			if (fAttributeSet instanceof Environment) {
				result= Math.max((( Environment)fAttributeSet).getTimeStamp(), result);
			}
		}
		if(null==parent){
			return result;
		} else {
			return Math.max(parent.getTimeStamp(), result);
		}
	}
	
	/**
	 * Hook for subclasses; changes already reach the proxy as they happen.
	 */
	public void persist() {
		// does nothing by default
	}

	/**
	 * The duplicate check runs against the merged map, so a name that is only inherited or
	 * set-derived also counts as taken. The check may rebuild the cache as a side effect.
	 */
	public void addAttribute(final Attribute<?> attribute) {
		if(null==attribute){
			throw new RuntimeException(String.format("illegal argument")); //$NON-NLS-1$
		}
		if(this.doGetAttributesMap().containsKey(attribute.getName())){
			throw new RuntimeException(String.format("duplicate name `%s`", attribute.getName())); //$NON-NLS-1$
		}
		this.doPut(attribute);
	}
	
	/**
	 * Replaces all own attributes with copies taken from another provider. Each current own key is
	 * removed from persistence one by one, and the map and cache are dropped. The other provider
	 * is then iterated, which for this class means its merged list. Volatile entries are skipped,
	 * and inherited ones are copied only when overwritten.
	 */
	public void assign(final AttributeProvider attribute_provider) {
		if(null!=fAttributes){
    		final Set<String> attributes_keys= new HashSet<String>(fAttributes.keySet());
    		for (String key: attributes_keys) {
    			fPersistanceProxy.removeAttribute(key);
    		}
			// Dropping both means doPut recreates the map lazily and the next read rebuilds from
			// scratch.
			fAttributes= null;
			fCache= null;
		}
		for (Attribute<?> attribute : attribute_provider) {
			final Set<Flag> flags= attribute.getFlags();
			if(flags.contains(Flag.VOLATILE)){
				continue;
			}
			if(flags.contains(Flag.INHERITED)){
				if(flags.contains(Flag.OVERWRITTEN)){
					this.doPut(attribute.clone());
				} 				
			} else {
				this.doPut(attribute.clone());
			}
		}
	};

	/**
	 * Stores the set and prunes conflicting own attributes, which also notifies children. It then
	 * invalidates the cache or, when none exists, creates one holding only a timestamp. That
	 * map-less cache still makes getTimeStamp report this moment, while the next read rebuilds
	 * because its map is null.
	 */
	public void assign(final AttributeSet attributeSet) {
		fAttributeSet= attributeSet;
		this.doAssignedSetChanged(fAttributeSet);
		if(null!=fCache){
			fCache.TimeStamp= System.nanoTime()+1;
			fCache.Attributes=null;
		} else {
			fCache = new AttributeCache(null);
		}
	}
	
	/**
	 * Called when a new AttributeSet is assigned to this provider.
	 *
	 * @param new_set
	 */
	protected void assignedSetChanged(final AttributeSet new_set){
		// In this class, re-entering assign makes the notification recurse down through every
		// child that implements DefaultAttributeProvider.
		assign(new_set);
	}
	
	/**
	 * Decides which own attributes survive the new set, looked up through getAttributeSet with its
	 * parent fallback. Set-derived entries are dropped when their key is missing from the set,
	 * unless the set contains "Unknown Environment". Other entries that collide with a set
	 * attribute are dropped when the type differs or the value is equal; otherwise they are
	 * flagged OVERWRITTEN.
	 */
	protected void doAssignedSetChanged(final AttributeSet new_set){
		final AttributeSet assigned_set= getAttributeSet();
		final Map<String, Attribute<?>> assigned_attributes= getAssignedAttributesMap(assigned_set);
		final Set<String> assigned_keys= getAssignedAttributesKeys(assigned_set);
		
		final Set<String> removed= new HashSet<String>();
		final boolean unkown_environment= (null!=assigned_set && assigned_set.contains("Unknown Environment")); //$NON-NLS-1$
		if(null!=fAttributes) {
			for (Entry<String, Attribute<?>> entry : fAttributes.entrySet()) {
				final String key= entry.getKey();
				final Attribute<?> my_attribute = entry.getValue();
				
				if (my_attribute.getFlag(Flag.FROM_ATTRIBUTE_SET)){
					if(!unkown_environment && !assigned_keys.contains(key)){
						removed.add(key);
					}
					continue;
				}
				
				final Attribute<?> assigned_attribute= assigned_attributes.get(key);
				if(null!=assigned_attribute){
					if(my_attribute.getType()!=assigned_attribute.getType()){
						// types differ - remove
						removed.add(key);
					} else if(my_attribute.equals(assigned_attribute)){
						// values are the same - remove
						removed.add(key);
					} else {
						// keep and mark as overwritten, in case assigned attribute changes
						this.doSetFlags(my_attribute, this.flagsToSet(Flag.OVERWRITTEN), null);
					}
				}
			}
		}
		/* remove all removed  */
		this.doRemove(removed);
		// Children are notified only after pruning, and each receives this provider's assigned
		// set.
		for (AttributeProvider child : this.getProviderChildren()) {
			if(child instanceof DefaultAttributeProvider){
				((DefaultAttributeProvider)child).assignedSetChanged(fAttributeSet);
			}
		}
	}
	
	/**
	 * A null set yields an empty key set, so every set-derived entry counts as missing.
	 */
	private Set<String> getAssignedAttributesKeys(AttributeSet attribute_set) {
		final Set<String> result= new HashSet<String>();
		if(null!=attribute_set){
			for (Attribute<?> attribute : attribute_set.getAttributeSet()) {
				result.add(attribute.getName());
			}
		}
		return result;
	}

	/**
	 * A null set yields an empty map; a later attribute with the same name replaces an earlier
	 * one.
	 */
	private Map<String, Attribute<?>> getAssignedAttributesMap(AttributeSet attribute_set) {
		final Map<String, Attribute<?>> result= new HashMap<String, Attribute<?>>();
		if(null!=attribute_set){
			for (Attribute<?> attribute : attribute_set.getAttributeSet()) {
				result.put(attribute.getName(), attribute);
			}
		}
		return result;
	}
	
	/**
	 * Drops the reference and empties the cache, so the next read rebuilds it without the old
	 * set's values.
	 */
	public void deassign() {
		fAttributeSet= null;
		// Unlike assign, this neither prunes own attributes nor notifies children, and creates no
		// cache when none exists.
		if(null!=fCache){
			fCache.TimeStamp= System.nanoTime()+1;
			fCache.Attributes=null;
		}
	}
	
	/**
	 * Looks up the merged view, which may trigger a rebuild. After a rebuild, that view also
	 * contains the synthetic "TIMESTAMP" entry; a name absent everywhere gives null.
	 */
	public Attribute<?> getAttribute(String name) {
		return this.doGetAttributesMap().get(name);
	}

	/**
	 * Null names are ignored. A name that is only inherited or set-derived is not stored here, so
	 * removing it leaves the merged view unchanged, but the cache is still invalidated.
	 */
	public void removeAttribute(final String name) {
		if(null!=name){
			this.doRemove(name);
		}
	}

	/**
	 * All typed setters below share doSet and add no conversion of their own.
	 */
	public void setValue(final String key, final Object value) {
		this.doSet(key, value);
	}
	
	public void setString(final String key, final String value) {
		this.doSet(key, value);
	}

	public void setBoolean(final String key, final Boolean value) {
		this.doSet(key, value);
	}

	public void setInteger(final String key, final Long value) {
		this.doSet(key, value);
	}

	public void setReal(final String key, final Double value) {
		this.doSet(key, value);
	}

	public void setFilename(final String key, final String value) {
		this.doSet(key, value);
	}

	public void setFile(final String key, final File value) {
		this.doSet(key, value);
	}

	public void setFoldername(final String key, final String value) {
		this.doSet(key, value);
	}

	public void setFolder(final String key, final File value) {
		this.doSet(key, value);
	}

	public void setURL(final String key, final URL value) {
		this.doSet(key, value);
	}

	/**
	 * Only own attributes are affected; names known only through the merge are ignored silently.
	 */
	public void setFlag(String key, Flag flag) {
		final Attribute<?> attribute= this.doGet(key);
		if(null!=attribute){
			this.doSetFlags(attribute, this.flagsToSet(flag), new Flag[0]);
		}
	}

	public void clearFlag(String key, Flag flag) {
		final Attribute<?> attribute= this.doGet(key);
		if(null!=attribute){
			this.doSetFlags(attribute, new Flag[0], this.flagsToRemove(flag));
		}
	}

	/**
	 * Collapses file and folder values (each entry of a list separately) that do not yet contain a '$'.
	 * 
	 * @param attribute	the attribute the value belongs to
	 * @param value		the value to be collapsed
	 * @return			the collapsed value, or the original value if nothing was collapsed
	 */
	private Object doCollapse(Attribute<?> attribute, Object value) {
		if(null==value){
			return null;
		}
		if(!(value instanceof String ||
			 value instanceof File)){
			return value;
		}
		if(value.toString().isEmpty()){
			return value;
		}
		// Only file or folder attributes are collapsed; other types return the value unchanged.
		if(attribute instanceof FileOrFolderAttributeImpl) {
			final String _value= value.toString();
			final String[] values;
			String result= null;
			// List values are split on commas and each part is trimmed before collapsing.
			if(attribute.getFlags().contains(Flag.LIST)){
				values= _value.split(","); //$NON-NLS-1$
			} else {
				values= new String[] {_value};
			}
			for (String part : values) {
				String collapsed= part.trim();
				// Parts that already contain '$' are kept as they are, so nothing is collapsed
				// twice.
				if(-1==collapsed.indexOf('$')){
					collapsed= collapse(collapsed);
				}
				if(null==result){
					result=collapsed;
				} else {
					result= String.format("%s,%s", result, collapsed); //$NON-NLS-1$
				}
			}
			// If no part ended up containing '$', the original value is returned, keeping its
			// spacing and its File type. Example: " x , y " with no part collapsing stays " x , y
			// ". If one part collapses, the parts are rejoined with bare commas.
			if(-1==result.indexOf('$')){
				return value;
			}
			return result;
		}
		return value;
	}

	/**
	 * If the name is an own attribute, a non-null value is collapsed and stored, and an inherited
	 * one is marked OVERWRITTEN. A null value removes the attribute only if it is inherited. If
	 * the name exists only in the merged view, a non-null value creates an overwriting own copy,
	 * and a null value does nothing. Unknown names are ignored, so only addAttribute creates new
	 * names.
	 */
	private void doSet(String name, final Object value) {
		Attribute<?> attribute= null;

		if (null != (attribute= this.doGet(name))){
			final boolean inherited= attribute.getFlag(Flag.INHERITED);
			if(null!=value){
				if(inherited){
					attribute.setFlag(Flag.OVERWRITTEN);
				}
				doSetValue(attribute, this.doCollapse(attribute, value));
			} else {
				if(inherited){
					this.doRemove(name);
				}
			}
		} else if((attribute=this.doGetAttributesMap().get(name))!=null){
			if(null!=value){
				// Entries of the merged map must be AbstractAttribute instances for this cast to
				// hold.
				attribute= ((AbstractAttribute)attribute).overwrite((this.doCollapse(attribute, value)));
				this.doPut(attribute);
			}
		}
	}

	/**
	 * Creates the map lazily and replaces any entry with the same name. Volatile attributes stay
	 * in memory only and are never sent to persistence. The cache is invalidated in every case.
	 */
	private void doPut(Attribute<?> attribute) {
		if(null==fAttributes){
			fAttributes= new HashMap<String, Attribute<?>>();
		}
		fAttributes.put(attribute.getName(), attribute);
		
		if (!attribute.getFlag(Flag.VOLATILE)) {
			fPersistanceProxy.addAttribute(attribute);
		}
		if(null!=fCache){
			fCache.TimeStamp= System.nanoTime()+1;
			fCache.Attributes=null;
		}
	}

	/**
	 * A null or empty set returns early without invalidating the cache. Persistence is asked to
	 * remove keys only while an own map exists. Otherwise the cache is invalidated even if nothing
	 * was actually removed.
	 */
	private void doRemove(Set<String> keys) {
		if ((null == keys) || keys.isEmpty()) {
			return;
		}
		if (null != fAttributes) {
			for (String key : keys) {
				fAttributes.remove(key);
			}
			fPersistanceProxy.removeAttributes(keys);
			// Keeps the null-for-empty rule of the own map.
			if (fAttributes.isEmpty()) {
				fAttributes = null;
			}
		}

		if (null != fCache) {
			fCache.TimeStamp = System.nanoTime() + 1;
			fCache.Attributes = null;
		}
	}
	
	private void doRemove(String key){
		final Set<String> keys= new HashSet<String>();
		keys.add(key);
		this.doRemove(keys);
	}
	
	/**
	 * Reads own attributes only, never the merged view.
	 */
	private Attribute<?> doGet(String key){
		if(null!=fAttributes){
			return fAttributes.get(key);
		} else {
			return null;
		}
	}
	
	/**
	 * Mutates the attribute in place, then persists it and invalidates the cache.
	 */
	private void doSetValue(Attribute<?> attribute, Object value){
		attribute.setValue(value);

		fPersistanceProxy.updateAttribute(attribute);
		if(null!=fCache){
			fCache.TimeStamp= System.nanoTime()+1;
			fCache.Attributes=null;
		}
	}
	
	/**
	 * Same persist-and-invalidate order as doSetValue; doAssignedSetChanged passes null as the
	 * removal array.
	 */
	private void doSetFlags(final Attribute<?> attribute, final Flag[] flagsToSet, final Flag[] flagsToRemove){
		attribute.setFlags(flagsToSet, flagsToRemove);
		
		fPersistanceProxy.updateAttribute(attribute);
		if(null!=fCache){
			fCache.TimeStamp= System.nanoTime()+1;
			fCache.Attributes=null;
		}
	}
	
	/**
	 * Both helpers return their varargs array unchanged; they only name the argument's role at the
	 * call site.
	 */
	private Flag[] flagsToSet(Flag... flags){
		return flags;
	}

	private Flag[] flagsToRemove(Flag... flags){
		return flags;
	}
	
	/**
	 * Copies the merged values, including the "TIMESTAMP" entry, and sorts the copy by name. The
	 * cached map itself is left untouched.
	 */
	public AttributeList getAttributeList(){
		final List<Attribute<?>> result= new ArrayList<Attribute<?>>(this.doGetAttributesMap().values());
		
		Collections.sort(result, new Comparator<Attribute<?>>(){

			public int compare(Attribute<?> o1, Attribute<?> o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		return new AttributeListImpl(result);
	}
	
	/**
	 * Rebuild steps run in this order: validate the cache; clone own attributes, dropping stale
	 * set-derived ones; add set attributes that have no own counterpart; merge the parent's list;
	 * prune own inherited entries the parent no longer has; cache the result. Several steps call
	 * doRemove or doPut, so a read can change persisted state.
	 */
	private Map<String, Attribute<?>> doGetAttributesMap(){
		final Map<String, Attribute<?>> result= new HashMap<String, Attribute<?>>();
		Map<String, Attribute<?>> inherited= null;
		Map<String, Attribute<?>> assigned= null;
		boolean unkown_environment= false;
		final AttributeProvider parent= this.getParentProvider();

		// check cache validity
		if(null!=fCache){
			if(null!=fCache.Attributes){
				
				// Example: cache at 500 while the parent reports 700 gives 700 > 500, so the map
				// is rebuilt. If the parent reports 400 and the environment 300, the maximum is
				// 500 <= 500, so the cached map is reused.
				long timestamp= getTimeStamp();
				if(timestamp<=fCache.TimeStamp){
					return fCache.Attributes;
				}
			}
			fCache= null;
		}

		if(null!=fAttributes){
			final Set<String> attributes_to_remove= new HashSet<String>();
			final AttributeSet attribute_set= getAttributeSet();
			// Uses getAttributeSet, so a parent environment's set also decides which set-derived
			// entries are stale here.
			unkown_environment= (null==attribute_set ? false: attribute_set.contains("Unknown Environment")); //$NON-NLS-1$

			for (Entry<String, Attribute<?>> entry : fAttributes.entrySet()) {
				final String key= entry.getKey();
				final Attribute<?> value= entry.getValue();
				final Set<Flag> flags= value.getFlags();
				/* check if key should be removed */
				if(flags.contains(Flag.FROM_ATTRIBUTE_SET)){
					if(null==attribute_set){
						attributes_to_remove.add(key);
						continue;
					} else if(!attribute_set.contains(key)){
						if(!unkown_environment){
							attributes_to_remove.add(key);
							continue;
						}
					}
				}
				
				// Clones keep later edits to the merged map away from the stored own attributes.
				result.put(entry.getKey(), entry.getValue().clone());
			}
			if(!attributes_to_remove.isEmpty()){
				// Removal happens after the loop, so the own map is not modified while it is being
				// iterated.
				this.doRemove(attributes_to_remove);
			}
		}
		// Only the explicitly assigned set is merged here, not the parent fallback.
		if(null!=fAttributeSet){
			final Set<Attribute<?>> attributes= fAttributeSet.getAttributeSet();
			
			assigned= new HashMap<String, Attribute<?>>();
			for (Attribute<?> assignedAttribute : attributes) {
				// Each set attribute is wrapped through inherit with FROM_ATTRIBUTE_SET. It is
				// added only when no own attribute already uses that name.
				final Attribute<?> attribute= ((AbstractAttribute)assignedAttribute).inherit(Flag.FROM_ATTRIBUTE_SET);
				if(!result.containsKey(assignedAttribute.getName())){
					attribute.clearFlag(Flag.OVERWRITTEN);
					assigned.put(assignedAttribute.getName(), attribute);
				}
			}
		}

		if(null!=assigned){
			result.putAll(assigned);
		}

		if(null!=parent){
			// Asking the parent for its list rebuilds the parent first, so resolution recurses up
			// the chain. When this provider has its own set, the parent's set-derived entries are
			// filtered out so this set takes precedence.
			inherited= this.makeAttributesMap(parent.getAttributeList(), null!=fAttributeSet);
		}
		if((null!=inherited) && !inherited.isEmpty() ){
			unkown_environment= (inherited.containsKey("Unknown Environment")); //$NON-NLS-1$
			
			for (Entry<String, Attribute<?>> entry : inherited.entrySet()) {
				final String key= entry.getKey();
				final AbstractAttribute<?> parent_attibute = (AbstractAttribute<?>) entry.getValue();
				Attribute<?> my_attribute = null;
				Attribute<?> inherited_attribute = null;

				
				// Example with parent X="a". Absent here: an inherited copy is added. Own X="a",
				// unflagged: the own entry is removed and replaced by an inherited copy. Own
				// X="b", unflagged: it becomes an overwriting inherited copy holding "b" and is
				// persisted.
				if(null==(my_attribute=result.get(key))){
					/* attribute not set on this provider, add it as inherited */
					inherited_attribute= parent_attibute.inherit();
					inherited_attribute.clearFlag(Flag.OVERWRITTEN);
				} else	if(my_attribute.getType()!=parent_attibute.getType()){
					/* attribute types do not match: keep our value */
				} else if(my_attribute.getFlag(Flag.FROM_ATTRIBUTE_SET)){
					/* we overwrote a parent attribute provided by an attribute set:
					 * ignore parent attribute - we don't want to change our value to the inherited value */
				} else {
					// An overwritten value that again equals the parent's, compared as strings,
					// reverts to a plain inherited copy.
					if(my_attribute.getFlag(Flag.OVERWRITTEN)){
						/* check if we should remove the overwritten flag */
						if(my_attribute.toString().equals(parent_attibute.toString())){
							/* values are the same: remove our own property and replace it with an inherited property */
							this.doRemove(key);
							result.remove(key);
							inherited_attribute= parent_attibute.inherit();
							inherited_attribute.clearFlag(Flag.OVERWRITTEN);
						}
					} else if(my_attribute.getFlag(Flag.INHERITED)){
						/* inherited attribute: nothing to do */
					} else if(my_attribute.toString().equals(parent_attibute.toString())){
						/* attribute value is the same as the parent's */
						this.doRemove(key);
						result.remove(key);
						inherited_attribute= parent_attibute.inherit();
						inherited_attribute.clearFlag(Flag.OVERWRITTEN);
					} else {
						/* our value is not the same as the parent's */
						final Object value= my_attribute.getValue();
						this.doRemove(key);
						result.remove(key);
						inherited_attribute= ((AbstractAttribute<?>) parent_attibute.inherit()).overwrite(value);
						// Persisting the overwritten form means later rebuilds take the
						// OVERWRITTEN branch instead of repeating this conversion.
						this.doPut(inherited_attribute);
					}
				}
				if(null!=inherited_attribute){
					result.put(key, inherited_attribute);
				}
			}
			/* remove all inherited attributes from our own list that are no longer inherited from our parent */
			if(null!=fAttributes){
				// Set-derived entries are skipped here because their lifetime is governed by the
				// set, not by the parent.
				final Set<String> removed= new HashSet<String>(0);
				for (Entry<String, Attribute<?>> entry : fAttributes.entrySet()) {
					final String key= entry.getKey();
					final Attribute<?> attribute = entry.getValue();
					if(attribute.getFlag(Flag.INHERITED)){
						if(attribute.getFlag(Flag.FROM_ATTRIBUTE_SET)){
							continue;
						}
						if(!inherited.containsKey(key)){
							removed.add(key);
							result.remove(key);
							continue;
						}
					}
				}
				this.doRemove(removed);
			}
		} else {
			// With no parent, or a parent with no attributes, every own inherited entry that is
			// not set-derived is removed.
			if (null!=fAttributes) {
				final Set<String> removed= new HashSet<String>(0);
				for (Entry<String, Attribute<?>> entry : fAttributes.entrySet()) {
					final String key= entry.getKey();
					final Attribute<?> attribute = entry.getValue();
					if(attribute.getFlag(Flag.INHERITED)){
						if(attribute.getFlag(Flag.FROM_ATTRIBUTE_SET)){
							continue;
						}
						removed.add(key);
						result.remove(key);
						continue;
					}
				}
				this.doRemove(removed);
			}
		}
		/* set attribute cache */
		fCache= new AttributeCache(result);
		
		// The returned map is the cache's own instance, now also holding the "TIMESTAMP" entry, so
		// callers share it until the next invalidation.
		return result;
	}

	/**
	 * Each call wraps the current merged map in a new list; every read delegate below goes through
	 * here.
	 */
	private AttributeList doGetAttributeList(){
		return new AttributeListImpl(this.doGetAttributesMap());
	}
	
	/**
	 * Falls back to the parent's set only when the parent is an EnvironmentProvider with a
	 * non-null set. That set is wrapped in a new DefaultAttributeSetImpl on each call.
	 */
	private AttributeSet getAttributeSet(){
		AttributeSet result= fAttributeSet;
		
		if(null==result){
			final AttributeProvider parent= this.getParentProvider();
			
			if(parent instanceof EnvironmentProvider){
				final Set<Attribute<?>> set= ((EnvironmentProvider)parent).getAttributeSet();
				if(null!=set){
					result= new DefaultAttributeSetImpl(set);
				}
			}
		}
		return result;
	}
	
	/**
	 * Later entries with the same name replace earlier ones in the resulting map.
	 */
	private Map<String, Attribute<?>> makeAttributesMap(List<Attribute<?>> attributes, boolean remove_assigned_attributes) {
		final Map<String, Attribute<?>> result= new HashMap<String, Attribute<?>>(attributes.size());
		for (Attribute<?> attribute : attributes) {
			if (remove_assigned_attributes) {
				if(attribute.getFlag(Flag.FROM_ATTRIBUTE_SET)){
					continue;
				}
			}
			result.put(attribute.getName(), attribute);
		}
		return result;
	}


	/**
	 * Field initializers run before the constructor body, so TimeStamp already holds the creation
	 * time when the "TIMESTAMP" attribute is built. The constructor adds that entry to the
	 * caller's map itself. A null map stores only the timestamp.
	 */
	private class AttributeCache{
		AttributeCache(Map<String, Attribute<?>> attributes){
			this.Attributes= attributes;
			if (null!=Attributes) {
				this.Attributes.put("TIMESTAMP", AttributeFactoryImpl.getInstance().createAttribute("TIMESTAMP", Type.INTEGER, Long.toString(TimeStamp), 2147483648L)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		long TimeStamp= System.nanoTime();
		Map<String, Attribute<?>> Attributes;
	}
	
    /**
     * Collapsing and expanding use the full merged view, inherited and set-derived attributes
     * included.
     */
    public String collapse(String filename) {
    	return doGetAttributeList().collapse(filename);
	}

	public String collapse(String filename, int mode) {
    	return doGetAttributeList().collapse(filename, mode);
	}

    public String collapse(String filename, String... attribute_names) {
		return doGetAttributeList().collapse(filename, attribute_names);
    }

	public String expand(String attribute) {
		return doGetAttributeList().expand(attribute);
	}

    public String expand(String attribute, String... attribute_names) {
		return doGetAttributeList().expand(attribute, attribute_names);
    }

	/**
	 * Each one-argument getter passes null as its default value.
	 */
	public Boolean getBoolean(String attribute) {
		return this.getBoolean(attribute, null);
	}

	public Boolean getBoolean(String attribute, Boolean default_value) {
		return doGetAttributeList().getBoolean(attribute, default_value);
	}

	public File getFile(String attribute) {
		return this.getFile(attribute, null);
	}
	
	public File getFile(String attribute, File default_value) {
		return doGetAttributeList().getFile(attribute, default_value);
	}
	
	public String getFilename(String attribute) {
		return this.getFilename(attribute, null);
	}

	public String getFilename(String attribute, String default_value) {
		return  doGetAttributeList().getFilename(attribute, default_value);
	}


	public Long getInteger(String attribute) {
		return this.getInteger(attribute, null);
	}

	public Long getInteger(String attribute, Long default_value) {
    	return doGetAttributeList().getInteger(attribute, default_value);
	}
		
	public Double getReal(String attribute) {
		return this.getReal(attribute, null);
	}
	
	public Double getReal(String attribute, Double default_value) {
		return doGetAttributeList().getReal(attribute, default_value);
	}

	public String getString(String attribute) {
		return this.getString(attribute, null);
	}
	
	public String getString(String attribute, String default_value) {
		return doGetAttributeList().getString(attribute, default_value);
	}

	public URL getURL(String attribute) {
		return this.getURL(attribute, null);
	}
	
	public URL getURL(String attribute, URL default_value) {
		return doGetAttributeList().getURL(attribute, default_value);
	}

	public Object getValue(String attribute) {
		return this.getValue(attribute, null);
	}

	public Object getValue(String attribute, Object default_value) {
		return doGetAttributeList().getValue(attribute, default_value);
	}


	/**
	 * List mutators all throw UnsupportedOperationException; changes must go through addAttribute,
	 * the setters or removeAttribute.
	 */
	public boolean add(Attribute<?> e) {
		throw new UnsupportedOperationException();
	}


	public void add(int index, Attribute<?> element) {
		throw new UnsupportedOperationException();		
	}

	public boolean addAll(Collection<? extends Attribute<?>> c) {
		throw new UnsupportedOperationException();		
	}

	public boolean addAll(int index, Collection<? extends Attribute<?>> c) {
		throw new UnsupportedOperationException();		
	}

	public void clear() {
		throw new UnsupportedOperationException();		
	}

	/**
	 * Each read builds a fresh list, so two calls can see different contents if a rebuild happens
	 * in between.
	 */
	public boolean contains(Object o) {
		return doGetAttributeList().contains(o);
	}

	public boolean containsAll(Collection<?> c) {
		return doGetAttributeList().containsAll(c);
	}

	/**
	 * Index-based reads use the list that doGetAttributeList builds from the map, not the
	 * name-sorted order of getAttributeList.
	 */
	public Attribute<?> get(int index) {
		return doGetAttributeList().get(index);
	}

	public int indexOf(Object o) {
		return doGetAttributeList().indexOf(o);
	}

	public boolean isEmpty() {
		return doGetAttributeList().isEmpty();
	}

	public Iterator<Attribute<?>> iterator() {
		return doGetAttributeList().iterator();
	}

	public int lastIndexOf(Object o) {
		return doGetAttributeList().lastIndexOf(o);
	}

	public ListIterator<Attribute<?>> listIterator() {
		return doGetAttributeList().listIterator();
	}

	public ListIterator<Attribute<?>> listIterator(int index) {
		return doGetAttributeList().listIterator(index);
	}

	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	public Attribute<?> remove(int index) {
		throw new UnsupportedOperationException();
	}

	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	public Attribute<?> set(int index, Attribute<?> element) {
		throw new UnsupportedOperationException();
	}

	public int size() {
		return doGetAttributeList().size();
	}

	/**
	 * Sub-lists are refused like the other mutating views.
	 */
	public List<Attribute<?>> subList(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The array is built from a fresh merged list, so it includes the "TIMESTAMP" entry.
	 */
	public Object[] toArray() {
		return doGetAttributeList().toArray();
	}

	public <T> T[] toArray(T[] a) {
		return doGetAttributeList().toArray(a);
	}
}
