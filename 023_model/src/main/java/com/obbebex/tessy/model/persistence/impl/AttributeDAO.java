/*
 * Stores one named attribute as a row of the ATTRIBUTE table: its name, its type, its flag set
 * packed into a long, and its value as text in a CLOB. The constructors that take data persist the
 * new row at once through PersistenceHelper. The no-argument constructor is left for JPA to fill
 * from the database. The setters change only fields, and the owning provider's merge carries those
 * changes to the database.
 */
package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.Attribute.Flag;
import com.obbebex.tessy.model.attributes.Attribute.Type;
import com.obbebex.tessy.model.persistence.api.IAttributeDAO;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@Table(name = "ATTRIBUTE")
public class AttributeDAO
         implements Serializable, IAttributeDAO
{
   @Id
   @GeneratedValue(strategy = GenerationType.AUTO)
   @Column(name = "ATTRIBUTE_ID")
   private long fAttributeId;

   @Column(name = "NAME")
   private String fName;

   @Column(name = "TYPE")
   private Type fType;

   /**
    * Holds the flag set in the packed form that Flag.toExternalForm produces; getFlags and
    * setFlags convert on every call.
    */
   @Column(name = "FLAGS")
   private long fFlags;

   @Lob
   @Column(name = "VALUE", columnDefinition = "CLOB")
   private String fValue;

   /**
    * Constructor.
    */
   AttributeDAO()
   {
   }

   /**
    * Constructor.
    *
    * @param name
    * @param type
    * @param flags
    * @param value
    */
   AttributeDAO(String name, Type type, long flags, String value)
   {
      fName = name;
      fType = type;
      fFlags = flags;
      fValue = value;

      // Persisted during construction, so the row is handed to the entity manager before the
      // constructor returns. Outside bulk mode it is committed right away.
      PersistenceHelper.getInstance().persist(this);
   }

   AttributeDAO(String name, Type type, Set<Flag> flags, String value)
   {
      this(name, type, Flag.toExternalForm(flags), value);
   }

   AttributeDAO(Attribute<?> attribute)
   {
      // The value column stores the attribute's toString form.
      // AttributeProviderDAO.getAttributeList rebuilds attributes from that text.
      this(attribute.getName(), attribute.getType(), attribute.getFlags(), attribute.toString());
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IAttributeDAO#getName()
    */
   @Override
   public String getName()
   {
      return fName;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IAttributeDAO#getType()
    */
   @Override
   public Type getType()
   {
      return fType;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IAttributeDAO#getFlags()
    */
   @Override
   public Set<Flag> getFlags()
   {
      return Flag.parseFlags(fFlags);
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IAttributeDAO#setFlags(java.util.Set)
    */
   @Override
   public void setFlags(Set<Flag> flags)
   {
      // No merge here. AttributeProviderDAO.updateAttribute merges the owning provider, and its
      // CascadeType.ALL mapping carries the change to this row.
      fFlags = Flag.toExternalForm(flags);
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IAttributeDAO#getValue()
    */
   @Override
   public String getValue()
   {
      return fValue;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IAttributeDAO#setValue(java.lang.String)
    */
   @Override
   public void setValue(String value)
   {
      fValue = value;
   }
}
