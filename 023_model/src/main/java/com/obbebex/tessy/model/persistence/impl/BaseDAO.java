/*
 * The common entity behind the model's DAOs: one BASE table row holding a generated id, a foreign
 * id, three state columns, an index, a name, and several large text and binary columns that are
 * fetched lazily. The two-argument constructor persists the new object at once. Each setter stores
 * its field and then merges, so a single change goes straight to the database outside bulk mode
 * and waits for the closing flush inside it. Custom data is stored as UTF-8 bytes but read and
 * written as a string.
 */
package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.tessy.model.common.api.ModuleState;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.persistence.api.IBaseDAO;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@Table(name = "BASE")
public class BaseDAO
         implements Serializable, IBaseDAO
{
   /**
    * Assigned by JPA when the entity is persisted or flushed; it stays 0 on objects that never
    * went through persist.
    */
   @Id
   @Column(name = "BASE_ID")
   @GeneratedValue(strategy = GenerationType.AUTO)
   protected long fId;

   @Column(name = "FOREIGN_ID")
   protected long fForeignId;

   /**
    * getTessyState and setTessyState read and write this column.
    */
   @Column(name = "STATE_1")
   protected long fTessyState_1;

   @Column(name = "STATE_2")
   protected long fTessyState_2;

   @Column(name = "STATE_3")
   protected long fTessyState_3;

   @Column(name = "INDEX")
   protected int fIndex;

   /**
    * The column is declared VARCHAR(1024), and setName shortens longer names to fit it.
    */
   @Lob
   @Basic(fetch = FetchType.LAZY)
   @Column(name = "NAME", columnDefinition = "VARCHAR(1024)")
   protected String fName;

   @Lob
   @Basic(fetch = FetchType.LAZY)
   @Column(name = "DESCRIPTION", columnDefinition = "CLOB")
   protected String fDescription;

   @Lob
   @Basic(fetch = FetchType.LAZY)
   @Column(name = "SPECIFICATION", columnDefinition = "CLOB")
   protected String fSpecifiaction;

   @Lob
   @Basic(fetch = FetchType.LAZY)
   @Column(name = "COMMENT", columnDefinition = "CLOB")
   protected String fComment;

   /**
    * Holds the UTF-8 bytes of the custom data string; null stands for both no data and the empty
    * string.
    */
   @Lob
   @Basic(fetch = FetchType.LAZY)
   @Column(name = "CUSTOM_DATA", columnDefinition = "BLOB")
   protected byte[] fCustomData;

   /**
    * Used by JPA when loading rows; it does not persist.
    */
   BaseDAO()
   {
   }

   BaseDAO(long foreign_id)
   {
      this(foreign_id, null);
   }

   BaseDAO(long foreign_id, String name)
   {
      fForeignId = foreign_id;
      fName = name;

      // Calls the overridable persist() during construction, so the row is handed to the entity
      // manager before any subclass constructor body runs.
      persist();
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IBaseDAO#getIndex()
    */
   public int getIndex()
   {
      return fIndex;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IBaseDAO#setIndex(int)
    */
   public void setIndex(int index)
   {
      fIndex = index;

      // Like every setter here, this merges right away; inside bulk mode the merge is skipped and
      // the change waits for the flush.
      merge();
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IBaseDAO#getComment()
    */
   public String getComment()
   {
      return fComment;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IBaseDAO#getDescription()
    */
   public String getDescription()
   {
      return fDescription;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IBaseDAO#getForeignId()
    */
   public long getForeignId()
   {
      return fForeignId;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IBaseDAO#getId()
    */
   public long getId()
   {
      return fId;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IBaseDAO#getName()
    */
   public String getName()
   {
      return fName;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IBaseDAO#getSpecification()
    */
   public String getSpecification()
   {
      return fSpecifiaction;
   }

   public String getCustomData()
   {
      // Missing bytes read as the empty string. So setCustomData("") followed by getCustomData()
      // returns "" even though null was stored.
      if (fCustomData == null)
      {
         return "";
      }
      try
      {
         // Every Java platform must support UTF-8, so the catch below is not expected to run.
         return new String(fCustomData, "UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
         throw new RuntimeException("UTF-8 encoding failed!");
      }
   }

   public long getTessyState()
   {
      return fTessyState_1;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IBaseDAO#persist()
    */
   @Override
   public void persist()
   {
      PersistenceHelper.getInstance().persist(this);
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IBaseDAO#remove()
    */
   @Override
   public void remove()
   {
      PersistenceHelper.getInstance().remove(this);
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IBaseDAO#merge()
    */
   @Override
   public void merge()
   {
      PersistenceHelper.getInstance().merge(this);
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IBaseDAO#getLockObject()
    */
   public Object getLockObject()
   {
      return PersistenceHelper.getInstance().getLockObject();
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IBaseDAO#setComment(java.lang.String)
    */
   public void setComment(String comment)
   {
      fComment = comment;

      merge();
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IBaseDAO#setDescription(java.lang.String)
    */
   public void setDescription(String description)
   {
      fDescription = description;

      merge();
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IBaseDAO#setForeignId(long)
    */
   public void setForeignId(long id)
   {
      fForeignId = id;

      merge();
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IBaseDAO#setName(java.lang.String)
    */
   public void setName(String name)
   {
      // A null name throws NullPointerException here, before anything is stored.
      if (name.length() > 1024)
      {
         fName = name.substring(0, 1023);
      }
      else
      {
         fName = name;
      }
      merge();
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.IBaseDAO#setSpecification(java.lang.String)
    */
   public void setSpecification(String specification)
   {
      fSpecifiaction = specification;

      merge();
   }

   public void setCustomData(String data)
   {
      // Both null and empty clear the column; for example, setCustomData("") stores null.
      if (data == null || data.isEmpty())
      {
         fCustomData = null;
      }
      else
      {
         try
         {
            fCustomData = data.getBytes("UTF-8");
         }
         catch (UnsupportedEncodingException e)
         {
            throw new RuntimeException("UTF-8 encoding failed!");
         }
      }
      merge();
   }

   @SuppressWarnings("unused")
   private void traceExecutionState(long state)
   {
      Set<TestExecutionState> old_state = TestExecutionState.toSet(fTessyState_1);
      Set<TestExecutionState> new_state = TestExecutionState.toSet(state);

      // Prints to standard error only when the state set decoded from the stored STATE_1 value
      // differs from the set decoded from the given value.
      if (!old_state.equals(new_state))
      {
         System.err.printf("TestExecutionState (%d) %s -> %s\n", fId, old_state.toString(), new_state.toString());
      }
   }

   @SuppressWarnings("unused")
   private void traceDataState(long state)
   {
      Set<TestDataState> old_state = TestDataState.toSet(fTessyState_1);
      Set<TestDataState> new_state = TestDataState.toSet(state);

      if (!old_state.equals(new_state))
      {
         System.err.printf("TestDataState (%d) %s -> %s\n", fId, old_state.toString(), new_state.toString());
      }
   }

   @SuppressWarnings("unused")
   private void traceModuleState(long state)
   {
      Set<ModuleState> old_state = ModuleState.toSet(fTessyState_1);
      Set<ModuleState> new_state = ModuleState.toSet(state);

      if (!old_state.equals(new_state))
      {
         System.err.printf("ModuleState (%d) %s -> %s\n", fId, old_state.toString(), new_state.toString());
      }
   }

   public void setTessyState(long state)
   {
      // Replaces the whole STATE_1 value, then merges like the other setters.
      fTessyState_1 = state;
      merge();
   }

   @Override
   public String toString()
   {
      // For example, an AttributeProviderDAO named A prints as
      // com.obbebex.tessy.model.persistence.impl.AttributeProviderDAO A, and a null name prints as
      // "null".
      return String.format("%s %s", this.getClass().getName(), getName());
   }

   @Override
   public IBaseDAO getParentDAO()
   {
      return null;
   }
}
