/*
 * Makes a persistence object of type D act as both an attribute provider and an attributed object,
 * chiefly by forwarding calls. Subclasses must assign fPersistenceObject before calling
 * setTessyObject. If that object is an IAttributeProviderDAO at that moment, a
 * DefaultAttributeProvider is built over it, and every AttributeProvider call is forwarded to that
 * proxy. Without a proxy, most read calls go to the tessy object's parent provider, and every
 * mutating call throws RuntimeException. Typed setters wrap the write with a pre-check hook and a
 * post-write hook; the post-write hook can change a test object's execution state and always fires
 * a property event. Comment, description, specification and custom data are read from and written
 * to the persistence object directly when it is an IBaseDAO.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.event.api.EventService;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.AttributeList;
import com.obbebex.tessy.model.attributes.AttributeProvider;
import com.obbebex.tessy.model.attributes.AttributeSet;
import com.obbebex.tessy.model.attributes.DefaultAttributeProvider;
import com.obbebex.tessy.model.common.api.AttributedObject;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.persistence.api.IAttributeProviderDAO;
import com.obbebex.tessy.model.persistence.api.IBaseDAO;
import com.obbebex.tessy.model.service.Services;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Every method except the IBaseDAO text accessors first tests whether the proxy exists. That test
 * decides between delegating to the proxy, falling back to the parent provider, returning a fixed
 * value, or throwing "operation not supported".
 */
public abstract class AttributedAttributeProvider<D> implements AttributedObject, AttributeProvider
{
	/**
	 * Set exactly once by setTessyObject and never cleared. When there is no proxy, read calls
	 * depend on it to reach the parent provider, so they need setTessyObject to have run first.
	 */
	private TessyObject<?>			fTessyObject;
	/**
	 * Assigned by subclasses. Its runtime type alone decides whether a proxy is created and
	 * whether the comment and description accessors work.
	 */
	protected D						fPersistenceObject;

	/**
	 * Stays null unless fPersistenceObject implemented IAttributeProviderDAO when setTessyObject
	 * ran. Assigning a new persistence object later does not create or replace the proxy.
	 */
	private DefaultAttributeProvider	fAttributeProviderProxy;

	/**
	 * Package-private, so concrete subclasses have to live in this package.
	 */
	AttributedAttributeProvider()
	{
	}

	/**
	 * Accepts exactly one non-null tessy object. A null argument throws IllegalArgumentException,
	 * and a second call throws RuntimeException even if it passes the same object. The persistence
	 * object is checked here, at call time, so it must already be assigned.
	 */
	@SuppressWarnings("unchecked")
	protected void setTessyObject(TessyObject<?> _tessy_object, final AttributeSet attribute_set)
	{
		if (_tessy_object == null)
			throw new IllegalArgumentException("tessy object may not be null");

		if (fTessyObject != null)
			throw new RuntimeException("tessy object already set");

		fTessyObject = _tessy_object;

		// The anonymous subclass replaces the proxy's parent and child navigation. The proxy
		// therefore sees the same hierarchy as the tessy object, not anything stored in the DAO.
		if (fPersistenceObject instanceof IAttributeProviderDAO)
			fAttributeProviderProxy = new DefaultAttributeProvider((IAttributeProviderDAO) fPersistenceObject, attribute_set)
			{
				@Override
				public List<AttributeProvider> getProviderChildren()
				{
					// Asked of fTessyObject on every call rather than copied once, so later
					// changes to the tree are reflected.
					return AttributedAttributeProvider.this.fTessyObject.getProviderChildren();
				}

				@Override
				public AttributeProvider getParentProvider()
				{
					return AttributedAttributeProvider.this.fTessyObject.getParentProvider();
				}
			};
	}

	/**
	 * Like every mutating method below, this refuses to work without a proxy. Writes are never
	 * passed up to the parent provider, unlike reads.
	 */
	@Override
	public boolean add(Attribute<?> e)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		return fAttributeProviderProxy.add(e);
	}

	@Override
	public void add(int _index, Attribute<?> _element)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		fAttributeProviderProxy.add(_index, _element);
	}

	@Override
	public boolean addAll(Collection<? extends Attribute<?>> _c)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		return fAttributeProviderProxy.addAll(_c);
	}

	@Override
	public boolean addAll(int index, Collection<? extends Attribute<?>> _c)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		return fAttributeProviderProxy.addAll(index, _c);
	}

	@Override
	public void addAttribute(Attribute<?> _attribute)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		fAttributeProviderProxy.addAttribute(_attribute);
	}

	@Override
	public void assign(AttributeProvider _attribute_provider)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		fAttributeProviderProxy.assign(_attribute_provider);
	}

	@Override
	public void assign(AttributeSet attributeSet)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		fAttributeProviderProxy.assign(attributeSet);
	}

	public void assignedSetChanged(AttributeSet newSet)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		fAttributeProviderProxy.assignedSetChanged(newSet);
	}

	@Override
	public void clear()
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		fAttributeProviderProxy.clear();
	}

	/**
	 * Without a proxy, the call is answered by the parent provider, so this object behaves as a
	 * transparent view of its parent. For example, collapse("X") returns whatever the parent's
	 * collapse("X") returns. The three collapse overloads and the expand overloads follow the same
	 * rule.
	 */
	@Override
	public String collapse(String _name)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().collapse(_name);
		return fAttributeProviderProxy.collapse(_name);
	}

	@Override
	public String collapse(String _name, int flags)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().collapse(_name, flags);
		return fAttributeProviderProxy.collapse(_name, flags);
	}

	@Override
	public String collapse(String _name, String... additional_names)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().collapse(_name, additional_names);
		return fAttributeProviderProxy.collapse(_name, additional_names);
	}

	/**
	 * Membership checks without a proxy run against the parent's attributes, so contains can be
	 * true for an attribute this object cannot remove.
	 */
	@Override
	public boolean contains(Object o)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().contains(o);
		return fAttributeProviderProxy.contains(o);
	}

	@Override
	public boolean containsAll(Collection<?> _c)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().containsAll(_c);
		return fAttributeProviderProxy.containsAll(_c);
	}

	@Override
	public void deassign()
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		fAttributeProviderProxy.deassign();
	}

	/**
	 * Without a proxy, equality is plain identity. With a proxy, the result is whatever the
	 * proxy's equals returns for obj. hashCode below switches on the same condition.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (fAttributeProviderProxy == null)
		{
			if (this == obj)
				return true;
			else
				return false;
		}
		return fAttributeProviderProxy.equals(obj);
	}

	@Override
	public String expand(String _str, String... additional_names)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().expand(_str, additional_names);
		return fAttributeProviderProxy.expand(_str, additional_names);
	}

	@Override
	public String expand(String toExpand)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().expand(toExpand);
		return fAttributeProviderProxy.expand(toExpand);
	}

	/**
	 * Index-based access without a proxy reads the parent's list. An index that is valid here
	 * therefore refers to the parent's attribute at that position.
	 */
	@Override
	public Attribute<?> get(int index)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().get(index);
		return fAttributeProviderProxy.get(index);
	}

	@Override
	public Attribute<?> getAttribute(String _name)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().getAttribute(_name);
		return fAttributeProviderProxy.getAttribute(_name);
	}

	@Override
	public AttributeList getAttributeList()
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().getAttributeList();
		return fAttributeProviderProxy.getAttributeList();
	}

	/**
	 * All typed getters, with or without a default, pick their source the same way: the proxy if
	 * present, otherwise the parent provider with the identical arguments.
	 */
	@Override
	public Boolean getBoolean(String _name, Boolean _default)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().getBoolean(_name, _default);
		return fAttributeProviderProxy.getBoolean(_name, _default);
	}

	@Override
	public Boolean getBoolean(String _name)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().getBoolean(_name);
		return fAttributeProviderProxy.getBoolean(_name);
	}

	@Override
	public File getFile(String _name, File _default)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().getFile(_name, _default);
		return fAttributeProviderProxy.getFile(_name, _default);
	}

	@Override
	public File getFile(String _name)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().getFile(_name);
		return fAttributeProviderProxy.getFile(_name);
	}

	@Override
	public String getFilename(String _name, String _default)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().getFilename(_name, _default);
		return fAttributeProviderProxy.getFilename(_name, _default);
	}

	@Override
	public String getFilename(String _name)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().getFilename(_name);
		return fAttributeProviderProxy.getFilename(_name);
	}

	@Override
	public Long getInteger(String _name, Long _default)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().getInteger(_name, _default);
		return fAttributeProviderProxy.getInteger(_name, _default);
	}

	@Override
	public Long getInteger(String _name)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().getInteger(_name);
		return fAttributeProviderProxy.getInteger(_name);
	}

	@Override
	public Double getReal(String _name, Double _default)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().getReal(_name, _default);
		return fAttributeProviderProxy.getReal(_name, _default);
	}

	@Override
	public Double getReal(String _name)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().getReal(_name);
		return fAttributeProviderProxy.getReal(_name);
	}

	@Override
	public String getString(String _name, String _default)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().getString(_name, _default);
		return fAttributeProviderProxy.getString(_name, _default);
	}

	@Override
	public String getString(String _name)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().getString(_name);
		return fAttributeProviderProxy.getString(_name);
	}

	/**
	 * Without a proxy this returns 0 and does not consult the parent, unlike most other reads.
	 */
	@Override
	public long getTimeStamp()
	{
		if (fAttributeProviderProxy == null)
			return 0;
		return fAttributeProviderProxy.getTimeStamp();
	}

	@Override
	public URL getURL(String _name, URL _default)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().getURL(_name, _default);
		return fAttributeProviderProxy.getURL(_name, _default);
	}

	@Override
	public URL getURL(String _name)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().getURL(_name);
		return fAttributeProviderProxy.getURL(_name);
	}

	@Override
	public Object getValue(String _name, Object _default)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().getValue(_name, _default);
		return fAttributeProviderProxy.getValue(_name, _default);
	}

	@Override
	public Object getValue(String _name)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().getValue(_name);
		return fAttributeProviderProxy.getValue(_name);
	}

	/**
	 * Falls back to the identity hash from Object when there is no proxy, which matches the
	 * identity-based equals above.
	 */
	@Override
	public int hashCode()
	{
		if (fAttributeProviderProxy == null)
			return super.hashCode();
		return fAttributeProviderProxy.hashCode();
	}

	/**
	 * Without a proxy this returns -1, meaning "not found", without asking the parent. lastIndexOf
	 * below does ask the parent, so the two can disagree for the same object.
	 */
	@Override
	public int indexOf(Object o)
	{
		if (fAttributeProviderProxy == null)
			return -1;
		return fAttributeProviderProxy.indexOf(o);
	}

	/**
	 * isEmpty and size report the parent's attribute count when there is no proxy.
	 */
	@Override
	public boolean isEmpty()
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().isEmpty();
		return fAttributeProviderProxy.isEmpty();
	}

	/**
	 * Iterators without a proxy come from the parent provider, so changes made through them affect
	 * the parent's list.
	 */
	@Override
	public Iterator<Attribute<?>> iterator()
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().iterator();
		return fAttributeProviderProxy.iterator();
	}

	@Override
	public int lastIndexOf(Object o)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().lastIndexOf(o);
		return fAttributeProviderProxy.lastIndexOf(o);
	}

	@Override
	public ListIterator<Attribute<?>> listIterator()
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().listIterator();
		return fAttributeProviderProxy.listIterator();
	}

	@Override
	public ListIterator<Attribute<?>> listIterator(int index)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().listIterator(index);
		return fAttributeProviderProxy.listIterator(index);
	}

	/**
	 * persist needs the proxy. Without one, nothing is written and the call throws.
	 */
	@Override
	public void persist()
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		fAttributeProviderProxy.persist();
	}

	@Override
	public Attribute<?> remove(int index)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		return fAttributeProviderProxy.remove(index);
	}

	@Override
	public boolean remove(Object _o)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		return fAttributeProviderProxy.remove(_o);
	}

	@Override
	public boolean removeAll(Collection<?> objects)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		return fAttributeProviderProxy.removeAll(objects);
	}

	@Override
	public void removeAttribute(String name)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		fAttributeProviderProxy.removeAttribute(name);
	}

	@Override
	public boolean retainAll(Collection<?> objects)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		return fAttributeProviderProxy.retainAll(objects);
	}

	@Override
	public Attribute<?> set(int index, Attribute<?> element)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		return fAttributeProviderProxy.set(index, element);
	}

	/**
	 * Every typed setter follows the same order: check the proxy, run checkPreconditions, write
	 * through the proxy, then call valueChanged. If the write throws, valueChanged is skipped and
	 * no event is fired.
	 */
	@Override
	public void setBoolean(String _name, Boolean _value)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		checkPreconditions(this, _name, _value);
		fAttributeProviderProxy.setBoolean(_name, _value);
		valueChanged(this, _name, _value);
	}

	@Override
	public void setFile(String _name, File _value)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		checkPreconditions(this, _name, _value);
		fAttributeProviderProxy.setFile(_name, _value);
		valueChanged(this, _name, _value);
	}

	@Override
	public void setFilename(String _name, String _value)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		checkPreconditions(this, _name, _value);
		fAttributeProviderProxy.setFilename(_name, _value);
		valueChanged(this, _name, _value);
	}

	/**
	 * setFolder and setFoldername go through the same hooks, so they can also trigger the
	 * execution-state update in valueChanged when given the matching name.
	 */
	@Override
	public void setFolder(String _name, File _value)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		checkPreconditions(this, _name, _value);
		fAttributeProviderProxy.setFolder(_name, _value);
		valueChanged(this, _name, _value);
	}

	@Override
	public void setFoldername(String _name, String _value)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		checkPreconditions(this, _name, _value);
		fAttributeProviderProxy.setFoldername(_name, _value);
		valueChanged(this, _name, _value);
	}

	@Override
	public void setInteger(String _name, Long _value)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		checkPreconditions(this, _name, _value);
		fAttributeProviderProxy.setInteger(_name, _value);
		valueChanged(this, _name, _value);
	}

	@Override
	public void setReal(String _name, Double _value)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		checkPreconditions(this, _name, _value);
		fAttributeProviderProxy.setReal(_name, _value);
		valueChanged(this, _name, _value);
	}

	@Override
	public void setString(String _name, String _value)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		checkPreconditions(this, _name, _value);
		fAttributeProviderProxy.setString(_name, _value);
		valueChanged(this, _name, _value);
	}

	@Override
	public void setURL(String _name, URL _value)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		checkPreconditions(this, _name, _value);
		fAttributeProviderProxy.setURL(_name, _value);
		valueChanged(this, _name, _value);
	}

	/**
	 * setValue takes any object. valueChanged converts it to a string before reading it as a
	 * boolean.
	 */
	@Override
	public void setValue(String _name, Object _value)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		checkPreconditions(this, _name, _value);
		fAttributeProviderProxy.setValue(_name, _value);
		valueChanged(this, _name, _value);
	}

	/**
	 * Flag changes skip both hooks, so setting or clearing a flag fires no property event and
	 * leaves the execution state unchanged.
	 */
	@Override
	public void setFlag(String _name, Attribute.Flag flag)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		fAttributeProviderProxy.setFlag(_name, flag);
	}

	@Override
	public void clearFlag(String _name, Attribute.Flag flag)
	{
		if (fAttributeProviderProxy == null)
			throw new RuntimeException("operation not supported");
		fAttributeProviderProxy.clearFlag(_name, flag);
	}

	/**
	 * Without a proxy, size is the parent's size, which keeps it consistent with get and iterator
	 * in the same fallback mode.
	 */
	@Override
	public int size()
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().size();
		return fAttributeProviderProxy.size();
	}

	/**
	 * Without a proxy, subList and both toArray methods return content taken from the parent
	 * provider.
	 */
	@Override
	public List<Attribute<?>> subList(int fromIndex, int toIndex)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().subList(fromIndex, toIndex);
		return fAttributeProviderProxy.subList(fromIndex, toIndex);
	}

	@Override
	public Object[] toArray()
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().toArray();
		return fAttributeProviderProxy.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a)
	{
		if (fAttributeProviderProxy == null)
			return fTessyObject.getParentProvider().toArray(a);
		return fAttributeProviderProxy.toArray(a);
	}

	/**
	 * Without a proxy, this uses Object's default representation rather than the parent's.
	 */
	@Override
	public String toString()
	{
		if (fAttributeProviderProxy == null)
			return super.toString();
		return fAttributeProviderProxy.toString();
	}

	/**
	 * A null stored comment is returned as an empty string, so callers never see null. A
	 * persistence object that is not an IBaseDAO makes the call throw. The other three getters
	 * below behave the same way.
	 */
	@Override
	public String getComment()
	{
		if (fPersistenceObject instanceof IBaseDAO)
		{
			String result = ((IBaseDAO) fPersistenceObject).getComment();
			if (result == null)
				return "";
			else
				return result;
		}
		else
		{
			throw new RuntimeException("operation not supported");
		}
	}

	@Override
	public String getDescription()
	{
		if (fPersistenceObject instanceof IBaseDAO)
		{
			String result = ((IBaseDAO) fPersistenceObject).getDescription();
			if (result == null)
				return "";
			else
				return result;
		}
		else
		{
			throw new RuntimeException("operation not supported");
		}
	}

	@Override
	public String getSpecification()
	{
		if (fPersistenceObject instanceof IBaseDAO)
		{
			String result = ((IBaseDAO) fPersistenceObject).getSpecification();
			if (result == null)
				return "";
			else
				return result;
		}
		else
		{
			throw new RuntimeException("operation not supported");
		}
	}

	@Override
	public String getCustomData()
	{
		if (fPersistenceObject instanceof IBaseDAO)
		{
			String result = ((IBaseDAO) fPersistenceObject).getCustomData();
			if (result == null)
				return "";
			else
				return result;
		}
		else
		{
			throw new RuntimeException("operation not supported");
		}
	}

	/**
	 * The comment text is passed through FileUtilities.cleanText before storing. Description and
	 * specification are treated the same way; custom data is not.
	 */
	@Override
	public void setComment(String comment)
	{
		if (fPersistenceObject instanceof IBaseDAO)
		{
			((IBaseDAO) fPersistenceObject).setComment(FileUtilities.cleanText(comment));
		}
		else
		{
			throw new RuntimeException("operation not supported");
		}
	}

	@Override
	public void setDescription(String description)
	{
		if (fPersistenceObject instanceof IBaseDAO)
		{
			((IBaseDAO) fPersistenceObject).setDescription(FileUtilities.cleanText(description));
		}
		else
		{
			throw new RuntimeException("operation not supported");
		}
	}

	@Override
	public void setSpecification(String specification)
	{
		if (fPersistenceObject instanceof IBaseDAO)
		{
			((IBaseDAO) fPersistenceObject).setSpecification(FileUtilities.cleanText(specification));
		}
		else
		{
			throw new RuntimeException("operation not supported");
		}
	}

	/**
	 * Custom data is stored exactly as given, without cleanText, so a null or unprocessed text
	 * goes straight to the persistence object.
	 */
	@Override
	public void setCustomData(String data)
	{
		if (fPersistenceObject instanceof IBaseDAO)
		{
			((IBaseDAO) fPersistenceObject).setCustomData(data);
		}
		else
		{
			throw new RuntimeException("operation not supported");
		}
	}

	private static void checkPreconditions(AttributeProvider provider, String name, Object value)
	{
	}

	/**
	 * Runs after each successful typed set, with this object as the provider. The execution-state
	 * branch applies only when the provider is a TestObject and the name exactly equals "Execute
	 * Testcases Separately".
	 */
	private static void valueChanged(AttributeProvider provider, String name, Object value)
	{
		// Only "TestObject" is handled here.
		if (provider instanceof TestObject)
		{
			if ("Execute Testcases Separately".equals(name))
			{
				TestObject testObject = (TestObject) provider;
				// The value is turned into a string and then parsed as a boolean. Boolean.TRUE and
				// the string "TRUE" (any letter case) add TESTCASES_SEPARATLY. Any other value
				// removes it, including null (which becomes "null") and "yes".
				if (Boolean.valueOf(String.valueOf(value)))
				{
					testObject.setTestExecutionState(TestExecutionState.TESTCASES_SEPARATLY);
				}
				else
				{
					testObject.removeTestExecutionState(TestExecutionState.TESTCASES_SEPARATLY);
				}
			}
		}

		// Fires for every provider, whether or not it is a TestObject. The event carries the
		// provider as its source and the attribute name as its data. Services.require must find an
		// EventService, or the setter fails after its value is already written.
		Services.<EventService> require(EventService.class).fireEvent(provider, CommonEvent.PROPERTY, name);
	}
}
