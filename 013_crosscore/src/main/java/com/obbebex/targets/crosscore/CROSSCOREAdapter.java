/*
 * Drives a target debug session through the static TpsdkServer API, so a TargetAdapter caller can
 * load a program, set and clear breakpoints by symbol name, run to a halt and read or write byte
 * buffers in target memory. setup first calls checkDebugTarget, which validates the binary and the
 * requested target and platform and picks the core to debug. It then connects, resets core 0,
 * loads any prerequisite programs that PrerequisitesToLoadClass reads from ProcessorInfo.xml under
 * the product path, loads the binary, and attaches the console and state observers last.
 * StateObserver records per-core running state in fIsRunning, which targetRun and waitForHalt
 * read. getSymbolAddress caches symbol addresses, memory IDs and bit widths in three maps, and the
 * buffer read and write paths use them.
 */
package com.obbebex.targets.crosscore;

import com.analog.crosscore.tpsdkserver.Breakpoint;
import com.analog.crosscore.tpsdkserver.BreakpointArray;
import com.analog.crosscore.tpsdkserver.DebugTargetArray;
import com.analog.crosscore.tpsdkserver.DebugTargetPlatform;
import com.analog.crosscore.tpsdkserver.DebugTargetPlatformArray;
import com.analog.crosscore.tpsdkserver.IConsoleObserver;
import com.analog.crosscore.tpsdkserver.IStateObserver;
import com.analog.crosscore.tpsdkserver.InputString;
import com.analog.crosscore.tpsdkserver.ProgramInfo;
import com.analog.crosscore.tpsdkserver.StackFrameInfoArray;
import com.analog.crosscore.tpsdkserver.Symbol;
import com.analog.crosscore.tpsdkserver.SymbolArray;
import com.analog.crosscore.tpsdkserver.TargetState;
import com.analog.crosscore.tpsdkserver.TpsdkServer;
import com.obbebex.targets.crosscore.api.SessionHandler;
import com.obbebex.targets.crosscore.api.TargetAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CROSSCOREAdapter implements TargetAdapter
{
  /**
   * Connection settings taken from the setup options: CPU name, debug target name, platform name,
   * the multicore-emulator flag as a string, and the program path; fLastError holds the most
   * recent showErrorMsg text.
   */
  private String fCPU = null;
  private String fTarget = null;
  private String fPlatform = null;
  private String fMulticoreEmulatorEnabled = null;
  private String fBinary = null;
  private String fLastError = null;
  /**
   * Per-core running state written by StateObserver on the debugger's callbacks and read by
   * waitForHalt; a ConcurrentHashMap, so updates from the callback thread are visible to readers.
   */
  private volatile Map<Integer, Boolean> fIsRunning = new ConcurrentHashMap<Integer, Boolean>();
  /**
   * Static, so it is shared by every instance of the adapter; checkDebugTarget sets it to true
   * only for a "Blackfin" binary, and the buffer paths then accept only 8-bit memory.
   */
  private static boolean fBlackfin = false;
  /**
   * Core id used for every run, breakpoint, symbol and memory call; checkDebugTarget sets it to 1
   * only on the multicore emulator path for a .dxe binary, otherwise to 0.
   */
  private Integer fTargetCore = 0;
  /**
   * Set by checkDebugTarget together with fTargetCore = 1; setup then runs
   * emulatorSHARCwithARMpreload before loading the binary.
   */
  private Boolean fEnableSHARCPreload = false;
  /**
   * Platform type and architecture string found by checkDebugTarget; the silicon revision read
   * from the binary's ProgramInfo is later substituted into prerequisite paths.
   */
  private DebugTargetPlatform.PlatformType fDebugTargetPlatformType = null;
  private String ftargetProcArchitecture = null;
  private String fSiliconRevisionFromBin = null;

  // debug output setting (showErrorMsg, showInfoMsg)
  boolean fDoDebug = false;

  /**
   * Both observers are registered with TpsdkServer at the end of setup and unregistered with null
   * in closeSession.
   */
  ConsoleObserver consoleObserver = new ConsoleObserver();
  StateObserver stateObserver = new StateObserver();

  /**
   * All console callbacks return 0; only output is acted on, being echoed to standard output with
   * a prefix, while open, close and input requests are ignored.
   */
  static class ConsoleObserver extends IConsoleObserver 
  {
    public ConsoleObserver() 
    {

    }

    public long onOpenConsole(int procId, final String title) 
    {
      return 0;
    }

    public long onCloseConsole(int procId) 
    {
      return 0;
    }

    public long onIsConsoleOpen(int procId) 
    {
      return 0;
    }

    public long onInputFromConsole(int procId, InputString input) 
    {
      return 0;
    }

    public long onOutputToConsole(int i, StreamType t, final String text) 
    {
      System.out.println(" CCES: \"" + text + "\"");
      return 0;
    }
  }

  /**
   * Non-static inner class, so its callbacks write into this adapter's fIsRunning and go through
   * its showInfoMsg.
   */
  public class StateObserver extends IStateObserver 
  {
    public long onStateChange(final int procId, final TargetState newState, int reason, final String haltReason) 
    {
      // Only HALTED and RUNNING change fIsRunning, keyed by the reporting processor id; stepping,
      // reset, load and other states are only logged, so the flag keeps its last value through
      // them.
      switch (newState) 
      {
      case STATE_HALTED:
        showInfoMsg("Tool Event: debugger is halted, processor ID is " + procId);
        showInfoMsg("Halt reason: " + haltReason);
        fIsRunning.put(procId, false);
        break;
      case STATE_RUNNING:
        showInfoMsg("Tool Event: debugger is running, procId " + procId);
        fIsRunning.put(procId, true);
        break;
      case STATE_STEPPING:
        showInfoMsg("Tool Event: debugger is executing a step");
        break;
      case STATE_RESET:
        showInfoMsg("Tool Event: debugger is reset");
        break;
      case STATE_LOADED:
        showInfoMsg("Tool Event: debugger has just loaded an exe file");
        break;
      default:
        showInfoMsg("Tool Event: " + newState.toString());
        break;
      }
      return 0;
    }
  }

  // Class that holds the prerequisites to load for one core
  private class CorePrerequisitesClass
  {
    /**
     * coreId is the core's position among the processor's core elements in the XML and is passed
     * as the core id to TpsdkServer. runAfterLoad turns true once a collected value contains
     * RUN_AFTER_LOAD, and is cleared again if no end-of-program label is found. endOfProgram is
     * the breakpoint label where that run stops.
     */
    public String coreType = null;
    public Integer coreId = 0;
    public List<String> LoadPrerequisiteList = new ArrayList<String>();
    public String endOfProgram = null;
    public Boolean runAfterLoad = false;
    public CorePrerequisitesClass()
    {
    }
  }

  /**
   * Reads prerequisite programs for the current CPU from ProcessorInfo.xml and loads those whose
   * tag matches the active platform type. The load flag gates each stage: a stage that fails or
   * finds nothing clears it, and startLoadPrerequisites then skips the next stage.
   */
  private class PrerequisitesToLoadClass
  {
    public Boolean load = true;
    private String CCESpath = null;
    private String CCESProcessorInfoXmlPath = null;
    private String siliconRevision = null;
    private DebugTargetPlatform.PlatformType targetPlatformType = null;
    private CorePrerequisitesClass[] cores;

    public PrerequisitesToLoadClass(final String CCESproductPath, final String siliconRevisionFromBin, final DebugTargetPlatform.PlatformType debugTargetPlatformType)
    {
      // CCESpath must be assigned before getCCESProcessorInfoXmlPath runs, because that method
      // builds the file path from it and may clear load.
      this.CCESpath = CCESproductPath;
      this.CCESProcessorInfoXmlPath = getCCESProcessorInfoXmlPath();
      this.siliconRevision = siliconRevisionFromBin;
      this.targetPlatformType = debugTargetPlatformType;
    }

    public void startLoadPrerequisites()
    {
      if (load)
      {
        // getPrerequisitesFromXml can clear load, so loadPrerequisites is skipped when no
        // prerequisite was found or the processor lookup failed.
        getPrerequisitesFromXml();
      }

      if (load)
      {
        loadPrerequisites();
      }
    }

    private String getCCESProcessorInfoXmlPath()
    {
      File fileXML = null;
      String xmlPath = null;
      JDialog dialog = null;
      
      try
      {
        // The path is joined with backslashes, so it resolves only with Windows-style separators.
        xmlPath = CCESpath + "\\System\\ArchDef\\ProcessorInfo.xml";
        fileXML = new File(xmlPath);
        if ((!fileXML.exists()))
        {
          // JOptionPane.createDialog returns a modal dialog, so setVisible blocks the setup thread
          // until the user closes it; the null path set afterwards makes the method clear load.
          dialog = new JOptionPane(String.format("The file (CCES_HOME)\\System\\ArchDef\\ProcessorInfo.xml can't be found. %n Undefined if prerequisites must be loaded for this target"), JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION).createDialog("File not found: ProcessorInfo.xml");
          dialog.setAlwaysOnTop(true);
          dialog.setVisible(true);
          xmlPath = null;
        }
      }
      catch (Exception e)
      {
        load = false;
        showErrorMsg("Failed to locate the ProcessorInfo.xml (required to get possible 'Load Prerequisites'). TESSY continues anyway, but if the target needs to preload a file, it won't work.");
        showErrorMsg(e.getMessage());
      }
      
      if (xmlPath == null) 
      {
        load = false;
      }
      
      return xmlPath;
    }
    
    private void getPrerequisitesFromXml() 
    {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      Element elProcessor = null;
      NodeList nlCores = null;
      Element elCore = null;
      NodeList nlProperties = null;
      Element elProperty = null;
      Element elCoreType = null;
      Element elEndOfProgram = null;

      try
      {
        // External entities are not resolved
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        // A parse or configuration failure falls to the outer catch, which only reports the
        // message and leaves load at its current value.
        Document dom = db.parse(CCESProcessorInfoXmlPath);
        XPath xpath = XPathFactory.newInstance().newXPath();

        // Get the processor
        try
        {
          // Only the first processor element whose name equals fCPU is used; a null result means
          // the CPU is not listed, and prerequisites are skipped.
          elProcessor = (Element)xpath.evaluate("//cces-idde-xml//processors//family//processor[@name='" + fCPU + "']", dom, XPathConstants.NODE);
        }
        catch (Exception e)
        {
          showErrorMsg("LoadPrerequisites: Processor can't be read from the CCES ProcessorInfo.xml");
          load = false;
          return;
        }

        if (elProcessor == null)
        {
          showErrorMsg("LoadPrerequisites: Processor not available in the CCES ProcessorInfo.xml");
          load = false;
          return;
        }

        // Get the cores
        nlCores = elProcessor.getElementsByTagName("core");

        // getElementsByTagName returns every descendant core element in document order, and that
        // order fixes each coreId.
        if ((nlCores == null) || (nlCores.getLength() < 1))
        {
          showErrorMsg("LoadPrerequisites: No cores available for this processor in the CCES ProcessorInfo.xml");
          load = false;
          return;
        }

        // cores gets one slot per core element, and the loop fills each slot even when the core
        // has no prerequisites.
        cores = new CorePrerequisitesClass[nlCores.getLength()];
        // load is reset here and turned back on only when at least one core or core-type property
        // name contains LoadPrerequisite, so a processor without such properties skips
        // loadPrerequisites.
        load = false;
        // Check if there are LoadPrerequisite properties
        for (int i = 0; i < nlCores.getLength(); i++)
        {
          elCore = (Element)nlCores.item(i);
          cores[i] = new CorePrerequisitesClass();
          cores[i].coreId = i;
          cores[i].coreType = elCore.getAttribute("type");

          // Get the property to preload
          nlProperties = null;
          try 
          {
            nlProperties = elCore.getElementsByTagName("property");
          }
          catch (Exception e)
          {
            showErrorMsg("LoadPrerequisites: Can't get the properties for this core");
          }

          if ((nlProperties != null) && (nlProperties.getLength() > 0))
          {
            for (int j = 0; j < nlProperties.getLength(); j++)
            {
              elProperty = (Element)nlProperties.item(j);
              // Each matching property's value is collected raw; its comma-separated tag and path
              // are split later in loadPrerequisites. runAfterLoad is tested against the newest
              // entry and is never reset by later entries, e.g. values A, then B RUN_AFTER_LOAD,
              // then C leave it true.
              if (elProperty.getAttribute("name").contains("LoadPrerequisite") == true)
              {
                load = true;
                cores[i].LoadPrerequisiteList.add(elProperty.getAttribute("value"));
                if (cores[i].runAfterLoad == false)
                {
                  cores[i].runAfterLoad = cores[i].LoadPrerequisiteList.get(cores[i].LoadPrerequisiteList.size() - 1).contains("RUN_AFTER_LOAD");
                }
              }
            }

            // Get the core type
            elCoreType = null;
            try
            {
              // This core-type lookup sits inside the property check above, so a core with no
              // property elements of its own gets no core-type prerequisites and no end-of-program
              // label.
              elCoreType = (Element)xpath.evaluate("//cces-idde-xml//core-types//core-type[@name='" + cores[i].coreType + "']", dom, XPathConstants.NODE);
            }
            catch (Exception e)
            {
              elCoreType = null;
              showInfoMsg("LoadPrerequisites: Core type not found");
            }

            if (elCoreType != null)
            {
              nlProperties = null;
              try
              {
                // Core-type prerequisites are appended after the core's own, so loadPrerequisites
                // handles them in that order.
                nlProperties = elCoreType.getElementsByTagName("property");
              }
              catch (Exception e)
              {
                showErrorMsg("LoadPrerequisites: No properties for this core type");
              }
              if ((nlProperties != null) && (nlProperties.getLength() > 0))
              {
                for (int j = 0; j < nlProperties.getLength(); j++)
                {
                  elProperty = (Element)nlProperties.item(j);
                  if (elProperty.getAttribute("name").contains("LoadPrerequisite") == true)
                  {
                    load = true;
                    cores[i].LoadPrerequisiteList.add(elProperty.getAttribute("value"));
                    if (cores[i].runAfterLoad == false)
                    {
                      cores[i].runAfterLoad = cores[i].LoadPrerequisiteList.get(cores[i].LoadPrerequisiteList.size() - 1).contains("RUN_AFTER_LOAD");
                    }
                  }
                }
              }

              // End of program label
              elEndOfProgram = null;
              try
              {
                // Relative XPath evaluated against the core-type element: it matches a breakpoint
                // below its breakpoints element whose description is exactly End of program.
                elEndOfProgram = (Element)xpath.evaluate("breakpoints//breakpoint[@description='End of program']", elCoreType, XPathConstants.NODE);
              }
              catch (Exception e)
              {
                showInfoMsg("LoadPrerequisites: No end of program label, no breakpoint required");
              }
              if (elEndOfProgram != null)
              {
                cores[i].endOfProgram = elEndOfProgram.getAttribute("label");
                if (cores[i].endOfProgram == null)
                {
                  cores[i].runAfterLoad = false;
                  showErrorMsg("LoadPrerequisites error: Run after load not possible, missing End Of Program breakpoint label for this core type");
                }
              }
              else
              {
                // Without a label the prerequisite is only loaded with LoadProgramWithOptions,
                // since loadCoreAndRun needs a symbol to stop at.
                cores[i].runAfterLoad = false;
                showInfoMsg("LoadPrerequisites: No Run After Load, no End Of Program breakpoint label");
              }

            }
            else
            {
              showInfoMsg("LoadPrerequisites: core-type not found");
            }
 
          }
        }
      }
      catch (Exception e)
      {
        showErrorMsg(e.getMessage());
      }
    }
    
    private void loadPrerequisites()
    {
      String loadPrePath = null;
      
      try
      {
        // One try wraps all cores, so the first exception stops every remaining prerequisite, not
        // only the current one.
        for (int i = 0; i < cores.length; i++)
        {
          // Load all prerequisites for this core
          for (String str : cores[i].LoadPrerequisiteList)
          {
            // A value is used only when splitting on commas gives exactly two parts: a tag and a
            // path relative to the product path. For example SIM,x\y.dxe on a simulator platform
            // loads x\y.dxe, while SIM,a,b has three parts and is skipped with an info message.
            String[] loadPreParts = str.split(",");

            // Load only the prerequisites for the currently used DebugTargetPlatform
            if ((loadPreParts != null) && (loadPreParts.length == 2))
            {
              // A tag passes this check if it contains SIM, EMU or KIT.
              if ((loadPreParts[0].contains("SIM") == true) || (loadPreParts[0].contains("EMU") == true) || (loadPreParts[0].contains("KIT") == true))
              {
                // A tag can name several platforms and is loaded when any platform word it
                // contains matches targetPlatformType, e.g. a tag SIM EMU loads on both simulator
                // and emulator.
                if (((loadPreParts[0].contains("SIM") == true) && (this.targetPlatformType == DebugTargetPlatform.PlatformType.PLATFORM_SIMULATOR)) || 
                    ((loadPreParts[0].contains("EMU") == true) && (this.targetPlatformType == DebugTargetPlatform.PlatformType.PLATFORM_EMULATOR)) ||
                     ((loadPreParts[0].contains("KIT") == true) && (this.targetPlatformType == DebugTargetPlatform.PlatformType.PLATFORM_EZKIT)))
                {
                  // Check if the path (which can contain ${si-rev-x}${si-rev-y}) contains the silicon revision
                  loadPrePath = checkToReplaceSiliconRevision(loadPreParts[1]);
                  
                  // Load the binary
                  File f = new File(this.CCESpath, loadPrePath);
                  // The existence check joins paths with File, but the loaded path below is built
                  // with a backslash; a missing file is logged and skipped without clearing load.
                  if (f.exists() == false)
                  {
                    showInfoMsg("LoadPrerequisites: Prerequisite path does not exist: " + loadPrePath);
                    loadPrePath = null;
                  }
                  else
                  {
                    // Unless the tag contains NO_RESET_BEFORE_LOAD, each core other than core 0 is
                    // reset before its prerequisite is loaded; core 0 is not reset here, because
                    // setup reset it before this stage.
                    if (loadPreParts[0].contains("NO_RESET_BEFORE_LOAD") == false)
                    {
                      if (!(cores[i].coreId == 0))
                      {
                        TpsdkServer.Reset(cores[i].coreId, true);
                      }
                    }
                    loadPrePath = this.CCESpath + "\\" + loadPrePath;
                    if (cores[i].runAfterLoad == true)
                    {
                      // With runAfterLoad the program is started from its entry address and stops
                      // at endOfProgram; otherwise it is only loaded.
                      if (loadCoreAndRun(loadPrePath, cores[i].coreId, cores[i].endOfProgram) == false)
                      {
                        showErrorMsg("LoadPrerequisites: Prerequisite not loaded");
                      }
                    }
                    else
                    {
                      // Loads without running, using the silicon-revision check option, onto the
                      // prerequisite's own core.
                      TpsdkServer.LoadProgramWithOptions(cores[i].coreId, loadPrePath, TpsdkServer.getLOADPROGRAM_CHECK_SI_REVISION());
                    }
                  }
                }
              }
              else
              {
                showInfoMsg("Prerequisite not loaded: Target type of the Prerequisite is undefined (not simulator and not emulator)");
              }
            }
            else
            {
              showInfoMsg("Prerequisite not loaded: Format of the Prerequisites read from the xml is unknown.");
            }

          }
        }
      }
      catch (Exception e)
      {
        showErrorMsg("Prerequisite not loaded");
        showErrorMsg(e.getMessage());
      }
    }

    /**
     * Called by setup only on the emulator for a "SHARC" binary when checkDebugTarget enabled the
     * preload. It loads the initCores program from the directory of targetBin onto core 0 and runs
     * it to its end label.
     */
    public void emulatorSHARCwithARMpreload(String targetBin)
    {
      Integer pathIdx = 0;
      String emuLoadPath = null;
      String endOfProgLabel = "_exit";

      showInfoMsg("ARM preload to enable the SHARC cores");

      // Get path where the dxe file is located
      pathIdx = targetBin.lastIndexOf("\\");
      // Example: a\b\app.dxe gives a\b\initCores. With no backslash, lastIndexOf returns -1 and
      // substring throws; nothing here catches it, so setup's catch ends setup with false.
      emuLoadPath = targetBin.substring(0, pathIdx) + "\\initCores";

      // The label defaults to _exit and is replaced by core 0's end-of-program label only when
      // that core's type contains Cortex and a label was read; if cores was never filled, the
      // default stays.
      if ((cores != null) && (cores.length > 0))
      {
        if ((cores[0].coreType.contains("Cortex") == true) && (cores[0].endOfProgram != null))
        {
          endOfProgLabel = cores[0].endOfProgram;
        }
      }

      if (loadCoreAndRun(emuLoadPath, 0, endOfProgLabel) == false)
      {
        showErrorMsg("Can't preload the ARM core to enable the SHARC cores.");
      }
    }

    private String checkToReplaceSiliconRevision(String path) 
    {
      String returnPath = null;
      
      // Only the exact joined placeholder is replaced. The dots are stripped from the stored field
      // itself, so later calls see the already-stripped value; e.g. revision 1.0 and path
      // x${si-rev-x}${si-rev-y}.dxe give x10.dxe.
      if (path.contains("${si-rev-x}${si-rev-y}") == true)
      {
        // Remove all points from the revision (eg. get 10 from 1.0)
        this.siliconRevision = this.siliconRevision.replaceAll("\\.", "");
        
        // for example: replace ${si-rev-x}${si-rev-y} with the silicon revision
        returnPath = path.replace("${si-rev-x}${si-rev-y}", this.siliconRevision);
      }
      else
      {
        returnPath = path;
      }
      
      return returnPath;
    }

  }

  // ============================================================================================
  public CROSSCOREAdapter()
  {
    
  }

  @Override
  public Class<?> getAdapterClass()
  {
    // Goes through showErrorMsg, so calling this also overwrites fLastError with this text.
    showErrorMsg("return CROSSCOREAdapter.class");
    return CROSSCOREAdapter.class;
  }

  // ============================================================================================
  @Override
  public void closeSession()
  {
    // Observers are detached before disconnecting; any exception is reported through showErrorMsg
    // and not rethrown.
    try {
      TpsdkServer.SetConsoleObserver(null);
      TpsdkServer.SetStateObserver(null);
  
      if (TpsdkServer.IsConnected())
      {
        TpsdkServer.Disconnect();
      }
    }
    catch (Exception e)
    {
      showErrorMsg(e.getMessage());
    }
  }

  /**
   * Caches filled by getSymbolAddress: name to address, and address to memory ID and bit width. A
   * failed lookup caches 0 for the name, so it is not retried, and the two address-keyed maps get
   * no entry for it.
   */
  Map<String, Long> fAddressMap = new HashMap<String, Long>(); // Map: buffer name, address
  Map<Long, Integer> fAdressMemIdsMap = new HashMap<Long, Integer>(); // Map: buffer address, memory ID
  Map<Long, Integer> fAdressMemBitWidthsMap = new HashMap<Long, Integer>(); // Map: buffer address, bitwidth     

  // ============================================================================================
  @Override
  public long[] readData(String readBuffer, int typeSize, int size)
  {
    // The symbol lookup happens once per name; later calls reuse the cached address and the memory
    // ID and width stored with it.
    Long addr = fAddressMap.get(readBuffer);
    if (addr == null)
    {
      // unknown symbol: get address, memory ID, and bitwidth of the symbol now in order to
      // reduce calls during testing (better performance).
      addr = getSymbolAddress(readBuffer);
      fAddressMap.put(readBuffer, addr);
    }

    byte[] buffer = new byte[size];

    if (addr != null)
    {
      if (readBuffer(addr, buffer) == false)
      {
        return null;
      }
    }
    else
    {
      return null;
    }

    // Each byte is widened as a signed value, so 0xFF is returned as -1 and 0x7F as 127.
    long[] array = new long[size];
    for (int i = 0; i < size; i++)
    {
      array[i] = Long.parseLong("" + buffer[i]);
    }

    return array;
  }

  /**
   * Fills buffer with one byte per element. A missing map entry, such as for the 0 address of an
   * unknown symbol, fails the int unboxing and lands in the catch, which returns false.
   */
  private boolean readBuffer(long exBufAddr, byte[] buffer)
  {
    int size = buffer.length;
    try
    {
      int symbMemId = fAdressMemIdsMap.get(exBufAddr);
      int symbMemBitWidth = fAdressMemBitWidthsMap.get(exBufAddr); 

      // Blackfin memory is read only at 8-bit width, straight into buffer with no word unpacking.
      if (fBlackfin)
      {
        if (symbMemBitWidth  == 8)
        {
          TpsdkServer.GetMemory(fTargetCore, symbMemId, exBufAddr, size, 1, buffer, size);  // raw binary
        }
        else
        {
          showErrorMsg("Memory bitwidth is not supported: " + symbMemBitWidth);
          return false;
        }

        return true;
      }

      // determineCurrentPosition only logs the file and line of the top stack frame; it does not
      // change what is read.
      determineCurrentPosition();
      // For 32-bit memory wordSize is (32 + 7) / 8 = 4, so reading 3 elements fetches 12 bytes and
      // keeps the bytes at offsets 3, 7 and 11, the last byte of each word.
      int wordSize          = (symbMemBitWidth + 7) / 8;              // bytes per word = bitwidth / 8 (aligned)
      int bufferSize        = wordSize * size;
      if (symbMemBitWidth  == 32)
      {
        byte[] tmpBuffer      = new byte[bufferSize];
        TpsdkServer.GetMemory(fTargetCore, symbMemId, exBufAddr, size, 1, tmpBuffer, bufferSize);  // raw binary
        int j = 0;
        for (int i = 0; i < size; i++)
        {
          buffer[i] = tmpBuffer[j + (wordSize-1)];
          j += wordSize;
        }

        return true;
      }
      else
      {
        if (symbMemBitWidth  == 8)
        {
          TpsdkServer.GetMemory(fTargetCore, symbMemId, exBufAddr, size, 1, buffer, size);  // raw binary
          return true;
        }
      }

      showErrorMsg("Memory bitwidth is not supported: " + symbMemBitWidth);
      return false;

    }
    catch (Exception e)
    {
      showErrorMsg(e.getMessage());
      return false;
    }
  }

  // ============================================================================================
  @Override
  public boolean writeData(String writeBuffer, long values[], int typeSize)
  {
    Long addr = fAddressMap.get(writeBuffer);
    if (addr == null)
    {
      // unknown symbol: get address, memory ID, and bitwidth of the symbol now in order to
      // reduce calls during testing (better performance).
      addr = getSymbolAddress(writeBuffer);
      fAddressMap.put(writeBuffer, addr);
    }

    // Each value is narrowed to its low 8 bits, e.g. 300 becomes 44 and -1 becomes 0xFF.
    int size = values.length;
    byte[] buffer = new byte[size];

    for (int i = 0; i < size; i++)
    {
      buffer[i] = (byte) values[i];
    }

    return writeBuffer(addr, buffer);
  }

  /**
   * Writes one byte per element and reads it back; success is judged by comparing only the first
   * and last byte. An empty buffer makes the size-1 index throw, and the catch returns false.
   */
  private boolean writeBuffer(long exBufAddr, byte[] buffer)
  {
    int size = buffer.length;
    try
    {
      int symbMemId = fAdressMemIdsMap.get(exBufAddr);
      int symbMemBitWidth = fAdressMemBitWidthsMap.get(exBufAddr); 

      if (fBlackfin)
      {
        byte[] bufferCheck    = new byte[size];

        if (symbMemBitWidth  == 8)
        {
          TpsdkServer.SetMemory(fTargetCore, symbMemId, exBufAddr, size, 1, buffer, size);  // raw binary
          TpsdkServer.GetMemory(fTargetCore, symbMemId, exBufAddr, size, 1, bufferCheck, size);  // raw binary

          if ((bufferCheck[0] == buffer[0]) && (bufferCheck[size-1] == buffer[size-1]))
          {
            return true;
          }
        }
        else
        {
          showErrorMsg("Memory bitwidth is not supported: " + symbMemBitWidth);
          return false;
        }
        return false;
      }

      determineCurrentPosition();
      int wordSize     = (symbMemBitWidth + 7) / 8;              // bytes per word = bitwidth / 8 (aligned)
      int bufferSize   = wordSize * size;
      byte[] tmpBuffer = new byte[bufferSize];
      int j = 0;
      if (symbMemBitWidth  == 32)
      {
        for (int i = 0; i < size; i++)
        {
          // For 32-bit memory each byte goes into the last byte of its 4-byte word and the other
          // three bytes stay 0, e.g. 2 values fill offsets 3 and 7 of an 8-byte buffer.
          tmpBuffer[j + (wordSize-1)] = buffer[i];
          j += wordSize;
        }

        TpsdkServer.SetMemory(fTargetCore, symbMemId, exBufAddr, size, 1, tmpBuffer, bufferSize); // raw binary
        // The read-back reuses tmpBuffer and unpacks the same offsets into bufferCheckS for the
        // check.
        TpsdkServer.GetMemory(fTargetCore, symbMemId, exBufAddr, size, 1, tmpBuffer, bufferSize); // raw binary

        byte[] bufferCheckS = new byte[size];
        j = 0;
        for (int i = 0; i < size; i++)
        {
          bufferCheckS[i] = tmpBuffer[j + (wordSize-1)];
          j += wordSize;
        }

        if ((bufferCheckS[0] == buffer[0]) && (bufferCheckS[size-1] == buffer[size-1]))
        {
          return true;
        }

        return false;
      }
      else 
      {
        if (symbMemBitWidth  == 8)
        {
          byte[] bufferCheck = new byte[size];
          TpsdkServer.SetMemory(fTargetCore, symbMemId, exBufAddr, size, 1, buffer, size);  // raw binary
          TpsdkServer.GetMemory(fTargetCore, symbMemId, exBufAddr, size, 1, bufferCheck, size);  // raw binary

          if ((bufferCheck[0] == buffer[0]) && (bufferCheck[size-1] == buffer[size-1]))
          {
            return true;
          }

          return false;
        }
      }

      showErrorMsg("Memory bitwidth is not supported: " + symbMemBitWidth);
      return false;
    }
    catch (Exception e)
    {
      showErrorMsg(e.getMessage());
      return false;
    }
  }

  // ============================================================================================
  @Override
  public boolean targetRestart()
  {
    try
    {
      // Resets only fTargetCore; fIsRunning changes only if the debugger then reports a state to
      // StateObserver.
      TpsdkServer.Reset(fTargetCore, true);

    } 
    catch (Exception e)
    {
      showErrorMsg(e.getMessage());
      return false;
    }
    return true;
  }

  // ============================================================================================
  @Override
  public boolean targetRun()
  {
    TpsdkServer.Run(fTargetCore, true);
    showInfoMsg("Target Core is running: " + fIsRunning.get(fTargetCore));
    // Returns the state flag as it is right after Run; it turns true only once StateObserver has
    // seen STATE_RUNNING. Setup gives the target core its entry.
    return fIsRunning.get(fTargetCore);
  }

  // ============================================================================================
  @Override
  public boolean addBreakpoint(String value)
  {
    // The address is cached even when it is 0, so removeBreakpoint can later find the name; a
    // non-zero address returns true whether or not setBreakpoint confirms the breakpoint.
    long val = getSymbolAddress(value);
    fAddressMap.put(value, val);
    if (val != 0)
    {
      setBreakpoint(val);
      return true;
    }
    return false;
  }

  // ============================================================================================
  @Override
  public boolean removeBreakpoint(String value)
  {
    // Uses the address cached by addBreakpoint, readData or writeData, and returns true whenever a
    // cached entry exists, even if deleteBreakpoint finds no breakpoint there or the entry is 0.
    Long bpAddr = fAddressMap.get(value);
    if (bpAddr != null)
    {
      deleteBreakpoint(bpAddr);
      return true;
    }
    showErrorMsg("No breakpoint found at '" + value + "'.");
    return false;
  }

  // ============================================================================================
  @Override
  public void targetInfo()
  {
    // Logs the configuration only in debug mode; GetProductPath is not called otherwise.
    if (!fDoDebug) 
    {
      return;
    }

    showInfoMsg("Target......: " + fTarget);  
    showInfoMsg("Platform....: " + fPlatform);
    showInfoMsg("CPU.........: " + fCPU);
    showInfoMsg("File........: " + fBinary);
    showInfoMsg("Product Path: " + TpsdkServer.GetProductPath());
  }

  // ============================================================================================
  @Override
  public boolean setup(Map<String, Object> options, SessionHandler crosscoreSessionHandler)
  {
    Integer loadEntryAddress = 0;
    ProgramInfo loadProgramInfo = null;
    String CCESprodPath = null;
    PrerequisitesToLoadClass prerequisites = null;

    // DEBUG is honoured only when it is a Boolean; the other options are cast to String, so a
    // non-String value throws ClassCastException before the try below.
    Object doDebug = options.get("DEBUG");
    if (doDebug != null)
    {
      if (doDebug instanceof Boolean)
      {
        fDoDebug = (Boolean) doDebug;
      }
    }
    
    fTarget   = (String) options.get("CHTOOLID");
    fPlatform = (String) options.get("TARGETPLATFORM");
    fCPU      = (String) options.get("CPU");
    fBinary   = (String) options.get("BINARY");
    // 0: single-core activated in CCES; 1: multi-core activated in CCES 
    fMulticoreEmulatorEnabled = (String) options.get("MULTICOREEMULATOR");

    // checkDebugTarget must run first: it fills fTargetCore, fBlackfin, fDebugTargetPlatformType
    // and fSiliconRevisionFromBin, which every later step uses.
    if (checkDebugTarget() == false)
    {
      showErrorMsg("Wrong target configuration");
      return false;
    }

    try 
    {
      TpsdkServer.EnableTraceLog(true, null);

      TpsdkServer.Connect(fTarget, fPlatform, fCPU);
      // The assert runs only when the JVM has assertions enabled.
      assert (TpsdkServer.IsConnected());
      showInfoMsg("Connected");

      // Initialize the state flag
      fIsRunning.put(0, false);
      // Entries for core 0 and the target core are created before any run, so waitForHalt and
      // targetRun find a value to unbox.
      fIsRunning.put(fTargetCore, false);

      // Core 0 is reset before prerequisites load; loadPrerequisites leaves core 0 alone and
      // resets only the other cores.
      TpsdkServer.Reset(0, true);

      // Check if some prerequisites must be loaded
      CCESprodPath = TpsdkServer.GetProductPath();
      if (CCESprodPath != null)
      {
        prerequisites = new PrerequisitesToLoadClass(CCESprodPath, fSiliconRevisionFromBin, fDebugTargetPlatformType);
        if (prerequisites != null)
        {
          prerequisites.startLoadPrerequisites();

          // If emulator and SHARC binary, check if ARM needs to preload to enable the SHARC cores
          if ((fDebugTargetPlatformType == DebugTargetPlatform.PlatformType.PLATFORM_EMULATOR) && (TpsdkServer.GetProgramInfo(fBinary).getArchitecture().equals("SHARC")))
          {
            // The preload runs only when all three hold: emulator platform, "SHARC" binary
            // architecture, and fEnableSHARCPreload set by checkDebugTarget.
            if (fEnableSHARCPreload == true)
            { 
              prerequisites.emulatorSHARCwithARMpreload(fBinary);
            }
          }
        }
      }

      if (fDoDebug)
      {
        showInfoMsg("Core count : " + TpsdkServer.GetProcessorCount());
        showInfoMsg("Target core id : " + fTargetCore);
        showInfoMsg("Target architecture : " + ftargetProcArchitecture);

      }
      // The main binary is loaded onto fTargetCore after any prerequisites and the preload.
      TpsdkServer.LoadProgramWithOptions(fTargetCore, fBinary, TpsdkServer.getLOADPROGRAM_CHECK_SI_REVISION());

      // Set PC only for non-Blackfin targets on the emulator
      if ((fBlackfin == false) && (fDebugTargetPlatformType == DebugTargetPlatform.PlatformType.PLATFORM_EMULATOR))
      {
        // On the emulator, for any architecture except Blackfin, the $PC of fTargetCore is set to
        // the binary's entry address, passed as a decimal string.
        loadProgramInfo = TpsdkServer.GetProgramInfo(fBinary);
        loadEntryAddress = loadProgramInfo.getEntryAddress();
        TpsdkServer.SetExpression(fTargetCore, "$PC", loadEntryAddress.toString());
      }

      // Observers are attached last, so state changes during connect, reset and load do not reach
      // fIsRunning, which keeps the false values set above.
      TpsdkServer.SetConsoleObserver(consoleObserver);
      TpsdkServer.SetStateObserver(stateObserver);

      showInfoMsg("Setup is done");
    } 
    catch (Exception e)
    {
      // Failures here print the stack trace and return false without going through showErrorMsg,
      // so fLastError is not updated.
      e.printStackTrace();
      return false;
    }

    return true;
  }

  // ============================================================================================
  private void setBreakpoint(long bpAddr)
  {
    try
    {
      // Success is logged only when IsBreakpointAtAddress confirms it; a failed set logs nothing.
      TpsdkServer.SetBreakpointAtAddress(fTargetCore, bpAddr);

      boolean retVal = TpsdkServer.IsBreakpointAtAddress(fTargetCore, bpAddr);
      if (retVal)
      {
        showInfoMsg("Setting breakpoint for " + bpAddr);
      }
    }
    catch (Exception e)
    {
      showErrorMsg(e.getMessage());
    }
  }

  // ============================================================================================
  private void deleteBreakpoint(long bpAddr)
  {
    Breakpoint bp = null;

    try 
    {
      // Scans the breakpoint list of fTargetCore, and the last entry with the address wins.
      // Removal happens only if such an entry exists, and its file and line are logged once
      // IsBreakpointAtAddress reports it gone.
      BreakpointArray breakpoints = TpsdkServer.GetBreakpoints(fTargetCore);
      if ((breakpoints != null) && (breakpoints.size() > 0))
      {
        for (int i = 0; i < breakpoints.size(); i++)
        {
          if (breakpoints.get(i).getAddress() == bpAddr)
          {
            bp = breakpoints.get(i);
          }
        }

        if (null != bp)
        {
          TpsdkServer.RemoveBreakpointAtAddress(fTargetCore, bpAddr);

          boolean retVal = TpsdkServer.IsBreakpointAtAddress(fTargetCore, bpAddr);
          if (!retVal)
          {
            showInfoMsg("Clearing breakpoint for file '" + bp.getFileName() + "' at line " + bp.getLineNumber() + ".");
          }
        }
      }
    }
    catch (Exception e)
    {
      showErrorMsg(e.getMessage());
    }
  }

  // ============================================================================================
  @Override
  public void waitForHalt()
  {
    // Busy-waits on the flag that StateObserver sets from the debugger's callback thread, with no
    // sleep; the inner loop only repeats the check.
    while (fIsRunning.get(fTargetCore))
    {
      for (int i = 0; i < 20; i++)
      {
        // fIsRunning must hold an entry for fTargetCore, as setup stores; a missing entry would
        // make unboxing throw NullPointerException.
        if (!fIsRunning.get(fTargetCore))
        {
          // stop polling
          i = 20;
        }
      }
    }
  }

  // ============================================================================================
  private void determineCurrentPosition()
  {
    try
    {
      // Only the top frame, index 0, is logged; an empty or null frame list logs nothing.
      StackFrameInfoArray stackFrameInfos = TpsdkServer.GetStackFrames(fTargetCore);
      if ((stackFrameInfos != null) && (stackFrameInfos.size() > 0))
      {
        long lineNr = stackFrameInfos.get(0).getLineNumber();
        showInfoMsg("File: " + stackFrameInfos.get(0).getFileName() + ", line: " + lineNr);
      }
    }
    catch (Exception e)
    {
      showErrorMsg(e.getMessage());
    }
  }

  // ============================================================================================
  private long getSymbolAddress(String symbol)
  {
    try
    {
      // Only a single exact match counts: no symbols, more than one symbol, or any exception all
      // return 0, and none of these cases fill the memory maps.
      SymbolArray readSymbols = TpsdkServer.GetSymbolsByName(fTargetCore, symbol);

      if (readSymbols.isEmpty())
      {
        return 0;
      }

      if (readSymbols.size() != 1)
      {
        return 0;
      }

      Symbol readSymbol = readSymbols.get(0);
      long address = readSymbol.getAddress();
      showInfoMsg("Address of " + symbol + " is " + address);
      int symbMemId = readSymbol.getMemoryId();

      // The symbol's memory ID indexes the core's memory-type list to get the bit width that
      // readBuffer and writeBuffer switch on.
      int symbMemBitWidth = TpsdkServer.GetMemoryTypes(fTargetCore).get(symbMemId).getWidth();

      fAdressMemIdsMap.put(address, symbMemId);
      fAdressMemBitWidthsMap.put(address, symbMemBitWidth);

      return address;
    }
    catch (Exception e)
    {
      showErrorMsg(e.getMessage());
    }

    return 0;
  }

  /**
   * Checks the binary and the requested target and platform, then fixes fTargetCore. Decisions run
   * in order: Blackfin, a single-processor platform and the simulator all give core 0. On the
   * emulator or EZKIT, a CPU name without -SC gives 0, a .dxe binary with the multicore setting 1
   * gives core 1 and enables the preload, and any other binary gives 0. Any exception falls
   * through to return false.
   */
  private boolean checkDebugTarget()
  {
    DebugTargetPlatformArray platforms = null;
    DebugTargetPlatform debugTargetPlatform = null;
    String targetName = null;
    String platformName = null;
    String binProcessor = null;
    ProgramInfo binProgramInfo = null;
    String targetProcArchitecture = null;

    try 
    {
      binProgramInfo = TpsdkServer.GetProgramInfo(fBinary);
      if (binProgramInfo != null)
      {
        targetProcArchitecture = binProgramInfo.getArchitecture();
      }

      if (targetProcArchitecture == null)
      {
        showErrorMsg("Target processor architecture not available");
        return false;      
      }

      ftargetProcArchitecture = targetProcArchitecture;

      // Only "Blackfin", "SHARC" and "ARM" pass; any other architecture string fails setup.
      if (targetProcArchitecture.equals("Blackfin"))
      {
        fBlackfin = true;
      }
      else if ((targetProcArchitecture.equals("SHARC")) || (targetProcArchitecture.equals("ARM")))
      {
        fBlackfin = false;
      }
      else
      {
        showErrorMsg("Processor family not supported (only Blackfin and SHARC are supported)");
        return false;
      }

      // The binary's silicon revision is kept for checkToReplaceSiliconRevision in the
      // prerequisite stage.
      fSiliconRevisionFromBin = binProgramInfo.getSiRevision();
      binProcessor = TpsdkServer.GetProgramProcessorType(fBinary);    

      // Blackfin and SHARC binaries must use the ".dxe" suffix
      if (targetProcArchitecture.equals("Blackfin") || targetProcArchitecture.equals("SHARC"))
      {
        // The .dxe suffix check and the processor-name check apply only to Blackfin and SHARC
        // binaries; the processor check is skipped when the binary reports no processor type.
        if (!fBinary.endsWith(".dxe"))
        {
          showErrorMsg("Wrong target binary: file name does not end with '.dxe'");
          return false;
        }

        if ((binProcessor != null) && (!fCPU.equals(binProcessor)))
        {
          showErrorMsg("Wrong processor type of the target binary: '" + binProcessor + "'");
          return false;
        }
      }
      else
      {
        showInfoMsg("Binary for ARM");
      }

      // Get all targets and find the target and platform
      DebugTargetArray targets = TpsdkServer.GetDebugTargets();
      if ((targets == null) || (targets.size() <= 0)) 
      {
        showErrorMsg("No debug target available");
        return false;
      }

      // Get the target platform
      for (int i = 0; i < targets.size(); i++)
      {
        // The first target whose name equals fTarget is taken; if none matches, platforms stays
        // null and the check below fails.
        targetName = targets.get(i).getName();
        if ((targetName != null) && (targetName.equals(fTarget)))
        {
          platforms = targets.get(i).getPlatforms();
          break;
        }
      }

      if ((platforms == null) || (platforms.size() <= 0))
      {
        showErrorMsg("Wrong target configuration:  '" + fTarget + "'");
        return false;
      }

      // Get the platform to know how to start the debugging (on emulator or simulator)
      for (int i = 0; i < platforms.size(); i++)
      {
        platformName = platforms.get(i).getName();
        if ((platformName != null) && (platformName.equals(fPlatform)))
        {
          // The first platform of that target whose name equals fPlatform is used; its type
          // decides simulator, emulator or EZKIT handling below.
          debugTargetPlatform = platforms.get(i);
          break;
        }
      }

      if (debugTargetPlatform == null)
      {
        showErrorMsg("Wrong target platform : '" + fPlatform + "'");
        return false;
      }

      // No SHARC preload to enable all cores unless set below
      fEnableSHARCPreload = false;

      // Get the platform type
      fDebugTargetPlatformType =  debugTargetPlatform.getType();
    
      // Blackfin case
      if (fBlackfin)
      {
        fTargetCore = 0;
        return true;
      }

      // Is multiprocessor?
      if (debugTargetPlatform.getIsMultiprocessor() == false)
      {
        fTargetCore = 0;
        return true;
      }

      // Simulation case
      if (fDebugTargetPlatformType == DebugTargetPlatform.PlatformType.PLATFORM_SIMULATOR)
      {
        fTargetCore = 0;
        return true;
      }

      // Emulator or EZ Board
      if ((fDebugTargetPlatformType == DebugTargetPlatform.PlatformType.PLATFORM_EMULATOR) || 
           (fDebugTargetPlatformType == DebugTargetPlatform.PlatformType.PLATFORM_EZKIT))
      {
        showInfoMsg("Emulator in use");
    
        // Single core processor
        if (fCPU.contains("-SC") == false)
        {
          fTargetCore = 0;
          return true;
        }

        // Multicore processor: can debug only SHARC with TESSY. ARM can be preloaded.
        if (fBinary.contains(".dxe"))
        {
          // Check CCES environment: "Multicore Emulator" must be set to "true" (1, on single core debugging =0)
          if(fMulticoreEmulatorEnabled.equals("1") == false)
          {
            // A missing MULTICOREEMULATOR option leaves the field null, so the equals call above
            // throws and the catch returns false without reaching this message.
            showErrorMsg("Wrong environment setting: 'Multicore Emulator' must be set to 'true'");
            return false;
          }

          // Core 1 is debugged, and the preload flag makes setup run the initCores program on core
          // 0 first.
          fTargetCore = 1;
          fEnableSHARCPreload = true;
          return true;
        }
   
        // ARM binary with multicore processor
        fTargetCore = 0;
        return true;
      }
      else
      {
        showErrorMsg("Target Platform not supported: '" + fDebugTargetPlatformType + "'");
        return false;
      }

    }
    catch (Exception e)
    {
      showErrorMsg(e.getMessage());
    }
    
    return false;
  }

  /**
   * Loads a program onto the given core, points its $PC at the program's entry address, sets a
   * breakpoint at endOfProg and starts the core; it does not call waitForHalt. Any exception
   * returns false, and callers only log that.
   */
  private Boolean loadCoreAndRun(String loadBinPath, Integer loadCoreId, String endOfProg)
  {
    Integer loadEntryAddress = 0;
    ProgramInfo loadProgramInfo = null;

    showInfoMsg("Load file to Core " + loadCoreId + " and run: " + loadBinPath);
    
    try
    {
      TpsdkServer.LoadProgramWithOptions(loadCoreId, loadBinPath, TpsdkServer.getLOADPROGRAM_CHECK_SI_REVISION());
      loadProgramInfo = TpsdkServer.GetProgramInfo(loadBinPath);
      loadEntryAddress = loadProgramInfo.getEntryAddress();
      TpsdkServer.SetExpression(loadCoreId, "$PC", loadEntryAddress.toString());
      TpsdkServer.SetBreakpointAtSymbol(loadCoreId, endOfProg);
      TpsdkServer.Run(loadCoreId, true);
    }
    catch (Exception e)
    {
      showErrorMsg(e.getMessage());
      return false;
    }
    return true;
  }

  // ============================================================================================
  @Override
  public String getLastError()
  {
    return fLastError;
  }

  // ============================================================================================
  private synchronized void showErrorMsg(String msg)
  {
    // fLastError is overwritten on every call and kept whether or not debug output is on; only the
    // printing depends on fDoDebug.
    fLastError = "ERROR: " + msg;
    if (fDoDebug)
    {
      System.err.println(fLastError);
    }
  }

  private void showInfoMsg(String msg)
  {
    // Info messages are dropped entirely unless fDoDebug is set.
    if (fDoDebug)
    {
      System.out.println(msg);
    }
  }

}
