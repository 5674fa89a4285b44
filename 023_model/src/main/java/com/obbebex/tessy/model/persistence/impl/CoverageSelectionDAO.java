/*
 * Persists a named selection of coverage types for one test type, marked as user defined or not,
 * in the COVERAGESELECTION table. The no-argument constructor starts with an empty name,
 * TestType.NONE and an empty set. The data constructor puts those same values in place of null
 * arguments and then persists the new row. Each setter returns early when the value is unchanged;
 * otherwise it stores the value and merges, so repeating an identical call causes no database
 * work.
 */
package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.tessy.model.common.api.CoverageType;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.persistence.api.ICoverageSelectionDAO;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "COVERAGESELECTION")
public class CoverageSelectionDAO
         implements Serializable, ICoverageSelectionDAO
{
   @Id
   @GeneratedValue(strategy = GenerationType.AUTO)
   @Column(name = "COVERAGESELECTION_ID")
   private long coverageSelectionId;

   @Column(name = "USERDEFINED")
   private boolean isUserDefined;

   @Column(name = "NAME")
   private String name;

   @Enumerated(EnumType.STRING)
   @Column(name = "TESTTYPE")
   private TestType testType;

   /**
    * Stored by enum constant name.
    */
   @Enumerated(EnumType.STRING)
   @Column(name = "COVERAGETYPES")
   private Set<CoverageType> coverageTypes;

   /**
    * Constructor.
    */
   CoverageSelectionDAO()
   {
      // These defaults cover only a fresh object; when JPA loads a row it overwrites them, and
      // nothing is persisted here.
      this.name = "";
      this.testType = TestType.NONE;
      this.coverageTypes = new HashSet<CoverageType>();
   }

   /**
    * Constructor.
    *
    * @param isUserDefined
    * @param name
    * @param testType
    * @param coverageTypes
    */
   CoverageSelectionDAO(boolean isUserDefined, String name, TestType testType, Collection<CoverageType> coverageTypes)
   {
      super();
      this.isUserDefined = isUserDefined;
      this.name = name == null ? "" : name;
      this.testType = testType == null ? TestType.NONE : testType;
      // Copied into a new HashSet, so later changes to the caller's collection do not reach this
      // object.
      this.coverageTypes = coverageTypes == null? new HashSet<CoverageType>() : new HashSet<CoverageType>(coverageTypes);

      PersistenceHelper.getInstance().persist(this);
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.ICoverageSelectionDAO#getId()
    */
   @Override
   public long getId()
   {
      return coverageSelectionId;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.ICoverageSelectionDAO#isUserDefined()
    */
   @Override
   public boolean isUserDefined()
   {
      return isUserDefined;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.ICoverageSelectionDAO#setUserDefined(boolean)
    */
   @Override
   public void setUserDefined(boolean isUserDefined)
   {
      if (isUserDefined == this.isUserDefined)
      {
         return;
      }

      this.isUserDefined = isUserDefined;

      PersistenceHelper.getInstance().merge(this);
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.ICoverageSelectionDAO#getName()
    */
   @Override
   public String getName()
   {
      return name;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.ICoverageSelectionDAO#setName(java.lang.String)
    */
   @Override
   public void setName(String name)
   {
      if (name == null)
      {
         name = "";
      }
      // Null counts as the empty name, so setName(null) on an object whose name is already empty
      // does nothing.
      if (name.equals(this.name))
      {
         return;
      }

      this.name = name;

      PersistenceHelper.getInstance().merge(this);
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.ICoverageSelectionDAO#getTestType()
    */
   @Override
   public TestType getTestType()
   {
      return testType;
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.ICoverageSelectionDAO#setTestType(com.obbebex.tessy.model.common.api.TestType)
    */
   @Override
   public void setTestType(TestType testType)
   {
      // Compared by identity, which is exact for enum constants.
      if (testType == this.testType)
      {
         return;
      }

      this.testType = testType;

      PersistenceHelper.getInstance().merge(this);
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.ICoverageSelectionDAO#getCoverageTypes()
    */
   @Override
   public Set<CoverageType> getCoverageTypes()
   {
      // A read-only view of the live set. It reflects later setCoverageTypes calls, because those
      // change the set in place.
      return Collections.unmodifiableSet(coverageTypes);
   }

   /* (non-Javadoc)
    * @see com.obbebex.tessy.model.persistence.api.ICoverageSelectionDAO#setCoverageTypes(java.util.Collection)
    */
   @Override
   public void setCoverageTypes(Collection<CoverageType> coverageTypes)
   {
      if (coverageTypes == null)
      {
         coverageTypes = Collections.emptySet();
      }
      // HashSet.equals is true only for another Set with the same members. A List holding the same
      // types compares unequal, so the set is rewritten and merged anyway.
      if (this.coverageTypes.equals(coverageTypes))
      {
         return;
      }
      // Cleared and refilled in place rather than replaced, so the set object that earlier
      // getCoverageTypes views wrap stays the same.
      this.coverageTypes.clear();
      this.coverageTypes.addAll(coverageTypes);

      PersistenceHelper.getInstance().merge(this);
   }
}
