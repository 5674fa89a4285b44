/*
 * Provides an SWT transfer type for text test data wrapped in TransferObject. Writing turns the
 * wrapped string into bytes with the platform default charset and hands them to ByteArrayTransfer.
 * Reading takes the bytes back and decodes them with the same default charset. A single shared
 * instance is obtained through getInstance.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * UI Selection to TDB Transfer
 * 
 */
public class TestdataTransferable extends ByteArrayTransfer
{
  private static final String fTypeName = "TDB-Testdata";
  /**
   * The type id is registered once, when the class is initialized, under the same name that
   * getTypeNames reports.
   */
  private static final int fTypeId = registerType (fTypeName);

  private static TestdataTransferable fInstance = null;

  /**
   * Lazily creates the one instance on first use and returns it on every later call.
   */
  public static TestdataTransferable getInstance ()
  {
    if (fInstance == null)
    {
      fInstance = new TestdataTransferable ();
    }
    return fInstance;
  }

  public void javaToNative (Object object, TransferData transferData)
  {
    // Null objects, objects that are not TransferObjects, and unsupported native types are dropped
    // without writing anything.
    if (object == null) return;
    if (!(object instanceof TransferObject)) return;
    if (!isSupportedType (transferData)) return;

    TransferObject transfer_object = (TransferObject)object;

    ByteArrayOutputStream byte_out = null;
    try
    {
      byte_out = new ByteArrayOutputStream ();
      // getBytes here and new String(bytes) on read both use the platform default charset, so the
      // text round-trips when both sides share that default.
      byte_out.write (transfer_object.Value.getBytes ());
      byte[] buffer = byte_out.toByteArray ();
      super.javaToNative (buffer, transferData);
    }
    catch (IOException e)
    {
      e.printStackTrace ();
    }

  }

  public Object nativeToJava (TransferData transferData)
  {
    // Returns null for unsupported types or when the base transfer yields no bytes.
    if (!isSupportedType (transferData)) return null;

    byte[] buffer = (byte[])super.nativeToJava (transferData);
    if (buffer == null) return null;

    return new TransferObject (buffer);
  }

  private TestdataTransferable ()
  {
  }

  protected int[] getTypeIds ()
  {
    return new int[]
    { fTypeId };
  }

  protected String[] getTypeNames ()
  {
    return new String[]
    { fTypeName };
  }

  public static class TransferObject
  {
	  public String Value;
    public TransferObject (String string)
    {
      Value = string;
    }
    
    public TransferObject (byte[] bytes)
    {
      Value = new String (bytes);
    }

  }
}
