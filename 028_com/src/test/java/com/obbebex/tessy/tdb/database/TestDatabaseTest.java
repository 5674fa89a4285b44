/*
 * Runs TestDatabase through the DBD daemon in three tests. The first writes a value, an expected
 * value with evaluation mode and flags, an array, a pointer and a dynamic object for a fixed test
 * step. It then restarts the daemon and reads each one back. The second stores text with non-ASCII
 * letters and reads it back in the same connection. The third feeds DatabaseDataLexer a malformed
 * second line. Each database test uses a new temporary folder, so the step starts with no data.
 */
package com.obbebex.tessy.tdb.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obbebex.tessy.model.common.api.DefaultTestObject;
import com.obbebex.tessy.model.common.api.DefaultTestStep;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.tdb.api.TDBType;

import java.nio.file.Files;
import java.util.EnumSet;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Test data of a test step goes through the daemon DBD and comes back after the daemon was
 * restarted.
 */
public class TestDatabaseTest {

    /** A test step with the ids the database addresses it by. */
    private static final DefaultTestStep STEP = new DefaultTestStep() {
        // Fixed ids (step 3, foreign id 0, test object 7) let a later connection address the same
        // data the first one wrote.
        @Override
        public long getId() {
            return 3;
        }

        @Override
        public long getForeignId() {
            return 0;
        }

        @Override
        public TestObject getTestObject() {
            return new DefaultTestObject() {
                @Override
                public long getId() {
                    return 7;
                }
            };
        }
    };

    @AfterClass
    public static void stopDaemon() throws Exception {
        // Stops DBD after all tests of the class; Derby itself is left to the shutdown hook.
        Daemon.stop();
    }

    @Test
    public void testDataOfATestStepIsReadBackAfterARestart() throws Exception {
        String folder = Files.createTempDirectory("module").resolve(".database/DERBY").toString();
        Daemon.start();
        TestDatabase db = new TestDatabase(folder);
        db.connect();
        // The new folder holds nothing for STEP, so exists is false until data has been committed.
        assertFalse(db.exists(STEP));
        // Data is put only inside the update transaction; both commits run before disconnecting.
        db.startUpdateTransaction(STEP, false);
        db.putData(new Value(0, DataType.Input, 11, 101, "42", null, 0));
        // The expected value carries evaluation mode "#9" and flags 2, each checked after the
        // restart.
        db.putData(new Value(0, DataType.Expected, 12, 102, "5#0.5", "#9", 2));
        db.putData(new Array(0, DataType.Input, 13, 103, 4, 1300));
        db.putData(new Pointer(0, DataType.Input, 14, 104, 11, 101, TDBType.Interface, "x", 0));
        db.putData(new Dynamic(0, DataType.Input, 15, 105, 8, "buffer with blank"));
        db.commitUpdateTransaction();
        db.commit();
        db.disconnect();

        // Restarting only DBD, with Derby still up, shows the data outlived the daemon process.
        Daemon.stop();
        Daemon.start();

        db = new TestDatabase(folder);
        db.connect();
        assertTrue(db.exists(STEP));
        // Loads the Input and Expected data of STEP; the getters then look entries up by data type
        // and their two ids, and commitLoadTransaction ends the load.
        db.load(STEP, EnumSet.of(DataType.Input, DataType.Expected));
        assertEquals("42", db.getValue(DataType.Input, 11, 101).getValue());
        Value expected = db.getValue(DataType.Expected, 12, 102);
        assertEquals("5#0.5", expected.getValue());
        assertEquals("#9", expected.getEvaluationMode());
        assertEquals(2, expected.getFlags());
        assertEquals(1300, db.getArray(DataType.Input, 13, 103, 4).getArrayId());
        Pointer pointer = db.getPointer(DataType.Input, 14, 104);
        assertEquals(TDBType.Interface, pointer.getTargetDataType());
        assertEquals("x", pointer.getTargetName());
        // The dynamic object stored as Input is found in the list for IFPass.IN; its name, which
        // contains blanks, comes back whole.
        Dynamic dynamic = db.getDynamicsList(com.obbebex.tessy.idb.api.IFPass.IN).get(0);
        assertEquals("buffer with blank", dynamic.getName());
        assertEquals(8, dynamic.getDimension());
        db.commitLoadTransaction();
        db.disconnect();
    }

    @Test
    public void testDataWithNonAsciiTextIsReadBackWhole() throws Exception {
        String folder = Files.createTempDirectory("module").resolve(".database/DERBY").toString();
        Daemon.start();
        TestDatabase db = new TestDatabase(folder);
        db.connect();
        db.startUpdateTransaction(STEP, false);
        // The quotes and non-ASCII letters must survive the round trip, and the value after it
        // must still read back as its own.
        db.putData(new Value(0, DataType.Input, 11, 101, "\"Grüße\"", null, 0));
        db.putData(new Value(0, DataType.Input, 12, 102, "1", null, 0));
        db.commitUpdateTransaction();
        db.commit();
        // Read back in the same connection, without restarting the daemon.
        db.load(STEP, EnumSet.of(DataType.Input));
        assertEquals("\"Grüße\"", db.getValue(DataType.Input, 11, 101).getValue());
        assertEquals("1", db.getValue(DataType.Input, 12, 102).getValue());
        db.commitLoadTransaction();
        db.disconnect();
    }

    @Test
    public void malformedDataIsRefusedByTheLexer() {
        try {
            new DatabaseDataLexer(DataType.Input, new HashMap<Data, Value>(), new HashMap<Data, Array>(),
                    new HashMap<Data, Pointer>(), new HashMap<Data, Dynamic>(), "V 1 2 0 ok\nA 1 two 3 4\n");
            fail("malformed line accepted");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("line 2"));
            assertTrue(e.getCause() instanceof DatabaseDataLexerException);
        }
    }
}
