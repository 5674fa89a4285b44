package com.zalnezo.tpt.testdata.io;

import com.zalnezo.tpt.base.typesandconsts.BaseType;
import com.zalnezo.tpt.base.typesandconsts.Const;
import com.zalnezo.tpt.testdata.Chunk;
import com.zalnezo.tpt.testdata.TimedVariable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Defines data export into the TPT ide specific binary format.<BR>
 * The several methods of this class implement abstract methods of the superclass.
 */
public class TptBinExporter extends Exporter
{
  private static final Logger logger = Logger.getLogger(TptBinExporter.class);

  /**
   * File extension for this file format.
   */
  private final static String[] SUPPORTED_EXTENSIONS = {".tptbin"};

  /**
   * The binary data stream
   */
  private DataOutputStream dataOutStream;
  
  /**
   * Save all written variables as class members
   */
  private List<TimedVariable> variablesList = new ArrayList<TimedVariable>();

  /**
   * The actual written stream address
   */
  private long actualAdress;

  public void exportData(List<TimedVariable> vars, File file)
  throws IOException
  {
    // Exporter state lives in fields, so one instance must not run two exports at once;
    // variablesList is never cleared, so a second export on the same instance keeps the first
    // export's variables.
    dataOutStream = new DataOutputStream(new FileOutputStream(file));  
    logger.debug("Writing " + vars.size() + " Channels to TestRecord");
    writeHeader(vars);
    writeDataBlocks(vars);
    dataOutStream.flush();
    dataOutStream.close();
  }
  
  private byte[] writeDeclaration(List<TimedVariable> vars) throws IOException
  {
    ByteArrayOutputStream declarationByteStream = new ByteArrayOutputStream();
    byte[] byteValue4;
    byte[] byteValue8;
    int i = 0;
    for (TimedVariable timedVariable : vars)
    {
      //writing id of the variable (4byte)
      Long id = timedVariable.getId();
      // Without an id the position in the list is used, truncated to 4 bytes.
      byteValue4 = Const.to4Bytes(id != null ? id : i);
      declarationByteStream.write(byteValue4);
      
      //writing variable type (1byte)
      BaseType type = timedVariable.getDataType();
      declarationByteStream.write((byte) type.getTypeCode());
      //writing default value (8byte)
      byteValue8 = defaultValue(timedVariable);
      declarationByteStream.write(byteValue8);
      //writing atribute byte (1byte)
      declarationByteStream.write(getAttribute(timedVariable));
      //writing name of variable (vaiabel lenght)
      for (int j=0; j<timedVariable.getName().length(); j++)
      {
        // Each char is written as one byte, keeping only its low 8 bits, and the name is
        // zero-terminated, so names must not contain a NUL character.
        declarationByteStream.write(timedVariable.getName().charAt(j));
      }
      //writing 0x0 to end the variable name
      declarationByteStream.write(0);
      // Indexes recorded here are what data blocks later use to refer to variables, so declaration
      // order and list order must stay equal.
      variablesList.add(i, timedVariable);
      i++;
    }
    declarationByteStream.close();
    return (declarationByteStream.toByteArray());
  }
  
  private void writeHeader(List<TimedVariable> vars) throws IOException
  {
    //file identification string: TPTBIN
    dataOutStream.write(84);
    dataOutStream.write(80);
    dataOutStream.write(84);
    dataOutStream.write(66);
    dataOutStream.write(73);
    dataOutStream.write(78);
    
    //format version
    dataOutStream.write(1);
    // Declarations are built in memory first because their length decides the first block address
    // written before them.
    byte[] declarationBytes = writeDeclaration(vars);
    //start address of the first datablock
    //header (13) + variable definitions (variable)
    actualAdress = (long) declarationBytes.length + 13;

    dataOutStream.write(Const.to4Bytes(actualAdress));
    //number of variables contained in this file
    dataOutStream.write(Const.to2Bytes(vars.size()));
    dataOutStream.write(declarationBytes);
  }

  private void writeDataBlocks(List<TimedVariable> vars) throws IOException
  {
    int count = 0;
    TestRecord testRecord = new TestRecord(vars);
    Set<? extends TestRecord.DataBlock> blocks = testRecord.getDataBlocks();
    
    for (TestRecord.DataBlock block : blocks)
    {
      Map<Chunk.Regular, Integer> chunkMap = new HashMap<Chunk.Regular, Integer>();
      
      for (TimedVariable var : block.getVariablesAsSet())
      {
        Chunk.Regular c = block.get(var.getName());
        // indexOf uses equals on the variables and returns the first match, or -1 when the
        // variable was never declared.
        chunkMap.put(c, variablesList.indexOf(var));
      }
      // Both parts are built in memory because the next-block address written before them depends
      // on their combined length.
      byte[] chunkDescriptionBytes = writeDataBlockHeader(chunkMap);
      byte[] chunkValueBytes = writeChunkValues(new ArrayList<Chunk.Regular>(chunkMap.keySet()));
      count++;
      if (count < blocks.size())
      {
        // The 4 added bytes are this block's own next-address field, so the value points just past
        // this block; the last block writes 0 to end the chain.
        actualAdress = actualAdress + chunkDescriptionBytes.length + chunkValueBytes.length + 4;
        dataOutStream.write(Const.to4Bytes(actualAdress));
      }
      else {
        dataOutStream.write(Const.to4Bytes(0L));
      }
      dataOutStream.write(chunkDescriptionBytes);
      dataOutStream.write(chunkValueBytes);
    }

  }

  private byte[] writeDataBlockHeader(Map<Chunk.Regular, Integer> chunkMap) throws IOException
  {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

    // All chunks of a block share start time, step size and size, so the first chunk stands for
    // the whole block.
    Chunk.Regular firstChunk = chunkMap.keySet().iterator().next();
    //start time (8 bytes)
    long starttime = firstChunk.getStartTime();
    byteStream.write(Const.to8Bytes(starttime));
    long stepsize = firstChunk.getStepSize();
    //stepsize (8 bytes)
    byteStream.write(Const.to8Bytes(stepsize));
    //number of channels (2 bytes)
    byteStream.write(Const.to2Bytes(chunkMap.size()));

    // Chunk order in the header and in the value rows both come from the same map key set; the
    // value list must keep this iteration order or rows and channels no longer line up.
    for (Chunk chunk : chunkMap.keySet())
    {
      byteStream.write(Const.to2Bytes(chunkMap.get(chunk).intValue()));
      byteStream.write(Const.to1Bytes(chunk.getResult().ordinal()));
      // Comment bytes use the platform default charset, so output can differ between machines.
      byteStream.write(chunk.getComment().getBytes());
      //writing 0x0 to end the comment
      byteStream.write(0);
    }
    return byteStream.toByteArray();
  }

  private byte[] writeChunkValues(List<Chunk.Regular> chunks) throws IOException
  {
    ByteArrayOutputStream chunkValueByteStreamTmp = new ByteArrayOutputStream();
    if (chunks.isEmpty())
      return new byte[1];
    Chunk.Regular ch = chunks.iterator().next();
    // One row per sample time from start up to but not including the end; a step size of 0 or less
    // never advances and the loop does not finish.
    for (long t = ch.getStartTime(); t < ch.getEndTime(); t += ch.getStepSize())
    {
      //write the continue flag(=1) for a following value line
      chunkValueByteStreamTmp.write(1);

      for (Chunk chunk : chunks)
      {
        chunkValueByteStreamTmp.write(chunk.getAsConst(t).toBytes());
      }
    }
    //write 0x0 to end a value block
    chunkValueByteStreamTmp.write(0);

    return chunkValueByteStreamTmp.toByteArray();
  }
  
  /**
   * Takes the default value of a Timed variable and returns its 8 byte representation.
   * Used for writing the variable declaration section in the tptbin format
   * @param object
   * @return 8-Bytes
   */
  private byte[] defaultValue(TimedVariable object)
  {
    byte[] v = (byte[])null;
    final byte[] v8 = new byte[8];
    BaseType varType = object.getDataType();
    v = Const.getDefaultConstFor(varType).toBytes();
    
    // Values shorter than 8 bytes are padded with zeros at the end, and longer values are cut to
    // their first 8 bytes.
    for (int i=0; i<8; i++){
      if (i < v.length)
        v8[i] = v[i];
      else
        v8[i] = 0;
    }
    return v8;
  }
  
  /**
   * Extracts from TimedVariable Objects the attribute byte for 
   * the tpt variable declaration binary representation
   * @param var
   * @return a declaration byte (0=NONE, 8=TPT_OUTPUT_OR_LOCAL)
   */
  private byte getAttribute(TimedVariable var)
  {
    return (byte) (var.isTptOutputOrLocal()?8:0);
  }
  
  /**
   * Get the name of the exported format.
   * @returns the name of this format
   * @see #getSupportedExtensions
   * @see #getDescription
   */
  public String getName()
  {
    return "TPTBIN";
  }

  /**
   * Get a textual description of the format.
   * @returns the description for this format
   * @see #getName
   * @see #getSupportedExtensions
   */
  public String getDescription()
  {
    return "TPT" + "BIN" + " format";
  }

  public String[] getSupportedExtensions()
  {
    return SUPPORTED_EXTENSIONS;
  }
}
