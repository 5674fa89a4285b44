package com.obbebex.tessy.sce.impl;

import com.obbebex.tessy.sce.api.HexElement;

import org.w3c.dom.Element;

/**
 * Address string and byte content shared by the hex check and hex set elements.
 */
public class HexElementImpl implements HexElement
{
  /** variable that holds the address of the binary data */
  private String address;
  /** variable of the data that the address is pointing on */
  private byte[] content = null;
  /** size in bytes of the data */
  private int size;

  /**
   * Constructor for the HexElementImpl object
   */
  protected HexElementImpl()
  {
    this.size = 0;
    this.address = "";
  }

  /**
   * @see com.obbebex.tessy.sce.api.HexElement#getAddress
   */
  public String getAddress()
  {
    return this.address;
  }
  /**
   * @see com.obbebex.tessy.sce.api.HexElement#getContent
   */
  public byte[] getContent()
  {
    return this.content;
  }

  /**
   * @see com.obbebex.tessy.sce.api.HexElement#getSize
   */
  public int getSize()
  {
    return this.size;
  }
  /**
   * @see com.obbebex.tessy.sce.api.HexElement#setAddress
   */
  public void setAddress(String address)
  {
    this.address = address;
  }
  /**
   * @see com.obbebex.tessy.sce.api.HexElement#setContent
   */
  public void setContent(byte[] content)
  {
    if (content != null)
    {
      this.size = content.length;
      // A defensive copy is taken so that later changes to the caller's array do not reach this
      // element.
      this.content = new byte[this.size];
      System.arraycopy(content, 0, this.content, 0, this.size);
    }
    else
    {
      this.size = 0;
      this.content = null;
    }
  }
  public void setContent(String content)
  {
    // Expects an even number of hex digits without a prefix, e.g. "1AFF" gives size 2 and the
    // bytes 0x1A and 0xFF. An odd length throws at the last substring, a non-hex digit throws
    // NumberFormatException, and null throws.
    if (content.length() != 0)
    {
      this.size = content.length() / 2;
      this.content = new byte[this.size];
      int s, c;
      for (s = 0, c = 0; s < content.length(); s += 2, c++)
      {
        String value = content.substring(s, s + 2);
        // Values above 0x7F wrap into negative bytes, so "FF" is stored as -1.
        this.content[c] = (byte) Integer.parseInt(value, 16);
      }
    }
    else
    {
      this.size = 0;
      this.content = null;
    }
  }
  /**
   * Transfers all data to XML attributes.
   * 
   */
  public void setXMLAttributes(Element element)
  {
    element.setAttribute(XMLNames.ATTR_ADDRESS, getAddress());
    element.setAttribute(XMLNames.ATTR_CONTENT, contentToString());    
  }
  /**
   * Returns the binary content as hex string
   * 
   * @return the binary data in a string format
   */
  public String contentToString()
  {
    String result = "";
    if (this.content != null)
    {
      for (byte b: this.content)
      {
        // Two upper-case digits per byte, so leading zeros survive, e.g. 5 gives "05".
        result += String.format("%02X", new Byte(b));
      }
      return result;
    }
    return result;
  }

}
