/*
 * Shared base for importing and exporting test object data; it keeps the interface and test
 * database state that the format handlers read through `ImpExProvider`. `init(TestObject)`
 * connects to the module's database and loads the interface function, the TDB test object and the
 * called-function map. It then collects interface variables into input and output lists and
 * disconnects again. Passing directions are widened while loading and narrowed afterwards, but
 * only when `fUpdatePassing` is set. Progress and errors go through `sendMessage`: lines prefixed
 * with #, $, ! or @ are control messages kept off the console. Every message can also be sent as a
 * UDP datagram to a local port opened by `connect(int)`.
 */
package com.obbebex.tessy.impex;

import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBDatabaseFactory;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFStubUsage;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointerBase;
import com.obbebex.tessy.idb.api.types.IFVoid;
import com.obbebex.tessy.impex.api.ImpExProvider;
import com.obbebex.tessy.impex.api.ImportTestCase;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;
import com.obbebex.tessy.model.persistence.api.ITestDatabase;
import com.obbebex.tessy.model.persistence.api.ITestDatabaseAccessor;
import com.obbebex.tessy.tdb.api.TDBConverter;
import com.obbebex.tessy.tdb.api.TDBDatabaseAccessor;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBInterfaceObjectFactory;
import com.obbebex.tessy.tdb.api.TDBNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.database.DataType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class ImpExBase implements ImpExProvider, ITestDatabaseAccessor
{
    /**
     * Printed by `showVersion` together with the tool kind.
     */
    static protected final String VERSION = "1.0.22";
    protected enum Format {CSV, TXT, XML, XLS, YAML, BMW_XML};

    protected Module             fModule;
    protected TestObject         fTestObject;
    protected IDBDatabase        fIDBDatabase;
    protected IDBFunction        fIDBFunction;
    protected TDBTestobject      fTDBTestObject;
    /**
     * Holds, for every object passed to `addVariable`, the interface object of that object's
     * variable; it is created lazily together with `fInterfaceObjects`.
     */
    protected Set<TDBInterfaceObject> fVariables;
    protected Set<IFObject>      fExternVariables;
    /**
     * Stays null until `initTestItemIds` reads a test case file with at least one line; handlers
     * reading `getTestItemIds` must handle null.
     */
    protected Set<Long>          fTestItemIds;
    /**
     * Name-to-function map of every function called by the test object, filled in `init`;
     * `createStubfunction` looks stubs up here.
     */
    private   Map<String, IDBFunction> fCalledFunctions;
    /**
     * Merged passing direction per interface object, built by `addVariable`.
     */
    protected Map<IFObject, IFPass> fInterfaceObjects;
    protected List<TDBInterfaceObject> fInterfaceVariables;
    protected List<TDBInterfaceObject> fInputInterfaceVariables;
    protected List<TDBInterfaceObject> fOutputInterfaceVariables;
    TDBDatabaseAccessor          fDatabaseAccessor;
    protected Conversion         fConversion;
    protected TDBConverter       fTDBConverter;

    // options
    protected ExportMode         fExportMode;
    protected boolean            fASAP                = false;
    protected boolean            fComponentTest       = false;
    protected boolean            fDefineObjects       = false;
    protected boolean            fAppendTestCases     = false;
    protected boolean            fUpdatePassing       = false;

    /**
     * Both stay null unless `connect(int)` succeeds with a non-zero port; `sendMessage` checks
     * both before sending.
     */
    private DatagramSocket       fSocket;
    private DatagramPacket       fPacket;

    protected Map<ImpExInfo, String> fInfoMap;

    ImpExBase()
    {
        fDefineObjects          = false;
        fExportMode             = ExportMode.Expected;
        fConversion             = Conversion.None;
        fTDBConverter           = TDBInterfaceObjectFactory.getConverter();
    }

    /**
     * Prints the banner and terminates the JVM, so nothing after a call to it runs.
     */
    protected static void showVersion(String impex)
    {
        System.out.printf("Copyright (C) 2010, 2011 Northwind Labs\n\nTessy XML-%s version %s\n", impex, VERSION);
        System.exit(0);
    }

    /**
     * Failures in the steps below are reported through `abort` and not rethrown, so on error the
     * fields after the failing step stay unset.
     */
    protected void init(TestObject testobject)
    {
        fTestObject = testobject;
        fModule     = testobject.getModule();
        // Every later `connect` and `disconnect` call goes through this accessor, so it must exist
        // before the connect below.
        fDatabaseAccessor = new TDBDatabaseAccessor(fModule, this);
        try
        {
            connect();
            fIDBDatabase  = IDBDatabaseFactory.getInstance().openDatabase(fModule);
            if(null == fIDBDatabase )
                throw new RuntimeException("error opening interface for `" + fModule.getName() + "`");
            // Also widens passing directions through `expandInterface` when `fUpdatePassing` is
            // set; `shrinkInterface` below relies on the extern set recorded there.
            fIDBFunction  = loadInterfaceFunction(fTestObject.getName());
            fTDBTestObject= TDBFactory.createTestObject(fTestObject);
            fTDBTestObject.getConverter().setCloseLogfile(false);
            fCalledFunctions = fIDBFunction.getAllCalledFunctions().getNameMap();
            // Built only for its side effect: its constructor fills the three interface variable
            // lists.
            new InterfaceVariableCollector(fTDBTestObject);
            // Runs after the collector, so the lists above are built while passings are still
            // widened.
            shrinkInterface(fIDBFunction);
        }
        catch(Throwable t)
        {
            abort(t, "Error during initialization; " + t.getMessage() );
        }
        finally
        {
            // Connection is held only during initialisation; later phases such as `exportFile`
            // reconnect for themselves.
            disconnect();
        }
    }

    public ITestDatabase connect()
    {
        return fDatabaseAccessor.connect();
    }

    public void disconnect()
    {
        fDatabaseAccessor.disconnect();
    }

    public void shutdown()
    {
        fDatabaseAccessor.shutdown();
    }

    public boolean getUpdatePassing()
    {
        return fUpdatePassing;
    }

    /**
     * A port of 0 leaves messaging console-only. On failure both fields are reset to null, so
     * later `sendMessage` calls simply skip the network send.
     */
    protected void connect(int port)
    {
        if(port != 0 )
        {
            try
            {
                // Empty payload; `sendMessage` replaces the data for each message, always to the
                // loopback address.
                fPacket = new DatagramPacket(new byte[0], 0, InetAddress.getByName("127.0.0.1"), port);
                 fSocket = new DatagramSocket();
            }
            catch(Throwable t)
            {
                fPacket = null;
                fSocket = null;
                abort(t, "Error during initialization; " + t.getMessage() );
            }
        }
    }

    /**
     * Writes `<name>.info` next to the module's database folder, joined with a backslash. An
     * existing file is deleted first, so with no recorded info the call only removes it. Otherwise
     * there is one line per key in the fixed key list (only XMLTemplate), and an empty line stands
     * for a missing value.
     */
    protected void writeInfo(String name)
    {
        FileWriter writer = null;
        String info_file = fModule.getDatabaseFolder().getParentFile().getAbsoluteFile() + "\\" + name + ".info";
        try
        {
            new File(info_file).delete();
            if(fInfoMap != null && !fInfoMap.isEmpty() )
            {
                writer = new FileWriter(info_file);
                for( ImpExInfo info : new ImpExInfo[] {ImpExInfo.XMLTemplate} )
                {
                    String value = fInfoMap.get(info);
                    writer.write(value == null ? "\n" : value + "\n");
                }
            }
        }
        catch(Throwable t)
        {
            abort(t, "Error writing import informatation file `" + info_file + "`; " + t.getMessage() );
        }
        finally
        {
            if( writer != null )
            {
                try
                {
                    writer.close();
                }
                catch(Throwable t)
                {
                    abort(t, "Error writing import informatation file `" + info_file + "`; " + t.getMessage() );
                }
            }
        }
    }

    /**
     * Only the first line of ts_testcases.dat is read, split on single spaces. Tokens that are not
     * numbers are skipped: "12 34 x 56" gives {12, 34, 56}, and double spaces yield empty tokens
     * that are skipped too. An empty first line gives an empty set, while a missing or empty file
     * leaves the field null.
     */
    protected void initTestItemIds(String module_path)
    {
        BufferedReader br = null;
        File file = new File(module_path + "\\ts_testcases.dat");
        if(file.exists() )
        {
            try
            {
                br = new BufferedReader(new FileReader(file));
                String line   = br.readLine();
                if(line!=null)
                {
                    line = line.trim();
                    final String[] ids = line.split(" ");
                    if(ids != null && ids.length > 0 )
                    {
                        fTestItemIds = new HashSet<Long>();
                        for(String id : ids )
                        {
                            try
                            {
                                fTestItemIds.add(Long.parseLong(id));
                            }
                            catch(NumberFormatException nfe )
                            {
                            }
                        }
                    }
                }
            }
            catch(Throwable t )
            {
                // Read errors are reported as an abort message, not thrown; the set may then hold
                // the ids parsed so far.
                abort(t, "Error reading testcase file `" + file.getAbsolutePath() + "`; " + t.getMessage() );
            }
            finally
            {
                try
                {
                    if( br != null )
                        br.close();
                }
                catch(IOException ioe)
                {
                }
            }
        }
    }

    /**
     * Creates the map on first use; a second value for the same key replaces the first.
     */
    public void addInfo(ImpExInfo info, String value)
    {
        if(fInfoMap == null )
            fInfoMap = new HashMap<ImpExInfo, String>();
        fInfoMap.put(info, value);
    }

    /**
     * Control prefixes: $ for abort messages, @ for stack trace lines, and ! and # as used by
     * callers. Messages with these prefixes are sent only as datagrams; every other message is
     * also printed.
     */
    public void sendMessage(String message)
    {
        if( !message.startsWith("#") &&
            !message.startsWith("$") &&
            !message.startsWith("!") &&
            !message.startsWith("@")
          )
        {
            System.out.println(message);
        }
        if(fPacket != null && fSocket != null )
        {
            try
            {
                // Encoded with the platform default charset; send errors are printed and never
                // interrupt the caller.
                fPacket.setData(message.getBytes());
                fSocket.send(fPacket);
            }
            catch(Throwable t)
            {
                System.out.println(t.getMessage());
            }
        }
    }

    public void abort(String message)
    {
        sendMessage("$"+message);
    }

    public void stackTrace(Throwable throwable)
    {
        sendMessage("@"+throwable.getMessage());
        final StackTraceElement[] stack_trace = throwable.getStackTrace();
        for( StackTraceElement element : stack_trace )
            sendMessage("@"+element.toString() );
    }

    /**
     * Stack trace lines go out before the "$" message, so a receiver sees the details before the
     * abort itself.
     */
    public void abort(Throwable throwable, String message)
    {
        if( throwable != null )
            stackTrace(throwable);
        abort(message);
    }

    public void addVariable(TDBInterfaceObject tdb_object, IFPass passing)
    {
        if(fVariables == null)
        {
            fVariables        = new HashSet<TDBInterfaceObject>();
            fInterfaceObjects = new HashMap<IFObject, IFPass>();
        }
        // Stores the interface object of the object's variable, while the direction merge below is
        // keyed by the object's own interface object.
        fVariables.add(tdb_object.getVariable().getInterfaceObject());
        // Merge passing directions per interface object:
        // differing directions become INOUT
        final IFObject if_object = tdb_object.getInterfaceObject();
        IFPass if_passing = fInterfaceObjects.get(if_object);
        // For example, IN then OUT for the same object gives INOUT, while IN followed by IN keeps
        // IN.
        if(if_passing == null)
            fInterfaceObjects.put(if_object, passing);
        else if(if_passing != passing )
            fInterfaceObjects.put(if_object, IFPass.INOUT);
    }

    public TDBTestobject getTestObject()
    {
        return fTDBTestObject;
    }

    public IDBFunction getInterfaceFunction()
    {
        return fIDBFunction;
    }

    /**
     * Creates an unnamed test case of type USER on the test object; saving it is left to
     * `saveTestCase`.
     */
    public TestCase addTestCase()
    {
        return fTestObject.createTestCase("", EnumSet.of(TestItemType.USER));
    }

    public abstract void saveTestCase(ImportTestCase testcase);

    /**
     * Sorts the test object's interface objects into input and output lists. It writes to the
     * outer fields, which it resets in its constructor.
     */
    protected class InterfaceVariableCollector implements TDBNodeVisitor
    {
        private List<TDBInterfaceObject> fActiveList;

        InterfaceVariableCollector(TDBTestobject tdb_testobject)
        {
            fInterfaceVariables       = new ArrayList<TDBInterfaceObject>();
            fInputInterfaceVariables  = new ArrayList<TDBInterfaceObject>();
            fOutputInterfaceVariables = new ArrayList<TDBInterfaceObject>();
            // Inputs are visited with the input list active, then outputs with the output list.
            fActiveList               = fInputInterfaceVariables;
            for(TDBObject child : tdb_testobject.getInputs())
                child.accept(this);
            fActiveList               = fOutputInterfaceVariables;
            for(TDBObject child : tdb_testobject.getOutputs())
                child.accept(this);
            // Remaining children are sorted by data type: Input goes to the input list and
            // Expected to the output list, and any other type is not visited.
            for(TDBObject child : tdb_testobject.getOther())
            {
                final DataType data_type = child.getDataType();
                if(DataType.Input == data_type )
                {
                    fActiveList = fInputInterfaceVariables;
                    child.accept(this);
                }
                else if(DataType.Expected ==data_type )
                {
                    fActiveList = fOutputInterfaceVariables;
                    child.accept(this);
                }
            }
        }

        /**
         * Returning false stops descent at an interface object, so its nested members are not
         * collected separately. Other nodes return true so traversal continues into their
         * children. Each collected object goes into the combined list and into the list active at
         * that moment.
         */
        public boolean visit(TDBObject object)
        {
            if( object instanceof TDBInterfaceObject )
            {
                fInterfaceVariables.add((TDBInterfaceObject)object);
                fActiveList.add((TDBInterfaceObject)object);
                return false;
            }
            return true;
        }
    }

    @Override
    public Conversion getConversion()
    {
        return fConversion;
    }

    @Override
    public TDBConverter getConverter()
    {
        return fTDBConverter;
    }

    @Override
    public ExportMode getExportMode()
    {
        return fExportMode;
    }

    @Override
    public boolean isASAP()
    {
        return fASAP;
    }

    @Override
    public Set<Long> getTestItemIds()
    {
        return fTestItemIds;
    }

    public boolean isComponentTest()
    {
        return fComponentTest;
    }

    @Override
    public boolean appendTestCases()
    {
        return fAppendTestCases;
    }

    /**
     * Returns null and changes nothing when the name is not a called function. Otherwise it sets
     * the stub usage. An advanced stub function is created only when the usage changes from
     * non-advanced to advanced, so one that was already advanced is not created again.
     */
    public IDBFunction createStubfunction(String function, IFStubUsage usage)
    {
        IDBFunction idb_function = fCalledFunctions.get(function);
        if(idb_function != null )
        {
            final boolean have_variables = fIDBFunction.getStubUsage(idb_function).isAdvancedStub();
            fIDBFunction.setStubUsage(idb_function, usage);
            if(!have_variables && usage.isAdvancedStub() )
                fTDBTestObject.createAdvancedStubfunction(idb_function);
        }
        return idb_function;
    }

    /**
     * Any failure becomes a RuntimeException that keeps only the message, not the cause; when no
     * function is loaded, null is passed as the function name.
     */
    public void commitInterfaceDatabase()
    {
        try
        {
            IDBDatabaseFactory.getInstance().commitDatabase(fModule, fIDBFunction == null ? null : fIDBFunction.getName());
        }
        catch(Throwable t)
        {
            throw new RuntimeException("failed to save interface database; " + t.getMessage());
        }
    }

    private IDBFunction loadInterfaceFunction(String name) throws Exception
    {
        final IDBFunction result = fIDBDatabase.loadTestobject(name, true);

        expandInterface(result);
        return result;
    }

    /**
     * Picks the broadest allowed direction in the order INOUT, IN, OUT, and falls back to
     * IRRELEVANT when none of these is allowed.
     */
    private IFPass getAllowedPassing(IFObject ifobject)
    {
        EnumSet<IFPass> allowedPassing = ifobject.getAllowedPassing();
        if(allowedPassing.contains(IFPass.INOUT))
            return IFPass.INOUT;
        else if(allowedPassing.contains(IFPass.IN))
            return IFPass.IN;
        else if(allowedPassing.contains(IFPass.OUT))
            return IFPass.OUT;
        return IFPass.IRRELEVANT;
    }

    /**
     * Only when `fUpdatePassing` is set: it records the objects currently marked EXTERN, then
     * opens every global object, parameter and the return value to its broadest allowed passing.
     */
    void expandInterface(IDBFunction idb_function)
    {
        if( fUpdatePassing )
        {
            // remember extern variables
            fExternVariables = new HashSet<IFObject>();
            // update passing
            for(IFObject object : idb_function.getAllObjects( 12 ))
            {
                if( object.getPassing() == IFPass.EXTERN )
                    fExternVariables.add(object);
                setPassing(object, getAllowedPassing(object));
            }
            for(IFObject object : idb_function.getParameter())
            {
                if( object.getPassing() == IFPass.EXTERN )
                    fExternVariables.add(object);
                setPassing(object, getAllowedPassing(object));
            }
            setPassing(idb_function.getReturn(), getAllowedPassing(idb_function.getReturn()));

            idb_function.getNameMap();
        }
    }

    /**
     * Counterpart of `expandInterface`, gated by the same flag. Objects recorded as EXTERN get
     * EXTERN back and all others become IRRELEVANT, and the test object state is set to INTERFACE.
     */
    void shrinkInterface(IDBFunction idb_function)
    {
        if( fUpdatePassing == false )
            return;
        for(IFObject object : idb_function.getAllObjects( 12 ))
        {
            if(fExternVariables.contains(object) )
                object.updatePassing(IFPass.EXTERN );
            else
                setPassing(object, IFPass.IRRELEVANT);
        }
        for(IFObject object : idb_function.getParameter())
        {
            if(fExternVariables.contains(object) )
                object.updatePassing(IFPass.EXTERN );
            else
                setPassing(object, IFPass.IRRELEVANT);
        }
        setPassing(idb_function.getReturn(), IFPass.IRRELEVANT);

        fTestObject.setTestObjectState(TestObjectState.INTERFACE);

    }

    /**
     * Void objects are left untouched. For pointers, the final target becomes IRRELEVANT with the
     * pointer and IN in every other case, so an OUT pointer still gets an IN target.
     */
    void setPassing(IFObject object, IFPass passing)
    {
        if( object instanceof IFVoid )
            return;
        object.updatePassing(passing);
        if( object instanceof IFPointerBase )
        {
            if( IFPass.IRRELEVANT == passing )
                ((IFPointerBase) object).getFinalTarget().updatePassing(IFPass.IRRELEVANT);
            else
                ((IFPointerBase) object).getFinalTarget().updatePassing(IFPass.IN);
        }
    }
}
