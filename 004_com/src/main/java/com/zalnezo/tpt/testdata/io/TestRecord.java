/*
 * Groups timed variables by their sampling timing: getDataBlocks turns each regular chunk into an
 * IntervalSpec key (start time, step size, sample count) and collects chunks with equal keys into
 * one DataBlock. Each DataBlock maps a variable name to that variable and its chunk, and derives
 * end time and step data from its shared spec. Chunks that are not regular are left out of every
 * block.
 */
package com.zalnezo.tpt.testdata.io;

import com.zalnezo.tpt.testdata.Chunk;
import com.zalnezo.tpt.testdata.ChunkFactory;
import com.zalnezo.tpt.testdata.TimedVariable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TestRecord {

  /**
   * Keeps insertion order; callers see only a read-only view and must change it through add and
   * remove.
   */
  private List<TimedVariable> variables;

  public TestRecord() {
    this.variables = new LinkedList<TimedVariable>();
  }

  /**
   * The LinkedList constructor copies the given collection, so later changes to vars do not affect
   * this record.
   */
  public TestRecord(Collection<TimedVariable> vars) {
    this.variables = new LinkedList<TimedVariable>(vars);
  }

  public List<TimedVariable> getTimedVariables() {
    return Collections.unmodifiableList(variables);
  }

  public void add(TimedVariable var) {
    variables.add(var);
  }

  public void remove(TimedVariable var) {
    variables.remove(var);
  }

  /**
   * Key for grouping chunks; equals compares all three fields.
   */
  private static class IntervalSpec {
    protected long starttime;
    protected long stepsize;
    protected int size;

    public IntervalSpec(long starttime, long stepsize, int size) {
      this.starttime = starttime;
      this.stepsize = stepsize;
      this.size = size;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this)
        return true;
      if (!(obj instanceof IntervalSpec))
        return false;
      IntervalSpec s = (IntervalSpec) obj;
      if (s.starttime == starttime && s.stepsize == stepsize && s.size == size)
        return true;
      return false;
    }

    @Override
    public int hashCode() {
      // Hashes only the low 31 bits of starttime, so specs that differ only in step size or size
      // land in the same bucket and are told apart by equals.
      return (int) (starttime & Integer.MAX_VALUE);
    }

    @Override
    public String toString() {
      return new StringBuilder("IV(").append(starttime).append(",").append(stepsize).append(",").append(size).append(
          ")").toString();
    }
  }

  private static class TimedVariableAndChunk {
    protected TimedVariable var;
    protected Chunk.Regular chunk;

    public TimedVariableAndChunk(TimedVariable var, Chunk.Regular chunk) {
      this.var = var;
      this.chunk = chunk;
    }
  }

  public static class DataBlock {
    private IntervalSpec iv;
    private Map<String, TimedVariableAndChunk> data;

    public DataBlock(IntervalSpec iv) {
      this.iv = iv;
      data = new HashMap<String, TimedVariableAndChunk>();
    }

    /**
     * Keyed by variable name, so a second chunk of the same name with the same timing replaces the
     * first.
     */
    protected void add(TimedVariableAndChunk tvAndChunk) {
      data.put(tvAndChunk.var.getName(), tvAndChunk);
    }

    public Chunk.Regular get(String name) {
      TimedVariableAndChunk tvAndChunk = data.get(name);
      return tvAndChunk == null ? null : tvAndChunk.chunk;
    }

    public long getEndtime() {
      // Exclusive end: start 100, size 5, step 10 gives 100 + 50 = 150; the int size is widened to
      // long before multiplying.
      return iv.starttime + iv.size * iv.stepsize;
    }

    public long getSize() {
      return iv.size;
    }

    public long getStarttime() {
      return iv.starttime;
    }

    public long getStepsize() {
      return iv.stepsize;
    }

    public TimedVariable[] getVariables() {
      Set<TimedVariable> tmp = getVariablesAsSet();
      TimedVariable[] res = new TimedVariable[tmp.size()];
      tmp.toArray(res);
      return res;
    }

    /**
     * A HashSet, so the order does not follow the record's variable order.
     */
    public Set<TimedVariable> getVariablesAsSet() {
      Set<TimedVariable> res = new HashSet<TimedVariable>();
      for (Iterator it = data.values().iterator(); it.hasNext();) {
        TimedVariableAndChunk tvAndChunk = (TimedVariableAndChunk) it.next();
        res.add(tvAndChunk.var);
      }
      return res;
    }
  }

  /**
   * Groups the regular chunks of all variables into blocks sharing start time, step size and size.
   * Variables without chunks get a default regular chunk first.
   */
  public Set<? extends DataBlock> getDataBlocks() {
    Map<IntervalSpec, DataBlock> chunkMap = new HashMap<IntervalSpec, DataBlock>();
    for (TimedVariable v : variables) {
      if (v.getChunks().size() == 0) {
        v.addChunk(ChunkFactory.createRegular(v.getDataType(), 0L, 1L));
      }
      List<Chunk> chunks = v.getChunks();
      for (Chunk chunk : chunks) {
        if (chunk instanceof Chunk.Regular) {
          Chunk.Regular c = (Chunk.Regular) chunk;
          // Chunks with start 0, step 1 and 10 samples from different variables build equal specs
          // and so share one DataBlock.
          IntervalSpec iv = new IntervalSpec(c.getStartTime(), c.getStepSize(), c.getSamplePointSize());
          DataBlock db = chunkMap.get(iv);
          if (db == null) {
            db = new DataBlock(iv);
            chunkMap.put(iv, db);
          }
          db.add(new TimedVariableAndChunk(v, c));
        }
      }
    }
    // Iteration order of the returned blocks is not defined.
    return new HashSet<DataBlock>(chunkMap.values());
  }

}
