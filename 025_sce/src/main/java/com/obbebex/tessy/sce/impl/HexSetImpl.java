package com.obbebex.tessy.sce.impl;

import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.sce.api.HexSet;
import com.obbebex.tessy.sce.api.ScenarioElement;

import java.io.IOException;

/**
 * Setting of binary data at an address, stored as a setting of a synthetic 8 bit variable.
 */
public class HexSetImpl extends SetVariableImpl implements HexSet
{
  /** the hex information storing class */
  HexElementImpl hexelement;
  /**
   * Constructor for the HexSetImpl object
   * 
   * @param se
   *            parent of this object
   */
  public HexSetImpl(ScenarioElement se)
  {
    super(se, new VariableImpl(0L, XMLNames.DEFAULT_BINARY_DATA_NAME,
        "8 bit", IFPass.INOUT));
    hexelement = new HexElementImpl();
  }
  //---------------------------------------------------------------
  // HexSet part
  //---------------------------------------------------------------
  /**
   * Gets the hexElement attribute of the HexSetImpl object
   * 
   * @return the data class of the hex element
   */
  public HexElementImpl getHexElement()
  {
    return this.hexelement;
  }
  /**
   * @see com.obbebex.tessy.sce.api.HexElement#getAddress
   */
  public String getAddress()
  {
    return this.hexelement.getAddress();
  }
  /**
   * @see com.obbebex.tessy.sce.api.HexElement#getContent
   */
  public byte[] getContent()
  {
    return this.hexelement.getContent();
  }

  /**
   * @see com.obbebex.tessy.sce.api.HexElement#getSize
   */
  public int getSize()
  {
    return this.hexelement.getSize();
  }
  /**
   * @see com.obbebex.tessy.sce.api.HexElement#setAddress
   */
  public void setAddress(String address)
  {
    this.hexelement.setAddress(address);
  }
  /**
   * @see com.obbebex.tessy.sce.api.HexElement#setContent
   */
  public void setContent(byte[] content)
  {    
    this.hexelement.setContent(content);
  }
  
  public void setContent(String content)
  {   
    this.hexelement.setContent(content);
  }
  /**
   * Sets the name attribute of the HexSetImpl object
   * 
   * @param name
   *            The new name value
   */
  public void setName(String name)
  {
    getVariable().setName(name);
  }
  /**
   * Sets the type attribute of the HexSetImpl object
   * 
   * @param type
   *            The new type value
   */
  public void setType(String type)
  {
    // The same width whitelist as HexCheckImpl; other values leave the type unchanged.
    if (type.equals("8 bit") || type.equals("16 bit")
        || type.equals("32 bit") || type.equals("64 bit"))
    {
      getVariable().setType(type);
    }
  }
 
  /**
   * @see com.obbebex.tessy.sce.api.ScenarioElement#toXML
   */
  public void toXML(XmlWriter writer, int flags)
      throws IOException
  {
    String attributes[] =
    {
        XMLNames.ATTR_VALUE,
        ScenarioElementImpl.getString(getValue()),
        XMLNames.ATTR_ADDRESS,
        ScenarioElementImpl.getString(getAddress()),
        XMLNames.ATTR_CONTENT,
        hexelement.contentToString(),
        XMLNames.ATTR_NAME,
        ScenarioElementImpl.getString(getName()),
        XMLNames.ATTR_TYPE,
        getType()
    };

    writer.startElement(XMLNames.ELEM_HEXSET, attributes);
    writer.endElement();
  }
  @Override
  public HexSet clone()
  {
    HexSetImpl clone = new HexSetImpl(null);

    // The clone keeps its own variable object; only name and type are copied.
    clone.getVariable().setName(this.getName());
    clone.getVariable().setType(this.getType());
    clone.setValue(this.getValue());
    clone.setContent(this.hexelement.getContent());
    clone.setAddress(this.getAddress());
    return clone;
  }
  //---------------------------------------------------------------
  // Interface ScenarioElement
  //---------------------------------------------------------------
  public boolean isValid()
  {
    // Unlike HexCheckImpl, this requires at least one content byte as well as a non-empty address.
    if(hexelement.getContent() != null
    &&(hexelement.getContent().length > 0)
    &&(hexelement.getAddress().length() > 0))
    {
      return true;
    }
    return false;
  }

}
