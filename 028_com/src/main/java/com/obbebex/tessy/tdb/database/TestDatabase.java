package com.obbebex.tessy.tdb.database;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.persistence.api.ITestDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

/**
 * Test database implementation. This database reads and saves all the data of
 * a test step through a socket connection to the database daemon.
 * 
 */
public class TestDatabase implements ITestDatabase {

  /**
   * Preference node holding the daemon port; the wsIdentifier property lets separate workspaces
   * use separate daemons.
   */
  private static final String      PREF_NODE          = "Obbebex/" + System.getProperty("wsIdentifier", "tessy")
                                                          + "/DB";

  private static Lock              fTraceLock         = new ReentrantLock();

  private static FileOutputStream  fLogFile;
  private static boolean           fDoTrace           = Boolean.parseBoolean(System.getProperty("com.obbebex.tessy.tdb.database.trace",
                                                          "false"));

  private static boolean           fDoTraceTables     = Boolean
                                                          .parseBoolean(System.getProperty("com.obbebex.tessy.tdb.database.trace.tables", "false"));

  private static boolean           fDoTraceTimes      = Boolean
                                                          .parseBoolean(System.getProperty("com.obbebex.tessy.tdb.database.trace.times", "false"));

  /** Hostname to which the socket is connected. */
  private final String             fHostname;

  /** Port to which the socket is connected. */
  private int                      fPort;

  /** Socket used for all database operations. */
  private Socket                   fSocket;

  /** Database folder name. */
  private final String             fFolder;

  /** Lock ensuring a single send/receive pair on the socket. */
  private final Lock               fSocketLock        = new ReentrantLock();

  private final Lock               fTransactionLock   = new ReentrantLock();

  private DatabaseTeststep         fTestStep;

  private Map<Data, Value>         fValues;
  private Map<Data, Array>         fArrays;
  private Map<Data, Pointer>       fPointers;

  private Map<Data, Dynamic>       fDynamics;

  private StringBuilder            fInputValues;

  private StringBuilder            fExpectedValues;

  private StringBuilder            fActualValues;

  private FileWriter               fImportWriter;

  private String                   fImportFilename;

  /**
   * Kind codes sent with READ and UPDATE for data that is not addressed through DataType.
   */
  private final int                INPUT_DATA         = 0x0001;

  private final int                EXPECTED_DATA      = 0x0002;
  private final int                ACTUAL_DATA        = 0x0003;
  private final int                EXPECTED_CALL_TRACE= 0x0004;
  private final int                ACTUAL_CALL_TRACE  = 0x0005;

  private final int                PROLOG_DATA        = 0x0006;
  private final int                EPILOG_DATA        = 0x0007;
  private final int                EVAL_MACROS        = 0x0008;
  private final int                EVAL_MACROS_RESULTS= 0x0009;

  private static final Pattern     fSpaceSplitter     = Pattern.compile(" ");

  private static final Pattern     fNewlineSplitter   = Pattern.compile("\n");

  /**
   * Base64 tokens used for stored prolog and epilog text; the colon-separated forms are the test
   * case and test object variants.
   */
  private static final Pattern     fTestStepDataPattern   = Pattern
      .compile("^([A-Za-z0-9+/]+=*)");

  private static final Pattern     fTestCaseDataPattern   = Pattern
      .compile("^([A-Za-z0-9+/]+=*)?:([A-Za-z0-9+/]+=*)?");

  private static final Pattern     fTestObjectDataPattern = Pattern
      .compile("^([A-Za-z0-9+/]+=*)?:([A-Za-z0-9+/]+=*)?:([A-Za-z0-9+/]+=*)?");

  
  /**
   * Holds the database IDs of the step being loaded or saved, resolved once through
   * getTestObjectId and getTestItemId.
   */
  private class DatabaseTeststep {
    final long fTestObjectId;
    final long fTestStepId;

    DatabaseTeststep(TestStep teststep) {
      fTestObjectId = getTestObjectId(teststep);
      fTestStepId = getTestItemId(teststep);
    }

    DatabaseTeststep(long testobject_id, long teststep_id) {
      fTestObjectId = testobject_id;
      fTestStepId = teststep_id;
    }
  }

  /**
   * Initializes the instance.
   * 
   * @param folder
   *          Name of database folder
   * @exception Exception
   *              Thrown if the database daemon port is not defined in the
   *              preferences
   */
  public TestDatabase(String folder) throws Exception {
	  fFolder = folder;
	  fHostname = "localhost";
	  // A port of 0 means the daemon has not published its port.
	  if ((fPort = Preferences.userRoot().node(PREF_NODE).getInt("Port", 0)) == 0) {
  		throw new RuntimeException(
  			"unable to get database daemon port, the daemon is probably not running");
	  }

    if (fDoTrace) {
      doTrace("TestDatabase(%s)\n", folder);
    }
  }

  /**
   * Connects the database to the daemon.
   * 
   * @exception RuntimeException
   *              Thrown if the database daemon port is not defined in the
   *              preferences or if the database is already connected
   */
  @Override
  synchronized public void connect() {
    // Only one connection per instance; disconnect must run before connecting again.
    if (fSocket != null) {
      throw new RuntimeException("database already connected");
    }

    if (fPort == 0) {
      // A previous failed connect leaves the port at 0; it is looked up again here.
      if ((fPort = Preferences.userRoot().node(PREF_NODE).getInt("Port",0)) == 0) {
        throw new RuntimeException(
            "unable to get database daemon port, the daemon is probably not running");
      }
    }

    try {
      fSocket = new Socket(fHostname, fPort);
    }
    catch (Exception e) {
      // The port is reset so the next connect rereads it from the preferences, picking up a daemon
      // restarted on another port.
      fPort = 0;
      throw new RuntimeException("failed to connect to database; " + e.getMessage());
    }

    if (fDoTrace) {
      doTrace("connect()\n");
    }
    // The CONNECT request names the database folder and waits for one answer line.
    receive("CONNECT\n" + fFolder + "\n", false);
  }

  /**
   * Disconnects the database from the daemon.
   * 
   * @exception RuntimeException
   *              Thrown if the database was not connected previously
   */
  @Override
  synchronized public void disconnect() {
    if (fSocket == null) {
      throw new RuntimeException("no database connected");
    }

    if (fDoTrace) {
      doTrace("disconnect()\n");
    }
    // Failures while sending DISCONNECT are ignored so the socket is still closed and cleared.
    try {
      write("DISCONNECT\n");
    }
    catch (@SuppressWarnings("unused") Throwable t) {
      // ignore
    }
    finally {
      try {
        fSocket.close();
      }
      catch (@SuppressWarnings("unused") Throwable t) {
        // ignore
      }
      fSocket = null;
    }
  }

  /**
   * Asks the daemon to commit the changes done since the last commit.
   */
  @Override
  public void commit() {
    fSocketLock.lock();
    try {
      receive("COMMIT\n", false);
    }
    finally {
      fSocketLock.unlock();
    }
  }

  public void load(TestStep teststep, Set<DataType> tables) {

    fSocketLock.lock();
    try {
      // The maps are replaced on every load, so a step that does not exist yields empty tables
      // rather than data from the previous step.
      fValues = new HashMap<Data, Value>();
      fArrays = new HashMap<Data, Array>();
      fPointers = new HashMap<Data, Pointer>();
      fDynamics = new HashMap<Data, Dynamic>();

      fTestStep = new DatabaseTeststep(teststep);

      long testobject_id = fTestStep.fTestObjectId;
      long teststep_id = fTestStep.fTestStepId;

      if (exists(teststep)) {
        long now = 0;
        if (fDoTraceTimes) {
          now = System.currentTimeMillis();
        }
        if (fDoTraceTables)
          System.out.printf("Load [%d %d]\n", fTestStep.fTestObjectId, fTestStep.fTestStepId);
        // Each requested kind is read with its own READ request into the same maps.
        for (DataType i : tables) {
          readData(testobject_id, teststep_id, i);
        }

         if (fDoTraceTables) {
           dumpTables();
           System.out.println("\n\n");
         }

        if (fDoTraceTimes) {
          FileUtilities.trace("TestDatabase.load(%d)\n", System.currentTimeMillis() - now);
        }
      }
    }
    finally {
      fSocketLock.unlock();
    }

  }

  @Override
  public void lock() {
    // The transaction lock is separate from the socket lock. It groups several requests for
    // callers, while the socket lock only guards a single request/answer pair.
    fTransactionLock.lock();
  }

  @Override
  public void unlock() {
    fTransactionLock.unlock();
  }

  @Override
  public void startLoadTransaction() {
    // nothing to do
  }

  @Override
  public void startTransaction() {
    // nothing to do
  }

  @Override
  public void commitTransaction() {
    // nothing to do
  }

  @Override
  public void commitLoadTransaction() {
    // Dropping the maps ends the load; further getValue calls fail until the next load or
    // transaction.
    fValues = null;
    fArrays = null;
    fPointers = null;
    fDynamics = null;
  }

  @Override
  public void startImportTransaction(String filename) {
    fInputValues = new StringBuilder();
    fExpectedValues = new StringBuilder();

    fValues = new HashMap<Data, Value>();
    fArrays = new HashMap<Data, Array>();
    fPointers = new HashMap<Data, Pointer>();
    fDynamics = new HashMap<Data, Dynamic>();

    try {
      fImportFilename = filename;

      (new File(fImportFilename)).getParentFile().mkdirs();
      fImportWriter = new FileWriter(filename);
    }
    catch (@SuppressWarnings("unused") Throwable t) {
      // ignore
    }
  }

  @Override
  public void commitImportTransaction() {
    // The writer is null when startImportTransaction could not create the file; in that case the
    // daemon is not asked to import.
    if (fImportWriter != null) {
      try {
        // The file is closed before the daemon is told to import it, so all rows are flushed to
        // disk first.
        fImportWriter.close();
        fSocketLock.lock();
        try {
          write("IMPORT_DATA\n" + fImportFilename + "\n");
          readLine();
        }
        finally {
          fSocketLock.unlock();
        }
      }
      catch (@SuppressWarnings("unused") IOException e) {
        // ignore
      }
      finally {
        // Both fields are reset even after an I/O error, so a later import starts fresh.
        fImportFilename = null;
        fImportWriter = null;
      }
    }
  }

  /**
   * Start data update transaction taking TestObject ID and TestStep id parameters.
   * 
   * @param testobject_id
   * @param teststep_id
   */
  public void startUpdateTransaction(long testobject_id, long teststep_id) {
    // The given IDs are used directly, without the foreign ID mapping of getTestItemId.
    fTestStep = new DatabaseTeststep(testobject_id, teststep_id);
    startUpdateTransaction(false);
  }

  /**
   * Start data update transaction taking ITestStep and a flag to switch between
   * normal or actual values.
   * 
   * @param teststep
   * @param actual
   */
  public void startUpdateTransaction(TestStep teststep, boolean actual) {
    fTestStep = new DatabaseTeststep(teststep);
    startUpdateTransaction(actual);
  }

  public void startUpdateTransaction(boolean actual) {
    // An actual update leaves the Input and Expected builders null, so writeData does not touch
    // the stored input and expected data.
    if (actual) {
      fActualValues = new StringBuilder();
    }
    else {
      fInputValues = new StringBuilder();
      fExpectedValues = new StringBuilder();
    }

    fValues = new HashMap<Data, Value>();
    fArrays = new HashMap<Data, Array>();
    fPointers = new HashMap<Data, Pointer>();
    fDynamics = new HashMap<Data, Dynamic>();
  }

  @Override
  public void commitUpdateTransaction() {
    if (fDoTraceTables) {
      System.out.printf("Save [%d %d]\n", fTestStep.fTestObjectId, fTestStep.fTestStepId);
      dumpTables();
      System.out.println("\n\n");
    }
    // The data is written before the builders are cleared, because writeData decides from them
    // which blocks to send.
    writeData();

    fInputValues = null;
    fExpectedValues = null;
    fActualValues = null;

    fValues = null;
    fArrays = null;
    fPointers = null;
    fDynamics = null;
  }

  @Override
  public void startImport(TestStep teststep) {
    fTestStep = new DatabaseTeststep(teststep);
  }

  @Override
  public void commitImport() {
    // Requires startImportTransaction and startImport for this step; the row is appended to the
    // open import file.
    writeImportData();

    fInputValues = null;
    fExpectedValues = null;
  }

  /**
   * Asks the daemon to export the test object.
   * 
   * @param testobject
   *          Test object
   * @param filename
   *          Name of export file
   */
  @Override
  public void exportData(TestObject testobject, String filename) {
    fSocketLock.lock();
    try {
      long testobject_id = getTestObjectId(testobject);
      receive(String.format("EXPORT_DATA\n%d\n%s\n", testobject_id, filename), false);
    }
    finally {
      fSocketLock.unlock();
    }
  }

  /**
   * Returns a flag indicating whether the specified test step exist.
   * 
   * @param testobject_id
   *          Test object ID
   * @param teststep_id
   *          Test step ID
   */
  @Override
  public boolean exists(long testobject_id, long teststep_id) {
    fSocketLock.lock();
    try {
      boolean result = false;
      String request = String.format("EXISTS_TESTSTEP\n%d\n%d\n", testobject_id, teststep_id);
      String answer = receive(request, true);
      try {
        // Any non-zero answer means the step exists; a non-numeric answer is printed with its
        // request and rethrown.
        result = (Integer.parseInt(answer) != 0 ? true : false);
      }
      catch (Throwable t) {
        System.err.println(request);
        System.err.println(answer);
        throw new RuntimeException(t);
      }
      return result;
    }
    finally {
      fSocketLock.unlock();
    }
  }

  /**
   * Returns a flag indicating whether the specified test item exist.
   * 
   * @param testitem
   *          Test item
   */
  @Override
  public boolean exists(TestItem<?> testitem) {
    return exists(getTestObjectId(testitem), getTestItemId(testitem));
  }

  /**
   * Returns a flag indicating whether the specified stub code exists.
   * 
   * @param function_id
   *          Function ID
   * @param testobject_id
   *          Object ID
   * @param testitem_id
   *          Test item ID
   */
  @Override
  public boolean exists(long function_id, long testobject_id, long testitem_id) {
    fSocketLock.lock();
    try {
      boolean result = false;
      String request = String.format("EXISTS_STUBCODE\n%d\n%d\n%d\n", function_id, testobject_id,
          testitem_id);
      String answer = receive(request, true);
      try {
        result = (Integer.parseInt(answer) != 0 ? true : false);
      }
      catch (Throwable t) {
        System.err.println(request);
        System.err.println(answer);
        throw new RuntimeException(t);
      }
      return result;
    }
    finally {
      fSocketLock.unlock();
    }
  }

  /**
   * Returns a flag indicating whether the specified stub code exists.
   * 
   * @param function
   *          Function object
   * @param object
   *          Object containing the stub code
   */
  public boolean exists(IDBFunction function, Object object) {
    long function_id = function.getId();
    long testobject_id = 0;
    long testitem_id = 0;
    if (object instanceof Module) {

      // retrieve module stub code

    }
    else if (object instanceof TestObject) {

      // retrieve testobject stub code

      testobject_id = getTestObjectId((TestItem<?>) object);
    }
    else if (object instanceof TestItem) {

      // retrieve testitem stub code

      testobject_id = getTestObjectId((TestItem<?>) object);
      testitem_id = getTestItemId((TestItem<?>) object);
    }
    else {

      // unable to get stub code from object

      return false;
    }

    return exists(function_id, testobject_id, testitem_id);
  }

  /**
   * Returns the stub code for a given function/object combination.
   * 
   * @param function_id
   *          Function ID
   * @param testobject_id
   *          Object ID
   * @param testitem_id
   *          Test item ID
   */
  @Override
  public String getStubCode(long function_id, long testobject_id, long testitem_id) {
    fSocketLock.lock();
    try {
      String result = null;
      String request = String.format("READ_STUBCODE\n%d\n%d\n%d\n", function_id, testobject_id,
          testitem_id);
      String answer = receive(request, false);
      try {
        // The answer is the byte length of the stub code; 0 returns null. The ack line follows the
        // code in both cases.
        int length = Integer.parseInt(answer);
        if (length > 0) {
          result = read(length);
        }
        readLine(); // ack
      }
      catch (Throwable t) {
        System.err.println(request);
        System.err.println(answer);
        throw new RuntimeException(t);
      }
      return result;
    }
    finally {
      fSocketLock.unlock();
    }
  }

  /**
   * Returns the stub code for a given function/object combination.
   * 
   * @param function
   *          Function object
   * @param object
   *          Object containing the stub code
   */
  public String getStubCode(IDBFunction function, Object object) {
    long function_id = function.getId();
    long testobject_id = 0;
    long testitem_id = 0;
    if (object instanceof Module) {

      // retrieve module stub code

    }
    else if (object instanceof TestObject) {

      // retrieve testobject stub code

      testobject_id = getTestObjectId((TestItem<?>) object);
    }
    else if (object instanceof TestItem) {

      // retrieve testitem stub code

      testobject_id = getTestObjectId((TestItem<?>) object);
      testitem_id = getTestItemId((TestItem<?>) object);
    }
    else {

      // unable to get stub code from object

      return null;
    }

    return getStubCode(function_id, testobject_id, testitem_id);
  }

  /**
   * Updates the stub code for a given function and object ID.
   * 
   * @param function_id
   *          Function ID
   * @param uuid
   *          Function UUID
   * @param testobject_id
   *          Object ID
   * @param testitem_id
   *          Test item ID
   * @param code
   *          Stub code
   */
  @Override
  public void setStubCode(long function_id, UUID uuid, long testobject_id, long testitem_id,
      String code) {
    String header;
    // The existence check takes and releases the socket lock separately, before the lock below is
    // taken.
    if (exists(function_id, testobject_id, testitem_id)) {
      header = "UPDATE_STUBCODE\n" + function_id + "\n" + testobject_id + "\n" + testitem_id + "\n";
    }
    else {
      header = "INSERT_STUBCODE\n" + function_id + "\n" + testobject_id + "\n" + testitem_id + "\n";
    }

    fSocketLock.lock();
    try {
      write(header);
      if (code == null) {
        code = "";
      }
      // The length sent is the byte count of the default-charset encoding, which is what write
      // sends; null code is stored as an empty string.
      write(code.getBytes().length + "\n");
      write(code);
      readLine(); // ack
    }
    finally {
      fSocketLock.unlock();
    }
  }

  /**
   * Updates the stub code for a given function/object combination.
   * 
   * @param function
   *          Function object
   * @param object
   *          Object containing the stub code
   * @param code
   *          Stub code
   */
  public void setStubCode(IDBFunction function, Object object, String code) {
    long function_id = function.getId();
    long testobject_id = 0;
    long testitem_id = 0;
    if (object instanceof Module) {

      // retrieve module stub code

    }
    else if (object instanceof TestObject) {

      // retrieve testobject stub code

      testobject_id = getTestObjectId((TestItem<?>) object);
    }
    else if (object instanceof TestItem) {

      // retrieve testitem stub code

      testobject_id = getTestObjectId((TestItem<?>) object);
      testitem_id = getTestItemId((TestItem<?>) object);
    }
    else {

      // unable to get stub code from object

      return;
    }

    setStubCode(function_id, function.getIDBDatabase().getUUID(), testobject_id, testitem_id, code);
  }

  /**
   * Deletes the stub code for a given function/object combination.
   * 
   * @param function
   *          Function object
   * @param object
   *          Object containing the stub code
   */
  public void deleteStubCode(IDBFunction function, Object object) {
    long function_id = function.getId();
    long testobject_id = 0;
    long testitem_id = 0;
    if (object instanceof Module) {

      // retrieve module stub code

    }
    else if (object instanceof TestObject) {

      // retrieve testobject stub code

      testobject_id = getTestObjectId((TestItem<?>) object);
    }
    else if (object instanceof TestItem) {

      // retrieve testitem stub code
      testobject_id = getTestObjectId((TestItem<?>) object);
      testitem_id = getTestItemId((TestItem<?>) object);
    }
    else {
      return;
    }

    fSocketLock.lock();
    try {
      String request = "DELETE_STUBCODE\n" + function_id + "\n" + testobject_id + "\n" + testitem_id
          + "\n";
      write(request);
      readLine();
    }
    finally {
      fSocketLock.unlock();
    }
  }

  @Override
  public void deleteStubCode(long function_id, TessyObject<?> object) {
    long testobject_id = 0;
    long testitem_id = 0;
    if (object instanceof Module) {

      // retrieve module stub code

    }
    else if (object instanceof TestObject) {

      // retrieve testobject stub code

      testobject_id = getTestObjectId((TestObject) object);
    }
    else {

      // unable to get stub code from object

      return;
    }

    fSocketLock.lock();
    try {
      String request = "DELETE_STUBCODE\n" + function_id + "\n" + testobject_id + "\n" + testitem_id
          + "\n";
      receive(request, false);
    }
    finally {
      fSocketLock.unlock();
    }
  }

  /**
   * Updates the test data for the specified testobject and testitem IDs replacing the old by the new
   * one. If both testitem IDs are 0, the old testobject ID is replaced by the new testobject ID.
   * Otherwise, the old testitem ID is replaced by the new testitem ID within the new testobject.
   * 
   * @param old_testobject_id
   *          Old testobject ID
   * @param new_testobject_id
   *          New testobject ID
   * @param old_testitem_id
   *          Old testitem ID
   * @param new_testitem_id
   *          New testitem ID
   */
  @Override
  public void updateTestData(long old_testobject_id, long new_testobject_id, long old_testitem_id,
      long new_testitem_id) {
    fSocketLock.lock();
    try {
      String request;
      // Item IDs of 0 on both sides mean the whole test object is moved. Otherwise the item is
      // moved inside the new test object, and the old object ID is not sent.
      if ((0 == old_testitem_id) && (0 == new_testitem_id)) {
        request = String.format("CHANGE_TESTOBJECT\n%d\n%d\n", old_testobject_id, new_testobject_id);
      }
      else {
        request = String.format("CHANGE_TESTITEM\n%d\n%d\n%d\n", new_testobject_id, old_testitem_id,
            new_testitem_id);
      }
      receive(request, false);
    }
    finally {
      fSocketLock.unlock();
    }
  }

  /**
   * Asks the daemon to fix the specified testobject.
   * 
   * @param testobject_id
   *          Test object ID
   */
  @Override
  public void fixTestObject(long testobject_id) {
    fSocketLock.lock();
    try {
      String request = String.format("FIX_TESTOBJECT\n%d\n", testobject_id);
      receive(request, false);
    }
    finally {
      fSocketLock.unlock();
    }
  }

  /**
   * Notifies the daemon to prepare for importing a list of testitems from another testobject or a
   * testobject from another database.
   * 
   * @param scenario
   *          Flag indicating whether this is a scenario test object import
   */
  @Override
  public void prepareImport(boolean scenario) {
    fSocketLock.lock();
    try {
      if (scenario) {
        receive("PREPARE_IMPORT_SCENARIO\n", false);
      }
      else {
        receive("PREPARE_IMPORT\n", false);
      }
    }
    finally {
      fSocketLock.unlock();
    }
  }

  /**
   * Notifies the daemon that importing a list of testitems or a testobject from another database is
   * complete.
   */
  @Override
  public void completeImport() {
    fSocketLock.lock();
    try {
      receive("COMPLETE_IMPORT\n", false);
    }
    finally {
      fSocketLock.unlock();
    }
  }

  /**
   * Notifies the daemon that an object or testitem has been changed.
   * 
   * @param old_testobject_id
   *          Old testobject ID
   * @param old_testitem_id
   *          Old testitem ID
   * @param new_testobject_id
   *          New testobject ID
   * @param new_testitem_id
   *          New testitem ID
   */
  @Override
  public void changeTestData(long old_testobject_id, long new_testobject_id, long old_testitem_id,
      long new_testitem_id) {
    fSocketLock.lock();
    try {
      // Field order on the wire is old object, old item, new object, new item, which differs from
      // the parameter order.
      String request = String.format("CHANGE\n%d\n%d\n%d\n%d\n", old_testobject_id, old_testitem_id,
          new_testobject_id, new_testitem_id);
      receive(request, false);
    }
    finally {
      fSocketLock.unlock();
    }
  }

  /**
   * Inserts the specified test step.
   * 
   * @param testobject_id
   *          Test object ID
   * @param teststep_id
   *          Test step ID
   */
  @Override
  public void insert(long testobject_id, long teststep_id) {
    fSocketLock.lock();
    try {
      write("INSERT\n" + testobject_id + "\n" + teststep_id + "\n");
      readLine(); // ack
    }
    finally {
      fSocketLock.unlock();
    }
  }

  /**
   * Inserts the specified test item.
   * 
   * @param testitem
   *          Test item
   * @exception RuntimeException
   *              Thrown if the operation fails
   */
  @Override
  public void insert(TestItem<?> testitem) {
    insert(getTestObjectId(testitem), getTestItemId(testitem));
  }

  /**
   * Removes the specified test step.
   * 
   * @param testobject_id
   *          Test object ID
   * @param teststep_id
   *          Test Step ID
   * 
   */
  @Override
  public void delete(long testobject_id, long teststep_id) {
    fSocketLock.lock();
    try {
      receive(String.format("DELETE\n%d\n%d\n", testobject_id, teststep_id), false);
    }
    finally {
      fSocketLock.unlock();
    }
  }

  /**
   * Removes the specified test step.
   * 
   * @param teststep
   *          Test step
   */
  @Override
  public void delete(TestStep teststep) {
    long testobject_id = getTestObjectId(teststep);
    long teststep_id = getTestItemId(teststep);
    delete(testobject_id, teststep_id);
  }

  /**
   * Removes the specified testobject and all its associated data.
   * 
   * @param testobject_id
   *          Test object ID
   */
  @Override
  public void deleteTestobject(long testobject_id) {
    fSocketLock.lock();
    try {
      receive(String.format("DELETE_TESTOBJECT\n%d\n", testobject_id), false);
    }
    finally {
      fSocketLock.unlock();
    }
  }

  /**
   * Removes the generated test cases of the specified CTE test object and all its associated data.
   * 
   * @param testobject_id
   *          CTE test object ID
   */
  @Override
  public void deleteCteTestcases(long testobject_id) {
    fSocketLock.lock();
    try {
      receive(String.format("DELETE_CTE_TESTCASES\n%d\n", testobject_id), false);
    }
    finally {
      fSocketLock.unlock();
    }
  }

  /**
   * Puts the specified value into the database.
   * 
   * @param value
   *          Database value
   */
  public void putData(Data value) {
    // Values with flag bit 8 set are not stored.
    if ((value.fFlags & 8) != 0) {
      return;
    }

    //
    // Put the value in the HashMap matching its class.
    //
    if (value instanceof Value) {
      fValues.put(value, (Value) value);
    }
    else if (value instanceof Pointer) {
      fPointers.put(value, (Pointer) value);
    }
    else if (value instanceof Array) {
      fArrays.put(value, (Array) value);
    }
    else if (value instanceof Dynamic) {
      fDynamics.put(value, (Dynamic) value);
    }

    //
    // Append the value to the string buffer associated with the given
    // data type. Terminate each value with an LF to make it easier for
    // parsing.
    //
    switch (value.fDataType) {
      case Input:
        fInputValues.append(value.toString());
        fInputValues.append('\n');
        break;

      case Expected:
        fExpectedValues.append(value.toString());
        fExpectedValues.append('\n');
        break;

      case Actual:
        fActualValues.append(value.toString());
        fActualValues.append('\n');
        break;

      default:
        break;
    }
  }

  /**
   * Retrieves the test data for the given kind.
   * 
   * @param testobject_id
   *          Test object ID
   * @param teststep_id
   *          Test step ID
   * @param what
   *          Kind of data to read
   */
  private String readTestData(long testobject_id, long teststep_id, int what) {
    fSocketLock.lock();
    try {
      String result = "";
      String request = String.format("READ\n%d\n%d\n%d\n", what, testobject_id, teststep_id);
      String answer = receive(request, false);
      try {
        int length = Integer.parseInt(answer);
        if (length > 0) {
          // The block starts with the "<n> <n>" integrity line; only the part after the first
          // newline is returned. A length of 0 leaves the result as "".
          result = fNewlineSplitter.split(read(length), 2)[1];
        }
        readLine(); // ack
      }
      catch (Throwable t) {
        System.err.println(request);
        System.err.println(answer);
        throw new RuntimeException(t);
      }
      return result;
    }
    finally {
      fSocketLock.unlock();
    }
  }

  @Override
  public String getActualCalltrace(long testobject_id, long teststep_id) {
    return readTestData(testobject_id, teststep_id, ACTUAL_CALL_TRACE);
  }

  @Override
  public String getActualCalltrace(TestStep teststep) {
    long testobject_id = getTestObjectId(teststep);
    long teststep_id = getTestItemId(teststep);
    return getActualCalltrace(testobject_id, teststep_id);
  }

  @Override
  public String getExpectedCalltrace(long testobject_id, long teststep_id) {
    return readTestData(testobject_id, teststep_id, EXPECTED_CALL_TRACE);
  }

  @Override
  public String getExpectedCalltrace(TestStep teststep) {
    long testobject_id = getTestObjectId(teststep);
    long teststep_id = getTestItemId(teststep);
    return getExpectedCalltrace(testobject_id, teststep_id);
  }

  void setCallTrace(long testobject_id, long teststep_id, int what, String value) {
    // A row is only inserted when there is something to store; clearing a trace with null or ""
    // never creates a step row.
    if (!((value == null) || value.isEmpty())) {
      if (false == exists(testobject_id, teststep_id)) {
        insert(testobject_id, teststep_id);
      }
    }

    // A null trace is written as an empty string, which clears the stored trace.
    writeData(testobject_id, teststep_id, Integer.toString(what), (value == null ? "" : value));
  }

  @Override
  public void setActualCalltrace(long testobject_id, long teststep_id, String value) {
    setCallTrace(testobject_id, teststep_id, ACTUAL_CALL_TRACE, value);
  }

  @Override
  public void setActualCalltrace(TestStep teststep, String value) {
    long testobject_id = getTestObjectId(teststep);
    long teststep_id = getTestItemId(teststep);
    setActualCalltrace(testobject_id, teststep_id, value);
  }

  @Override
  public void setExpectedCalltrace(long testobject_id, long teststep_id, String value) {
    setCallTrace(testobject_id, teststep_id, EXPECTED_CALL_TRACE, value);
  }

  @Override
  public void setExpectedCalltrace(TestStep teststep, String value) {
    long testobject_id = getTestObjectId(teststep);
    long teststep_id = getTestItemId(teststep);

    // remove the actual call trace if any is existing.
    setActualCalltrace(testobject_id, teststep_id, null);

    setExpectedCalltrace(testobject_id, teststep_id, value);
  }

  @Override
  public String getEvaluationMacrosResult(TestStep teststep) {
    long testobject_id = getTestObjectId(teststep);
    long teststep_id = getTestItemId(teststep);
    return readTestData(testobject_id, teststep_id, EVAL_MACROS_RESULTS);
  }

  private String[] getPrologEpilog(long testobject_id, long teststep_id, int what) {
    String data = readTestData(testobject_id, teststep_id, what);
    String[] result = new String[0];

    if (null != data) {
      Matcher matcher = null;
      String prolog = null;
      String epilog = null;
      String epilog_end = null;
      String group = null;

      // The patterns are tried from the most colon-separated groups to the fewest, so "a:b:c" is
      // read as prolog, epilog and epilog end, and "a:b" as prolog and epilog. For example
      // "QQ==:Qg==" fails the three-group pattern and matches the two-group one, giving {"A",
      // "B"}.
      if ((matcher = fTestObjectDataPattern.matcher(data)).matches()) {
        group = matcher.group(1);
        if (null != group) {
          prolog = group;
        }

        group = matcher.group(2);
        if (null != group) {
          epilog = group;
        }

        group = matcher.group(3);
        if (null != group) {
          epilog_end = group;
        }

        group = null;
      }
      else if ((matcher = fTestCaseDataPattern.matcher(data)).matches()) {
        group = matcher.group(1);
        if (null != group) {
          prolog = group;
        }

        group = matcher.group(2);
        if (null != group) {
          epilog = group;
        }

        group = null;
      }
      else if ((matcher = fTestStepDataPattern.matcher(data)).matches()) {
        group = matcher.group(1);
        if (null != group) {
          prolog = group;
        }

        group = null;
      }
      else {
        // Text that matches none of the Base64 forms is returned unchanged as a single element; an
        // empty stored value ends up here and yields {""}.
        group = data;
      }

      // The array length follows the last non-null group. An empty segment between colons yields a
      // null entry, matching how setPrologEpilog writes null elements.
      if (null != epilog_end) {
        result = new String[3];

        result[0] = ((null == prolog) ? null : new String(DatatypeConverter.parseBase64Binary(prolog)));

        result[1] = ((null == epilog) ? null : new String(DatatypeConverter.parseBase64Binary(epilog)));

        result[2] = ((null == epilog_end) ? null : new String(DatatypeConverter
            .parseBase64Binary(epilog_end)));
      }
      else if (null != epilog) {
        result = new String[2];

        result[0] = ((null == prolog) ? null : new String(DatatypeConverter.parseBase64Binary(prolog)));

        result[1] = ((null == epilog) ? null : new String(DatatypeConverter.parseBase64Binary(epilog)));
      }
      else if (null != prolog) {
        result = new String[1];

        if (null != group) {
          result[0] = group;
        }
        else {
          result[0] = ((null == prolog) ? null : new String(DatatypeConverter.parseBase64Binary(prolog)));
        }
      }
      else {
        result = new String[1];

        result[0] = group;
      }
    }

    return result;
  }

  void setPrologEpilog(long testobject_id, long teststep_id, int what, String[] value) {
    // The test step row is created first when missing, because UPDATE is only sent for an existing
    // row.
    if (!exists(testobject_id, teststep_id)) {
      insert(testobject_id, teststep_id);
    }

    StringBuilder sb = new StringBuilder("");

    // Elements are Base64 encoded and joined with ':'. A null element leaves its segment empty,
    // for example {"A", null} becomes "QQ==:". getPrologEpilog reads an empty segment back as
    // null.
    for (int i = 0; i < value.length; i++) {
      if (i > 0) {
        sb.append(':');
      }

      if (null != value[i]) {
        sb.append(DatatypeConverter.printBase64Binary(value[i].getBytes()));
      }
    }

    writeData(testobject_id, teststep_id, Integer.toString(what), sb.toString());
  }

  /**
   * Delete the specified data type for a given (teststep.testobject) id.
   * 
   * @param testitem
   *          teststep or testobject delivering the ids
   * @param data_type
   *          Data type to delete (input, expected or actual)
   */
  public void clearTestData(TestItem<?> testitem, DataType data_type) {
    long testobject_id = getTestObjectId(testitem);
    long teststep_id = getTestItemId(testitem);

    writeData(testobject_id, teststep_id, data_type, "");
  }

  @Override
  public String[] getProlog(TestItem<?> testitem) {
    long testobject_id = getTestObjectId(testitem);
    long teststep_id = getTestItemId(testitem);
    return getPrologEpilog(testobject_id, teststep_id, PROLOG_DATA);
  }

  @Override
  public String[] getEpilog(TestItem<?> testitem) {
    long testobject_id = getTestObjectId(testitem);
    long teststep_id = getTestItemId(testitem);
    return getPrologEpilog(testobject_id, teststep_id, EPILOG_DATA);
  }

  @Override
  public void setProlog(TestItem<?> testitem, String[] value) {
    long testobject_id = getTestObjectId(testitem);
    long teststep_id = getTestItemId(testitem);
    setPrologEpilog(testobject_id, teststep_id, PROLOG_DATA, value);
  }

  @Override
  public void setEpilog(TestItem<?> testitem, String[] value) {
    long testobject_id = getTestObjectId(testitem);
    long teststep_id = getTestItemId(testitem);
    setPrologEpilog(testobject_id, teststep_id, EPILOG_DATA, value);
  }

  @Override
  public void copyTestItem(TestItem<?> from_testitem, TestItem<?> to_testitem) {
    long testobject_id = getTestObjectId(from_testitem);
    long from_teststep_id = getTestItemId(from_testitem);
    long to_teststep_id = getTestItemId(to_testitem);

    fSocketLock.lock();
    try {
      String request;
      // Items in the same test object get their data copied; across test objects the data is moved
      // with CHANGE_TESTITEM instead.
      if (from_testitem.getTestObject() == to_testitem.getTestObject()) {
        request = String.format("COPY_TESTDATA\n%d\n%d\n%d\n", testobject_id, from_teststep_id,
            to_teststep_id);
      }
      else {
        request = String.format("CHANGE_TESTITEM\n%d\n%d\n%d\n", testobject_id, from_teststep_id,
            to_teststep_id);
      }
      receive(request, false);
    }
    finally {
      fSocketLock.unlock();
    }
  }

  /**
   * Changes the test data of the source testobject to the target testobject.
   * 
   * @param from_testobject
   * @param to_testobject
   */
  @Override
  public void copyTestObject(TestObject from_testobject, TestObject to_testobject) {
    long from_testobject_id = getTestObjectId(from_testobject);
    long to_testobject_id = getTestObjectId(to_testobject);
    changeTestObject(from_testobject_id, to_testobject_id);
  }

  @Override
  public void changeTestObject(long from_testobject_id, long to_testobject_id) {
    fSocketLock.lock();
    try {
      String request = String.format("CHANGE_TESTOBJECT\n%d\n%d\n", from_testobject_id,
          to_testobject_id);
      receive(request, false);
    }
    finally {
      fSocketLock.unlock();
    }
  }

  @Override
  public void updateStubCode(TestObject testobject, long old_function_id, long new_function_id) {
    fSocketLock.lock();
    try {
      String request = "UPDATE_TESTOBJECT_STUBCODE\n" + testobject.getId() + "\n" + old_function_id
          + "\n" + new_function_id + "\n";
      write(request);
      readLine();
    }
    finally {
      fSocketLock.unlock();
    }
  }

  @Override
  public void removeStubCode(TestObject testobject, long function_id) {
    fSocketLock.lock();
    try {
      String request = "DELETE_TESTOBJECT_STUBFUNCTION\n" + testobject.getId() + "\n" + function_id
          + "\n";
      write(request);
      readLine();
    }
    finally {
      fSocketLock.unlock();
    }
  }

  @Override
  public void purgeStubCode(TestObject testobject) {
    fSocketLock.lock();
    try {
      String request = "PURGE_TESTOBJECT_STUBCODE\n" + testobject.getId() + "\n";
      write(request);
      readLine();
    }
    finally {
      fSocketLock.unlock();
    }
  }

  @Override
  public void resetTestObject(TestObject testobject) {
    fSocketLock.lock();
    try {
      String request = "RESET_TESTOBJECT\n" + testobject.getId() + "\n";
      write(request);
      readLine();
    }
    finally {
      fSocketLock.unlock();
    }
  }

  public Value getValue(DataType data_type, long value_id, long type_id) {
    // Lookups only work while a load or update transaction has filled the maps and set fTestStep;
    // the key is rebuilt from the current step ID.
    return fValues.get(new Data(fTestStep.fTestStepId, data_type, value_id, type_id));
  }

  public Pointer getPointer(DataType data_type, long value_id, long type_id) {
    return fPointers.get(new Pointer(fTestStep.fTestStepId, data_type, value_id, type_id));
  }

  /**
   * Returns the array with the given ID.
   * 
   * @param data_type
   *          Data type
   * @param value_id
   *          Value ID
   * @param type_id
   *          Data type ID
   * @param index
   *          Array index
   */
  public Array getArray(DataType data_type, long value_id, long type_id, int index) {
    // The array ID is 0 in the lookup key, so it does not take part in matching.
    return fArrays.get(new Array(fTestStep.fTestStepId, data_type, value_id, type_id, index, 0));
  }

  /**
   * Puts the specified array into the the database.
   * 
   * @param data_type
   *          Data type
   * @param value_id
   *          Value ID
   * @param type_id
   *          Data type ID
   * @param index
   *          Array index
   * @param array_id
   *          Array ID
   */
  public void putArray(DataType data_type, long value_id, long type_id, int index, long array_id) {
    // The array is stored both directly and through putData, which also serializes it for its data
    // type.
    Array array = new Array(fTestStep.fTestStepId, data_type, value_id, type_id, index, array_id);
    fArrays.put(array, array);
    putData(array);
  }

  /**
   * Returns a list of dynamic values sorted by value ID.
   * 
   * @param passing
   *          IFPass.IN or IFPass.OUT
   */
  public List<Dynamic> getDynamicsList(IFPass passing) {
    List<Dynamic> result = new ArrayList<Dynamic>();

    for (Dynamic i : fDynamics.values()) {
      if (IFPass.IN == passing) {
        if (DataType.Input == i.fDataType) {
          result.add(i);
        }
      }
      else if (IFPass.OUT == passing) {
        if (DataType.Expected == i.fDataType) {
          result.add(i);
        }
      }
    }

    // Dynamics are returned in ascending value ID order. Passing values other than IN and OUT give
    // an empty list.
    Collections.sort(result, new Comparator<Dynamic>() {
      @Override
      public int compare(Dynamic first, Dynamic second) {
        return (int) (first.fValueId - second.fValueId);
      }
    });

    return result;
  }

  /**
   * Writes the database import data to a CSV file for later import by the database daemon.
   */
  private void writeImportData() {
    // One CSV row per test step: object ID, step ID, then the input and expected blocks as quoted
    // hex strings, then three empty columns. Each block carries the same "<n> <n>\n" prefix that
    // readData expects.
    try {
      fImportWriter.write(fTestStep.fTestObjectId + "");
      fImportWriter.write(",");
      fImportWriter.write(fTestStep.fTestStepId + "");
      fImportWriter.write(",\"");
      StringBuilder sb = new StringBuilder();
      sb.append(fInputValues.length());
      sb.append(' ');
      sb.append(fInputValues.length());
      sb.append('\n');
      sb.append(fInputValues);
      // getBytes uses the platform default charset, while the prefix counts characters.
      for (byte b : sb.toString().getBytes()) {
        // Every byte is written as exactly two lowercase hex digits; for example byte 0x0a becomes
        // "0a", not "a".
        if ((b & 0xff) < 16) {
          fImportWriter.write("0");
        }
        fImportWriter.write(Integer.toHexString(b & 0xff));
      }
      fImportWriter.write("\",\"");
      sb = new StringBuilder();
      sb.append(fExpectedValues.length());
      sb.append(' ');
      sb.append(fExpectedValues.length());
      sb.append('\n');
      sb.append(fExpectedValues);
      for (byte b : sb.toString().getBytes()) {
        if ((b & 0xff) < 16) {
          fImportWriter.write("0");
        }
        fImportWriter.write(Integer.toHexString(b & 0xff));
      }
      fImportWriter.write("\",,,\n");
    }
    catch (@SuppressWarnings("unused") IOException e) {
      // ignore
    }
  }

  /**
   * Inserts the specified type ID into the database.
   * 
   * @param uuid
   *          Type ID
   */
  @Override
  public void createUUID(UUID uuid) {
    fSocketLock.lock();
    try {
      // UUIDs are sent in upper case.
      String request = String.format("CREATE_UUID\n%s\n", uuid.toString().toUpperCase());
      receive(request, false);
    }
    finally {
      fSocketLock.unlock();
    }
  }

  /**
   * Deletes the specified type ID from the database.
   * 
   * @param uuid
   *          Type ID
   */
  @Override
  public void deleteUUID(UUID uuid) {
    fSocketLock.lock();
    try {
      String request = String.format("DELETE_UUID\n%s\n", uuid.toString().toUpperCase());
      receive(request, false);
    }
    finally {
      fSocketLock.unlock();
    }
  }

  /**
   * Updates the stub code for the specified type ID.
   * 
   * @param uuid
   *          Type ID
   * @param old_ids
   *          Old stub IDs
   * @param new_ids
   *          New stub IDs
   */
  @Override
  public void updateModuleStubCode(UUID uuid, int[] old_ids, int[] new_ids) {
    fSocketLock.lock();
    try {
      StringBuilder request = new StringBuilder();
      request.append(String.format("UPDATE_MODULE_STUBS\n%s\n", uuid.toString().toUpperCase()));
      // Old and new IDs are sent as two comma-separated lines in matching order; for {1,2} and
      // {5,6} the lines are "1,2" and "5,6".
      for (int i = 0; i < old_ids.length; i++) {
        if (i > 0) {
          request.append(',');
        }
        request.append(old_ids[i]);
      }
      request.append('\n');
      for (int i = 0; i < new_ids.length; i++) {
        if (i > 0) {
          request.append(',');
        }
        request.append(new_ids[i]);
      }
      request.append('\n');
      receive(request.toString(), false);
    }
    finally {
      fSocketLock.unlock();
    }
  }
  
  /**
   * Updates the stub code for the specified type ID.
   * 
   * @param uuid
   *          Type ID
   * @param id_map
   *          Map of old to new stub IDs
   */
  @Override
  public void updateModuleStubCode(UUID uuid, Map<Integer, Integer> id_map) {
  	int[] old_ids = new int[id_map.size()];
  	int[] new_ids = new int[old_ids.length];
  	int i = 0;
  	// Keys and values are copied in the same iteration step, so positions in both arrays stay
  	// paired.
  	for (Map.Entry<Integer, Integer> entry : id_map.entrySet()) {
  		old_ids[i] = entry.getKey();
  		new_ids[i] = entry.getValue();
  		++i;
  	}
  	updateModuleStubCode(uuid, old_ids, new_ids);
  }

  /**
   * Removes the specified test item from the database.
   * 
   * @param testobject_id
   *          Object ID
   * @param testcase_id
   *          Test case ID
   * @param teststep_id
   *          Test step ID
   */
  private void removeTestItem(long testobject_id, long testcase_id, long teststep_id) {
    receive("REMOVE_TESTITEM\n" + testobject_id + "\n" + testcase_id + "\n" + teststep_id + "\n",
        false);
  }

  /**
   * Removes the data associated with a test item from the database.
   * 
   * @param item
   *          Test item
   */
  private void removeTestItem(TestItem<?> item) {
    long testobject_id = item.getTestObject().getId();
    long testcase_id = 0;
    long teststep_id = 0;
    // A test case removes the data of each of its steps first and then its own entry. A step is
    // addressed through its test case ID, and a scenario test case has no steps to walk.
    if (item instanceof ScenarioTestCase) {
      testcase_id = item.getId();
    }
    else if (item instanceof TestCase) {
      testcase_id = item.getId();
      for (TestStep teststep : ((TestCase) item).getTestStepList()) {
        removeTestItem((TestItem<?>) teststep);
      }
    }
    else if (item instanceof TestStep) {
      testcase_id = ((TestStep) item).getTestCase().getId();
      teststep_id = item.getId();
    }
    else {
      return;
    }

    removeTestItem(testobject_id, testcase_id, teststep_id);
  }

  /**
   * Removes the data associated with a test item from the database.
   * 
   * @param item
   *          Test item
   */
  @Override
  public void removeTestData(TestItem<?> item) {
    fSocketLock.lock();
    try {
      removeTestItem(item);
    }
    finally {
      fSocketLock.unlock();
    }
  }

  /**
   * Removes the data associated with a test items from the database.
   * 
   * @param items
   *          list of test items
   */
  @Override
  public void removeTestData(List<TestItem<?>> items) {
    // An empty list sends nothing and does not take the lock.
    if (items.isEmpty()) {
      return;
    }
    // The lock is held for the whole list, so no other request is interleaved between the
    // removals.
    fSocketLock.lock();
    try {
      for (TestItem<?> item : items) {
        removeTestItem(item);
      }
    }
    finally {
      fSocketLock.unlock();
    }
  }

  /**
   * Removes the test data associated with a CTE test object from the database.
   * 
   * @param testobject
   *          CTE test object
   */
  @Override
  public void removeCTETestData(TestObject testobject) {
    // CTE test data is removed through the whole-object CTE delete, not item by item.
    deleteCteTestcases(testobject.getId());
  }

  /**
   * Writes the database data to the data repository.
   */
  private void writeData() {
    long testobject_id = fTestStep.fTestObjectId;
    long teststep_id = fTestStep.fTestStepId;

    // The step row is created on first save; the UPDATE requests below require it.
    if (!exists(testobject_id, teststep_id)) {
      insert(testobject_id, teststep_id);
    }

    // Only the blocks started by startUpdateTransaction are written; a null builder leaves the
    // stored Input or Expected data unchanged.
    if (fInputValues != null) {
      writeData(testobject_id, teststep_id, DataType.Input, fInputValues.toString());
    }

    if (fExpectedValues != null) {
      writeData(testobject_id, teststep_id, DataType.Expected, fExpectedValues.toString());
    }

    // Without actual values in this transaction the stored actual data is cleared, so an input or
    // expected update always invalidates old results.
    if (fActualValues != null) {
      writeData(testobject_id, teststep_id, DataType.Actual, fActualValues.toString());
    } else {
      // delete all actual data
    	writeData(testobject_id, teststep_id, DataType.Actual, "");    	
    }
  }

  /**
   * Updates the test data associated with the transaction.
   * 
   * @param testobject_id
   *          Object ID
   * @param teststep_id
   *          Test Step ID
   * @param kind
   *          Actual or expected data
   * @param data
   *          Test data
   */
  private void writeData(long testobject_id, long teststep_id, DataType kind, String data) {
    writeData(testobject_id, teststep_id, kind.encode(), data);
  }

  /**
   * Updates the test data associated with the transaction.
   * 
   * @param testobject_id
   *          Object ID
   * @param teststep_id
   *          Test Step ID
   * @param kind
   *          Actual or expected data
   * @param data
   *          Test data
   */
  private void writeData(long testobject_id, long teststep_id, String kind, String data) {
    fSocketLock.lock();
    try {
      // Every write for a kind replaces the stored block for that kind, and the daemon answers
      // with a single ack line that must be consumed before the next request.
      String header = "UPDATE\n" + kind + "\n" + testobject_id + "\n" + teststep_id + "\n";
      // The payload is prefixed with an integrity line "<n> <n>\n" that readData checks on the way
      // back; both numbers are the character count of data. For data "ab" the info line is "2 2\n"
      // (4 chars), so the announced length is 6 and the request ends in "6\n2 2\nab".
      String info = data.length() + " " + data.length() + "\n";
      int length = info.getBytes().length + data.getBytes().length;
      String request = header + length + "\n" + info + data;
      write(request);
      readLine(); // ack
    }
    finally {
      fSocketLock.unlock();
    }
  }

  /**
   * Reconstructs the database data from the repository.
   * 
   * @param testobject_id
   *          Object ID
   * @param teststep_id
   *          Test Step ID
   * @param kind
   *          Kind of data to read
   */
  private void readData(long testobject_id, long teststep_id, DataType kind) {
    fSocketLock.lock();
    long now = 0;
    try {
      String request = "READ\n" + kind.encode() + "\n" + testobject_id + "\n" + teststep_id + "\n";
      if (fDoTraceTimes) {
        now = System.currentTimeMillis();
      }
      write(request);
      String line = readLine();
      int length = 0;
      // An empty length line is read as "no data" rather than as a parse error.
      if (line.length() > 0) {
        length = Integer.parseInt(line);
      }
      if (fDoTraceTimes) {
        FileUtilities.trace("Testdatabase.read<%d bytes>(%d)\n", length, System.currentTimeMillis() - now);
      }

      if (length > 0) {
        if (fDoTraceTimes) {
          now = System.currentTimeMillis();
        }
        String data = read(length);

        // Split the data blocks into integrity and content.
        int split = data.indexOf('\n');
        // The first line of the block is "<nbytes> <size>"; split is advanced past the newline so
        // the substring below starts at the content.
        String[] size_info = fSpaceSplitter.split(data.substring(0, split++));
        int nbytes = Integer.parseInt(size_info[0]);
        int size = Integer.parseInt(size_info[1]);
        // A block whose two size numbers disagree is treated as unusable and is not parsed at all,
        // leaving the tables empty for this kind.
        if (nbytes != size) {
          data = null;
        }
        else {
          data = data.substring(split);
        }
        if (fDoTraceTimes) {
          FileUtilities.trace("Testdatabase.prepare(%d)\n", System.currentTimeMillis() - now);
        }
        if (data != null) {
          if (fDoTraceTimes) {
            now = System.currentTimeMillis();
          }
          // The lexer fills the four maps passed in; the maps must have been created by load
          // before this runs.
          new DatabaseDataLexer(kind, fValues, fArrays, fPointers, fDynamics, data);
          if (fDoTraceTimes) {
            FileUtilities.trace("Testdatabase.parse(%d)\n", System.currentTimeMillis() - now);
          }
        }
      }
      // The trailing ack is read even when no data block followed, so the stream stays aligned for
      // the next request.
      readLine(); // ack
    }
    finally {
      fSocketLock.unlock();
    }
  }

  /**
   * Returns the object ID for the specified test item.
   * 
   * @param testitem
   *          Test item
   * @exception NullPointerException
   *              Thrown if the object cannot be obtained from the test item
   */
  private long getTestObjectId(TestItem<?> testitem) {
    // A test object is its own object ID; every other item takes the ID of the test object that
    // owns it.
    if (testitem instanceof TestObject) {
      return testitem.getId();
    }

    return testitem.getTestObject().getId();
  }

  /**
   * Returns the database test item ID for the specified test item.
   * 
   * @param testitem
   *          Test item
   */
  private long getTestItemId(TestItem<?> testitem) {
    // Test objects are stored with test item ID 0; the same 0 marks object-level stub code in the
    // stub code methods.
    if (testitem instanceof TestObject) {
      return 0;
    }

    // A CTE test case whose first step carries the same foreign ID as the case is stored under the
    // case's own ID rather than the foreign ID. A case without steps throws inside the try, which
    // leaves teststep null and falls through to the general rule.
    if (testitem instanceof TestCase) {
      TestCase testcase = (TestCase) testitem;
      if (testcase.getTestItemType().contains(TestItemType.CTE)) {
        TestStep teststep = null;
        try {
          teststep = testcase.getTestStepList().get(0);
        }
        catch (@SuppressWarnings("unused") Throwable t) {
          // nop
        }
        if ((teststep != null) && (teststep.getForeignId() == testcase.getForeignId())) {
          return testcase.getId();
        }
      }
    }

    // A non-zero foreign ID takes precedence over the item's own ID, so imported items keep
    // addressing their original data.
    if (testitem.getForeignId() != 0) {
      return testitem.getForeignId();
    }

    return testitem.getId();
  }

  /**
   * Returns a flag indicating whether the database is connected.
   */
  public boolean isConnected() {
    // Becomes false after disconnect or after any I/O failure on the socket.
    if (fSocket != null) {
      return true;
    }

    return false;
  }

  /**
   * Reads the specified number of bytes from the connection.
   * 
   * @param size
   *          Size to read
   */
  private String read(int size) {
    if (fSocket == null) {
      throw new RuntimeException("database not connected");
    }

    byte[] bytes = new byte[size];
    String result = null;
    try {
      InputStream input = fSocket.getInputStream();
      int total = 0;
      // A single read may return fewer bytes than requested; the loop repeats until exactly size
      // bytes have arrived. EOF before that is an error.
      while (total < size) {
        int nbytes;
        if (-1 == (nbytes = input.read(bytes, total, size - total))) {
          throw new RuntimeException("failed to read from database; unexpected EOF");
        }
        total += nbytes;
      }

      result = new String(bytes);
    }
    catch (Exception e) {
      // Any read failure closes and clears the socket, so isConnected reports false and every
      // later request throws until connect is called again.
      try {
        fSocket.close();
      }
      catch (@SuppressWarnings("unused") Throwable t) {
        // ignore
      }
      finally {
        fSocket = null;
      }

      throw new RuntimeException("failed to write to database; " + e.getMessage());
    }

    // Received data is logged with newlines escaped so each transfer stays on one log line.
    if (fDoTrace) {
      doTrace("<-- '%s'\n", result.replace("\n", "\\n"));
    }

    return result;
  }

  /**
   * Sends the specified request to the daemon and returns the first answer line.
   * 
   * @param request
   *          Request to send
   * @param readACK
   *          Flag indicating whether an additional acknowledge line is read after the answer
   */
  private String receive(String request, boolean readACK) {
    write(request);
    String answer = readLine();
    // Some requests answer with a value line followed by a separate ack line; readACK consumes
    // that second line so the next request starts on a fresh answer.
    if (readACK) {
      readLine();
    }
    return answer;
  }

  /**
   * Writes the specified string to the connection.
   * 
   * @param s
   *          String to write
   */
  private void write(String s) {
    if (fSocket == null) {
      throw new RuntimeException("database not connected");
    }

    try {
      if (fDoTrace) {
        doTrace("--> '%s'\n", s.replace("\n", "\\n"));
      }
      fSocket.getOutputStream().write(s.getBytes());
    }
    catch (Exception e) {
      // A failed write drops the connection in the same way as a failed read.
      try {
        fSocket.close();
      }
      catch (@SuppressWarnings("unused") Throwable t) {
        // ignore
      }
      finally {
        fSocket = null;
      }

      throw new RuntimeException("failed to write to database; " + e.getMessage());
    }
  }

  /**
   * Reads a line from the connection.
   */
  private String readLine() {
    if (fSocket == null) {
      throw new RuntimeException("database not connected");
    }

    ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
    try {
      int c;
      while ((c = fSocket.getInputStream().read()) != -1) {
        if (c == '\n') {
          break;
        }
        // Carriage returns are dropped so CRLF and LF line endings give the same result; the
        // newline itself is not part of the returned line.
        if (c != '\r') {
          os.write(c);
        }
      }

      // EOF ends the connection even when partial data was read, because the answer cannot be
      // complete.
      if (c == -1) {
        try {
          fSocket.close();
        }
        catch (@SuppressWarnings("unused") Throwable t) {
          // ignore
        }
        finally {
          fSocket = null;
        }
        throw new RuntimeException("failed to read from database; unexpected EOF");
      }
    }
    catch (Exception e) {
      try {
        fSocket.close();
      }
      catch (@SuppressWarnings("unused") Throwable t) {
        // ignore
      }
      finally {
        fSocket = null;
      }
      throw new RuntimeException("failed to read from database; " + e.getMessage());
    }

    String result = os.toString();

    if (fDoTrace) {
      if (result.isEmpty()) {
        doTrace("<-- '\\n'\n");
      }
      else {
        doTrace("<-- '%s'\n", result);
      }
    }

    return result;
  }

  /**
   * Writes a trace message.
   * 
   * @param format
   *          Log message
   * @param args
   *          Arguments
   */
  private void doTrace(String format, Object... args) {
    fTraceLock.lock();
    try {
      // The log file is opened once and shared by all instances. It is created under the user home
      // when no database.logfile property is set, and it is overwritten at first use.
      if (fLogFile == null) {
        String filename = System.getProperty("database.logfile");
        if (filename == null) {
          filename = String.format("%s\\database.log", System.getProperty("user.home"));
        }
        fLogFile = new FileOutputStream(filename);
      }

      // Each line is tagged with the thread and the local socket port so traces from several
      // connections can be told apart.
      fLogFile
          .write(String.format("%s (tid=%d, port=%d) ", Thread.currentThread().getName(), Thread
              .currentThread().getId(), fSocket.getLocalPort()).getBytes());
      fLogFile.write(String.format(format, args).getBytes());
      fLogFile.flush();
    }
    catch (@SuppressWarnings("unused") Throwable t) {
      // ignore
    }
    finally {
      fTraceLock.unlock();
    }
  }

  private void dumpTables() {
    for (final DataType type : new DataType[] {DataType.Input, DataType.Expected, DataType.Actual}) {
      System.out.println(type.toString());
      dumpValues(type);
      dumpPointer(type);
      dumpArrays(type);
      dumpDynamics(type);
    }
    System.out.println();
  }

  private void dumpValues(DataType data_type) {
    List<Value> values = new ArrayList<Value>();
    for (Value v : fValues.values()) {
      if (data_type == v.fDataType) {
        values.add(v);
      }
    }

    if (values.isEmpty()) {
      return;
    }

    Collections.sort(values);

    System.out.println("  V-Table");
    for (Value v : values) {
      System.out.print("     ");
      // The first space-separated field of each entry is dropped from the printout.
      System.out.println(v.toString().split(" ", 2)[1]);
    }
  }

  private void dumpArrays(DataType data_type) {
    List<Array> values = new ArrayList<Array>();
    for (Array a : fArrays.values()) {
      if (data_type == a.fDataType) {
        values.add(a);
      }
    }

    if (values.isEmpty()) {
      return;
    }

    Collections.sort(values);

    System.out.println("  A-Table");
    for (Array a : values) {
      System.out.print("     ");
      System.out.println(a.toString().split(" ", 2)[1]);
    }
  }

  private void dumpPointer(DataType data_type) {
    List<Pointer> values = new ArrayList<Pointer>();
    for (Pointer p : fPointers.values()) {
      if (data_type == p.fDataType) {
        values.add(p);
      }
    }

    if (values.isEmpty()) {
      return;
    }

    Collections.sort(values);

    System.out.println("  P-Table");
    for (Pointer p : values) {
      System.out.print("     ");
      System.out.println(p.toString().split(" ", 2)[1]);
    }
  }

  private void dumpDynamics(DataType data_type) {
    List<Dynamic> values = new ArrayList<Dynamic>();
    for (Dynamic d : fDynamics.values()) {
      if (data_type == d.fDataType) {
        values.add(d);
      }
    }

    if (values.isEmpty()) {
      return;
    }

    Collections.sort(values);

    System.out.println("  D-Table");
    for (Dynamic d : values) {
      System.out.print("     ");
      System.out.println(d.toString().split(" ", 2)[1]);
    }
  }
}
