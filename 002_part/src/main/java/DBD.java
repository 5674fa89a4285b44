/*
 * Runs a loopback socket server through which other processes store and fetch test data and stub
 * code kept in Apache Derby databases, using a line-based text protocol. main handles control
 * commands on a port it publishes in user Preferences. A CONNECT command hands the socket to
 * connectionLoop, which opens one DBD for the requested database and dispatches each command line
 * to a socket wrapper; the wrapper reads its arguments, calls the matching JDBC method and writes
 * any reply, and the loop then ends the reply with a newline. Every JDBC method uses prepared
 * statements that getStatement builds lazily from the static fSQLStrings table and caches per
 * instance. A static per-database connection count decides when the database itself is shut down.
 * Payloads travel as a decimal length line followed by raw bytes; readBytes keeps that header
 * inside the stored blob, so writeBytes can send a blob back unchanged.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.prefs.Preferences;

import javax.sql.rowset.serial.SerialBlob;

/**
 * One instance serves one database connection for one client socket. Everything static (SQL text,
 * trace flags, daemon port, connection counts, thread count) is shared by all connection threads.
 */
public class DBD
{
  /**
   * Maps an upper-cased database name to the number of DBD instances connected to it. It is also
   * the lock that makes connect and shutdown run one at a time across threads, so the count and
   * the real connections stay in step.
   */
  final static Map<String, Integer> fConnectionMap = new HashMap<String, Integer>();
  String fURL = null;
  String fDatabase = null;
  Connection fConnection = null;
  /**
   * Cache of prepared statements keyed first by operation code and then by kind code, filled by
   * getStatement. Entries belong to fConnection and are closed in shutdown.
   */
  Map<Integer, Map<Integer, PreparedStatement>> fSQLStatements = new HashMap<Integer, Map<Integer, PreparedStatement>>();
  /**
   * Operation codes, used as the first-level key of fSQLStrings and fSQLStatements.
   */
  final static int READ = 1;
  final static int CREATE = 2;
  final static int UPDATE = 3;
  final static int DELETE = 4;
  final static int FIX = 5;
  /**
   * Kind codes for the DELETE table. These numbers overlap the data kinds below (TESTDATA and
   * INPUT_DATA are both 1), so a kind means something only together with its operation code.
   */
  final static int TESTDATA = 1;
  final static int TESTSTEPS = 2;
  final static int TESTOBJECT = 4;
  final static int CTE_TESTCASES = 5;
  final static int STUBFUNCTION = 6;
  /**
   * Data kinds and query kinds. Values 1 to 5 also match the data kinds sent over the wire; the
   * higher ones are reached through fDataKindMap.
   */
  final static int INPUT_DATA = 1;
  final static int EXPECTED_DATA = 2;
  final static int ACTUAL_DATA = 3;
  final static int EXPECTED_CALLTRACE = 4;
  final static int ACTUAL_CALLTRACE = 5;
  final static int DELETE_ACTUAL = 6;
  final static int HAS_CALLTRACE = 7;
  final static int MOVE_DATA = 8;
  final static int TESTCASE_STATE = 9;
  final static int EXISTS_TESTSTEP = 10;
  final static int CHANGE_DATA = 11;
  final static int PROLOG_DATA = 12;
  final static int EPILOG_DATA = 13;
  final static int DELETE_PROLOG_DATA = 14;
  final static int DELETE_EPILOG_DATA = 15;
  final static int STUB_BODY = 16;
  final static int EXISTS_STUBCODE = 17;
  final static int EVAL_MACROS = 18;
  final static int EVAL_MACROS_RESULTS = 19;
  final static int EXISTS_EVAL_MACROS = 20;
  final static int HAS_EVAL_MACROS_TO = 21;
  final static int HAS_EVAL_MACROS_TS = 22;
  final static int COPY_TESTDATA_SELECT = 23;
  final static int COPY_STUBCODE_SELECT = 24;
  final static int COPY_TESTDATA_UPDATE = 25;
  final static int COPY_STUBCODE_UPDTAE = 26;
  final static int COPY_TESTDATA_INSERT = 27;
  final static int COPY_STUBCODE_INSERT = 28;
  final static int CHANGE_TESTOBJECT_DATA = 29;
  final static int CHANGE_TESTITEM_DATA = 30;
  final static int CHANGE_TESTOBJECT_STUBCODE = 31;
  final static int CHANGE_TESTITEM_STUBCODE = 32;
  final static int CHANGE_TESTOBJECT_STUBCODE_ID = 33;
  final static int DELETE_TESTOBJECT_STUBFUNCTION = 34;
  final static int CTE_TESTSTEPS = 35;
  final static int DELETE_TESTOBJECT_TESTDATA = 36;
  final static int DELETE_TESTOBJECT_STUBFUNCTIONS = 37;
  final static int TESTDATA_TESTOBJECTS_SELECT = 38;
  final static int STUBCODE_TESTOBJECTS_SELECT = 39;
  final static int STUBCODE_DELETE_MODULE_STUBS = 40;
  final static int STUBCODE_DELETE_MODULE_OTHER = 41;
  final static int STUBCODE_GET_BODY = 42;
  final static int STUBCODE_DELETE = 43;
  final static int STUBCODE_UPDATE = 44;
  final static int SELECT_TESTDATA_CTE = 45;
  final static int DELETE_CTE_TESTDATA_CTE = 46;
  final static int INSERT_TESTDATA_CTE = 47;
  final static int DELETE_CTE_TESTDATA = 48;
  final static int SELECT_CTE_TESTDATA_CTE = 49;
  final static int INSERT_CTE_TESTDATA_CTE = 50;
  final static int STUBCODE_DELETE_TESTOBJECTS = 51;
  final static int TESTDATA_DELETE_TESTOBJECTS = 52;
  final static int DELETE_TESTOBJECT_TESTITEM_STUBFUNCTIONS = 53;
  final static int STUBCODE_FIXUP_TESTOBJECT = 54;
  final static int TESTDATA_FIXUP_TESTOBJECT = 55;
  /**
   * Translates the data kind number read from the socket into the kind key used with fSQLStrings;
   * read and update look it up before choosing a statement.
   */
  static Map<Integer, Integer> fDataKindMap = new HashMap<Integer, Integer>();
  /**
   * Printable names for trace output, keyed by the wire data kind rather than the translated query
   * kind.
   */
  static Map<Integer, String> fDataKindNameMap = new HashMap<Integer, String>();
  /**
   * Bit flags tested against fTraceFlags: 1 traces each operation and 2 adds payload contents, so
   * a level of 3 turns on both.
   */
  final static int TRACE_OPERATIONS = 1;
  final static int TRACE_DATA = 2;
  /**
   * Network server port for client-mode URLs. When it is empty, the URL leaves the port out and
   * the driver default applies.
   */
  static String fDaemonPort = "";
  /**
   * Static SQL table: operation code, then kind code, then SQL text. getStatement prepares entries
   * from it on first use.
   */
  final static Map<Integer, Map<Integer, String>> fSQLStrings = new HashMap<Integer, Map<Integer, String>>();
  /**
   * Number shown as DBD[n] in trace lines; connection threads pass the running thread count, and
   * the BOOT constructor uses 0.
   */
  int fId = 0;
  static
  {
    // Queries for the READ operation. Nearly all of them bind to_id as parameter 1 and ts_id as
    // parameter 2, which is the order read() and the exists/has methods use.
    Map<Integer, String> sqlStrings = new HashMap<Integer, String>();

    sqlStrings.put(INPUT_DATA, "select input_data from testdata where to_id = ? and ts_id = ?");
    sqlStrings.put(EXPECTED_DATA, "select expected_data from testdata where to_id = ? and ts_id = ?");
    sqlStrings.put(ACTUAL_DATA, "select actual_data from testdata where to_id = ? and ts_id = ?");
    sqlStrings.put(EXPECTED_CALLTRACE, "select expected_calltrace from testdata where to_id = ? and ts_id = ?");
    sqlStrings.put(ACTUAL_CALLTRACE, "select actual_calltrace from testdata where to_id = ? and ts_id = ?");
    // The count queries return a number of rows. The stubcode and testdata primary keys limit the
    // EXISTS counts to 0 or 1, while the HAS counts can be larger.
    sqlStrings.put(HAS_CALLTRACE, "select count (*) from testdata where to_id = ? and expected_calltrace is not null");
    sqlStrings.put(TESTCASE_STATE, "select execution_state from testcase where to_id = ? and tc_id = ?");
    sqlStrings.put(EXISTS_TESTSTEP, "select count (*) from testdata where to_id = ? and ts_id = ?");
    sqlStrings.put(PROLOG_DATA, "select prolog_data from testdata where to_id = ? and ts_id = ?");
    sqlStrings.put(EPILOG_DATA, "select epilog_data from testdata where to_id = ? and ts_id = ?");
    // Stub rows are keyed by f_id, to_id and ts_id in that order, and read_stubcode binds its
    // arguments in the same order.
    sqlStrings.put(STUB_BODY, "select body from stubcode where f_id = ? and to_id = ? and ts_id = ?");
    sqlStrings.put(EXISTS_STUBCODE, "select count (*) from stubcode where f_id = ? and to_id = ? and ts_id = ?");
    sqlStrings.put(EVAL_MACROS, "select eval_macros from testdata where to_id = ? and ts_id = ?");
    sqlStrings.put(EVAL_MACROS_RESULTS, "select eval_macros_results from testdata where to_id = ? and ts_id = ?");
    sqlStrings.put(HAS_EVAL_MACROS_TO, "select count (*) from testdata where to_id = ? and "
      + "eval_macros is not null");
    sqlStrings.put(HAS_EVAL_MACROS_TS, "select count (*) from testdata where to_id = ? and "
    + "ts_id = ? and eval_macros is not null");
    sqlStrings.put(EVAL_MACROS, "select eval_macros from testdata where to_id = ? and ts_id = ?");
    sqlStrings.put(EVAL_MACROS_RESULTS, "select eval_macros_results from testdata where to_id = ? and ts_id = ?");
    sqlStrings.put(COPY_TESTDATA_SELECT, "select input_data, expected_data, expected_calltrace, prolog_data, "
      + "epilog_data, eval_macros from testdata where to_id = ? and ts_id = ?");
    sqlStrings.put(COPY_STUBCODE_SELECT, "select f_id, body from stubcode where to_id = ? and ts_id = ?");
    // Rows with a negative ts_id form the set named CTE in these constants; read_cte_teststeps
    // lists them, and prepare_import moves them into cte_testdata.
    sqlStrings.put(CTE_TESTSTEPS, "select ts_id from testdata where to_id = ? and ts_id < 0");
    sqlStrings.put(TESTDATA_TESTOBJECTS_SELECT, "select distinct to_id from testdata");
    sqlStrings.put(STUBCODE_TESTOBJECTS_SELECT, "select distinct to_id from stubcode where to_id > 0");
    sqlStrings.put(SELECT_TESTDATA_CTE, "select * from testdata where to_id = ? and ts_id < 0");
    sqlStrings.put(SELECT_CTE_TESTDATA_CTE, "select * from cte_testdata where to_id = ?");

    // Each operation table is registered under its code before the local variable is pointed at a
    // fresh map for the next one.
    fSQLStrings.put(READ, sqlStrings);

    sqlStrings = new HashMap<Integer, String>();

    // Cleanup statements used during import preparation and by fix_testobject. The id lists are
    // literal sets of to_id values removed wholesale.
    sqlStrings.put(STUBCODE_DELETE_MODULE_STUBS, "delete from stubcode where f_id > 0 "
      + "and to_id in (-3, -2, -1, 1, 2, 3, 256, 257, 258)");
    sqlStrings.put(STUBCODE_DELETE_MODULE_OTHER, "delete from stubcode where f_id < 0 "
      + "and to_id in (1, 2, 3)");
    sqlStrings.put(STUBCODE_GET_BODY, "select body from stubcode where f_id = ? and to_id = ?");
    sqlStrings.put(STUBCODE_DELETE, "delete from stubcode where f_id = ? and to_id = ?");
    sqlStrings.put(STUBCODE_UPDATE, "update stubcode set to_id = ? where f_id = ? and to_id = ?");
    sqlStrings.put(STUBCODE_DELETE_TESTOBJECTS, "delete from stubcode where to_id < 0");
    sqlStrings.put(TESTDATA_DELETE_TESTOBJECTS, "delete from testdata where to_id < 0");
    // Removes only positive steps of one test object, so rows with ts_id zero or below survive a
    // fixup.
    sqlStrings.put(STUBCODE_FIXUP_TESTOBJECT, "delete from stubcode where to_id = ? and ts_id > 0");
    sqlStrings.put(TESTDATA_FIXUP_TESTOBJECT, "delete from testdata where to_id = ? and ts_id > 0");

    fSQLStrings.put(FIX, sqlStrings);

    sqlStrings = new HashMap<Integer, String>();

    // UPDATE statements take the new value as parameter 1 and the keys after it; update() binds
    // the blob to 1 and the keys to 2 and 3.
    sqlStrings.put(INPUT_DATA, "update testdata set input_data=? where to_id = ? and ts_id = ?");
    sqlStrings.put(EXPECTED_DATA, "update testdata set expected_data=? where to_id = ? and ts_id = ?");
    sqlStrings.put(ACTUAL_DATA, "update testdata set actual_data=? where to_id = ? and ts_id = ?");
    sqlStrings.put(EXPECTED_CALLTRACE, "update testdata set expected_calltrace=? where to_id = ? and ts_id = ?");
    sqlStrings.put(ACTUAL_CALLTRACE, "update testdata set actual_calltrace=? where to_id = ? and ts_id = ?");
    // Clears every result column for all steps of a test object in one statement; it is not
    // limited to one ts_id.
    sqlStrings.put(DELETE_ACTUAL, "update testdata set actual_calltrace=null, actual_data=null, eval_macros_results=null where to_id = ?");
    sqlStrings.put(MOVE_DATA, "update testdata set to_id = ? where to_id = ?");
    sqlStrings.put(TESTCASE_STATE, "update testcase set execution_state = ? where to_id = ? and tc_id = ?");
    // Moves a single row to a new key pair. The new pair comes first and the old pair matches in
    // the WHERE clause, as bound in change().
    sqlStrings.put(CHANGE_DATA, "update testdata set to_id = ?, ts_id = ? where to_id = ? and ts_id = ?");
    sqlStrings.put(PROLOG_DATA, "update testdata set prolog_data=? where to_id = ? and ts_id = ?");
    sqlStrings.put(EPILOG_DATA, "update testdata set epilog_data=? where to_id = ? and ts_id = ?");
    sqlStrings.put(DELETE_PROLOG_DATA, "update testdata set prolog_data=null where to_id = ? and ts_id = ?");
    sqlStrings.put(DELETE_EPILOG_DATA, "update testdata set epilog_data=null where to_id = ? and ts_id = ?");
    sqlStrings.put(STUB_BODY, "update stubcode set body=? where f_id = ? and to_id = ? and ts_id = ?");
    sqlStrings.put(EVAL_MACROS, "update testdata set eval_macros=? where to_id = ? and ts_id = ?");
    sqlStrings.put(EVAL_MACROS_RESULTS, "update testdata set eval_macros_results=? where to_id = ? and ts_id = ?");
    sqlStrings.put(COPY_TESTDATA_UPDATE, "update testdata set input_data=?, expected_data, actual_data, "
      + "expected_calltrace, actual_calltrace, prolog_data, epilog_data, eval_macros, eval_macros_results "
      + "from testdata where to_id = ? and ts_id = ?");
    sqlStrings.put(CHANGE_TESTOBJECT_DATA, "update testdata set to_id = ? where to_id = ?");
    sqlStrings.put(CHANGE_TESTITEM_DATA, "update testdata set ts_id = ? where to_id = ? and ts_id = ?");
    sqlStrings.put(CHANGE_TESTOBJECT_STUBCODE, "update stubcode set to_id = ? where to_id = ?");
    sqlStrings.put(CHANGE_TESTITEM_STUBCODE, "update stubcode set ts_id = ? where to_id = ? and ts_id = ?");
    // Renames a stub function id inside one test object. Parameter 2 is the test object and 3 the
    // old id, which matches change_testobject_stubcode_id.
    sqlStrings.put(CHANGE_TESTOBJECT_STUBCODE_ID, "update stubcode set f_id = ? where to_id = ? and f_id = ?");

    fSQLStrings.put(UPDATE, sqlStrings);

    sqlStrings = new HashMap<Integer, String>();

    // Creates an empty testdata row with only its two keys set. The nine nulls fill the nine blob
    // columns of the eleven-column layout made in createTables.
    sqlStrings.put(INPUT_DATA, "insert into testdata values (?,?,null,null,null,null,null,null,null,null,null)");
    // Copy insert with eight parameters. Columns 5, 7 and 11 (actual_data, actual_calltrace,
    // eval_macros_results) are fixed to null, so a copied step starts without results.
    sqlStrings.put(COPY_TESTDATA_INSERT, "insert into testdata values (?,?,?,?,null,?,null,?,?,?,null)");
    sqlStrings.put(STUB_BODY, "insert into stubcode values (?,?,?,?)");
    sqlStrings.put(COPY_STUBCODE_INSERT, "insert into stubcode values (?,?,?,?)");
    // cte_testdata has the same eleven columns in the same order as testdata, which lets
    // prepare_import and change_testobject_data copy rows column by column.
    sqlStrings.put(INSERT_CTE_TESTDATA_CTE, "insert into cte_testdata values (?,?,?,?,?,?,?,?,?,?,?)");
    sqlStrings.put(INSERT_TESTDATA_CTE, "insert into testdata values (?,?,?,?,?,?,?,?,?,?,?)");

    fSQLStrings.put(CREATE, sqlStrings);

    sqlStrings = new HashMap<Integer, String>();

    // DELETE statements. They are keyed by the delete kinds above, except STUB_BODY, which reuses
    // the data kind value.
    sqlStrings.put(TESTDATA, "delete from testdata where to_id = ? and ts_id = ?");
    sqlStrings.put(TESTSTEPS, "delete from testdata where to_id = ? and ts_id in (?)");
    sqlStrings.put(TESTOBJECT, "delete from testdata where to_id = ?");
    sqlStrings.put(CTE_TESTCASES, "delete from testdata where to_id = ? and ts_id < 0");
    sqlStrings.put(STUBFUNCTION, "delete from stubcode where f_id = ?");
    sqlStrings.put(STUB_BODY, "delete from stubcode where f_id = ? and to_id = ? and ts_id = ?");
    sqlStrings.put(DELETE_TESTOBJECT_STUBFUNCTION, "delete from stubcode where f_id = ? and to_id = ?");
    sqlStrings.put(DELETE_TESTOBJECT_TESTDATA, "delete from testdata where to_id = ?");
    sqlStrings.put(DELETE_TESTOBJECT_STUBFUNCTIONS, "delete from stubcode where to_id = ?");
    sqlStrings.put(DELETE_TESTOBJECT_TESTITEM_STUBFUNCTIONS, "delete from stubcode where to_id = ? and ts_id = ?");
    sqlStrings.put(DELETE_CTE_TESTDATA_CTE, "delete from cte_testdata where to_id = ?");
    sqlStrings.put(DELETE_CTE_TESTDATA, "delete from testdata where to_id = ? and ts_id < 0");

    fSQLStrings.put(DELETE, sqlStrings);

    // maps the data kind sent by the client to the query key
    fDataKindMap.put(INPUT_DATA, INPUT_DATA);
    fDataKindMap.put(EXPECTED_DATA, EXPECTED_DATA);
    fDataKindMap.put(ACTUAL_DATA, ACTUAL_DATA);
    fDataKindMap.put(EXPECTED_CALLTRACE, EXPECTED_CALLTRACE);
    fDataKindMap.put(ACTUAL_CALLTRACE, ACTUAL_CALLTRACE);
    fDataKindMap.put(6, PROLOG_DATA);
    fDataKindMap.put(7, EPILOG_DATA);
    fDataKindMap.put(8, EVAL_MACROS);
    fDataKindMap.put(9, EVAL_MACROS_RESULTS);

    // Names are keyed by the client's kind number, so kind 6 prints as PROLOG_DATA even though its
    // query key is 12.
    fDataKindNameMap.put(INPUT_DATA, "INPUT_DATA");
    fDataKindNameMap.put(EXPECTED_DATA, "EXPECTED_DATA");
    fDataKindNameMap.put(ACTUAL_DATA, "ACTUAL_DATA");
    fDataKindNameMap.put(EXPECTED_CALLTRACE, "EXPECTED_CALLTRACE");
    fDataKindNameMap.put(ACTUAL_CALLTRACE, "ACTUAL_CALLTRACE");
    fDataKindNameMap.put(6, "PROLOG_DATA");
    fDataKindNameMap.put(7, "EPILOG_DATA");
    fDataKindNameMap.put(8, "EVAL_MACROS");
    fDataKindNameMap.put(9, "EVAL_MACROS_RESULTS");
  }

  /**
   * Constructor used by connection threads. It only builds the JDBC URL; nothing is opened until
   * connect().
   */
  DBD(String aDatabase, int aId)
  {
    fId = aId;
    fDatabase = aDatabase;

    doTrace("DBD(" + fDatabase + ")");
    if (fClientMode) {
      if (!fDaemonPort.isEmpty()) {
	fURL = "jdbc:derby://localhost:" + fDaemonPort + "/" + fDatabase;
      }
      else {
	fURL = "jdbc:derby://localhost/" + fDatabase;
      }
    }
    else {
      // Embedded mode opens the database path inside this process instead of through a network
      // server.
      fURL = "jdbc:derby:" + fDatabase;
    }
  }

  /**
   * Constructor used by the BOOT command. It builds a network URL whatever fClientMode says and
   * leaves fId at 0.
   */
  DBD(String aDatabase)
  {
    fId = 0;
    fDatabase = aDatabase;
    if (!fDaemonPort.isEmpty()) {
      fURL = "jdbc:derby://localhost:" + fDaemonPort + "/" + fDatabase;
    }
    else {
      fURL = "jdbc:derby://localhost/" + fDatabase;
    }
  }

  /**
   * True from a successful connect() until shutdown(), whose finally block sets fConnection back
   * to null.
   */
  boolean isConnected()
  {
    return null == fConnection ? false : true;
  }

  /**
   * Opens fConnection, creates or migrates the schema, and counts the connection in
   * fConnectionMap. Returns false on an SQL failure so the caller can retry; any other failure
   * ends the whole process.
   */
  boolean connect()
  {
    synchronized (fConnectionMap) {
      // A missing path on the local file system makes the driver create the database
      // (";create=true") and makes this method build a fresh schema instead of migrating one.
      boolean dbExists = new File(fDatabase).exists();

      try {
	doTrace("Trying to boot database '" + fDatabase + "'");
	fConnection = DriverManager.getConnection(fURL + (dbExists ? "" : ";create=true"));
	if (!fClientMode) {
	  // In embedded mode autocommit is switched off, so writes become durable only through
	  // commit() or the commits inside other methods. In client mode the JDBC default of
	  // autocommit stays in force.
	  fConnection.setAutoCommit(false);
	}
	if (!dbExists) {
	  createTables();
	}
	else {
	  alterTables();
	}
	// The key is upper-cased so that names differing only in case share one count. shutdown() uses
	// the same key when decrementing.
	String pDatabase = fDatabase.toUpperCase();
	int count = 1;
	// The first connection stores 1; each further connection to the same name adds one.
	if (fConnectionMap.containsKey(pDatabase)) {
	  count = fConnectionMap.get(pDatabase) + 1;
	}
	fConnectionMap.put(pDatabase, count);
	return true;
      }
      catch (SQLException ex) {
	// For an existing database that fails with this specific code and state, the thread pauses 100
	// ms before returning false, so connectionLoop's next attempt (it tries three times) starts a
	// little later.
	if (dbExists && ex.getErrorCode() == 40000 && ex.getSQLState().equals("XJ004")) {
	  try {
	    Thread.sleep(100); // wait a short time.
	  }
	  catch (Throwable ex1) {
	  }
	}
	printSQLException(ex);
      }
      catch (Throwable ex) {
	ex.printStackTrace();
	System.exit(-1);
      }
      return false;
    }
  }

  /**
   * Checks that a database can be reached by opening and closing a connection, then asks the
   * server to shut that database down. It returns 0 on success, the SQL error code on failure, or
   * -1 for any other exception.
   */
  int boot()
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.print("DBD[" + fId + "]: BOOT DATABASE(" + fURL + ")");
    }
    int errorCode = 0;

    try {
      Connection connection;
      connection = DriverManager.getConnection(fURL);
      connection.close();
      try {
	// Derby reports a shutdown requested through the URL as an SQLException. State 08006 is that
	// normal report and leaves errorCode at 0.
	connection = DriverManager.getConnection(fURL + ";shutdown=true");
      }
      catch (SQLException ex) {
	if (!ex.getSQLState().equals("08006")) { // ignore 'Database shutdown' errors
	  errorCode = ex.getErrorCode();
	}
      }
    }
    catch (SQLException ex) {
      errorCode = ex.getErrorCode();
    }
    catch (Exception ex) {
      errorCode = -1;
    }
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println(" = " + errorCode);
    }
    return errorCode;
  }

  /**
   * Builds the full schema of a new database: testdata and stubcode with composite primary keys,
   * cte_testdata with the same columns as testdata, the uuid numbering table, and the version
   * table.
   */
  void createTables()
  {
    try {
      Statement statement = fConnection.createStatement();

      statement.execute("create table version (number integer not null)");
      statement.execute("create table testdata (to_id integer not null, ts_id integer not null, "
        + "input_data blob, expected_data blob, actual_data blob, expected_calltrace blob, "
        + "actual_calltrace blob, prolog_data blob, epilog_data blob, eval_macros blob, eval_macros_results blob)");
      statement.execute("create table cte_testdata (to_id integer not null, ts_id integer not null, "
              + "input_data blob, expected_data blob, actual_data blob, expected_calltrace blob, "
              + "actual_calltrace blob, prolog_data blob, epilog_data blob, eval_macros blob, eval_macros_results blob)");
      // The (to_id, ts_id) primary key is why copy_testdata, move_data and prepare_import clear or
      // move target rows before they write.
      statement.execute("alter table testdata add constraint testdata_pk primary key (to_id, ts_id)");
      statement.execute("create table stubcode (f_id integer not null, to_id integer not null, ts_id integer not null,"
        + " body blob)");
      statement.execute("alter table stubcode add constraint stubcode_pk primary key (f_id, to_id, ts_id)");
      statement.execute("create table uuidnumbers (uuid char(36) not null, number integer not null)");
      statement.execute("alter table uuidnumbers add constraint uuidnumbers_pk primary key (uuid)");
      // A new database records version 2. On the next open, alterTables therefore does not return
      // early; it finds every table present, adds nothing and only commits.
      statement.execute("insert into version values (2)");

      // The explicit commit is needed in embedded mode, where connect() has turned autocommit off.
      fConnection.commit();
      statement.close();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Brings an older schema up to date. It scans the table names, returns at once if the recorded
   * version is 3, and otherwise adds each missing piece independently. Any failure ends the
   * process.
   */
  void alterTables()
  {
    boolean wantTrace = (fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS;

    try {
      // Derby reports unquoted identifiers in upper case; the comparisons below ignore case
      // anyway.
      ResultSet resultSet = fConnection.getMetaData().getTables(null, null, null, new String[] {"TABLE"});
      boolean hasStubcodeTable = false;
      boolean hasVersionTable = false;
      boolean hasUuidTable = false;
      boolean hasCteTestcasesTable = false;

      if (wantTrace) {
	System.out.print("DBD[" + fId + "]: CHECK TABLES");
      }
      while (resultSet.next()) {
	String tableName = resultSet.getString("TABLE_NAME");

	if ("STUBCODE".equalsIgnoreCase(tableName)) {
	  hasStubcodeTable = true;
	}
	else if ("VERSION".equalsIgnoreCase(tableName)) {
	  hasVersionTable = true;
	}
	else if ("UUIDNUMBERS".equalsIgnoreCase(tableName)) {
	  hasUuidTable = true;
	}
	else if ("CTE_TESTDATA".equalsIgnoreCase(tableName)) {
	  hasCteTestcasesTable = true;
	}
      }
      resultSet.close();
      Statement statement = fConnection.createStatement();
      if (hasVersionTable) {
	resultSet = statement.executeQuery("select max(number) from version");
	// The version table can hold several rows, so max(number) decides, and only 3 counts as
	// current.
	if (resultSet.next() && resultSet.getInt(1) == 3) {
	  if (wantTrace) {
	    System.out.println(" OK");
	  }
	  return;
	}
      }
      // A missing stubcode table marks the oldest layout, so the prolog and epilog columns of
      // testdata are added together with it.
      if (!hasStubcodeTable) {
	statement.execute("alter table testdata add prolog_data blob");
	statement.execute("alter table testdata add epilog_data blob");
	statement.execute("create table stubcode (f_id integer not null, to_id integer not null, "
	  + "ts_id integer not null, body blob)");
	statement.execute("alter table stubcode add constraint stubcode_pk primary key (f_id, to_id, ts_id)");
      }
      // A missing version table means the eval macro columns are also missing; the table is
      // created and stamped with 2.
      if (!hasVersionTable) {
	statement.execute("alter table testdata add eval_macros blob");
	statement.execute("alter table testdata add eval_macros_results blob");
	statement.execute("create table version (number integer not null)");
	statement.execute("insert into version values (2)");
      }
      if (!hasUuidTable) {
	statement.execute("create table uuidnumbers (uuid char(36) not null, number integer not null)");
	statement.execute("alter table uuidnumbers add constraint uuidnumbers_pk primary key (uuid)");
	// This also inserts a version row of 2; max(number) still picks the highest stamp.
	statement.execute("insert into version values (2)");
      }
      // Creating cte_testdata is the step that stamps version 3, so the next open takes the early
      // return above.
      if (!hasCteTestcasesTable) {
	statement.execute("create table cte_testdata (to_id integer not null, ts_id integer not null, "
		+ "input_data blob, expected_data blob, actual_data blob, expected_calltrace blob, "
		+ "actual_calltrace blob, prolog_data blob, epilog_data blob, eval_macros blob, eval_macros_results blob)");
        statement.execute("insert into version values (3)");
      }
      // The commit covers every schema change above. In client mode autocommit is on, so each
      // statement has already taken effect.
      fConnection.commit();
      statement.close();
      if (wantTrace) {
	System.out.println(" ALTERED");
      }
    }
    catch (Throwable ex) {
      ex.printStackTrace();
      System.exit(-1);
    }
  }

  /**
   * Commits, closes the cached statements and the connection, and shuts the database down when
   * this instance was the last counted user. It runs under the fConnectionMap lock so it cannot
   * interleave with another thread's connect.
   */
  void shutdown()
  {
    // Returns at once when there is no connection, so a second call after a completed shutdown
    // does nothing.
    if (null == fConnection) {
      return;
    }
    synchronized (fConnectionMap) {
      try {
	boolean shutdownEngine = false;

	// Pending work is committed before the statements and connection are closed, so writes made
	// with autocommit off are kept.
	fConnection.commit();
	// Each cached statement is closed on its own and failures are ignored, so one failing close
	// does not stop the rest.
	for (Map.Entry<Integer, Map<Integer, PreparedStatement>> pEntry : fSQLStatements.entrySet()) {
	  for (Map.Entry<Integer, PreparedStatement> pEntry2 : pEntry.getValue().entrySet()) {
	    try {
	      pEntry2.getValue().close();
	    }
	    catch (Throwable ex) {
	    }
	  }
	}
	fConnection.close();
	// In client mode the database is shut down only when the count reaches zero. For example, with
	// two threads on one database, the first shutdown leaves a count of 1 and the second removes
	// the entry and sends the shutdown URL.
	if (fClientMode) {
	  String pDatabase = fDatabase.toUpperCase();
	  int count = 0;

	  if (fConnectionMap.containsKey(pDatabase)) {
	    count = fConnectionMap.get(pDatabase) - 1;
	  }
	  if (count == 0) {
	    fConnectionMap.remove(pDatabase);
	    shutdownEngine = true;
	  }
	  else {
	    fConnectionMap.put(pDatabase, count);
	    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
	      System.out.println("DBD[" + fId + "]: " + count + " CONNECTIONS (" + fURL + ")");
	    }
	  }
	}
	else {
	  // In embedded mode every shutdown also shuts the database down.
	  shutdownEngine = true;
	}
	if (shutdownEngine) {
	  if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
	    System.out.println("DBD[" + fId + "]: SHUTDOWN (" + fURL + ";shutdown=true)");
	  }
	  DriverManager.getConnection(fURL + ";shutdown=true");
	}
      }
      catch (SQLException ex) { // ignore 'Database shutdown' errors
	// The shutdown request is expected to end in state 08006, which is only traced; any other
	// state is printed as an error.
	if (!ex.getSQLState().equals("08006")) {
	  printSQLException(ex);
	}
	else {
	  doTrace("Database '" + fDatabase + "' disconnected");
	}
      }
      catch (Throwable ex) {
	ex.printStackTrace();
      }
      finally {
	// Clearing the connection in finally makes isConnected() false even when closing failed, so
	// connectionLoop's finally block does not shut down twice.
	fConnection = null;
	System.gc();
      }
    }
  }

  /**
   * Deletes the positive-step testdata rows of one test object and keeps rows with ts_id zero or
   * below. fix_testobject pairs it with the stubcode variant below.
   */
  void testdata_fixup_testobject(int aTestObject)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: FIX TESTOBJECT TESTDATA KEY=" + aTestObject);
    }
    try {
      PreparedStatement statement = getStatement(FIX, TESTDATA_FIXUP_TESTOBJECT);

      statement.setInt(1, aTestObject);
      statement.executeUpdate();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Stubcode counterpart of testdata_fixup_testobject, with the same positive-step rule.
   */
  void stubcode_fixup_testobject(int aTestObject)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: FIX TESTOBJECT STUBCODE KEY=" + aTestObject);
    }
    try {
      PreparedStatement statement = getStatement(FIX, STUBCODE_FIXUP_TESTOBJECT);

      statement.setInt(1, aTestObject);
      statement.executeUpdate();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Renumbers every stub row of a test object to a new test object key. change_testobject calls it
   * after the data rename.
   */
  void change_testobject_stub(int aTestObject, int aNewTestObject)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: CHANGE TESTOBJECT STUB KEY=" + aTestObject + " TO " + aNewTestObject);
    }
    try {
      PreparedStatement statement = getStatement(UPDATE, CHANGE_TESTOBJECT_STUBCODE);

      statement.setInt(1, aNewTestObject);
      statement.setInt(2, aTestObject);
      statement.executeUpdate();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Renumbers every testdata row of a test object. When the new key is positive, it also copies
   * the rows that prepare_import saved in cte_testdata under the old key back into testdata under
   * the new key.
   */
  void change_testobject_data(int aTestObject, int aNewTestObject)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: CHANGE TESTOBJECT DATA KEY=" + aTestObject + " TO " + aNewTestObject);
    }
    try {
      PreparedStatement statement = getStatement(UPDATE, CHANGE_TESTOBJECT_DATA);

      statement.setInt(1, aNewTestObject);
      statement.setInt(2, aTestObject);
      statement.executeUpdate();
      // restore the saved CTE test data of the old key under the new key
      if (aNewTestObject > 0) {
        if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
          System.out.println("DBD[" + fId + "]: RESTORE CTE TESTDATA FROM=" + aTestObject + " TO=" + aNewTestObject);
        }
        PreparedStatement selectStatement = getStatement(READ, SELECT_CTE_TESTDATA_CTE);
        PreparedStatement insertStatement = getStatement(CREATE, INSERT_TESTDATA_CTE);
        ResultSet resultSet = null;

        selectStatement.setInt(1, aTestObject);
        resultSet = selectStatement.executeQuery();
        while (resultSet.next()) {
          insertStatement.setInt(1, aNewTestObject);
          // Column 2 is ts_id; the saved step number is kept and only the test object key changes.
          insertStatement.setInt(2, resultSet.getInt(2));
          // Indexes 3 through 11 are the nine blob columns, which share the same order in testdata
          // and cte_testdata.
          for (int pIndex = 3; pIndex < 12; pIndex++) {
            insertStatement.setBlob(pIndex, resultSet.getBlob(pIndex));
          }
          insertStatement.executeUpdate();
        }
      }
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Renumbers one step of a test object in stubcode; change_testitem calls it after the testdata
   * rename.
   */
  void change_testitem_stub(int aTestObject, int aTestStep, int aNewTestStep)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: CHANGE TESTITEM STUB KEY=" + aTestObject + "." + aTestStep + " TO "
        + aNewTestStep);
    }
    try {
      PreparedStatement pStatement = getStatement(UPDATE, CHANGE_TESTITEM_STUBCODE);

      pStatement.setInt(1, aNewTestStep);
      pStatement.setInt(2, aTestObject);
      pStatement.setInt(3, aTestStep);
      pStatement.executeUpdate();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Renumbers one step of a test object in testdata by changing its ts_id.
   */
  void change_testitem_data(int aTestObject, int aTestStep, int aNewTestStep)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: CHANGE TESTITEM DATA KEY=" + aTestObject + "." + aTestStep + " TO "
        + aNewTestStep);
    }
    try {
      PreparedStatement statement = getStatement(UPDATE, CHANGE_TESTITEM_DATA);

      statement.setInt(1, aNewTestStep);
      statement.setInt(2, aTestObject);
      statement.setInt(3, aTestStep);
      statement.executeUpdate();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Replaces the function id of all stub rows of one test object that carry aFromId; rows of other
   * test objects keep that id.
   */
  void change_testobject_stubcode_id(int aTestObject, int aFromId, int aToId)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: CHANGE STUBCODE ID KEY=" + aTestObject + " FROM " + aFromId + " TO "
        + aToId);
    }
    try {
      PreparedStatement statement = getStatement(UPDATE, CHANGE_TESTOBJECT_STUBCODE_ID);

      statement.setInt(1, aToId);
      statement.setInt(2, aTestObject);
      statement.setInt(3, aFromId);
      statement.executeUpdate();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Lists the negative step ids of a test object as comma-separated text and frames it like a
   * stored payload, with a length line first. Returns null on failure.
   */
  InputStream read_cte_teststeps(int aTestObject)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.print("DBD[" + fId + "]: GET CTE_TESTSTEPS KEY=" + aTestObject);
    }
    try {
      PreparedStatement pStatement = getStatement(READ, CTE_TESTSTEPS);
      ResultSet resultSet = null;
      StringBuilder builder = new StringBuilder();

      pStatement.setInt(1, aTestObject);
      resultSet = pStatement.executeQuery();
      while (resultSet.next()) {
	if (builder.length() > 0) {
	  builder.append(',');
	}
	builder.append(resultSet.getInt(1));
      }
      String teststeps = builder.toString();
      // The list holds only digits, minus signs and commas, so the character count equals the byte
      // count. For example, steps -1 and -3 give "-1,-3", length 5, and the stream "5\n-1,-3"; no
      // steps give "0\n".
      int length = builder.length();
      if ((fTraceFlags & TRACE_DATA) == TRACE_DATA) {
	System.out.println("=" + teststeps);
      }
      if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
	System.out.println();
      }
      // This framing matches what readBytes stores in blobs, so writeBytes can forward it the same
      // way as a blob.
      return new ByteArrayInputStream(String.format("%d\n%s", length, teststeps).getBytes());
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
    if ((fTraceFlags & TRACE_DATA) == TRACE_DATA) {
      System.out.println("=<null>");
    }
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println();
    }
    // A null result makes writeBytes send "0\n", which the reader sees as an empty payload.
    return null;
  }

  /**
   * Copies the stub rows of one step to another step of the same test object, replacing any target
   * rows with the same function ids.
   */
  void copy_stubcode(int aTestObject, int aTestStep, int aNewTestStep)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: COPY STUBCODE KEY=" + aTestObject + "." + aTestStep + " TO "
        + aNewTestStep);
    }
    try {
      PreparedStatement selectStatement = getStatement(READ, COPY_STUBCODE_SELECT);
      PreparedStatement insertStatement = getStatement(CREATE, COPY_STUBCODE_INSERT);
      ResultSet resultSet = null;
      Map<Integer, byte[]> map = new HashMap<Integer, byte[]>();

      selectStatement.setInt(1, aTestObject);
      selectStatement.setInt(2, aTestStep);
      resultSet = selectStatement.executeQuery();
      while (resultSet.next()) {
	int functionId = resultSet.getInt(1);
	Blob blob = resultSet.getBlob(2);

	// Each body is copied into a byte array, with SQL NULL kept as null, so the insert loop works
	// from memory rather than from the result set while deletes and inserts run.
	map.put(functionId, null == blob ? null : blob.getBytes(1, (int)blob.length()));
      }
      // Target rows are deleted first because the (f_id, to_id, ts_id) key would reject a second
      // row. Only function ids found at the source are cleared; other stub rows of the target step
      // stay.
      for (Integer functionId : map.keySet()) {
	delete_stubcode(functionId, aTestObject, aNewTestStep);
      }
      for (Map.Entry<Integer, byte[]> pEntry : map.entrySet()) {
	insertStatement.setInt(1, pEntry.getKey());
	insertStatement.setInt(2, aTestObject);
	insertStatement.setInt(3, aNewTestStep);
	insertStatement.setBlob(4, null == pEntry.getValue() ? (Blob)null : new SerialBlob(pEntry.getValue()));
	insertStatement.executeUpdate();
      }
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Copies the definition columns of one step to another step of the same test object. Result
   * columns are not copied; COPY_TESTDATA_INSERT sets them to null.
   */
  void copy_testdata(int aTestObject, int aTestStep, int aNewTestStep)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: COPY TESTDATA KEY=" + aTestObject + "." + aTestStep + " TO "
        + aNewTestStep);
    }
    // An existing target row is removed first because the (to_id, ts_id) primary key would reject
    // the insert.
    if (1 == exists_teststep(aTestObject, aNewTestStep)) {
      delete(aTestObject, aNewTestStep);
    }
    try {
      PreparedStatement selectStatement = getStatement(READ, COPY_TESTDATA_SELECT);
      ResultSet resultSet = null;

      selectStatement.setInt(1, aTestObject);
      selectStatement.setInt(2, aTestStep);
      resultSet = selectStatement.executeQuery();
      // With no source row the method returns early, and the target step stays deleted if it
      // existed.
      if (!resultSet.next()) {
	return;
      }
      Blob pInputData = resultSet.getBlob(1);
      Blob pExpectedData = resultSet.getBlob(2);
      Blob pExpectedCalltrace = resultSet.getBlob(3);
      Blob pPrologData = resultSet.getBlob(4);
      Blob pEpilogData = resultSet.getBlob(5);
      Blob pEvalMacros = resultSet.getBlob(6);
      PreparedStatement updateStatement = getStatement(CREATE, COPY_TESTDATA_INSERT);

      updateStatement.setInt(1, aTestObject);
      updateStatement.setInt(2, aNewTestStep);
      updateStatement.setBlob(3, pInputData);
      updateStatement.setBlob(4, pExpectedData);
      updateStatement.setBlob(5, pExpectedCalltrace);
      updateStatement.setBlob(6, pPrologData);
      updateStatement.setBlob(7, pEpilogData);
      updateStatement.setBlob(8, pEvalMacros);
      updateStatement.executeUpdate();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Creates an empty row for a key. update() relies on it when an UPDATE touched no row.
   */
  void insert(int aTestObject, int aTestStep)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: INSERT KEY=" + aTestObject + "." + aTestStep);
    }
    try {
      PreparedStatement statement = getStatement(CREATE, INPUT_DATA);

      statement.setInt(1, aTestObject);
      statement.setInt(2, aTestStep);
      statement.executeUpdate();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Inserts one stub row. The key order is function id, test object and step, matching the
   * stubcode primary key.
   */
  void insert_stubcode(int aId, int aTestObject, int aTestStep, byte[] data)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: INSERT_STUBCODE KEY=" + aId + "." + aTestObject + "." + aTestStep);
      if ((fTraceFlags & TRACE_DATA) == TRACE_DATA) {
	if (data != null) {
	  String pData = new String(data);

	  // The trace skips the length line: payloads from readBytes start with "<length>\n", so
	  // printing from the first newline onwards shows only the content.
	  System.out.println(", DATA=`"
	    + pData.substring(pData.indexOf('\n')).replaceAll("\n", "") + "`");
	}
	else {
	  System.out.println(", DATA=<null>");
	}
      }
      else {
	System.out.println();
      }
    }
    try {
      PreparedStatement statement = getStatement(CREATE, STUB_BODY);

      statement.setInt(1, aId);
      statement.setInt(2, aTestObject);
      statement.setInt(3, aTestStep);
      // readBytes returns null for a zero or negative length, and that is stored as SQL NULL.
      if (data != null) {
	statement.setBlob(4, new SerialBlob(data));
      }
      else {
	statement.setBlob(4, (Blob)null);
      }
      statement.executeUpdate();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Registers a uuid under the next free number and moves all module-level stub rows (to_id 0,
   * positive f_id) under a negative key derived from that number.
   */
  void create_uuid(String aUUI)
  {
    boolean wantTrace = (fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS;

    if (wantTrace) {
      System.out.print("DBD[" + fId + "]: CREATE UUID KEY=" + aUUI + "");
    }
    else {
      traceModuleReuse(String.format("create_uuid(%s)", aUUI));
    }
    try {
      Statement statement = fConnection.createStatement();
      String query = "select max(number) from uuidnumbers";
      traceModuleReuse(query);
      ResultSet resultSet = statement.executeQuery(query);
      // max() over an empty table yields SQL NULL, which getInt reads as 0, so the first uuid gets
      // number 1.
      int number = 1;

      if (resultSet.next()) {
        number = resultSet.getInt(1) + 1;
      }
      query = "insert into uuidnumbers values (?, ?)";
      traceModuleReuse(query);
      PreparedStatement insertStatement = fConnection.prepareStatement(query);
      insertStatement.setString(1, aUUI);
      insertStatement.setInt(2, number);
      insertStatement.executeUpdate();
      // The key is -(number + 255): number 1 gives -256 and number 2 gives -257. delete_uuid and
      // update_module_stubs compute the same key.
      query = String.format("update stubcode set to_id = %d where to_id = 0 and f_id > 0", -(number + 255));
      traceModuleReuse(query);
      statement.executeUpdate(query);
      // The insert and the move are committed together. In embedded mode nothing is durable before
      // this point.
      fConnection.commit();
      if (wantTrace) {
        System.out.println(", NUMBER=" + number);
      }
      else {
        traceModuleReuse(query);
      }
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Forgets a uuid and deletes the stub rows stored under its negative key.
   */
  void delete_uuid(String aUUI)
  {
    boolean wantTrace = (fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS;

    if (wantTrace) {
      System.out.println("DBD[" + fId + "]: DELETE UUID KEY=" + aUUI);
    }
    else {
      traceModuleReuse(String.format("delete_uuid(%s)", aUUI));
    }
    try {
      Statement statement = fConnection.createStatement();
      String query = "select number from uuidnumbers where uuid = ?";
      int number = 0;

      traceModuleReuse(query);
      PreparedStatement selectStatement = fConnection.prepareStatement(query);
      selectStatement.setString(1, aUUI);
      ResultSet resultSet = selectStatement.executeQuery();
      if (resultSet.next()) {
        number = resultSet.getInt(1);
      }
      // create_uuid starts numbering at 1, so 0 means the uuid is unknown; nothing is deleted, but
      // the commit still runs.
      if (number != 0) {
        query = "delete from uuidnumbers where uuid = ?";
        traceModuleReuse(query);
        PreparedStatement deleteStatement = fConnection.prepareStatement(query);
        deleteStatement.setString(1, aUUI);
        deleteStatement.executeUpdate();
        // Same -(number + 255) key that create_uuid used when moving the rows.
        query = String.format("delete from stubcode where to_id = %d", -(number + 255));
        traceModuleReuse(query);
        statement.executeUpdate(query);
      }
      fConnection.commit();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Turned on in main when DBD_TRACE_MODULE_REUSE is "1"; gates the plain query echo of
   * traceModuleReuse.
   */
  static boolean fTraceModuleReuse = false;

  void traceModuleReuse(String aMessage)
  {
    if (fTraceModuleReuse) {
      System.out.println(aMessage);
    }
  }

  /**
   * For each pair of function ids, creates a module-level stub row for the new id from the body
   * stored under the uuid's key for the old id, unless a module-level row for the new id already
   * exists.
   */
  void update_module_stubs(String aUUID, String aFIds, String aNIds)
  {
    boolean wantTrace = (fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS;

    if (wantTrace) {
      System.out.println("DBD[" + fId + "]: UPDATE MODULE STUBS KEY=" + aUUID + " FROM=" + aFIds + " TO=" + aNIds);
    }
    traceModuleReuse(String.format("update_module_stubs(%s,%s,%s)", aUUID, aFIds, aNIds));
    try {
      Statement statement = fConnection.createStatement();
      // The two lists are parallel: the i-th from-id pairs with the i-th to-id, for example "3,4"
      // and "7,8" give the pairs 3→7 and 4→8. Extra to-ids are ignored; too few make the loop
      // throw, which skips the commit.
      String fromIds[] = aFIds.split(",");
      String toIds[] = aNIds.split(",");
      String query = "select number from uuidnumbers where uuid = ?";
      int number = 0;

      traceModuleReuse(query);
      PreparedStatement selectStatement = fConnection.prepareStatement(query);
      selectStatement.setString(1, aUUID);
      ResultSet resultSet = selectStatement.executeQuery();
      if (resultSet.next()) {
        number = resultSet.getInt(1);
      }
      // An unknown uuid (number 0) leaves the loop out entirely.
      if (number != 0) {
        for (int i = 0; i < fromIds.length; i++) {
          int pFromId = Integer.parseInt(fromIds[i].trim());
          int pToId = Integer.parseInt(toIds[i].trim());

          query = "select count (*) from stubcode where to_id = 0 and f_id = ?";
          traceModuleReuse(query);
          PreparedStatement countStatement = fConnection.prepareStatement(query);
          countStatement.setInt(1, pToId);
          ResultSet resultSet2 = countStatement.executeQuery();
          // Existing module-level rows for the target id are left untouched; a copy is made only
          // when the count is zero.
          if (resultSet2.next() && 0 == resultSet2.getInt(1)) {
            query = "select body from stubcode where to_id = ? and f_id = ? and body is not null";
            traceModuleReuse(query);
            PreparedStatement bodyStatement = fConnection.prepareStatement(query);
            // Looks up the old id under the uuid's key -(number + 255); rows with a null body are
            // skipped by the query.
            bodyStatement.setInt(1, -(number + 255));
            bodyStatement.setInt(2, pFromId);
            ResultSet resultSet3 = bodyStatement.executeQuery();
            if (resultSet3.next()) {
              Blob body = resultSet3.getBlob(1);

              // The new row is module-level: to_id 0 and ts_id 0 with the copied body.
              query = "insert into stubcode values (?, 0, 0, ?)";
              traceModuleReuse(query);
              PreparedStatement createStatement = fConnection.prepareStatement(query);
              createStatement.setInt(1, pToId);
              createStatement.setBlob(2, body);
              createStatement.executeUpdate();
            }
          }
        }
      }
      fConnection.commit();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Moves one testdata row from an old key pair to a new key pair; stubcode is not touched.
   */
  void change(int aOldTestObject, int aOldTestStep, int aNewTestObject, int aNewTestStep)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: CHANGE KEY=" + aOldTestObject + "." + aOldTestStep + " TO "
        + aNewTestObject + "." + aNewTestStep);
    }
    try {
      PreparedStatement statement = getStatement(UPDATE, CHANGE_DATA);

      statement.setInt(1, aNewTestObject);
      statement.setInt(2, aNewTestStep);
      statement.setInt(3, aOldTestObject);
      statement.setInt(4, aOldTestStep);
      statement.executeUpdate();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Stores one blob column of a step, choosing the column from the client's data kind and creating
   * the row when it does not exist yet.
   */
  void update(int aDataKind,
    int aTestObject, int aTestStep, byte[] data)
  {
    // The lookup runs before the try block. A kind not in fDataKindMap yields null, and unboxing
    // it throws NullPointerException to the caller.
    int kind = fDataKindMap.get(aDataKind);
    // This exact expected-calltrace payload is stored as SQL NULL, the same as no data.
    if (kind == EXPECTED_CALLTRACE && null != data && "4\n0 0\n".equals(new String(data))) {
      data = null;
    }
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.print("DBD[" + fId + "]: UPDATE KEY=" + aTestObject + "." + aTestStep
        + ", KIND=" + fDataKindNameMap.get(aDataKind));
      if ((fTraceFlags & TRACE_DATA) == TRACE_DATA) {
	if (data != null) {
	  String pData = new String(data);

	  System.out.println(", DATA=`"
	    + pData.substring(pData.indexOf('\n')).replaceAll("\n", "") + "`");
	}
	else {
	  System.out.println(", DATA=<null>");
	}
      }
      else {
	System.out.println();
      }
    }
    try {
      PreparedStatement statement = getStatement(UPDATE, kind);

      statement.setInt(2, aTestObject);
      statement.setInt(3, aTestStep);
      // Empty arrays are stored as SQL NULL as well. Data from readBytes is never empty, because
      // it always carries its length line.
      if (data != null && data.length > 0) {
	statement.setBlob(1, new SerialBlob(data));
      }
      else {
	statement.setBlob(1, (Blob)null);
      }
      int pCount = statement.executeUpdate();

      // When the UPDATE matched no row, a blank row is inserted and the same statement runs again
      // with its parameters still bound. For example, the first write of expected data for step 5
      // of object 3 creates (3, 5) and then fills expected_data.
      if (0 == pCount) { // nothing updated! Maybe because row doesn't exist. Try to insert data!
	insert(aTestObject, aTestStep);
	statement.executeUpdate();
      }
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Replaces the body of one stub row. Unlike update(), it has no insert fallback: if the row does
   * not exist, nothing is written.
   */
  void update_stubcode(int aId, int aTestObject, int aTestStep,
    byte[] data)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.print("DBD[" + fId + "]: UPDATE_STUBCODE KEY=" + aId + "." + aTestObject + "." + aTestStep);
      if ((fTraceFlags & TRACE_DATA) == TRACE_DATA) {
	if (data != null) {
	  String pData = new String(data);

	  System.out.println(", DATA=`"
	    + pData.substring(pData.indexOf('\n')).replaceAll("\n", "") + "`");
	}
	else {
	  System.out.println(", DATA=<null>");
	}
      }
      else {
	System.out.println();
      }
    }
    try {
      PreparedStatement statement = getStatement(UPDATE, STUB_BODY);

      statement.setInt(2, aId);
      statement.setInt(3, aTestObject);
      statement.setInt(4, aTestStep);
      if (data != null) {
	statement.setBlob(1, new SerialBlob(data));
      }
      else {
	statement.setBlob(1, (Blob)null);
      }
      statement.executeUpdate();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Deletes one testdata row. Stub rows of that step are left in place; remove_testitem deletes
   * both.
   */
  void delete(int aTestObject, int aTestStep)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: DELETE KEY=" + aTestObject + "." + aTestStep);
      if ((fTraceFlags & TRACE_DATA) != TRACE_DATA) {
	System.out.println();
      }
    }
    try {
      PreparedStatement statement = getStatement(DELETE, TESTDATA);

      statement.setInt(1, aTestObject);
      statement.setInt(2, aTestStep);
      statement.executeUpdate();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Deletes every testdata row of a test object; stubcode is untouched.
   */
  void delete_testobject(int aTestObject)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: DELETE_TESTOBJECT KEY=" + aTestObject);
    }
    try {
      PreparedStatement statement = getStatement(DELETE, TESTOBJECT);

      statement.setInt(1, aTestObject);
      statement.executeUpdate();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Deletes several steps of a test object. The step list arrives as comma-separated text from
   * readData.
   */
  void delete_teststeps(int aTestObject, byte[] aTestSteps)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: DELETE_TESTSTEPS KEY=" + aTestObject + ".("
        + new String(aTestSteps) + ")");
    }
    try {
      String pTokens[] = new String(aTestSteps).split(",");
      int pSteps[] = new int[pTokens.length];
      StringBuilder pPlaceholders = new StringBuilder();

      // For example, "3, 5,7" parses to 3, 5 and 7 and builds "?,?,?", which are bound as
      // parameters 2 to 4 after the test object. A non-numeric token throws before anything is
      // deleted.
      for (int i = 0; i < pTokens.length; i++) {
        pSteps[i] = Integer.parseInt(pTokens[i].trim());
        if (i > 0) {
          pPlaceholders.append(',');
        }
        pPlaceholders.append('?');
      }
      String query = "delete from testdata where to_id = ? and ts_id in (" + pPlaceholders + ")";
      // The placeholder count changes from call to call, so this statement is prepared and closed
      // here instead of being cached by getStatement.
      PreparedStatement statement = fConnection.prepareStatement(query);

      statement.setInt(1, aTestObject);
      for (int i = 0; i < pSteps.length; i++) {
        statement.setInt(i + 2, pSteps[i]);
      }
      statement.executeUpdate();
      statement.close();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Clears the actual data, actual calltrace and eval macro results of all steps of a test object.
   */
  void delete_actual(int aTestObject)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: DELETE_ACTUAL_DATA KEY=" + aTestObject);
    }
    try {
      PreparedStatement statement = getStatement(UPDATE, DELETE_ACTUAL);

      statement.setInt(1, aTestObject);
      statement.executeUpdate();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Deletes the stub rows and then the testdata row of one step, choosing the step id from the two
   * arguments.
   */
  void remove_testitem(int aTestObject, int aOldId, int aNewId)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: REMOVE_TESTITEM KEY=" + aTestObject + "." + aOldId + "." + aNewId);
    }
    try {
      int testItemId = 0;

      // For example, (5, 12, 0) removes step 12 and (5, 12, 14) removes step 14. An old id of 0
      // returns without deleting anything.
      if (aOldId != 0 && aNewId == 0) {
        testItemId = aOldId;
      }
      else if (aOldId != 0 && aNewId != 0) {
        testItemId = aNewId;
      }
      else {
        return;
      }
      // 1st remove the stub code of the test item
      PreparedStatement deleteStubsStatement = getStatement(DELETE, DELETE_TESTOBJECT_TESTITEM_STUBFUNCTIONS);

      deleteStubsStatement.setInt(1, aTestObject);
      deleteStubsStatement.setInt(2, testItemId);
      deleteStubsStatement.executeUpdate();
      // then... remove its test data
      PreparedStatement deleteDataStatement = getStatement(DELETE, TESTDATA);

      deleteDataStatement.setInt(1, aTestObject);
      deleteDataStatement.setInt(2, testItemId);
      deleteDataStatement.executeUpdate();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Deletes the negative-step testdata rows of a test object; the copies kept in cte_testdata
   * stay.
   */
  void delete_cte_testcases(int aTestObject)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: DELETE_CTE_TESTCASES KEY=" + aTestObject);
    }
    try {
      PreparedStatement statement = getStatement(DELETE, CTE_TESTCASES);

      statement.setInt(1, aTestObject);
      statement.executeUpdate();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Deletes the stub rows of a function id in every test object and step.
   */
  void delete_stubfunction(int aID)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: DELETE_STUBCODE KEY=" + aID);
    }
    try {
      PreparedStatement statement = getStatement(DELETE, STUBFUNCTION);

      statement.setInt(1, aID);
      statement.executeUpdate();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Deletes the stub rows of a function id within one test object, across all its steps.
   */
  void delete_testobject_stubfunction(int aID, int aTestObject)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: DELETE_STUBCODE KEY=" + aID + "." + aTestObject);
    }
    try {
      PreparedStatement statement = getStatement(DELETE, DELETE_TESTOBJECT_STUBFUNCTION);

      statement.setInt(1, aID);
      statement.setInt(2, aTestObject);
      statement.executeUpdate();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Deletes all stub rows and then all testdata rows of a test object.
   */
  void reset_testobject(int aTestObject)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: RESET_TESTOBJECT KEY=" + aTestObject);
    }
    try {
      PreparedStatement statement = getStatement(DELETE, DELETE_TESTOBJECT_STUBFUNCTIONS);

      statement.setInt(1, aTestObject);
      statement.executeUpdate();
      statement = getStatement(DELETE, DELETE_TESTOBJECT_TESTDATA);
      statement.setInt(1, aTestObject);
      statement.executeUpdate();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Deletes one stub row by its full key; copy_stubcode uses it to clear target rows.
   */
  void delete_stubcode(int aId, int aTestObject,
    int aTestStep)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: DELETE_STUBCODE KEY=" + aId + "."
        + aTestObject + "." + aTestStep);
    }
    try {
      PreparedStatement statement = getStatement(DELETE, STUB_BODY);

      statement.setInt(1, aId);
      statement.setInt(2, aTestObject);
      statement.setInt(3, aTestStep);
      statement.executeUpdate();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Returns the row count for a stub key, which the primary key limits to 0 or 1. Failures are
   * printed and give 0.
   */
  int exists_stubcode(int aId, int aTestObject,
    int aTestStep)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.print("DBD[" + fId + "]: EXISTS_STUBCODE KEY=" + aId
        + "." + aTestObject + "." + aTestStep);
    }
    int pResult = 0;

    try {
      PreparedStatement statement = getStatement(READ, EXISTS_STUBCODE);
      ResultSet rs = null;

      statement.setInt(1, aId);
      statement.setInt(2, aTestObject);
      statement.setInt(3, aTestStep);
      rs = statement.executeQuery();
      if (rs.next()) {
	pResult = rs.getInt(1);
      }
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
    if ((fTraceFlags & TRACE_DATA) == TRACE_DATA) {
      System.out.println("=" + pResult);
    }
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println();
    }
    return pResult;
  }

  /**
   * Returns 0 or 1 for a testdata key and gives 0 on failure. copy_testdata compares the result
   * with 1.
   */
  int exists_teststep(int aTestObject, int aTestStep)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.print("DBD[" + fId + "]: EXISTS_TESTSTEP KEY=" + aTestObject + "."
	+ aTestStep);
    }
    int pResult = 0;

    try {
      PreparedStatement statement = getStatement(READ, EXISTS_TESTSTEP);
      ResultSet rs = null;

      statement.setInt(1, aTestObject);
      statement.setInt(2, aTestStep);
      rs = statement.executeQuery();
      if (rs.next()) {
	pResult = rs.getInt(1);
      }
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
    // With payload tracing on, the count ends the trace line; otherwise an empty line closes it.
    if ((fTraceFlags & TRACE_DATA) == TRACE_DATA) {
      System.out.println("=" + pResult);
    }
    else if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println();
    }
    return pResult;
  }

  /**
   * Counts the steps of a test object whose expected calltrace is not null; the socket wrapper
   * sends the raw count.
   */
  int has_calltrace(int aTestObject)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: HAS_CALLTRACE KEY=" + aTestObject);
    }
    int pResult = 0;

    try {
      PreparedStatement statement = getStatement(READ, HAS_CALLTRACE);
      ResultSet rs = null;

      statement.setInt(1, aTestObject);
      rs = statement.executeQuery();
      if (rs.next()) {
	pResult = rs.getInt(1);
      }
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
    if ((fTraceFlags & TRACE_DATA) == TRACE_DATA) {
      System.out.println("=" + pResult);
    }
    else if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println();
    }
    return pResult;
  }

  /**
   * Counts the steps of a test object that have eval macros.
   */
  int has_eval_macros_to(int aTestObject)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: HAS_EVAL_MACROS_TO KEY=" + aTestObject);
    }
    int pResult = 0;

    try {
      PreparedStatement statement = getStatement(READ, HAS_EVAL_MACROS_TO);
      ResultSet rs = null;

      statement.setInt(1, aTestObject);
      rs = statement.executeQuery();
      if (rs.next()) {
	pResult = rs.getInt(1);
      }
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
    if ((fTraceFlags & TRACE_DATA) == TRACE_DATA) {
      System.out.println("=" + pResult);
    }
    else if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println();
    }
    return pResult;
  }

  /**
   * Counts eval macro rows for one step, which the primary key limits to 0 or 1.
   */
  int has_eval_macros_tc(int aTestObject, int aTestCase)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: HAS_EVAL_MACROS_TC KEY=" + aTestObject + "," + aTestCase);
    }
    int pResult = 0;

    try {
      PreparedStatement statement = getStatement(READ, HAS_EVAL_MACROS_TS);
      ResultSet rs = null;

      statement.setInt(1, aTestObject);
      statement.setInt(2, aTestCase);
      rs = statement.executeQuery();
      if (rs.next()) {
	pResult = rs.getInt(1);
      }
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
    if ((fTraceFlags & TRACE_DATA) == TRACE_DATA) {
      System.out.println("=" + pResult);
    }
    else if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println();
    }
    return pResult;
  }

  /**
   * Moves all testdata of one test object to another key, replacing whatever the target had.
   * Stubcode is not moved.
   */
  void move_data(int aOldTestObject, int aNewTestObject)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: MOVE_DATE FROM=" + aOldTestObject
        + ", TO=" + aNewTestObject);
    }
    try {
      // The target's rows are deleted first because the renumbering would otherwise collide on
      // (to_id, ts_id) for shared step ids.
      PreparedStatement statement = getStatement(DELETE, TESTOBJECT);

      statement.setInt(1, aNewTestObject);
      statement.executeUpdate();
      statement = getStatement(UPDATE, MOVE_DATA);
      statement.setInt(1, aNewTestObject);
      statement.setInt(2, aOldTestObject);
      statement.executeUpdate();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Loads a file into TESTDATA through Derby's SYSCS_UTIL.SYSCS_IMPORT_TABLE procedure, using the
   * default schema and default delimiters and codeset.
   */
  void import_data(String aFileName)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: IMPORT FILE=" + aFileName);
    }
    try {
      PreparedStatement statement = fConnection.prepareStatement("CALL SYSCS_UTIL.SYSCS_IMPORT_TABLE (null,'TESTDATA',"
        + "?,null,null,null,0)");

      statement.setString(1, aFileName);
      statement.execute();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Writes the rows of one test object to a file through SYSCS_UTIL.SYSCS_EXPORT_QUERY. The key is
   * an int, so it is written straight into the query text.
   */
  void export_data(int aTestObject, String aFileName)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: EXPORT KEY=" + aTestObject + " FILE=" + aFileName);
    }
    try {
      PreparedStatement statement = fConnection.prepareStatement("CALL SYSCS_UTIL.SYSCS_EXPORT_QUERY ('"
        + "SELECT * FROM TESTDATA WHERE TO_ID=" + aTestObject + "',?,null,null,null)");

      statement.setString(1, aFileName);
      statement.execute();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Returns the blob stream of the requested column, or null when the row is missing, the column
   * is SQL NULL, or the query fails. The stream comes from a cached statement's result set, and
   * under JDBC running that statement again closes it, so the caller must read it before the next
   * command.
   */
  InputStream read(int aDataKind, int aTestObject, int aTestCase)
  {
    // Same unboxing as in update(): an unmapped kind throws before the try block.
    int queryKind = fDataKindMap.get(aDataKind);

    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.print("DBD[" + fId + "]: SELECT KEY=" + aTestObject + "."
        + aTestCase + ", KIND=" + fDataKindNameMap.get(aDataKind));
      if ((fTraceFlags & TRACE_DATA) == TRACE_DATA) {
	System.out.print(", DATA=");
      }
      else {
	System.out.println();
      }
    }
    try {
      PreparedStatement statement = getStatement(READ, queryKind);
      ResultSet rs = null;

      statement.setInt(1, aTestObject);
      statement.setInt(2, aTestCase);
      rs = statement.executeQuery();
      if (rs.next()) {
	return rs.getBinaryStream(1);
      }
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Returns the body stream of one stub row, with the same null cases and lifetime rule as read().
   */
  InputStream read_stubcode(int aId, int aTestObject, int aTestCase)
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.print("DBD[" + fId + "]: SELECT_STUBCODE KEY=" + aId + "."
        + aTestObject + "." + aTestCase);
      if ((fTraceFlags & TRACE_DATA) == TRACE_DATA) {
	System.out.print(", DATA=");
      }
      else {
	System.out.println();
      }
    }
    try {
      PreparedStatement statement = getStatement(READ, STUB_BODY);
      ResultSet rs = null;

      statement.setInt(1, aId);
      statement.setInt(2, aTestObject);
      statement.setInt(3, aTestCase);
      rs = statement.executeQuery();
      if (rs.next()) {
	return rs.getBinaryStream(1);
      }
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Optional import repair for module-level stub rows, run by prepare_import only when the
   * environment flag asks for it. It removes listed rows, repairs the two special function ids at
   * test object 0, and then removes leftovers.
   */
  void fix_prepare_import()
  {
    boolean wantTrace = (fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS;

    try {
      if (wantTrace) {
        System.out.println("DBD[" + fId + "]: DELETE INVALID MODULE STUBS");
      }
      PreparedStatement statement = getStatement(FIX, STUBCODE_DELETE_MODULE_STUBS);

      statement.executeUpdate();
      // Function ids -1 and -2 are the two entries the trace lines call declarations and
      // definitions.
      for (int pKind : new int[] {-1, -2}) {
        statement = getStatement(FIX, STUBCODE_GET_BODY);
        statement.setInt(1, pKind);
        statement.setInt(2, 0);
        ResultSet resultSet = statement.executeQuery();
        boolean hasData = false;

        if (resultSet.next()) {
          InputStream inputStream = resultSet.getBinaryStream(1);

          // getBinaryStream returns null for a SQL NULL body, so a row with an empty body counts
          // as having no data.
          if (null != inputStream) {
            hasData = true;
          }
        }
        // A missing or empty entry at test object 0 is deleted and replaced by moving the test
        // object 1 entry into its place.
        if (!hasData) { // no body present: delete the entry
          if (wantTrace) {
            System.out.println("DBD[" + fId + "]: DELETE INVALID MODULE " +
              (-1 == pKind ? "DECLARATIONS" : "DEFINITIONS"));
          }
          statement = getStatement(FIX, STUBCODE_DELETE);
          statement.setInt(1, pKind);
          statement.setInt(2, 0);
          statement.executeUpdate();
          // move the entry of test object 1 to test object 0
          if (wantTrace) {
            System.out.println("DBD[" + fId + "]: UPDATE MODULE " +
              (-1 == pKind ? "DECLARATIONS" : "DEFINITIONS"));
          }
          statement = getStatement(FIX, STUBCODE_UPDATE);
          statement.setInt(1, 0);
          statement.setInt(2, pKind);
          statement.setInt(3, 1);
          statement.executeUpdate();
        }
      }
      if (wantTrace) {
        System.out.println("DBD[" + fId + "]: DELETE INVALID MODULE DECLARATIONS/DEFINITIONS");
      }
      statement = getStatement(FIX, STUBCODE_DELETE_MODULE_OTHER);
      statement.executeUpdate();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Deletes every stubcode and testdata row with a negative test object key; prepare_import runs
   * it first and complete_import runs it last.
   */
  void fix_invalid_testobject_data()
  {
    boolean wantTrace = (fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS;

    try {
      if (wantTrace) {
        System.out.println("DBD[" + fId + "]: DELETE INVALID TESTOBJECT STUBCODE");
      }
      PreparedStatement statement = getStatement(FIX, STUBCODE_DELETE_TESTOBJECTS);

      statement.executeUpdate();
      if (wantTrace) {
        System.out.println("DBD[" + fId + "]: DELETE INVALID TESTOBJECT TESTDATA");
      }
      statement = getStatement(FIX, TESTDATA_DELETE_TESTOBJECTS);
      statement.executeUpdate();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Ends an import by deleting rows still under negative keys, meaning test objects that
   * prepare_import renumbered and that no CHANGE_TESTOBJECT restored.
   */
  void complete_import()
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: COMPLETE IMPORT");
    }
    fix_invalid_testobject_data();
  }

  /**
   * Prepares an import by moving every existing test object to its negated key and saving its
   * negative-step rows in cte_testdata. Later CHANGE_TESTOBJECT commands map keys back, and
   * complete_import drops what remains negative.
   */
  void prepare_import()
  {
    boolean trace = (fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS;

    if (trace) {
      System.out.println("DBD[" + fId + "]: PREPARE IMPORT");
    }
    boolean fixModuleStubs = false;
    // Any non-zero integer turns the extra module stub repair on; an unset, empty, zero or
    // non-numeric value leaves it off.
    String pFlags = System.getenv("TESSY_DBD_FIX_MODULE_STUBS");
    if (null != pFlags && !pFlags.isEmpty()) {
      try {
        int intValue = Integer.parseInt(pFlags);
        fixModuleStubs = intValue == 0 ? false : true;
      }
      catch (Throwable ex) {
        fixModuleStubs = false;
      }
    }
    if (fixModuleStubs) {
      fix_prepare_import();
    }
    // Leftover negative rows are deleted first, so negating the current keys below cannot collide
    // with rows from an earlier run.
    fix_invalid_testobject_data();
    try {
      // The TreeSet removes duplicates and visits keys in ascending order.
      Set<Integer> testObjects = new TreeSet<Integer>();
      ResultSet resultSet = null;

      PreparedStatement statement = getStatement(READ, TESTDATA_TESTOBJECTS_SELECT);
      resultSet = statement.executeQuery();
      while (resultSet.next()) {
        testObjects.add(resultSet.getInt(1));
      }
      if (!testObjects.isEmpty()) {
        PreparedStatement changeTestData = getStatement(UPDATE, CHANGE_TESTOBJECT_DATA);
        PreparedStatement changeStubcode = getStatement(UPDATE, CHANGE_TESTOBJECT_STUBCODE);
        PreparedStatement deleteStatement = getStatement(DELETE, DELETE_CTE_TESTDATA_CTE);
        PreparedStatement selectStatement = getStatement(READ, SELECT_TESTDATA_CTE);
        PreparedStatement insertStatement = getStatement(CREATE, INSERT_CTE_TESTDATA_CTE);
        PreparedStatement deleteStatement2 = getStatement(DELETE, DELETE_CTE_TESTDATA);

        for (int testObject : testObjects) {
          // For example, 7 becomes -7. Key 0 stays 0, so its rows are renamed onto themselves and
          // its negative steps are still saved.
          int negativeTestObject = -testObject;

          if (trace) {
            System.out.println("DBD[" + fId + "]: CHANGE TESTOBJECT DATA KEY=" + testObject + " TO " + negativeTestObject);
          }
          changeTestData.setInt(1, negativeTestObject);
          changeTestData.setInt(2, testObject);
          changeTestData.executeUpdate();
          if (trace) {
            System.out.println("DBD[" + fId + "]: CHANGE TESTOBJECT STUB KEY=" + testObject + " TO " + negativeTestObject);
          }
          changeStubcode.setInt(1, negativeTestObject);
          changeStubcode.setInt(2, testObject);
          changeStubcode.executeUpdate();
          if (trace) {
            System.out.println("DBD[" + fId + "]: SAVE CTE TESTDATA KEY=" + negativeTestObject);
          }
          // Earlier saved rows for this key are removed first, so saving again does not duplicate
          // them.
          deleteStatement.setInt(1, negativeTestObject);
          deleteStatement.executeUpdate();
          selectStatement.setInt(1, negativeTestObject);
          resultSet = selectStatement.executeQuery();
          while (resultSet.next()) {
            // Column 1 already holds the negated key, so the saved rows are filed under it and
            // change_testobject_data can find them by that key.
            insertStatement.setInt(1, resultSet.getInt(1));
            insertStatement.setInt(2, resultSet.getInt(2));
            for (int pIndex = 3; pIndex < 12; pIndex++) {
              insertStatement.setBlob(pIndex, resultSet.getBlob(pIndex));
            }
            insertStatement.executeUpdate();
          }
          // After saving, the negative steps are removed from testdata.
          deleteStatement2.setInt(1, negativeTestObject);
          deleteStatement2.executeUpdate();
        }
      }
      testObjects.clear();
      // Stub rows of test objects without testdata are negated too. Those renamed in the loop
      // above are already negative and are excluded by to_id > 0.
      statement = getStatement(READ, STUBCODE_TESTOBJECTS_SELECT);
      resultSet = statement.executeQuery();
      while (resultSet.next()) {
        testObjects.add(resultSet.getInt(1));
      }
      if (!testObjects.isEmpty()) {
        PreparedStatement changeStatement = getStatement(UPDATE, CHANGE_TESTOBJECT_STUBCODE);

        for (int testObject : testObjects) {
          int negativeTestObject = -testObject;

          if (trace) {
            System.out.println("DBD[" + fId + "]: CHANGE TESTOBJECT STUB KEY=" + testObject + " TO " + negativeTestObject);
          }
          changeStatement.setInt(1, negativeTestObject);
          changeStatement.setInt(2, testObject);
          changeStatement.executeUpdate();
        }
      }
      // One commit covers the whole renumbering; an exception before it leaves the work
      // uncommitted in embedded mode.
      fConnection.commit();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Commits the connection on the COMMIT command; this matters in embedded mode, where autocommit
   * is off.
   */
  void commit()
  {
    if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
      System.out.println("DBD[" + fId + "]: COMMIT");
    }
    try {
      fConnection.commit();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Prints each exception in the SQLException chain; stack traces are added whenever any trace
   * flag is set.
   */
  void printSQLException(SQLException ex)
  {
    while (ex != null) {
      System.err.println("\n----- SQLException -----");
      System.err.println("  SQL State:  " + ex.getSQLState());
      System.err.println("  Error Code: " + ex.getErrorCode());
      System.err.println("  Message:    " + ex.getMessage());
      if (fTraceFlags > 0) {
	ex.printStackTrace(System.err);
      }
      ex = ex.getNextException();
    }
  }

  static void doTrace(String aText)
  {
    if (fTrace && fTraceFlags == 0) {
    }
  }

  /**
   * Sends one line with a newline appended. Write failures are ignored, so the caller cannot tell
   * whether the reply arrived.
   */
  static void writeLine(Socket aSocket, String aNewData)
  {
    try {
      aSocket.getOutputStream().write((aNewData + "\n").getBytes());
    }
    catch (Throwable ex) {
    }
  }

  /**
   * Reads one line a byte at a time, dropping carriage returns. Returns null when the stream ends
   * before a newline, which discards a partial line.
   */
  static String readLine(Socket aSocket) throws IOException
  {
    ByteArrayOutputStream stream = new ByteArrayOutputStream(255);
    int c;

    while ((c = aSocket.getInputStream().read()) != -1) {
      if (c == '\n') {
        return stream.toString();
      }
      if (c != '\r') {
        stream.write(c);
      }
    }
    return null;
  }

  /**
   * Reads a payload of aLength bytes and prefixes it with its own length line, which is the stored
   * blob format. For example, aLength 5 gives "5\n" (2 bytes) plus 5 data bytes in a 7-byte array.
   */
  static byte[] readBytes(Socket aSocket, int aLength) throws IOException
  {
    doTrace("reading " + aLength + " bytes of data ...");
    if (aLength > 0) {
      byte pPrefix[] = ("" + aLength + "\n").getBytes();
      byte pResult[] = new byte[aLength + pPrefix.length];
      int pTotal = aLength + pPrefix.length;
      int pOffset = pPrefix.length;

      System.arraycopy(pPrefix, 0, pResult, 0, pOffset);
      int count;
      // A socket read may return fewer bytes than asked for, so the loop continues until the array
      // is full.
      while ((count = aSocket.getInputStream().read(pResult, pOffset,
        pTotal - pOffset)) != -1) {
        pOffset += count;
        if (pOffset == pTotal) {
          doTrace(" done");
          return pResult;
        }
      }
    }
    doTrace(" done");
    // Returns null for a length of zero or less, or when the stream ends before the payload is
    // complete.
    return null;
  }

  /**
   * Like readBytes, but returns only the payload bytes without a length line; delete_teststeps
   * parses the result as text.
   */
  static byte[] readData(Socket aSocket, int aLength) throws IOException
  {
    doTrace("reading " + aLength + " bytes of data ...");
    if (aLength > 0) {
      byte pResult[] = new byte[aLength];
      int pOffset = 0;

      int count;
      while ((count = aSocket.getInputStream().read(pResult, pOffset,
        aLength - pOffset)) != -1) {
        pOffset += count;
        if (pOffset == aLength) {
          doTrace(" done");
          return pResult;
        }
      }
    }
    doTrace(" done");
    return null;
  }

  /**
   * Sends a stored payload to the socket: first its length line up to and including the newline,
   * then the remaining bytes. A null stream is sent as "0\n".
   */
  static void writeBytes(Socket aSocket, InputStream aData) throws IOException
  {
    OutputStream pOutputStream = aSocket.getOutputStream();
    int pSize = 0;
    // Addition binds tighter than &, so the mask is 3 and tracing needs both the operation and the
    // data flags.
    boolean wantTrace = (fTraceFlags & TRACE_OPERATIONS + TRACE_DATA) ==
      (TRACE_OPERATIONS + TRACE_DATA);

    if (null != aData) {
      ByteArrayOutputStream pTrace = new ByteArrayOutputStream(255);

      int c;
      // Copies the length line byte by byte and stops right after its newline, so the loop below
      // sends only content.
      while ((c = aData.read()) != -1) {
        if (c == '\n') {
          pOutputStream.write('\n');
          doTrace("writing " + pTrace.toString() + " bytes of data");
          break;
        }
        pTrace.write(c);
        pOutputStream.write(c);
      }
    }
    else {
      if (wantTrace) {
        System.out.println("<null>");
      }
      doTrace("writing 0 bytes of data");
    }
    // The content goes out in 2048-byte chunks until the stream ends, and the stream is closed
    // afterwards.
    if (null != aData) {
      byte pBuffer[] = new byte[2048];
      int count = 0;
      ByteArrayOutputStream pTrace = new ByteArrayOutputStream();

      while ((count = aData.read(pBuffer, 0, pBuffer.length)) != -1) {
        if (wantTrace) {
          pTrace.write(pBuffer, 0, count);
        }
        pOutputStream.write(pBuffer, 0, count);
        pSize += count;
      }
      if (wantTrace) {
        System.out.println("`" + new String(pTrace.toByteArray()).replaceAll("\n", "") + "`");
      }
      aData.close();
    }
    else {
      // With no stream, a zero-length header tells the reader that there is no payload.
      pOutputStream.write("0\n".getBytes(), 0, "0\n".length());
    }
    doTrace("" + pSize + " bytes written");
  }

  /**
   * The socket wrappers read one argument per line. Java evaluates arguments left to right, so the
   * lines are consumed in the order the calls list them.
   */
  void insert(Socket aSocket) throws IOException
  {
    insert(Integer.parseInt(readLine(aSocket)),
      Integer.parseInt(readLine(aSocket)));
  }

  /**
   * Wire order: function id, test object, step, payload length, and then the payload bytes.
   */
  void insert_stubcode(Socket aSocket) throws IOException
  {
    insert_stubcode(Integer.parseInt(readLine(aSocket)),
      Integer.parseInt(readLine(aSocket)), Integer.parseInt(readLine(aSocket)),
      readBytes(aSocket, Integer.parseInt(readLine(aSocket))));
  }

  void change(Socket aSocket) throws IOException
  {
    change(Integer.parseInt(readLine(aSocket)),
      Integer.parseInt(readLine(aSocket)),
      Integer.parseInt(readLine(aSocket)), Integer.parseInt(readLine(aSocket)));
  }

  /**
   * Wire order: data kind, test object, step, payload length, and then the payload bytes.
   */
  void update(Socket aSocket) throws IOException
  {
    update(Integer.parseInt(readLine(aSocket)),
      Integer.parseInt(readLine(aSocket)), Integer.parseInt(readLine(aSocket)),
      readBytes(aSocket, Integer.parseInt(readLine(aSocket))));
  }

  void update_stubcode(Socket aSocket) throws IOException
  {
    update_stubcode(Integer.parseInt(readLine(aSocket)),
      Integer.parseInt(readLine(aSocket)), Integer.parseInt(readLine(aSocket)),
      readBytes(aSocket, Integer.parseInt(readLine(aSocket))));
  }

  void change_testobject_stubcode_id(Socket aSocket) throws IOException
  {
    change_testobject_stubcode_id(Integer.parseInt(readLine(aSocket)),
      Integer.parseInt(readLine(aSocket)), Integer.parseInt(readLine(aSocket)));
  }

  /**
   * Reads data kind, test object and step, then sends the framed payload, or "0\n" when there is
   * none.
   */
  void read(Socket aSocket) throws IOException
  {
    writeBytes(aSocket, read(Integer.parseInt(readLine(aSocket)),
      Integer.parseInt(readLine(aSocket)), Integer.parseInt(readLine(aSocket))));
  }

  void read_stubcode(Socket aSocket) throws IOException
  {
    writeBytes(aSocket, read_stubcode(Integer.parseInt(readLine(aSocket)),
      Integer.parseInt(readLine(aSocket)), Integer.parseInt(readLine(aSocket))));
  }

  void read_cte_teststeps(Socket aSocket) throws IOException
  {
    writeBytes(aSocket, read_cte_teststeps(Integer.parseInt(readLine(aSocket))));
  }

  /**
   * Replies "1" when the step exists and "0" otherwise.
   */
  void exists_teststep(Socket aSocket) throws IOException
  {
    writeLine(aSocket, 0 != exists_teststep(Integer.parseInt(readLine(aSocket)),
      Integer.parseInt(readLine(aSocket))) ? "1" : "0");
  }

  void exists_stubcode(Socket aSocket) throws IOException
  {
    writeLine(aSocket, 0 != exists_stubcode(Integer.parseInt(readLine(aSocket)),
      Integer.parseInt(readLine(aSocket)), Integer.parseInt(readLine(aSocket)))
      ? "1" : "0");
  }

  void delete(Socket aSocket) throws IOException
  {
    delete(Integer.parseInt(readLine(aSocket)), Integer.parseInt(readLine(aSocket)));
  }

  void delete_stubfunction(Socket aSocket) throws IOException
  {
    delete_stubfunction(Integer.parseInt(readLine(aSocket)));
  }

  /**
   * The test object line comes first on the wire, while the method takes the function id as its
   * first parameter.
   */
  void delete_testobject_stubfunction(Socket aSocket) throws IOException
  {
    int pTestObject = Integer.parseInt(readLine(aSocket));

    delete_testobject_stubfunction(Integer.parseInt(readLine(aSocket)), pTestObject);
  }

  void delete_stubcode(Socket aSocket) throws IOException
  {
    delete_stubcode(Integer.parseInt(readLine(aSocket)),
      Integer.parseInt(readLine(aSocket)), Integer.parseInt(readLine(aSocket)));
  }

  /**
   * Reads the test object, then a byte length and that many bytes of comma-separated step ids
   * without a length line.
   */
  void delete_teststeps(Socket aSocket) throws IOException
  {
    delete_teststeps(Integer.parseInt(readLine(aSocket)),
      readData(aSocket, Integer.parseInt(readLine(aSocket))));
  }

  void delete_testobject(Socket aSocket) throws IOException
  {
    delete_testobject(Integer.parseInt(readLine(aSocket)));
  }

  void delete_cte_testcases(Socket aSocket) throws IOException
  {
    delete_cte_testcases(Integer.parseInt(readLine(aSocket)));
  }

  void reset_testobject(Socket aSocket) throws IOException
  {
    reset_testobject(Integer.parseInt(readLine(aSocket)));
  }

  /**
   * Deletes all stub rows of a test object without tracing. Only SQLException is caught here;
   * other exceptions reach connectionLoop, which then ends the connection.
   */
  void purge_testobject_stubcode(Socket aSocket) throws IOException
  {
    int testObject = Integer.parseInt(readLine(aSocket));
    try {
      PreparedStatement statement = getStatement(DELETE, DELETE_TESTOBJECT_STUBFUNCTIONS);

      statement.setInt(1, testObject);
      statement.executeUpdate();
    }
    catch (SQLException ex) {
      printSQLException(ex);
    }
  }

  void delete_actual(Socket aSocket) throws IOException
  {
    delete_actual(Integer.parseInt(readLine(aSocket)));
  }

  void remove_testitem(Socket aSocket) throws IOException
  {
    remove_testitem(Integer.parseInt(readLine(aSocket)),
      Integer.parseInt(readLine(aSocket)), Integer.parseInt(readLine(aSocket)));
  }

  /**
   * Replies with the raw count followed by a newline, not a 0/1 flag.
   */
  void has_calltrace(Socket aSocket) throws IOException
  {
    int pTo = Integer.parseInt(readLine(aSocket));

    aSocket.getOutputStream().write(("" + has_calltrace(pTo) + "\n").getBytes());
  }
  void has_eval_macros_to(Socket aSocket) throws IOException
  {
    int pTo = Integer.parseInt(readLine(aSocket));

    aSocket.getOutputStream().write(("" + has_eval_macros_to(pTo) + "\n").getBytes());
  }

  void has_eval_macros_tc(Socket aSocket) throws IOException
  {
    int pTo = Integer.parseInt(readLine(aSocket));
    int pTc = Integer.parseInt(readLine(aSocket));

    aSocket.getOutputStream().write(("" + has_eval_macros_tc(pTo, pTc) + "\n").getBytes());
  }

  /**
   * Copies testdata first and stub rows second, both from the old step to the new step of one test
   * object.
   */
  void copy_testdata(Socket aSocket) throws IOException
  {
    int pOldTestObject = Integer.parseInt(readLine(aSocket));
    int pOldTestCase = Integer.parseInt(readLine(aSocket));
    int pNewTestCase = Integer.parseInt(readLine(aSocket));
    copy_testdata(pOldTestObject, pOldTestCase, pNewTestCase);
    copy_stubcode(pOldTestObject, pOldTestCase, pNewTestCase);
  }

  /**
   * Renames the data first, which also restores saved CTE rows, and then the stub rows.
   */
  void change_testobject(Socket aSocket) throws IOException
  {
    int pOldTestObject = Integer.parseInt(readLine(aSocket));
    int pNewTestObject = Integer.parseInt(readLine(aSocket));
    change_testobject_data(pOldTestObject, pNewTestObject);
    change_testobject_stub(pOldTestObject, pNewTestObject);
  }

  /**
   * Deletes the positive steps of one test object in both tables.
   */
  void fix_testobject(Socket aSocket) throws IOException
  {
    int pId = Integer.parseInt(readLine(aSocket));
    testdata_fixup_testobject(pId);
    stubcode_fixup_testobject(pId);
  }

  /**
   * Renumbers one step in testdata first and then in stubcode.
   */
  void change_testitem(Socket aSocket) throws IOException
  {
    int pTestObjectKey = Integer.parseInt(readLine(aSocket));
    int pOldTestStepKey = Integer.parseInt(readLine(aSocket));
    int pNewTestStepKey = Integer.parseInt(readLine(aSocket));
    change_testitem_data(pTestObjectKey, pOldTestStepKey, pNewTestStepKey);
    change_testitem_stub(pTestObjectKey, pOldTestStepKey, pNewTestStepKey);
  }

  void move_data(Socket aSocket) throws IOException
  {
    move_data(Integer.parseInt(readLine(aSocket)), Integer.parseInt(readLine(aSocket)));
  }

  void import_data(Socket aSocket) throws IOException
  {
    import_data(readLine(aSocket));
  }

  /**
   * Reads the test object key first and then the file name.
   */
  void export_data(Socket aSocket) throws IOException
  {
    export_data(Integer.parseInt(readLine(aSocket)), readLine(aSocket));
  }

  /**
   * The socket carries no arguments for this command.
   */
  void prepare_import(Socket aSocket) throws IOException
  {
    prepare_import();
  }

  void complete_import(Socket aSocket) throws IOException
  {
    complete_import();
  }

  void create_uuid(Socket aSocket) throws IOException
  {
    create_uuid(readLine(aSocket));
  }

  void delete_uuid(Socket aSocket) throws IOException
  {
    delete_uuid(readLine(aSocket));
  }

  /**
   * Reads uuid, from-id list and to-id list, one line each.
   */
  void update_module_stubs(Socket aSocket) throws IOException
  {
    update_module_stubs(readLine(aSocket), readLine(aSocket), readLine(aSocket));
  }

  /**
   * Serves one client on its own thread. The first line names the database path; after connecting
   * and acknowledging, the thread runs commands until DISCONNECT, end of stream or an exception,
   * and shuts the connection down on every exit path.
   */
  static void connectionLoop(final Socket aSocket)
  {
    Thread pThread = new Thread()
    {
      DBD dbd = null;

      public void run()
      {
	byte pNewLine[] = "\n".getBytes();
        String pDatabase = "<none>";

        // The incremented count becomes this instance's trace id.
        fThreadCount++;
	try {
	  String line = null;

	  pDatabase = readLine(aSocket);
          try {
            // The canonical path lets different spellings of one path share a single count in
            // fConnectionMap; if resolving fails, the raw line is used.
            pDatabase = (new File(pDatabase)).getCanonicalPath();
          }
          catch (Throwable ex) {
          }
	  dbd = new DBD(pDatabase, fThreadCount);
	  if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
	    System.out.println("DBD[" + dbd.fId + "]: CONNECT (" + dbd.fURL + ")");
	  }

          int tries = 0;

          // Up to three attempts; connect() may pause 100 ms between them.
          while (tries++ < 3) {
            if (dbd.connect()) {
              break;
            }
          }
          if (!dbd.isConnected()) {
            aSocket.close();
            fThreadCount++;
            return;
          }
          // reply with acknowledging...
	  doTrace("DB Thread for '" + pDatabase + "' started");
	  // A bare newline tells the client that the database is open and commands may follow.
	  aSocket.getOutputStream().write(pNewLine);
	  while(true) {
            String pString = null;

            try {
	      // A read failure is logged and handled like end of stream, which shuts down and closes
	      // below.
	      pString = readLine(aSocket);
            }
            catch (Exception ex) {
              System.out.println("DBD[" + dbd.fId + "]: Error during read; " + ex.getMessage());
            }
	    if (null == pString) {
	      try {
		dbd.shutdown();
		aSocket.close();
	      }
	      catch (Throwable ex) {
	      }
	      break; // leave loop, no command :-(
	    }
	    line = pString;
	    // Commands are matched case-insensitively by upper-casing the line.
	    pString = line.toUpperCase();
	    doTrace("`" + pString + "` request");
	    // DISCONNECT shuts the database connection down before acknowledging, so the newline reply
	    // follows the shutdown.
	    if ("DISCONNECT".equals(pString)) {
	      if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
		System.out.println("DBD[" + dbd.fId + "]: DISCONNECT (" + dbd.fURL + ")");
	      }
	      dbd.shutdown();
	      try {
		aSocket.getOutputStream().write(pNewLine);
	      }
	      catch (Throwable ex) {
	      }
	      try {
		aSocket.close();
	      }
	      catch (Throwable ex) {
	      }
	      break;
	    }
	    if ("INSERT".equals(pString)) {
	      dbd.insert(aSocket);
	    }
	    else if ("INSERT_STUBCODE".equals(pString)) {
	      dbd.insert_stubcode(aSocket);
	    }
	    else if ("UPDATE".equals(pString)) {
	      dbd.update(aSocket);
	    }
	    else if ("UPDATE_STUBCODE".equals(pString)) {
	      dbd.update_stubcode(aSocket);
	    }
	    else if ("READ".equals(pString)) {
	      dbd.read(aSocket);
	    }
	    else if ("READ_STUBCODE".equals(pString)) {
	      dbd.read_stubcode(aSocket);
	    }
            else if ("GET_CTE_TESTSTEPS".equals(pString)) {
              dbd.read_cte_teststeps(aSocket);
            }
	    else if ("DELETE".equals(pString)) {
	      dbd.delete(aSocket);
	    }
	    else if ("DELETE_STUBFUNCTION".equals(pString)) {
	      dbd.delete_stubfunction(aSocket);
	    }
	    else if ("DELETE_TESTOBJECT_STUBFUNCTION".equals(pString)) {
	      dbd.delete_testobject_stubfunction(aSocket);
	    }
	    else if ("DELETE_STUBCODE".equals(pString)) {
	      dbd.delete_stubcode(aSocket);
	    }
	    else if ("INSERT.TESTCASE".equals(pString)) {
	      dbd.insert(aSocket);
	    }
	    else if ("UPDATE.TESTCASE".equals(pString)) {
	      dbd.update(aSocket);
	    }
	    else if ("READ.TESTCASE".equals(pString)) {
	      dbd.read(aSocket);
	    }
	    else if ("DELETE_TESTOBJECT".equals(pString)) {
	      dbd.delete_testobject(aSocket);
	    }
	    else if ("DELETE.TESTCASE".equals(pString)) {
	      dbd.delete(aSocket);
	    }
	    else if ("DELETE_TESTSTEPS".equals(pString)) {
	      dbd.delete_teststeps(aSocket);
	    }
	    else if ("DELETE_CTE_TESTCASES".equals(pString)) {
	      dbd.delete_cte_testcases(aSocket);
	    }
	    else if ("DELETE_ACTUAL".equals(pString)) {
	      dbd.delete_actual(aSocket);
	    }
            else if ("DELETE_TESTITEM".equals(pString)) {
              dbd.remove_testitem(aSocket);
            }
            else if  ("HAS_CALLTRACE".equals(pString)) {
              dbd.has_calltrace(aSocket);
            }
            else if ("HAS_EVAL_MACROS_TO".equals(pString)) {
              dbd.has_eval_macros_to(aSocket);
            }
            else if ("HAS_EVAL_MACROS_TS".equals(pString)) {
              dbd.has_eval_macros_tc(aSocket);
            }
            else if ("MOVE_DATA".equals(pString)) {
              dbd.move_data(aSocket);
	    }
	    else if ("IMPORT_DATA".equals(pString)) {
	      dbd.import_data(aSocket);
	    }
	    else if ("EXPORT_DATA".equals(pString)) {
	      dbd.export_data(aSocket);
	    }
	    else if ("EXISTS_TESTSTEP".equals(pString)) {
	      dbd.exists_teststep(aSocket);
	    }
	    else if ("EXISTS_STUBCODE".equals(pString)) {
	      dbd.exists_stubcode(aSocket);
	    }
	    else if ("CHANGE".equals(pString)) {
	      dbd.change(aSocket);
	    }
	    else if ("CHANGE_TESTOBJECT".equals(pString)) {
	      dbd.change_testobject(aSocket);
	    }
	    else if ("CHANGE_TESTITEM".equals(pString)) {
	      dbd.change_testitem(aSocket);
	    }
	    else if ("COPY_TESTDATA".equals(pString)) {
	      dbd.copy_testdata(aSocket);
	    }
	    else if ("UPDATE_TESTOBJECT_STUBCODE".equals(pString)) {
	      dbd.change_testobject_stubcode_id(aSocket);
	    }
	    else if ("RESET_TESTOBJECT".equals(pString)) {
	      dbd.reset_testobject(aSocket);
	    }
            else if ("REMOVE_TESTITEM".equals(pString)) {
              dbd.remove_testitem(aSocket);
            }
            else if ("PREPARE_IMPORT".equals(pString) || "PREPARE_IMPORT_SCENARIO".equals(pString)) {
              dbd.prepare_import(aSocket);
            }
            else if ("PURGE_TESTOBJECT_STUBCODE".equals(pString)) {
              dbd.purge_testobject_stubcode(aSocket);
            }
            else if ("FIX_TESTOBJECT".equals(pString)) {
              dbd.fix_testobject(aSocket);
            }
            else if ("COMPLETE_IMPORT".equals(pString)) {
              dbd.complete_import(aSocket);
            }
            else if ("CREATE_UUID".equals(pString)) {
              dbd.create_uuid(aSocket);
            }
            else if ("DELETE_UUID".equals(pString)) {
              dbd.delete_uuid(aSocket);
            }
            else if ("UPDATE_MODULE_STUBS".equals(pString)) {
              dbd.update_module_stubs(aSocket);
            }
	    else if ("COMMIT".equals(pString)) {
	      dbd.commit();
	    }
	    else {
	      System.err.println("Unknown command `" + pString + "`");
	    }
	    // Every command reply ends with this newline, written after any data the handler sent, so
	    // the client can wait for it before sending the next command.
	    aSocket.getOutputStream().write(pNewLine);
	    doTrace("done");
	  }
	}
	catch (Throwable ex) {
	  ex.printStackTrace();
	}
	finally {
	  if (dbd != null && dbd.isConnected()) {
	    dbd.shutdown();
	  }
	}
	if ((fTraceFlags & TRACE_OPERATIONS) == TRACE_OPERATIONS) {
	  System.out.println("DBD[" + dbd.fId + "]: CONNECTION CLOSED");
	}
	dbd = null;
	fThreadCount--;
	doTrace("DB Thread for '" + pDatabase + "' terminated; " + fThreadCount + " threads still active");
      }
    };

    pThread.start();
  }

  static class Shutdown
  {
  }

  public static void interactive(Socket aSocket)
  {
  }

  /**
   * Returns the cached statement for an operation and kind, preparing and caching it on first use.
   * If preparing fails, it returns null and the caller's own catch handles the resulting
   * exception.
   */
  PreparedStatement getStatement(int aOperation, int aKind)
  {
    Map<Integer, PreparedStatement> pMap = fSQLStatements.get(aOperation);

    if (null == pMap) {
      pMap = new HashMap<Integer, PreparedStatement>();
      fSQLStatements.put(aOperation, pMap);
    }
    PreparedStatement statement = null;
    if (null == (statement = pMap.get(aKind))) {
      try {
	// A pair missing from fSQLStrings passes null as the SQL text; the failure is caught silently
	// and null is returned.
	statement = fConnection.prepareStatement(fSQLStrings.get(aOperation).get(aKind));
	pMap.put(aKind, statement);
      }
      catch (SQLException ex) {
	printSQLException(ex);
      }
      catch (Throwable ex) {
      }
    }
    return statement;
  }

  /**
   * Shared counter used for trace ids; connection threads increase and decrease it.
   */
  static int fThreadCount = 0;
  static int fTraceFlags = 0;
  static boolean fTrace = false;
  static boolean fClientMode = true;
  /**
   * Preferences node and key under which main publishes the listening port.
   */
  final static String PREFS_ROOT_NODE = "Obbebex/Tessy-31/DB";
  final static String PREFS_PORT_KEY = "Port";

  /**
   * Starts the server: reads trace and port settings, publishes the port, loads the Derby driver,
   * and then serves control connections one at a time on this thread.
   */
  public static void main(String[] args)
  {
    try {
      // Port 0 lets the system pick a free port, and binding to the loopback address keeps the
      // server local; 50 is the accept backlog.
      ServerSocket pServerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      // The system property takes precedence over the environment variable. A non-numeric level
      // throws and ends main through the outer catch.
      String trace = System.getProperty("Tessy.Database.Trace", "");
      String port = System.getProperty("derby.drda.portNumber", "");

      if (trace.isEmpty()) {
        trace = System.getenv("TESSY_DB_TRACE");
      }
      if (null != trace && !trace.isEmpty()) {
        fTraceFlags = Integer.parseInt(trace);
      }
      if (port.isEmpty()) {
        port = System.getenv("TESSY_DERBYD_PORT");
      }
      // The port is also set as derby.drda.portNumber in this JVM, and client-mode URLs include
      // it.
      if (null != port && !port.isEmpty()) {
        fDaemonPort = port;
        System.setProperty("derby.drda.portNumber", port);
        System.out.printf("DBD using port %s to for connections to DERBYD\n", fDaemonPort);
      }
      Preferences pPreferences = Preferences.userRoot().node(PREFS_ROOT_NODE);

      // The port is flushed to the backing store right away so other processes can read it.
      pPreferences.putInt(PREFS_PORT_KEY, pServerSocket.getLocalPort());
      pPreferences.flush(); // other processes read the port from the backing store
      // The shutdown hook removes the published port when the JVM exits, including through the
      // EXIT command.
      Runtime.getRuntime().addShutdownHook(new Thread() { // set shutdown hook
          public void run()
          {
            Preferences pPreferences = Preferences.userRoot().node(PREFS_ROOT_NODE);
            pPreferences.remove(PREFS_PORT_KEY);
            try {
              pPreferences.flush();
            }
            catch (Exception ex) {
            }
            System.out.println("DBD shutting down");
          }
        });
      if (fTraceFlags > 0) {
        System.out.println("DBD trace level is " + fTraceFlags);
      }
      try {
        if (fClientMode) {
          // Loads the Derby client or embedded JDBC driver depending on fClientMode; failing to
          // load it exits with status 1.
          Class.forName("org.apache.derby.jdbc.ClientDriver").newInstance();
          if (fTrace) {
            System.out.println("Client database driver loaded");
          }
        }
        else {
          Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
          if (fTrace) {
            System.out.println("Embedded database driver loaded");
          }
        }
      }
      catch (Throwable ex) {
       System.err.println("DBD: Failed to load database driver class; " + ex.getMessage());
       System.exit(1);
      }
      String pFlags = System.getenv("TI_FLAGS");
      if (fTraceFlags > 0 || (null != pFlags && -1 != pFlags.indexOf("-process"))) {
        System.out.println("DBD ready at port " + pServerSocket.getLocalPort() + " running in " + (fClientMode ? "client mode" : "embedded mode"));
      }
      if (null != (pFlags = System.getenv("DBD_TRACE_MODULE_REUSE"))) {
        if ("1".equals(pFlags)) {
          fTraceModuleReuse = true;
        }
      }
      // Control connections are handled one after another on this thread. CONNECT hands its socket
      // to a worker thread so accepting can resume at once.
      while (true) {
	Socket pSocket = null;
	try {
	  pSocket = pServerSocket.accept();
	  while (true) {
	    String command = null;
            try {
              command = readLine(pSocket);
            }
            catch (Exception ex) { // client lost connection uncontrolled!
              System.out.println("DBD: Error during read; " + ex.getMessage());
              pSocket.close();
              try {
                pSocket.close();
              }
              catch (IOException pEx1) {
              }
              pSocket = null;
              break;
            }
            // EXIT ends the whole process, including any open connection threads.
            if ("EXIT".equals(command)) {
              System.exit(0);
            }
            if ("QUIT".equals(command)) {
              try {
                pSocket.close();
              }
              catch (IOException pEx) {
              }
              break;
            }
            // After the handoff this loop stops reading the socket; the worker thread owns it from
            // then on.
            if ("CONNECT".equals(command)) {
              connectionLoop(pSocket);
              break;
            }
            // BOOT replies with the error code from boot(). writeLine adds a second newline after
            // the one included here, and then the socket is closed.
            if ("BOOT".equals(command)) {
              try {
                String database = readLine(pSocket);
                DBD pDBD = new DBD(database);
                int errorCode = pDBD.boot();

                writeLine(pSocket, "" + errorCode + "\n");
                pSocket.close();
                pSocket = null;
              }
              catch (IOException pEx) {
              }
              break;
            }
            // "TRACE 3" sets the level to 3 and a bare "TRACE" reports the current level. A null
            // command (stream ended) throws here, and the outer catch closes the socket.
            if (command.startsWith("TRACE")) {
              String pTraceLevel = command.substring("TRACE".length()).trim();

              if (pTraceLevel.length() > 0) {
                try {
                  fTraceFlags = Integer.parseInt(pTraceLevel);
                  writeLine(pSocket, "Tracelevel set to " + fTraceFlags);
                }
                catch (NumberFormatException pEx) {
                  writeLine(pSocket, "Illegal tracelevel `" + pTraceLevel + "`");
                }
              }
              else {
                writeLine(pSocket, "Tracelevel is " + fTraceFlags);
              }
              System.out.println("DBD tracing now " + fTraceFlags);
              pSocket.close();
              pSocket = null;
              break;
            }
            // SQL only returns a notice and keeps the control connection open for another command.
            if ("SQL".equals(command)) {
              writeLine(pSocket, "SQL command not yet implemented");
              continue;
            }
            // Any other command gets an error line and the loop reads the next command on the same
            // socket.
            writeLine(pSocket, "Invalid command `" + command + "`");
	  }
	}
	catch (Throwable ex) {
	  // On any failure the control socket is closed and the server goes back to accepting.
	  if (pSocket != null) {
	    try {
	      pSocket.close();
	    }
	    catch (java.io.IOException ignored) {
	    }
	  }
	}
      }
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }
}
