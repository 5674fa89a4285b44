/*
 * Writes two TPTBIN records that differ in one sample and checks that the diff tool prints exactly
 * one line for it.
 */
package com.zalnezo.tpt.testdata.io;

import static org.junit.Assert.assertEquals;

import com.zalnezo.tpt.base.typesandconsts.BaseType;
import com.zalnezo.tpt.base.typesandconsts.CDouble;
import com.zalnezo.tpt.testdata.Chunk;
import com.zalnezo.tpt.testdata.ChunkFactory;
import com.zalnezo.tpt.testdata.TimedVariable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TptbinDiffTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * speed gets the given samples at steps of 100000 from time 0, and gear a constant over the
     * same span, so only speed can differ between two records.
     */
    private File record(String file, double... speeds) throws Exception {
        TimedVariable speed = new TimedVariable("speed", BaseType.DOUBLE);
        Chunk.Regular c = ChunkFactory.createRegular(BaseType.DOUBLE, 0L, 100000L);
        for (double s : speeds) {
            c.add(new CDouble(s));
        }
        speed.addChunk(c);
        TimedVariable gear = new TimedVariable("gear", BaseType.DOUBLE);
        gear.addChunk(ChunkFactory.createRegularConst(new CDouble(3), 0L, speeds.length * 100000L));
        File f = tmp.newFile(file);
        new TptBinExporter().exportData(Arrays.asList(speed, gear), f);
        return f;
    }

    @Test
    public void printsTheChangedSample() throws Exception {
        File a = record("a.tptbin", 1.5, 2.5, 3.5, 4.5);
        File b = record("b.tptbin", 1.5, 2.5, 9.5, 4.5);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // System.out is swapped so the tool's printout can be captured, and restored in finally
        // even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            TptbinDiff.main(new String[] { a.getPath(), b.getPath() });
        } finally {
            System.setOut(old);
        }
        // The changed sample is at index 2, time 2 * 100000 = 200000, which the tool prints as
        // 200ms; gear, equal in both files, adds no line.
        assertEquals("speed: [200ms] VALUE CHANGED FROM 3.5 TO 9.5" + System.lineSeparator(), out.toString());
    }
}
