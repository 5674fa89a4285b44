package com.obbebex.tessy.sdg;

import com.zalnezo.tpt.testdata.Chunk;
import com.zalnezo.tpt.testdata.ChunkFactory;
import com.zalnezo.tpt.testdata.SamplePoint;
import com.zalnezo.tpt.testdata.TimedVariable;
import com.zalnezo.tpt.testdata.viewer.DataModel;

/**
 * Data model for analyze sdg. This models grants special access.
 */
public class AnalyseDataModel extends DataModel {

  /**
   * Special exception if Unsupported operation is requested.
   */
  public static class AnalyseModelException extends RuntimeException {

    /** UID for serialisation. */
    private static final long serialVersionUID = -8949587241065190927L;

    public AnalyseModelException() {
      super("Unsupported Operation");
    }

    public AnalyseModelException(String s) {
      super(s);
    }
  }

  /** Actual (is) signal. */
  private TimedVariable isSignal;
  /** Expected (to be) signal. */
  private TimedVariable toBeSignal;
  /** Upper limit. */
  private TimedVariable upperBounds;
  /** Lower limit. */
  private TimedVariable lowerBounds;

  /** The calculated signal to show OK parts. */
  private TimedVariable okSignal;
  /** The calculated signal to show NOK parts. */
  private TimedVariable nokSignal;

  /** The OK/NOK signal as given. */
  private TimedVariable okNokSignal;

  /**
   * True once calculateOKSignals has produced at least one NOK chunk.
   */
  private boolean hasNok;

  /**
   * Create an instance but do not set any other Signals. Use
   * {@link #setSignals(TimedVariable, TimedVariable, TimedVariable, TimedVariable, TimedVariable)}
   * for signal assignment.
   */
  public AnalyseDataModel() {

  }

  /**
   * Create an instance with the given {@link TimedVariable}. All signals must match in time range
   * and type else an Exception is thrown.
   * 
   * @param isSignal
   *          to use as signal 1
   * @param toBeSignal
   *          to use as signal 2
   * @param upperBounds
   *          to use as upper bounds
   * @param lowerBounds
   *          lower bounds signal
   * @param okNokSignalIn
   *          signal containing information about OK and NOK
   * @throws AnalyseModelException
   *           if a problem occured while checking for signal integrity.
   */
  public AnalyseDataModel(TimedVariable isSignal, TimedVariable toBeSignal,
          TimedVariable upperBounds, TimedVariable lowerBounds, TimedVariable okNokSignalIn)
          throws AnalyseModelException {
    setSignals(isSignal, toBeSignal, upperBounds, lowerBounds, okNokSignalIn);
  }

  /**
   * Checks the given signals for equals constraints.
   * 
   * @throws AnalyseModelException
   *           if signals have not the same length or type.
   */
  private void checkSignals() throws AnalyseModelException {
    // Every signal must match isSignal exactly in start time, end time, signal type and data type.
    // When this throws, the variables have already been added to the base model.
    if (areConstraintsEqual(isSignal, toBeSignal) && areConstraintsEqual(isSignal, lowerBounds)
            && areConstraintsEqual(isSignal, upperBounds)
            && areConstraintsEqual(isSignal, okNokSignal)) {
      return;
    }

    throw new AnalyseModelException("Signal in this model do not fit together.");

  }

  /**
   * Check for equals constraints.
   * 
   * @param first
   *          used for compare
   * @param second
   *          used for compare
   * @return true if both signals have the same length and same type else false
   */
  private boolean areConstraintsEqual(TimedVariable first, TimedVariable second) {
    return first.getStartTime() == second.getStartTime() && first.getEndTime() == second.getEndTime()
            && first.getSignalType() == second.getSignalType()
            && first.getDataType() == second.getDataType();
  }

  /** Splits the is signal into OK and NOK chunks according to the OK/NOK signal. */
  private void calculateOKSignals() {
    // Splits isSignal into runs of samples that share the same OK state. Each run becomes its own
    // chunk in okSignal or nokSignal. A NOK chunk starts with the last OK sample before it and
    // ends with the first OK sample after it. For example, samples at t=0..4 that are
    // OK,OK,NOK,NOK,OK give the OK chunk {0,1}, the NOK chunk {1,2,3,4} and the OK chunk {4}. The
    // state carries across isSignal's chunk boundaries.
    okSignal = new TimedVariable(isSignal.getName(), isSignal.getDataType());
    nokSignal = new TimedVariable("Failed", isSignal.getDataType());

    Chunk outChunk = null;
    hasNok = false;
    boolean wasOk = false;
    for (Chunk chunk : isSignal.getChunks()) {

      // One SamplePoint is reused as a cursor for every read from this chunk.
      SamplePoint strav = new SamplePoint(chunk);
      for (int i = 0; i < chunk.getSamplePointSize(); i++) {
        chunk.getSamplePoint(i, strav);

        boolean isSampleOK = isSampleOK(strav.getTime());
        // A null outChunk forces a new chunk for the very first sample.
        if (wasOk != isSampleOK || outChunk == null) {
          // close the previous NOK chunk with the current point when switching to OK
          if (outChunk != null && isSampleOK) {
            outChunk.add(strav.getTime(), strav.getValue());
          }
          outChunk = ChunkFactory.createIrregular(chunk.getDataType());
          wasOk = isSampleOK;
          // check if a new chunk must be added for ok or nok
          if (wasOk) {
            okSignal.addChunk(outChunk);
          } else {
            // At the first sample of a chunk, no earlier point is prepended, even if the previous
            // chunk ended OK.
            if (i > 0) {
              // add last time of ok piece to nok chunk
              chunk.getSamplePoint(i - 1, strav);
              // add last point from old chunk because it was ok
              outChunk.add(strav.getTime(), strav.getValue());
              // Reloads the current sample, because the cursor was moved to i-1.
              chunk.getSamplePoint(i, strav);
            }
            nokSignal.addChunk(outChunk);
            hasNok = true;
          }
        }
        outChunk.add(strav.getTime(), strav.getValue());

      }
    }
  }

  @Override
  public void addVariable(TimedVariable var) throws AnalyseModelException {
    // The variable set is fixed by setSignals; the base model's mutators are rejected.
    throw new AnalyseModelException();
  }

  @Override
  public void removeAllVariables() throws AnalyseModelException {
    throw new AnalyseModelException();
  }

  @Override
  public void removeVariable(TimedVariable var) throws AnalyseModelException {
    throw new AnalyseModelException();
  }

  /**
   * Returns the first signal to analyze.
   * 
   * @return the first signal to analyse
   */
  public TimedVariable getIsSignal() {
    return isSignal;
  }

  /**
   * Provide access to the second signal. (first signal is isSignal)
   * 
   * @return to the second signal.
   */
  public TimedVariable getToBeSignal() {
    return toBeSignal;
  }

  /**
   * Provides the upper Limit.
   * 
   * @return upper limit as signal
   */
  public TimedVariable getUpperBounds() {
    return upperBounds;
  }

  /**
   * Provides the lower limit.
   * 
   * @return lower limit.
   */
  public TimedVariable getLowerBounds() {
    return lowerBounds;
  }

  /**
   * Gives the signal for NOK parts.
   * 
   * @return the NOK part signal
   */
  public TimedVariable getNOKSignal() {
    return nokSignal;
  }

  /**
   * Provides the OK signal.
   * 
   * @return the signal for OK parts
   */
  public TimedVariable getOKSignal() {
    return okSignal;
  }

  /**
   * Set all for this model needed signals.
   * 
   * @param isSignal
   *          to set
   * @param toBeSignal
   *          to set
   * @param upperBounds
   *          upper limit
   * @param lowerBounds
   *          lower limit
   * @param okNokSignal
   *          signal containing information about OK and NOK
   */
  public void setSignals(TimedVariable isSignal, TimedVariable toBeSignal,
          TimedVariable upperBounds, TimedVariable lowerBounds, TimedVariable okNokSignal) {
    // All five signals are required.
    if (isSignal == null) {
      throw new NullPointerException("isSignal");
    }
    if (toBeSignal == null) {
      throw new NullPointerException("toBeSignal");
    }
    if (upperBounds == null) {
      throw new NullPointerException("upperBounds");
    }
    if (lowerBounds == null) {
      throw new NullPointerException("lowerBounds");
    }
    if (okNokSignal == null) {
      throw new NullPointerException("okNokSignal");
    }

    this.isSignal = isSignal;
    this.toBeSignal = toBeSignal;
    this.okNokSignal = okNokSignal;
    // set smaller to lowerBound else to upperBounds
    long start = lowerBounds.getStartTime();
    if (lowerBounds.getAsDouble(start) < upperBounds.getAsDouble(start)) {
      this.upperBounds = upperBounds;
      this.lowerBounds = lowerBounds;
    } else {
      this.upperBounds = lowerBounds;
      this.lowerBounds = upperBounds;
    }

    // fill super variable
    super.removeAllVariables();
    super.addVariable(isSignal);
    super.addVariable(toBeSignal);
    super.addVariable(upperBounds);
    super.addVariable(lowerBounds);

    // check if signals are valid for this model
    checkSignals();
    // Runs only after checkSignals has passed, because the split assumes isSignal and okNokSignal
    // cover the same time range.
    calculateOKSignals();
  }

  /**
   * Provides the signal containing the information about OK and NOK samples.
   * 
   * @return a signal with OK and NOK information
   */
  public TimedVariable getOKNOKSignal() {
    return okNokSignal;
  }

  /**
   * Check if this model got some nok samples.
   * 
   * @return true if there is at least one sample marked as NOK otherwise false
   */
  public boolean hasNOKSamples() {
    return hasNok;
  }

  /**
   * Check if the given sample is OK or not. A sample is ok if the okNokSignal exists for the time of
   * the sample and is 1. If the end time of an OKNOK chunk matches the sample time exactly, the last
   * sample of that chunk is taken.
   * 
   * @param currentTime
   *          requested sample
   * @return true if sample is okay (marked in okNokSignal) else false
   */
  public boolean isSampleOK(long currentTime) {

    // Chunks are examined in order and the first match wins. A chunk covers [start, end), and an
    // exact end time uses the chunk's last sample instead. Only a value of exactly 1.0 is OK; any
    // other value, or a time outside all chunks, is NOK.
    for (Chunk chunk : okNokSignal.getChunks()) {
      if (chunk.getEndTime() == currentTime) {
        // get last element
        int samplePointSize = chunk.getSamplePointSize();
        SamplePoint last = new SamplePoint(chunk);
        chunk.getSamplePoint(samplePointSize - 1, last);
        // is it okay ?
        return last.getValue().toDouble() == 1D;
      } else if (chunk.getStartTime() <= currentTime && chunk.getEndTime() > currentTime) {
        // time lies within this chunk
        return chunk.getAsDouble(currentTime) == 1D;
      }
    }
    // not found
    return false;
  }
}
