/*
 * A BaseDAO row that owns a set of AttributeDAO rows through the PROVIDER_ATTRIBUTE join table.
 * Because of cascade, persisting, merging or removing the provider also applies to its attributes.
 * Beside the persisted set it keeps a transient name-to-attribute map, which is empty after
 * loading and is rebuilt by getAttributes. The remove and update methods call getAttributes first
 * so that lookups by name work. Each change stamps fTimestamp with the current time and then
 * merges the provider. In bulk mode that merge is skipped, and the change waits for the closing
 * flush.
 */
package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.Attribute.Flag;
import com.obbebex.tessy.model.attributes.Attribute.Type;
import com.obbebex.tessy.model.attributes.impl.AttributeFactoryImpl;
import com.obbebex.tessy.model.persistence.api.IAttributeDAO;
import com.obbebex.tessy.model.persistence.api.IAttributeProviderDAO;
import com.obbebex.tessy.model.persistence.api.IBaseDAO;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

@Entity
public class AttributeProviderDAO
         extends BaseDAO implements IAttributeProviderDAO
{

   @Column(name = "TIME_STAMP")
   private long fTimestamp;

   /**
    * Fetched lazily, so the first iteration may load the rows. AttributeDAO has no equals of its
    * own, so two attribute objects with the same name are both kept here.
    */
   @OneToMany(fetch = FetchType.LAZY, cascade = {CascadeType.ALL})
   @JoinTable(
              name = "PROVIDER_ATTRIBUTE",
              joinColumns = {@JoinColumn(name = "BASE_ID")},
              inverseJoinColumns = {@JoinColumn(name = "ATTRIBUTE_ID")}
   )
   private Set<AttributeDAO> fAttributes = new HashSet<AttributeDAO>();

   /**
    * Not persisted. When two attributes share a name, only the one put last can be found by that
    * name.
    */
   @Transient
   private Map<String, AttributeDAO> fAttributeMap = new HashMap<String, AttributeDAO>();

   /**
    * Constructor.
    */
   AttributeProviderDAO()
   {
   }

   AttributeProviderDAO(long foreign_id, String name)
   {
      super(foreign_id, name);

      PersistenceHelper.getInstance().persist(this);
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IAttributeProviderDAO#addAttribute(com.obbebex.tessy.model.persistence.api.IAttributeDAO)
    */
   @Override
   public void addAttribute(IAttributeDAO attribute)
   {
      // The cast means only AttributeDAO objects are accepted; any other IAttributeDAO throws
      // ClassCastException before anything changes.
      fAttributes.add((AttributeDAO) attribute);
      fAttributeMap.put(attribute.getName(), (AttributeDAO) attribute);

      // The timestamp is set before the merge so that the stored row carries it.
      fTimestamp = System.currentTimeMillis();

      PersistenceHelper.getInstance().merge(this);
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IAttributeProviderDAO#getAttributes()
    */
   @Override
   public Collection<IAttributeDAO> getAttributes()
   {
      // Refills the name index from the persisted set on every call. The returned set is a
      // read-only copy, so callers cannot change the provider's set through it.
      for (AttributeDAO i : fAttributes)
      {
         fAttributeMap.put(i.getName(), i);
      }
      return Collections.unmodifiableSet(new HashSet<IAttributeDAO>(fAttributes));
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IAttributeProviderDAO#getTimestamp()
    */
   @Override
   public long getTimestamp()
   {
      return fTimestamp;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IAttributeProviderDAO#removeAttribute(java.lang.String)
    */
   @Override
   public void removeAttribute(String name)
   {
      getAttributes();
      // For an unknown name the map gives null, and removing null from the set does nothing; the
      // timestamp and the merge still happen.
      fAttributes.remove(fAttributeMap.get(name));
      fAttributeMap.remove(name);
      fTimestamp = System.currentTimeMillis();

      PersistenceHelper.getInstance().merge(this);
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IAttributeProviderDAO#removeAttributes(java.util.Set)
    */
   @Override
   public void removeAttributes(Set<String> names)
   {
      getAttributes();
      for (String i : names)
      {
         // Names are removed one at a time and merged once at the end; an empty set still stamps
         // the time and merges.
         fAttributes.remove(fAttributeMap.get(i));
         fAttributeMap.remove(i);
      }
      fTimestamp = System.currentTimeMillis();

      PersistenceHelper.getInstance().merge(this);
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IAttributeProviderDAO#updateAttribute(com.obbebex.tessy.model.attributes.Attribute)
    */
   @Override
   public void updateAttribute(Attribute<?> attribute)
   {
      // Relies on the name index, which getAttributes refills from the persisted set.
      getAttributes();
      AttributeDAO attribute_dao = fAttributeMap.get(attribute.getName());
      // A known name is updated in place and keeps its row. A new name goes through addAttribute,
      // which creates and persists a new AttributeDAO.
      if (attribute_dao != null)
      {
         attribute_dao.setFlags(attribute.getFlags());
         attribute_dao.setValue(attribute.toString());
      }
      else
      {
         addAttribute(attribute);
      }
      fTimestamp = System.currentTimeMillis();

      PersistenceHelper.getInstance().merge(this);
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IAttributeProviderDAO#getAttributeList()
    */
   @Override
   public List<Attribute<?>> getAttributeList()
   {
      List<Attribute<?>> result = new ArrayList<Attribute<?>>();
      for (IAttributeDAO i : getAttributes())
      {
         String name = i.getName();
         String value = i.getValue();
         Type type = i.getType();
         // Flags pass through Set<Flag> and back to the long form that createAttribute takes.
         long flags = Flag.toExternalForm(i.getFlags());
         result.add(AttributeFactoryImpl.getInstance().createAttribute(name, type, value, flags));
      }
      return result;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IAttributeProviderDAO#addAttribute(com.obbebex.tessy.model.attributes.Attribute)
    */
   @Override
   public void addAttribute(Attribute<?> attribute)
   {
      // The AttributeDAO constructor persists the attribute row before the provider links it.
      IAttributeDAO dao = new AttributeDAO(attribute);
      addAttribute(dao);
   }

   @Override
   public IBaseDAO getParentDAO()
   {
      return null;
   }
}
