/*
 * Connects a host program to an MPLAB X debugger session behind the TargetAdapter interface. setup
 * builds an assembly for the chosen CPU, may switch it to another tool, connects, loads and
 * programs the binary, then looks up the memory model and the control point mediator. Reads,
 * writes and breakpoints turn symbol names into addresses through the symbol view and cache them
 * in fAddressMap; breakpoints are kept by address in fControlPointMap. Run state lives in
 * fIsRunning: targetRun sets it, the HALT tool event passed to Update clears it, and waitForHalt
 * polls it. setup must succeed before the other calls, and closeSession undoes it.
 */
package com.obbebex.targets.mplabx;

import com.microchip.mplab.comm.MPLABCommProviderInterface;
import com.microchip.mplab.mdbcore.ControlPointMediator.ControlPoint;
import com.microchip.mplab.mdbcore.ControlPointMediator.ControlPointMediator;
import com.microchip.mplab.mdbcore.ControlPointMediator.WritableControlPoint;
import com.microchip.mplab.mdbcore.ControlPointMediator.WritableControlPointStore;
import com.microchip.mplab.mdbcore.assemblies.Assembly;
import com.microchip.mplab.mdbcore.assemblies.AssemblyFactory;
import com.microchip.mplab.mdbcore.common.debug.exceptions.MDBCommonToolException;
import com.microchip.mplab.mdbcore.debugger.DebugException;
import com.microchip.mplab.mdbcore.debugger.Debugger;
import com.microchip.mplab.mdbcore.debugger.ToolEvent;
import com.microchip.mplab.mdbcore.loader.LoadException;
import com.microchip.mplab.mdbcore.loader.Loader;
import com.microchip.mplab.mdbcore.memory.MemoryModel;
import com.microchip.mplab.mdbcore.memory.PhysicalMemory;
import com.microchip.mplab.mdbcore.memory.VirtualMemory;
import com.microchip.mplab.mdbcore.memory.memorytypes.FileRegisters;
import com.microchip.mplab.mdbcore.platformtool.PlatformToolMeta;
import com.microchip.mplab.mdbcore.platformtool.PlatformToolMetaManager;
import com.microchip.mplab.mdbcore.symbolview.interfaces.Symbol;
import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolViewProvider;
import com.microchip.mplab.mdbcore.translator.exceptions.TranslatorException;
import com.microchip.mplab.mdbcore.translator.interfaces.ITranslator;
import com.microchip.mplab.util.observers.Observer;
import com.microchip.mplab.util.observers.Subject;
import com.obbebex.targets.mplabx.api.SessionHandler;
import com.obbebex.targets.mplabx.api.TargetAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openide.util.Lookup;

public class MPLABXAdapter implements TargetAdapter, Observer {

    /**
     * Taken from the assembly's lookup in setup, with this adapter attached as its observer; set
     * back to null by closeSession.
     */
    private Debugger fDebugger = null;
    private AssemblyFactory fAssemblyFactory = null;
    private Assembly fAssembly = null;
    private MemoryModel fMemoryModel = null;
    /**
     * Hands out the writable control point store that setBreakpoint and deleteBreakpoint edit and
     * then commit.
     */
    private ControlPointMediator fCPM = null;
    private String fCPU = null;
    private String fMemoryType = null;
    private String fBinary = null;
    /**
     * Text of the most recent showErrorMsg call, with a leading newline and "ERROR: "; null until
     * the first error.
     */
    private String fLastError = null;
    /**
     * Volatile so that the polling loop in waitForHalt sees the writes made by targetRun and
     * Update.
     */
    private volatile boolean fIsRunning = false;
    /**
     * setup clears this only for MEMORYTYPE "virtual"; a missing or unknown value keeps physical
     * memory.
     */
    private boolean usePhysicalMemory = true;
    /**
     * While this is false, the next successful read resets the target and sets it back to true, so
     * only one reset happens each time it is false.
     */
    private boolean fTargetWasReset = true;
    /**
     * Caches symbol name to address. An unknown symbol is stored as 0, because getSymbolAddress
     * returns 0 rather than null.
     */
    Map<String, Long> fAddressMap = new HashMap();
    /**
     * Holds the control point that setBreakpoint created for each address, so that
     * deleteBreakpoint can find it again.
     */
    Map<Long, WritableControlPoint> fControlPointMap = new HashMap<Long, WritableControlPoint>();
    /**
     * Set from the DEBUG option; turns on info output and the source position lookup on each halt.
     */
    boolean fDoDebug = false;

    @Override
    public Class<?> getAdapterClass() {
        return MPLABXAdapter.class;
    }

    @Override
    public void closeSession() {
        // Teardown happens only when a session exists: breakpoints and caches are cleared first,
        // then the target is reset, disconnected and detached.
        if (fDebugger != null) {
            if (fCPM != null) {
                fCPM.getWritableControlPointStore().clear();
            }
            if (fControlPointMap != null) {
                fControlPointMap.clear();
            }
            if (fAddressMap != null) {
                fAddressMap.clear();
            }
            try {
                // A failed reset is only printed, so disconnecting and detaching still run.
                fDebugger.Reset(true);
            } catch (DebugException e) {
                e.printStackTrace();
            }
            if (fDebugger.IsConnected()) {
                fDebugger.Disconnect();
            }
            ((Subject) fDebugger).Detach(this, null);
            fDebugger = null;
        }
        // The assembly is destroyed even when no debugger was found.
        if (fAssemblyFactory != null) {
            if (fAssembly != null) {
                fAssemblyFactory.Destroy(fAssembly);
                fAssembly = null;
            }
        }
    }

    @Override
    public long[] readData(String readBuffer, int typeSize, int size) {
        // Takes the address from the cache, or looks it up once and caches it. Reads size bytes,
        // whatever typeSize is.
        Long addr = fAddressMap.get(readBuffer);
        if (addr == null) {
            addr = getSymbolAddress(readBuffer);
            fAddressMap.put(readBuffer, addr);
        }
        byte[] buffer = new byte[size];
        long array[];
        if (addr != null) {
            // Returns null when fewer than size bytes could be read.
            if (!readBuffer(addr, buffer)) {
                return null;
            }
            array = new long[size];
            for (int i = 0; i < size; i++) {
                // Each byte becomes an unsigned value in the range 0 to 255; for example, byte -1
                // becomes 255.
                array[i] = (buffer[i] & 0x0ff);
            }
            return array;
        }
        return null;
    }

    private boolean readBuffer(long exBufAddr, byte[] buffer) {
        int size = buffer.length;
        PhysicalMemory physicalMemory;
        VirtualMemory virtualMemory;

        showInfoMsg("Reading " + size + " byte" + (size > 1 ? "s" : "") + " from address " + exBufAddr + ".");

        // The region is refreshed from the target before reading, so the read sees current device
        // contents and not a stale cached image. Success requires that all size bytes were read.
        if (usePhysicalMemory) {
            physicalMemory = fMemoryModel.GetPhysicalMemory();
            physicalMemory.RefreshFromTarget(exBufAddr, size);
            if (physicalMemory.Read(exBufAddr, size, buffer) == size) {
                if (size == 1) {
                    showInfoMsg("buffer[0] == " + buffer[0]);
                }
                // In the physical branch the pending reset runs after any successful read. In the
                // virtual branch below it runs only after a single-byte read.
                if (!fTargetWasReset) {
                    fTargetWasReset = true;
                    try {
                        fDebugger.Reset(true);
                    } catch (DebugException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        } else {
            virtualMemory = fMemoryModel.GetVirtualMemory();
            virtualMemory.RefreshFromTarget(exBufAddr, size);
            if (virtualMemory.Read(exBufAddr, size, buffer) == size) {
                if (size == 1) {
                    showInfoMsg("buffer[0] == " + buffer[0]);
                    if (!fTargetWasReset) {
                        fTargetWasReset = true;
                        try {
                            fDebugger.Reset(true);
                        } catch (DebugException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }


    @Override
    public boolean writeData(String writeBuffer, long[] values, int typeSize) {
        // Uses the same address cache as readData. typeSize is not used here.
        Long addr = fAddressMap.get(writeBuffer);
        byte[] buffer;
        if (addr == null) {
            addr = getSymbolAddress(writeBuffer);
            fAddressMap.put(writeBuffer, addr);
        }
        int size = values.length;
        buffer = new byte[size];
        for (int i = 0; i < size; i++) {
            // Only the low 8 bits of each value are kept; for example, 0x1FF becomes the byte
            // 0xFF.
            buffer[i] = (byte) values[i];
        }
        return writeBuffer(addr, buffer);
    }

    private boolean writeBuffer(long exBufAddr, byte[] buffer) {
        int size = buffer.length;
        PhysicalMemory physicalMemory;
        VirtualMemory virtualMemory;
        // Writes go into the model's memory image and are committed to the target only if all
        // bytes were accepted.
        if (usePhysicalMemory) {
            physicalMemory = fMemoryModel.GetPhysicalMemory();
            if (physicalMemory.Write(exBufAddr, size, buffer) == size) {
                physicalMemory.CommitToTarget();
                return true;
            }
        } else {
            virtualMemory = fMemoryModel.GetVirtualMemory();
            if (virtualMemory.Write(exBufAddr, size, buffer) == size) {
                virtualMemory.CommitToTarget();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean targetRestart() {
        // Returns false when no session exists or the reset fails; a failure message is kept in
        // fLastError.
        if (fDebugger != null) {
            try {
                fDebugger.Reset(true);
                return true;
            } catch (DebugException e) {
                showErrorMsg(e.getMessage());
            }
        }
        return false;
    }

    @Override
    public boolean targetRun() {
        // Sets the flag itself instead of waiting for the RUN event, so a waitForHalt called right
        // after Run does not return before the run starts; set before Run, as the HALT event may
        // come before Run returns.
        fIsRunning = true;
        fDebugger.Run();
        // Returns false if a HALT event already cleared the flag while Run was executing.
        return fIsRunning;
    }

    @Override
    public boolean addBreakpoint(String value) {
        // Address 0 means the symbol was not found, yet it is still cached. Success is judged by
        // whether setBreakpoint stored a control point for the address.
        long val = getSymbolAddress(value);
        fAddressMap.put(value, val);
        if (val != 0) {
            setBreakpoint(val);
            return fControlPointMap.containsKey(val);
        }
        return false;
    }

    @Override
    public boolean removeBreakpoint(String value) {
        // Works only from the cached address, so it returns true for any name that was looked up
        // before, whether or not a control point exists there.
        Long bpAddr = fAddressMap.get(value);
        if (bpAddr != null) {
            deleteBreakpoint(bpAddr);
            return true;
        }
        showErrorMsg("No breakpoint found at '" + value + "'.");
        return false;
    }

    @Override
    public void targetInfo() {
        if (fDoDebug) {
            showInfoMsg("CPU....: " + fCPU);
            showInfoMsg("File...: " + fBinary);
        }
    }

    @SuppressWarnings("CallToThreadDumpStack")
    @Override
    public boolean setup(Map<String, Object> options, SessionHandler mplabxSessionHandler) {

        // DEBUG takes effect only when it is a Boolean, and it is read first so that the later
        // setup messages follow it.
        Object doDebug = options.get("DEBUG");
        if (doDebug != null && doDebug instanceof Boolean) {
            fDoDebug = (boolean) doDebug;
        }

        // CPU and BINARY are cast directly, so a value that is not a String throws
        // ClassCastException.
        fCPU = (String) options.get("CPU");
        fBinary = (String) options.get("BINARY");

        fAssemblyFactory = Lookup.getDefault().lookup(AssemblyFactory.class);

        if (fCPU != null) {
            fAssembly = fAssemblyFactory.Create(fCPU);
            if (fAssembly == null) {
                return false;
            }
        }
        fMemoryType = (String) options.get("MEMORYTYPE");
        if (fMemoryType != null) {
            if ("physical".equals(fMemoryType)) {
                usePhysicalMemory = true;
            } else if ("virtual".equals(fMemoryType)) {
                usePhysicalMemory = false;
            }
        }

        if (fAssembly != null) {
            fAssembly.SetHeader("");
        }
        fDebugger = fAssembly.getLookup().lookup(Debugger.class);
        ((Subject) fDebugger).Attach(this, null);
        String toolsId = null;
        String toolId = (String) options.get("CHTOOLID");
        // CHTOOLID is either a tool name or "name:=index". The part before ":=" selects the
        // platform tool metadata through getMeta.
        if (toolId != null) { // change from default simulator
            PlatformToolMeta meta = getMeta(toolId.split(":=")[0]);
            if (meta == null) {
                showErrorMsg("No platform tool found for " + toolId);
                return false;
            }

            if (fAssembly == null) {
                return false;
            }
            // Only the exact text "Simulator", in any case, takes this branch; "Simulator:=1" goes
            // through the connected tool list.
            if (toolId.equalsIgnoreCase("Simulator")) {
                fAssemblyFactory.ChangeTool(fAssembly,
                        meta.getConfigurationObjectID(),
                        meta.getClassName(),
                        meta.getFlavor(),
                        toolId);
            } else {
                MPLABCommProviderInterface mpcomm
                        = Lookup.getDefault().lookup(MPLABCommProviderInterface.class);

                // Fails setup when the comm provider reports no connected tools for the given
                // filters.
                Map<Integer, String> tools = mpcomm.GetCurrentToolList(null, "USB", "04D8", null);
                if (tools == null || tools.size() == 0) {
                    showErrorMsg("Current tool list is empty");
                    return false;
                }
                showInfoMsg("Tools:");

                // With ":=", the entry whose key equals the index is used; for example, "name:=2"
                // picks key 2. A non-numeric index throws NumberFormatException.
                if (toolId.contains(":=")) {
                    toolId = toolId.split(":=")[1];
                    for (Map.Entry<Integer, String> entry : tools.entrySet()) {
                        Integer key = entry.getKey();

                        if (key == Integer.parseInt(toolId)) {
                            toolsId = entry.getValue();
                            showInfoMsg(key + " = " + entry.getValue() + " (used)");
                        } else {
                            showInfoMsg(key + " = " + entry.getValue());
                        }
                    }
                } else {

                    for (Map.Entry<Integer, String> entry : tools.entrySet()) {
                        String value = entry.getValue();
                        // Without an index, an entry matches when it contains the name surrounded
                        // by spaces, as given or with its spaces removed; for example, "A B" also
                        // matches " AB ". When several entries match, the last one wins.
                        if (value.contains(" " + toolId + " ") || value.contains(" " + toolId.replaceAll(" ", "") + " ")) {
                            toolsId = entry.getValue();
                            showInfoMsg(entry.getKey() + " = " + entry.getValue() + " (used)");
                        } else {
                            showInfoMsg(entry.getKey() + " = " + entry.getValue());
                        }
                    }
                }
                showInfoMsg("");

                if (toolsId == null) {
                    // After an indexed search, toolId holds only the index part by this point.
                    showErrorMsg("Couldn't find tool Id for " + toolId);
                    return false;
                }

                fAssemblyFactory.ChangeTool(fAssembly,
                        meta.getConfigurationObjectID(),
                        meta.getClassName(),
                        meta.getFlavor(),
                        toolsId);
            }
        }
        try {
            // Order matters: connect, load the image, program the device, and only then look up
            // the memory model and the control point mediator from the assembly.
            fDebugger.Connect(Debugger.CONNECTION_TYPE.DEBUGGER);

            // binary image
            fBinary = fBinary.replace('/', java.io.File.separatorChar);
            Loader loader = fAssembly.getLookup().lookup(Loader.class);
            loader.Load(fBinary);
            // this does actual programming of microcontroller.
            fDebugger.Program(Debugger.PROGRAM_OPERATION.AUTO_SELECT);
            // The memory model is the FileRegisters instance found in the assembly's lookup, cast
            // to MemoryModel.
            fMemoryModel = (MemoryModel) fAssembly.getLookup().lookup(FileRegisters.class);

            if (fMemoryModel == null) {
                return false;
            }

            fCPM = fAssembly.getLookup().lookup(ControlPointMediator.class);

            if (fCPM == null) {
                return false;
            }

            return true;
        } catch (DebugException e) {
            // When the cause is a common tool error, its internal error value is kept in
            // fLastError; in every case the trace is printed and setup returns false.
            Throwable cause = e.getCause();
            if (cause instanceof MDBCommonToolException) {
                MDBCommonToolException ex = (MDBCommonToolException) cause;
                MDBCommonToolException.eCommonToolExceptionErrors errorValue = ex.getInternalErrValue();
                showErrorMsg(errorValue.toString());
            }
            e.printStackTrace();
        } catch (LoadException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void setBreakpoint(long bpAddr) {
        WritableControlPointStore wCPS = fCPM.getWritableControlPointStore();

        // A new program-type control point is enabled at the address and committed; it is added to
        // fControlPointMap only after the commit.
        if (wCPS != null) {
            // Hardware breakpoints are limited. When none is free, or the store is null, nothing
            // is set and addBreakpoint returns false.
            if (wCPS.getNumberAvailableProgramControlPoints() > 0) {
                showInfoMsg("Setting breakpoint for " + bpAddr);
                WritableControlPoint cp = wCPS.getNewControlPoint();
                cp.setBreakType(ControlPoint.BreakType.PROGRAM);
                cp.setBreakAddress(bpAddr);
                cp.setEnabled(true);
                fCPM.commitAndReleaseWritableControlPointStore(wCPS);
                fControlPointMap.put(bpAddr, cp);
            }
        }
    }

    private void deleteBreakpoint(long bpAddr) {
        WritableControlPointStore wCPS = fCPM.getWritableControlPointStore();
        if (wCPS != null) {
            // An address without a control point from setBreakpoint is skipped; the store is
            // still released.
            WritableControlPoint cp = fControlPointMap.remove(bpAddr);
            if (cp != null) {
                showInfoMsg("Clearing breakpoint for file '" + cp.getFileName() + "' at line " + cp.getFileLine() + ".");
                wCPS.deleteControlPoint(cp);
            }
            fCPM.commitAndReleaseWritableControlPointStore(wCPS);
        }
    }

    @Override
    public void waitForHalt() {
        // Polls every 10 ms with no timeout, and swallows interrupts, so it returns only after a
        // HALT event clears the flag. It returns at once if the target is not running.
        while (fIsRunning) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
            }
        }
    }

    private void determineCurrentPosition() {
        ITranslator translator
                = fAssembly.getLookup().lookup(ITranslator.class);
        // The PC is masked to an unsigned 32-bit value; for example, -1 becomes 4294967295, which
        // is then mapped to a source file and line.
        long pc = (fDebugger.GetPC() & 0xFFFFFFFFl);
        showInfoMsg("Trying to determine current position ...");
        try {
            ITranslator.AddrToLn info = translator.addressToSourceLine(pc);
            if (info != null) {
                showInfoMsg("File: " + info.file + ", line: " + info.lLine);
            }
        } catch (TranslatorException e) {
            showErrorMsg(e.getMessage());
        }
    }

    @Override
    public void Update(Object object) {
        // Only ToolEvent objects are handled. RUN and HALT change fIsRunning, and the other events
        // are only logged.
        if (object instanceof ToolEvent) {
            ToolEvent event = (ToolEvent) object;
            ToolEvent.EVENTS events = event.GetEvent();
            switch (events) {
                case RUN:
                    fIsRunning = true;
                    showInfoMsg("Tool Event: debugger is running");
                    break;
                case HALT:
                    showInfoMsg("Tool Event: debugger is halted");
                    // The source position is logged before the flag is cleared, so a caller in
                    // waitForHalt resumes only after the lookup has finished.
                    if (fDoDebug) {
                        determineCurrentPosition();
                    }
                    fIsRunning = false;
                    break;
                case RESET:
                    showInfoMsg("Tool Event: debugger is reset");
                    break;
                case PROGRAM_START:
                    showInfoMsg("Tool Event: debugger is programming");
                    break;
                case PROGRAM_DONE:
                    showInfoMsg("Tool Event: programming completed");
                    break;
                case UPLOAD_START:
                    showInfoMsg("Tool Event: tool is reading the device");
                    break;
                case UPLOAD_DONE:
                    showInfoMsg("Tool Event: tool has finished reading the device");
                    break;
                case DISCONNECTED:
                    showInfoMsg("Tool Event: debugger is disconnected");
                    break;
                default:
                    showInfoMsg("Tool Event: " + events.toString());
                    break;
            }
            // An error carried by any event replaces fLastError.
            DebugException lastError = event.GetLastError();
            if (lastError != null) {
                showErrorMsg("Tool Event: Last Error: " + lastError);
            }
        }
    }

    private long getSymbolAddress(String symbol) {
        SymbolViewProvider symbolViewProvider = fAssembly
                .getLookup().lookup(SymbolViewProvider.class);
        Symbol sInfo = symbolViewProvider.getRawSymbol(symbol);
        if (sInfo != null) {
            // Masked to an unsigned 32-bit address. An unknown symbol gives 0, which addBreakpoint
            // treats as not found.
            long address = sInfo.Address() & 0xFFFFFFFFl;
            showInfoMsg("Address of " + symbol + " is " + address);
            return address;
        }
        return 0;
    }

    private PlatformToolMeta getMeta(String name) {
        PlatformToolMeta metaToReturn = null;
        List<PlatformToolMeta> metas = PlatformToolMetaManager.getAllTools();

        showInfoMsg("");
        showInfoMsg("Tool Metas:");
        for (PlatformToolMeta meta : metas) {
            // Matching is case-insensitive and accepts a prefix; when several tools match, the
            // last one in the list wins. Every tool name is logged.
            if (meta.getName().toLowerCase().equals(name.toLowerCase())
                    || meta.getName().toLowerCase().startsWith(name.toLowerCase())) {
                metaToReturn = meta;
            }
            showInfoMsg("Name = " + meta.getName());
        }
        showInfoMsg("");
        return metaToReturn;
    }

    @Override
    public String getLastError() {
        return fLastError;
    }

    /**
     * Synchronized so that setting fLastError and printing it happen together even when called
     * from different threads. Errors print whatever fDoDebug is set to.
     */
    private synchronized void showErrorMsg(String msg) {
        fLastError = "\nERROR: " + msg;
        System.err.println(fLastError);
        System.err.flush();
    }

    private void showInfoMsg(String msg) {
        if (fDoDebug) {
            System.out.println(msg);
            System.out.flush();
        }
    }
}
