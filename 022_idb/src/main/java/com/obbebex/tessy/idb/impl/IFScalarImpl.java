/*
 * Represents a scalar leaf node carrying a bit size, taken from the creation parameters or copied
 * from another scalar. A positive size, or zero on a node named "(no_name)", is treated as an
 * explicit bit-field width. It is shown in the size string and appended to the declaration
 * template. Otherwise the size string follows from the scalar type. Boolean scalars report format
 * NONE and ignore format changes.
 */
package com.obbebex.tessy.idb.impl;

import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFDataFormat;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFScalar;
import com.obbebex.tessy.idb.api.types.IFVoid;
import com.obbebex.tessy.idb.impl.compare.IFCmpObjectInterface;
import com.obbebex.tessy.idb.impl.compare.IFCmpScalarImpl;
import com.obbebex.tessy.idb.impl.parser.IFObjectFactory;
import com.obbebex.tessy.idb.impl.typetable.TypeTableImpl;

import java.util.concurrent.atomic.AtomicInteger;

public class IFScalarImpl extends IFObjectImpl
    implements IFScalar
{

    public IFScalarImpl(IFObjectFactory.CreateParameter param)
    {
        super(param);
        size = param.fSize;
    }

    protected IFScalarImpl(IFScalarImpl scalar, IDBParent db, IFObjectImpl parent, AtomicInteger id,
            IFScope scope)
    {
        super(scalar, db, parent, id, scope);
        size = scalar.getSize();
    }

    @Override
    public int getSize()
    {
        return size;
    }

    @Override
    public void setSize(int size)
    {
        this.size = size;
    }

    @Override
    public String getSizeString()
    {
        // Since && binds tighter than ||, this means a positive size, or a zero size on an unnamed
        // node. For example, size 3 gives "3 bits", size 1 gives "1 bit", and an unnamed 0 gives
        // "0 bits".
        if(size > 0 || size == 0 && "(no_name)".equals(getName()))
            return String.format("%d bit%s", Integer.valueOf(size), size == 1 ? "" : "s");
        // Without an explicit size the width follows from the type
        switch(getType())
        {
        case UINT8:
        case CHAR:
        case INT8:
            return "8 bits";
        case UINT16:
        case INT16:
            return "16 bits";
        case UINT24:
        case INT24:
            return "24 bits";
        case UINT32:
        case INT32:
            return "32 bits";
        case UINT40:
        case INT40:
            return "40 bits";
        case UINT64:
        case INT64:
            return "64 bits";
        // The floating-point, BIT_WORD and BIT cases use the singular "bit", while the integer
        // widths use "bits".
        case FLOAT32:
            return "32 bit";
        case FLOAT64:
            return "64 bit";
        case FLOAT96:
            return "96 bit";
        case BIT:
            return "1 bit";
        case BIT_WORD:
            return "16 bit";
        // Any other type, such as BOOLEAN, gets an empty size string.
        default:
            return "";
        }
    }

    @Override
    public IFObject clone(IDBParent db, IFObject parent, AtomicInteger lastid, IFScope scope)
    {
        // A compare copy is made if this scalar or the new parent belongs to the compare family.
        if(this instanceof IFCmpScalarImpl || (parent instanceof IFCmpObjectInterface))
            return new IFCmpScalarImpl(this, db, (IFObjectImpl)parent, lastid, scope);
        else
            return new IFScalarImpl(this, db, (IFObjectImpl)parent, lastid, scope);
    }

    @Override
    protected String createNameTemplate()
    {
        // The template is the type name with its modifier followed by a "%s" placeholder to be
        // filled in later.
        String result = (new StringBuilder(String.valueOf(TypeTableImpl.getInstance().getTypeName(getType(), getModifier())))).append(" %s").toString();
        // A positive size always appends " : n". A zero size appends only for a "(no_name)" node
        // outside PARAMETER scope. For example, type "int" with size 4 gives "int %s : 4".
        if(size > 0 || size == 0 && "(no_name)".equals(getName()) && getScope() != IFScope.PARAMETER)
            result = (new StringBuilder(String.valueOf(result))).append(" : ").append(size).toString();
        return result;
    }

    @Override
    protected IFObject findGlobalTypeRefId(int id)
    {
        // Scalars have no children, so no global type reference can be found below them.
        return null;
    }

    @Override
    public boolean validTarget(IFObject target)
    {
        // Any void target is accepted. Otherwise the types must be exactly equal.
        if(target instanceof IFVoid)
            return true;
        if(target.getType() == getType())
            return true;
        else
            return false;
    }

    @Override
    public IFDataFormat getDataFormat()
    {
        // Booleans have no selectable display format.
        if(getType() == IFType.BOOLEAN)
            return IFDataFormat.NONE;
        else
            return super.getDataFormat();
    }

    @Override
    public void setDataFormat(IFDataFormat format)
    {
        // Format changes are ignored for booleans, consistent with getDataFormat reporting NONE.
        if(getType() == IFType.BOOLEAN)
        {
            return;
        } else
        {
            super.setDataFormat(format);
            return;
        }
    }
}
