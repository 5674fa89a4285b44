package com.obbebex.tessy.idb.impl;

import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFEnum;
import com.obbebex.tessy.idb.api.types.IFEnumValue;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.impl.compare.IFCmpEnumImpl;
import com.obbebex.tessy.idb.impl.compare.IFCmpObjectInterface;
import com.obbebex.tessy.idb.impl.parser.IFObjectFactory;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation Enum
 */
public class IFEnumImpl extends IFStructureImpl implements IFEnum
{
  /**
   * Constructor - Constructs the enum from an create parameter.
   *
   * @param param The create parameter.
   */
  public IFEnumImpl(IFObjectFactory.CreateParameter param)
  {
    super(param);

    // size is the enum's bit size; 0 means no size string is produced.
    size = param.fSize;
    setTypeRef(param.fTypeRef, param.fId);
  }

  /**
   * Constructor - Constructs an simple enum.
   *
   * @param id      the globale id reference
   * @param tagname the tag name of the enum
   */
  public IFEnumImpl(IDBParent db, AtomicInteger id, String tagname,
      boolean tessytag)
  {
    super(db, IFType.ENUM, id, tagname, tessytag);
  }

  protected IFEnumImpl(IFEnumImpl ifenum, IDBParent db, IFObjectImpl parent,
      AtomicInteger id, IFScope scope)
  {
    super(ifenum, db, parent, id, scope);

    size = ifenum.getSize();
  }

  @Override
  public void setTypeRef(IFStructureImpl typeRef, AtomicInteger id)
  {
    // check if typeRef is not null
    if (typeRef != null)
    {
      // first set typeRef for enum
      super.setTypeRef(typeRef, id);

      // after typeRef is set, take over the children of the typeref
      // if this enum has none yet
      if (children.size() == 0)
      {
        // The children list is shared with the type reference, not copied, so changes through
        // either enum affect both.
        children = (IFObjectListImpl) typeRef.getChildren();
      }
    }
  }

  @Override
  protected IFObject findGlobalTypeRefId(int id)
  {
    // Only the exact type reference id resolves; no search is made in the children.
    return getTypeRefId() == id ? getGlobalTypeRef() : null;
  }

  /**
   * Additional to {@link IFObjectImpl#createNamemapEntry(IDBNameMapImpl)}
   * the names of the enum values are put into the namemap, unless they are
   * already contained.
   *
   * @param namemap where to store the type references.
   * @return true if the typeref have successfully pushed in the namemap.
   */
  @Override
  protected boolean createNamemapEntry(IDBNameMapImpl namemap)
  {
    if (super.createNamemapEntry(namemap))
    {
      // The enum values are assumed to be already in the map if the first value's name is present;
      // the rest are not checked.
      if (children.isEmpty() || namemap.containsKey(children.get(0).getName()))
        return true;

      for (IFObject child : children)
      {
        // Enum value names map to their own ids in the shared name map.
        namemap.put(child.getName(), child.getId());
      }
      return true;
    }
    return false;
  }

  @Override
  public IFObject clone(IDBParent db, IFObject parent, AtomicInteger lastid,
      IFScope scope)
  {
    if ((this instanceof IFCmpEnumImpl) || (parent instanceof IFCmpObjectInterface))
      return new IFCmpEnumImpl(this, db, (IFObjectImpl) parent, lastid, scope);
    else
      return new IFEnumImpl(this, db, (IFObjectImpl) parent, lastid, scope);
  }

  /**
   * see {@link IFEnum}
   */
  @Override
  public int getSize()
  {
    return size;
  }

  /**
   * see {@link IFEnum}
   */
  @Override
  public String getSizeString()
  {
    String result = ""; //$NON-NLS-1$

    if (size != 0)
      result = String.format("%d bit%s", size, size == 1 ? "" : "s"); //$NON-NLS-1$ //$NON-NLS-2$

    return result;
  }

  /**
   * See {@link IFEnum}
   */
  @Override
  public IFType getEnumTypecode()
  {
    return ((IDBDatabaseImpl) this.getParentDB().getIDBDatabase()).getEnumTypecode();
  }

  /**
   * See {@link IFEnum}
   */
  @Override
  public IFEnumValue getEnumValuebyValue(int value)
  {
    IFEnumValue result = null;

    if (children != null)
    {
      for (IFObject child : children)
      {
        // The first value whose number matches wins when several values share a number.
        if (((IFEnumValueImpl) child).getValue() == value)
        {
          result = (IFEnumValue) child;
          break;
        }
      }
    }

    return result;
  }

  /**
   * see {@link IFEnum}
   */
  @Override
  public Integer getConstValue(String name)
  {
    if (children != null)
    {
      // A name not found here yields null.
      IFObject found = children.findName(name);
      if (found != null)
        return ((IFEnumValueImpl) found).getValue();
    }
    return null;
  }

  /**
   * see {@link IFEnum}
   */
  @Override
  public String getConstName(int value)
  {
    String result = null;

    IFEnumValue ifvalue = getEnumValuebyValue(value);
    if (ifvalue != null)
    {
      result = ifvalue.getName();
    }

    return result;
  }

}
