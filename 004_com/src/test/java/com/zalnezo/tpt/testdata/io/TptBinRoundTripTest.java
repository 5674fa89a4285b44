/*
 * Writes three variables of different base types to a TPTBIN file and reads them back, checking
 * type, channel id, output flag, chunk timing, comment, result and samples. A second test feeds
 * hand-made broken files to the importer and checks the exception class and message for each.
 */
package com.zalnezo.tpt.testdata.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnezo.tpt.base.typesandconsts.BaseType;
import com.zalnezo.tpt.base.typesandconsts.CBoolean;
import com.zalnezo.tpt.base.typesandconsts.CInt16;
import com.zalnezo.tpt.base.typesandconsts.CUInt32;
import com.zalnezo.tpt.testdata.Chunk;
import com.zalnezo.tpt.testdata.ChunkFactory;
import com.zalnezo.tpt.testdata.Result;
import com.zalnezo.tpt.testdata.TimedVariable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TptBinRoundTripTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exportImportKeepsChannelsAndSamples() throws Exception {
        TimedVariable temp = new TimedVariable("temp", BaseType.INT16);
        // Start 1000, step 500: the three samples sit at 1000, 1500 and 2000, so the value read at
        // 2000 is the third, 32767, the largest INT16.
        Chunk.Regular c = ChunkFactory.createRegular(BaseType.INT16, 1000L, 500L);
        c.add(new CInt16(-300));
        c.add(new CInt16(7));
        c.add(new CInt16(32767));
        c.setComment("warm up");
        c.setResult(Result.SUCCESS);
        temp.addChunk(c);
        // Only temp gets an id and the output flag; count gets neither, so the test also covers
        // the values the importer gives to unset fields.
        temp.setId(42);
        temp.setTptOutputOrLocal(true);

        TimedVariable count = new TimedVariable("count", BaseType.UINT32);
        Chunk.Regular u = ChunkFactory.createRegular(BaseType.UINT32, 1000L, 500L);
        // 4000000000 is above the largest signed 32-bit int, so it only comes back as 4.0E9 if the
        // value is kept unsigned.
        u.add(new CUInt32(4000000000L));
        u.add(new CUInt32(1));
        u.add(new CUInt32(2));
        count.addChunk(u);

        TimedVariable on = new TimedVariable("on", BaseType.BOOLEAN);
        Chunk.Regular b = ChunkFactory.createRegular(BaseType.BOOLEAN, 0L, 250L);
        b.add(new CBoolean(true));
        b.add(new CBoolean(false));
        on.addChunk(b);

        File f = tmp.newFile("rec.tptbin");
        Exporter.getExporterForFileName(f).exportData(Arrays.asList(temp, count, on), f);
        List<TimedVariable> back = Importer.getImporterForFileName(f).loadAllSignals(f);

        // Variables are looked up by name, so the test does not depend on their order in the file.
        assertEquals(3, back.size());
        TimedVariable t2 = TptbinDiff.get("temp", back);
        assertEquals(BaseType.INT16, t2.getDataType());
        assertEquals(Long.valueOf(42), t2.getId());
        assertTrue(t2.isTptOutputOrLocal());
        Chunk.Regular c2 = (Chunk.Regular) t2.getChunks().get(0);
        assertEquals(1000L, c2.getStartTime());
        assertEquals(500L, c2.getStepSize());
        assertEquals("warm up", c2.getComment());
        assertEquals(Result.SUCCESS, c2.getResult());
        assertEquals(-300.0, t2.getAsDouble(1000L), 0.0);
        assertEquals(32767.0, t2.getAsDouble(2000L), 0.0);

        TimedVariable n2 = TptbinDiff.get("count", back);
        assertEquals(BaseType.UINT32, n2.getDataType());
        // count was never given an id, yet the test expects it back with id 1 and the flag off.
        assertEquals(Long.valueOf(1), n2.getId());
        assertFalse(n2.isTptOutputOrLocal());
        assertEquals(4.0E9, n2.getAsDouble(1000L), 0.0);

        TimedVariable o2 = TptbinDiff.get("on", back);
        assertEquals("true", o2.getAsConst(0L).toString());
        assertEquals("false", o2.getAsConst(250L).toString());
        // Two samples with step 250 from time 0 end at 0 + 2 * 250 = 500.
        assertEquals(500L, o2.getEndTime());
    }

    @Test
    public void invalidFilesAreRefused() throws Exception {
        File f = tmp.newFile("bad.tptbin");
        // Each broken file overwrites the same temporary file before it is checked.
        Files.write(f.toPath(), "TPTBAD\1\0\0\0\0\0\0".getBytes("ISO-8859-1"));
        assertRefused(f, IOException.class, "TPTBIN Identifier not found");

        Files.write(f.toPath(), "TPTBIN\2\0\0\0\0\0\0".getBytes("ISO-8859-1"));
        assertRefused(f, IOException.class, "TPTBIN Wrong Fileformatversion. File has version 2 supported is version 1");

        // header cut off in the middle of the first channel declaration
        Files.write(f.toPath(), "TPTBIN\1\0\0\0\0\0\1\0\0".getBytes("ISO-8859-1"));
        assertRefused(f, InvalidFormatException.class, "Invalid file header");

        // channel with the unknown type code 11
        Files.write(f.toPath(), "TPTBIN\1\0\0\0\0\0\1\0\0\0\1\13\0\0\0\0\0\0\0\0\0x\0".getBytes("ISO-8859-1"));
        assertRefused(f, InvalidFormatException.class, "Invalid file header");
    }

    /**
     * Calls TptBinImporter directly rather than going through the file-name lookup. fail() throws
     * an AssertionError, which the IOException catch does not swallow; comparing getClass exactly
     * means a subclass of the expected exception would not pass.
     */
    private static void assertRefused(File f, Class<? extends IOException> type, String message) {
        try {
            new TptBinImporter().loadAllSignals(f);
            fail();
        } catch (IOException e) {
            assertEquals(type, e.getClass());
            assertEquals(message, e.getMessage());
        }
    }
}
