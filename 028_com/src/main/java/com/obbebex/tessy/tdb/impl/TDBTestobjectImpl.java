/*
 * Builds and keeps the test-data tree of one test object: input and expected roots, each split
 * into Globals, Parameter, Return and Dynamics sections, filled from the globals, externals,
 * parameters and return value of the interface function. Per-step wrappers are created lazily and
 * cached in fTestStepMap. setTestStep loads one step's values from the TestDatabase, walks the
 * step interface with LoadVisitor and then resolves pointer targets. save and doSave run the
 * reverse path: they write dynamic objects, define ids and modified steps, using SaveVisitor and a
 * retry loop for pointers whose targets were not yet written. Every database access runs connect,
 * lock, transaction, commit, unlock, disconnect in that order, and fConverting switches loading to
 * merge dynamics by name.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.event.api.Event;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventListener;
import com.obbebex.event.api.EventService;
import com.obbebex.event.api.EventType;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.IDBDatabaseFactory;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFObjectList;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.compare.IFCmpResult;
import com.obbebex.tessy.idb.api.plots.PlotParameter;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointerBase;
import com.obbebex.tessy.idb.api.types.IFRecursivePointer;
import com.obbebex.tessy.model.common.api.DefaultTestStep;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.persistence.api.ITestDatabase;
import com.obbebex.tessy.model.persistence.api.ITestDatabaseAccessor;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBComplexObject;
import com.obbebex.tessy.tdb.api.TDBConverter;
import com.obbebex.tessy.tdb.api.TDBDatabaseAccessor;
import com.obbebex.tessy.tdb.api.TDBDynamic;
import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBInterfaceObjectFactory;
import com.obbebex.tessy.tdb.api.TDBNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBObjectList;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBProvider;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBStruct;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBType;
import com.obbebex.tessy.tdb.api.TDBTypedNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBUsercodeParser;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.api.TDBVariable;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.Dynamic;
import com.obbebex.tessy.tdb.database.TestDatabase;
import com.obbebex.tessy.tdb.parser.CTELexer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Acts as the database accessor for its steps and, through the event listener registered in the
 * constructor, drops or adds cached step wrappers when steps of the same test object are deleted
 * or created.
 */
public class TDBTestobjectImpl extends AbstractTDBTestobject implements ITestDatabaseAccessor, EventListener {
  /**
   * Section names are used both as node names in initTree and as lookup keys:
   * createSyntheticVariable, createAdvancedStubfunction and existsVariable find the Globals and
   * Parameter sections by comparing against these constants.
   */
  public static final String GLOBALS = "Globals";
  public static final String PARAMETER = "Parameter";
  public static final String RETURN = "Return";
  public static final String DYNAMICS = "Dynamics";

  private final IDBFunction fIDBFunction;
  /**
   * Set by setInterfaceChanged; save commits the interface database only while this is true and
   * clears it after a successful commit.
   */
  private boolean fIDBFUnctionChanged;

  private final TestObject fTestObject;
  /**
   * Pseudo step whose id and foreign id are 0; it is the database key under which the dynamic
   * objects shared by all steps of the test object are loaded (initDynamics) and written
   * (saveDynamics).
   */
  private final MyTestStep fTestObjectTeststep;
  private final TDBDatabaseAccessor fTDBDatabaseAccessor;
  private final TDBConverter fConverter;

  /**
   * Roots of the two trees; fInputs holds the Globals, Parameter and Dynamics sections and
   * fOutputs additionally holds Return, in the order added by initTree.
   */
  private TDBObjectList fInputs;
  private TDBObjectList fOutputs;
  /**
   * Receives the counterpart objects that are not placed in either tree, e.g. the expected twin of
   * an IN variable or both twins of an EXTERN or IRRELEVANT one, so that each interface object
   * still yields exactly two TDB objects.
   */
  private Set<TDBInterfaceObject> fOtherObjects;

  private TDBInterfaceObjectFactoryImpl fFactory;
  private ITestDatabase fITestDatabase;

  /**
   * Loaded lazily from defines.dat by getDefineIds and written back by saveDefineIds; null means
   * the file has not been read yet.
   */
  private Set<Integer> fDefineIds;

  /**
   * Flattened, unmodifiable lists of interface objects below the sections, without dynamics; they
   * are rebuilt whenever a global is added.
   */
  private List<TDBInterfaceObject> fInputsList;
  private List<TDBInterfaceObject> fOutputsList;

  /**
   * Dynamics section nodes; their children are TDBDynamic objects and an input dynamic may be
   * linked to an output one with the same name.
   */
  TDBObjectImpl fDynamicsIn;
  TDBObjectImpl fDynamicsOut;
  /**
   * Filled by saveDynamics(TestDatabase) with the value id of each dynamic; SaveVisitor reads the
   * id for every TDBDynamicImpl it saves, and a linked output dynamic is mapped to the id of its
   * input partner.
   */
  private Map<TDBDynamic, Long> fDynamicsIdMap;

  /**
   * Name to dynamic; when both an input and an output dynamic have the same name, the input one is
   * stored.
   */
  private Map<String, TDBDynamic> fDynamicsNameMap;
  /**
   * Created fresh per step by convertTestStep; maps an original dynamic name to the name it was
   * merged or renamed to during conversion.
   */
  private Map<String, String> fRenamedDynamics;
  private Map<Integer, Integer> fRecursionPointerMap;

  /**
   * The step currently loaded; getTestStep(null), getTestdataProvider and getTestStepInterface
   * read it, and several methods set it back to null to force a reload.
   */
  private TDBTestStep fTestStep;
  /**
   * Cache of step wrappers keyed by the model step; invalidateTestData locks on this map.
   */
  private Map<TestStep, TDBTestStepImpl> fTestStepMap = new HashMap<TestStep, TDBTestStepImpl>();
  /**
   * Pointers queued through addPointer while loading or saving; resolvePointer and doSave drain it
   * and then set it back to null.
   */
  private List<TDBPointer> fPointerList;
  /**
   * Interface of the loaded step: the input list, the step's input dynamics, the output list and
   * the step's output dynamics, in that order.
   */
  private List<TDBInterfaceObject> fTestStepInterface;
  /**
   * Caches for find, keyed by the names find was asked for (or qualified names when rebuilt by
   * find(null, ...)); entries are removed when a dynamic takes a name over.
   */
  private Map<String, TDBInterfaceObject> fInputObjectMap;
  private Map<String, TDBInterfaceObject> fOutputObjectMap;
  /**
   * Value id counter for saving; nextId pre-increments it, so after a reset to 0 the first id
   * handed out is 1.
   */
  private long fNextId;

  /**
   * Set by convert and convertScenarioTestdata; while true loadTeststep merges stored dynamics
   * through mergeDynamicObject instead of looking them up by name, and pointer resolution follows
   * renamed dynamics.
   */
  private boolean fConverting;
  /**
   * Both trace switches are read once from system properties when the class is loaded and default
   * to false.
   */
  private static boolean fTrace = Boolean.parseBoolean(System.getProperty("com.obbebex.tessy.tdb.trace.testobject", "false"));
  private static boolean fTraceTimes = Boolean.parseBoolean(System.getProperty("com.obbebex.tessy.tdb.database.trace.times", "false"));

  /**
   * Shortcut without expansion: the dynamics sections are created empty and no dynamics are read
   * from the database.
   */
  TDBTestobjectImpl(final TestObject testobject, final IDBFunction function) {
    this(testobject, function, false);
  }

  /**
   * Chooses the value converter, builds the interface tree (optionally with the stored dynamics)
   * and then registers for step and case events; the tree must exist before events can arrive.
   */
  TDBTestobjectImpl(final TestObject testobject, final IDBFunction function, boolean expand) {
    fTestObject = testobject;
    fIDBFunction = function;
    fTestObjectTeststep = new MyTestStep();
    fTDBDatabaseAccessor = new TDBDatabaseAccessor(fTestObject.getModule(), this);

    fInputs = new TDBObjectListImpl();
    fOutputs = new TDBObjectListImpl();

    fFactory = TDBInterfaceObjectFactoryImpl.getInstance();

    String dll_name;
    String dll_parameter;

    // With ASAP enabled the conversion library name is fixed and its parameter is the absolute
    // path of asap.dat inside the module's database folder; the configured DLL settings are then
    // not read.
    if (testobject.getBoolean("Enable ASAP", false)) {
      dll_name = "cvtasap";
      dll_parameter = (new File(fTestObject.getModule().getDatabaseFolder(), ".database/.idb/asap.dat")).getAbsolutePath();
    } else {
      dll_name = testobject.getString("Conversion DLL", "none");
      dll_parameter = testobject.expand(testobject.getString("Conversion Parameter", ""));
    }
    // An empty name or "none" in any letter case keeps the default converter; any other name loads
    // the configured library with the expanded parameter string.
    if (dll_name.isEmpty() || dll_name.equalsIgnoreCase("none")) {
      fConverter = new TDBDefaultConverter();
    } else {
      fConverter = TDBInterfaceObjectFactory.getConverter();
      fConverter.setConversionLibrary(dll_name, dll_parameter);
    }

    initTree(expand);

    // The filter lets only CREATED or DELETED step events and DELETED case events of this test
    // object through to handleEvent.
    EventFilter filter = new TessyEventFilter(fTestObject);
    Services.require(EventService.class).addWeakListener(this, filter);
  }

  @Override
  public TDBConverter getConverter() {
    return fConverter;
  }

  /**
   * Reads the dynamic objects of the whole test object: it loads the Input and Expected tables for
   * the id-0 pseudo step, merges the IN and OUT dynamics lists, builds the section children
   * through loadDynamics, and finally indexes them by name.
   */
  private void initDynamics() {
    fDynamicsIn = new TDBObjectImpl(TDBType.Dynamic, DataType.Input, DYNAMICS);
    fDynamicsOut = new TDBObjectImpl(TDBType.Dynamic, DataType.Expected, DYNAMICS);
    fDynamicsNameMap = new HashMap<String, TDBDynamic>();
    fRecursionPointerMap = new HashMap<Integer, Integer>();

    // connect throws if no database is available, so the lock and transaction steps below always
    // run against a connected database; unlock and disconnect run in finally even if loading
    // fails.
    TestDatabase database = (TestDatabase) connect();
    try {
      Set<DataType> all_tables = new HashSet<DataType>();
      // A TreeSet keeps the Dynamic ordering and drops entries that compare equal, so a dynamic
      // listed for both IN and OUT is loaded once.
      Set<Dynamic> all_dynamics = new TreeSet<Dynamic>();
      all_tables.add(DataType.Input);
      all_tables.add(DataType.Expected);
      database.lock();
      database.startLoadTransaction();
      database.load(fTestObjectTeststep, all_tables);
      List<Dynamic> dynamics;
      if ((dynamics = database.getDynamicsList(IFPass.IN)) != null && !dynamics.isEmpty()) {
        all_dynamics.addAll(dynamics);
      }
      if ((dynamics = database.getDynamicsList(IFPass.OUT)) != null && !dynamics.isEmpty()) {
        all_dynamics.addAll(dynamics);
      }
      if (!all_dynamics.isEmpty()) {
        loadDynamics(all_dynamics, fDynamicsIn, fDynamicsOut);
      }
      database.commit();
      database.commitLoadTransaction();
    } finally {
      database.unlock();
      disconnect();
    }

    TDBObjectList children;
    // Input dynamics are indexed first; an output dynamic is only added when no input dynamic of
    // the same name exists.
    if ((children = fDynamicsIn.getChildren()) != null) {
      for (TDBObject i : children) {
        TDBDynamic tdb_dynamic = (TDBDynamic) i;
        fDynamicsNameMap.put(tdb_dynamic.getName(), tdb_dynamic);
      }
    }
    if ((children = fDynamicsOut.getChildren()) != null) {
      for (TDBObject i : children) {
        TDBDynamic tdb_dynamic = (TDBDynamic) i;
        if (!fDynamicsNameMap.containsKey(tdb_dynamic.getName())) {
          fDynamicsNameMap.put(i.getName(), tdb_dynamic);
        }
      }
    }
  }

  public ITestDatabase getTestDatabase() {
    return fITestDatabase;
  }

  /**
   * Stores the connection so getTestDatabase can return it; a null from the accessor becomes a
   * RuntimeException instead of a null result.
   */
  public ITestDatabase connect() {
    fITestDatabase = fTDBDatabaseAccessor.connect();
    if (fITestDatabase == null) {
      throw new RuntimeException("Failed to connect to database.");
    }
    return fITestDatabase;
  }

  /**
   * Clears the stored connection, so getTestDatabase returns null outside a connect/disconnect
   * pair.
   */
  public void disconnect() {
    fTDBDatabaseAccessor.disconnect();
    fITestDatabase = null;
  }

  public TestObject getTestObject() {
    return fTestObject;
  }

  public IDBFunction getFunction() {
    return fIDBFunction;
  }

  /**
   * Returns the cached mutable set that addDefineId and removeDefineId change and saveDefineIds
   * writes; the static overload returns a freshly read, unmodifiable set on every call.
   */
  public Set<Integer> getDefineIds() {

    if (fDefineIds == null) {
      fDefineIds = doGetDefineIds(fTestObject);
    }
    return fDefineIds;
  }

  public static Set<Integer> getDefineIds(TestObject testobject) {
    return Collections.unmodifiableSet(doGetDefineIds(testobject));
  }

  /**
   * Reads defines.dat as comma-separated decimal integers, e.g. "3,17,42" gives {3, 17, 42}. Any
   * failure is swallowed and the ids parsed so far are kept: "3,x,5" gives {3}, and an empty file
   * gives an empty set because parsing the single empty token throws. A missing file also gives an
   * empty set.
   */
  private static Set<Integer> doGetDefineIds(TestObject testobject) {
    Set<Integer> defineIds = new HashSet<Integer>();

    File file = new File(testobject.getDatabaseFolder(), "defines.dat");

    if (file.exists()) {
      FileReader reader = null;
      StringBuilder sb = new StringBuilder();
      char[] chars = new char[512];

      try {
        reader = new FileReader(file);

        int count;

        // The file is read in 512-character chunks and only the first count characters of each
        // chunk are appended, since the last read may fill the buffer only partly.
        while (-1 != (count = reader.read(chars))) {
          for (int i = 0; i < count; i++) {
            sb.append(chars[i]);
          }
        }

        String[] ids = sb.toString().split(",");

        for (String id : ids) {
          defineIds.add(Integer.parseInt(id));
        }

      } catch (Throwable e) {
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (Throwable nope) {
          }
        }
      }
    }

    return defineIds;

  }

  /**
   * Loads the set first if needed so the added id joins the ids already on disk; adding an id that
   * is present leaves the set unchanged.
   */
  public void addDefineId(int id) {

    if (fDefineIds == null) {
      getDefineIds();
    }

    fDefineIds.add(Integer.valueOf(id));
  }

  public void removeDefineId(int id) {

    if (fDefineIds == null) {
      getDefineIds();
    }

    fDefineIds.remove(Integer.valueOf(id));
  }

  /**
   * Writes the ids comma-separated without spaces, in HashSet iteration order; nothing is written
   * if the set was never loaded, an empty set leaves an empty file, and write errors are ignored.
   */
  private void saveDefineIds() {
    FileWriter writer = null;
    boolean first = true;

    if (fDefineIds == null) {
      return;
    }

    try {
      writer = new FileWriter(new File(fTestObject.getDatabaseFolder(), "defines.dat"));

      for (Integer i : fDefineIds) {

        if (first) {
          first = false;

          writer.write(String.format("%d", i));

        } else {
          writer.write(String.format(",%d", i));

        }
      }
    } catch (Throwable e) {
      ;
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (Throwable noop) {
        }
      }
    }

  }

  public long nextId() {
    return ++fNextId;
  }

  /**
   * Sets the counter to the largest value id among the dynamics on both sides, so ids handed out
   * afterwards by nextId never collide with them; e.g. dynamics with ids 4 and 9 make the next id
   * 10.
   */
  public void resetId() {
    fNextId = 0;

    if (fDynamicsIn != null && fDynamicsIn.getChildren() != null) {
      for (TDBObject i : fDynamicsIn.getChildren()) {
        fNextId = Math.max(fNextId, ((TDBDynamic) i).getValueId());
      }
    }
    if (fDynamicsOut != null && fDynamicsOut.getChildren() != null) {
      for (TDBObject i : fDynamicsOut.getChildren()) {
        fNextId = Math.max(fNextId, ((TDBDynamic) i).getValueId());
      }
    }
  }

  /**
   * IN and INOUT both take the first branch and give the input list, OUT gives the output list,
   * and any other value including null gives an empty list.
   */
  public List<TDBInterfaceObject> getVariables(IFPass passing) {
    List<TDBInterfaceObject> result;
    if (IFPass.IN == passing || IFPass.INOUT == passing) {
      result = fInputsList;
    } else if (IFPass.OUT == passing || IFPass.INOUT == passing) {
      result = fOutputsList;
    } else {
      result = Collections.emptyList();
    }

    return Collections.unmodifiableList(result);
  }

  /**
   * Returns a copy of the current names, so later additions or deletions of dynamics do not show
   * up in the returned list.
   */
  public List<String> getDynamicObjectNames() {
    return Collections.unmodifiableList(new ArrayList<String>(fDynamicsNameMap.keySet()));
  }

  /**
   * Invalidates every cached step and forgets the current one, so the next getTestStep(null)
   * returns null until a step is set again.
   */
  public void invalidateTestData() {
    synchronized (fTestStepMap) {
      for (TDBTestStepImpl i : fTestStepMap.values()) {
        i.invalidateTestData();
      }
      fTestStep = null;
    }
  }

  /**
   * Only the matching cached wrapper is invalidated; the current step is cleared only when it is
   * that wrapper.
   */
  public void invalidateTestData(TestStep teststep) {
    synchronized (fTestStepMap) {
      TDBTestStep tdb_teststep = ((TDBTestStep) fTestStepMap.get(teststep));
      if (tdb_teststep != null) {
        tdb_teststep.invalidateTestData();

        if (fTestStep == tdb_teststep) {
          fTestStep = null;
        }
      }
    }
  }

  /**
   * Creates and caches a wrapper for every step of every test case; test items that are not test
   * cases are skipped.
   */
  public List<TDBTestStep> getTestStepList() {
    List<TestItem<?>> testcases = fTestObject.getTestCaseList();
    List<TDBTestStep> result = new ArrayList<TDBTestStep>();
    for (TestItem<?> i : testcases) {
      if (i instanceof TestCase) {
        for (TestStep j : ((TestCase) i).getTestStepList()) {
          result.add(getTestStep(j));
        }
      }
    }

    return Collections.unmodifiableList(result);
  }

  /**
   * A null step yields the current step; otherwise the current step is returned when it wraps the
   * same model step, else a cached wrapper, created and cached on first request.
   */
  public TDBTestStep getTestStep(TestStep teststep) {
    if (teststep == null) {
      return fTestStep;
    }

    if (fTestStep != null && fTestStep.getTestStep() == teststep) {
      return fTestStep;
    }

    TDBTestStepImpl result = fTestStepMap.get(teststep);

    if (result == null) {
      result = new TDBTestStepImpl(this, teststep);
      fTestStepMap.put(teststep, result);
    }

    return result;
  }

  /**
   * Searches only the cached wrappers by model step id; a step that was never requested through
   * getTestStep(TestStep) is not found and null is returned.
   */
  public TDBTestStep getTestStep(long id) {
    if (fTestStepMap != null) {
      for (Map.Entry<TestStep, TDBTestStepImpl> i : fTestStepMap.entrySet()) {
        if (i.getKey().getId() == id) {
          return i.getValue();
        }
      }
    }
    return null;
  }

  /**
   * Reloads only when a different wrapper is passed: the current step is cleared and the model
   * step is loaded again through setTestStep(TestStep).
   */
  void setTestStep(TDBTestStep teststep) {
    if (fTestStep != teststep) {
      fTestStep = null;
      setTestStep(teststep.getTestStep());
    }
  }

  /**
   * Returns the cached wrapper for the step if one exists and null otherwise; position and
   * remove_empty_teststep are not read here.
   */
  public TDBTestStep insertTestStep(TestStep teststep, int position, boolean remove_empty_teststep) {
    TDBTestStepImpl result = fTestStepMap.get(teststep);

    if (result != null) {
      return result;
    }

    return null;
  }

  /**
   * Drops the wrapper from the cache and clears the current step whether or not the removed
   * wrapper was the current one.
   */
  public void removeTestStep(TDBTestStep tdb_teststep) {
    if (tdb_teststep != null) {
      fTestStepMap.remove(tdb_teststep.getTestStep());
      fTestStep = null;
    }
  }

  public void removeTestStep(TestStep teststep) {
    if (teststep != null) {
      TDBTestStep tdb_teststep = ((TDBTestStep) fTestStepMap.get(teststep));
      if (tdb_teststep != null) {
        removeTestStep(tdb_teststep);
      }
    }
  }

  @Override
  protected TDBValue getPlotValue(PlotVariable variable, TDBInterfaceObject tdbInterfaceObject, TestStep testStep) {
    return tdbInterfaceObject.getValue();
  }

  /**
   * The collections variant loads with merge set to true, the single-argument variant with merge
   * false and no collections.
   */
  public TDBTestStep setTestStep(TestStep teststep, Collection<TDBDynamic> dynamics_inputs, Collection<TDBDynamic> dynamics_outputs) {
    return doSetTestStep(teststep, dynamics_inputs, dynamics_outputs, true);
  }

  public TDBTestStep setTestStep(TestStep teststep) {
    return doSetTestStep(teststep, null, null, false);
  }

  /**
   * The wrapper is made current before loading so that loadTeststep and its visitors work on it.
   * On any failure the stack trace is printed, the step's test data is cleared and a
   * RuntimeException is thrown whose message carries the step id, e.g. "TDB: Error loading
   * Testdata for teststep 12".
   */
  private TDBTestStep doSetTestStep(TestStep teststep, Collection<TDBDynamic> dynamics_inputs, Collection<TDBDynamic> dynamics_outputs, boolean merge) {
    fTestStep = getTestStep(teststep);

    try {
      loadTeststep(dynamics_inputs, dynamics_outputs, merge);
      return fTestStep;
    } catch (Throwable t) {
      t.printStackTrace();
      String message = "TDB: Error loading Testdata";
      if (teststep != null) {
        message += String.format(" for teststep %d", teststep.getId());
      }

      fTestStep.clearTestData();
      throw new RuntimeException(message);
    }
  }

  /**
   * A null name does not search; it rebuilds the requested search maps from the full trees (both
   * when passing is null) and returns null. With passing null the input side is searched before
   * the output side, without dynamics; IN or OUT searches that side including its dynamics; INOUT
   * and any other value return null.
   */
  public TDBInterfaceObject find(String name, IFPass passing) {
    if (name == null) {
      if (passing == null || passing.isIN()) {
        SearchMapPreparer visitor = new SearchMapPreparer(DataType.Input, fInputObjectMap = new HashMap<String, TDBInterfaceObject>());
        for (TDBObject i : fInputs) {
          i.accept(visitor);
        }
      }
      if (passing == null || passing.isOUT()) {
        SearchMapPreparer visitor = new SearchMapPreparer(DataType.Expected, fOutputObjectMap = new HashMap<String, TDBInterfaceObject>());
        for (TDBObject i : fOutputs) {
          i.accept(visitor);
        }
      }
      return null;
    }

    Collection<TDBObject> collection = new ArrayList<TDBObject>();
    // A name equal to the test object's name is turned into the return object's qualified name,
    // e.g. "calc" becomes "calc()", which initObject sets on the return value.
    String _name = name.equals(fTestObject.getName()) ? name + "()" : name;

    if (passing == null) {
      TDBInterfaceObject result = null;

      if (fInputObjectMap == null) {
        fInputObjectMap = new HashMap<String, TDBInterfaceObject>();
      }
      Map<String, TDBInterfaceObject> object_map = fInputObjectMap;
      collection.addAll(fInputsList);
      if ((result = find(_name, object_map, new FindVisitor(_name, collection))) != null) {
        return result;
      }

      if (fOutputObjectMap == null) {
        fOutputObjectMap = new HashMap<String, TDBInterfaceObject>();
      }
      object_map = fOutputObjectMap;
      collection = new ArrayList<TDBObject>();
      collection.addAll(fOutputsList);
      if ((result = find(_name, object_map, new FindVisitor(_name, collection))) != null) {
        return result;
      }

      return result;
    } else {
      Map<String, TDBInterfaceObject> object_map;

      if (IFPass.IN == passing) {
        if (fInputObjectMap == null) {
          fInputObjectMap = new HashMap<String, TDBInterfaceObject>();
        }
        object_map = fInputObjectMap;
        collection.addAll(fInputsList);
        if (fDynamicsIn.getChildren() != null) {
          collection.addAll(fDynamicsIn.getChildren());
        }
      } else if (IFPass.OUT == passing) {
        if (fOutputObjectMap == null) {
          fOutputObjectMap = new HashMap<String, TDBInterfaceObject>();
        }
        object_map = fOutputObjectMap;
        collection.addAll(fOutputsList);
        if (fDynamicsOut.getChildren() != null) {
          collection.addAll(fDynamicsOut.getChildren());
        }
      } else {
        return null;
      }

      return find(_name, object_map, new FindVisitor(_name, collection));
    }
  }

  /**
   * Answers from the cache first and falls back to walking the collection; only hits are cached,
   * so a name that is not found is searched again on every call.
   */
  private TDBInterfaceObject find(String name, Map<String, TDBInterfaceObject> object_map, FindVisitor visitor) {
    TDBInterfaceObject result;

    result = object_map.get(name);

    if (result == null) {
      result = visitor.find();

      if (result != null) {
        object_map.put(name, result);
      }
    }

    return result;
  }

  /**
   * Loads the current step's Input, Expected and Actual tables, collects the step's dynamics,
   * rebuilds the step interface, loads every interface object's data and then resolves pointer
   * targets. Requires fTestStep to be set, which doSetTestStep does before calling this.
   */
  private void loadTeststep(Collection<TDBDynamic> dynamics_inputs, Collection<TDBDynamic> dynamics_outputs, boolean merge) {
    long now = 0;
    Set<DataType> all_tables = new HashSet<DataType>();
    all_tables.add(DataType.Input);
    all_tables.add(DataType.Expected);
    all_tables.add(DataType.Actual);

    fTestStepInterface = new ArrayList<TDBInterfaceObject>();

    if (fTraceTimes) {
      now = System.currentTimeMillis();
    }

    // The inner finally commits and unlocks even when loading throws, and the outer finally always
    // disconnects afterwards, so the database is never left locked by a failed load.
    TestDatabase database = (TestDatabase) connect();

    if (fTraceTimes) {
      FileUtilities.trace("TestObject.connect(%d)\n", System.currentTimeMillis() - now);
    }

    try {
      try {
        if (fTraceTimes) {
          now = System.currentTimeMillis();
        }
        database.lock();
        database.startLoadTransaction();
        if (fTraceTimes) {
          FileUtilities.trace("TestObject.startTransaction(%d)\n", System.currentTimeMillis() - now);
        }
        if (fTraceTimes) {
          now = System.currentTimeMillis();
        }
        database.load(fTestStep.getTestStep(), all_tables);
        if (fTraceTimes) {
          FileUtilities.trace("TestObject.loadDatabase(%d)\n", System.currentTimeMillis() - now);
        }

        // LinkedHashSets keep the order in which the database lists the dynamics and hold each
        // dynamic only once even if it appears through both lists or through a link.
        Collection<TDBDynamic> teststep_dynamic_inputs = new LinkedHashSet<TDBDynamic>();
        Collection<TDBDynamic> teststep_dynamic_outputs = new LinkedHashSet<TDBDynamic>();
        if (fTraceTimes) {
          now = System.currentTimeMillis();
        }
        List<Dynamic> dynamics;

        // Each stored dynamic is mapped to a tree dynamic by name, or merged during conversion;
        // names without a tree dynamic are skipped. Each dynamic and its linked partner are sorted
        // by their own data type, so an IN entry may still add an output dynamic.
        if ((dynamics = database.getDynamicsList(IFPass.IN)) != null) {
          for (Dynamic i : dynamics) {
            TDBDynamic dynamic;
            if (fConverting) {
              dynamic = mergeDynamicObject(i);
            } else {
              dynamic = fDynamicsNameMap.get(i.getName());
            }

            if (dynamic != null) {
              if (DataType.Input == dynamic.getDataType()) {
                teststep_dynamic_inputs.add(dynamic);
              } else if (DataType.Expected == dynamic.getDataType()) {
                teststep_dynamic_outputs.add(dynamic);
              }
              if ((dynamic = dynamic.getLink()) != null) {
                if (DataType.Input == dynamic.getDataType()) {
                  teststep_dynamic_inputs.add(dynamic);
                } else if (DataType.Expected == dynamic.getDataType()) {
                  teststep_dynamic_outputs.add(dynamic);
                }
              }
            }
          }
        }

        if ((dynamics = database.getDynamicsList(IFPass.OUT)) != null) {
          for (Dynamic i : dynamics) {
            TDBDynamic dynamic;
            if (fConverting) {
              dynamic = mergeDynamicObject(i);
            } else {
              dynamic = fDynamicsNameMap.get(i.getName());
            }

            if (dynamic != null) {
              if (DataType.Expected == dynamic.getDataType()) {
                if (!teststep_dynamic_outputs.contains(dynamic)) {
                  teststep_dynamic_outputs.add(dynamic);
                }
              } else if (DataType.Input == dynamic.getDataType()) {
                if (!teststep_dynamic_inputs.contains(dynamic)) {
                  teststep_dynamic_inputs.add(dynamic);
                }
              }
              if ((dynamic = dynamic.getLink()) != null) {
                if (DataType.Expected == dynamic.getDataType()) {
                  if (!teststep_dynamic_outputs.contains(dynamic)) {
                    teststep_dynamic_outputs.add(dynamic);
                  }
                } else if (DataType.Input == dynamic.getDataType()) {
                  if (!teststep_dynamic_inputs.contains(dynamic)) {
                    teststep_dynamic_inputs.add(dynamic);
                  }
                }
              }
            }
          }
        }
        if (fTraceTimes) {
          FileUtilities.trace("TestObject.prepareDynamics(%d)\n", System.currentTimeMillis() - now);
        }

        // inputs and outputs are local copies used only for pointer resolution; fTestStepInterface
        // receives the same objects in the order inputs, input dynamics, outputs, output dynamics.
        List<TDBInterfaceObject> inputs = new ArrayList<TDBInterfaceObject>(fInputsList);
        List<TDBInterfaceObject> outputs = new ArrayList<TDBInterfaceObject>(fOutputsList);
        if (fTraceTimes) {
          now = System.currentTimeMillis();
        }
        fTestStepInterface.addAll(fInputsList);
        fTestStepInterface.addAll(teststep_dynamic_inputs);
        inputs.addAll(teststep_dynamic_inputs);
        fTestStepInterface.addAll(fOutputsList);
        fTestStepInterface.addAll(teststep_dynamic_outputs);
        outputs.addAll(teststep_dynamic_outputs);
        if (fTraceTimes) {
          FileUtilities.trace("TestObject.prepareInterface(%d)\n", System.currentTimeMillis() - now);
        }

        // The pointer list is cleared before traversing so that only pointers queued during this
        // load are resolved.
        fPointerList = null;
        if (fTraceTimes) {
          now = System.currentTimeMillis();
        }
        traverse(new LoadVisitor(this));
        if (fTraceTimes) {
          FileUtilities.trace("TestObject.traverseInterface(%d)\n", System.currentTimeMillis() - now);
        }
        if (fTraceTimes) {
          now = System.currentTimeMillis();
        }
        resolvePointer(inputs, outputs);
        if (fTraceTimes) {
          FileUtilities.trace("TestObject.resolvePointer(%d)\n", System.currentTimeMillis() - now);
        }

      } finally {
        if (fTraceTimes) {
          now = System.currentTimeMillis();
        }
        database.commit();
        database.commitLoadTransaction();
        database.unlock();
        if (fTraceTimes) {
          FileUtilities.trace("TestObject.commit(%d)\n", System.currentTimeMillis() - now);
        }
      }
    } finally {
      if (fTraceTimes) {
        now = System.currentTimeMillis();
      }
      disconnect();

      if (fTraceTimes) {
        FileUtilities.trace("TestObject.disconnect(%d)\n", System.currentTimeMillis() - now);
      }
    }

  }

  /**
   * For each queued pointer the objects on the pointer's own side are searched first and the
   * opposite side second; the search stops at the first object that becomes the target. Pointers
   * without a value that stay unresolved are reported through the trace, and the queue is emptied
   * at the end.
   */
  private void resolvePointer(List<TDBInterfaceObject> inputs, List<TDBInterfaceObject> outputs) {
    if (fPointerList != null) {
      List<TDBInterfaceObject>[] lists = new List[2];

      for (Object object : fPointerList) {
        TDBPointer tdb_pointer = (TDBPointer) object;
        TDBNodeVisitor visitor = new ResolvePointerTargetVisitor(tdb_pointer);

        if (DataType.Input == tdb_pointer.getDataType()) {
          lists[0] = inputs;
          lists[1] = outputs;
        } else {
          lists[0] = outputs;
          lists[1] = inputs;
        }

        for (List<TDBInterfaceObject> list : lists) {

          for (TDBInterfaceObject target : list) {
            target.accept(visitor);
            if (tdb_pointer.getPointerTarget() != null) {
              break;
            }
          }

          if (tdb_pointer.getPointerTarget() != null) {
            break;
          }
        }

        if (tdb_pointer.getPointerTarget() == null) {
          TDBValue tdb_value = tdb_pointer.getValue();
          if (tdb_value != null) {
            TDBPointerValueImpl tdb_pointer_value = (TDBPointerValueImpl) tdb_value;
            tdb_pointer_value.getTargetValueId();
            tdb_pointer_value.getTargetTypeId();
          } else {
            FileUtilities.trace("TDB: Failed to resolve pointer target for `%s`\n", tdb_pointer.toString());
          }
        }
      }

      fPointerList = null;
    }
  }

  /**
   * Creates the queue on first use; pointers are kept in the order they are added, and the same
   * pointer may be queued more than once.
   */
  public void addPointer(TDBPointer pointer) {
    if (fPointerList == null) {
      fPointerList = new ArrayList<TDBPointer>();
    }
    if (fTrace) {
      System.out.printf("Adding pointer %s\n", pointer.toString());
    }
    fPointerList.add(pointer);
  }

  /**
   * saveDynamics(null) only refreshes the dynamics id map from the current value ids without
   * writing. If there is no current step or it is cached, every modified cached step commits its
   * actual values inside one bulk operation; otherwise only the current step is committed.
   */
  public void saveActual() {
    saveDynamics(null);

    if (fTestStep == null || fTestStepMap.containsKey(fTestStep.getTestStep())) {
      try {
        PersistenceHelper.getInstance().startBulkOperation();
        Collection<TDBTestStepImpl> values = fTestStepMap.values();
        for (TDBTestStepImpl i : values) {
          if (i.isModified()) {
            i.commitActual();
          }
        }
      } finally {
        PersistenceHelper.getInstance().stopBulkOperation();
      }
    } else {
      fTestStep.commitActual();
    }

  }

  /**
   * Order matters: the interface database is committed first (a failure aborts the save with a
   * RuntimeException), then dynamics are written so their ids exist in fDynamicsIdMap, then define
   * ids, then the modified steps. The monitor gets one unit per cached step, modified or not.
   */
  public void save(IProgressMonitor monitor) {
    if (fIDBFUnctionChanged) {
      try {
        IDBDatabaseFactory.getInstance().commitDatabase(fTestObject.getModule(), fTestObject.getName());
        fIDBFUnctionChanged = false;
      } catch (Exception e) {
        throw new RuntimeException(String.format("Failed to save interface; %s", FileUtilities.getMessage(e)));
      }
    }

    saveDynamics();

    saveDefineIds();

    if (fTestStep == null || fTestStepMap.containsKey(fTestStep.getTestStep())) {
      try {
        PersistenceHelper.getInstance().startBulkOperation();
        Collection<TDBTestStepImpl> values = fTestStepMap.values();

        if (monitor != null) {
          monitor.beginTask("Saving test data", values.size());
          if (monitor instanceof SubProgressMonitor) {
            monitor.subTask("Saving test data");
          }
        }

        for (TDBTestStepImpl i : values) {
          if (i.isModified()) {
            i.commit();
          }
          if (monitor != null) {
            monitor.worked(1);
          }
        }
      } finally {
        if (monitor != null) {
          monitor.done();
        }
        PersistenceHelper.getInstance().stopBulkOperation();
      }
    } else {
      fTestStep.commit();
    }
  }

  /**
   * Writes one step's data in a single update transaction. For normal data the Input and Expected
   * tables are written and the step's test-data state is updated afterwards; with actual set only
   * the outputs are written into the Actual table and the state is left alone.
   */
  void doSave(TDBTestStep tdb_teststep, boolean actual) {
    TestStep teststep = tdb_teststep.getTestStep();
    boolean complete_data = false;
    boolean some_data = false;

    TestDatabase database = (TestDatabase) connect();
    try {
      fPointerList = null;
      // Restarts value ids just above the largest dynamic id so new ids cannot clash with the ids
      // of the dynamics written by saveDynamics.
      resetId();
      database.lock();
      database.startUpdateTransaction(teststep, actual);

      // Before normal saves every non-dynamic object loses its value id, so each save hands out
      // fresh ids in visiting order.
      if (!actual) {
        PrepareSaveVisitor prepareSaveVisitor = new PrepareSaveVisitor();
        for (TDBObject i : fInputs) {
          i.accept(prepareSaveVisitor);
        }
        for (TDBObject i : fOutputs) {
          i.accept(prepareSaveVisitor);
        }
      }
      List<TDBInterfaceObject> inputs;
      if (actual) {
        inputs = null;

      } else {
        inputs = new ArrayList<TDBInterfaceObject>(tdb_teststep.getDynamicObjects(IFPass.IN));
        inputs.addAll(fInputsList);
      }
      List<TDBInterfaceObject> outputs = new ArrayList<TDBInterfaceObject>(tdb_teststep.getDynamicObjects(IFPass.OUT));
      outputs.addAll(fOutputsList);

      if (fTrace) {
        List<TDBObject> all = new ArrayList<TDBObject>();
        if (inputs != null)
          all.addAll(inputs);
        all.addAll(outputs);
        ((TDBTestStepImpl) tdb_teststep).dump("save", all);
      }

      if (!actual) {
        SaveVisitor visitor = new SaveVisitor(this, tdb_teststep, DataType.Input);

        for (TDBObject i : inputs) {
          i.accept(visitor);
        }
        // Completeness is judged on inputs only, while "some data" may come from inputs or
        // expected outputs.
        complete_data = visitor.completeData();
        some_data = visitor.someData();

        visitor = new SaveVisitor(this, tdb_teststep, DataType.Expected);
        for (TDBObject i : outputs) {
          i.accept(visitor);
        }
        some_data |= visitor.someData();

      } else {
        SaveVisitor visitor = new SaveVisitor(this, tdb_teststep, DataType.Actual);
        for (TDBObject i : outputs) {
          i.accept(visitor);
        }
      }

      // Pointers whose target was not yet written are queued again while saving. Each round saves
      // the queued pointers into a fresh queue: an empty queue ends the loop, a shrinking queue
      // retries, and a queue of unchanged size first retargets each pointer to the same-named
      // object on the opposite side; if the size is still unchanged after that, the failures are
      // traced and the loop stops. E.g. 3 queued, 1 requeued, then 1 again triggers the retarget;
      // 1 again ends it.
      boolean pointer_targets_reassingned = false;
      if (fPointerList != null) {
        int size;
        while ((size = fPointerList.size()) > 0) {
          List<TDBPointer> pointer_list = new ArrayList<TDBPointer>(fPointerList);
          fPointerList = null;
          for (TDBObject i : pointer_list) {
            TDBInterfaceObjectImpl tdb_interface_object = (TDBInterfaceObjectImpl) i;
            tdb_interface_object.saveData(tdb_interface_object.getValueId(), actual);
          }
          if (fPointerList == null) {
            break;
          } else if (size == fPointerList.size()) {
            if (pointer_targets_reassingned) {
              for (TDBObject tdb_object : fPointerList) {
                TDBPointerImpl tdb_pointer = (TDBPointerImpl) tdb_object;
                TDBInterfaceObject tdb_target = tdb_pointer.getPointerTarget() instanceof TDBInterfaceObject ? (TDBInterfaceObject) tdb_pointer.getPointerTarget() : null;
                if (tdb_target != null) {
                  FileUtilities.trace("Failed to save pointer value for `%s`; target value `%s`wasn't saved.\n", tdb_pointer.getQualifiedName(), tdb_target);
                } else {
                  FileUtilities.trace("Failed to save pointer value for `%s`.\n", tdb_pointer.getQualifiedName());
                }
              }
              break;
            } else {
              pointer_targets_reassingned = true;
              for (TDBObject tdb_object : fPointerList) {
                TDBPointerImpl tdb_pointer = (TDBPointerImpl) tdb_object;
                TDBInterfaceObject tdb_target = tdb_pointer.getPointerTarget() instanceof TDBInterfaceObject ? (TDBInterfaceObject) tdb_pointer.getPointerTarget() : null;
                if (tdb_target != null) {
                  // A target on the input side is looked up among the outputs and vice versa, by
                  // its qualified name.
                  IFPass if_pass = tdb_target.getDataType() == DataType.Input ? IFPass.OUT : IFPass.IN;
                  tdb_target = find(tdb_target.getQualifiedName(), if_pass);
                  if (tdb_target != null) {
                    tdb_pointer.setPointerTarget(tdb_target);
                  }
                }
              }
            }
          }
        }

        fPointerList = null;
      }
      database.commitUpdateTransaction();
      database.commit();

      // Complete inputs mark the step as having test data and being executable, partial data marks
      // only test data, and no data clears the state.
      if (!actual) {
        if (complete_data) {
          teststep.setTestDataChanged(new TestDataState[] { TestDataState.TESTDATA, TestDataState.EXECUTEABLE });
        } else if (some_data) {
          teststep.setTestDataChanged(new TestDataState[] { TestDataState.TESTDATA });
        } else {
          teststep.setTestDataChanged(new TestDataState[] {});
        }
      }
    } finally {
      database.unlock();
      disconnect();
    }
  }

  private List<TDBInterfaceObject> getInputsList() {
    return getInterfaceObjects(fInputs);
  }

  private List<TDBInterfaceObject> getOutputsList() {
    return getInterfaceObjects(fOutputs);
  }

  private List<TDBInterfaceObject> getInterfaceObjects(TDBObjectList parents) {
    List<TDBInterfaceObject> result = new ArrayList<TDBInterfaceObject>();

    for (TDBObject i : parents) {
      getInterfaceObjects(i, result);
    }

    return result;
  }

  /**
   * Collects interface objects below a section: direct interface-object children are added as they
   * are, without descending into them, other nodes are searched recursively, and dynamics are
   * skipped at every level.
   */
  private void getInterfaceObjects(TDBObject parent, List<TDBInterfaceObject> list) {

    if (parent instanceof TDBDynamic) {
      return;
    } else if (parent instanceof TDBInterfaceObject) {
      list.add((TDBInterfaceObject) parent);
    } else {
      TDBObjectList children;
      if ((children = parent.getChildren()) != null && !children.isEmpty()) {
        for (TDBObject i : children) {
          if (!(i instanceof TDBDynamic)) {
            if (i instanceof TDBInterfaceObject) {
              list.add((TDBInterfaceObject) i);
            } else {
              getInterfaceObjects(i, list);
            }
          }
        }
      }
    }
  }

  public Collection<? extends TDBObject> getInputs() {
    return Collections.unmodifiableCollection(fInputs);
  }

  public Collection<? extends TDBObject> getOutputs() {
    return Collections.unmodifiableCollection(fOutputs);
  }

  public Collection<? extends TDBObject> getOther() {
    return Collections.unmodifiableCollection(fOtherObjects);
  }

  /**
   * Returns a snapshot of one dynamics section; INOUT or any other value gives an empty list.
   */
  public List<TDBDynamic> getDynamicObjects(IFPass passing) {
    List<TDBDynamic> result = new ArrayList<TDBDynamic>();
    if (IFPass.IN == passing) {
      TDBObjectList children;
      if (fDynamicsIn != null && (children = fDynamicsIn.getChildren()) != null) {
        for (TDBObject i : children) {
          result.add((TDBDynamic) i);
        }
      }
    } else if (IFPass.OUT == passing) {
      TDBObjectList children;
      if (fDynamicsOut != null && (children = fDynamicsOut.getChildren()) != null) {
        for (TDBObject i : children) {
          result.add((TDBDynamic) i);
        }
      }
    }

    return Collections.unmodifiableList(result);
  }

  /**
   * Empty while no step is current; otherwise the interface built by the last loadTeststep,
   * wrapped so callers cannot change it.
   */
  public List<TDBInterfaceObject> getTestStepInterface() {
    List<TDBInterfaceObject> result = null;

    if (fTestStep == null) {
      result = Collections.emptyList();
    } else {
      result = fTestStepInterface;
    }

    return Collections.unmodifiableList(result);
  }

  public void traverse(TDBNodeVisitor visitor) {
    for (TDBInterfaceObject i : getTestStepInterface()) {
      i.accept(visitor);
    }
  }

  /**
   * Adds to the input or output dynamics section; INOUT and other values add nothing.
   */
  void addDynamicObject(IFPass passing, TDBDynamic tdb_object) {
    if (IFPass.IN == passing) {
      fDynamicsIn.addChild(tdb_object);
    } else if (IFPass.OUT == passing) {
      fDynamicsOut.addChild(tdb_object);
    }
  }

  /**
   * Writes the shared dynamics under the id-0 pseudo step with ids counted from 1; the commit and
   * unlock calls sit in finally, so they run even if writing a dynamic throws.
   */
  private void saveDynamics() {
    TestDatabase database = (TestDatabase) connect();
    try {
      fNextId = 0;
      database.lock();
      database.startUpdateTransaction(fTestObjectTeststep, false);
      saveDynamics(database);
    } finally {
      database.commitUpdateTransaction();
      database.commit();
      database.unlock();
      disconnect();
    }
  }

  /**
   * Input dynamics are written first, each taking the next id; a linked output partner is mapped
   * to its input's id and not written again, and unlinked output dynamics take the following ids.
   * E.g. input A linked to output A', input B and unlinked output C are passed ids 1, 2 and 3,
   * with A' mapped to A's id. With a null database nothing is written and the map just records the
   * current ids.
   */
  private void saveDynamics(TestDatabase database) {
    fDynamicsIdMap = new HashMap<TDBDynamic, Long>();
    TDBObjectList children;
    if ((children = fDynamicsIn.getChildren()) != null) {
      for (TDBObject i : children) {
        TDBDynamic tdb_dynamic = (TDBDynamic) i;
        if (database != null) {
          tdb_dynamic.save(database, nextId());
        }
        fDynamicsIdMap.put(tdb_dynamic, Long.valueOf(tdb_dynamic.getValueId()));
        TDBDynamic tdb_dynamic_link;
        if ((tdb_dynamic_link = tdb_dynamic.getLink()) != null) {
          fDynamicsIdMap.put(tdb_dynamic_link, Long.valueOf(tdb_dynamic.getValueId()));
        }
      }
    }
    if ((children = fDynamicsOut.getChildren()) != null) {
      for (TDBObject i : children) {
        TDBDynamic tdb_dynamic = (TDBDynamic) i;
        if (tdb_dynamic.getLink() == null) {
          if (database != null) {
            tdb_dynamic.save(database, nextId());
          }
          fDynamicsIdMap.put(tdb_dynamic, Long.valueOf(tdb_dynamic.getValueId()));
        }
      }
    }
  }

  /**
   * Builds the fixed section layout, creates the dynamics sections (loading stored dynamics only
   * when requested), fills the sections from the interface function and then derives the flattened
   * lists. Globals and externals both go into the Globals sections; the return value goes only to
   * the output side.
   */
  private void initTree(boolean load_dynamics) {
    TDBObjectImpl globals_in = new TDBObjectImpl(TDBType.Global, DataType.Input, GLOBALS);
    TDBObjectImpl globals_out = new TDBObjectImpl(TDBType.Global, DataType.Expected, GLOBALS);
    TDBObjectImpl parameter_in = new TDBObjectImpl(TDBType.Parameter, DataType.Input, PARAMETER);
    TDBObjectImpl parameter_out = new TDBObjectImpl(TDBType.Parameter, DataType.Expected, PARAMETER);
    TDBObjectImpl return_out = new TDBObjectImpl(TDBType.Return, DataType.Expected, RETURN);

    if (load_dynamics) {
      initDynamics();
    } else {
      fDynamicsIn = new TDBObjectImpl(TDBType.Dynamic, DataType.Input, DYNAMICS);
      fDynamicsOut = new TDBObjectImpl(TDBType.Dynamic, DataType.Expected, DYNAMICS);
      fDynamicsIdMap = Collections.emptyMap();
      fDynamicsNameMap = Collections.emptyMap();
    }

    fInputs.add(globals_in);
    fInputs.add(parameter_in);
    fInputs.add(fDynamicsIn);

    fOutputs.add(globals_out);
    fOutputs.add(parameter_out);
    fOutputs.add(return_out);
    fOutputs.add(fDynamicsOut);

    fOtherObjects = new HashSet<TDBInterfaceObject>();

    initList(fIDBFunction.getGlobals(), globals_in, globals_out);
    initList(fIDBFunction.getExternals(), globals_in, globals_out);
    initList(fIDBFunction.getParameter(), parameter_in, parameter_out);
    initObject(DataType.Expected, fIDBFunction.getReturn(), return_out);

    fInputsList = Collections.unmodifiableList(getInputsList());
    fOutputsList = Collections.unmodifiableList(getOutputsList());

    if (fTrace) {
      TDBNodeVisitor printer = new TDBNodeVisitor() {
        @Override
        public boolean visit(TDBObject object) {
          System.out.println(object);
          return true;
        }
      };
      List<TDBInterfaceObject> objects = new ArrayList<TDBInterfaceObject>();
      objects.addAll(fInputsList);
      objects.addAll(fOutputsList);
      for (TDBInterfaceObject i : objects) {
        i.accept(printer);
      }
    }
  }

  /**
   * Places each interface object by its passing: IN goes into the input section and OUT into the
   * output section, each with its twin kept aside in fOtherObjects; INOUT goes into both sections;
   * EXTERN, IRRELEVANT and any other passing put both twins into fOtherObjects only.
   */
  private void initList(IFObjectList object_list, TDBObject input_list, TDBObject output_list) {
    if (object_list != null) {
      for (Object j : object_list) {
        IFObject object = (IFObject) j;
        switch (object.getPassing()) {
          case IN:
            input_list.addChild(fFactory.createObject(this, DataType.Input, null, object));
            fOtherObjects.add(fFactory.createObject(this, DataType.Expected, null, object));
            break;
          case OUT:
            fOtherObjects.add(fFactory.createObject(this, DataType.Input, null, object));
            output_list.addChild(fFactory.createObject(this, DataType.Expected, null, object));
            break;
          case INOUT:
            input_list.addChild(fFactory.createObject(this, DataType.Input, null, object));
            output_list.addChild(fFactory.createObject(this, DataType.Expected, null, object));
            break;
          case EXTERN:
          case IRRELEVANT:
          default:
            fOtherObjects.add(fFactory.createObject(this, DataType.Input, null, object));
            fOtherObjects.add(fFactory.createObject(this, DataType.Expected, null, object));
        }
      }
    }
  }

  /**
   * The return value gets the qualified name "<function>()" so that find can match the test
   * object's name against it.
   */
  private void initObject(DataType data_type, IFObject if_object, TDBObject tdb_object) {
    if (if_object != null) {
      TDBObject child = fFactory.createObject(this, data_type, null, if_object);
      tdb_object.addChild(child);

      if (IFScope.RETURN == if_object.getScope()) {
        ((TDBInterfaceObjectImpl) child).setQualifiedfName(fIDBFunction.getName() + "()");
      }
    }
  }

  /**
   * Turns stored dynamics into tree dynamics: the interface type is looked up by the stored type
   * id, and for pointer types the passing of the pointer target decides the sides. An input node
   * is created for IN passing, an output node for OUT, and when both exist they are linked.
   * Dynamics whose type is not found are traced and skipped.
   */
  private void loadDynamics(Collection<Dynamic> dynamics, TDBObject inputs, TDBObject outputs) {
    for (Dynamic i : dynamics) {
      String name = i.getName();
      long value_id = i.getValueId();
      int dimension = i.getDimension();


      IFObject if_object = fIDBFunction.findId(255, (int) i.getTypeId(), true);


      IFPass object_passing = null;

      if (if_object instanceof IFPointerBase) {
        object_passing = ((IFPointerBase) if_object).getTarget().getPassing();
      } else if (if_object != null) {
        object_passing = if_object.getPassing();
      }

      if (if_object != null) {
        TDBDynamicImpl tdb_dynamic_in;
        TDBDynamicImpl tdb_dynamic_out;
        boolean create_in;
        boolean create_out;

        tdb_dynamic_in = tdb_dynamic_out = null;
        create_in = object_passing.isIN();
        create_out = object_passing.isOUT();


        if (create_in) {
          tdb_dynamic_in = new TDBDynamicImpl(this, inputs, name, value_id, dimension, if_object);
          tdb_dynamic_in.setPassing(IFPass.IN);
          inputs.addChild(tdb_dynamic_in);
        }

        if (create_out) {
          tdb_dynamic_out = new TDBDynamicImpl(this, outputs, name, value_id, dimension, if_object);
          tdb_dynamic_out.setPassing(IFPass.OUT);
          outputs.addChild(tdb_dynamic_out);
        }

        if (tdb_dynamic_in != null && tdb_dynamic_out != null) {
          tdb_dynamic_in.link(tdb_dynamic_out);
        }
      } else {
        FileUtilities.trace("TDB#warning#Interface object for dynamic object `%s` not found; object deleted.", (name == null || name.isEmpty()) ? "<unknown>" : name);
      }
    }
  }

  public TDBTestdataProvider getTestdataProvider() {
    return fTestStep;
  }

  /**
   * Removes the dynamic and its linked partner from every cached step first, then from the name
   * map and from their sections. The monitor gets one unit per cached step, and a null monitor is
   * replaced by a no-op one.
   */
  public void deleteDynamicObject(TDBDynamic object, IProgressMonitor monitor) {
    if (monitor == null) {
      monitor = new NullProgressMonitor();
    }

    TDBDynamic tdb_link;
    Collection<TDBTestStepImpl> teststeps = fTestStepMap.values();
    int size = teststeps.size();

    monitor.beginTask("Deleting object", size);

    try {
      tdb_link = object.getLink();

      for (TDBTestStep i : teststeps) {
        i.removeDynamicObject((DataType.Input == object.getDataType()) ? IFPass.IN : IFPass.OUT, object);

        if (tdb_link != null) {
          i.removeDynamicObject((DataType.Input == tdb_link.getDataType()) ? IFPass.IN : IFPass.OUT, tdb_link);
        }
        monitor.worked(1);
      }

      fDynamicsNameMap.remove(object.getName());

      if (DataType.Input == object.getDataType()) {
        fDynamicsIn.removeChild(object);
      } else {
        fDynamicsOut.removeChild(object);
      }

      if (tdb_link != null) {
        if (DataType.Input == tdb_link.getDataType()) {
          fDynamicsIn.removeChild(tdb_link);
        } else {
          fDynamicsOut.removeChild(tdb_link);
        }
      }
    } finally {
      monitor.done();
    }
  }

  /**
   * Returns null when the name is already taken; otherwise creates a global in the interface
   * database and an input and expected object for it. Each object is added to its Globals section
   * and to the search cache under its own name. The flattened lists are rebuilt so the new global
   * takes part in loading and saving, and the interface object is then marked IRRELEVANT. Either
   * array element may be null if the factory returns no object.
   */
  public TDBInterfaceObject[] createSyntheticVariable(String name, final String type) {
    TDBInterfaceObject[] result;

    if (existsVariable(name)) {
      return null;
    }

    IFObject if_object = fIDBFunction.getIDBDatabase().createGlobal(fIDBFunction, name, type);
    TDBInterfaceObject in_object = fFactory.createObject(this, DataType.Input, if_object);
    TDBInterfaceObject out_object = fFactory.createObject(this, DataType.Expected, if_object);

    if (in_object != null) {
      for (TDBObject i : fInputs) {
        if (GLOBALS.equals(i.getName())) {
          i.addChild(in_object);
          break;
        }
      }
      if (fInputObjectMap == null) {
        fInputObjectMap = new HashMap<String, TDBInterfaceObject>();
      }
      fInputObjectMap.put(in_object.getName(), in_object);
    }

    if (out_object != null) {
      for (TDBObject i : fOutputs) {
        if (GLOBALS.equals(i.getName())) {
          i.addChild(out_object);
          break;
        }
      }
      if (fOutputObjectMap == null) {
        fOutputObjectMap = new HashMap<String, TDBInterfaceObject>();
      }
      fOutputObjectMap.put(out_object.getName(), out_object);
    }

    fInputsList = Collections.unmodifiableList(getInputsList());
    fOutputsList = Collections.unmodifiableList(getOutputsList());
    if_object.updatePassing(IFPass.IRRELEVANT);

    result = new TDBInterfaceObject[] { in_object, out_object };

    return result;
  }

  /**
   * For every variable of the stub, an input object is created when its passing includes IN and an
   * expected object when it includes OUT; both are placed under Globals and cached. The flattened
   * lists are rebuilt once after the loop, and each interface object is marked IRRELEVANT
   * afterwards.
   */
  public void createAdvancedStubfunction(IDBFunction function) {
    IFObjectList variables = fIDBFunction.getAdvancedStubVariables(function);
    if ((variables != null && !variables.isEmpty())) {
      for (IFObject if_object : variables) {
        TDBInterfaceObject in_object = null;
        TDBInterfaceObject out_object = null;

        if (if_object.getPassing().isIN()) {
          in_object = fFactory.createObject(this, DataType.Input, if_object);
        }
        if (if_object.getPassing().isOUT()) {
          out_object = fFactory.createObject(this, DataType.Expected, if_object);
        }

        if (in_object != null) {
          for (TDBObject i : fInputs) {
            if (GLOBALS.equals(i.getName())) {
              i.addChild(in_object);
              break;
            }
          }
          if (fInputObjectMap == null) {
            fInputObjectMap = new HashMap<String, TDBInterfaceObject>();
          }
          fInputObjectMap.put(in_object.getName(), in_object);
        }

        if (out_object != null) {
          for (TDBObject i : fOutputs) {
            if (GLOBALS.equals(i.getName())) {
              i.addChild(out_object);
              break;
            }
          }
          if (fOutputObjectMap == null) {
            fOutputObjectMap = new HashMap<String, TDBInterfaceObject>();
          }
          fOutputObjectMap.put(out_object.getName(), out_object);
        }
        if_object.updatePassing(IFPass.IRRELEVANT);
      }
      fInputsList = Collections.unmodifiableList(getInputsList());
      fOutputsList = Collections.unmodifiableList(getOutputsList());
    }
  }

  /**
   * Strips trailing array suffixes before comparing, e.g. "buf[3][4]" and "buf[]" both become
   * "buf". The name counts as taken when it equals the test object name, a dynamic's name, or the
   * name of a direct child of a Globals or Parameter section on either side; nested members are
   * not checked.
   */
  private boolean existsVariable(String name) {
    name = name.replaceAll("(\\[[0-9]*\\])+$", "");

    if (fTestObject.getName().equals(name)) {
      return true;
    }
    if (fDynamicsNameMap != null && fDynamicsNameMap.containsKey(name)) {
      return true;
    }
    for (TDBObjectList list : new TDBObjectList[] { fInputs, fOutputs }) {
      for (TDBObject section : list) {
        if (GLOBALS.equals(section.getName()) || PARAMETER.equals(section.getName())) {
          TDBObjectList children = section.getChildren();
          if (children != null) {
            for (TDBObject tdb_object : children) {
              if (name.equals(tdb_object.getName())) {
                return true;
              }
            }
          }
        }
      }
    }

    return false;
  }

  /**
   * Creates the dynamic object a pointer points to. Only pointers are accepted: the target type is
   * the recursion target for recursive pointers and the pointer target otherwise; anything else
   * returns an array of two nulls. The target's passing decides which sides get a dynamic, and
   * both sides are linked when created. The name is registered and removed from the search caches
   * so find resolves it anew. A given provider also registers the dynamic and points the pointer
   * at it by name.
   */
  public TDBDynamic[] createDynamicObject(TDBInterfaceObject object, String name, int size, TDBTestdataProvider provider) {
    TDBDynamic[] result = new TDBDynamic[2];
    IFObject if_object = null;
    TDBPointer tdb_pointer = null;

    if (object instanceof TDBPointer) {
      tdb_pointer = (TDBPointer) object;
      if (tdb_pointer.getInterfaceObject() instanceof IFRecursivePointer) {
        if_object = ((IFRecursivePointer) tdb_pointer.getInterfaceObject()).getRecursionTarget();
      } else {
        if_object = ((IFPointerBase) tdb_pointer.getInterfaceObject()).getTarget();
      }
    }
    if (if_object == null) {
      return result;
    }

    IFPass passing = if_object.getPassing();
    DataType data_type = tdb_pointer.getDataType();

    TDBDynamic tdb_in_dynamic;
    TDBDynamic tdb_out_dynamic;
    TDBDynamic tdb_dynamic;

    tdb_in_dynamic = tdb_out_dynamic = tdb_dynamic = null;

    // When the target is itself a pointer, its own target's passing applies, and IRRELEVANT or
    // EXTERN passing creates nothing.
    if (if_object instanceof IFPointerBase) {
      passing = ((IFPointerBase) if_object).getTarget().getPassing();
      if (passing == IFPass.IRRELEVANT || passing == IFPass.EXTERN) {
        return result;
      }
    }

    if (IFPass.IN == passing || IFPass.INOUT == passing) {
      tdb_in_dynamic = TDBInterfaceObjectFactory.createDynamicObject(this, DataType.Input, fDynamicsIn, name, size, if_object);
    }

    if (IFPass.OUT == passing || IFPass.INOUT == passing) {
      tdb_out_dynamic = TDBInterfaceObjectFactory.createDynamicObject(this, DataType.Expected, fDynamicsOut, name, size, if_object);
    }

    if (tdb_in_dynamic != null && tdb_out_dynamic != null) {
      tdb_in_dynamic.link(tdb_out_dynamic);
      fDynamicsNameMap.put(name, tdb_in_dynamic);
      fDynamicsIn.addChild(tdb_in_dynamic);
      fDynamicsOut.addChild(tdb_out_dynamic);
      if (fInputObjectMap != null) {
        fInputObjectMap.remove(name);
      }
      if (fOutputObjectMap != null) {
        fOutputObjectMap.remove(name);
      }
      tdb_dynamic = tdb_in_dynamic;
    } else if (tdb_in_dynamic != null) {
      fDynamicsNameMap.put(name, tdb_in_dynamic);
      fDynamicsIn.addChild(tdb_in_dynamic);
      if (fInputObjectMap != null) {
        fInputObjectMap.remove(name);
      }
      tdb_dynamic = tdb_in_dynamic;
    } else if (tdb_out_dynamic != null) {
      fDynamicsNameMap.put(name, tdb_out_dynamic);
      fDynamicsOut.addChild(tdb_out_dynamic);
      if (fOutputObjectMap != null) {
        fOutputObjectMap.remove(name);
      }
      tdb_dynamic = tdb_out_dynamic;
    }

    if (provider != null && tdb_dynamic != null) {
      provider.addDynamicObject(passing, tdb_dynamic);
      provider.setPointerValue(tdb_pointer, data_type, null, name, tdb_dynamic.getTDBObject());
    }

    result[0] = tdb_in_dynamic;
    result[1] = tdb_out_dynamic;

    return result;
  }

  boolean isConverting() {
    return fConverting;
  }

  /**
   * Follows a conversion rename first, e.g. a stored "p" renamed to "p_1" is looked up as "p_1",
   * and returns the dynamic only when its type id equals type_id, otherwise null. fRenamedDynamics
   * must have been created by convertTestStep before this is called.
   */
  TDBDynamic existDynamicObject(String name, long type_id) {
    TDBDynamic tdb_dynamic = null;
    if (name != null) {

      String renamed = fRenamedDynamics.get(name);
      if (renamed != null) {
        name = renamed;
      }

      if ((tdb_dynamic = fDynamicsNameMap.get(name)) != null) {
        if (tdb_dynamic.getTypeId() != type_id) {
          tdb_dynamic = null;
        }
      }

    }

    return tdb_dynamic;
  }

  /**
   * Converts the whole test object: user code, declarations and definitions, stub code and the
   * object's prolog/epilog first, then for each test case its prolog/epilog and for each of its
   * steps the prolog/epilog and the test data. parser.convert(null, null) is called once after all
   * steps, an optional "<name>.cte" file is processed with errors ignored, and everything is saved
   * without a progress monitor.
   */
  public void convert(Map<TestItem<?>, TestItem<?>> testitems) {
    fConverting = true;

    TDBUsercodeParser parser = TDBFactory.getUsercodeParser((TessyObject) fTestObject);

    parser.convert((TessyObject) fTestObject, testitems);
    TDBFactory.createDeclarationDefinitionsProvider(fTestObject, null).convert();
    TDBFactory.createStubCodeProvider(fTestObject, null).convert();
    TDBFactory.createPrologEpilogProvider((TestItem) fTestObject, TDBProvider.Representation.INTERN).convert();

    for (TestItem<?> i : fTestObject.getTestCaseList()) {
      if (i instanceof TestCase) {

        TDBFactory.createPrologEpilogProvider(i, TDBProvider.Representation.INTERN).convert();

        for (TestStep j : ((TestCase) i).getTestStepList()) {
          TDBFactory.createPrologEpilogProvider((TestItem) j, TDBProvider.Representation.INTERN).convert();

          convertTestStep(j);
        }
      }
    }

    parser.convert(null, null);


    File cte_file = new File(fTestObject.getDatabaseFolder(), fTestObject.getName() + ".cte");
    if (cte_file.exists()) {
      try {
        new CTELexer(this, cte_file);
      } catch (Throwable e) {
      }
    }

    save(null);
  }

  /**
   * Each array holds a first step and optionally a second. For a pair, the first step's expected
   * values and the second step's input values are set to ignore after conversion, so only the
   * first step's inputs and the second step's expectations keep data.
   */
  public void convertScenarioTestdata(List<TestStep[]> timesteps) {
    fConverting = true;

    for (TestStep[] i : timesteps) {
      TestStep first = i[0];
      TestStep last = i.length > 1 ? i[1] : null;


      TDBTestStepImpl teststep = convertTestStep(first);


      if (last != null) {
        // fTestStepInterface at this point is the interface just loaded for the first step,
        // because convertTestStep reloads the step and rebuilds it.
        new SetIgnoreVisitor(fTestStepInterface, teststep, DataType.Expected);

        teststep = convertTestStep(last);

        new SetIgnoreVisitor(fTestStepInterface, teststep, DataType.Input);
      }
    }

    save(null);
    fConverting = false;
  }

  /**
   * Starts a new rename map for each step, loads the step in merge mode (so stored dynamics are
   * merged into the tree) and lets the step convert its data.
   */
  private TDBTestStepImpl convertTestStep(TestStep teststep) {
    fRenamedDynamics = new HashMap<String, String>();
    TDBTestStepImpl result = (TDBTestStepImpl) doSetTestStep(teststep, null, null, true);
    result.convert();
    return result;
  }

  /**
   * Returns a tree dynamic for a stored one. An unknown name creates a new dynamic, and a
   * compatible one is reused. For an incompatible one, the suffixes "_1", "_2" and so on are
   * tried: the first compatible existing dynamic with such a name is reused, otherwise the first
   * name used by neither a dynamic nor an interface object is created. E.g. "buf" clashing with an
   * incompatible "buf_1" and a free "buf_2" creates "buf_2". In both renamed cases the rename is
   * recorded.
   */
  private TDBDynamic mergeDynamicObject(Dynamic dynamic) {
    TDBDynamic tdb_dynamic = fDynamicsNameMap.get(dynamic.getName());

    if (tdb_dynamic == null) {
      tdb_dynamic = createDynamic(null, dynamic);
    } else if (!(isCompatibleObject(dynamic, tdb_dynamic))) {
      String new_name = null;
      int i = 1;
      while (new_name == null) {
        String name = String.format("%s_%d", dynamic.getName(), i++);
        if ((tdb_dynamic = fDynamicsNameMap.get(name)) != null) {
          if (isCompatibleObject(dynamic, tdb_dynamic)) {
            fRenamedDynamics.put(dynamic.getName(), tdb_dynamic.getName());
            return tdb_dynamic;
          }
        } else {
          TDBInterfaceObject tdb_object = find(name, null);
          if (tdb_object == null) {
            new_name = name;
          }
        }
      }
      tdb_dynamic = createDynamic(new_name, dynamic);
      fRenamedDynamics.put(dynamic.getName(), new_name);
    }

    return tdb_dynamic;
  }

  /**
   * Compatible means equal interface type id and value id with equal size, where a size difference
   * alone makes it incompatible. Otherwise the two interface types are compared and count as
   * compatible unless the comparison reports NOT_EQUAL. When compatible, the tree dynamic and its
   * link take over the stored value id, and a differing type id is handed to the current step. Ids
   * are compared after narrowing to int.
   */
  private boolean isCompatibleObject(Dynamic dynamic, TDBDynamic tdb_dynamic) {
    boolean compatible = false;

    int dynamic_id = (int) dynamic.getTypeId();
    int dynamic_value_id = (int) dynamic.getValueId();

    int tdb_dynamic_id = tdb_dynamic.getInterfaceObject().getId();
    int tdb_dynamic_value_id = (int) tdb_dynamic.getValueId();

    if (tdb_dynamic_id == dynamic_id && tdb_dynamic_value_id == dynamic_value_id) {
      int dynamic_size = dynamic.getDimension();
      int tdb_dynamic_size = tdb_dynamic.getSize();
      if (tdb_dynamic_size != dynamic_size) {
        return false;
      }
      compatible = true;
    }
    if (!compatible) {

      IFObject if_dynamic = fIDBFunction.findId(255, dynamic_id, true);
      IFObject if_tdb_dynamic = fIDBFunction.findId(255, tdb_dynamic_id, true);

      if (if_dynamic != null && if_tdb_dynamic != null) {
        compatible = (IFCmpResult.NOT_EQUAL != if_dynamic.compare(if_tdb_dynamic));
      }
    }

    if (compatible) {
      if (tdb_dynamic_value_id != dynamic_value_id) {
        tdb_dynamic.setValueId(dynamic_value_id);

        TDBDynamic tdb_dynamic_link = tdb_dynamic.getLink();

        if (tdb_dynamic_link != null) {
          tdb_dynamic_link.setValueId(dynamic_value_id);
        }
      }

      if (tdb_dynamic_id != dynamic_id) {

        ((TDBTestStepImpl) fTestStep).setDynamicTypeId(tdb_dynamic, dynamic_id);

      }
    }

    return compatible;
  }

  /**
   * Builds the dynamic in temporary sections through loadDynamics, then moves each created node
   * into the real sections and the name map (input first, so it wins the name). The returned value
   * is the last node moved, i.e. the output node when both sides exist. Errors are printed and
   * swallowed, so the result may be null.
   */
  private TDBDynamic createDynamic(String name, Dynamic dynamic) {
    TDBDynamic result = null;
    List<Dynamic> dynamics = new ArrayList<Dynamic>(1);

    TDBObject inputs = new TDBObjectImpl(TDBType.Dynamic, DataType.Input, DYNAMICS);
    TDBObject outputs = new TDBObjectImpl(TDBType.Dynamic, DataType.Expected, DYNAMICS);

    if (name != null) {
      // A non-null name makes a renamed copy of the stored dynamic, so the tree dynamic carries
      // the new name.
      dynamic = new Dynamic(dynamic, name);
    }
    try {
      dynamics.add(dynamic);
      loadDynamics(dynamics, inputs, outputs);

      TDBObjectList children;
      if ((children = inputs.getChildren()) != null) {
        for (TDBObject i : children) {
          result = (TDBDynamic) i;
          fDynamicsIn.addChild(result);
          result.setParent(fDynamicsIn);
          fDynamicsNameMap.put(result.getName(), result);
        }
      }
      if ((children = outputs.getChildren()) != null) {
        for (TDBObject i : children) {
          result = (TDBDynamic) i;
          fDynamicsOut.addChild(result);
          result.setParent(fDynamicsOut);
          if (!fDynamicsNameMap.containsKey(result.getName())) {
            fDynamicsNameMap.put(i.getName(), result);
          }
        }
      }

    } catch (Throwable t) {
      t.printStackTrace();
    }

    return result;
  }

  public String toString() {
    return fTestObject.getName();
  }

  /**
   * Events of steps or cases of another test object are ignored. A deleted step is removed from
   * the cache and stops being current if its wrapper was current; when neither the step nor a
   * current wrapper exists, both sides are null and the assignment changes nothing.
   */
  public void handleEvent(Event event) {
    final Object object = event.getSource();
    final EventType type = event.getType();
    if (object instanceof TestItem) {
      if (fTestObject != ((TestItem<?>) object).getTestObject()) {
        return;
      }
    }

    if (object instanceof TestStep) {
      TestStep teststep = (TestStep) object;
      String tdbfolderOwnerName = teststep.getTestObject().getName();
      int tcNumber = teststep.getTestCaseNumber();
      int tsNumber = teststep.getTestStepNumber();

      if (CommonEvent.DELETED == type) {
        if (fTestStep == fTestStepMap.get(teststep)) {
          fTestStep = null;
        }
        fTestStepMap.remove(teststep);
      } else if (CommonEvent.CREATED == type) {
        // The event comes later than the step; a step already fetched (and maybe filled) stays.
        fTestStepMap.putIfAbsent(teststep, new TDBTestStepImpl(this, teststep));
      }
    } else if (object instanceof TestCase) {
      TestCase testcase = (TestCase) object;
      String tdbfolderOwnerName = testcase.getTestObject().getName();
      int tcNumber = testcase.getTestCaseNumber();

      if (CommonEvent.DELETED == type && testcase.getTestObject() == fTestObject) {
        if (CommonEvent.DELETED == type) {
          for (TestStep teststep : testcase.getTestStepList()) {
          }
        }
      }
    }
  }

  /**
   * Marks the interface as changed so that the next save commits the interface database first.
   */
  public void setInterfaceChanged() {
    fIDBFUnctionChanged = true;
  }

  public void shutdown() {
  }


  static class PlotVariable {

    boolean in;
    File OutFile;
    ObjectOutputStream OutFileStream;
    TDBInterfaceObject InterfaceObject;

    PlotVariable(File folder, PlotParameter parameter, TDBInterfaceObject tdb_object, boolean in) {
      InterfaceObject = tdb_object;
      OutFile = new File(folder, parameter.getName() + (in ? "_IN" : "_OUT") + ".plot");
      this.in = in;
      try {
        OutFileStream = new ObjectOutputStream(new FileOutputStream(OutFile));
      } catch (FileNotFoundException e) {
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }

    public boolean isInVariable() {
      return in;
    }
  }

  /**
   * Searches interface objects by name. Names with a member or index part are handed to the
   * complex object whose name equals the part before the first '.' or '[', while plain names must
   * match an object's name exactly. find visits every object of the collection, so a later match
   * replaces an earlier one.
   */
  private class FindVisitor implements TDBNodeVisitor {
    private TDBInterfaceObject fResult;
    private DataType fDataType;
    private String fName;
    private String fPrefix;
    Collection<? extends TDBObject> fObjectCollection;

    FindVisitor(String name, Collection<? extends TDBObject> object_collection) {
      fDataType = null;
      init(name, object_collection);
    }

    FindVisitor(DataType passing, String name, Collection<? extends TDBObject> object_collection) {
      fDataType = passing;
      init(name, object_collection);
    }

    /**
     * The prefix ends at whichever of '.' or '[' comes first: "s.a[2]" gives "s", "arr[1].x" gives
     * "arr", and "x" gives no prefix.
     */
    private void init(String name, Collection<? extends TDBObject> object_collection) {
      fResult = null;
      fName = name;
      int dot = fName.indexOf('.');
      int bracket = fName.indexOf('[');
      if (-1 != dot && -1 != bracket) {
        if (dot < bracket) {
          fPrefix = fName.substring(0, dot);
        } else {
          fPrefix = fName.substring(0, bracket);
        }
      } else if (-1 != dot) {
        fPrefix = fName.substring(0, dot);
      } else if (-1 != bracket) {
        fPrefix = fName.substring(0, bracket);
      } else {
        fPrefix = null;
      }
      fObjectCollection = object_collection;
    }

    TDBInterfaceObject find() {
      for (TDBObject i : fObjectCollection) {
        i.accept(this);
      }

      return fResult;
    }

    /**
     * Returning false stops descent below the visited node; true keeps descending only while
     * nothing has been found yet.
     */
    public boolean visit(TDBObject object) {
      if (object instanceof TDBDynamic) {
        TDBInterfaceObject tdb_object = ((TDBDynamic) object).getTDBObject();

        if (fPrefix != null && fPrefix.equals(tdb_object.getName())) {
          if (tdb_object instanceof TDBComplexObject) {
            fResult = ((TDBComplexObject) tdb_object).find(fName);
          }
        } else {
          // Without a prefix match, the dynamic's object is searched when the searched name starts
          // with the second dot-separated segment of its qualified name, e.g. "b" for "A.b.c".
          if (fName.startsWith(tdb_object.getQualifiedName().split("\\.")[1])) {
            tdb_object.accept(this);
          }
        }
      } else if (object instanceof TDBInterfaceObject) {
        TDBInterfaceObject tdb_interface_object = (TDBInterfaceObject) object;
        String name = null;
        // The name falls back to the qualified name; an object with neither is skipped together
        // with its subtree.
        if ((name = tdb_interface_object.getName()) == null && (name = tdb_interface_object.getQualifiedName()) == null) {
          return false;
        }

        if (fDataType != null && fDataType != tdb_interface_object.getDataType()) {
          return false;
        }

        // With a prefix the search never descends; only a complex object named like the prefix
        // answers, by resolving the full name itself.
        if (fPrefix != null) {
          if (tdb_interface_object instanceof TDBComplexObject && name.equals(fPrefix)) {
            fResult = ((TDBComplexObject) tdb_interface_object).find(fName);
          }
          return false;
        } else if (tdb_interface_object instanceof TDBScalar) {
          if (name.equals(fName)) {
            fResult = tdb_interface_object;
          }
        } else if (tdb_interface_object instanceof TDBPointer) {
          if (name.equals(fName)) {
            fResult = tdb_interface_object;
          }
        } else if (tdb_interface_object instanceof TDBEnum) {
          if (name.equals(fName)) {
            fResult = tdb_interface_object;
          }
        } else {
          if (name.equals(fName)) {
            fResult = tdb_interface_object;
          } else {
            return false;
          }
        }
      }
      return (fResult == null);
    }
  }

  /**
   * Loads each implementation object's data and does not descend into it, so nested members are
   * left to the object's own loading; other nodes are descended into.
   */
  private class LoadVisitor implements TDBNodeVisitor {
    final TDBTestobject fTestobject;

    LoadVisitor(TDBTestobject testobject) {
      fTestobject = testobject;
    }

    public boolean visit(TDBObject object) {
      if (object instanceof TDBInterfaceObjectImpl) {
        ((TDBInterfaceObjectImpl) object).loadData(0);
        return false;
      }

      return true;
    }

  }

  /**
   * Pseudo step for data that belongs to the test object as a whole: it reports the enclosing test
   * object and 0 as both id and foreign id.
   */
  private class MyTestStep extends DefaultTestStep {
    @Override
    public TestObject getTestObject() {
      return fTestObject;
    }

    @Override
    public long getForeignId() {
      return 0;
    }

    @Override
    public long getId() {
      return 0;
    }

  }

  /**
   * Clears the value id of every non-dynamic implementation object in the whole tree, so doSave
   * assigns new ids; dynamics keep the ids from saveDynamics.
   */
  private class PrepareSaveVisitor implements TDBNodeVisitor {

    public boolean visit(TDBObject tdb_object) {
      if (!(tdb_object instanceof TDBDynamic) && tdb_object instanceof TDBInterfaceObjectImpl) {
        ((TDBInterfaceObjectImpl) tdb_object).resetValueId();
      }
      return true;
    }
  }

  /**
   * Finds the object a loaded pointer refers to. The target name comes from the pointer's input or
   * expected value depending on its side, together with the stored target value id and type id;
   * during conversion a renamed dynamic target is followed to its new name.
   */
  private class ResolvePointerTargetVisitor implements TDBNodeVisitor {
    TDBPointer fPointer;
    String fTargetName;
    long fTargetValueId;
    long fTargetTypeId;

    ResolvePointerTargetVisitor(TDBPointer pointer) {
      fPointer = pointer;
      fTargetValueId = 0;
      fTargetTypeId = 0;
      TDBValue tdb_value = pointer.getValue();
      if (tdb_value != null) {
        TDBPointerValueImpl tdb_pointer_value = (TDBPointerValueImpl) tdb_value;
        fTargetName = DataType.Input == pointer.getDataType() ? tdb_pointer_value.getInputValue(pointer, null) : tdb_pointer_value.getExpectedValue(pointer, null);
        fTargetValueId = tdb_pointer_value.getTargetValueId();
        fTargetTypeId = tdb_pointer_value.getTargetTypeId();
        if (fConverting && tdb_pointer_value.getTargetDataType() == TDBType.Dynamic && fRenamedDynamics != null && fRenamedDynamics.containsKey(fTargetName)) {
          fTargetName = fRenamedDynamics.get(fTargetName);
        }
      }
    }

    /**
     * A type id of 0 means there is nothing to resolve, and a pointer that already has a target
     * stops the walk. A match needs equal value id, type id and name; for dynamic objects the part
     * before the first dot is dropped from the qualified name, e.g. "X.y.z" is compared as "y.z".
     */
    public boolean visit(TDBObject tdb_object) {
      if (fTargetTypeId == 0) {
        return false;
      }
      if (fPointer.getPointerTarget() != null) {
        return false;
      }

      if (tdb_object instanceof TDBInterfaceObjectImpl) {
        TDBInterfaceObjectImpl tdb_interface_object = (TDBInterfaceObjectImpl) tdb_object;

        if (tdb_interface_object.getValueId() == fTargetValueId) {

          if (tdb_interface_object.getTypeId() == fTargetTypeId) {
            String qualified_name = tdb_interface_object.getQualifiedName();

            if (tdb_interface_object.isDynamicObject() && -1 != qualified_name.indexOf(".")) {
              qualified_name = qualified_name.split("\\.", 2)[1];
            }

            if (qualified_name.equals(fTargetName)) {
              fPointer.setPointerTarget(tdb_object);
              return false;
            }
          }
        }
      }

      return true;
    }
  }

  /**
   * Writes the interface objects of one step into one table. Each top-level object takes its
   * values from the step, is saved (dynamics with their id from fDynamicsIdMap, others with 0) and
   * is counted for completeness; its members are filled by the visitX helpers instead of by
   * descending. fTestStep here is the step being saved and shadows the enclosing class's current
   * step.
   */
  private class SaveVisitor implements TDBNodeVisitor {
    final TDBTestobject fTestobject;
    final TDBTestStep fTestStep;
    final DataType fDataType;
    private boolean fCompleteData;
    private boolean fSomeData;
    private boolean fHaveVariables;

    SaveVisitor(TDBTestobject testobject, TDBTestStep teststep, DataType data_type) {
      fDataType = data_type;
      fTestobject = testobject;
      fTestStep = teststep;
      fHaveVariables = false;
      fCompleteData = true;
      fSomeData = false;
    }

    /**
     * True when every checked variable was complete, and also when no variable was checked at all,
     * so an empty interface counts as complete.
     */
    boolean completeData() {
      if (!fCompleteData && fHaveVariables) {
        return false;
      } else {
        return true;
      }
    }

    boolean someData() {
      return fSomeData;
    }

    public boolean visit(TDBObject tdb_object) {
      if (tdb_object instanceof TDBInterfaceObjectImpl) {
        TDBInterfaceObjectImpl tdb_interface_object = (TDBInterfaceObjectImpl) tdb_object;
        TDBValue tdb_value = fTestStep.getValue(tdb_interface_object);
        long next_id = 0;

        if (fTrace) {
          System.out.printf("visiting %s\n", tdb_interface_object.toString());
        }

        // Values are cleared before refilling, so parts the step has no value for do not keep
        // values from another step.
        tdb_interface_object.resetValue();

        if (tdb_interface_object instanceof TDBDynamicImpl) {
          visitDynamic((TDBDynamic) tdb_interface_object);
          next_id = fDynamicsIdMap.get(tdb_interface_object).longValue();
        } else if (tdb_interface_object instanceof TDBArrayImpl) {
          visitArray((TDBArray) tdb_interface_object);
        } else if (tdb_interface_object instanceof TDBStruct) {
          visitStruct((TDBStruct) tdb_interface_object);
        } else if (tdb_interface_object instanceof TDBUnion) {
          visitUnion((TDBUnion) tdb_interface_object);
        } else if (tdb_object instanceof TDBPointer) {
          visitPointer((TDBPointer) tdb_object);
        } else {
          tdb_interface_object.setValue(tdb_value);
        }

        tdb_interface_object.saveData(next_id, fDataType == DataType.Actual);

        checkTestData(tdb_interface_object.getVariable());

        return false;
      }

      return true;
    }

    /**
     * fSomeData becomes true once any variable is complete and fCompleteData becomes false once
     * any is incomplete; the result of isComplete is reused so each variable is asked at most
     * twice.
     */
    private void checkTestData(TDBVariable tdb_variable) {
      Boolean is_complete = null;

      if (!fSomeData) {
        is_complete = new Boolean(tdb_variable.isComplete(fDataType));
        if (is_complete) {
          fSomeData = true;
        }
      }
      if (fCompleteData) {
        if (is_complete == null) {
          is_complete = new Boolean(tdb_variable.isComplete(fDataType));
        }

        if (!is_complete) {
          fCompleteData = false;
        }
      }

      fHaveVariables = true;
    }

    /**
     * For Input only struct members whose passing includes IN are kept, for Expected only those
     * including OUT, and for Actual, Generator or any other type all members.
     */
    private TDBObjectList getChildren(TDBInterfaceObject parent) {
      TDBObjectList result = TDBFactory.createTDBObjectList();

      for (TDBObject i : parent.getChildren()) {
        if (i instanceof TDBInterfaceObject) {
          TDBInterfaceObject child = (TDBInterfaceObject) i;
          IFPass pass = child.getInterfaceObject().getPassing();
          switch (fDataType) {
            case Input:
              if (pass.isIN()) {
                result.add(i);
              }
              break;
            case Expected:
              if (pass.isOUT()) {
                result.add(i);
              }
              break;
            case Actual:
            case Generator:
            default:
              result.add(i);
              break;
          }
        }
      }
      return result;
    }

    private void visitChildren(TDBObjectList list) {
      if (list == null) {
        return;
      }

      for (TDBObject i : list) {
        if (i instanceof TDBInterfaceObject) {
          visitChild((TDBInterfaceObject) i);
        }
      }
    }

    /**
     * Array elements are handled through their array type. Pointers get both value and target from
     * the step, other leaves get their value, and aggregates recurse into their children.
     */
    private void visitChild(TDBInterfaceObject tdb_object) {
      if (tdb_object instanceof TDBArrayElement) {
        tdb_object = ((TDBArrayElement) tdb_object).getArrayType();
      }

      if (tdb_object instanceof TDBArray) {
        visitArray((TDBArray) tdb_object);
      } else if (tdb_object instanceof TDBStruct) {
        visitStruct((TDBStruct) tdb_object);
      } else if (tdb_object instanceof TDBUnion) {
        visitUnion((TDBUnion) tdb_object);
      } else if (tdb_object instanceof TDBPointer) {
        TDBPointer tdb_pointer = (TDBPointer) tdb_object;

        TDBInterfaceObject tdb_target = fTestStep.getPointerTarget(tdb_pointer);
        TDBValue tdb_value = fTestStep.getValue(tdb_object);
        tdb_pointer.setValue(tdb_value);
        tdb_pointer.setPointerTarget(tdb_target);
      } else if (tdb_object != null) {
        tdb_object.setValue(fTestStep.getValue(tdb_object));
      }
    }

    private void visitDynamic(TDBDynamic tdb_dynamic) {
      visitChild(tdb_dynamic.getTDBObject());
    }

    private void visitArray(TDBArray tdb_array) {
      visitChildren(tdb_array.getChildren());
    }

    private void visitStruct(TDBStruct tdb_struct) {
      visitChildren(getChildren(tdb_struct));
    }

    /**
     * A negative index from the step leaves the union's selection unchanged; when the step names a
     * component object, that component's index inside the union is selected instead of the stored
     * index. Only the selected component is filled, and only when a component object exists.
     */
    private void visitUnion(TDBUnion tdb_union) {
      int index = fTestStep.getComponentIndex(tdb_union);
      TDBInterfaceObject component = fTestStep.getComponentObject(tdb_union);
      if (index > -1) {
        if (component != null) {
          index = tdb_union.getComponentIndex(component);
        }
        tdb_union.setSelectedComponent(index);
      }
      if (component != null) {
        visitChild((TDBInterfaceObject) tdb_union.getSelectedComponent());
      }
    }

    private void visitPointer(TDBPointer tdb_pointer) {
      visitChild(tdb_pointer);
    }

  }

  /**
   * Fills a search map: dynamics are keyed by their qualified name without the first segment,
   * array elements are recorded through their array type, and other interface objects by their
   * full qualified name. It always descends, so members are recorded too, and later entries with
   * the same key replace earlier ones.
   */
  private class SearchMapPreparer implements TDBNodeVisitor {
    private final DataType fDataType;
    private final Map<String, TDBInterfaceObject> fMap;

    SearchMapPreparer(DataType datatype, Map<String, TDBInterfaceObject> map) {
      fDataType = datatype;
      fMap = map;
    }

    public boolean visit(TDBObject object) {
      String name = null;

      if (object instanceof TDBDynamic) {
        name = ((TDBDynamic) object).getQualifiedName().split("\\.", 2)[1];
      } else if (object instanceof TDBArrayElement) {
        return visit(((TDBArrayElement) object).getArrayType());
      } else if (object instanceof TDBInterfaceObject) {
        name = ((TDBInterfaceObject) object).getQualifiedName();
      }

      if (name != null) {
        fMap.put(name, (TDBInterfaceObject) object);
      }

      return true;
    }
  }

  /**
   * Does its work in the constructor: every object of the given data type in the interface is
   * visited, and scalars, enums and pointers reached get an ignore value in the given step without
   * descending further.
   */
  private class SetIgnoreVisitor extends TDBTypedNodeVisitor {
    private final List<TDBInterfaceObject> fInterface;
    private final TDBTestStep fTestStep;
    private final DataType fDataType;

    SetIgnoreVisitor(List<TDBInterfaceObject> teststep_interface, TDBTestStep teststep, DataType data_type) {
      fInterface = teststep_interface;
      fTestStep = teststep;
      fDataType = data_type;

      for (TDBInterfaceObject i : teststep_interface) {
        if (fDataType == i.getDataType()) {
          i.accept(this);
        }
      }
    }

    public boolean visitScalar(TDBScalar tdb_object) {
      return doSetValue(tdb_object);
    }

    public boolean visitEnum(TDBEnum tdb_object) {
      return doSetValue(tdb_object);
    }

    public boolean visitPointer(TDBPointer tdb_object) {

      fTestStep.setPointerValue(tdb_object, fDataType, TDBFactory.createIgnoreValue(tdb_object), null, null);

      return false;
    }

    private boolean doSetValue(TDBInterfaceObject tdb_object) {
      fTestStep.setValue(tdb_object, fDataType, TDBFactory.createIgnoreValue(tdb_object));
      return false;
    }
  }

  /**
   * Passes only events of this test object, compared by identity: CREATED or DELETED events of a
   * step and DELETED events of a test case; all other events are rejected.
   */
  private static class TessyEventFilter implements EventFilter {

    private final TestObject fTestObject;

    public TessyEventFilter(TestObject testObject) {
      this.fTestObject = testObject;
    }

    @Override
    public boolean select(Event event) {
      final Object object = event.getSource();
      final EventType type = event.getType();

      if (object instanceof TestStep) {
        if (!(type == CommonEvent.CREATED || type == CommonEvent.DELETED)) {
          return false;
        }

        if (((TestStep) object).getTestObject() == fTestObject) {
          return true;
        }
      } else if (object instanceof TestCase) {
        if (type != CommonEvent.DELETED) {
          return false;
        }

        if (((TestCase) object).getTestObject() == fTestObject) {
          return true;
        }
      }
      return false;
    }
  }

}
