/*
 * Define that holds one plain link to another IFDefine, set by assign and read by getAssigned.
 * Unlike the array it has no assigner, local flag or children.
 */
package com.obbebex.tessy.idb.impl.compare;

import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.compare.IFCmpDefine;
import com.obbebex.tessy.idb.api.defines.IFDefine;
import com.obbebex.tessy.idb.impl.defines.IFDefineImpl;

public class IFCmpDefineImpl extends IFDefineImpl implements IFCmpDefine {

  private IFDefine fAssignedDefine = null;

  public IFCmpDefineImpl(int id, String name, String value) {
    super(id, name, value);
  }

  public void assign(IFDefine define) {
    fAssignedDefine = define;
  }

  public IFDefine getAssigned() {
    return fAssignedDefine;
  }

  public boolean isAssigned() {
    if (fAssignedDefine != null) { return true; }
    return false;
  }

  /**
   * Any IFDefine is accepted whatever its name or value; null fails the instanceof check and is
   * rejected.
   */
  public boolean validAssignment(IDBObject object) {
    if (object instanceof IFDefine)
      return true;
    else
      return false;
  }

}
