/*
 * Builds and caches the in-memory scenario model for one test object. It loads the test object's
 * scalar globals and interface functions from the interface database, then parses the project XML
 * held in the test object's custom data and each scenario test case's XML into timesteps and their
 * children. Every loaded scenario is linked to a test-data object. One instance exists per test
 * object, created on demand by getInstance and cleared by a shared event listener when the owning
 * module is deleted or its interface changes. A reuse mode, active only inside
 * reuseScenarioProject, translates stored function, parameter, define and enum ids onto a new
 * interface.
 */
package com.obbebex.tessy.sce.controller;

import com.obbebex.event.api.Event;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventListener;
import com.obbebex.event.api.EventService;
import com.obbebex.event.api.EventType;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.ite.common.server.util.xml.XmlOutputStreamWriterFactory;
import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBDatabaseFactory;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IDBFunctionList;
import com.obbebex.tessy.idb.api.IFObjectList;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.compare.IDBCmpFunction;
import com.obbebex.tessy.idb.api.compare.IFCmpDefine;
import com.obbebex.tessy.idb.api.compare.IFCmpObject;
import com.obbebex.tessy.idb.api.defines.IFDefine;
import com.obbebex.tessy.idb.api.plots.Plot;
import com.obbebex.tessy.idb.api.plots.PlotParameter;
import com.obbebex.tessy.idb.api.types.IFEnum;
import com.obbebex.tessy.idb.api.types.IFEnumValue;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.attributes.AttributeFactory;
import com.obbebex.tessy.model.common.ScenarioIdGenerator;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemContainer;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.persistence.api.ITestDatabase;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.sce.api.CheckVariable;
import com.obbebex.tessy.sce.api.ComponentFunction;
import com.obbebex.tessy.sce.api.EvalMacro;
import com.obbebex.tessy.sce.api.Evaluable;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.FunctionCall;
import com.obbebex.tessy.sce.api.HexCheck;
import com.obbebex.tessy.sce.api.HexSet;
import com.obbebex.tessy.sce.api.Parameter;
import com.obbebex.tessy.sce.api.ReturnValue;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.ScenarioElement;
import com.obbebex.tessy.sce.api.ScenarioProject;
import com.obbebex.tessy.sce.api.ScenarioTestObject;
import com.obbebex.tessy.sce.api.SegmentBasedWorkTask;
import com.obbebex.tessy.sce.api.SetVariable;
import com.obbebex.tessy.sce.api.TimeBasedWorkTask;
import com.obbebex.tessy.sce.api.TimeStep;
import com.obbebex.tessy.sce.api.TimeStepChildElement;
import com.obbebex.tessy.sce.api.UserCode;
import com.obbebex.tessy.sce.api.Variable;
import com.obbebex.tessy.sce.api.WorkTask;
import com.obbebex.tessy.sce.impl.CheckVariableImpl;
import com.obbebex.tessy.sce.impl.ComponentFunctionImpl;
import com.obbebex.tessy.sce.impl.EvalMacroImpl;
import com.obbebex.tessy.sce.impl.FunctionCallImpl;
import com.obbebex.tessy.sce.impl.FunctionImpl;
import com.obbebex.tessy.sce.impl.HexCheckImpl;
import com.obbebex.tessy.sce.impl.HexSetImpl;
import com.obbebex.tessy.sce.impl.ParameterImpl;
import com.obbebex.tessy.sce.impl.ReturnValueImpl;
import com.obbebex.tessy.sce.impl.ScenarioCalltraceFunctionImpl;
import com.obbebex.tessy.sce.impl.ScenarioElementImpl;
import com.obbebex.tessy.sce.impl.ScenarioImpl;
import com.obbebex.tessy.sce.impl.ScenarioProjectImpl;
import com.obbebex.tessy.sce.impl.ScenarioTestObjectImpl;
import com.obbebex.tessy.sce.impl.SegmentBasedWorkTaskImpl;
import com.obbebex.tessy.sce.impl.SetVariableImpl;
import com.obbebex.tessy.sce.impl.TimeBasedWorkTaskImpl;
import com.obbebex.tessy.sce.impl.TimeStepChildElementImpl;
import com.obbebex.tessy.sce.impl.TimeStepImpl;
import com.obbebex.tessy.sce.impl.UserCodeImpl;
import com.obbebex.tessy.sce.impl.VariableImpl;
import com.obbebex.tessy.sce.impl.XMLNames;
import com.obbebex.tessy.tdb.api.TDBConverter;
import com.obbebex.tessy.tdb.api.TDBDynamic;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ScenarioFactory {

    /**
     * Single listener shared by all instances. It is created by the first getInstance call that
     * creates a factory and is only assigned while still null, so it is registered with the event
     * service once.
     */
    private static EventListener fEventListener;
    /**
     * When true the listener returns at once for every event, so cached factories keep their
     * state. The flag is static and applies to every factory.
     */
    private static boolean ignoreTessyEvents = false;
    /**
     * One factory per test object. Entries are added by getInstance, removed by the listener on a
     * delete event, and dropped all at once by reset.
     */
    private static final HashMap<TestObject, ScenarioFactory> instances = new HashMap<TestObject, ScenarioFactory>();
    /**
     * Known functions usable as component functions that are not static, in interface order.
     * componentFunctionIdMapping holds the same objects keyed by id.
     */
    private List<Function> componentFunctions = new ArrayList<Function>();
    HashMap<Long, Function> componentFunctionIdMapping = new HashMap<Long, Function>();
    /**
     * Stubbed external functions in interface order, mirrored by id in functionCallIdMapping. Only
     * these can be read back as called functions of a scenario.
     */
    private List<Function> functionCalls = new ArrayList<Function>();
    HashMap<Long, Function> functionCallIdMapping = new HashMap<Long, Function>();
    /**
     * Known functions not used as component functions, keyed by id. Readers use this map to skip
     * elements that refer to such functions instead of failing.
     */
    HashMap<Long, Function> unusedFunctions = new HashMap<Long, Function>();
    /**
     * Scalar global variables of the interface. Set and check elements in scenario XML are
     * resolved against this list by id.
     */
    private List<Variable> globalVariables = new ArrayList<Variable>();
    private ScenarioProject scenarioProject;
    private final ScenarioIdGenerator scenarioIdGenerator;
    /**
     * Old interface function id mapped to the new id. It is non-null only while
     * reuseScenarioProject runs, and every reader checks for null to decide whether to translate
     * ids.
     */
    private HashMap<Long, Long> reuseFunctionIdMap;
    /**
     * Old define id mapped to the new define assigned to it. It is filled and read only in reuse
     * mode, by readValue.
     */
    private HashMap<Long, IFDefine> reuseDefineIdMap;
    /**
     * Cached call-trace filter ids parsed from the module attribute. Null means not read yet or
     * unreadable, so the next getter call parses again.
     */
    private long[] filterIDs;
    private final TestObject testObject;
    /**
     * Test-data object created once per factory in mapScenarioTestCase. All scenarios share it
     * through per-scenario wrappers, and saveTdbTestData saves it.
     */
    private TDBTestobject fTDBTestobjectDelegate;
    /**
     * Each mapped scenario to its wrapper test-data object. Scenarios built with forceNew never
     * get an entry.
     */
    private HashMap<Scenario, TDBTestobject> scenarioTestObjectMapping = new HashMap<Scenario, TDBTestobject>();
    /**
     * Loaded scenarios cached per test case. getScenario returns the cached instance unless it is
     * forced to rebuild.
     */
    private HashMap<ScenarioTestCase, Scenario> scenarios = new HashMap<ScenarioTestCase, Scenario>();
    /**
     * Lives as long as this factory and is emptied together with the other caches in clear.
     */
    private final CallTraceFactory fCallTraceFactory = new CallTraceFactory();
    /**
     * Module attribute that stores the filter ids as comma-separated decimal text.
     */
    private static final String ATTRIBUTE_FILTER_NAME = "SCE_CALLTRACE_FILTER";

    /**
     * Private, so instances only come from getInstance. The id generator is obtained per test
     * object as well.
     */
    private ScenarioFactory(TestObject to) {
        testObject = to;
        scenarioIdGenerator = ScenarioIdGenerator.getInstance(to);
    }

    /**
     * For a Module source, clears the factory of each of the module's test objects, so the next
     * getScenario rebuilds everything from the interface database and XML. On a delete event the
     * factory is also removed from the map, and a later getInstance creates a new one.
     */
    private static void createTessyEventListener() {
        fEventListener = new EventListener() {

            @Override
            public void handleEvent(Event event) {
                if (ignoreTessyEvents) {
                    return;
                }
                Object source = event.getSource();
                if (source instanceof Module) {
                    List<TestObject> testObjects = ((Module) source).getTestObjects();
                    if (testObjects != null) {
                        for (TestObject testObject : testObjects) {
                            // Test objects that never got a factory have no entry and are passed
                            // over.
                            ScenarioFactory scenarioFactory = instances.get(testObject);
                            if (scenarioFactory != null) {
                                scenarioFactory.clear();
                                // remove instance if delete event
                                if (event.getType() == CommonEvent.DELETED) {
                                    instances.remove(testObject);
                                }
                            }
                        }
                    }
                }
            }
        };

        // Only delete and interface events whose source is a Module reach the listener.
        EventFilter filter = new EventFilterBuilder().types(CommonEvent.DELETED, TessyEvent.INTERFACE).classes(Module.class).build();
        Services.require(EventService.class).addListener(fEventListener, filter);
    }

    /**
     * Suspends or resumes cache invalidation for all factories at once.
     */
    public static void setIgnoreTessyEvents(boolean ignore) {
        ScenarioFactory.ignoreTessyEvents = ignore;
    }

    /**
     * Returns null for a null test object. Otherwise returns the cached factory, or creates and
     * caches a new one, registering the listener on the first creation.
     */
    public static ScenarioFactory getInstance(TestObject to) {
        if (to == null) {
            return null;
        }
        ScenarioFactory scenarioFactory = instances.get(to);
        if (scenarioFactory == null) {
            scenarioFactory = new ScenarioFactory(to);
            instances.put(to, scenarioFactory);
            if (fEventListener == null) {
                createTessyEventListener();
            }
        }
        return scenarioFactory;
    }

    /**
     * Drops everything derived from the interface and the XML, so the next getScenario initializes
     * again. reuseScenarioProject sets reuseDefineIdMap to null itself after calling this.
     */
    public void clear() {
        componentFunctions.clear();
        componentFunctionIdMapping.clear();
        functionCalls.clear();
        functionCallIdMapping.clear();
        unusedFunctions.clear();
        globalVariables.clear();
        fCallTraceFactory.clear();
        scenarioTestObjectMapping.clear();
        scenarios.clear();
        scenarioProject = null;
        filterIDs = null;
        reuseFunctionIdMap = null;
        fTDBTestobjectDelegate = null;
    }

    /**
     * Saves the shared test-data object once a scenario has been mapped. Before that, and after
     * clear, it does nothing.
     */
    public void saveTdbTestData() {
        if (fTDBTestobjectDelegate != null) {
            fTDBTestobjectDelegate.save(null);
        }
    }

    /**
     * Parses the module attribute on the first call. Example: "12,40," splits into ["12","40"]
     * because Java's split drops trailing empty strings, giving {12, 40}. An empty attribute
     * yields an empty array. A missing attribute, or any non-numeric entry, leaves the cache null,
     * so null is returned and the next call parses again.
     */
    public long[] getCallTraceFilterFunctions() {
        if (testObject == null) {
            return null;
        }
        if (filterIDs == null) {
            String preferences = testObject.getModule().getString(ATTRIBUTE_FILTER_NAME, null);
            if (preferences != null) {
                if (!preferences.isEmpty()) {
                    String[] split = preferences.split(",");
                    filterIDs = new long[split.length];
                    int count = 0;
                    for (String s : split) {
                        try {
                            filterIDs[count] = Long.parseLong(s);
                            count++;
                        } catch (NumberFormatException e) {
                            filterIDs = null;
                            break;
                        }
                    }
                } else {
                    filterIDs = new long[0];
                }
            }
        }
        // A copy is returned so callers cannot alter the cached array.
        return filterIDs == null ? null : filterIDs.clone();
    }

    /**
     * Stores the given functions' ids as text with a comma after each id. Example: ids 12 and 40
     * give "12,40,". Null or empty input stores an empty string, which is read back as an empty
     * array.
     */
    public void setCallTraceFilterFunctions(Function[] filters) {
        // Resets the cache so the next getCallTraceFilterFunctions parses the newly stored text.
        filterIDs = null;
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (Function f : filters) {
                sb.append(f.getId());
                sb.append(",");
            }
        }
        // The attribute is created first when the module lacks it, because setString needs it to
        // exist.
        if (testObject.getModule().getAttribute(ATTRIBUTE_FILTER_NAME) == null) {
            testObject.getModule().addAttribute(AttributeFactory.createAttribute(ATTRIBUTE_FILTER_NAME));
        }
        testObject.getModule().setString(ATTRIBUTE_FILTER_NAME, sb.toString());
    }

    public long getNextTimestepID() {
        return scenarioIdGenerator.getNextTimestepID();
    }

    /**
     * A missing attribute defaults to 3. readValue treats versions below 3 as storing symbolic
     * names that still need resolving. A non-numeric value aborts loading with an exception.
     */
    private int readFileVersion(Element element) {
        int fileVersion = 3;

        @SuppressWarnings("hiding") String attrValue = element.getAttribute(
                XMLNames.ATTR_FILEVERSION);
        if (!attrValue.isEmpty()) {
            try {
                fileVersion = Integer.parseInt(attrValue);
            } catch (@SuppressWarnings("unused") Exception e) {
                throw new IllegalArgumentException("Invalid data (invalid file version");
            }
        }

        return fileVersion;
    }

    /**
     * A missing attribute gives the default step width, and a non-numeric one throws.
     */
    private int readTimeStep(Element element) {
        int timeStep = XMLNames.DEFAULT_TIMESTEP;

        @SuppressWarnings("hiding") String attrValue = element
                .getAttribute(XMLNames.ATTR_TIMESTEP);
        if (!attrValue.isEmpty()) {
            try {
                timeStep = Integer.parseInt(attrValue);
            } catch (@SuppressWarnings("unused") Exception e) {
                throw new IllegalArgumentException("Invalid data (invalid time step");
            }
        }

        return timeStep;
    }

    /**
     * Returns the stored unit, or the default unit when the attribute is missing.
     */
    private String readTimeUnit(Element element) {
        String timeUnit = XMLNames.DEFAULT_TIMEUNIT;

        @SuppressWarnings("hiding") String attrValue = element
                .getAttribute(XMLNames.ATTR_TIMEUNIT);
        if (!attrValue.isEmpty()) {
            char[] charArray = attrValue.toCharArray();
            for (int x = 0; x < charArray.length; ++x) {
                // If any character lies above 0xFF, the stored text is discarded and the
                // micro-seconds unit is returned instead.
                if (charArray[x] > 0xff) {
                    // set to µs
                    return "\u00b5s";
                }
            }
            timeUnit = attrValue;
        }

        return timeUnit;
    }

    /**
     * Id of the global variable that selects the work-task mode. It is 0 when the attribute is
     * absent or not a number, and callers treat 0 as no mode variable.
     */
    private long readModeVariableId(Element element) {
        @SuppressWarnings("hiding") String attrValue = element
                .getAttribute("mode_var_id");

        long mvid = 0;
        if (!attrValue.isEmpty()) {
            try {
                mvid = Long.parseLong(attrValue);
            } catch (@SuppressWarnings("unused") NumberFormatException e) {
            }
        }
        return mvid;
    }

    /**
     * Only the first worktasks element is read. Its worktask descendants are handed to the
     * NodeList overload.
     */
    private void readWorkTasks(Element element) {
        NodeList wtList = element.getElementsByTagName("worktasks");
        if (wtList.getLength() > 0) {
            Node item = wtList.item(0);
            if (item instanceof Element) {
                NodeList worktasks = ((Element) item).getElementsByTagName("worktask");
                readWorkTasks(worktasks);
            }
        }
    }

    /**
     * Globals and functions are loaded before the project XML because the mode variable is looked
     * up among the globals and work tasks among the functions. If the interface database cannot be
     * read, the factory is cleared and scenarioProject stays null, which makes getScenario return
     * null. Without custom data a project with the default step and unit is created.
     */
    public void initScenarioProject(TestObject testObject) {
        if (!initIDBFunctions(testObject)) {
            clear();
            return;
        }
        Element projectElement = getDocumentRoot(testObject.getCustomData());

        if (projectElement != null) {
            int iTimeStep = readTimeStep(projectElement);
            String timeUnit = readTimeUnit(projectElement);
            Variable modeVar = null;
            long id = readModeVariableId(projectElement);

            // The loop does not stop at a match, so if several globals share the id the last one
            // wins.
            if (id != 0) {
                for (Variable var : globalVariables) {
                    if (var.getId() == id) {
                        modeVar = var;
                    }
                }
            }
            scenarioProject = new ScenarioProjectImpl(testObject, iTimeStep, timeUnit);
            scenarioProject.setModeVariable(modeVar);
            readWorkTasks(projectElement);
            // A missing file version attribute yields 3, so readValue takes the current-format
            // branch for such projects.
            scenarioProject.setFileversion(readFileVersion(projectElement));

        } else {
            scenarioProject = new ScenarioProjectImpl(testObject, XMLNames.DEFAULT_TIMESTEP,
                    XMLNames.DEFAULT_TIMEUNIT);
        }

    }

    /**
     * Converts stored scenarios onto a new interface. The maps built here put every reader into
     * reuse mode, where stored old ids are translated and elements without a counterpart are
     * dropped. The project is persisted again, then each scenario test case is rebuilt with
     * forceNew and persisted inside one bulk operation. Afterwards the factory is always cleared
     * and reuse mode switched off, so a later getScenario loads the converted data normally.
     */
    public void reuseScenarioProject(TestObject testobject, IDBCmpFunction cmpFunction)
            throws Exception {
        try {
            clear();
            reuseFunctionIdMap = new HashMap<>();
            initIDBFunctions(cmpFunction);
            reuseDefineIdMap = new HashMap<Long, IFDefine>();
            // Only defines assigned to an old define are mapped, keyed by that old define's id.
            for (IFDefine define : cmpFunction.getIDBDatabase().getDefines().values()) {
                IFCmpDefine cmpDefine = (IFCmpDefine) define;
                if (cmpDefine.isAssigned()) {
                    reuseDefineIdMap.put((long) cmpDefine.getAssigned().getId(), cmpDefine);
                }
            }

            Element projectElement = getDocumentRoot(testObject.getCustomData());

            if (projectElement != null) {
                int iTimeStep = readTimeStep(projectElement);
                String timeUnit = readTimeUnit(projectElement);
                Variable modeVar = null;
                long id = readModeVariableId(projectElement);

                // The stored id belongs to the old interface, so each global is compared through
                // its assigned old object.
                if (id != 0) {
                    for (Variable var : globalVariables) {
                        IFCmpObject ifobject = (IFCmpObject) var
                                .getIfObject();
                        if (ifobject.isAssigned() && ifobject.getAssigned().getId() == id) {
                            modeVar = var;
                        }
                    }
                }
                scenarioProject = new ScenarioProjectImpl(testObject, iTimeStep, timeUnit);
                scenarioProject.setModeVariable(modeVar);
                readWorkTasks(projectElement);
                // The project is written before the scenarios so that it is stored with the
                // translated work tasks.
                scenarioProject.persistToTestObject();

                // Convert all scenario files
                try {
                    // Ending the bulk operation sits in finally, so a failing scenario does not
                    // leave the operation open.
                    PersistenceHelper.getInstance().startBulkOperation();
                    for (ScenarioTestCase testcase : getScenarioTestCases(testobject)) {
                        // forceNew builds each scenario from XML without caching or linking it, so
                        // the conversion does not depend on earlier loads.
                        Scenario scenario = getScenario(testcase, true);
                        scenario.persist(false);
                    }
                } finally {
                    PersistenceHelper.getInstance().stopBulkOperation();
                }
            }
        } catch (Exception x) {
            throw x;
        } finally {
            clear();
            reuseFunctionIdMap = null;
            reuseDefineIdMap = null;
        }
    }

    /**
     * Opens the module's interface database and loads the test object's function. Any failure is
     * traced and reported as false, so initScenarioProject can abandon initialization.
     */
    protected boolean initIDBFunctions(TestObject testobject) {
        IDBFunction idbFunction;
        try {
            IDBDatabase openDatabase = IDBDatabaseFactory.getInstance().openDatabase(testObject.getModule());
            idbFunction = openDatabase.loadTestobject(testObject.getName(), true);
        } catch (Exception e) {
            FileUtilities.trace("SCE: Error reading IDB for %s\n%s", testObject.getModule().getName(), e.getMessage());
            e.printStackTrace();
            return false;
        }

        initIDBFunctions(idbFunction);
        return true;
    }

    /**
     * Fills the lists and maps from one interface function. Scalar globals come first, then known
     * functions split into unused and non-static component functions, then stubbed external
     * functions, which become called functions. Each assigned function also records its old id
     * against its new id, so stored ids can be translated.
     */
    private void initIDBFunctions(IDBFunction idbFunction) {
        IFObjectList globals = idbFunction.getAllObjects(12);
        if (globals != null) {
            for (IFObject o : globals) {
                // Only scalar globals become variables. A set or check element whose id matches no
                // scalar global is skipped while reading timesteps.
                if (o.getType().isScalar()) {
                    globalVariables.add(new VariableImpl(o));
                }
            }
        }

        IDBFunctionList knownFunctions = idbFunction.getKnownFunctions();
        for (IDBFunction f : knownFunctions) {
            if (!f.useAsComponentFunction()) {
                Function func = createFunction(f, false);
                unusedFunctions.put((long) f.getId(), func);

                if (f instanceof IDBCmpFunction) {
                    IDBCmpFunction cmpFunction = (IDBCmpFunction) f;
                    if (cmpFunction.isAssigned()) {
                        reuseFunctionIdMap.put(
                                (long) cmpFunction.getAssigned().getId(), (long) cmpFunction.getId());
                    }
                }
            } else {
                // Static known functions go into neither map. A stored call to one therefore fails
                // in readFunctionCall.
                if (f.getScope() != IFScope.STATIC) {
                    Function func = createFunction(f, false);
                    componentFunctions.add(func);
                    componentFunctionIdMapping.put(func.getId(), func);

                    if (f instanceof IDBCmpFunction) {
                        IDBCmpFunction cmpFunction = (IDBCmpFunction) f;
                        if (cmpFunction.isAssigned()) {
                            reuseFunctionIdMap.put(
                                    (long) cmpFunction.getAssigned().getId(), (long) cmpFunction.getId());
                        }
                    }
                }
            }
        }

        IDBFunctionList externalFunctions = idbFunction.getExternalFunctions();
        for (IDBFunction f : externalFunctions) {
            // Only externals that this function stubs are offered as called functions. The others
            // appear in no map.
            if (idbFunction.getStubUsage(f).isStub()) {
                Function func = createFunction(f, true);
                functionCalls.add(func);
                functionCallIdMapping.put(func.getId(), func);

                if (f instanceof IDBCmpFunction) {
                    IDBCmpFunction cmpFunction = (IDBCmpFunction) f;
                    if (cmpFunction.isAssigned()) {
                        reuseFunctionIdMap.put(
                                (long) cmpFunction.getAssigned().getId(), (long) cmpFunction.getId());
                    }
                }
            }
        }
    }

    /**
     * Wraps an interface function with one Parameter per interface parameter, in order, plus its
     * return object. bCalledFunction marks the result as a stub call. A null function throws.
     */
    private FunctionImpl createFunction(IDBFunction f, boolean bCalledFunction) {
        if (f == null) {

            throw new RuntimeException(
                    "Null function passed to ScenarioDocumentController.initIDBFunction");
        }
        List<Parameter> parameterList = new ArrayList<Parameter>();

        for (IFObject parameter : f.getParameter()) {
            Parameter p = new ParameterImpl(parameter);
            parameterList.add(p);
        }
        IFObject return1 = f.getReturn();
        ReturnValue returnValue = new ReturnValueImpl(return1);

        FunctionImpl func = new FunctionImpl(f, f.getId(), bCalledFunction, f.getName(),
                parameterList, returnValue);
        return func;
    }

    public Scenario getScenario(ScenarioTestCase stc) {
        return getScenario(stc, false);
    }

    /**
     * Lazily initializes the project from the test case's test object. A cached scenario is
     * returned unless forceNew is set. A forced one is always rebuilt from XML and is neither
     * cached nor linked to test data, so the cached instance stays as it was.
     */
    public Scenario getScenario(ScenarioTestCase stc, boolean forceNew) {
        if (scenarioProject == null) {
            initScenarioProject(stc.getTestObject());
            if (scenarioProject == null) {
                return null;
            }
        }

        Scenario currentScenario = scenarios.get(stc);

        if (currentScenario == null || forceNew) {
            // Step width and unit are taken from the project, so all scenarios of one test object
            // share them.
            currentScenario = new ScenarioImpl(stc, scenarioProject.getStepWidth(),
                    scenarioProject.getTimeUnit(), -1L);
            // The scenario takes its id from the test case.
            currentScenario.setId(stc.getId());

            loadScenarioXML(stc, currentScenario);

            if (!forceNew) {
                mapScenarioTestCase(stc, currentScenario);
            }
        }

        return currentScenario;
    }

    /**
     * Reads the test case's scenario XML into the given scenario. Without XML the scenario stays
     * empty. A missing or non-numeric duration throws.
     */
    private void loadScenarioXML(ScenarioTestCase stc, Scenario scenario) {
        Element documentElement = getDocumentRoot(stc.getScenario());

        // If a scenario has been created
        if (documentElement != null) {
            @SuppressWarnings("hiding") String attribute = documentElement.getAttribute(XMLNames.ATTR_EXECUTED);
            scenario.setExecuted(Boolean.valueOf(attribute).booleanValue());

            attribute = documentElement.getAttribute(XMLNames.ATTR_DURATION);
            scenario.setDuration(Integer.parseInt(attribute));

            NodeList stepNodes = documentElement.getElementsByTagName(XMLNames.ELEM_TIMESTEP);
            readTimesteps(scenario, stepNodes);
            // Actual results read from the file are discarded, and the executed flag is reset,
            // unless the test data state includes EXECUTED.
            if (!scenario.getTestDataState().contains(TestDataState.EXECUTED)) {
                scenario.clearActualData();
                scenario.setExecuted(false);
            }
        }

    }

    /**
     * Links a loaded scenario to test data. The test-data object is created once per factory, and
     * each scenario gets its own wrapper around it with a new scenario test object. Every
     * timestep, the initial one first, is checked against the database before the scenario is
     * added to the project list and the cache that getScenario reads.
     */
    protected void mapScenarioTestCase(ScenarioTestCase stc, Scenario currentScenario) {
        if (fTDBTestobjectDelegate == null) {
            fTDBTestobjectDelegate = TDBFactory.createTestObject(testObject, true);
        }

        ScenarioTestObject scenarioTestObject = createScenarioTestobject(testObject);
        TDBTestobject tdb_testobject = new ScenarioTDBTestobject(fTDBTestobjectDelegate, scenarioTestObject);

        // Make sure, that all links defined in the scenario file
        // are currently anchored to the database.
        try {
            // disconnect runs in finally, so the connection is released even if a check throws.
            TestDatabase database = (TestDatabase) tdb_testobject.connect();
            List<TimeStep> timesteps = new ArrayList<TimeStep>();
            timesteps.add(currentScenario.getInitialTimeStep());
            timesteps.addAll(currentScenario.getInternalTimeStepList());
            for (TimeStep i : timesteps) {
                checkTimeStepDeletion(i, tdb_testobject, database);
            }
        } finally {
            tdb_testobject.disconnect();
        }

        // Map the current scenario to the loaded testobject
        // this a scenario - testcase pair is now complete
        scenarioTestObjectMapping.put(currentScenario, tdb_testobject);
        // The order below makes the scenario reachable through the mapping, its test object, the
        // project list and the cache.
        scenarioTestObject.addScenario(currentScenario);
        scenarioProject.getScenarioList().add(currentScenario);
        scenarios.put(stc, currentScenario);
    }

    /**
     * A timestep that reports data while its stored test step has none is deleted from the
     * database and its cached test data invalidated. Timesteps without data are left untouched.
     */
    private void checkTimeStepDeletion(TimeStep timeStep, TDBTestobject tdbTestobject,
            TestDatabase database) {
        if (timeStep.hasData()) {
            // Load the database if it isn't already
            TDBTestStep tdbteststep = tdbTestobject.getTestStep(timeStep);
            if (!tdbteststep.hasTestData()) {
                // The timestep id is set to the absolute value of the foreign id before the
                // delete.
                timeStep.setTimestepId(Math.abs(timeStep.getForeignId()));
                database.delete(timeStep);

                tdbTestobject.invalidateTestData(timeStep);
            }
        }
    }

    /**
     * Returns null for scenarios that were never mapped, such as those built with forceNew.
     */
    public TDBTestobject getTdbTestObject(Scenario scenario) {
        return scenarioTestObjectMapping.get(scenario);
    }

    /**
     * Returns the field itself rather than a copy, so callers see and make changes to the
     * factory's own map. The other collection getters below do the same.
     */
    public Map<Long, Function> getComponentFunctions() {
        return componentFunctionIdMapping;
    }

    public Map<Long, Function> getFunctionCalls() {
        return functionCallIdMapping;
    }

    public Map<Long, Function> getUnusedFunctions() {
        return unusedFunctions;
    }

    public List<Function> getComponentFunctionsList() {
        return componentFunctions;
    }

    public List<Function> getFunctionCallsList() {
        return functionCalls;
    }

    public List<Variable> getGlobalVariables() {
        return globalVariables;
    }

    /**
     * Uses an exact, case-sensitive name comparison and returns the first match, or null.
     */
    @SuppressWarnings({ "unused" })
    public Variable getVariableByName(String name) {
        for (Variable var : globalVariables) {
            if (var.getName().equals(name)) {
                return var;
            }
        }
        return null;
    }

    /**
     * Replaces the list outright. Later reads resolve set and check ids against the new list.
     */
    @SuppressWarnings("unused")
    public void setGlobalVariables(List<Variable> globalVariables) {
        this.globalVariables = globalVariables;
    }

    public ScenarioProject getScenarioProject() {
        return scenarioProject;
    }

    protected void setScenarioProject(ScenarioProject scenarioProject) {
        this.scenarioProject = scenarioProject;
    }

    /**
     * In reuse mode, translates a stored mode value from the old enum to the new one. Example: if
     * the old constant with value 2 is assigned to a new constant with value 5, the result is 5.
     * The value is returned unchanged when there is no enum mode variable, the enum has no old
     * counterpart, or no constant matches.
     */
    private int reuseEnumModeValue(int modevalue) {
        Variable modeVariable = scenarioProject.getModeVariable();
        if (modeVariable != null && modeVariable.getIfObject().getType() == IFType.ENUM) {

            IFEnum newEnum = (IFEnum) modeVariable.getIfObject();
            if (((IFCmpObject) newEnum).isAssigned()
                    && ((IFCmpObject) newEnum).getAssigned().getType() == IFType.ENUM) {
                IFEnum oldEnum = (IFEnum) ((IFCmpObject) newEnum).getAssigned();
                IFEnumValue oldValue = oldEnum.getEnumValuebyValue(modevalue);
                if (oldValue != null) {
                    for (IFObject v : newEnum.getChildren()) {
                        // Constants are matched by identity with the old constant, not by name or
                        // value.
                        if (((IFCmpObject) v).isAssigned()
                                && ((IFCmpObject) v).getAssigned() == oldValue) {
                            modevalue = ((IFEnumValue) v).getValue();
                            break;
                        }
                    }
                }
            }
        }
        return modevalue;
    }

    /**
     * Each worktask names its function by func_id and is time based ("time") or segment based
     * ("seg"); other types are ignored. In reuse mode, a task whose function has no new id is
     * skipped. A malformed number stops filling that task's fields, keeps the fields already set,
     * and only prints an error.
     */
    private void readWorkTasks(NodeList taskNodes) {
        for (int i = 0; i < taskNodes.getLength(); ++i) {
            Element taskElement = (Element) taskNodes.item(i);
            String attribute = taskElement.getAttribute(XMLNames.ATTR_TYPE);
            // func_id is parsed outside the try blocks, so a non-numeric id aborts the whole read.
            long funcid = Long.parseLong(taskElement.getAttribute("func_id"));
            boolean reuse = reuseFunctionIdMap != null;
            if (reuse) {
                Long newId = reuseFunctionIdMap.get(funcid);
                if (newId != null) {
                    funcid = newId;
                } else {
                    continue;
                }
            }
            if (attribute.equals("time")) {
                try {
                    // Creates the task and adds it to the project list if none exists yet for this
                    // function.
                    TimeBasedWorkTask timeBasedWorkTask = getTimeBasedWorkTask(funcid);
                    timeBasedWorkTask.setCycleTime(Integer.parseInt(taskElement.getAttribute("cycle")));
                    String mode = taskElement.getAttribute("mode");
                    // An empty mode leaves the task's mode as it is.
                    if (!mode.isEmpty()) {
                        int modevalue = Integer.parseInt(mode);
                        if (reuse) {
                            modevalue = reuseEnumModeValue(modevalue);
                        }
                        timeBasedWorkTask.setMode(modevalue);
                    }
                    timeBasedWorkTask.setTimeUnit(taskElement.getAttribute(XMLNames.ATTR_TIMEUNIT));
                    timeBasedWorkTask.setStartTime(Integer.parseInt(taskElement.getAttribute("start")));
                } catch (NumberFormatException e) {
                    System.err.println("Error reading worktask information");
                }
            } else if (attribute.equals("seg")) {
                try {
                    SegmentBasedWorkTask segmentBasedWorkTask = getSegmentBasedWorkTask(funcid);
                    segmentBasedWorkTask.setActualSegmentVariableName(taskElement.getAttribute("actual_segment_name"));
                    segmentBasedWorkTask.setCrankShaftPosition(Integer.parseInt(taskElement.getAttribute("crank_shaft_pos")));
                    segmentBasedWorkTask.setEngineSpeedVariableName(taskElement.getAttribute("engine_speed_name"));
                    segmentBasedWorkTask.setInitialCrankShaftPosition(Integer.parseInt(taskElement.getAttribute("init_crank_shaft_pos")));
                    segmentBasedWorkTask.setSegmentCount(Integer.parseInt(taskElement.getAttribute("segment_count")));
                } catch (NumberFormatException e) {
                    System.err.println("Error reading worktask information");
                }
            }
        }
    }

    /**
     * Time -1 marks the initial timestep, which the scenario already has, so only its id is set.
     * Every other time inserts a new timestep at that number. Ids that cannot be read get a fresh
     * id from the generator. Children are read in document order. Afterwards the duration is
     * raised, never lowered, to cover the last timestep read.
     */
    private void readTimesteps(Scenario currentScenario, NodeList stepNodes) {
        TimeStepImpl timestep = null;
        for (int i = 0; i < stepNodes.getLength(); ++i) {
            Element stepElement = (Element) stepNodes.item(i);
            // A missing or non-numeric time throws and aborts loading of the scenario.
            int time = Integer.parseInt(stepElement.getAttribute(XMLNames.ATTR_TIME));
            long timestep_id;

            try {
                timestep_id = Long.parseLong(stepElement.getAttribute(XMLNames.ATTR_ID));
            } catch (@SuppressWarnings("unused") Exception e) {
                timestep_id = getNextTimestepID();
            }

            if (time == -1) {
                timestep = (TimeStepImpl) currentScenario.getInitialTimeStep();
                timestep.setTimestepId(timestep_id);
            } else {
                timestep = (TimeStepImpl) currentScenario.insertTimeStepAtNumber(timestep_id, time,
                        false);
            }

            Node child = stepElement.getFirstChild();
            while (child != null) {

                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) child;

                    // The test-data state sits outside the else-if chain, so it is checked
                    // separately. Its name must match a TestDataState constant or valueOf throws.
                    if (element.getNodeName().equals(XMLNames.ELEM_TESTDATA_STATE)) {
                        @SuppressWarnings("hiding") String attribute = element.getAttribute(XMLNames.ATTR_NAME);
                        if (!attribute.isEmpty()) {
                            timestep.setTestDataState(TestDataState.valueOf(attribute));
                        }
                    }

                    if (element.getNodeName().equals(XMLNames.ELEM_FUNCTIONCALL)) {
                        readFunctionCall(currentScenario, element, timestep);
                    } else if (element.getNodeName().equals(XMLNames.ELEM_CALLEDFUNCTION)) {
                        readCalledFunction(currentScenario, element, timestep);
                    } else if (element.getNodeName().equals(XMLNames.ELEM_USERCODE)) {
                        UserCodeImpl usercode = createUserCodeChildElement(currentScenario, timestep,
                                null);
                        // The plain-code attribute takes precedence. The code attribute is used
                        // only when the plain one is empty.
                        String code = element.getAttribute(XMLNames.ATTR_PLAIN_CODE);
                        if ("".equals(code)) {
                            usercode.setCode(element.getAttribute(XMLNames.ATTR_CODE));
                        } else {
                            usercode.setCode(code);
                        }

                        @SuppressWarnings("hiding") String attribute = element.getAttribute(XMLNames.ATTR_RESULT);
                        if (!attribute.isEmpty()) {
                            // The result text must name an Evaluable.Result constant, otherwise
                            // Enum.valueOf throws.
                            usercode.setPassed(Enum.valueOf(Evaluable.Result.class,
                                    attribute));
                        }

                        NodeList evals = element.getElementsByTagName(XMLNames.ELEM_EVALMACRO);

                        for (int ix = 0; ix < evals.getLength(); ++ix) {
                            Element elem = (Element) evals.item(ix);
                            usercode.addEvalMacro(createEvalMacro(elem));
                        }

                    } else if (element.getNodeName().equals(XMLNames.ELEM_HEXCHECK)) {
                        HexCheck hexCheck = createHexCheckElement(currentScenario, timestep, null);
                        hexCheck.setName(element.getAttribute(XMLNames.ATTR_NAME));
                        String type = element.getAttribute(XMLNames.ATTR_TYPE);

                        // Only these four widths are accepted. Any other type aborts the load.
                        if (!type.equals("8 bit") && !type.equals("16 bit") && !type.equals("32 bit")
                                && !type.equals("64 bit")) {
                            throw new IllegalArgumentException("Scenario file invalid (invalid hexelement type)");
                        } else {
                            hexCheck.setType(type);
                        }
                        hexCheck.setAddress(element.getAttribute(XMLNames.ATTR_ADDRESS));
                        hexCheck.setExpectedValue(element.getAttribute(XMLNames.ATTR_EXPECTED));
                        hexCheck.setEvalName(element.getAttribute(XMLNames.ATTR_EVALNAME));
                        // The evaluation mode is converted from its stored text by
                        // TDBEvaluationMode.fromString.
                        hexCheck.setEval(TDBEvaluationMode.fromString(element.getAttribute(XMLNames.ATTR_EVAL)));
                        ((HexCheckImpl) hexCheck).setContent(element.getAttribute(XMLNames.ATTR_CONTENT));

                        NodeList evals = element.getElementsByTagName(XMLNames.ELEM_EVALMACRO);
                        for (int ix = 0; ix < evals.getLength(); ++ix) {
                            Element elem = (Element) evals.item(ix);
                            hexCheck.addEvalMacro(createEvalMacro(elem));
                        }
                    } else if (element.getNodeName().equals(XMLNames.ELEM_HEXSET)) {
                        HexSet hexSet = createHexSetElement(currentScenario, timestep, null);
                        hexSet.setName(element.getAttribute(XMLNames.ATTR_NAME));
                        String type = element.getAttribute(XMLNames.ATTR_TYPE);
                        if (!type.equals("8 bit") && !type.equals("16 bit") && !type.equals("32 bit")
                                && !type.equals("64 bit")) {
                            throw new IllegalArgumentException("Scenario file invalid (invalid hexelement type)");
                        } else {
                            hexSet.setType(type);
                        }
                        hexSet.setAddress(element.getAttribute(XMLNames.ATTR_ADDRESS));
                        ((HexSetImpl) hexSet).setContent(element.getAttribute(XMLNames.ATTR_CONTENT));
                    } else if (element.getNodeName().equals(XMLNames.ELEM_SETVARIABLE)) {
                        // Set elements are matched to globals by comparing id text. An id with no
                        // scalar global is skipped, and creation yields null when the variable is
                        // not an input, so no value is read.
                        for (Variable variable : globalVariables) {
                            if (Long.toString(variable.getId()).equals(element.getAttribute(XMLNames.ATTR_ID))) {
                                SetVariable set = createSetVariableChildElement(currentScenario, variable, timestep, null);
                                if (set != null) {
                                    readValue(((SetVariableImpl) set).getVariable(), element);
                                }
                            }
                        }
                    } else if (element.getNodeName().equals(XMLNames.ELEM_CHECKVARIABLE)) {
                        // Check elements follow the same matching. Creation yields null for
                        // variables that are not outputs, and such elements are dropped.
                        for (Variable variable : globalVariables) {
                            if (Long.toString(variable.getId()).equals(element.getAttribute(XMLNames.ATTR_ID))) {
                                CheckVariable check = createCheckVariableChildElement(currentScenario, variable, timestep, null);
                                if (check != null) {
                                    check.setExpectedValue(element.getAttribute(XMLNames.ATTR_EXPECTED));
                                    check.setEvalName(element.getAttribute(XMLNames.ATTR_EVALNAME));
                                    check.setEval(TDBEvaluationMode.fromString(element.getAttribute(XMLNames.ATTR_EVAL)));
                                }
                            }
                        }
                    } else if (element.getNodeName().equals(XMLNames.ELEM_CALLTRACES)) {
                        // Call traces are read only when the test object's execution state
                        // includes TEST_EXECUTED; otherwise the element is ignored.
                        if (testObject.getTestExceutionState().contains(TestExecutionState.TEST_EXECUTED)) {
                            readCallTraces(element.getChildNodes(), timestep);
                        }
                    }
                }
                child = child.getNextSibling();
            }
        }

        // Example: a last timestep number of 5 with a step width of 10 gives 50. A stored duration
        // of 40 becomes 50, while 60 stays.
        int duration = currentScenario.getDuration();
        int lasttime = 0;
        if (timestep != null) {
            lasttime = timestep.getNumber() * currentScenario.getTimeStep();
        }
        if (duration < lasttime) {
            currentScenario.setDuration(lasttime);
        }

    }

    /**
     * Recursively builds the call tree below a call-trace function. Each element names a function
     * by id, and its child elements become that function's own calls. An id unknown to every
     * function map throws.
     */
    private void readCallTraces(NodeList nodeList, ScenarioCalltraceFunctionImpl function) {
        if (nodeList == null) {
            return;
        }
        for (int index = 0; index < nodeList.getLength(); index++) {
            Node n = nodeList.item(index);
            if (n instanceof Element) {
                Element elem = (Element) n;
                String attribute = elem.getAttribute(XMLNames.ATTR_ID);
                long id = Long.parseLong(attribute);

                Function f = findFunctionByID(Long.valueOf(id));
                if (f != null) {
                    // The call count stays -1 when the attribute is absent or not a number.
                    int callCount = -1;
                    try {
                        callCount = Integer.parseInt(elem.getAttribute(XMLNames.ATTR_CALLCOUNT));
                    } catch (@SuppressWarnings("unused") NumberFormatException e) {
                    }
                    ScenarioCalltraceFunctionImpl calltraceFunction = new ScenarioCalltraceFunctionImpl(f);
                    calltraceFunction.setCallcount(callCount);
                    function.addCall(calltraceFunction);
                    readCallTraces(elem.getChildNodes(), calltraceFunction);
                } else if (!unusedFunctions.containsKey(id)) {
                    throw new RuntimeException(new StringBuilder().append("Function not found. Id: ").append(id).toString());
                }
            }
        }
    }

    /**
     * Same walk as the overload above, except that top-level calls are attached to the timestep.
     * An empty list returns at once.
     */
    private void readCallTraces(NodeList nodeList, TimeStepImpl timeStep) {
        if (nodeList == null || nodeList.getLength() == 0) {
            return;
        }
        for (int index = 0; index < nodeList.getLength(); index++) {
            Node n = nodeList.item(index);
            if (n instanceof Element) {
                Element elem = (Element) n;

                String attribute = elem.getAttribute(XMLNames.ATTR_ID);
                Long id = Long.parseLong(attribute);

                Function f = findFunctionByID(id);
                if (f != null) {
                    int callCount = -1;
                    try {
                        callCount = Integer.parseInt(elem.getAttribute(XMLNames.ATTR_CALLCOUNT));
                    } catch (@SuppressWarnings("unused") NumberFormatException e) {
                    }
                    ScenarioCalltraceFunctionImpl calltraceFunction = new ScenarioCalltraceFunctionImpl(f);
                    calltraceFunction.setCallcount(callCount);
                    timeStep.addCall(calltraceFunction);
                    readCallTraces(elem.getChildNodes(), calltraceFunction);
                } else if (!unusedFunctions.containsKey(id)) {
                    throw new RuntimeException(new StringBuilder().append("readCallTraces(): Function not found. Id: ").append(id).toString());
                }
            }
        }

    }

    /**
     * Looks in component functions, then called functions, then unused functions. The first hit
     * wins, so an id present in several maps resolves to the component function.
     */
    private Function findFunctionByID(Long id) {
        Function f = componentFunctionIdMapping.get(id);
        if (f == null) {
            f = functionCallIdMapping.get(id);
            if (f == null) {
                f = unusedFunctions.get(id);
            }
        }
        return f;
    }

    public Function getFunction(long id) {
        return findFunctionByID(Long.valueOf(id));
    }

    /**
     * Falls back to the scenario's last element when no parent is given. Returns null unless the
     * parent is a timestep that accepts the new element at the target position.
     */
    public static HexSet createHexSetElement(Scenario currentScenario, ScenarioElement parent,
            TimeStepChildElement targetPosition) {
        HexSetImpl result = null;
        if (parent == null) {
            parent = ((ScenarioImpl) currentScenario).getLastElement(false);
        }
        if (parent instanceof TimeStepImpl) {
            result = new HexSetImpl(parent);
            if (!((TimeStepImpl) parent).addChild(result,
                    (TimeStepChildElementImpl) targetPosition)) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Reads a component-function call. Its id is translated in reuse mode, and calls with no
     * translation are skipped, as are calls to unused functions; any other unknown id throws. The
     * element is inserted under the parent, then parameters, return value, nested called functions
     * and eval macros are filled in.
     */
    private void readFunctionCall(Scenario currentScenario, Element element,
            ScenarioElement parent) {
        TimeStepChildElement child = null;

        // The id is parsed as an int and then widened to long, so an id beyond the int range
        // throws.
        Long funcid = (long) Integer.parseInt(element.getAttribute(XMLNames.ATTR_ID));
        boolean reuse = reuseFunctionIdMap != null;
        if (reuse) {
            Long newId = reuseFunctionIdMap.get(funcid);
            if (newId != null) {
                funcid = newId;
            } else {
                return;
            }
        }

        Function function = componentFunctionIdMapping.get(funcid);
        if (function != null) {
            child = createTimeStepChildElement(currentScenario, function, parent, null);
        }

        if (child == null) {
            if (unusedFunctions.containsKey(funcid)) {
                return;
            }
            throw new IllegalArgumentException(new StringBuilder().append("Scenario file invalid (functioncall ").append(element.getAttribute(XMLNames.ATTR_NAME)).append("[").append(element.getAttribute(XMLNames.ATTR_ID)).append("])").toString());
        }

        ComponentFunctionImpl componentFunction = (ComponentFunctionImpl) child;

        String attribute = element.getAttribute(XMLNames.ATTR_RESULT);
        // Stored results are kept only during a normal load. Converted scenarios start without a
        // result.
        if (!attribute.isEmpty() && !reuse) {
            componentFunction.setPassed(Enum.valueOf(Evaluable.Result.class, attribute));
        }

        // getElementsByTagName searches all descendants, so return and called-function elements
        // nested at any depth are included; of the parameters only the call's own (a nested
        // called function has its own).
        NodeList childNodes = element.getElementsByTagName(XMLNames.ELEM_PARAMETER);
        for (int i = 0; i < childNodes.getLength(); ++i) {
            Element childElement = (Element) childNodes.item(i);
            if (childElement.getParentNode() != element) {
                continue;
            }
            int id = Integer.parseInt(childElement.getAttribute(XMLNames.ATTR_ID));
            Parameter param = null;
            // In reuse mode, a parameter is matched through its assigned old object's id, and
            // stored parameters without a counterpart are dropped. In a normal load a missing
            // parameter throws.
            if (reuse) {
                for (Parameter p : componentFunction.getParameters()) {
                    IFCmpObject cmpParam = (IFCmpObject) p.getIfObject();
                    if (cmpParam.isAssigned() && cmpParam.getAssigned().getId() == id) {
                        param = p;
                        break;
                    }
                }
                if (param == null) {
                    continue;
                }
            } else {
                param = componentFunction.getParameter(id);
            }
            if (param != null) {
                readValue(param, childElement);
            } else {
                throw new IllegalArgumentException(new StringBuilder().append("Scenario file invalid (parameter of functioncall ").append(element.getAttribute("name")).append(")").toString());
            }
        }

        // Only the first return element in document order is used.
        childNodes = element.getElementsByTagName(XMLNames.ELEM_RETURN);
        if (childNodes.getLength() > 0) {
            Element childElement = (Element) childNodes.item(0);
            ReturnValue Return = componentFunction.getReturnValue();
            // In reuse mode an unassigned return value is skipped. In a normal load, the stored id
            // must equal the function's return id or loading aborts.
            if (reuse) {
                IFCmpObject cmpReturn = (IFCmpObject) Return.getIfObject();
                if (!cmpReturn.isAssigned()) {
                    Return = null;
                }
            } else if (Integer.parseInt(childElement.getAttribute(XMLNames.ATTR_ID)) != Return.getId()) {
                throw new IllegalArgumentException(new StringBuilder().append("Scenario file invalid (return of functioncall ").append(element.getAttribute("name")).append(")").toString());
            }
            if (Return != null) {
                readValue(Return, childElement);
                String evalString = childElement.getAttribute(XMLNames.ATTR_EVALMODE);
                // The evaluation mode is read only when a return value is being filled.
                Return.setEvalMode(ReturnValue.EvalMode.fromString(evalString));
            }
        }

        childNodes = element.getElementsByTagName(XMLNames.ELEM_CALLEDFUNCTION);
        for (int i = 0; i < childNodes.getLength(); ++i) {
            Element childElement = (Element) childNodes.item(i);
            // Passing the new call element as parent nests the called functions under it rather
            // than under the timestep.
            readCalledFunction(currentScenario, childElement, child);
        }

        childNodes = element.getElementsByTagName(XMLNames.ELEM_EVALMACRO);
        for (int i = 0; i < childNodes.getLength(); ++i) {
            Element childElement = (Element) childNodes.item(i);
            componentFunction.addEvalMacro(createEvalMacro(childElement));
        }

    }

    /**
     * Stores the element's value attribute on the variable, rewriting it first where needed. For
     * file versions below 3, a plain C identifier is resolved: a define of that name becomes
     * "id#value", so define 7 with value 120 gives "7#120"; otherwise an enum constant becomes its
     * number. An empty value is stored as it is.
     */
    private void readValue(Variable variable, Element element) {
        String value = element.getAttribute(XMLNames.ATTR_VALUE);
        if (value.length() != 0) {
            if (scenarioProject.getFileversion() < 3) {
                Pattern cVariable = Pattern.compile("^[A-Za-z_][A-Za-z_0-9]*$");

                Matcher matcher = cVariable.matcher(value);
                if (matcher.matches()) {
                    IFObject ifObject = variable.getIfObject();
                    IFDefine define = ifObject.getParentDB().getIDBDatabase().getDefines()
                            .findByName(value);

                    if (define != null) {
                        value = String.format("%d#%s", define.getId(), define.getValue());
                    } else if (ifObject.getType() == IFType.ENUM) {
                        Integer enumval = ((IFEnum) ifObject)
                                .getConstValue(value);
                        if (enumval != null) {
                            value = enumval.toString();
                        }
                    }
                }
            } else {
                // In reuse mode "oldId#value" is rewritten to the new define's "id#value", or only
                // the value when the define no longer exists; a text whose part before '#' is no id
                // stays as it is.
                if (reuseDefineIdMap != null && value.contains("#")) {
                    String[] values = value.split("#");
                    // Example: "12#120", with old define 12 mapped to new define 15 whose value is
                    // 130, becomes "15#130". If 12 is unmapped it becomes "120".
                    if (values.length == 2 && values[0].matches("\\d+")) {
                        Long id = Long.parseLong(values[0]);
                        IFDefine define = reuseDefineIdMap.get(id);
                        if (define != null) {
                            value = String.format("%d#%s", define.getId(), define.getValue());
                        } else {
                            value = values[1];
                        }
                    }
                }
            }
        }
        variable.setValue(value);
    }

    /**
     * Reads a stub call. Only stubbed external functions are looked up, so an unknown or
     * untranslatable id skips the element without error. The time frame is required, while call
     * count, result and actual call count are optional. The actual count is not carried over
     * during reuse. Unlike readFunctionCall, only direct child return and parameter elements are
     * read.
     */
    private void readCalledFunction(Scenario currentScenario, Element element,
            ScenarioElement parent) {
        TimeStepChildElement child = null;
        Long id = (long) Integer.parseInt(element.getAttribute(XMLNames.ATTR_ID));
        if (reuseFunctionIdMap != null) {
            Long newId = reuseFunctionIdMap.get(id);
            if (newId != null) {
                id = newId;
            } else {
                return;
            }
        }

        Function function = functionCallIdMapping.get(id);
        if (function != null) {
            child = createTimeStepChildElement(currentScenario, function, parent, null);
            if (child instanceof FunctionCallImpl) {
                ((FunctionCallImpl) child).addPropertyChangeListener(currentScenario);
            }
        }

        if (child != null) {
            FunctionCall calledfunction = ((FunctionCall) child);
            // A missing or non-numeric time frame throws and aborts the load.
            calledfunction.setTimeFrame(
                    Integer.parseInt(element.getAttribute(XMLNames.ATTR_TIMEFRAME)));

            @SuppressWarnings("hiding") String attribute = element.getAttribute(XMLNames.ATTR_CALLCOUNT);
            if (attribute.length() != 0) {
                calledfunction.setCallCount(
                        Integer.parseInt(element.getAttribute(XMLNames.ATTR_CALLCOUNT)));
            }

            attribute = element.getAttribute(XMLNames.ATTR_RESULT);
            if (!attribute.isEmpty()) {
                calledfunction.setPassed(Enum.valueOf(Evaluable.Result.class,
                        attribute));
            }

            attribute = element.getAttribute(XMLNames.ATTR_ACTUAL);
            if (!attribute.isEmpty() && reuseFunctionIdMap == null) {
                calledfunction.setActualCallCount(Integer.parseInt(attribute));
            }

            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (XMLNames.ELEM_RETURN.equals(n.getNodeName())) {
                    readValue(calledfunction.getReturnValue(), (Element) n);
                } else if (XMLNames.ELEM_PARAMETER.equals(n.getNodeName())) {
                    // Parameters are matched by comparing the decimal text of their id with the
                    // attribute. An unmatched parameter element is ignored.
                    for (Parameter param : calledfunction.getParameters()) {
                        if (Long.toString(param.getId()).equals(((Element) n).getAttribute(XMLNames.ATTR_ID))) {
                            readValue(param, (Element) n);
                        }
                    }
                }
            }
        }
    }

    /**
     * Inserts a function element under a parent, defaulting to the scenario's last element for the
     * function's kind. An existing element is cloned, and a bare function is wrapped as a stub
     * call or a component call according to its called flag. Returns null without a scenario or
     * parent, or when the parent rejects the child.
     */
    public static TimeStepChildElement createTimeStepChildElement(Scenario currentScenario,
            Function child, ScenarioElement parent, TimeStepChildElement targetPosition) {
        TimeStepChildElementImpl result = null;
        if (currentScenario != null) {
            if (parent == null) {
                parent = ((ScenarioImpl) currentScenario).getLastElement(child.isCalledFunction());
            }
            if (parent != null) {
                if (child instanceof FunctionCall) {
                    result = (FunctionCallImpl) ((FunctionCallImpl) child).clone();
                } else if (child instanceof ComponentFunction) {
                    result = (ComponentFunctionImpl) ((ComponentFunctionImpl) child).clone();
                } else if (child.isCalledFunction()) {
                    result = new FunctionCallImpl(parent, (FunctionImpl) child);
                } else {
                    result = new ComponentFunctionImpl(parent, (FunctionImpl) child);
                }
                if (!((ScenarioElementImpl) parent).addChild(result, targetPosition)) {
                    result = null;
                } else {
                    // On success, stub calls get the scenario registered as a property-change
                    // listener.
                    if (result instanceof FunctionCallImpl) {
                        ((FunctionCallImpl) result).addPropertyChangeListener(currentScenario);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Adds an empty user-code element to a timestep parent. Returns null if the parent is not a
     * timestep or rejects the element.
     */
    public static UserCodeImpl createUserCodeChildElement(Scenario currentScenario,
            ScenarioElement parent, TimeStepChildElement targetPosition) {
        UserCodeImpl result = null;
        if (parent == null) {
            parent = ((ScenarioImpl) currentScenario).getLastElement(false);
        }
        if (parent instanceof TimeStepImpl) {
            result = new UserCodeImpl(parent);
            if (!((TimeStepImpl) parent).addChild(result,
                    (TimeStepChildElementImpl) targetPosition)) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Creates a set element, only for input variables under a timestep. A plain variable is
     * wrapped directly. A hex check becomes a hex set with the same address, content, value, name
     * and type. A check element becomes a set on the same variable. Returns null when the parent
     * is not a timestep, the variable is not an input, or insertion fails.
     */
    public static SetVariable createSetVariableChildElement(Scenario currentScenario, Variable child, ScenarioElement parent, TimeStepChildElement targetPosition) {
        SetVariableImpl result = null;
        if (parent == null) {
            parent = ((ScenarioImpl) currentScenario).getLastElement(false);
        }
        if (parent instanceof TimeStepImpl) {
            if (child.isIN()) {
                if (child instanceof VariableImpl) {
                    result = new SetVariableImpl(parent, (VariableImpl) child);
                } else if (child instanceof HexCheckImpl) {
                    HexCheckImpl hexcheck = (HexCheckImpl) child;
                    HexSetImpl hexset = new HexSetImpl(parent);
                    hexset.setAddress(hexcheck.getAddress());
                    hexset.setContent(hexcheck.getContent());
                    hexset.setValue(hexcheck.getValue());
                    hexset.setName(hexcheck.getName());
                    hexset.setType(hexcheck.getType());
                    result = hexset;
                } else if (child instanceof CheckVariableImpl) {
                    result = new SetVariableImpl(parent, ((CheckVariableImpl) child).getVariable());
                }

                if (!((TimeStepImpl) parent).addChild(result, (TimeStepChildElementImpl) targetPosition)) {
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Mirror of createSetVariableChildElement for outputs. A plain variable is wrapped, a hex set
     * becomes a hex check whose expected value is the set's value, and a set element becomes a
     * check on the same variable. Returns null when the parent is not a timestep, the variable is
     * not an output, or insertion fails.
     */
    public static CheckVariable createCheckVariableChildElement(Scenario currentScenario, Variable child, ScenarioElement parent, TimeStepChildElement targetPosition) {
        CheckVariableImpl result = null;
        if (parent == null) {
            parent = ((ScenarioImpl) currentScenario).getLastElement(false);
        }
        if (parent instanceof TimeStepImpl) {
            if (child.isOUT()) {
                if (child instanceof VariableImpl) {
                    result = new CheckVariableImpl(parent, (VariableImpl) child);
                } else if (child instanceof HexSetImpl) {
                    HexSetImpl hexset = (HexSetImpl) child;
                    HexCheckImpl hexcheck = new HexCheckImpl(parent);
                    hexcheck.setAddress(hexset.getAddress());
                    hexcheck.setContent(hexset.getContent());
                    hexcheck.setExpectedValue(hexset.getValue());
                    hexcheck.setName(hexset.getName());
                    hexcheck.setType(hexset.getType());
                    result = hexcheck;
                } else if (child instanceof SetVariableImpl) {
                    result = new CheckVariableImpl(parent, ((SetVariableImpl) child).getVariable());
                }

                if (!((TimeStepImpl) parent).addChild(result, (TimeStepChildElementImpl) targetPosition)) {
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Adds a new hex check at the target position of a timestep parent. Returns null otherwise.
     */
    public static HexCheck createHexCheckElement(Scenario currentScenario, ScenarioElement parent,
            ScenarioElement targetPosition) {
        HexCheckImpl result = null;
        if (parent == null) {
            parent = ((ScenarioImpl) currentScenario).getLastElement(false);
        }
        if (parent instanceof TimeStepImpl) {
            result = new HexCheckImpl(parent);
            if (!((TimeStepImpl) parent).addChild(result,
                    (TimeStepChildElementImpl) targetPosition)) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Parses XML text into its root element. Null or empty input, and any parse error (its stack
     * trace is printed), yield null, which callers treat as no stored data.
     */
    private Element getDocumentRoot(String customData) {
        Document doc = null;
        Element root = null;

        if (customData != null && !"".equals(customData)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            try {
                // Do not resolve external entities or DTDs
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                doc = builder.parse(new InputSource(new StringReader(customData)));
                root = doc.getDocumentElement();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return root;
    }

    /**
     * Each call creates a new wrapper, and mapScenarioTestCase makes one per scenario.
     */
    public ScenarioTestObject createScenarioTestobject(TestObject t) {
        return new ScenarioTestObjectImpl(t);
    }

    /**
     * Serializes to memory, then decodes the bytes with the platform default charset.
     */
    public String toXml(ScenarioElement element, int flags) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        toXml(bos, element, flags);
        return bos.toString();
    }

    /**
     * Writes the element to a file, and IO failures are rethrown unchecked. The file stream is
     * closed in finally even when writing fails.
     */
    public void toXml(ScenarioElement element, File file, int flags) {
        FileOutputStream fos = null;
        try {
            // flag 4 requests gzip compression
            boolean compress = (flags & ScenarioElement.XML_FLAG_COMPRESS_OUTPUT) == ScenarioElement.XML_FLAG_COMPRESS_OUTPUT;
            fos = new FileOutputStream(file);
            OutputStream os = compress ? new GZIPOutputStream(fos) : fos;
            toXml(os, element, flags);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Writes the XML header, then lets the element write itself with the given flags. The writer
     * is closed in every case, and errors from close are ignored.
     */
    private void toXml(OutputStream os, ScenarioElement element, int flags) {
        XmlWriter writer = null;
        try {
            writer = new XmlOutputStreamWriterFactory().createXmlWriter(os);
            writer.writeHeader();
            ((ScenarioElementImpl) element).toXML(writer, flags);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns a read-only list of every scenario test case found below the test object, in tree
     * order.
     */
    public List<ScenarioTestCase> getScenarioTestCases(TestObject to) {
        List<ScenarioTestCase> result = new ArrayList<ScenarioTestCase>();
        collectTestCases(to, result);
        return Collections.unmodifiableList(result);
    }

    /**
     * Descends into nested containers but never into a scenario test case.
     */
    private void collectTestCases(TestItemContainer<?> container, List<ScenarioTestCase> list) {
        if ((Object) container instanceof ScenarioTestCase) {
            return;
        }

        for (TestItem<?> i : container.getTestItems()) {
            if (i instanceof ScenarioTestCase) {
                list.add((ScenarioTestCase) i);
            } else if (i instanceof TestItemContainer<?>) {
                collectTestCases((TestItemContainer<?>) i, list);
            }
        }

    }

    /**
     * Copies the code of an existing user-code element into a new element appended at the end of a
     * timestep parent. Returns null if the parent is not a timestep or rejects the element.
     */
    public static UserCode createUserCodeChildElement(Scenario scenario, UserCode userCode,
            ScenarioElement parent) {
        UserCodeImpl result = null;
        if (parent == null) {
            parent = ((ScenarioImpl) scenario).getLastElement(false);
        }
        if (parent instanceof TimeStepImpl) {
            result = new UserCodeImpl(parent);
            result.setCode(userCode.getCode());

            if (!((TimeStepImpl) parent).addChild(result, null)) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Appends a new hex check at the end of a timestep parent, falling back to the scenario's last
     * element. Returns null if no timestep accepts it.
     */
    public static HexCheck createHexCheckElement(Scenario scenario, HexCheck d,
            ScenarioElement parent) {
        HexCheckImpl result = null;
        if (parent == null) {
            parent = ((ScenarioImpl) scenario).getLastElement(false);
        }
        if (parent instanceof TimeStepImpl) {

            result = new HexCheckImpl(parent);
            if (!((TimeStepImpl) parent).addChild(result, null)) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Appends a new hex set at the end of a timestep parent, falling back to the scenario's last
     * element. Returns null if no timestep accepts it.
     */
    public static HexSet createHexSetElement(Scenario scenario, HexSet d, ScenarioElement parent) {
        HexSetImpl result = null;
        if (parent == null) {
            parent = ((ScenarioImpl) scenario).getLastElement(false);
        }
        if (parent instanceof TimeStepImpl) {

            result = new HexSetImpl(parent);

            if (!((TimeStepImpl) parent).addChild(result, null)) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Inserts into the project's work-task list, which getWorkTasks returns directly.
     */
    public void insertWorkTaskAtIndex(WorkTask wt, int index) {
        List<WorkTask> workTasks = scenarioProject.getWorkTasks();
        workTasks.add(index, wt);
    }

    /**
     * -1 makes a newly created task go to the end of the list.
     */
    public SegmentBasedWorkTask getSegmentBasedWorkTask(long id) {
        return getSegmentBasedWorkTask(id, -1);
    }

    public SegmentBasedWorkTask getSegmentBasedWorkTask(long id, int index) {
        return (SegmentBasedWorkTask) getWorkTask(id, index, true);
    }

    /**
     * Removes the task, then reinserts it, so the index counts positions after removal. Example:
     * moving A in [A,B,C] to 2 gives [B,C,A]. An index of -1 appends.
     */
    public void moveWorkTask(WorkTask wt, int index) {
        List<WorkTask> workTasks = scenarioProject.getWorkTasks();
        workTasks.remove(wt);
        if (index != -1) {
            workTasks.add(index, wt);
        } else {
            workTasks.add(wt);
        }

    }

    /**
     * Returns the existing task for the function id, whatever its kind. Only when none exists is a
     * new one created, its function flagged as a work task, and the task inserted at the index or
     * appended for -1. Returns null for an unknown function id.
     */
    private WorkTask getWorkTask(long id, int index, boolean segmentBased) {
        WorkTask workTask = getWorkTaskByFunctionID(id);
        List<WorkTask> workTasks = scenarioProject.getWorkTasks();
        if (workTask == null) {
            Function function = findFunctionByID(Long.valueOf(id));
            if (function != null) {
                function.setWorkTask(true);
                if (segmentBased) {
                    workTask = new SegmentBasedWorkTaskImpl(function);
                } else {
                    workTask = new TimeBasedWorkTaskImpl(function);
                }
                if (index > -1) {
                    workTasks.add(index, workTask);
                } else {
                    workTasks.add(workTask);
                }
            }
        }
        return workTask;
    }

    public TimeBasedWorkTask getTimeBasedWorkTask(long id) {
        return getTimeBasedWorkTask(id, -1);
    }

    public TimeBasedWorkTask getTimeBasedWorkTask(long id, int index) {
        return (TimeBasedWorkTask) getWorkTask(id, index, false);
    }

    /**
     * Looks the task up by the function's id. Returns -1 when the function has no task.
     */
    public int removeWorkTask(Function f) {
        return removeWorkTask(getWorkTaskByFunctionID(f.getId()));
    }

    /**
     * Returns the task's former index and clears its function's work-task flag. A null task gives
     * -1.
     */
    public int removeWorkTask(WorkTask wt) {
        if (wt != null) {
            List<WorkTask> workTasks = scenarioProject.getWorkTasks();
            int index = workTasks.indexOf(wt);
            scenarioProject.getWorkTasks().remove(wt);
            wt.getFunction().setWorkTask(false);
            return index;
        }
        return -1;
    }

    private WorkTask getWorkTaskByFunctionID(long id) {
        List<WorkTask> workTasks = scenarioProject.getWorkTasks();
        for (WorkTask wt : workTasks) {
            if (wt.getFunction().getId() == id) {
                return wt;
            }
        }
        return null;
    }

    /**
     * Writes the project uncompressed when one is loaded. The result is false in either case.
     */
    public boolean projectToXML(String filename) {
        if (scenarioProject != null) {
            toXml(scenarioProject, new File(filename), 0);
        }

        return false;
    }

    /**
     * Makes sure the project and function maps exist before the evaluator uses this factory.
     */
    public ScenarioEvaluator createScenarioEvaluator(TDBTestobject tdbtestobject) {
        if (scenarioProject == null) {
            initScenarioProject(testObject);
        }
        return new ScenarioEvaluator(this, tdbtestobject);
    }

    /**
     * Builds an eval macro from the attributes written by appendEvalMacroListToElement. Any
     * failure, such as a non-numeric id or an unknown evaluation mode, returns null instead of
     * throwing.
     */
    public static EvalMacro createEvalMacro(Element elem) {
        try {
            int id = Integer.parseInt(elem.getAttribute(XMLNames.ATTR_ID));
            String name = elem.getAttribute(XMLNames.ATTR_NAME);
            TDBEvaluationMode eval = TDBEvaluationMode.valueOf(elem.getAttribute(XMLNames.ATTR_EVAL));
            String expected = elem.getAttribute(XMLNames.ATTR_EXPECTED);
            String actual = elem.getAttribute(XMLNames.ATTR_ACTUAL);
            boolean result = Boolean.parseBoolean(elem.getAttribute(XMLNames.ATTR_RESULT));
            return new EvalMacroImpl(id, name, eval, expected, actual, result);
        } catch (@SuppressWarnings("unused") Exception e) {
            return null;
        }
    }

    /**
     * Writes one empty eval-macro element per entry, with attributes given as alternating name and
     * value strings. A null or empty list writes nothing.
     */
    public static void appendEvalMacroListToElement(XmlWriter writer, List<EvalMacro> evalMacroList)
            throws IOException {
        if (evalMacroList == null || evalMacroList.isEmpty()) {
            return;
        }

        for (EvalMacro ev : evalMacroList) {
            String[] attributes = new String[]{XMLNames.ATTR_ID, Integer.toString(ev.getId()),
                    XMLNames.ATTR_NAME, ev.getName(), XMLNames.ATTR_EVAL, ev.getEval().getName(),
                    XMLNames.ATTR_EXPECTED, ev.getExpected(), XMLNames.ATTR_ACTUAL, ev.getActual(),
                    XMLNames.ATTR_RESULT, Boolean.toString(ev.getResult())};

            writer.startElement(XMLNames.ELEM_EVALMACRO, attributes);
            writer.endElement();
        }
    }

    /**
     * Rereads a cached scenario in place, so existing holders of the instance see the new data. A
     * scenario not yet cached is simply loaded and cached.
     */
    public void reload(ScenarioTestCase scenarioTestCase) {
        Scenario scenario = scenarios.get(scenarioTestCase);
        if (scenario == null) {
            getScenario(scenarioTestCase);
        } else {
            scenario.init();
            loadScenarioXML(scenarioTestCase, scenario);
        }

    }

    /**
     * Loads every scenario test case. Then, with the test object locked and inside one bulk
     * operation, it marks each timestep's stored test data as modified, saves the test data and
     * persists the scenario. Unlocking, ending the bulk operation and completing the monitor
     * happen in finally.
     */
    public void verifyTestData(final IProgressMonitor monitor) {
        List<Scenario> scenarios = new ArrayList<>();
        for (TestItem<?> testcase : testObject.getTestCaseList()) {
            if (testcase instanceof ScenarioTestCase) {
                scenarios.add(getScenario((ScenarioTestCase) testcase));
            }
        }

        try {
            testObject.lock();
            PersistenceHelper.getInstance().startBulkOperation();
            // Each scenario gets 100 units of progress: 50 for loading its steps and 50 for
            // saving.
            monitor.beginTask("Validating test data", 100 * scenarios.size());
            for (Scenario scenario : scenarios) {
                SubProgressMonitor loader = new SubProgressMonitor(monitor, 50);
                TDBTestobject tdb_testobject = getTdbTestObject(scenario);
                List<TimeStep> timesteps = scenario.getTimeStepsWithData();
                try {
                    loader.beginTask("Loading test data", timesteps.size());
                    loader.subTask("Loading test data");
                    for (TimeStep timestep : timesteps) {
                        TDBTestStep tdb_teststep = tdb_testobject.getTestStep(timestep);
                        // Only steps that actually hold stored data are marked, so the save
                        // rewrites them.
                        if (tdb_teststep.hasTestData()) {
                            tdb_teststep.setModified();
                        }
                        loader.worked(1);
                    }
                } finally {
                    loader.done();
                }
                tdb_testobject.save(new SubProgressMonitor(monitor, 50));
                scenario.persist(false);
            }
        } finally {
            monitor.done();
            PersistenceHelper.getInstance().stopBulkOperation();
            testObject.unlock();
        }
    }

    /**
     * Test-data object for one scenario. It forwards to the shared delegate, except that it
     * reports the scenario test object as its test object, builds its step list from the
     * scenario's steps, and ignores shutdown so the shared delegate stays usable.
     */
    private static class ScenarioTDBTestobject implements TDBTestobject {

        private final TDBTestobject fDelegate;
        private final ScenarioTestObject fScenarioTestObject;

        @Override
        public TDBInterfaceObject[] createSyntheticVariable(String name, String type) {
            return fDelegate.createSyntheticVariable(name, type);
        }

        @Override
        public ITestDatabase connect() {
            return fDelegate.connect();
        }

        @Override
        public void disconnect() {
            fDelegate.disconnect();
        }

        @Override
        public Collection<? extends TDBObject> getInputs() {
            return fDelegate.getInputs();
        }

        @Override
        public Collection<? extends TDBObject> getOutputs() {
            return fDelegate.getOutputs();
        }

        @Override
        public Collection<? extends TDBObject> getOther() {
            return fDelegate.getOther();
        }

        @Override
        public List<TDBInterfaceObject> getVariables(IFPass passing) {
            return fDelegate.getVariables(passing);
        }

        @Override
        public List<TDBInterfaceObject> getTestStepInterface() {
            return fDelegate.getTestStepInterface();
        }

        @Override
        public void traverse(TDBNodeVisitor visitor) {
            fDelegate.traverse(visitor);
        }

        /**
         * Returns the scenario test object, not the delegate's test object.
         */
        public TestObject getTestObject() {
            return fScenarioTestObject;
        }

        @Override
        public IDBFunction getFunction() {
            return fDelegate.getFunction();
        }

        @Override
        public TDBTestStep setTestStep(TestStep teststep) {
            return fDelegate.setTestStep(teststep);
        }

        @Override
        public TDBTestStep setTestStep(TestStep teststep, Collection<TDBDynamic> dynamicInputs,
                Collection<TDBDynamic> dynamicOutputs) {
            return fDelegate.setTestStep(teststep, dynamicInputs, dynamicOutputs);
        }

        @Override
        public TDBTestStep getTestStep(TestStep teststep) {
            return fDelegate.getTestStep(teststep);
        }

        @Override
        public TDBTestStep insertTestStep(TestStep teststep, int position,
                boolean removeEmptyTeststep) {
            return fDelegate.insertTestStep(teststep, position, removeEmptyTeststep);
        }

        @Override
        public void removeTestStep(TDBTestStep tdbTeststep) {
            fDelegate.removeTestStep(tdbTeststep);
        }

        @Override
        public void removeTestStep(TestStep teststep) {
            fDelegate.removeTestStep(teststep);
        }

        /**
         * Resolves each step of the scenario through the delegate, in the scenario's order.
         */
        public List<TDBTestStep> getTestStepList() {
            List<TDBTestStep> result = new ArrayList<TDBTestStep>();
            for (TestStep teststep : fScenarioTestObject.getScenario().getTestStepList()) {
                result.add(fDelegate.getTestStep(teststep));
            }
            return result;
        }

        @Override
        public void save(IProgressMonitor monitor) {
            fDelegate.save(monitor);
        }

        @Override
        public void saveActual() {
            fDelegate.saveActual();
        }

        public void shutdown() {
            // this class is just a helper for ScenarioTestCase,
            // do not allow it to shutdown the underlying delegate!
        }

        @Override
        public List<TDBDynamic> getDynamicObjects(IFPass passing) {
            return fDelegate.getDynamicObjects(passing);
        }

        @Override
        public List<String> getDynamicObjectNames() {
            return fDelegate.getDynamicObjectNames();
        }

        @Override
        public void deleteDynamicObject(TDBDynamic object, IProgressMonitor monitor) {
            fDelegate.deleteDynamicObject(object, monitor);
        }

        @Override
        public TDBDynamic[] createDynamicObject(TDBInterfaceObject object, String name, int size,
                TDBTestdataProvider provider) {
            return fDelegate.createDynamicObject(object, name, size, provider);
        }

        @Override
        public void addPointer(TDBPointer pointer) {
            fDelegate.addPointer(pointer);
        }

        @Override
        public TDBInterfaceObject find(String name, IFPass passing) {
            return fDelegate.find(name, passing);
        }

        @Override
        public TDBTestdataProvider getTestdataProvider() {
            return fDelegate.getTestdataProvider();
        }

        @Override
        public long nextId() {
            return fDelegate.nextId();
        }

        @Override
        public void resetId() {
            fDelegate.resetId();
        }

        @Override
        public Map<PlotParameter, File[]> getPlotValues(Plot plot, TestItem<?> testItem,
                IProgressMonitor progress) throws InterruptedException {
            return fDelegate.getPlotValues(plot, testItem, progress);
        }

        @Override
        public void copyTestData(TDBTestobject sourceTestObject, IProgressMonitor monitor) throws InterruptedException {
            fDelegate.copyTestData(sourceTestObject, monitor);
        }

        @Override
        public TDBInterfaceObject find(PlotParameter plotParameter, IFPass tdb_pass) {
            return fDelegate.find(plotParameter, tdb_pass);
        }

        @Override
        public void invalidateTestData() {
            fDelegate.invalidateTestData();
        }

        @Override
        public void invalidateTestData(TestStep teststep) {
            fDelegate.invalidateTestData(teststep);
        }

        @Override
        public TDBConverter getConverter() {
            return fDelegate.getConverter();
        }

        @Override
        public void convert(Map<TestItem<?>, TestItem<?>> testitems) {
            fDelegate.convert(testitems);
        }

        @Override
        public Set<Integer> getDefineIds() {
            return fDelegate.getDefineIds();
        }

        @Override
        public void addDefineId(int id) {
            fDelegate.addDefineId(id);
        }

        @Override
        public void removeDefineId(int id) {
            fDelegate.removeDefineId(id);
        }

        public ScenarioTDBTestobject(TDBTestobject delegate, ScenarioTestObject scenario) {
            this.fDelegate = delegate;
            this.fScenarioTestObject = scenario;
        }

        @Override
        public void createAdvancedStubfunction(IDBFunction function) {
            fDelegate.createAdvancedStubfunction(function);
        }

        @Override
        public void convertScenarioTestdata(List<TestStep[]> timesteps) {
            fDelegate.convertScenarioTestdata(timesteps);
        }

        @Override
        public TDBTestStep getTestStep(long id) {
            return fDelegate.getTestStep(id);
        }

        @Override
        public ITestDatabase getTestDatabase() {
            return fDelegate.getTestDatabase();
        }

        @Override
        public void setInterfaceChanged() {
            fDelegate.setInterfaceChanged();
        }
    }

    /**
     * Shared by callers for the lifetime of this factory and emptied by clear.
     */
    public CallTraceFactory getCallTraceFactory() {
        return fCallTraceFactory;
    }

    /**
     * Drops all cached factories while the registered listener stays in place. Later getInstance
     * calls create new factories.
     */
    public static void reset() {
        synchronized (instances) {
            instances.clear();
        }
    }
}
