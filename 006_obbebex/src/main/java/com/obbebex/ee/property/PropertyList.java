package com.obbebex.ee.property;

import com.obbebex.ee.environment.Configuration;
import com.obbebex.ee.util.XMLWritable;
import com.obbebex.ee.util.XMLWriter.Node;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

public class PropertyList implements XMLWritable {

  private static Map<String, String> fExpandCache;
  private static Map<String, String> fCollapseCache;
  private static PropertyList fCacheOwner;
  private Map<String, Property> fProperties = new HashMap<String, Property>();

  public static final Comparator<Entry<String, Property>> DEFAULT_COMPARATOR = new MapEntryComparator();

  public PropertyList() {
    super();
  }

  public native static String simpleCollapse(String theValue, String theKey, String theReplaceString);

  public static void clearCache() {
    fExpandCache = null;
    fCollapseCache = null;
  }

  public Property put(String theKey, Property theProperty) {
    // Both static caches are shared by all lists, so any put here invalidates every list's cached
    // results; remove clears them as well.
    clearCache();
    fProperties.put(theKey, theProperty);
    return theProperty;
  }

  public String expand(String theKey, String theValue) {
    String lVal = null;
    if (fCacheOwner != this) {
      clearCache();
      fCacheOwner = this;
    }
    if (fExpandCache == null)
      fExpandCache = new HashMap<String, String>();
    // Cache is keyed by value only, so the same value under a different key reuses the first key's
    // result.
    if (null == (lVal = fExpandCache.get(theValue))) {
      if (lVal == null) {
        lVal = expand(new SimpleProperty(theKey, theValue), collectProperties());
        // A result still holding "$" is not cached, so the expansion is retried on every call
        // until all references resolve.
        if (!lVal.contains("$"))
          fExpandCache.put(theValue, lVal);
      }
    }

    return lVal;
  }

  public String collapse(String theKey, String theValue) {
    String lVal = null;
    if (fCacheOwner != this) {
      clearCache();
      fCacheOwner = this;
    }
    if (fCollapseCache == null) {
      fCollapseCache = new HashMap<String, String>();
    }
    String lCacheKey = (theKey == null ? "" : theKey) + "\u0000" + (theValue == null ? "" : theValue);
    // Unlike expand, every collapse result is cached, whatever it contains.
    if (null == (lVal = fCollapseCache.get(lCacheKey))) {

      lVal = collapse(new SimpleProperty(theKey, theValue), collectProperties());
      fCollapseCache.put(lCacheKey, lVal);
    }

    return lVal;
  }

  public Property get(String theKey) {
    return fProperties.get(theKey);
  }

  public boolean contains(String theKey) {
    return fProperties.containsKey(theKey);
  }

  public Property remove(String theKey) {
    clearCache();
    return fProperties.remove(theKey);
  }

  public Set<Entry<String, Property>> entrySet() {
    return fProperties.entrySet();
  }

  public Set<String> keySet() {
    return fProperties.keySet();
  }

  public Collection<Property> values() {
    return fProperties.values();
  }

  /**
   * Return XML node with this Properties list<br>
   * 
   * @see com.obbebex.ee.util.XMLWritable#toXML()
   */
  public Node toXML() {
    Node lNode = new Node("properties");
    if (!fProperties.isEmpty()) {
      // The TreeSet orders by DEFAULT_COMPARATOR, so two entries that compare as 0 (equal Property
      // and names equal ignoring case) collapse into one and only the first is written.
      Set<Entry<String, Property>> lEntrySet = new TreeSet<Entry<String, Property>>(DEFAULT_COMPARATOR);
      lEntrySet.addAll(fProperties.entrySet());
      for (Entry<String, Property> lPropery : lEntrySet) {
        String lKey = lPropery.getKey();
        Property lProperty = lPropery.getValue();
        long lFlags = lProperty.getFlags();
        boolean lInherited = (lFlags & Property.PROPERTY_FLAG_INHERITED) == Property.PROPERTY_FLAG_INHERITED;
        boolean lOverwritten = (lFlags & Property.PROPERTY_FLAG_OVERWRITTEN) == Property.PROPERTY_FLAG_OVERWRITTEN;
        if (lInherited) {
          // flag 8 entries are only written when flag 0x40 is set as well
          if (!lOverwritten) {
            continue;
          }
        } else if (lOverwritten) {
          // Writing clears the 0x40 flag on ordinary entries, so this mutates the stored Property;
          // a second toXML call sees it unset.
          lProperty.setFlags((lFlags & ~Property.PROPERTY_FLAG_OVERWRITTEN));
        }
        lProperty.toXML(lNode, lKey);
      }
    }
    return lNode;
  }

  public List asList() {
    return collectProperties();
  }

  private List collectProperties() {
    List<SimpleProperty> lList = new ArrayList<SimpleProperty>();
    File lProjectRoot = null;
    if (null != (lProjectRoot = Configuration.getSharedInstance().getProjectRoot()) && lProjectRoot.exists()) {
      // PROJECTROOT comes first and may be followed by a user entry of the same name.
      lList.add(new SimpleProperty("PROJECTROOT", lProjectRoot.getAbsolutePath()));
    }
    for (Entry<String, Property> lEntry : fProperties.entrySet()) {
      String lName = lEntry.getKey();
      Property lProperty = lEntry.getValue();
      String lValue = lProperty.toString();
      // Type is compared by reference, so only values whose type string is the same interned
      // instance as the literal are collected; list and empty values are skipped.
      if (lValue != null && lValue.length() != 0 && !lProperty.isList()
              && (lProperty.getType() == "String" || lProperty.getType() == "Directory")) {
        lList.add(new SimpleProperty(lName, lValue));
      }
    }
    return lList;
  }

  native String expand(SimpleProperty theProperty, List theProperties);

  native String collapse(SimpleProperty theProperty, List theProperties);

  private static class SimpleProperty {

    String fName;
    String fValue;

    SimpleProperty(String theName, String theValue) {
      // Null name or value becomes "" so native code never sees null fields.
      fName = theName == null ? "" : theName;
      fValue = theValue == null ? "" : theValue;
    }
  }

  public static class MapEntryComparator implements Comparator<Entry<String, Property>> {

    public int compare(Entry<String, Property> theO1, Entry<String, Property> theO2) {
      String lName1 = theO1.getKey();
      String lName2 = theO2.getKey();
      int lProtertyResult = theO1.getValue().compareTo(
              theO2.getValue());

      // Ties in Property order fall back to case-insensitive key order.
      return lProtertyResult == 0 ? lName1.compareToIgnoreCase(lName2) : lProtertyResult;
    }
  }

}
