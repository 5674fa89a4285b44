package com.obbebex.tessy.sce.impl;

import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.sce.api.HexCheck;
import com.obbebex.tessy.sce.api.ScenarioElement;
import com.obbebex.tessy.sce.controller.ScenarioFactory;

import java.io.IOException;

/**
 * Check of binary data at an address, stored as a check of a synthetic 8 bit variable.
 */
public class HexCheckImpl extends CheckVariableImpl implements HexCheck
{
  /** the hex information storing class */
  HexElementImpl hexelement = new HexElementImpl();

  /**
   * Constructor for the HexCheckImpl object
   * 
   * @param se
   *            parent of this object
   */
  public HexCheckImpl(ScenarioElement se)
  {
    super(se, new VariableImpl(0L, XMLNames.DEFAULT_BINARY_DATA_NAME,
        "8 bit", IFPass.INOUT));
  }

  //---------------------------------------------------------------
  // Interface Evaluable
  //---------------------------------------------------------------

  /**
   * @see com.obbebex.tessy.sce.impl.CheckVariableImpl#getEvalName
   */
  @Override
  public String getEvalName()
  {
    // Falls back to the variable name when no eval name has been set; a null eval name would
    // throw.
    if (evalName.length() != 0)
    {
      return evalName;
    }
    else
    {
      return getName();
    }
  }
  @Override
  public void setActualValue(String value)
  {
    // The expected value is refreshed from the current content before the actual value is stored,
    // e.g. bytes 1A 02 give "0x1A02".
    this.setValue("0x" + hexelement.contentToString());
    super.setActualValue(value);
  }
  //---------------------------------------------------------------
  // Own functions
  //---------------------------------------------------------------
  //---------------------------------------------------------------
  // HexSet part
  //---------------------------------------------------------------

  /**
   * Gets the hexElement attribute of the HexCheckImpl object
   * 
   * @return the data class of the hex element
   */
  public HexElementImpl getHexElement()
  {
    return hexelement;
  }

  /**
   * @see com.obbebex.tessy.sce.api.HexElement#getAddress
   */
  public String getAddress()
  {
    return hexelement.getAddress();
  }
  /**
   * @see com.obbebex.tessy.sce.api.HexElement#getContent
   */
  public byte[] getContent()
  {
    return hexelement.getContent();
  }

  /**
   * @see com.obbebex.tessy.sce.api.HexElement#getSize
   */
  public int getSize()
  {
    return hexelement.getSize();
  }
  /**
   * @see com.obbebex.tessy.sce.api.HexElement#setAddress
   */
  public void setAddress(String address)
  {
    hexelement.setAddress(address);
  }
  /**
   * @see com.obbebex.tessy.sce.api.HexElement#setContent
   */
  public void setContent(byte[] content)
  {    
    hexelement.setContent(content);
  }
  
  public void setContent(String content)
  {   
    hexelement.setContent(content);
  }
  /**
   * Sets the name attribute of the HexCheckImpl object
   * 
   * @param name
   *            The new name value
   */
  public void setName(String name)
  {
    getVariable().setName(name);
  }

  /**
   * Sets the type attribute of the HexCheckImpl object
   * 
   * @param type
   *            The new type value
   */
  public void setType(String type)
  {
    // Only the four listed widths are accepted; other strings are silently ignored, and a null
    // type throws.
    if (type.equals("8 bit") || type.equals("16 bit")
        || type.equals("32 bit") || type.equals("64 bit"))
    {
      getVariable().setType(type);
    }
  }
 

  //---------------------------------------------------------------
  // Interface ScenarioElement
  //---------------------------------------------------------------
  /**
   * @see com.obbebex.tessy.sce.api.ScenarioElement#toXML
   */
  public void toXML(XmlWriter writer, int flags)
      throws IOException
  {
    String attributes[] =
    {
      XMLNames.ATTR_ID,
      new Long(getId()).toString(),
      XMLNames.ATTR_EVALNAME,
      getEvalName(),
      XMLNames.ATTR_EXPECTED,
      getExpectedValue(),
      XMLNames.ATTR_ACTUAL,
      getActualValue(),
      XMLNames.ATTR_EVAL,
      getEval().toString(),
      XMLNames.ATTR_ADDRESS,
      getAddress(),
      XMLNames.ATTR_CONTENT,
      hexelement.contentToString(),
      XMLNames.ATTR_NAME,
      getName(),
      XMLNames.ATTR_TYPE,
      getType()  
    };
    writer.startElement(XMLNames.ELEM_HEXCHECK, attributes);
    ScenarioFactory.appendEvalMacroListToElement(writer, getEvalMacroList());
    writer.endElement();
  }

  @Override
  public HexCheck clone()
  {
    HexCheckImpl clone = new HexCheckImpl(null);

    // setVariable gives the clone its own copy of the variable, so renaming one does not rename
    // the other.
    clone.setVariable(this.getVariable()); 
    // The content array is copied by HexElementImpl, so the clone gets its own bytes.
    clone.setContent(this.hexelement.getContent());
    clone.setAddress(this.getAddress());
    clone.setExpectedValue(this.getExpectedValue());
    clone.setEval(this.getEval());
    clone.setEvalName(this.getEvalName());

    return clone;
  }

  //---------------------------------------------------------------
  // Interface ScenarioElement
  //---------------------------------------------------------------
  public boolean isValid()
  {
    // Empty but non-null content counts as valid here, unlike HexSetImpl.
    if (hexelement.getContent() != null
        && hexelement.getAddress().length() > 0)
    {
      return true;
    }
    return false;
  }
}
