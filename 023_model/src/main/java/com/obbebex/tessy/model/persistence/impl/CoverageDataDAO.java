/*
 * Holds one coverage figure of a test result in the COVERAGEDATA table: whether it passed, whether
 * it is enabled, a minimum, and the total and reached counts. Each row is identified by its test
 * result together with its coverage type, and the nested class CoverageDataPK describes that key.
 * Unlike BaseDAO and CoverageSelectionDAO, neither the constructor nor the setters call
 * PersistenceHelper. Changes reach the database only when other code persists, merges or flushes
 * this entity.
 */
package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.tessy.model.common.api.CoverageType;
import com.obbebex.tessy.model.persistence.api.ICoverageDataDAO;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "COVERAGEDATA")
@IdClass(CoverageDataDAO.CoverageDataPK.class)
public class CoverageDataDAO
         implements Serializable, ICoverageDataDAO
{
   /**
    * First half of the key: a many-to-one link to the result row through TESTRESULT_ID. In
    * CoverageDataPK it appears as the result's id.
    */
   @Id
   @ManyToOne
   @JoinColumn(name = "TESTRESULT_ID", referencedColumnName = "TESTRESULT_ID")
   private TestResultDAO testResult;

   /**
    * Second half of the key. It is stored by enum constant name, so renaming a CoverageType
    * constant leaves existing rows with a name that no longer matches.
    */
   @Id
   @Enumerated(EnumType.STRING)
   @Column(name = "TYPE")
   private CoverageType type;

   @Column(name = "RESULT")
   private boolean result;

   @Column(name = "ENABLED")
   private boolean enabled;

   @Column(name = "MINIMUM")
   private int minimum;

   @Column(name = "TOTAL")
   private long total;

   @Column(name = "REACHED")
   private long reached;

   /**
    * Constructor.
    */
   CoverageDataDAO()
   {
      // Used by JPA when loading rows; it does not persist.
      super();
   }

   CoverageDataDAO(TestResultDAO testResult, CoverageType type, boolean result, boolean enabled, int minimum, long total,
                   long reached)
   {
      super();
      this.testResult = testResult;
      this.type = type;
      this.result = result;
      this.enabled = enabled;
      this.minimum = minimum;
      this.total = total;
      this.reached = reached;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.ICoverageDataDAO#getType()
    */
   @Override
   public CoverageType getType()
   {
      return type;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.ICoverageDataDAO#isEnabled()
    */
   @Override
   public boolean isEnabled()
   {
      return enabled;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.ICoverageDataDAO#setEnabled(boolean)
    */
   @Override
   public void setEnabled(boolean enabled)
   {
      this.enabled = enabled;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.ICoverageDataDAO#getResult()
    */
   @Override
   public boolean getResult()
   {
      return result;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.ICoverageDataDAO#setResult(boolean)
    */
   @Override
   public void setResult(boolean result)
   {
      this.result = result;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.ICoverageDataDAO#getTotal()
    */
   @Override
   public long getTotal()
   {
      return total;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.ICoverageDataDAO#setTotal(long)
    */
   @Override
   public void setTotal(long total)
   {
      this.total = total;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.ICoverageDataDAO#getReached()
    */
   @Override
   public long getReached()
   {
      return reached;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.ICoverageDataDAO#setReached(long)
    */
   @Override
   public void setReached(long reached)
   {
      this.reached = reached;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.ICoverageDataDAO#getMinimumCoverage()
    */
   @Override
   public int getMinimumCoverage()
   {
      return minimum;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.ICoverageDataDAO#setMinimumCoverage(int)
    */
   @Override
   public void setMinimumCoverage(int percentage)
   {
      this.minimum = percentage;
   }

   public static class CoverageDataPK
            implements Serializable
   {
      private long testResult;
      private CoverageType type;

      /**
       * @return the testResult
       */
      public long getTestResult()
      {
         return testResult;
      }

      /**
       * @param testResult the testResult to set
       */
      public void setTestResult(long testResult)
      {
         this.testResult = testResult;
      }

      /**
       * @return the type
       */
      public CoverageType getType()
      {
         return type;
      }

      /**
       * @param type the type to set
       */
      public void setType(CoverageType type)
      {
         this.type = type;
      }

      @Override
      public boolean equals(Object obj)
      {
         if (this == obj)
         {
            return true;
         }
         if (!(obj instanceof CoverageDataPK))
         {
            return false;
         }
         CoverageDataPK other = (CoverageDataPK) obj;
         // Enum constants are single instances, so == compares types exactly, and two null types
         // count as equal.
         return testResult == other.testResult && type == other.type;
      }

      @Override
      public int hashCode()
      {
         // Folds the long into an int the same way Long.hashCode does. For example, testResult 5
         // with a null type gives 31*5 + 0 = 155. Keys that are equal always give equal hashes.
         return 31 * (int) (testResult ^ (testResult >>> 32)) + (type == null ? 0 : type.hashCode());
      }
   }
}
