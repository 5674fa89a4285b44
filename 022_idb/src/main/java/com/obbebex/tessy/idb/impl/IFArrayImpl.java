package com.obbebex.tessy.idb.impl;

import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFDataFormat;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.compare.IFCmpResult;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFArrayDimension;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointer;
import com.obbebex.tessy.idb.api.types.IFVoid;
import com.obbebex.tessy.idb.impl.compare.IFCmpArrayImpl;
import com.obbebex.tessy.idb.impl.compare.IFCmpObjectInterface;
import com.obbebex.tessy.idb.impl.parser.IFObjectFactory;
import com.obbebex.tessy.idb.impl.typetable.TypeTableImpl;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of an array of some datatype.
 */
public class IFArrayImpl extends IFObjectImpl implements IFArray
{

  /**
   * The dimensions of the array.
   */
  protected ArrayList<IFObject> dimensions;

  /**
   * The datatype of the array.
   */
  private IFObjectImpl arrayType;

  /**
   * Number of dimensions.
   */
  private int numberDimensions;

  /**
   * The switch if the is array is passed as pointer.
   */
  private boolean fUseAsPointer;

  /**
   * Pointer to the IFpointer if IFarray is interpreted as pointer.
   */
  private IFPointerImpl fPointer;

  /**
   * Constructor - Constructs the array from an create parameter.
   *
   * @param param The create parameter.
   */
  public IFArrayImpl(IFObjectFactory.CreateParameter param)
  {
    super(param);

    dimensions = new ArrayList<IFObject>();
    arrayType = null;
    numberDimensions = 0;

    // The first dimension always reuses this object's own id, so it must be added after
    // super(param) has set that id.
    addDimension(param.fId, param.fSize, param.fDefaultSize);

    // Read after addDimension, which does not depend on the pointer switch; the pointer itself is
    // built lazily by getPointer().
    fUseAsPointer = param.fUseAsPointer;
    fPointer = null;
  }

  protected IFArrayImpl(IFArrayImpl array, IDBParent db, IFObjectImpl parent,
      AtomicInteger id, IFScope scope)
  {
    super(array, db, parent, id, scope);

    numberDimensions = 0;
    fUseAsPointer = array.fUseAsPointer;
    fPointer = null;

    dimensions = new ArrayList<IFObject>();
    for (IFObject current : array.getDimensions())
    {
      IFArrayDimensionImpl currentDim = (IFArrayDimensionImpl) current;
      // A null id counter leaves every dimension after the first with id 0; the id is then copied
      // from the source dimension below.
      IFArrayDimensionImpl dim = addDimension(id, currentDim.getSize(),
          currentDim.getDefaultSize());
      if (id == null)
        dim.setId(current.getId());
      // Each copied dimension keeps a reference to the dimension it was copied from.
      dim.typeRef = (IFObjectImpl) current;
    }

    // The element type is cloned with this array as its parent, so the copy owns its own element
    // object.
    if (array.arrayType != null)
      arrayType = (IFObjectImpl) array.arrayType.clone(db, this, id, scope);
  }

  /**
   * Constructor - Constructs the array with type and one dimension.
   *
   * @param array_type the datatype of the elements.
   * @param size       the numbers of elements in the first (and only) dimension.
   */
  public IFArrayImpl(IFObject array_type, int size)
  {
    super(array_type.getParentDB(), (AtomicInteger) null, IFType.ARRAY);
    // The array takes the id of the element type, and the cloned element type is set to the same
    // id below.
    super.setId(array_type.getId());

    numberDimensions = 0;
    dimensions = new ArrayList<IFObject>();
    fUseAsPointer = false;
    // The size is used as both size and default size, so no "siz" attribute is written for this
    // dimension in XML.
    this.addDimension(null, size, size);
    arrayType = (IFObjectImpl) array_type.clone(array_type.getParentDB(), this,
        null, IFScope.DYNAMIC);
    arrayType.setId(this.getId());
  }

  @Override
  public IFObject clone(IDBParent db, IFObject parent, AtomicInteger lastid,
      IFScope scope)
  {
    // A compare variant is produced when either this array is one or the new parent belongs to the
    // compare tree, so compare trees stay uniform.
    if ((this instanceof IFCmpArrayImpl) || (parent instanceof IFCmpObjectInterface))
      return new IFCmpArrayImpl(this, db, (IFObjectImpl) parent, lastid, scope);
    else
      return new IFArrayImpl(this, db, (IFObjectImpl) parent, lastid, scope);
  }

  /**
   * Add a dimension.
   *
   * @param size Number of elements in the new dimension.
   * @return The new dimension.
   */
  public IFArrayDimensionImpl addDimension(AtomicInteger id, int size,
      int defaultsize)
  {
    int tid;

    // Ids: the first dimension shares the array's id; later ones take the next value from the
    // counter, or 0 when no counter is given.
    if (dimensions.size() == 0)
      tid = this.getId();
    else if (id != null)
      tid = id.getAndIncrement();
    else
      tid = 0;

    // Dimension numbers are 1-based: after adding to an empty array the first dimension gets
    // number 1.
    ++numberDimensions;
    IFArrayDimensionImpl dim = new IFArrayDimensionImpl(this, tid,
        numberDimensions, size, defaultsize);
    dimensions.add(dim);
    return dim;
  }

  /**
   * Get number of dimensions.
   *
   * @return Number of dimensions.
   */
  @Override
  public int getNumberDimensions()
  {
    return numberDimensions;
  }

  /**
   * Set the type of the elements of the array.
   *
   * @param type the type of the elements of the array.
   */
  public void setArrayType(IFObjectImpl type)
  {
    arrayType = type;

    // When used as pointer the array keeps its own passing instead of copying it from the element
    // type.
    if (!fUseAsPointer)
    {
      super.setPassing(arrayType.getPassing());
      super.setInitialPassing(arrayType.getInitialPassing());
    }
  }

  /**
   * Get the datatype of the elements of the array.
   *
   * @return the datatype of the elements of the array.
   */
  @Override
  public IFObject getArrayType()
  {
    return arrayType;
  }

  /**
   * Get list of dimensions.
   *
   * @return the list of dimensions.
   */
  @Override
  public ArrayList<IFObject> getDimensions()
  {
    return dimensions;
  }

  @Override
  public IFObject findId(int id, boolean deep)
  {
    IFObject result = super.findId(id, deep);
    if (result == null)
    {
      // Assumes arrayType is set; a null element type throws here if the id is not found on the
      // array itself.
      result = arrayType.findId(id, deep);
    }

    return result;
  }

  @Override
  public void setAdvancedStubVariable()
  {
    super.setAdvancedStubVariable();
    arrayType.setAdvancedStubVariable();
  }

  @Override
  protected boolean isUnknown()
  {
    // Any size below 1 (unknown, 0 or negative) makes the array unknown, but only when not used as
    // pointer, since a pointer needs no size.
    boolean result = arrayType.isUnknown();
    /*
     * If the arraytype itself is unknown, treat the array also unknown.
     */
    if (!result && !fUseAsPointer)
    {
      /*
       * If the arraytype is known, but at least one dimension is not known, treat
       * the whole array as unknown.
       */
      for (IFObject dim : dimensions)
      {
        if (dim.getSize() < 1)
        {
          result = true;
          break;
        }
      }
    }

    return result;
  }

  /**
   * Check if array is passed as pointer
   *
   * @return true - array is passed as pointer
   */
  @Override
  public boolean useAsPointer()
  {
    return fUseAsPointer;
  }

  /**
   * Set the array to be passed as pointer, Arrays which has more than one
   * dimension will be converted to multiple pointer: int[3][4][5] will
   * become: int ** arg0; int *[4] arg0; int arg[5];
   *
   * @param useAsPointer <li>true - array will be used as pointer, transparent
   *                     call of {@link #getPointer()} <li>false - array will not
   *                     be used as pointer, {@link #getPointer()} will return null
   */
  @Override
  public void setUseAsPointer(boolean useAsPointer)
  {
    fUseAsPointer = useAsPointer;
    // Allowed passings of the element type are reset because the way the element is reached
    // changes with the pointer switch.
    arrayType.clearAllowedPassing();

    if (fUseAsPointer)
    {
      setPassing(IFPass.IN);
      // Called for its side effect of building and caching fPointer.
      getPointer();
    }
    else
    {
      setPassing(arrayType.getPassing());
      fPointer = null;
    }

    // Forces the name template to be rebuilt, since it differs between array and pointer form.
    nameTemplate = null;
  }

  /**
   * Get IFPointer if array is used as pointer
   *
   * @return <li> if array is not used as pointer null will be returned <li>else
   *        new IFpointer is created.
   */
  @Override
  public IFPointer getPointer()
  {
    if (fUseAsPointer)
    {
      if (fPointer == null)
      {
        // The pointer shares this array's id.
        AtomicInteger id = new AtomicInteger(getId());
        fPointer = (IFPointerImpl) createIFPointer(id, IFType.POINTER);
        // One dimension: the pointer points straight at the element type, e.g. int[3] becomes int
        // *.
        if (getNumberDimensions() == 1)
        {
          fPointer.setTarget(arrayType);
        }
        else
        {
          // for all dimensions greater 1 create new IFarray
          // set last array as target of the pointer
          id = new AtomicInteger(getDimensions().get(1).getId());
          // More dimensions: the pointer targets an array built from dimensions 2..n, e.g.
          // int[3][4][5] becomes a pointer to int[4][5]; the first dimension is dropped.
          IFArrayImpl array = (IFArrayImpl) createIFPointer(id, IFType.ARRAY);
          array.setArrayType(arrayType);
          fPointer.setTarget(array);

          for (int i = 2; i < getNumberDimensions(); ++i)
          {
            size = getDimensions().get(i).getSize();
            array.addDimension(id, size, size);
          }
        }
      }
      return fPointer;
    }
    return null;
  }

  /**
   * Create a new IFPointer/IFArray with parameters from this IFArray
   *
   * @param id   global Id counter.
   * @param type {@link IFType#POINTER} or {@link IFType#ARRAY}
   * @return new IFPointer or IFArray
   */
  private IFObjectImpl createIFPointer(AtomicInteger id, IFType type)
  {
    IFObjectFactory objFactory = new IFObjectFactory(
        (this instanceof IFCmpArrayImpl));
    IFObjectFactory.CreateParameter createParam = objFactory.new CreateParameter(
        getParentDB().getIDBDatabase(), (IFObjectImpl) null, IFScope.PARAMETER,
        id);

    createParam.fType = type;
    createParam.fName = getName();
    createParam.fSource = getSource();
    createParam.fTypemodifier = getModifier();
    createParam.fTypepragma = getTypePragma();
    createParam.fVariablepragma = getVariablePragma();
    createParam.fExtendedAttributes = getExtendedAttributes();

    if (type == IFType.ARRAY)
    {
      // Only valid with at least two dimensions; it takes the size of the second dimension as the
      // first size of the new array.
      createParam.fSize = getDimensions().get(1).getSize();
      createParam.fDefaultSize = createParam.fSize;
    }

    IFObjectImpl ifObject = objFactory.createIFObject(createParam);
    ifObject.setPassing(getPassing());
    ifObject.setInitialPassing(getInitialPassing());

    return ifObject;
  }

  /**
   * see {@link IFDataFormat}
   */
  @Override
  public void setDataFormat(IFDataFormat format)
  {
    super.setDataFormat(format);

    if (arrayType != null)
    {
      if (format == IFDataFormat.STRING)
      {
        // A string format applies to the array as a whole; each element is shown as a character.
        arrayType.setDataFormat(IFDataFormat.CHAR);
      }
      else
      {
        arrayType.setDataFormat(format);
      }
    }
  }

  /**
   * Delegates to the element type unless the array is used as pointer.
   */
  @Override
  public IFPass getPassing()
  {
    // The passing lives on the element type unless used as pointer or no element type is set yet.
    if (!fUseAsPointer && arrayType != null)
      return arrayType.getPassing();
    return super.getPassing();
  }

  /**
   * Delegates to the element type unless the array is used as pointer.
   */
  @Override
  public void setPassing(IFPass passing)
  {
    if (!fUseAsPointer && arrayType != null)
      arrayType.setPassing(passing);
    else
      super.setPassing(passing);
  }

  /**
   * Delegates to the element type if one is set.
   */
  @Override
  public IFPass getInitialPassing()
  {
    if (arrayType == null)
      return super.getInitialPassing();

    return arrayType.getInitialPassing();
  }

  /**
   * Delegates to the element type if one is set.
   */
  @Override
  public void setInitialPassing(IFPass passing)
  {
    if (arrayType == null)
      super.setInitialPassing(passing);
    else
      arrayType.setInitialPassing(passing);
  }

  @Override
  protected void updateChildPassing(IFPass passing, boolean initial)
  {
    if (fUseAsPointer)
    {
      // The pointer is built lazily, so it is created before passing is forwarded to it.
      if (fPointer == null)
        getPointer();
      fPointer.setPassing(passing);
      fPointer.updateChildPassing(passing, initial);
    }
    else
    {
      arrayType.updatePassing(passing, false, initial);
    }
  }

  @Override
  public void updateParentPassing(IFPass oldpassing)
  {
    if (fUseAsPointer)
    {
      if (fPointer == null)
        getPointer();
      fPointer.updateParentPassing(oldpassing);
      // The array takes over the passing the pointer ended up with.
      setPassing(fPointer.getPassing());
    }
    else
    {
      if (arrayType != null)
      {
        setPassing(arrayType.getPassing());
        super.updateParentPassing(oldpassing);
      }
    }
  }

  @Override
  protected void clearAllowedPassing()
  {
    super.clearAllowedPassing();
    arrayType.clearAllowedPassing();
  }

  @Override
  protected String createNameTemplate()
  {
    String result = null;

    if (!fUseAsPointer)
    {
      result = arrayType.getNameTemplate();
      for (IFObject dim : dimensions)
      {
        int size = dim.getSize();
        // Unknown sizes (0 or less) appear as "?", e.g. int with sizes 3 and 0 gives "int[3][?]".
        result += "[" + (size > 0 ? size : "?") + "]";
      }
    }
    else
    {
      IFPointerImpl pointer = (IFPointerImpl) getPointer();
      result = pointer.getNameTemplate();
    }

    return result;
  }

  @Override
  protected boolean createNamemapEntry(IDBNameMapImpl namemap)
  {
    if (super.createNamemapEntry(namemap))
    {
      if (arrayType != null)
        arrayType.createNamemapEntry(namemap);
      return true;
    }
    return false;
  }

  @Override
  public String getSizeString()
  {
    String result = "";

    // no size string for pointer
    if (!fUseAsPointer)
    {
      ListIterator<IFObject> dims = dimensions.listIterator();
      while (dims.hasNext())
      {
        IFArrayDimension dim = (IFArrayDimension) dims.next();
        // Sizes are joined with ", ", e.g. "3, 4".
        result += dim.getSizeString();
        if (dims.hasNext())
        {
          result += ", ";
        }
      }
    }
    return result;
  }

  @Override
  public String getTypeModifier()
  {
    if (typemodifierString == null)
    {
      // first create generic modifier
      long modifier = getModifier();

      // second append modifier from arraytype
      modifier |= arrayType.getModifier();

      // third get string representation
      typemodifierString = TypeTableImpl.getInstance().getKeywords(modifier);
    }
    return typemodifierString;
  }

  /**
   * @see com.obbebex.tessy.idb.impl.IFObjectImpl#compare(com.obbebex.tessy.idb.api.types.IFObject)
   */
  @Override
  public IFCmpResult compare(IFObject object)
  {
    IFCmpResult result = super.compare(object);
    if (result != IFCmpResult.NOT_EQUAL)
    {
      IFArrayImpl other = (IFArrayImpl) object;

      if (numberDimensions == other.numberDimensions)
      {
        for (int i = 0; i < numberDimensions; ++i)
        {
          IFArrayDimension this_dim = (IFArrayDimension) dimensions.get(i);
          IFArrayDimension other_dim = (IFArrayDimension) other.dimensions
              .get(i);

          int this_size = this_dim.getSize();
          int other_size = other_dim.getSize();
          if (this_size != other_size)
          {
            // A size mismatch only counts when this size is known; an unknown size is filled from
            // the other array, so compare can change this object.
            if (this_dim.isSizeKnown())
            {
              result = IFCmpResult.NOT_EQUAL;
              break;
            }
            else
            {
              this_dim.setSize(other_size);
            }
          }
        }

        if (result != IFCmpResult.NOT_EQUAL)
        {
          IFCmpResult typeresult = arrayType.compare(other.arrayType);
          if (typeresult != IFCmpResult.EQUAL)
          {
            result = typeresult;
          }
        }
        // The pointer switch is taken from the other array even when the comparison fails on sizes
        // or element type.
        setUseAsPointer(other.fUseAsPointer);
      }
      else
      {
        result = IFCmpResult.NOT_EQUAL;
      }
    }

    return result;
  }

  @Override
  public void merge(IFObject other)
  {
    super.merge(other);
    arrayType.merge(((IFArrayImpl) other).getArrayType());
  }

  /**
   * @see com.obbebex.tessy.idb.impl.IFObjectImpl#variableToXMLElement(org.w3c.dom.Document,
   *      java.lang.String, boolean, boolean, int)
   */
  @Override
  protected Element variableToXMLElement(Document doc, String tagname,
      boolean typeinfo, boolean pass, int id)
  {
    Element element = super.variableToXMLElement(doc, tagname, typeinfo, pass,
        id);

    if (element != null)
    {
      Element next_dim;
      // Dimensions are written nested: each further dimension becomes a child "type" element of
      // the previous one, and the element type goes under the innermost.
      Element last_dim = element;

      if (fUseAsPointer)
      {
        element.setAttribute("uap", "1"); //$NON-NLS-1$//$NON-NLS-2$
        if (pass)
          element.setAttribute("pas", Integer.toString(this.getPassing().toInt())); //$NON-NLS-1$ //$NON-NLS-2$
      }

      ListIterator<IFObject> dims = dimensions.listIterator();
      ListIterator<IFObject> assignedDims = null;

      if (this instanceof IFCmpArrayImpl)
      {
        IFCmpArrayImpl cmpArray = (IFCmpArrayImpl) this;
        if (cmpArray.isAssigned())
        {
          assignedDims = ((IFArray) cmpArray.getAssigned()).getDimensions()
              .listIterator();
        }
      }

      if (dims.hasNext())
      {
        IFArrayDimensionImpl dim = (IFArrayDimensionImpl) dims.next();
        // The first dimension shares the variable element and gets attributes only with type info.
        if (typeinfo)
        {
          IFArrayDimensionImpl assignedDim;
          // For an assigned compare array, dimensions are paired by position with the assigned
          // array's; missing partners are null.
          if (assignedDims != null && assignedDims.hasNext())
          {
            assignedDim = (IFArrayDimensionImpl) assignedDims.next();
          }
          else
          {
            assignedDim = null;
          }
          dimensionToXMLElement(doc, last_dim, typeinfo, dim, assignedDim);
        }
      }

      while (dims.hasNext())
      {
        IFArrayDimensionImpl dim = (IFArrayDimensionImpl) dims.next();
        IFArrayDimensionImpl assignedDim;

        if (assignedDims != null && assignedDims.hasNext())
        {
          assignedDim = (IFArrayDimensionImpl) assignedDims.next();
        }
        else
        {
          assignedDim = null;
        }

        next_dim = dimensionToXMLElement(doc, (Element) null, typeinfo, dim,
            assignedDim);
        last_dim.appendChild(next_dim);

        last_dim = next_dim;
      }

      if (arrayType != null)
      {
        last_dim
            .appendChild(arrayType.variableToXMLElement(doc, "type", typeinfo, pass, 0)); //$NON-NLS-1$
      }
    }

    return element;
  }

  private Element dimensionToXMLElement(Document doc, Element element,
      boolean typeinfo, IFArrayDimensionImpl dim,
      IFArrayDimensionImpl assignedDim)
  {
    Element result;

    if (element == null)
    {
      result = doc.createElement("type"); //$NON-NLS-1$
    }
    else
    {
      result = element;
    }

    if (typeinfo)
    {
      if (element == null)
      {
        // Only nested dimension elements get the type code; the first shares the variable's
        // element.
        result.setAttribute("tc", Integer.toString(IFType.ARRAY.getSACCTypeCode())); //$NON-NLS-1$
      }

      // size is read before a possible update from the assigned dimension, so "siz" reflects the
      // value before filling.
      int size = dim.getSize();
      int defaultsize = dim.getDefaultSize();

      if (assignedDim != null)
      {
        if (!dim.isSizeKnown())
        {
          dim.setSize(assignedDim.getSize());
        }
      }

      result.setAttribute("lox", "0"); //$NON-NLS-1$//$NON-NLS-2$
      // Indices run from 0 to defaultsize - 1, e.g. default size 5 gives hix 4.
      result.setAttribute("hix", Integer.toString(defaultsize - 1)); //$NON-NLS-1$

      if (size != defaultsize)
        result.setAttribute("siz", Integer.toString(size)); //$NON-NLS-1$
    }

    if (!fUseAsPointer)
    {
      if (dim.getSize() <= 0)
      {
        /*
         * suppress incomplete error for arrays inside a function (return/parameter).
         */
        boolean ignore = false;

        IFObject parent = this.getParent();
        // An unknown size is accepted when any ancestor is a function, as for array parameters or
        // return values.
        while (parent != null)
        {
          if (parent instanceof IFFunctionImpl)
          {
            ignore = true;
            break;
          }

          parent = parent.getParent();
        }

        if (!ignore)
          setTestobjectIncomplete();
      }
    }

    return result;
  }

  @Override
  protected IFObject findGlobalTypeRefId(int id)
  {
    return arrayType.findGlobalTypeRefId(id);
  }

  @Override
  protected boolean validTarget(IFObject target)
  {
    boolean result = false;

    if (target instanceof IFVoid)
    {
      result = true;
    }
    else if (target.getType() == IFType.ARRAY)
    {
      IFArrayImpl array = (IFArrayImpl) target;
      // Equal dimension counts require every size to match before the element types are compared.
      if (array.getNumberDimensions() == numberDimensions)
      {
        for (int i = 0; i < numberDimensions; ++i)
        {
          if (dimensions.get(i).getSize() != array.dimensions.get(i).getSize())
          {
            return false;
          }
        }

        result = arrayType.validTarget(array.getArrayType());
      }
      else
      {
        // Different dimension counts fall back to comparing the target with the element type.
        result = arrayType.validTarget(target);
      }
    }
    else
    {
      result = arrayType.validTarget(target);
    }

    return result;
  }
}
