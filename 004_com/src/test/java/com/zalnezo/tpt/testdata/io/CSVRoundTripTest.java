/*
 * Checks the CSV importer and exporter, which are found through the file-name factories. Signals
 * read, written and read back must keep their names, values and end times, and the exporter must
 * write every chunk of a signal. Samples form a regular chunk only when their step sizes agree
 * within a jitter tolerance, and malformed rows are refused with their line number. Times are
 * counted in microseconds, so 0.1 s is 100000.
 */
package com.zalnezo.tpt.testdata.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnezo.tpt.base.typesandconsts.BaseType;
import com.zalnezo.tpt.base.typesandconsts.CDouble;
import com.zalnezo.tpt.testdata.Chunk;
import com.zalnezo.tpt.testdata.ChunkFactory;
import com.zalnezo.tpt.testdata.TimedVariable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSVRoundTripTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * ISO-8859-1 makes every character exactly one byte in the file.
     */
    private File write(String name, String text) throws IOException {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
        return f;
    }

    /**
     * params may be null; the tests then expect the importer's default tolerance.
     */
    private static List<TimedVariable> load(File f, Properties params) throws IOException {
        return new ArrayList<TimedVariable>(
                Importer.getImporterForFileName(f).openImporterSession(f, params).getSignals());
    }

    @Test
    public void importExportImportKeepsSignals() throws Exception {
        // Semicolons separate the fields here; rows 0.1 s apart give a regular chunk with step
        // 100000.
        File in = write("in.csv", "time;speed;temp\n0;1.5;20\n0.1;2.5;21\n0.2;3.5;22\n");
        List<TimedVariable> vars = Importer.getImporterForFileName(in).loadAllSignals(in);
        // The time column is no signal, so three columns give two signals.
        assertEquals(2, vars.size());
        assertTrue(vars.get(0).getChunks().get(0) instanceof Chunk.Regular);
        assertEquals(100000L, ((Chunk.Regular) vars.get(0).getChunks().get(0)).getStepSize());

        File out = tmp.newFile("out.csv");
        Exporter.getExporterForFileName(out).exportData(new ArrayList<TimedVariable>(vars), out);
        List<TimedVariable> back = load(out, null);

        assertEquals("speed", back.get(0).getName());
        assertEquals("temp", back.get(1).getName());
        for (int i = 0; i < 2; i++) {
            // Compares at 0, 100000 and 200000, the three sample times.
            for (long t = 0; t < 300000; t += 100000) {
                assertEquals(vars.get(i).getAsDouble(t), back.get(i).getAsDouble(t), 0.0);
            }
            assertEquals(vars.get(i).getEndTime(), back.get(i).getEndTime());
        }
    }

    @Test
    public void everyChunkOfTheFirstSignalIsExported() throws Exception {
        TimedVariable a = new TimedVariable("a", BaseType.DOUBLE);
        // Two chunks: the one at 0 holds 1 and 2, the one at 200000 holds 3 and 4, each with step
        // 100000, so the export lists four rows from 0.0 to 0.3 s under the _time_ header.
        for (long start = 0; start < 400000; start += 200000) {
            Chunk.Regular chunk = ChunkFactory.createRegular(BaseType.DOUBLE, start, 100000);
            chunk.add(new CDouble(start / 100000 + 1));
            chunk.add(new CDouble(start / 100000 + 2));
            a.addChunk(chunk);
        }
        File out = tmp.newFile("chunks.csv");

        Exporter.getExporterForFileName(out).exportData(List.of(a), out);

        assertEquals(List.of("_time_\ta", "0.0\t1.0", "0.1\t2.0", "0.2\t3.0", "0.3\t4.0"), Files.readAllLines(out.toPath()));
    }

    @Test
    public void stepSizeDecidesRegularity() throws Exception {
        // 100ms, 100ms, then 300ms: the step size changes, so the samples stay irregular
        List<TimedVariable> irregular = load(write("irr.csv", "t,a\n0,1\n0.1,2\n0.2,3\n0.5,4\n"), null);
        assertTrue(irregular.get(0).getChunks().get(0) instanceof Chunk.Irregular);
        // At 400000, or 0.4 s, the irregular signal still holds 3, the value sampled at 0.2 s,
        // because the next sample only comes at 0.5 s.
        assertEquals(3.0, irregular.get(0).getAsDouble(400000), 0.0);

        // step sizes 100ms, 100.02ms, 99.98ms differ by at most 40us, within the tolerance given
        Properties params = new Properties();
        params.setProperty(CSVImporter.JITTER_TOLERANCE_NANOS_KEY, "40");
        File jitter = write("jit.csv", "t,a\n0,1\n0.1,2\n0.20002,3\n0.3,4\n");
        assertTrue(load(jitter, params).get(0).getChunks().get(0) instanceof Chunk.Regular);
        // without parameters the tolerance is 5us
        assertTrue(load(jitter, null).get(0).getChunks().get(0) instanceof Chunk.Irregular);

        // A tolerance that is not an integer makes the session fail with this IOException.
        params.setProperty(CSVImporter.JITTER_TOLERANCE_NANOS_KEY, "much");
        try {
            load(jitter, params);
            fail();
        } catch (IOException e) {
            assertEquals("Given jitter tolerance is not a valid integer.", e.getMessage());
        }
    }

    @Test
    public void invalidRowsAreRefusedWithTheirLine() throws Exception {
        try {
            load(write("num.csv", "t,a,b\n0,1,2\n0.1,x,3\n"), null);
            fail();
        } catch (IOException e) {
            assertEquals("Wrong number format in 'x' (in line 3, column 0)", e.getMessage());
        }
        try {
            // 1:2 is no number, so a bad time is refused like a bad data value.
            load(write("time.csv", "t,a\n1:2,1\n"), null);
            fail();
        } catch (IOException e) {
            assertEquals("Wrong number format in '1:2' (in line 2, column 0)", e.getMessage());
        }
        try {
            // Every row must have as many fields as the header, here 3.
            load(write("cols.csv", "t,a,b\n0,1,2\n0.1,3\n"), null);
            fail();
        } catch (IOException e) {
            assertEquals("Line 3 does not contain 3 columns", e.getMessage());
        }
    }
}
