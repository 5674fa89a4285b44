/*
 * Parameter variable built from an interface object; all behaviour comes from VariableImpl.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.sce.api.Parameter;

public class ParameterImpl extends VariableImpl implements Parameter
{

  public ParameterImpl(IFObject ifObject)
  {
    super(ifObject);
  }

}
