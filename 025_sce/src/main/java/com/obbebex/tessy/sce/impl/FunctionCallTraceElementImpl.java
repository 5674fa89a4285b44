/*
 * Call-trace node for a function, holding an id and a call count; the id drives filtering against
 * a set of ids, and id, count and children together drive equality and the label.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.tessy.sce.api.CallTrace;
import com.obbebex.tessy.sce.api.CallTraceElement;
import com.obbebex.tessy.sce.controller.CallTraceFactory;

import java.util.Set;

public class FunctionCallTraceElementImpl extends CallTraceElementImpl
{
  private final int fId;
  private final int fCalls;
  
  FunctionCallTraceElementImpl(CallTraceFactory factory, CallTraceElement parent, String name,
      Type type, int id, int calls)
  {
    super(factory, parent, name, type);
    fId = id;
    fCalls = calls;
  }

  /**
   * Returns true when this node should be hidden: its id is not in the filter and it has no
   * children or every child is hidden. Children that stay visible receive the filter, and this
   * node always does. Example: filter {5}, node id 3 with child id 5 gives false.
   */
  @Override
  protected boolean isFiltered(Set<Integer> filter)
  {
    boolean result = false;
    if (!filter.contains(fId))
    {
      if (fChildren != CallTrace.EMPTY_CALL_TRACE)
      {
        boolean child_result = true;
        for (CallTraceElement child : fChildren)
        {
            FunctionCallTraceElementImpl _child = (FunctionCallTraceElementImpl) child;
            if (!_child.isFiltered(filter))
            {
                child_result = false;
                _child.setFilter(filter);
            }
        }
        result = child_result;
      }
      else
      {
        result = true;
      }
    }
    this.setFilter(filter);
    return result;
  }

  /**
   * Uses children only, so objects that equals finds equal also hash alike.
   */
  @Override
  public int hashCode()
  {
    return fChildren.hashCode();
  }

  @Override
  public boolean equals(Object object)
  {
    if (!(object instanceof FunctionCallTraceElementImpl))
    {
      return super.equals(object);
    }
    FunctionCallTraceElementImpl that = (FunctionCallTraceElementImpl) object;
    boolean result;
    if ((result = fId == that.fId && fCalls == that.fCalls))
    {
      result = fChildren.equals(that.fChildren);
    }
    return result;
  }

  /**
   * Builds the name, then the count when above one, then the id in angle brackets when ids are
   * shown, for example "foo (3x) <7>".
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder(fName);
    if (fCalls > 1)
    {
      sb.append(" (");
      sb.append(fCalls);
      sb.append("x)");
    }
    if (fShowIds)
    {
      sb.append(' ');
      sb.append('<');
      sb.append(fId);
      sb.append('>');
    }
    return sb.toString();
    
  }
}
