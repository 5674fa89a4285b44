/*
 * Command-line tool that loads two TPTBIN files through TptBinImporter and prints their
 * differences to standard output, one line per finding. Signals are matched by name. Signals only
 * in the first file are reported as deleted, signals only in the second as added, a differing data
 * type as a type change, and otherwise chunks and sample points are compared. Logging is switched
 * off so only the diff lines appear.
 */
package com.zalnezo.tpt.testdata.io;

import com.zalnezo.tpt.base.typesandconsts.Const;
import com.zalnezo.tpt.base.typesandconsts.Time;
import com.zalnezo.tpt.testdata.Chunk;
import com.zalnezo.tpt.testdata.SamplePoint;
import com.zalnezo.tpt.testdata.TimedVariable;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TptbinDiff {

    public static void main(String[] args) throws Exception {
        // Exactly two file arguments are required; otherwise usage goes to standard error and
        // nothing is compared.
        if (args.length != 2) {
            System.err.println("Usage: java -jar tptbindiff.jar [tptbinfile1] [tptbinfile2]");
            return;
        }

        BasicConfigurator.configure(); // configure the logging system
        Logger.getRootLogger().setLevel(Level.OFF); // turn off all logging

        File file1 = new File(args[0]);
        File file2 = new File(args[1]);
        TptBinImporter importer = new TptBinImporter();
        // Both files are loaded completely before comparison, and a read or format error ends main
        // with an exception.
        List<TimedVariable> vars1 = importer.loadAllSignals(file1);
        List<TimedVariable> vars2 = importer.loadAllSignals(file2);

        Comparator<TimedVariable> sortByName = new Comparator<TimedVariable>() {
            @Override
            public int compare(TimedVariable o1, TimedVariable o2) {
                return o1.getName().compareTo(o2.getName());
            }
        };

        // Sorting only fixes the output order; matching between the files is done by name lookup.
        Collections.sort(vars1, sortByName);
        Collections.sort(vars2, sortByName);

        for (TimedVariable v : vars1) {
            TimedVariable v2 = get(v.getName(), vars2);
            if (v2 == null) {
                log(v.getName() + ": DELETED");
            } else if (v.getDataType() != v2.getDataType()) {
                log(v.getName() + ": CHANGED TYPE FROM " + v.getDataType() + " TO " + v2.getDataType());
            } else {
                compareChunks(v.getName(), v.getChunks(), v2.getChunks());
            }
        }

        // The second pass only reports additions; signals present in both were handled in the
        // first loop.
        for (TimedVariable v2 : vars2) {
            TimedVariable v = get(v2.getName(), vars1);
            if (v == null) {
                log(v2.getName() + ": ADDED");
            }
        }

    }

    /**
     * Walks both chunk lists like a merge, assuming each is ordered by time. Equal intervals get a
     * sample-by-sample comparison, and a chunk lying wholly before the other side's current chunk
     * is reported as deleted or added. Overlapping but different intervals are reported as
     * changed. For example, with [0,2],[2,4] against [2,4]: 2 >= 2, so [0,2] is reported deleted,
     * then the two [2,4] chunks are compared.
     */
    private static void compareChunks(String name, List<Chunk> chunks1, List<Chunk> chunks2) {
        int i1 = 0;
        int i2 = 0;
        while (i1 < chunks1.size() && i2 < chunks2.size()) {
            Chunk c1 = chunks1.get(i1);
            Chunk c2 = chunks2.get(i2);
            if (c1.getStartTime() == c2.getStartTime() && c1.getEndTime() == c2.getEndTime()) {
                int s1 = 0;
                int s2 = 0;
                // Each SamplePoint is reused for every index; getSamplePoint fills it in place
                // before its time and value are read.
                SamplePoint sp1 = new SamplePoint(c1);
                SamplePoint sp2 = new SamplePoint(c2);
                while (s1 < c1.getSamplePointSize() && s2 < c2.getSamplePointSize()) {
                    c1.getSamplePoint(s1, sp1);
                    c2.getSamplePoint(s2, sp2);
                    // A time that is present only on one side is reported, and only that side
                    // advances.
                    if (sp1.getTime() < sp2.getTime()) {
                        log(name + ": [" + t(sp1.getTime()) + "]=" + sp1.getValue() + " SAMPLE POINT DELETED");
                        s1++;
                    } else if (sp2.getTime() < sp1.getTime()) {
                        log(name + ": [" + t(sp2.getTime()) + "]=" + sp2.getValue() + " SAMPLE POINT ADDED");
                        s2++;
                    } else {
                        if (!sp1.getValue().equals(sp2.getValue())) {
                            log(name + ": [" + t(sp2.getTime()) + "] VALUE CHANGED FROM " + sp1.getValue() + " TO " + sp2.getValue());
                        }
                        s1++;
                        s2++;
                        // both samplepoints have the same time, so advance both
                    }
                }
                // Points left over after one chunk runs out are not listed individually; only the
                // changed count is reported.
                if (c1.getSamplePointSize() != c2.getSamplePointSize()) {
                    log(name + ": number of sample points has been changed from " + c1.getSamplePointSize() + " to " + c2.getSamplePointSize());
                }

                i1++;
                i2++;
                continue;
            }

            // Uses >=, so touching intervals such as [0,2] and [2,4] count as disjoint rather than
            // overlapping.
            if (c2.getStartTime() >= c1.getEndTime()) {
                log(name + ": " + i(c1.getStartTime(), c1.getEndTime()) + " DELETED in this time interval");
                i1++;
                continue;
            }

            if (c1.getStartTime() >= c2.getEndTime()) {
                log(name + ": " + i(c2.getStartTime(), c2.getEndTime()) + " ADDED in this time interval");
                i2++;
                continue;
            }

            log(name + ": CHANGED DEFINING TIME INTERVAL FROM " + i(c1.getStartTime(), c1.getEndTime()) + " TO " + i(c2.getStartTime(), c2.getEndTime()));

            // Values are compared only when both chunks are constant; otherwise only the interval
            // change is reported.
            if (c1.isConstant() && c2.isConstant()) {
                Const cc1 = c1.getConstantAsConstOrNull();
                Const cc2 = c2.getConstantAsConstOrNull();
                if (cc1.equals(cc2)) {
                    log("     ... but the value is still " + cc1);
                } else {
                    log("     ... AND THE VALUE CHANGED FROM " + cc1 + " TO " + cc2);
                }
            }
            i1++;
            i2++;
        }

        // Chunks left over after one list runs out are not listed individually; only the differing
        // count is reported.
        if (chunks1.size() != chunks2.size()) {
            log(name + ": number of chunks has been changed from " + chunks1.size() + " to " + chunks2.size());
        }
    }

    /**
     * Returns the first variable with exactly this name, or null.
     */
    public static TimedVariable get(String name, List<TimedVariable> vars) {
        for (TimedVariable v : vars) {
            if (v.getName().equals(name)) {
                return v;
            }
        }
        return null;
    }

    public static String t(long t) {
        return Time.timeToString(t);
    }

    /**
     * Formats an interval as [start,end] using the same time formatting as t.
     */
    public static String i(long t1, long t2) {
        return "[" + Time.timeToString(t1) + "," + Time.timeToString(t2) + "]";
    }

    public static void log(String txt) {
        System.out.println(txt);
    }
}
