/*
 * Runs a local TCP server that stores test data blobs and test-case execution states in an
 * embedded Derby database, with one database connection per client. main binds a loopback port,
 * publishes it in user preferences and reads line commands; CONNECT passes the socket to
 * connectionLoop, which starts a thread, reads a database path, builds a DBD and dispatches each
 * newline-terminated request to a socket-level method. That method parses its parameters line by
 * line and calls the matching database method, which runs a PreparedStatement cached by
 * getStatement from the SQL text in fSQLStrings. Every request is answered with a single newline
 * acknowledgement. Because autocommit is off, changes stay pending until COMMIT or DISCONNECT.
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
import java.util.prefs.Preferences;

import javax.sql.rowset.serial.SerialBlob;

//*****************************************************************************************************
// Database backend using derby for fast data-transfer
//*****************************************************************************************************
public class DBD {

	/**
	 * Operation codes, used as the first-level key into both fSQLStrings and fSQLStatements.
	 */
	static final int READ = 1;
	static final int CREATE = 2;
	static final int UPDATE = 3;
	static final int DELETE = 4;

	/**
	 * Row-kind keys used under the CREATE and DELETE maps.
	 */
	static final int TESTDATA = 1;
	static final int TESTSTEPS = 2;
	static final int TESTCASE = 3;
	static final int TESTOBJECT = 4;

	/**
	 * Data-kind keys used under the READ and UPDATE maps. Clients send these numbers in READ and
	 * UPDATE requests, so the values are part of the wire protocol. They overlap with the row-kind
	 * keys, and the meaning depends on the operation map: 3 under UPDATE is ACTUAL_DATA, but 3
	 * under DELETE is TESTCASE.
	 */
	static final int INPUT_DATA = 1;
	static final int EXPECTED_DATA  = 2;
	static final int ACTUAL_DATA = 3;
	static final int EXPECTED_CALLTRACE = 4;
	static final int ACTUAL_CALLTRACE = 5;
	static final int DELETE_ACTUAL = 6;
	static final int HAS_CALLTRACE = 7;
	static final int MOVE_DATA = 8;
	static final int TESTCASE_STATE = 9;
	
	/**
	 * Bit flags for fTraceFlags. In update, read, delete and writeBytes, TRACE_DATA is only
	 * checked when TRACE_OPERATIONS is also set, so trace level 3 enables both.
	 */
	static final int TRACE_OPERATIONS = 1;
	static final int TRACE_DATA = 2;

	/**
	 * SQL text keyed by operation and then by kind; getStatement prepares from these strings on
	 * first use. A combination that is not listed here has no statement.
	 */
	static final Map<Integer,Map<Integer,String>>  fSQLStrings = new HashMap<Integer,Map<Integer,String>>();

	static {
		Map<Integer,String> map = new HashMap<Integer,String>();
		// Read statements take to_id as parameter 1 and ts_id as parameter 2, in the order read()
		// sets them.
		map.put(INPUT_DATA,"select input_data from testdata where to_id = ? and ts_id = ?");
		map.put(EXPECTED_DATA,"select expected_data from testdata where to_id = ? and ts_id = ?");
		map.put(ACTUAL_DATA,"select actual_data from testdata where to_id = ? and ts_id = ?");
		map.put(EXPECTED_CALLTRACE,"select expected_calltrace from testdata where to_id = ? and ts_id = ?");
		map.put(ACTUAL_CALLTRACE,"select actual_calltrace from testdata where to_id = ? and ts_id = ?");
		// Counts rows whose expected call trace is not null. There is only one placeholder, and
		// has_calltrace sets only parameter 1.
		map.put(HAS_CALLTRACE,"select count (*) from testdata where to_id = ? and expected_calltrace is not null");
		// The test-case id takes the slot that holds ts_id for the other reads, so read() binds it
		// as its second parameter.
		map.put(TESTCASE_STATE,"select execution_state from testcase where to_id = ? and tc_id = ?");
		fSQLStrings.put(READ,map);

		map = new HashMap<Integer,String>();
		// In update statements the new value is parameter 1 and the keys are parameters 2 and 3,
		// matching update().
		map.put(INPUT_DATA,"update testdata set input_data=? where to_id = ? and ts_id = ?");
		map.put(EXPECTED_DATA,"update testdata set expected_data=? where to_id = ? and ts_id = ?");
		map.put(ACTUAL_DATA,"update testdata set actual_data=? where to_id = ? and ts_id = ?");
		map.put(EXPECTED_CALLTRACE,"update testdata set expected_calltrace=? where to_id = ? and ts_id = ?");
		map.put(ACTUAL_CALLTRACE,"update testdata set actual_calltrace=? where to_id = ? and ts_id = ?");
		// Clears both actual columns for every step of one test object but keeps the rows and
		// their input and expected data.
		map.put(DELETE_ACTUAL,"update testdata set actual_calltrace=null, actual_data=null where to_id = ?");
		// Rekeys all testdata rows of a test object. move_data deletes the target's rows first so
		// the (to_id, ts_id) primary key does not collide.
		map.put(MOVE_DATA,"update testdata set to_id = ? where to_id = ?");
		map.put(TESTCASE_STATE,"update testcase set execution_state = ? where to_id = ? and tc_id = ?");
		fSQLStrings.put(UPDATE,map);

		map = new HashMap<Integer,String>();
		// Creates a row that holds only its keys. All five blob columns start null and are filled
		// later by UPDATE requests.
		map.put(TESTDATA,"insert into testdata values (?,?,null,null,null,null,null)");
		// A new test case starts with execution_state 0.
		map.put(TESTCASE,"insert into testcase values (?,?,0)");
		fSQLStrings.put(CREATE,map);

		map = new HashMap<Integer,String>();
		map.put(TESTDATA,"delete from testdata where to_id = ? and ts_id = ?");
		// A single placeholder in IN (?) binds only one value, so delete_teststeps builds its own
		// SQL text with the whole list instead.
		map.put(TESTSTEPS,"delete from testdata where to_id = ? and ts_id in (?)");
		map.put(TESTCASE,"delete from testcase where to_id = ? and tc_id = ?");
		// Removes every testdata row of one test object; move_data uses it to clear the target.
		map.put(TESTOBJECT,"delete from testdata where to_id = ?");
		fSQLStrings.put(DELETE,map);
	}

	/**
	 * Counts live connection threads. Each thread increments it on start and decrements it on
	 * exit, and the new value becomes the DBD id. Ids can therefore repeat: when thread 1 ends,
	 * the count drops back to 0, and the next connection again gets id 1.
	 */
	static int fThreadCount = 0;
	/**
	 * Set by the TRACE command in main. Any non-zero value silences doTrace and makes
	 * printSQLException add stack traces.
	 */
	static int fTraceFlags = 0;

	/**
	 * JDBC URL built in the constructor; shutdown reuses it to append shutdown=true.
	 */
	String fURL  = null;
	String fDatabase = null;
	/**
	 * The single connection for this client, with autocommit off; every statement and commit goes
	 * through it.
	 */
	Connection fConnection = null;
	/**
	 * Per-instance cache of prepared statements, keyed like fSQLStrings. getStatement fills it
	 * lazily, and shutdown closes its entries.
	 */
	Map<Integer,Map<Integer,PreparedStatement>> fSQLStatements = new HashMap<Integer,Map<Integer,PreparedStatement>>();
	/**
	 * Label printed in operation traces to tell connection threads apart.
	 */
	int fId = 0;

	//=========================================================================================================================================
	// constructor
	// create and boot the database
	//=========================================================================================================================================
	DBD ( String database, int id ) {
		// The constructor only returns once a connection is open, and it may block while retrying
		// the boot.
		fId = id;
		fDatabase = database;

		doTrace("DBD("+fDatabase+")");

		try {
			// Loading the embedded driver by name lets DriverManager resolve jdbc:derby URLs. A
			// failure is rethrown and ends the calling connection thread through its catch.
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
		} catch ( Throwable t ) {
			throw new RuntimeException(t);
		}

		fURL = "jdbc:derby:"+fDatabase;

		// Existence is checked on each attempt, so create=true is appended only when the directory
		// is missing, and createTables runs only for a newly created database.
		while ( fConnection == null ) {
			boolean exists = (new File(fDatabase)).exists();
			try {
				doTrace("Trying to boot database '"+fDatabase+"'");
				this.fConnection = DriverManager.getConnection(this.fURL+( exists ? "" : ";create=true" ));

				// With autocommit off, every write stays in one transaction until commit() or
				// shutdown() commits it.
				fConnection.setAutoCommit(false);

				if ( ! exists ) {
					this.createTables();
				}

			} catch (SQLException sqle) {
				// Only this one error code and SQLState on an existing database is retried, after
				// a 100 ms pause and with no attempt limit. Any other error is printed and
				// rethrown.
				if ( exists && sqle.getErrorCode() == 40000 && sqle.getSQLState().equals("XJ004") ) {
					try {
						Thread.sleep(100);// wait for a bit before trying to boot db again
					} catch ( Throwable t) {}
				} else {
					printSQLException(sqle);
					throw new RuntimeException(sqle);
				}
			} catch ( Throwable t ) {
				t.printStackTrace();
				throw new RuntimeException(t);
			}
		}
	}
	//=========================================================================================================================================
	// createTables
	//=========================================================================================================================================
	void createTables() {

		// Both tables get composite primary keys, so inserting an existing (to_id, ts_id) pair
		// fails later in insert, where the error is only printed. Errors here are printed rather
		// than rethrown, so the constructor still returns with its connection.
		try {
			Statement stmt = this.fConnection.createStatement();
			stmt.execute( "create table testdata (to_id integer not null, ts_id integer not null, "+
					"input_data blob, expected_data blob, actual_data blob, expected_calltrace blob, actual_calltrace blob)");
			stmt.execute("alter table testdata add constraint testdata_pk primary key (to_id, ts_id)");
			stmt.execute("create table testcase (to_id integer not null, tc_id integer not null, execution_state integer not null)");
			stmt.execute("alter table testcase add constraint testcase_pk primary key (to_id, tc_id)");
			// The commit is needed because autocommit was turned off before this call.
			this.fConnection.commit();
			stmt.close();
		} catch ( SQLException sqle ) {
			this.printSQLException(sqle);
		} catch ( Throwable t ) {
			t.printStackTrace();
		}
	}
	//=========================================================================================================================================
	// shutdown
	//=========================================================================================================================================
	void shutdown() {
		try {
			// Pending work is committed first, so even an aborted client connection keeps its
			// uncommitted changes. Each cached statement is then closed, with errors ignored so
			// one failure does not stop the rest.
			this.fConnection.commit();
			// close sql statements
			for ( Map.Entry<Integer,Map<Integer,PreparedStatement>> i : fSQLStatements.entrySet() ) {
				for ( Map.Entry<Integer,PreparedStatement> j : i.getValue().entrySet() ) {
					try {
						j.getValue().close();
					} catch ( Throwable t ) {}
				}
			}
			this.fConnection.close();
			// Derby reports a successful single-database shutdown by throwing an SQLException with
			// state 08006, which the catch below treats as the normal outcome.
			DriverManager.getConnection(this.fURL+";shutdown=true");
			System.gc();
		} catch ( SQLException sqle) {
			if ( sqle.getSQLState().equals("08006") ) {
				doTrace("Database '"+fDatabase+"' disconnected");
			} else {
				this.printSQLException(sqle);
			}
		} catch ( Throwable t ) {
			t.printStackTrace();
		}
	}
	//=========================================================================================================================================
	// insert
	//=========================================================================================================================================
	void insert ( int testobject_id, int teststep_id ) {
		// Operation tracing prints the key as to_id.ts_id, for example 7.2.
		if ( ( fTraceFlags & TRACE_OPERATIONS ) == TRACE_OPERATIONS ) {
			System.out.println("DBD["+fId+"]: INSERT KEY="+testobject_id+"."+teststep_id);
		}
		try {
			// The cached statement is reused, and its parameters are overwritten on each call. A
			// failure such as a duplicate key is only printed, and the client still receives its
			// acknowledgement.
			PreparedStatement stmt = getStatement( CREATE, TESTDATA );
			stmt.setInt(1, testobject_id);
			stmt.setInt(2, teststep_id);
			stmt.executeUpdate();

		} catch (SQLException sqle) {
			printSQLException(sqle);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	//=========================================================================================================================================
	// update
	//=========================================================================================================================================
	void update ( int data_kind, int testobject_id, int teststep_id, byte[] data ) {
		if ( ( fTraceFlags & TRACE_OPERATIONS ) == TRACE_OPERATIONS ) {
			System.out.print("DBD["+fId+"]: UPDATE KEY="+testobject_id+"."+teststep_id+", KIND="+data_kind);
			if ( ( fTraceFlags & TRACE_DATA ) == TRACE_DATA ) {
				if ( data != null ) {
					String _data = new String(data);
					// Data from readBytes begins with its size line, so the text from the first
					// newline onward is printed with newlines removed: for "5\nhello" the output
					// is `hello`.
					System.out.println(", DATA=`"+_data.substring(_data.indexOf('\n')).replaceAll("\n", "")+"`");
				} else {
					System.out.println(", DATA=<null>");
				}
			} else {
				System.out.println();
			}
		}
		try {
			PreparedStatement stmt = getStatement( UPDATE, data_kind );
			stmt.setInt(2, testobject_id);
			stmt.setInt(3, teststep_id);

			// For the state, data has the form "length\nvalue". split with a limit of 2 keeps the
			// text after the first newline and parses it as an int: "1\n3" stores state 3.
			if ( data_kind == TESTCASE_STATE && data != null ) {
				stmt.setInt(1, Integer.parseInt(new String(data).split("\n",2)[1].trim()));
			} else if ( data != null ) {
				// Other kinds store the whole array, including the size header line that readBytes
				// prepended. read later returns it unchanged, and writeBytes sends the header
				// first. An UPDATE of 5 bytes "hello" is stored as "5\nhello", and a READ sends
				// back "5\nhello".
				stmt.setBlob(1, new SerialBlob(data));
			} else {
				// Null data, from a size of 0 or a stream that ended early, sets the column to
				// NULL.
				stmt.setBlob(1,(Blob) null);
			}

			stmt.executeUpdate();

		} catch (SQLException sqle) {
			printSQLException(sqle);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	//=========================================================================================================================================
	// delete
	//=========================================================================================================================================
	void delete ( int testobject_id, int teststep_id ) {
		if ( ( fTraceFlags & TRACE_OPERATIONS ) == TRACE_OPERATIONS ) {
			System.out.println("DBD["+fId+"]: DELETE KEY="+testobject_id+"."+teststep_id);
			if ( ( fTraceFlags & TRACE_DATA ) != TRACE_DATA ) {
				System.out.println();
			}
		}
		try {
			// Removes one testdata row. DELETE.TESTCASE requests also arrive here, so they delete
			// from testdata with the same two keys.
			PreparedStatement stmt = getStatement( DELETE, TESTDATA );
			stmt.setInt(1, testobject_id);
			stmt.setInt(2, teststep_id);
			stmt.executeUpdate();

		} catch (SQLException sqle) {
			printSQLException(sqle);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	//=========================================================================================================================================
	// delete_teststeps
	//=========================================================================================================================================
	void delete_teststeps ( int testobject_id, byte[] teststep_list ) {
		if ( ( fTraceFlags & TRACE_OPERATIONS ) == TRACE_OPERATIONS ) {
			System.out.println("DBD["+fId+"]: DELETE_TESTSTEPS KEY="+testobject_id+".("+new String(teststep_list)+")");
		}
		try {
			// A plain Statement is created on each call because the SQL text changes with the
			// list.
			Statement stmt = fConnection.createStatement();
			String list = new String(teststep_list);
			// the list is put into the sql text, so only numbers and separators are accepted
			if ( ! list.matches("[-+0-9,\\s]*") ) {
				System.err.println("Invalid teststep list");
				return;
			}
			// For test object 7 and the list "1,2,3" this runs: delete from testdata where to_id =
			// 7 and ts_id in (1,2,3). An empty list also matches the pattern above.
			String sql = "delete from testdata where to_id = "+testobject_id+" and ts_id in ("+list+")";
			stmt.executeUpdate(sql);

		} catch (SQLException sqle) {
			printSQLException(sqle);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	//=========================================================================================================================================
	// delete_actual
	//=========================================================================================================================================
	void delete_actual ( int testobject_id ) {
		if ( ( fTraceFlags & TRACE_OPERATIONS ) == TRACE_OPERATIONS ) {
			System.out.println("DBD["+fId+"]: DELETE_ACTUAL_DATA KEY="+testobject_id);
		}
		try {
			// Only to_id is bound because DELETE_ACTUAL applies to every step of the test object.
			PreparedStatement stmt = getStatement( UPDATE, DELETE_ACTUAL );
			stmt.setInt(1, testobject_id);

			stmt.executeUpdate();

		} catch (SQLException sqle) {
			printSQLException(sqle);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	//=========================================================================================================================================
	// has_calltrace
	//=========================================================================================================================================
	int has_calltrace ( int testobject_id ) {
		if ( ( fTraceFlags & TRACE_OPERATIONS ) == TRACE_OPERATIONS ) {
			System.out.println("DBD["+fId+"]: HAS_CALLTRACE KEY="+testobject_id);
		}
		try {
			// The result is a row count rather than a flag. For example, three steps with an
			// expected call trace return 3. The method also returns 0 when no row comes back or an
			// error occurs.
			PreparedStatement stmt = getStatement( READ, HAS_CALLTRACE );
			stmt.setInt(1, testobject_id);

			ResultSet rs = stmt.executeQuery();

			if ( rs.next() ) {
				return rs.getInt(1);
			}

		} catch (SQLException sqle) {
			printSQLException(sqle);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return 0;
	}
	//=========================================================================================================================================
	// move_data
	//=========================================================================================================================================
	void move_data ( int from_testobject_id, int to_testobject_id ) {
		if ( ( fTraceFlags & TRACE_OPERATIONS ) == TRACE_OPERATIONS ) {
			System.out.println("DBD["+fId+"]: MOVE_DATE FROM="+from_testobject_id+", TO="+to_testobject_id);
		}
		try {
			// The target's rows are deleted before the source is renamed, so no primary key
			// collides. Both steps share the open transaction, and only testdata rows move;
			// testcase rows keep their to_id.
			PreparedStatement stmt = getStatement( DELETE, TESTOBJECT );
			stmt.setInt(1, to_testobject_id);

			stmt.executeUpdate();

			stmt = getStatement( UPDATE, MOVE_DATA );
			stmt.setInt(1,to_testobject_id);
			stmt.setInt(2, from_testobject_id);

			stmt.executeUpdate();

		} catch (SQLException sqle) {
			printSQLException(sqle);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	//=========================================================================================================================================
	// read
	//=========================================================================================================================================
	InputStream read ( int data_kind, int testobject_id, int teststep_id ) {
		// With data tracing on, the line is left open after ", DATA=", and writeBytes completes it
		// with the payload or <null>.
		if ( ( fTraceFlags & TRACE_OPERATIONS ) == TRACE_OPERATIONS ) {
			System.out.print("DBD["+fId+"]: SELECT KEY="+testobject_id+"."+teststep_id+", KIND="+data_kind);
			if ( ( fTraceFlags & TRACE_DATA ) == TRACE_DATA ) {
				System.out.print(", DATA=");
			} else {
				System.out.println();
			}
		}
		try {
			PreparedStatement stmt = getStatement( READ, data_kind );
			stmt.setInt(1,testobject_id);
			stmt.setInt(2,teststep_id);

			ResultSet rs = stmt.executeQuery();

			// When no row matches, null is returned, and writeBytes turns that into a "0\n" reply.
			if ( rs.next() ) {
				if ( data_kind == TESTCASE_STATE ) {
					String state = rs.getString(1);
					// The integer state is wrapped in the same "length\nvalue" form as stored
					// blobs, so the client parses both the same way: state 12 becomes "2\n12".
					return new ByteArrayInputStream((state.length()+"\n"+state).getBytes());
				}
				// The blob stream is returned while its ResultSet is still open. Re-executing the
				// same cached statement closes that ResultSet, so the caller must consume the
				// stream first, which read(Socket) does within the same request.
				return rs.getBinaryStream(1);
			}

		} catch (SQLException sqle) {
			printSQLException(sqle);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return null;
	}
	//=========================================================================================================================================
	// commit
	//=========================================================================================================================================
	void commit () {
		if ( ( fTraceFlags & TRACE_OPERATIONS ) == TRACE_OPERATIONS ) {
			System.out.println("DBD["+fId+"]: COMMIT");
		}
		try {
			// Makes all writes since the last commit durable and visible; until then they exist
			// only in this connection's transaction.
			this.fConnection.commit();
		} catch ( SQLException sqle) {
			printSQLException(sqle);
		} catch ( Throwable t ) {
			t.printStackTrace();
		}
	}

	//=========================================================================================================================================
	// printSQLException
	//=========================================================================================================================================
	void printSQLException(SQLException e) {
		// Walks the chain of next exceptions so that every linked SQL error is reported.
		for ( ; e != null; e = e.getNextException() ) {
			System.err.println("\n----- SQLException -----");
			System.err.println("  SQL State:  " + e.getSQLState());
			System.err.println("  Error Code: " + e.getErrorCode());
			System.err.println("  Message:    " + e.getMessage());
			if ( fTraceFlags > 0  ) {
				e.printStackTrace(System.err);
			}
		}
	}
	//===========================================================================
	// static members
	//===========================================================================

	static boolean fTrace = false;
	//=========================================================================================================================================
	// doTrace
	//=========================================================================================================================================
	static void doTrace(String string) {
		// Prints only when startup tracing is on and no TRACE flags are set, so operation tracing
		// replaces this general trace output.
		if ( fTrace && fTraceFlags == 0 ) {
			System.out.println(string);
		}
	}
	//=========================================================================================================================================
	// writeLine
	//=========================================================================================================================================
	static void writeLine( Socket socket, String string ) {
		try {
			// Write errors are swallowed; main uses this only for its text replies before closing
			// or continuing.
			socket.getOutputStream().write((string+"\n").getBytes());
		} catch ( Throwable t ) {}
	}
	//=========================================================================================================================================
	// readLine
	//=========================================================================================================================================
	static String readLine(Socket socket) throws IOException {
		// Reads one byte at a time so nothing past the newline is consumed, which leaves a
		// following binary payload intact for readBytes. The \r bytes are dropped. At end of
		// stream it returns null even if a partial line was read, and callers passing that to
		// Integer.parseInt get a NumberFormatException.
		ByteArrayOutputStream os = new ByteArrayOutputStream(255);
		int c;
		while ( (c = socket.getInputStream().read()) != -1 ) {
			if ( c == '\n' ) {
				return os.toString();
			}
			if ( c != '\r' ) {
				os.write(c);
			}
		}
		return null;
	}
	//=========================================================================================================================================
	// readBytes
	//=========================================================================================================================================
	static byte[] readBytes( Socket socket, int size ) throws IOException {
		// Returns the payload prefixed with its decimal size and a newline. A size of 5 gives
		// "5\n" plus 5 bytes, 7 bytes in all. A size of zero or less, or a stream that ends early,
		// gives null.
		doTrace("reading "+size+" bytes of data ...");
		if ( size > 0 ) {
			byte[] _size = (size+"\n").getBytes();
			byte[] result = new byte[size+_size.length];
			int total = _size.length;
			System.arraycopy(_size, 0, result, 0, total);
			// The target grows by the header length so that it matches the starting offset total,
			// and the loop stops exactly when the payload is complete.
			size += _size.length;
			int nbytes = 0;
			do {
				if ( ( nbytes = socket.getInputStream().read(result, total, size-total) ) == -1 ) {
					doTrace(" done");
					return null;
				}
			} while ( (total += nbytes) != size );
			doTrace(" done");
			return result;
		}
		doTrace(" done");
		return null;
	}

	//=========================================================================================================================================
	// readData
	//=========================================================================================================================================
	static byte[] readData( Socket socket, int size ) throws IOException {
		// Same read loop as readBytes but with no size header; used for the raw test-step list.
		doTrace("reading "+size+" bytes of data ...");
		if ( size > 0 ) {
			byte[] result = new byte[size];
			int total = 0;
			int nbytes = 0;
			do {
				if ( ( nbytes = socket.getInputStream().read(result, total, size-total) ) == -1 ) {
					doTrace(" done");
					return null;
				}
			} while ( (total += nbytes) != size );
			doTrace(" done");
			return result;
		}
		doTrace(" done");
		return null;
	}
	//=========================================================================================================================================
	// writeBytes
	//=========================================================================================================================================
	static void writeBytes( Socket socket, InputStream is ) throws IOException {
		// The stream is expected in "length\n" plus payload form. The header line is copied to the
		// socket byte by byte up to and including its newline, and the rest follows in 2048-byte
		// blocks.
		OutputStream os = socket.getOutputStream();
		int c = 0;
		int total = 0;

		// Payload tracing needs both operation and data flags set.
		boolean trace = ( fTraceFlags & (TRACE_OPERATIONS|TRACE_DATA) ) == (TRACE_OPERATIONS|TRACE_DATA);

		ByteArrayOutputStream bos;

		if ( is != null ) {
			 bos = new ByteArrayOutputStream(255);
			while ( (c = is.read()) != -1 ) {
				if ( c == '\n' )	{
					os.write((int)'\n');
					// bos holds the header text, which is the payload length in decimal.
					doTrace("writing "+bos.toString()+" bytes of data");
					break;
				}
				bos.write(c);
				os.write(c);
			}
		} else {
			if ( trace ) {
				System.out.println("<null>");
			}
			doTrace("writing 0 bytes of data");
		}

		if ( is != null ) {
			byte[] buffer = new byte[2048];
			int nbytes = 0;
			bos = new ByteArrayOutputStream();
			while ( ( nbytes = is.read(buffer,0,buffer.length) ) != -1 ) {
				if ( trace ) {
					bos.write(buffer,0,nbytes);
				}
				os.write(buffer,0,nbytes);
				// total counts only payload bytes, not the header line.
				total += nbytes;
			}
			if ( trace ) {
				System.out.println("`"+new String(bos.toByteArray()).replaceAll("\n", "")+"`");
			}
			is.close();
		} else {
			// A missing value is sent as a zero-length header with no payload.
			os.write("0\n".getBytes(),0,"0\n".length());
		}
		doTrace(""+total+" bytes written");
	}
	//=========================================================================================================================================
	// insert operation
	//=========================================================================================================================================
	void insert(Socket socket) throws IOException {
		// Each socket-level handler reads its parameters as text lines. A non-numeric or missing
		// line throws NumberFormatException, which reaches connectionLoop's catch and closes the
		// socket.
		int testobject_id = Integer.parseInt(readLine(socket));
		int teststep_id = Integer.parseInt(readLine(socket));
		this.insert(testobject_id,teststep_id);
	}
	//=========================================================================================================================================
	// insert_testcase operation
	//=========================================================================================================================================
	void insert_testcase(Socket socket) throws IOException {
		// Only SQLException is caught here, so parse errors from the two key lines still end the
		// connection.
		try {
			PreparedStatement stmt = getStatement( CREATE, TESTCASE );
			stmt.setInt(1, Integer.parseInt(readLine(socket)));
			stmt.setInt(2, Integer.parseInt(readLine(socket)));
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			printSQLException(sqle);
		}
	}
	//=========================================================================================================================================
	// update operation
	//=========================================================================================================================================
	void update(Socket socket) throws IOException {
		// Request layout: kind, to_id, ts_id and size lines, then exactly size raw bytes with no
		// terminator.
		int data_kind = Integer.parseInt(readLine(socket));
		int testobject_id = Integer.parseInt(readLine(socket));
		int teststep_id = Integer.parseInt(readLine(socket));
		int data_size = Integer.parseInt(readLine(socket));
		byte[] data = readBytes(socket,data_size);
		this.update(data_kind,testobject_id,teststep_id,data);
	}
	//=========================================================================================================================================
	// read operation
	//=========================================================================================================================================
	void read(Socket socket) throws IOException {
		int data_kind = Integer.parseInt(readLine(socket));
		int testobject_id = Integer.parseInt(readLine(socket));
		int teststep_id = Integer.parseInt(readLine(socket));
		// The reply, a header line plus payload, is written before the loop sends its
		// acknowledgement newline.
		writeBytes(socket,this.read(data_kind,testobject_id,teststep_id));
	}
	//=========================================================================================================================================
	// delete operation
	//=========================================================================================================================================
	void delete(Socket socket) throws IOException {
		int testobject_id = Integer.parseInt(readLine(socket));
		int teststep_id = Integer.parseInt(readLine(socket));
		this.delete(testobject_id,teststep_id);
	}
	//=========================================================================================================================================
	// delete_teststeps operation
	//=========================================================================================================================================
	void delete_teststeps(Socket socket) throws IOException {
		int testobject_id = Integer.parseInt(readLine(socket));
		// Request layout: to_id, then the list length, then that many raw list bytes.
		int data_size = Integer.parseInt(readLine(socket));
		byte[] teststep_list = readData(socket,data_size);
		this.delete_teststeps(testobject_id,teststep_list);
	}
	//=========================================================================================================================================
	// delete_actual operation
	//=========================================================================================================================================
	void delete_actual(Socket socket) throws IOException {
		int testobject_id = Integer.parseInt(readLine(socket));
		this.delete_actual(testobject_id);
	}
	//=========================================================================================================================================
	// has_calltrace operation
	//=========================================================================================================================================
	void has_calltrace(Socket socket) throws IOException {
		int testobject_id = Integer.parseInt(readLine(socket));
		// The reply is the count on its own line, followed by the loop's acknowledgement.
		socket.getOutputStream().write(("" + this.has_calltrace(testobject_id)+"\n").getBytes() );
	}
	//=========================================================================================================================================
	// move_data operation
	//=========================================================================================================================================
	void move_data(Socket socket) throws IOException {
		// Request layout: the source test object id, then the target id.
		int from_testobject_id = Integer.parseInt(readLine(socket));
		int to_testobject_id = Integer.parseInt(readLine(socket));
		this.move_data(from_testobject_id,to_testobject_id);
	}
	//=========================================================================================================================================
	// static <<connect loop>> execution thread to handle derby connections
	//=========================================================================================================================================
	static void connectionLoop( final Socket socket ) {

		// Each client gets its own thread and its own DBD, so a connection and its statement cache
		// are never shared between threads.
		new Thread() {
			DBD dbd  = null;
			@Override
			public void run() {
				// A lone newline acknowledges the connect step and every request, including
				// unknown commands.
				byte[] ack = "\n".getBytes();
				String line = null;
				String database = "<none>";
				fThreadCount++;
				try {
					// The first line names the database directory.
					line = readLine(socket);

					database = line;

					try {
						// The canonical path gives every spelling of the same directory the same
						// Derby URL; if it fails, the raw path is used.
						database = (new File(database)).getCanonicalPath();
					} catch ( Throwable t ) {}

					dbd = new DBD(database,fThreadCount);

					if ( ( fTraceFlags & TRACE_OPERATIONS ) == TRACE_OPERATIONS ) {
						System.out.println("DBD["+dbd.fId+"]: CONNECT ("+database+")");
					}
					doTrace("DB Thread for '"+database+"' started");

					// The acknowledgement tells the client that the database is booted and ready.
					socket.getOutputStream().write(ack);

					while ( ( line = readLine(socket) ) != null ) {
						// Uppercasing makes command names case-insensitive.
						line = line.toUpperCase();
						doTrace("`"+line+"` request");

						if ( "DISCONNECT".equals(line) ) {

							if ( ( fTraceFlags & TRACE_OPERATIONS ) == TRACE_OPERATIONS ) {
								System.out.println("DBD["+dbd.fId+"]: DISCONNECT");
							}
							// dbd is set to null after shutdown so the finally block does not shut
							// down a second time. The acknowledgement is sent before the socket
							// closes.
							dbd.shutdown();
							dbd = null;

							socket.getOutputStream().write(ack);

							socket.close();

							break;
						} else if ( "INSERT".equals(line) ) {
							dbd.insert(socket);
						} else if ( "UPDATE".equals(line) ) {
							dbd.update(socket);
						} else if ( "READ".equals(line) ) {
							dbd.read(socket);
						} else if ( "DELETE".equals(line) ) {
							dbd.delete(socket);
						} else if ( "INSERT.TESTCASE".equals(line) ) {
							dbd.insert_testcase(socket);
						} else if ( "UPDATE.TESTCASE".equals(line) ) {
							dbd.update(socket);
						} else if ( "READ.TESTCASE".equals(line) ) {
							dbd.read(socket);
						} else if ( "DELETE.TESTCASE".equals(line) ) {
							dbd.delete(socket);
						} else if ( "DELETE_TESTSTEPS".equals(line) ) {
							dbd.delete_teststeps(socket);
						} else if ( "DELETE_ACTUAL".equals(line) ) {
							dbd.delete_actual(socket);
						} else if ( "HAS_CALLTRACE".equals(line) ) {
							dbd.has_calltrace(socket);
						} else if ( "MOVE_DATA".equals(line) ) {
							dbd.move_data(socket);
						} else if ( "COMMIT".equals(line) ) {
							dbd.commit();
						}
						// A command not matched above does nothing but still gets this
						// acknowledgement.
						socket.getOutputStream().write(ack);
						doTrace("done");
					}
				} catch (Throwable t) {
					// On any error the socket is closed, and finally still shuts the database
					// down, which commits pending work.
					t.printStackTrace();
					try {
						socket.close();
					} catch ( IOException io ) {}
				} finally {
					if ( dbd != null ) {
						dbd.shutdown();
					}
				}
				fThreadCount--;
				doTrace("DB Thread for '"+database+"' terminated; "+fThreadCount+" threads still active");
			}
		}.start();
	}
	//=========================================================================================================================================
	// interactive
	//=========================================================================================================================================
	public static void interactive ( Socket socket ) {
	}

	//=========================================================================================================================================
	// getStatement
	//=========================================================================================================================================
	PreparedStatement getStatement(int operation, int id) {
		// Statements are prepared lazily on first use and cached for this connection. If
		// preparation fails, null is returned, and the caller's own catch reports the resulting
		// error.
		Map <Integer,PreparedStatement> stmt_map;

		stmt_map = fSQLStatements.get(operation);
		if ( stmt_map == null ) {
			stmt_map = new HashMap<Integer,PreparedStatement>();
			fSQLStatements.put(operation, stmt_map);
		}

		PreparedStatement result;
		if ( ( result = stmt_map.get(id) ) == null ) {
			try {
				result = this.fConnection.prepareStatement(fSQLStrings.get(operation).get(id));
				stmt_map.put(id, result);
			} catch ( SQLException sqle ) {
				printSQLException(sqle);
			} catch ( Throwable t ) {

			}
		}

		return result;
	}


	//=========================================================================================================================================
	// main
	//=========================================================================================================================================
	public static void main( String[] args ) {
		try {
			// Port 0 lets the system pick a free port; with a backlog of 50 and the loopback
			// address, only local clients can connect.
			ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			// Startup tracing comes from a system property or, failing that, the DB_TRACE
			// environment variable; any non-zero number turns it on.
			String trace = System.getProperty("Tessy.Database.Trace");
			if ( trace == null ) {
				trace = System.getenv("DB_TRACE");
			}
			if ( trace != null ) {
				fTrace = Integer.parseInt(trace) != 0;
			}

			// Clients find the port in user preferences. The shutdown hook removes it again,
			// including after EXIT.
			Preferences.userRoot().node("Obbebex/Tessy/DB").putInt("Port", serverSocket.getLocalPort());

			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					System.out.println("DBD shutting down");
					Preferences.userRoot().node("Obbebex/Tessy/DB").remove("Port");
				}
			});
			System.out.println("DBD ready at port "+serverSocket.getLocalPort());
			// Clients are handled one at a time here until they send CONNECT, QUIT or TRACE, so a
			// client idling before CONNECT blocks later ones.
			while ( true ) {
				Socket clientSocket = null;
				try {
					clientSocket = serverSocket.accept();

					String line;
					while ( ( line = readLine(clientSocket) ) != null ) {
						line = line.toUpperCase();

						if ( "EXIT".equals(line) ) {
							// Ends the whole process and runs the shutdown hook, whether or not
							// connection threads are still active.
							System.exit(0);
						}
						if ( "QUIT".equals(line) ) {
							try {
								clientSocket.close();
							} catch ( IOException io ) {
							}
							break;
						}
						if ( "CONNECT".equals(line) ) {
							// connectionLoop returns at once, and its thread now owns the socket,
							// so this loop leaves without closing it.
							connectionLoop(clientSocket);
							break;
						} else if ( line.startsWith("TRACE") ) {
							// "TRACE 3" sets both trace flags, while a bare "TRACE" only reports
							// the current level; either way the client is closed afterwards.
							line = line.substring("TRACE".length()).trim();
							if ( line.length() > 0 ) {
								try {
									fTraceFlags = Integer.parseInt(line);
									writeLine(clientSocket,"Tracelevel set to "+fTraceFlags);
								} catch ( NumberFormatException nfe) {
									writeLine(clientSocket,"Illegal tracelevel `"+line+"`");
								}
							} else {
								writeLine(clientSocket,"Tracelevel is "+fTraceFlags);
							}
							System.out.println("DBD tracing now "+fTraceFlags);
							clientSocket.close();
							clientSocket = null;
							break;
						} else if ( "SQL".equals(line) ) {
							// SQL gets a text reply, and the client may send further commands.
							writeLine(clientSocket,"SQL command not jet implemented");
						} else {
							writeLine(clientSocket,"Invalid command `"+line+"`");
						}
					}
				} catch ( Throwable t ) {
					// After an error the client is closed and the server goes back to accepting
					// connections.
					if ( clientSocket != null ) {
						try {
							clientSocket.close();
						} catch ( IOException io ) {

						}
					}
				}
			}
		} catch ( Throwable t ) {
			t.printStackTrace();
		}
	}
}
