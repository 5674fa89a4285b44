/*
 * Array type that can be linked to an array on the assigned side through a CmpObjectAssigner,
 * which holds the link and the local flag. Assigning takes over the sizes of dimensions this array
 * leaves unknown and the pointer-use flag, then links the element type. ID mapping, assignment
 * collection and assignment copying also recurse into the element type, so the element type must
 * implement IFCmpObjectInterface.
 */
package com.obbebex.tessy.idb.impl.compare;

import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.compare.IFCmpObject;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.impl.IFArrayDimensionImpl;
import com.obbebex.tessy.idb.impl.IFArrayImpl;
import com.obbebex.tessy.idb.impl.IFObjectImpl;
import com.obbebex.tessy.idb.impl.parser.IFObjectFactory;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class IFCmpArrayImpl extends IFArrayImpl implements IFCmpObjectInterface {

  private CmpObjectAssigner fAssigner;


  public IFCmpArrayImpl(IFObjectFactory.CreateParameter param) {
    super(param);
    fAssigner = new CmpObjectAssigner(this);
  }

  public IFCmpArrayImpl(IFArrayImpl array, IDBParent db,
                        IFObjectImpl parent,
                        AtomicInteger id,
                        IFScope scope)

  {
    super(array, db, parent, id, scope);
    fAssigner = new CmpObjectAssigner(this);
  }

  /**
   * Returns false, touching nothing, when the assigner refuses the object. For example, if
   * dimension 0 here has an unknown size and the other array's is 10, it becomes 10; a size of 0
   * or less is not copied, and dimensions past the shorter list are left alone. With null,
   * unknown-size dimensions go back to 0 and the element type is unassigned. Otherwise the result
   * is that of the element type's assignment.
   */
  public boolean assign(IFObject object, boolean assignChildren) {
    if (fAssigner.assign(object, assignChildren))
    {
      IFObject type;
      if (object != null) {
        IFArray array = (IFArray)object;
        ArrayList<IFObject> other_dimensions = array.getDimensions();
        // take over unknown dimension sizes
        for (int i = 0; i < dimensions.size() && i < other_dimensions.size(); i++) {
          IFArrayDimensionImpl this_dim = (IFArrayDimensionImpl) dimensions.get(i);
          if (this_dim.isSizeKnown())
            continue;
          IFArrayDimensionImpl other_dim = (IFArrayDimensionImpl) other_dimensions.get(i);
          int size = other_dim.getSize();
          if (size > 0)
            this_dim.setSize(size);
        }
        setUseAsPointer(array.useAsPointer());
        type = array.getArrayType();
      } else {
        // reset unknown dimension sizes
        for (int i = 0; i < dimensions.size() ; i++) {
          IFArrayDimensionImpl this_dim = (IFArrayDimensionImpl) dimensions.get(i);
          if (this_dim.isSizeKnown())
            continue;
          this_dim.setSize(0);
        }
        setUseAsPointer(false);
        type = null;
      }
      return ((IFCmpObjectInterface)getArrayType()).assign(type, assignChildren);
    }
    return false;
  }

  public IFObject getAssigned() {
    return fAssigner.fAssignedObject;
  }

  public void setAssigned(IFObject object) {
    fAssigner.setAssigned(object);
  }

  public boolean isAssigned() {
    if (fAssigner.fAssignedObject != null) { return true; }
    return false;
  }

  public boolean assignedLocal() {
    return fAssigner.fAssignedLocal;
  }

  public void setAssignedLocal(boolean local) {
    fAssigner.fAssignedLocal = local;
  }


  public boolean validAssignment(IDBObject object) {
    return fAssigner.validAssignment(object);
  }

  /**
   * Writes nothing unless assigned. Dimensions are paired by position up to the shorter list; each
   * pair is written as "assignedId id 0" and stored in idmap keyed by the assigned id. A differing
   * id sets the assigner's call_tdbcp flag. Dimension pairing happens only when a writer is given,
   * while the element type is mapped either way.
   */
  public void toIDMap(Map<Integer, Integer> idmap, OutputStreamWriter idmapWriter,
      OutputStreamWriter unionvector, AssignedIFObjects assignedObjects) throws IOException {
    IFArray assignedObject = (IFArray) fAssigner.fAssignedObject;
    if (fAssigner.fAssignedObject != null) {
      fAssigner.toIDMap(idmap, idmapWriter, unionvector, assignedObjects);
      if (idmapWriter != null) {
        // compare dimension
        ListIterator<IFObject> assi = assignedObject.getDimensions().listIterator();
        for (IFObject dim : getDimensions()) {
          if (!assi.hasNext()) break;
          IFObject assiDim = assi.next();
          if (assiDim != null) {
            int assid = assiDim.getId();
            int id = dim.getId();
            if (assid != id)
              fAssigner.setCall_tdbcp();
            idmapWriter.write(String.format("%d %d 0\n", assid,id));
            idmap.put(assid, id);
          }
        }
      }
      ((IFCmpObjectInterface)getArrayType()).toIDMap(idmap, idmapWriter, unionvector, assignedObjects);
    }
  }

  /**
   * Collects assignments of this array and its element type only when this array is assigned.
   */
  public void getAssignments(Map<Integer, Integer> idmap) {
    if (fAssigner.fAssignedObject != null) {
        fAssigner.getAssignments(idmap);
        ((IFCmpObjectInterface)getArrayType()).getAssignments(idmap);
    }
  }


  /**
   * The object must be an IFArray; the assignment of its element type is copied onto this array's
   * element type.
   */
  public void copyAssignment(IFCmpObject object) {
    fAssigner.copyAssignment(object);
    IFCmpObject origType = (IFCmpObject) ((IFArray) object).getArrayType();
    ((IFCmpObject)getArrayType()).copyAssignment(origType);
  }

}
