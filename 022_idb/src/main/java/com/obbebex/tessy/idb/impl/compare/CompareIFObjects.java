/*
 * Matches each object in the object lists against the assigned lists by name key, or by structural
 * equality for anonymous structures, and reduces the outcomes to a set of IDBCmpResult values.
 * Matched assigned objects are removed from one shared map, so whatever remains afterwards has no
 * counterpart among the objects. Leftovers get a second chance through the database's global
 * creation or the function's unused globals and externals. Pairs that compare equal or mergeable
 * are linked with assign, which the merge methods later use to fold an object into its assigned
 * one.
 */
package com.obbebex.tessy.idb.impl.compare;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFObjectList;
import com.obbebex.tessy.idb.api.IFObjectList.NameKey;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.compare.IDBCmpResult;
import com.obbebex.tessy.idb.api.compare.IFCmpObject;
import com.obbebex.tessy.idb.api.compare.IFCmpResult;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFStruct;
import com.obbebex.tessy.idb.api.types.IFStructure;
import com.obbebex.tessy.idb.impl.IDBFunctionImpl;
import com.obbebex.tessy.idb.impl.IFObjectImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class CompareIFObjects {

  /**
   * Every element of objects is cast to IFCmpObject, so all must implement it. The returned set
   * holds EQUAL alone when nothing differs, and MERGE is dropped whenever another result is
   * present, so {MERGE, ADDED} becomes {ADDED}.
   */
  protected static Set<IDBCmpResult> compareIFObjects(IFObjectList[] objects, IFObjectList[] assignedObjects, IDBParent idb)  {
    IDBCmpDatabaseImpl idbDB = null;
    // Only a database parent can turn on FORCE_AUTO_REUSE, which marks unmatched EXTERN objects to
    // be defined.
    boolean define_new_extern = false;
    if (idb instanceof IDBCmpDatabaseImpl) {
      idbDB = (IDBCmpDatabaseImpl) idb;
      define_new_extern = IDBCmpDatabaseImpl.FORCE_AUTO_REUSE;
    }
    Set<IDBCmpResult> result = new HashSet<IDBCmpResult>();
    HashMap<NameKey, IFObject> assignedMap = new HashMap<NameKey, IFObject>();

    /* global structs declared inside a struct are not put into the map */
    for (IFObjectList assignedList : assignedObjects) {
      // Only the first element decides how a list is treated, so the struct filter applies when a
      // list starts with a global-type struct, and the cast inside then requires every entry to be
      // an IFStruct.
      IFObject o = assignedList.size() > 0 ? assignedList.get(0) : null;
      if (o != null && o.getScope() == IFScope.GLOBALTYPE && (o instanceof IFStruct)) {
        for (IFObject current : assignedList.getNameMap().values()) {
          if (!((IFStruct) current).declaredInsideStruct())
            assignedMap.put(new NameKey(current), current);
        }
      } else {
        assignedMap.putAll(assignedList.getNameMap());
      }
    }

    for (IFObjectList objectList : objects) {
      for (IFObject object : objectList) {
        IFCmpObject cmpObject = (IFCmpObject) object;
        /* global struct in struct do not check */
        if (cmpObject instanceof IFCmpStructImpl) {
          IFCmpStructImpl struct = (IFCmpStructImpl) cmpObject;
          if (struct.getScope() == IFScope.GLOBALTYPE && struct.declaredInsideStruct())
            continue;
        }
        IFObject assigned;
        // Anonymous structures have no name to key on, so an equal anonymous structure is searched
        // in all assigned lists and then removed by its own key; the removal yields null if an
        // earlier object already took it.
        if (cmpObject.isAnonymousStructure()) {
          assigned = findAnonymous((IFStructure) cmpObject, assignedObjects);
          if (assigned != null)
            assigned = assignedMap.remove(new NameKey(assigned));
        } else {
          assigned = assignedMap.remove(new NameKey(cmpObject));
        }
        // Structure-typed objects still without a match try the anonymous search once more.
        if (assigned == null && cmpObject.getType().isStructure()) {
          IFStruct struct = (IFStruct) cmpObject;
          if (struct.isAnonymousStructure()) {
            assigned = findAnonymous(struct, assignedObjects);
            if (assigned != null)
              assigned = assignedMap.remove(new NameKey(assigned));
          }
        }

        IDBCmpResult cmpResult = IDBCmpResult.EQUAL;
        if (assigned == null) {
          cmpResult = IDBCmpResult.ADDED;
          if (define_new_extern && cmpObject.getScope() == IFScope.EXTERN)
            cmpObject.setShouldDefine(true);
        } else if (assigned.isSynthetic() && !cmpObject.isSynthetic()) {
          cmpResult = IDBCmpResult.ADDED;
          assignedMap.put(new NameKey(assigned), assigned);
        } else { /* compare method called */
          // NOT_EQUAL gives DIFFERENT without linking; EQUAL and MERGEABLE link the pair and its
          // children, and MERGEABLE also reports MERGE.
          IFCmpResult ifcmpresult= cmpObject.compare(assigned);
          if (ifcmpresult == IFCmpResult.NOT_EQUAL) {
            cmpResult = IDBCmpResult.DIFFERENT;
          } else {
            cmpObject.assign(assigned, true);
            if (ifcmpresult == IFCmpResult.MERGEABLE) {
              cmpResult = IDBCmpResult.MERGE;
            }
          }
        }
        if (IDBCmpDatabaseImpl.traceCompare)
          dump(cmpObject, assigned, cmpResult);
        // EQUAL is never stored per object; it is added only at the end, when nothing else was.
        if (cmpResult != IDBCmpResult.EQUAL)
          result.add(cmpResult);
      } /* end of iterator */
    } /* end of foreach */
    // Leftover global structs declared inside a struct are dropped so they are not reported
    // MISSING; the values are copied first because entries are removed during the loop.
    if (!assignedMap.isEmpty()) {
      /* remove global structs declared inside a struct */
      ArrayList<IFObject> tmpList = new ArrayList<IFObject>();
      tmpList.addAll(assignedMap.values());
      for (IFObject o : tmpList) {
        if (o instanceof IFStruct && o.getScope() == IFScope.GLOBALTYPE && ((IFStruct)o).declaredInsideStruct() )
            assignedMap.remove(new NameKey(o));
      }
    }
    if (!assignedMap.isEmpty()) {
      // Try to find global variables
      if (idb != null) {
        IDBCmpFunctionImpl idbFunction = null;
        if (idb instanceof IDBCmpFunctionImpl) {
          idbFunction = (IDBCmpFunctionImpl) idb;
        }
        ArrayList<IFObject> tmpList = new ArrayList<IFObject>(assignedMap.values());
        for (IFObject o : tmpList) {
          IFCmpObject new_object = null;
          String name = o.getName();
          // Synthetic leftovers ask the database to create a matching global: null gives MISSING,
          // and NOT_EQUAL gives DIFFERENT and clears new_object so the final step does not link
          // it.
          if (o.isSynthetic() && idbDB != null) {
            new_object = idbDB.createGlobal(o);
            if (new_object == null)
              result.add(IDBCmpResult.MISSING);
            else {
              IFCmpResult ifcmpresult = new_object.compare(o);
              if (ifcmpresult == IFCmpResult.NOT_EQUAL) {
                result.add(IDBCmpResult.DIFFERENT);
                new_object = null;
              } else {
                new_object.assign(o, true);
                if (ifcmpresult == IFCmpResult.MERGEABLE) {
                  result.add(IDBCmpResult.MERGE);
                }
              }
            }
          }
          // For a function parent, non-genuine leftovers are looked up first among unused globals
          // by object, then among unused externals by name. That name may be the renamed name of a
          // synthetic. A found variable is moved into the function, and the cast of getIDBDatabase
          // requires a compare database.
          if (idbFunction != null) {
            boolean changed_synthetic = false;
            if (o.isSynthetic()) {
              String newname;
              newname = ((IDBCmpDatabaseImpl)idbFunction.getIDBDatabase())
              .getRenamedSynthetics().get(name);
              if (newname != null) {
                name = newname;
                changed_synthetic = true;
              }
            }
            if (!o.isGenuine()) {
              IFObject object = idbFunction.getUnusedGlobals().findObject(o);
              if (object == null) {
                object = idbFunction.getUnusedExternals().findName(name);
              }
              if (object != null) {
                new_object = (IFCmpObject) object;
                new_object = (IFCmpObject) idbFunction.moveVariable(new_object);
                IFCmpResult cmpResult;
                // A renamed synthetic counts as equal without a comparison.
                if (changed_synthetic)
                  cmpResult = IFCmpResult.EQUAL;
                else
                  cmpResult = new_object.compare(o);
                if (cmpResult == IFCmpResult.NOT_EQUAL ) {
                  result.add(IDBCmpResult.DIFFERENT);
                  new_object = null;
                } else if (cmpResult == IFCmpResult.MERGEABLE) {
                  result.add(IDBCmpResult.MERGE);
                }
              } else {
                result.add(IDBCmpResult.MISSING);
              }
            }
          }
          // Only leftovers that ended up linked leave the map; any that remain add MISSING to the
          // set once.
          if (new_object != null) {
            new_object.assign(o, true);
            assignedMap.remove(new NameKey(o));
          }
        }
      }
      if (!assignedMap.isEmpty()) {
        result.add(IDBCmpResult.MISSING);
        if (IDBCmpDatabaseImpl.traceCompare) {
          for (IFObject o : assignedMap.values()) {
            dump(null, o, IDBCmpResult.MISSING);
          }
        }
      }
    }
    // A set that ends up as {MERGE} stays as it is, so the caller sees MERGE only when merging is
    // the sole difference.
    if (result.isEmpty()) {
      result.add(IDBCmpResult.EQUAL);
    } else if ((result.size() > 1) && result.contains(IDBCmpResult.MERGE)) {
      result.remove(IDBCmpResult.MERGE);
    }
    return result;
  }

  /**
   * Folds the object into the object it was assigned to; nothing happens when it has no
   * assignment.
   */
  public static void mergeObject(IFCmpObject object) {
    IFObjectImpl assigned = (IFObjectImpl) object.getAssigned();
    if (assigned != null) {
      assigned.merge(object);
    }
  }

  /**
   * Same as mergeObject, for functions.
   */
  public static void mergeFunction(IDBCmpFunctionImpl function) {
    IDBFunctionImpl assigned = (IDBFunctionImpl) function.getAssigned();
    if (assigned != null) {
      assigned.merge(function);
    }

  }

  /**
   * Scans the lists in order and returns the first equal anonymous structure, or null.
   */
  protected static IFObject findAnonymous(IFStructure struct, IFObjectList[] objects) {
    IFObject result = null;
    for (IFObjectList list : objects) {
      result = findAnonymous(struct, list);
      if (result != null)
        break;
    }
    return result;
  }

  /**
   * Only an EQUAL comparison counts; a MERGEABLE anonymous structure is not returned.
   */
  public static IFObject findAnonymous(IFStructure struct, IFObjectList objects) {
    for (IFObject ifobject : objects) {
      if (ifobject.isAnonymousStructure() && struct.compare(ifobject) == IFCmpResult.EQUAL) {
        return ifobject;
      }
    }
    return null;
  }

  /**
   * Writes one trace line per outcome. An empty name on a structure is replaced by its tag name,
   * and a null name prints as ???.
   */
  private static void dump(IFObject object, IFObject assigned, IDBCmpResult cmp) {
    String name = null;
    String assignedname = null;
    if (object != null) {
      name = object.getName();
      if (name.isEmpty()) {
        // anonymous check if structure
        if (object instanceof IFStructure) {
          name = ((IFStructure)object).getTagname();
        }
      }
    }
    if (assigned != null) {
      assignedname = assigned.getName();
      if (assignedname.isEmpty()) {
        if (assigned instanceof IFStructure) {
          assignedname = ((IFStructure)assigned).getTagname();
        }
      }
    }

    switch (cmp) {
    case ADDED:
      FileUtilities.trace(String.format("   ++ %s\n", (name != null) ? name : "???"));
      break;
    case MISSING:
      FileUtilities.trace(String.format("   -- %s\n", (name != null) ? name : "???"));
      break;
    case DIFFERENT:
      FileUtilities.trace(String.format("   %s != %s\n", (name != null) ? name : "???", (assignedname != null) ? assignedname : "???"));
      break;
    case EQUAL:
      FileUtilities.trace(String.format("   %s == %s\n", (name != null) ? name : "???", (assignedname != null) ? assignedname : "???"));
      break;
    // MERGE and any other result print nothing.
    default:
      break;
    }

  }


}
