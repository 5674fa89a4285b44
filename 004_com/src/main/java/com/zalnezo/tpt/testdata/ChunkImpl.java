/*
 * Stores sampled signals, with one nested class per value type, each keeping its values in a
 * primitive list that runs parallel by index to the sample-point times held in a TimeModel. Writes
 * go through add: it asks the time model for the slot to overwrite or insert at, mirrors that in
 * the value list, tracks whether every value so far was equal, and fires a CONTENT event. Reads
 * map a time to a sample-point index through the time model. They then either hold the latest
 * value at or before that time, or, for numeric types outside LastValue mode, blend it with the
 * next value. Events go straight to listeners, or in bulk mode are queued by type and delivered
 * once when bulk mode ends. The I- and R- subclasses differ only in whether they build an
 * irregular or a regular time model.
 */
package com.zalnezo.tpt.testdata;

import com.zalnezo.tpt.base.typesandconsts.BaseType;
import com.zalnezo.tpt.base.typesandconsts.CBoolean;
import com.zalnezo.tpt.base.typesandconsts.CDouble;
import com.zalnezo.tpt.base.typesandconsts.CFloat;
import com.zalnezo.tpt.base.typesandconsts.CInt16;
import com.zalnezo.tpt.base.typesandconsts.CInt32;
import com.zalnezo.tpt.base.typesandconsts.CInt64;
import com.zalnezo.tpt.base.typesandconsts.CInt8;
import com.zalnezo.tpt.base.typesandconsts.CUInt16;
import com.zalnezo.tpt.base.typesandconsts.CUInt32;
import com.zalnezo.tpt.base.typesandconsts.CUInt8;
import com.zalnezo.tpt.base.typesandconsts.Const;
import com.zalnezo.tpt.base.typesandconsts.Time;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.primitives.ArrayByteList;
import org.apache.commons.collections.primitives.ArrayDoubleList;
import org.apache.commons.collections.primitives.ArrayFloatList;
import org.apache.commons.collections.primitives.ArrayIntList;
import org.apache.commons.collections.primitives.ArrayLongList;
import org.apache.commons.collections.primitives.ArrayShortList;
import org.apache.commons.collections.primitives.ByteList;
import org.apache.commons.collections.primitives.DoubleList;
import org.apache.commons.collections.primitives.FloatList;
import org.apache.commons.collections.primitives.IntList;
import org.apache.commons.collections.primitives.LongList;
import org.apache.commons.collections.primitives.ShortList;

/**
 * Implementation of {@link Chunk}.
 * This class can handle both regular and irregular chunks. If only one of the functions is needed,
 * one of {@link com.zalnezo.tpt.testdata.Chunk.Regular} and {@link com.zalnezo.tpt.testdata.Chunk.Irregular}
 * should be used for the type of the variable, because the subclasses of ChunkImpl implement
 * the appropriate subinterface as well.
 */
@SuppressWarnings("deprecation")
abstract class ChunkImpl implements Chunk, Cloneable {

  /**
   * Free-text note; setComment and reset store an empty string in place of null, so after
   * construction it is never null through these paths.
   */
  protected String comment;
  /**
   * Starts as DONT_KNOW and returns to it on reset; changed through setResult, which fires RESULT
   * only on a real change.
   */
  protected Result result;
  /**
   * Summary of the values added since construction or the last reset. Each subclass's
   * updateConstantState moves it from Unknown to Constant on the first add, and to Variable on the
   * first add whose value differs.
   */
  protected ConstantState constantState;
  /**
   * Decides whether numeric get(time) holds the earlier sample (LastValue, the default) or blends
   * it with the next one; the boolean chunks read it nowhere.
   */
  protected InterpolationMode interpolationMode;
  /**
   * Receivers of every event this chunk fires, called in the order they were added; being a plain
   * list, a listener added twice is called twice.
   */
  protected transient List<SignalListener> listeners = new LinkedList<SignalListener>();
  /**
   * Null means events are delivered at once; a list means bulk mode is on, and it holds each
   * pending event type once, in the order each was first fired.
   */
  protected transient List<SignalEvent.Type> bulkEvents = null;
  /**
   * Holds the sample-point times. Each subclass's value list has one entry per sample point at the
   * same index, so every insert or removal in one must be mirrored in the other.
   */
  protected TimeModel timemodel;

  /**
   * Convenience member to get access to the {@link TimeModel.Regular} functions of the {@link TimeModel}
   * class hierarchy. Set to null for irregular chunks.
   */
  protected TimeModel.Regular rtimemodel;

  /**
   * Three-step state read by isConstant; adds only move it forward, and only reset (back to
   * Unknown) or cloneAttributes (copy) set it otherwise.
   */
  protected static enum ConstantState {
    Unknown,
    Constant,
    Variable
  }

  /****************************************************************************
   ************************* Boolean Containers *******************************
   ****************************************************************************/

  public static abstract class BOOLEAN extends ChunkImpl implements Chunk.BOOLEAN {
    /**
     * One byte per sample point, 1 for true and 0 for false as written by pack.
     */
    protected ByteList data = new ArrayByteList();
    /**
     * Value of the first add since the last reset; meaningful only while constantState is
     * Constant.
     */
    protected boolean constValue;

    @SuppressWarnings("unchecked")
    public BOOLEAN(TimeModel timemodel) {
      super(timemodel);
    }

    /**
     * super.reset() fires its CONTENT event before the clear below runs, so a listener reacting at
     * once sees the time model already reset but the old bytes still in data.
     */
    @Override
    public void reset() {
      super.reset();
      data.clear();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ChunkImpl.BOOLEAN clone() {
      // cloneObj builds a fresh instance through the no-argument constructor, so to.data starts
      // empty and the addAll below gives the copy its own list holding the same bytes.
      ChunkImpl.BOOLEAN to = (ChunkImpl.BOOLEAN)cloneObj();
      cloneAttributes(this, to);
      // Data-specific copies
      to.data.addAll(data);
      to.constValue = constValue;
      return to;
    }
    
    /**
     * Fresh container of the matching Const type starting at false; getAsConst(long), the iterator
     * and both conversions fill one of these.
     */
    public Const createNewConstContainer() {
      return new CBoolean(false);
    }
    
    public BaseType getDataType() {
      return BaseType.BOOLEAN;
    }
    
    /**
     * Every stored byte is 1 or 0 by this mapping, while unpack reads any non-zero byte as true.
     */
    protected byte pack(boolean value) {
      return value ? (byte)1 : (byte)0;
    }

    protected boolean unpack(byte value) {
      return value == 0 ? false : true;
    }

    /**
     * Fills the caller's container instead of allocating one; its value must be a CBoolean or the
     * cast throws ClassCastException, and an index outside the value list throws from data.get.
     */
    public void getSamplePoint(int index, SamplePoint container) throws ArrayIndexOutOfBoundsException {
      boolean value = unpack(data.get(index));
      ((CBoolean)container.getValue()).setValue(value);
      container.setTime(asTime(index));
    }

    /**
     * The argument is not used: a new CBoolean holding the constant is returned when the chunk is
     * constant, otherwise null.
     */
    public Const getConstantAsConstOrNull(Const constContainer) {
      if(isConstant()) return new CBoolean(constValue);
      else return null;
    }

    /**
     * Valid only after at least one add since the last reset and while every added value was
     * equal.
     */
    public boolean getConstant() throws IllegalStateException {
      if(!isConstant()) throw new IllegalStateException("Chunk "+this+" is not constant");
      return constValue;
    }

    /**
     * Works for both time models. The code reads a non-negative result from addOrSetSamplePointAt
     * as an existing sample point to overwrite, and a negative one as -(insertion point)-1, turned
     * back into the slot to insert at. For example, a result of -3 inserts at index 2, keeping
     * data aligned with the times.
     */
    public void add(long time, boolean value) throws ClassCastException, IllegalStateException {
      // Runs before the store and also on overwrites, so replacing the only value, true, with
      // false at the same time still marks the chunk Variable.
      updateConstantState(value);
      byte val = pack(value);
      int index = timemodel.addOrSetSamplePointAt(time);
      if(index >= 0) {
      	data.set(index, val);
      } else {
        data.add(-index-1, val);
      }
      fireContentChange();
    }
    
    /**
     * Unwraps the Const; anything other than a CBoolean throws ClassCastException before any state
     * changes.
     */
    public void add(long time, Const c) throws ClassCastException, IllegalStateException {
      add(time, ((CBoolean)c).getValue());
    }

    /**
     * Appends a sample point at the regular time model's current end time and the value at the end
     * of data. This needs a regular chunk: rtimemodel is null for irregular ones, so the call
     * would throw NullPointerException.
     */
    public void add(boolean value) {
      updateConstantState(value);
      rtimemodel.addOrSetSamplePointAt(rtimemodel.getEndTime());
      data.add(pack(value));
      fireContentChange();
    }

    /**
     * Removes the time and the value at the same index so the two lists stay parallel, then fires
     * one event covering both changes.
     */
    public void removeAtIndex(int index) throws IndexOutOfBoundsException {
      if(index < 0 || index >= data.size())
        throw new IndexOutOfBoundsException("Index "+index+" out of bounds [0,"+data.size()+1+"] in chunk "+this);
      timemodel.removeAtIndex(index);
      data.removeElementAt(index);
      fireContentChange();
    }

    /**
     * Booleans are never blended: whatever the interpolation mode, the value of the latest sample
     * point at or before time is returned.
     */
    public boolean get(long time) {
      assertContains(time);
      int index = asSamplePointIndex(time);
      // A negative index encodes -(insertion point)-1, so -index-2 is the sample point just before
      // time. For example, with times 0, 10, 20, time 15 yields -3 and the floor index is 1.
      int indexFloor = (index < 0) ? (-index-2) : index;
      return unpack(data.get(indexFloor));
    }

    /**
     * Range-checks through get, so a time outside [start, end) throws IndexOutOfBoundsException; a
     * container that is not a CBoolean throws ClassCastException.
     */
    public void getAsConst(long time, Const constContainer) throws ClassCastException, IndexOutOfBoundsException {
      ((CBoolean)constContainer).setValue(get(time));
    }
	
    /**
     * Reads by index with no time lookup; the iterator uses this, and an index outside data throws
     * from the list.
     */
    @Override
    protected void getAsConstAtIndex(int samplePointIndex, Const constContainer) throws IndexOutOfBoundsException {
      ((CBoolean)constContainer).setValue(unpack(data.get(samplePointIndex)));
    }
    
    public String getAsString(long time) throws IndexOutOfBoundsException {
      return get(time) ? "true" : "false";
    }

    /**
     * true maps to 1.0 and false to 0.0.
     */
    public double getAsDouble(long time) throws IndexOutOfBoundsException {
      return get(time) ? 1.0 : 0.0;
    }

    /**
     * Moves Unknown to Constant on the first value and Constant to Variable on the first differing
     * value; Variable has no case, so once reached it stays until reset.
     */
    private void updateConstantState(boolean value) {
      switch(constantState) {
      case Unknown:
        constantState = ConstantState.Constant;
        constValue = value;
        break;
      case Constant:
        if(constValue != value)
          constantState = ConstantState.Variable;
        break;
      }
    }
  }

  /**
   * Boolean chunk backed by TimeModel.Irregular; rtimemodel is null here, so only the time-taking
   * add overloads apply.
   */
  public static class IBOOLEAN extends BOOLEAN implements Chunk.IBOOLEAN {
    /**
     * Outside ChunkImpl this type is built through the public no-argument constructor, which is
     * also the one cloneObj calls by reflection.
     */
    private IBOOLEAN(TimeModel tm){
      super(tm);
     }

    public IBOOLEAN() {
      this(new TimeModel.Irregular());
    }
  }

  /**
   * Boolean chunk backed by TimeModel.Regular, so rtimemodel is set and add(boolean) can append at
   * the end.
   */
  public static class RBOOLEAN extends BOOLEAN implements Chunk.RBOOLEAN {
    public RBOOLEAN() {
      super(new TimeModel.Regular());
    }
  }

  /****************************************************************************
   ***************************** Int-Containers *******************************
   ****************************************************************************/

  public static class INT8 extends ChunkImpl implements Chunk.INT8 {
    /**
     * One signed byte per sample point, parallel by index to the times in timemodel.
     */
    protected ByteList data = new ArrayByteList();
    /**
     * Value of the first add since reset; read only while constantState is Constant.
     */
    private byte constValue;
    
    /**
     * cloneObj needs a no-argument constructor on the runtime class; IINT8 and RINT8 supply one.
     */
    public INT8(TimeModel timemodel) {
      super(timemodel);
    }

    @Override
    public void reset() {
      super.reset();
      data.clear();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ChunkImpl.INT8 clone() {
      // Same copy steps as the other types: a fresh instance, the shared attributes with a cloned
      // time model, then the values and the constant.
      ChunkImpl.INT8 to = (ChunkImpl.INT8)cloneObj();
      cloneAttributes(this, to);
      // Data-specific copies
      to.data.addAll(data);
      to.constValue = constValue;
      return to;
    }
    
    public Const createNewConstContainer() {
      return new CInt8(0L);
    }
    
    public BaseType getDataType() {
      return BaseType.INT8;
    }
    
    /**
     * The container's value must be a CInt8; its time is taken from the time model at the same
     * index.
     */
    public void getSamplePoint(int index, SamplePoint container) throws ArrayIndexOutOfBoundsException {
      byte value = data.get(index);
      ((CInt8)container.getValue()).setValue(value);
      container.setTime(asTime(index));
    }

    /**
     * The passed container is ignored; a new CInt8 is built from the stored constant.
     */
    public Const getConstantAsConstOrNull(Const constContainer) {
      if(isConstant()) return new CInt8(constValue);
      else return null;
    }

    public byte getConstant() throws IllegalStateException {
      if(!isConstant()) throw new IllegalStateException("Chunk "+this+" is not constant");
      return constValue;
    }

    /**
     * Same overwrite-or-insert decoding as BOOLEAN.add(long, boolean), storing the byte unchanged.
     */
    public void add(long time, byte value) throws ClassCastException, IllegalStateException {
      updateConstantState(value);
      byte val = value;
      int index = timemodel.addOrSetSamplePointAt(time);
      if(index >= 0) {
      	data.set(index, val);
      } else {
        data.add(-index-1, val);
      }
      fireContentChange();
    }

    public void add(long time, Const c) throws ClassCastException, IllegalStateException {
      add(time, ((CInt8)c).getValue());
    }

    /**
     * Needs a regular chunk, since rtimemodel is null for irregular ones.
     */
    public void add(byte value) {
      updateConstantState(value);
      rtimemodel.addOrSetSamplePointAt(rtimemodel.getEndTime());
      data.add(value);
      fireContentChange();
    }

    public void removeAtIndex(int index) throws IndexOutOfBoundsException {
      if(index < 0 || index >= data.size())
        throw new IndexOutOfBoundsException("Index "+index+" out of bounds [0,"+data.size()+1+"] in chunk "+this);
      timemodel.removeAtIndex(index);
      data.removeElementAt(index);
      fireContentChange();
    }

    /**
     * Returns the value of the latest sample point at or before time, or, under any mode other
     * than LastValue, a linear blend with the next one. For example, points at times 0, 10, 20
     * holding 2, 4, 8, read at 15, give floor 1 and ceil 2, ratio 0.5 and result 6.
     */
    public byte get(long time) {
      assertContains(time);
      int index = asSamplePointIndex(time);
      int indexFloor = (index < 0) ? (-index-2) : index;
      // An exact hit gives floor and ceil the same index, so the ratio is 0 and v1 comes back
      // unchanged.
      int indexCeil = (index < 0) ? (-index-1) : index;
      byte v1 = data.get(indexFloor);
      if(getInterpolationMode() == InterpolationMode.LastValue)
    	return v1;
      // Past the last sample point there is no next value to blend with, so the last one is held
      // up to the end time.
      if(indexCeil >= data.size())
    	return v1;
      byte v2 = data.get(indexCeil);
      double ratio = asRatioForLinearInterpolation(time, indexFloor, indexCeil);
      // The cast truncates toward zero: blending 1 and 2 at ratio 0.5 gives 1.5 and returns 1,
      // while blending -1 and -2 returns -1.
      return (byte)((double)v1*(1.0-ratio) + (double)v2*ratio);
    }

    public void getAsConst(long time, Const constContainer) throws ClassCastException, IndexOutOfBoundsException {
      ((CInt8)constContainer).setValue(get(time));
    }
	
    @Override
    protected void getAsConstAtIndex(int samplePointIndex, Const constContainer) throws IndexOutOfBoundsException {
      ((CInt8)constContainer).setValue(data.get(samplePointIndex));
    }
    
    /**
     * The byte widens to short, so the text shows the signed value, e.g. -5.
     */
    public String getAsString(long time) throws IndexOutOfBoundsException {
      return Short.toString(get(time));
    }

    /**
     * Widened without scaling; a stored -128 reads as -128.0.
     */
    public double getAsDouble(long time) throws IndexOutOfBoundsException {
      return get(time);
    }

    /**
     * Same forward-only state change as in BOOLEAN, comparing bytes.
     */
    private void updateConstantState(byte value) {
      switch(constantState) {
      case Unknown:
        constantState = ConstantState.Constant;
        constValue = value;
        break;
      case Constant:
        if(constValue != value)
          constantState = ConstantState.Variable;
        break;
      }
   }
  }
  
  /**
   * INT8 over an irregular time model, where rtimemodel is null.
   */
  public static class IINT8 extends INT8 implements Chunk.IINT8 {
    public IINT8() {
      super(new TimeModel.Irregular());
    }
  }

  /**
   * INT8 over a regular time model, enabling add(byte) and the step-size calls.
   */
  public static class RINT8 extends INT8 implements Chunk.RINT8 {
    public RINT8() {
      super(new TimeModel.Regular());
    }
  }

  public static abstract class INT16 extends ChunkImpl implements Chunk.INT16 {
    /**
     * One short per sample point, parallel by index to timemodel.
     */
    protected ShortList data = new ArrayShortList();
    private short constValue;
    
    @SuppressWarnings("unchecked")
    public INT16(TimeModel timemodel) {
      super(timemodel);
    }

    @Override
    public void reset() {
      super.reset();
      data.clear();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ChunkImpl.INT16 clone() {
      // Fresh instance through cloneObj, so the addAll below fills an empty list rather than
      // appending to shared data.
      ChunkImpl.INT16 to = (ChunkImpl.INT16)cloneObj();
      cloneAttributes(this, to);
      // Data-specific copies
      to.data.addAll(data);
      to.constValue = constValue;
      return to;
    }
    
    public Const createNewConstContainer() {
      return new CInt16(0L);
    }
    
    public BaseType getDataType() {
      return BaseType.INT16;
    }
    
    public void getSamplePoint(int index, SamplePoint container) throws ArrayIndexOutOfBoundsException {
      short value = data.get(index);
      ((CInt16)container.getValue()).setValue(value);
      container.setTime(asTime(index));
    }

    /**
     * The argument is ignored and a new CInt16 is returned, or null when the chunk is not
     * constant.
     */
    public Const getConstantAsConstOrNull(Const constContainer) {
      if(isConstant()) return new CInt16(constValue);
      else return null;
    }

    public short getConstant() throws IllegalStateException {
      if(!isConstant()) throw new IllegalStateException("Chunk "+this+" is not constant");
      return constValue;
    }

    /**
     * The constant state is updated first, then the value is overwritten or inserted at the slot
     * decoded from the time model's result.
     */
    public void add(long time, short value) throws ClassCastException, IllegalStateException {
      updateConstantState(value);
      short val = value;
      int index = timemodel.addOrSetSamplePointAt(time);
      if(index >= 0) {
      	data.set(index, val);
      } else {
        data.add(-index-1, val);
      }
      fireContentChange();
    }

    public void add(long time, Const c) throws ClassCastException, IllegalStateException {
      add(time, ((CInt16)c).getValue());
    }

    /**
     * Appends at the regular model's end; needs rtimemodel, which only regular chunks set.
     */
    public void add(short value) {
      updateConstantState(value);
      rtimemodel.addOrSetSamplePointAt(rtimemodel.getEndTime());
      data.add(value);
      fireContentChange();
    }

    public void removeAtIndex(int index) throws IndexOutOfBoundsException {
      if(index < 0 || index >= data.size())
        throw new IndexOutOfBoundsException("Index "+index+" out of bounds [0,"+data.size()+1+"] in chunk "+this);
      timemodel.removeAtIndex(index);
      data.removeElementAt(index);
      fireContentChange();
    }

    /**
     * The ratio weights v2: it is 0 at the earlier sample time and 1 at the later one, so time 12
     * between points at 10 and 20 holding 100 and 200 gives 120.
     */
    public short get(long time) {
      assertContains(time);
      int index = asSamplePointIndex(time);
      int indexFloor = (index < 0) ? (-index-2) : index;
      int indexCeil = (index < 0) ? (-index-1) : index;
      short v1 = data.get(indexFloor);
      if(getInterpolationMode() == InterpolationMode.LastValue)
    	return v1;
      if(indexCeil >= data.size())
    	return v1;
      short v2 = data.get(indexCeil);
      double ratio = asRatioForLinearInterpolation(time, indexFloor, indexCeil);
      // The blend is computed in double and only then narrowed to short, so the intermediate
      // products cannot wrap around.
      return (short)((double)v1*(1.0-ratio) + (double)v2*ratio);
    }

    public void getAsConst(long time, Const constContainer) throws ClassCastException, IndexOutOfBoundsException {
      ((CInt16)constContainer).setValue(get(time));
    }
	
    @Override
    protected void getAsConstAtIndex(int samplePointIndex, Const constContainer) throws IndexOutOfBoundsException {
      ((CInt16)constContainer).setValue(data.get(samplePointIndex));
    }
    
    public String getAsString(long time) throws IndexOutOfBoundsException {
      return Short.toString(get(time));
    }

    public double getAsDouble(long time) throws IndexOutOfBoundsException {
      return get(time);
    }

    /**
     * Compares shorts; only the first value and the first different value change the state.
     */
    private void updateConstantState(short value) {
      switch(constantState) {
      case Unknown:
        constantState = ConstantState.Constant;
        constValue = value;
        break;
      case Constant:
        if(constValue != value)
          constantState = ConstantState.Variable;
        break;
      }
    }
  }
  
  /**
   * INT16 over an irregular time model.
   */
  public static class IINT16 extends INT16 implements Chunk.IINT16 {
    public IINT16() {
      super(new TimeModel.Irregular());
    }
  }

  /**
   * INT16 over a regular time model.
   */
  public static class RINT16 extends INT16 implements Chunk.RINT16 {
    public RINT16() {
      super(new TimeModel.Regular());
    }
  }

  public static abstract class INT32 extends ChunkImpl implements Chunk.INT32 {
    /**
     * One int per sample point, parallel by index to timemodel.
     */
    protected IntList data = new ArrayIntList();
    private int constValue;

    @SuppressWarnings("unchecked")
    public INT32(TimeModel timemodel) {
      super(timemodel);
    }

    @Override
    public void reset() {
      super.reset();
      data.clear();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ChunkImpl.INT32 clone() {
      // The copy gets its own value list and a cloned time model, but no listeners.
      ChunkImpl.INT32 to = (ChunkImpl.INT32)cloneObj();
      cloneAttributes(this, to);
      // Data-specific copies
      to.data.addAll(data);
      to.constValue = constValue;
      return to;
    }
    
    public Const createNewConstContainer() {
      return new CInt32(0L);
    }
    
    public BaseType getDataType() {
      return BaseType.INT32;
    }
    
    public void getSamplePoint(int index, SamplePoint container) throws ArrayIndexOutOfBoundsException {
      int value = data.get(index);
      ((CInt32)container.getValue()).setValue(value);
      container.setTime(asTime(index));
    }

    public Const getConstantAsConstOrNull(Const constContainer) {
      if(isConstant()) return new CInt32(constValue);
      else return null;
    }

    public int getConstant() throws IllegalStateException {
      if(!isConstant()) throw new IllegalStateException("Chunk "+this+" is not constant");
      return constValue;
    }

    /**
     * The time model decides overwrite or insert; the event fires once after the value is stored.
     */
    public void add(long time, int value) throws ClassCastException, IllegalStateException {
      updateConstantState(value);
      int val = value;
      int index = timemodel.addOrSetSamplePointAt(time);
      if(index >= 0) {
      	data.set(index, val);
      } else {
        data.add(-index-1, val);
      }
      fireContentChange();
    }

    public void add(long time, Const c) throws ClassCastException, IllegalStateException {
      add(time, ((CInt32)c).getValue());
    }

    /**
     * Only for regular chunks: the time is the regular model's current end.
     */
    public void add(int value) {
      updateConstantState(value);
      rtimemodel.addOrSetSamplePointAt(rtimemodel.getEndTime());
      data.add(value);
      fireContentChange();
    }

    public void removeAtIndex(int index) throws IndexOutOfBoundsException {
      if(index < 0 || index >= data.size())
        throw new IndexOutOfBoundsException("Index "+index+" out of bounds [0,"+data.size()+1+"] in chunk "+this);
      timemodel.removeAtIndex(index);
      data.removeElementAt(index);
      fireContentChange();
    }

    /**
     * Under LastValue, or at or past the last sample point, this returns the floor value without
     * computing a ratio.
     */
    public int get(long time) {
      assertContains(time);
      int index = asSamplePointIndex(time);
      int indexFloor = (index < 0) ? (-index-2) : index;
      int indexCeil = (index < 0) ? (-index-1) : index;
      int v1 = data.get(indexFloor);
      if(getInterpolationMode() == InterpolationMode.LastValue)
    	return v1;
      if(indexCeil >= data.size())
    	return v1;
      int v2 = data.get(indexCeil);
      double ratio = asRatioForLinearInterpolation(time, indexFloor, indexCeil);
      // Every int is exact in double, so only the final cast rounds, truncating toward zero.
      return (int)((double)v1*(1.0-ratio) + (double)v2*ratio);
    }

    public void getAsConst(long time, Const constContainer) throws ClassCastException, IndexOutOfBoundsException {
      ((CInt32)constContainer).setValue(get(time));
    }
	
    @Override
    protected void getAsConstAtIndex(int samplePointIndex, Const constContainer) throws IndexOutOfBoundsException {
      ((CInt32)constContainer).setValue(data.get(samplePointIndex));
    }
    
    /**
     * Decimal text of the possibly interpolated value.
     */
    public String getAsString(long time) throws IndexOutOfBoundsException {
      return Integer.toString(get(time));
    }

    public double getAsDouble(long time) throws IndexOutOfBoundsException {
      return get(time);
    }

    /**
     * Same Unknown, Constant, Variable progression as the other types, comparing ints.
     */
    private void updateConstantState(int value) {
      switch(constantState) {
      case Unknown:
        constantState = ConstantState.Constant;
        constValue = value;
        break;
      case Constant:
        if(constValue != value)
          constantState = ConstantState.Variable;
        break;
      }
    }
  }
  
  /**
   * INT32 over an irregular time model.
   */
  public static class IINT32 extends INT32 implements Chunk.IINT32 {
    public IINT32() {
      super(new TimeModel.Irregular());
    }
  }

  /**
   * INT32 over a regular time model.
   */
  public static class RINT32 extends INT32 implements Chunk.RINT32 {
    public RINT32() {
      super(new TimeModel.Regular());
    }
  }

  public static abstract class INT64 extends ChunkImpl implements Chunk.INT64 {
    /**
     * One long per sample point, parallel by index to timemodel.
     */
    protected LongList data = new ArrayLongList();
    private long constValue;

    @SuppressWarnings("unchecked")
    public INT64(TimeModel timemodel) {
      super(timemodel);
    }

    @Override
    public void reset() {
      super.reset();
      data.clear();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ChunkImpl.INT64 clone() {
      ChunkImpl.INT64 to = (ChunkImpl.INT64)cloneObj();
      cloneAttributes(this, to);
      // Data-specific copies
      to.data.addAll(data);
      to.constValue = constValue;
      return to;
    }
    
    public Const createNewConstContainer() {
      return new CInt64(0L);
    }
    
    public BaseType getDataType() {
      return BaseType.INT64;
    }
    
    public void getSamplePoint(int index, SamplePoint container) throws ArrayIndexOutOfBoundsException {
      long value = data.get(index);
      ((CInt64)container.getValue()).setValue(value);
      container.setTime(asTime(index));
    }

    public Const getConstantAsConstOrNull(Const constContainer) {
      if(isConstant()) return new CInt64(constValue);
      else return null;
    }

    public long getConstant() throws IllegalStateException {
      if(!isConstant()) throw new IllegalStateException("Chunk "+this+" is not constant");
      return constValue;
    }

    /**
     * Overwrites an existing sample point at time or inserts at the decoded slot, after updating
     * the constant state.
     */
    public void add(long time, long value) throws ClassCastException, IllegalStateException {
      updateConstantState(value);
      long val = value;
      int index = timemodel.addOrSetSamplePointAt(time);
      if(index >= 0) {
      	data.set(index, val);
      } else {
        data.add(-index-1, val);
      }
      fireContentChange();
    }

    public void add(long time, Const c) throws ClassCastException, IllegalStateException {
      add(time, ((CInt64)c).getValue());
    }

    public void add(long value) {
      updateConstantState(value);
      rtimemodel.addOrSetSamplePointAt(rtimemodel.getEndTime());
      data.add(value);
      fireContentChange();
    }

    public void removeAtIndex(int index) throws IndexOutOfBoundsException {
      if(index < 0 || index >= data.size())
        throw new IndexOutOfBoundsException("Index "+index+" out of bounds [0,"+data.size()+1+"] in chunk "+this);
      timemodel.removeAtIndex(index);
      data.removeElementAt(index);
      fireContentChange();
    }

    /**
     * Same floor and ceil decoding as the other numeric types; assertContains rejects times
     * outside [start, end) first.
     */
    public long get(long time) {
      assertContains(time);
      int index = asSamplePointIndex(time);
      int indexFloor = (index < 0) ? (-index-2) : index;
      int indexCeil = (index < 0) ? (-index-1) : index;
      long v1 = data.get(indexFloor);
      if(getInterpolationMode() == InterpolationMode.LastValue)
    	return v1;
      if(indexCeil >= data.size())
    	return v1;
      long v2 = data.get(indexCeil);
      double ratio = asRatioForLinearInterpolation(time, indexFloor, indexCeil);
      // The blend runs in double, where longs above 2^53 are rounded, then narrows back to long;
      // the LastValue path returns v1 exactly.
      return (long)((double)v1*(1.0-ratio) + (double)v2*ratio);
    }

    public void getAsConst(long time, Const constContainer) throws ClassCastException, IndexOutOfBoundsException {
      ((CInt64)constContainer).setValue(get(time));
    }
	
    @Override
    protected void getAsConstAtIndex(int samplePointIndex, Const constContainer) throws IndexOutOfBoundsException {
      ((CInt64)constContainer).setValue(data.get(samplePointIndex));
    }
    
    public String getAsString(long time) throws IndexOutOfBoundsException {
      return Long.toString(get(time));
    }

    public double getAsDouble(long time) throws IndexOutOfBoundsException {
      return get(time);
    }

    /**
     * Compares longs; a later overwrite back to the first value does not return the state to
     * Constant.
     */
    private void updateConstantState(long value) {
      switch(constantState) {
      case Unknown:
        constantState = ConstantState.Constant;
        constValue = value;
        break;
      case Constant:
        if(constValue != value)
          constantState = ConstantState.Variable;
        break;
      }
    }
  }

  /**
   * INT64 over an irregular time model.
   */
  public static class IINT64 extends INT64 implements Chunk.IINT64 {
    public IINT64() {
      super(new TimeModel.Irregular());
    }
  }

  /**
   * INT64 over a regular time model.
   */
  public static class RINT64 extends INT64 implements Chunk.RINT64 {
    public RINT64() {
      super(new TimeModel.Regular());
    }
  }

  /****************************************************************************
   *************************** Float-Containers *******************************
   ****************************************************************************/

  public static abstract class FLOAT extends ChunkImpl implements Chunk.FLOAT {
    /**
     * One float per sample point, parallel by index to timemodel.
     */
    protected FloatList data = new ArrayFloatList();
    private float constValue;

    @SuppressWarnings("unchecked")
    public FLOAT(TimeModel timemodel) {
      super(timemodel);
    }

    @Override
    public void reset() {
      super.reset();
      data.clear();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ChunkImpl.FLOAT clone() {
      ChunkImpl.FLOAT to = (ChunkImpl.FLOAT)cloneObj();
      cloneAttributes(this, to);
      // Data-specific copies
      to.data.addAll(data);
      to.constValue = constValue;
      return to;
    }
    
    public Const createNewConstContainer() {
      // The default container holds 0.
      return new CFloat(0f);
    }
    
    public BaseType getDataType() {
      return BaseType.FLOAT;
    }

    public void getSamplePoint(int index, SamplePoint container) throws ArrayIndexOutOfBoundsException {
      float value = data.get(index);
      ((CFloat)container.getValue()).setValue(value);
      container.setTime(asTime(index));
    }

    public Const getConstantAsConstOrNull(Const constContainer) {
      if(isConstant()) return new CFloat(constValue);
      else return null;
    }

    public float getConstant() throws IllegalStateException {
      if(!isConstant()) throw new IllegalStateException("Chunk "+this+" is not constant");
      return constValue;
    }

    /**
     * Same overwrite-or-insert decoding as the other add(long, value) methods.
     */
    public void add(long time, float value) throws ClassCastException, IllegalStateException {
      updateConstantState(value);
      float val = value;
      int index = timemodel.addOrSetSamplePointAt(time);
      if(index >= 0) {
      	data.set(index, val);
      } else {
        data.add(-index-1, val);
      }
      fireContentChange();
    }

    public void add(long time, Const c) throws ClassCastException, IllegalStateException {
      add(time, ((CFloat)c).getValue());
    }

    public void add(float value) {
      updateConstantState(value);
      rtimemodel.addOrSetSamplePointAt(rtimemodel.getEndTime());
      data.add(value);
      fireContentChange();
    }

    public void removeAtIndex(int index) throws IndexOutOfBoundsException {
      if(index < 0 || index >= data.size())
        throw new IndexOutOfBoundsException("Index "+index+" out of bounds [0,"+data.size()+1+"] in chunk "+this);
      timemodel.removeAtIndex(index);
      data.removeElementAt(index);
      fireContentChange();
    }

    /**
     * Reads the floor value and blends with the ceil value only outside LastValue mode and while a
     * later sample point exists.
     */
    public float get(long time) {
      assertContains(time);
      int index = asSamplePointIndex(time);
      int indexFloor = (index < 0) ? (-index-2) : index;
      int indexCeil = (index < 0) ? (-index-1) : index;
      float v1 = data.get(indexFloor);
      if(getInterpolationMode() == InterpolationMode.LastValue)
    	return v1;
      if(indexCeil >= data.size())
    	return v1;
      float v2 = data.get(indexCeil);
      double ratio = asRatioForLinearInterpolation(time, indexFloor, indexCeil);
      // The blend runs in double and is narrowed back to float.
      return (float)((double)v1*(1.0-ratio) + (double)v2*ratio);
    }

    public void getAsConst(long time, Const constContainer) throws ClassCastException, IndexOutOfBoundsException {
      ((CFloat)constContainer).setValue(get(time));
    }

    @Override
    protected void getAsConstAtIndex(int samplePointIndex, Const constContainer) throws IndexOutOfBoundsException {
      ((CFloat)constContainer).setValue(data.get(samplePointIndex));
    }
    
    /**
     * Text from Float.toString of the resulting value.
     */
    public String getAsString(long time) throws IndexOutOfBoundsException {
      return Float.toString(get(time));
    }

    public double getAsDouble(long time) throws IndexOutOfBoundsException {
      return get(time);
    }

    /**
     * Compared with !=, so 0.0f and -0.0f count as equal and keep the chunk Constant.
     */
    private void updateConstantState(float value) {
      switch(constantState) {
      case Unknown:
        constantState = ConstantState.Constant;
        constValue = value;
        break;
      case Constant:
        if(constValue != value)
          constantState = ConstantState.Variable;
        break;
      }
    }
  }
  
  /**
   * FLOAT over an irregular time model.
   */
  public static class IFLOAT extends FLOAT implements Chunk.IFLOAT {
    public IFLOAT() {
      super(new TimeModel.Irregular());
    }
  }

  /**
   * FLOAT over a regular time model.
   */
  public static class RFLOAT extends FLOAT implements Chunk.RFLOAT {
    public RFLOAT() {
      super(new TimeModel.Regular());
    }
  }

  public static abstract class DOUBLE extends ChunkImpl implements Chunk.DOUBLE {
    /**
     * One double per sample point, parallel by index to timemodel.
     */
    protected DoubleList data = new ArrayDoubleList();
    private double constValue;

    @SuppressWarnings("unchecked")
    public DOUBLE(TimeModel timemodel) {
      super(timemodel);
    }

    @Override
    public void reset() {
      super.reset();
      data.clear();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ChunkImpl.DOUBLE clone() {
      ChunkImpl.DOUBLE to = (ChunkImpl.DOUBLE)cloneObj();
      cloneAttributes(this, to);
      // Data-specific copies
      to.data.addAll(data);
      to.constValue = constValue;
      return to;
    }
    
    public Const createNewConstContainer() {
      return new CDouble(0.0);
    }
    
    public BaseType getDataType() {
      return BaseType.DOUBLE;
    }
    
    public void getSamplePoint(int index, SamplePoint container) throws ArrayIndexOutOfBoundsException {
      double value = data.get(index);
      ((CDouble)container.getValue()).setValue(value);
      container.setTime(asTime(index));
    }

    public Const getConstantAsConstOrNull(Const constContainer) {
      if(isConstant()) return new CDouble(constValue);
      else return null;
    }

    public double getConstant() throws IllegalStateException {
      if(!isConstant()) throw new IllegalStateException("Chunk "+this+" is not constant");
      return constValue;
    }

    /**
     * The state update runs even when the time model reports an existing sample point that gets
     * overwritten.
     */
    public void add(long time, double value) throws ClassCastException, IllegalStateException {
      updateConstantState(value);
      double val = value;
      int index = timemodel.addOrSetSamplePointAt(time);
      if(index >= 0) {
      	data.set(index, val);
      } else {
    	data.add(-index-1, val);
      }
      fireContentChange();
    }

    public void add(long time, Const c) throws ClassCastException, IllegalStateException {
      add(time, ((CDouble)c).getValue());
    }

    public void add(double value) {
      updateConstantState(value);
      rtimemodel.addOrSetSamplePointAt(rtimemodel.getEndTime());
      data.add(value);
      fireContentChange();
    }

    public void removeAtIndex(int index) throws IndexOutOfBoundsException {
      if(index < 0 || index >= data.size())
        throw new IndexOutOfBoundsException("Index "+index+" out of bounds [0,"+data.size()+1+"] in chunk "+this);
      timemodel.removeAtIndex(index);
      data.removeElementAt(index);
      fireContentChange();
    }

    /**
     * Same lookup and blend as the other numeric gets, with no narrowing at the end.
     */
    public double get(long time) {
      assertContains(time);
      int index = asSamplePointIndex(time);
      int indexFloor = (index < 0) ? (-index-2) : index;
      int indexCeil = (index < 0) ? (-index-1) : index;
      double v1 = data.get(indexFloor);
      if(getInterpolationMode() == InterpolationMode.LastValue)
    	return v1;
      if(indexCeil >= data.size())
    	return v1;
      double v2 = data.get(indexCeil);
      double ratio = asRatioForLinearInterpolation(time, indexFloor, indexCeil);
      // v1 at ratio 0 and v2 at ratio 1; for example, 2.0 and 3.0 at ratio 0.25 give 2.25.
      return v1*(1.0-ratio) + v2*ratio;
    }

    public void getAsConst(long time, Const constContainer) throws ClassCastException, IndexOutOfBoundsException {
      ((CDouble)constContainer).setValue(get(time));
    }

    @Override
    protected void getAsConstAtIndex(int samplePointIndex, Const constContainer) throws IndexOutOfBoundsException {
      ((CDouble)constContainer).setValue(data.get(samplePointIndex));
    }

    public String getAsString(long time) throws IndexOutOfBoundsException {
      return Double.toString(get(time));
    }

    public double getAsDouble(long time) throws IndexOutOfBoundsException {
      return get(time);
    }

    /**
     * As for floats, != treats 0.0 and -0.0 as the same value.
     */
    private void updateConstantState(double value) {
      switch(constantState) {
      case Unknown:
        constantState = ConstantState.Constant;
        constValue = value;
        break;
      case Constant:
        if(constValue != value)
          constantState = ConstantState.Variable;
        break;
      }
    }
  }

  /**
   * DOUBLE over an irregular time model.
   */
  public static class IDOUBLE extends DOUBLE implements Chunk.IDOUBLE {
    public IDOUBLE(){
      super(new TimeModel.Irregular());
    }
  }

  /**
   * DOUBLE over a regular time model.
   */
  public static class RDOUBLE extends DOUBLE implements Chunk.RDOUBLE {
    public RDOUBLE(){
      super(new TimeModel.Regular());
    }
  }

  /****************************************************************************
   ******************************** Unsigned ints *****************************
   ****************************************************************************/

  public static abstract class UINT8 extends ChunkImpl implements Chunk.UINT8 {
    /**
     * Each value is kept as one byte, converted by CUInt8.pack on the way in and CUInt8.unpack on
     * the way out.
     */
    protected ByteList data = new ArrayByteList();
    /**
     * Kept in the unpacked short form passed to add, so getConstant returns it without conversion.
     */
    private short constValue;

    @SuppressWarnings("unchecked")
    public UINT8(TimeModel timemodel) {
      super(timemodel);
    }

    @Override
    public void reset() {
      super.reset();
      data.clear();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ChunkImpl.UINT8 clone() {
      ChunkImpl.UINT8 to = (ChunkImpl.UINT8)cloneObj();
      cloneAttributes(this, to);
      // Data-specific copies
      to.data.addAll(data);
      to.constValue = constValue;
      return to;
    }
    
    public Const createNewConstContainer() {
      return new CUInt8(0L);
    }
    
    public BaseType getDataType() {
      return BaseType.UINT8;
    }
    
    private byte pack(short value) {
      return CUInt8.pack(value);
    }

    private short unpack(byte value) {
      return CUInt8.unpack(value);
    }

    public void getSamplePoint(int index, SamplePoint container) throws ArrayIndexOutOfBoundsException {
      // Unpacks before filling the container, so callers see the short form, never the raw byte.
      short value = unpack(data.get(index));
      ((CUInt8)container.getValue()).setValue(value);
      container.setTime(asTime(index));
    }

    public Const getConstantAsConstOrNull(Const constContainer) {
      if(isConstant()) return new CUInt8(constValue);
      else return null;
    }

    public short getConstant() throws IllegalStateException {
      if(!isConstant()) throw new IllegalStateException("Chunk "+this+" is not constant");
      return constValue;
    }

    /**
     * The constant state compares the short as passed, before packing.
     */
    public void add(long time, short value) throws ClassCastException, IllegalStateException {
      updateConstantState(value);
      byte val = pack(value);
      int index = timemodel.addOrSetSamplePointAt(time);
      if(index >= 0) {
      	data.set(index, val);
      } else {
        data.add(-index-1, val);
      }
      fireContentChange();
    }

    public void add(long time, Const c) throws ClassCastException, IllegalStateException {
      add(time, ((CUInt8)c).getValue());
    }

    /**
     * Requires a regular chunk; the value is packed before it is appended.
     */
    public void add(short value) {
      updateConstantState(value);
      rtimemodel.addOrSetSamplePointAt(rtimemodel.getEndTime());
      data.add(pack(value));
      fireContentChange();
    }

    public void removeAtIndex(int index) throws IndexOutOfBoundsException {
      if(index < 0 || index >= data.size())
        throw new IndexOutOfBoundsException("Index "+index+" out of bounds [0,"+data.size()+1+"] in chunk "+this);
      timemodel.removeAtIndex(index);
      data.removeElementAt(index);
      fireContentChange();
    }

    /**
     * Both neighbours are unpacked before blending, so the interpolation runs on the short values,
     * not on the stored bytes.
     */
    public short get(long time) {
      assertContains(time);
      int index = asSamplePointIndex(time);
      int indexFloor = (index < 0) ? (-index-2) : index;
      int indexCeil = (index < 0) ? (-index-1) : index;
      short v1 = unpack(data.get(indexFloor));
      if(getInterpolationMode() == InterpolationMode.LastValue)
    	return v1;
      if(indexCeil >= data.size())
    	return v1;
      short v2 = unpack(data.get(indexCeil));
      double ratio = asRatioForLinearInterpolation(time, indexFloor, indexCeil);
      // Truncates toward zero after the blend in double.
      return (short)((double)v1*(1.0-ratio) + (double)v2*ratio);
    }

    public void getAsConst(long time, Const constContainer) throws ClassCastException, IndexOutOfBoundsException {
      ((CUInt8)constContainer).setValue(get(time));
    }

    @Override
    protected void getAsConstAtIndex(int samplePointIndex, Const constContainer) throws IndexOutOfBoundsException {
      ((CUInt8)constContainer).setValue(unpack(data.get(samplePointIndex)));
    }

    public String getAsString(long time) throws IndexOutOfBoundsException {
      return Short.toString(get(time));
    }

    public double getAsDouble(long time) throws IndexOutOfBoundsException {
      return get(time);
    }

    /**
     * Compares shorts in the unpacked form passed to add.
     */
    private void updateConstantState(short value) {
      switch(constantState) {
      case Unknown:
        constantState = ConstantState.Constant;
        constValue = value;
        break;
      case Constant:
        if(constValue != value)
          constantState = ConstantState.Variable;
        break;
      }
    }
  }

  /**
   * UINT8 over an irregular time model.
   */
  public static class IUINT8 extends UINT8 implements Chunk.IUINT8 {
    public IUINT8() {
      super(new TimeModel.Irregular());
    }
  }

  /**
   * UINT8 over a regular time model.
   */
  public static class RUINT8 extends UINT8 implements Chunk.RUINT8 {
    public RUINT8() {
      super(new TimeModel.Regular());
    }
  }

  public static abstract class UINT16 extends ChunkImpl implements Chunk.UINT16 {
    /**
     * Each value is kept as one short through CUInt16.pack and CUInt16.unpack, while the methods
     * take and return int.
     */
    protected ShortList data = new ArrayShortList();
    /**
     * Unpacked int form of the first value added since reset.
     */
    private int constValue;

    @SuppressWarnings("unchecked")
    public UINT16(TimeModel timemodel) {
      super(timemodel);
    }

    @Override
    public void reset() {
      super.reset();
      data.clear();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ChunkImpl.UINT16 clone() {
      ChunkImpl.UINT16 to = (ChunkImpl.UINT16)cloneObj();
      cloneAttributes(this, to);
      // Data-specific copies
      to.data.addAll(data);
      to.constValue = constValue;
      return to;
    }
    
    public Const createNewConstContainer() {
      return new CUInt16(0L);
    }
    
    public BaseType getDataType() {
      return BaseType.UINT16;
    }
    
    private short pack(int value) {
      return CUInt16.pack(value);
    }

    private int unpack(short value) {
      return CUInt16.unpack(value);
    }

    public void getSamplePoint(int index, SamplePoint container) throws ArrayIndexOutOfBoundsException {
      int value = unpack(data.get(index));
      ((CUInt16)container.getValue()).setValue(value);
      container.setTime(asTime(index));
    }

    public Const getConstantAsConstOrNull(Const constContainer) {
      if(isConstant()) return new CUInt16(constValue);
      else return null;
    }

    public int getConstant() throws IllegalStateException {
      if(!isConstant()) throw new IllegalStateException("Chunk "+this+" is not constant");
      return constValue;
    }

    /**
     * Packs after updating the constant state, so the state compares the int as passed.
     */
    public void add(long time, int value) throws ClassCastException, IllegalStateException {
      updateConstantState(value);
      short val = pack(value);
      int index = timemodel.addOrSetSamplePointAt(time);
      if(index >= 0) {
        data.set(index, val);
      } else {
        data.add(-index-1, val);
      }
      fireContentChange();
    }

    public void add(long time, Const c) throws ClassCastException, IllegalStateException {
      add(time, ((CUInt16)c).getValue());
    }

    public void add(int value) {
      updateConstantState(value);
      rtimemodel.addOrSetSamplePointAt(rtimemodel.getEndTime());
      data.add(pack(value));
      fireContentChange();
    }

    public void removeAtIndex(int index) throws IndexOutOfBoundsException {
      if(index < 0 || index >= data.size())
        throw new IndexOutOfBoundsException("Index "+index+" out of bounds [0,"+data.size()+1+"] in chunk "+this);
      timemodel.removeAtIndex(index);
      data.removeElementAt(index);
      fireContentChange();
    }

    /**
     * Unpacks floor and ceil before any blending, the same as UINT8.
     */
    public int get(long time) {
      assertContains(time);
      int index = asSamplePointIndex(time);
      int indexFloor = (index < 0) ? (-index-2) : index;
      int indexCeil = (index < 0) ? (-index-1) : index;
      int v1 = unpack(data.get(indexFloor));
      if(getInterpolationMode() == InterpolationMode.LastValue)
    	return v1;
      if(indexCeil >= data.size())
    	return v1;
      int v2 = unpack(data.get(indexCeil));
      double ratio = asRatioForLinearInterpolation(time, indexFloor, indexCeil);
      return (int)((double)v1*(1.0-ratio) + (double)v2*ratio);
    }

    public void getAsConst(long time, Const constContainer) throws ClassCastException, IndexOutOfBoundsException {
      ((CUInt16)constContainer).setValue(get(time));
    }

    /**
     * Index-based read for the iterator; the value goes through unpack like every other read.
     */
    @Override
    protected void getAsConstAtIndex(int samplePointIndex, Const constContainer) throws IndexOutOfBoundsException {
      ((CUInt16)constContainer).setValue(unpack(data.get(samplePointIndex)));
    }
    
    public String getAsString(long time) throws IndexOutOfBoundsException {
      return Integer.toString(get(time));
    }

    public double getAsDouble(long time) throws IndexOutOfBoundsException {
      return get(time);
    }

    private void updateConstantState(int value) {
      switch(constantState) {
      case Unknown:
        constantState = ConstantState.Constant;
        constValue = value;
        break;
      case Constant:
        if(constValue != value)
          constantState = ConstantState.Variable;
        break;
      }
    }
  }

  /**
   * UINT16 over an irregular time model.
   */
  public static class IUINT16 extends UINT16 implements Chunk.IUINT16 {
    public IUINT16() {
      super(new TimeModel.Irregular());
    }
  }

  /**
   * UINT16 over a regular time model.
   */
  public static class RUINT16 extends UINT16 implements Chunk.RUINT16 {
    public RUINT16() {
      super(new TimeModel.Regular());
    }
  }

  public static abstract class UINT32 extends ChunkImpl implements Chunk.UINT32 {
    /**
     * Each value is kept as one int through CUInt32.pack and CUInt32.unpack, while the methods
     * take and return long.
     */
    protected IntList data = new ArrayIntList();
    private long constValue;

    @SuppressWarnings("unchecked")
    public UINT32(TimeModel timemodel) {
      super(timemodel);
    }

    @Override
    public void reset() {
      super.reset();
      data.clear();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ChunkImpl.UINT32 clone() {
      ChunkImpl.UINT32 to = (ChunkImpl.UINT32)cloneObj();
      cloneAttributes(this, to);
      // Data-specific copies
      to.data.addAll(data);
      to.constValue = constValue;
      return to;
    }
    
    public Const createNewConstContainer() {
      return new CUInt32(0L);
    }
    
    public BaseType getDataType() {
      return BaseType.UINT32;
    }
    
    private int pack(long value) {
      return CUInt32.pack(value);
    }

    private long unpack(int value) {
      return CUInt32.unpack(value);
    }

    public void getSamplePoint(int index, SamplePoint container) throws ArrayIndexOutOfBoundsException {
      long value = unpack(data.get(index));
      ((CUInt32)container.getValue()).setValue(value);
      container.setTime(asTime(index));
    }

    public Const getConstantAsConstOrNull(Const constContainer) {
      if(isConstant()) return new CUInt32(constValue);
      else return null;
    }

    public long getConstant() throws IllegalStateException {
      if(!isConstant()) throw new IllegalStateException("Chunk "+this+" is not constant");
      return constValue;
    }

    /**
     * Same decoding of the time model's result as the other typed add methods, storing the packed
     * int.
     */
    public void add(long time, long value) throws ClassCastException, IllegalStateException {
      updateConstantState(value);
      int val = pack(value);
      int index = timemodel.addOrSetSamplePointAt(time);
      if(index >= 0) {
      	data.set(index, val);
      } else {
        data.add(-index-1, val);
      }
      fireContentChange();
    }

    public void add(long time, Const c) throws ClassCastException, IllegalStateException {
      add(time, ((CUInt32)c).getValue());
    }

    /**
     * Requires a regular chunk; appends the packed value at the end of data.
     */
    public void add(long value) {
      updateConstantState(value);
      rtimemodel.addOrSetSamplePointAt(rtimemodel.getEndTime());
      data.add(pack(value));
      fireContentChange();
    }

    public void removeAtIndex(int index) throws IndexOutOfBoundsException {
      if(index < 0 || index >= data.size())
        throw new IndexOutOfBoundsException("Index "+index+" out of bounds [0,"+data.size()+1+"] in chunk "+this);
      timemodel.removeAtIndex(index);
      data.removeElementAt(index);
      fireContentChange();
    }

    public long get(long time) {
      assertContains(time);
      int index = asSamplePointIndex(time);
      int indexFloor = (index < 0) ? (-index-2) : index;
      int indexCeil = (index < 0) ? (-index-1) : index;
      // Unpacked to long before the mode check, so the LastValue path also returns the unpacked
      // form.
      long v1 = unpack(data.get(indexFloor));
      if(getInterpolationMode() == InterpolationMode.LastValue)
    	return v1;
      if(indexCeil >= data.size())
    	return v1;
      long v2 = unpack(data.get(indexCeil));
      double ratio = asRatioForLinearInterpolation(time, indexFloor, indexCeil);
      // The blend runs in double and truncates back to long.
      return (long)((double)v1*(1.0-ratio) + (double)v2*ratio);
    }

    public void getAsConst(long time, Const constContainer) throws ClassCastException, IndexOutOfBoundsException {
      ((CUInt32)constContainer).setValue(get(time));
    }

    @Override
    protected void getAsConstAtIndex(int samplePointIndex, Const constContainer) throws IndexOutOfBoundsException {
      ((CUInt32)constContainer).setValue(unpack(data.get(samplePointIndex)));
    }
    
    public String getAsString(long time) throws IndexOutOfBoundsException {
      return Long.toString(get(time));
    }

    public double getAsDouble(long time) throws IndexOutOfBoundsException {
      return get(time);
    }

    private void updateConstantState(long value) {
      switch(constantState) {
      case Unknown:
        constantState = ConstantState.Constant;
        constValue = value;
        break;
      case Constant:
        if(constValue != value)
          constantState = ConstantState.Variable;
        break;
      }
    }
  }

  /**
   * UINT32 over an irregular time model.
   */
  public static class IUINT32 extends UINT32 implements Chunk.IUINT32 {
    public IUINT32() {
      super(new TimeModel.Irregular());
    }
  }

  /**
   * UINT32 over a regular time model.
   */
  public static class RUINT32 extends UINT32 implements Chunk.RUINT32 {
    public RUINT32() {
      super(new TimeModel.Regular());
    }
  }

  /****************************************************************************
   ***************************** General Methods ******************************
   ****************************************************************************/

  public static long getGGT(long x, long y) {
    // Euclid's remainder loop: (12, 18) steps to (18, 12), then (12, 6), then (6, 0), and returns
    // 6. With y = 0 the loop is skipped and x comes back as is. Java's % keeps the dividend's
    // sign, so negative inputs can give a negative result.
    while(y != 0) {
      long t = x % y;
      x = y;
      y = t;
    }
    return x;
  }

  /**
   * Every chunk starts with an empty comment, DONT_KNOW, LastValue and Unknown. The typed
   * subclasses then add their empty value list through field initialisers.
   */
  public ChunkImpl(TimeModel timemodel) {
    this.comment = "";
    this.result = Result.DONT_KNOW;
    this.interpolationMode = InterpolationMode.LastValue;
    this.constantState = ConstantState.Unknown;
    this.timemodel = timemodel;
    // Alias of timemodel for regular models, so the regular-only calls need no cast; null marks an
    // irregular chunk.
    this.rtimemodel = (timemodel instanceof TimeModel.Regular) ? (TimeModel.Regular)timemodel : null;
  }

  /**
   * Restores the constructor defaults and clears the time model, then fires one CONTENT event.
   * Listeners and bulk mode are kept, and the typed overrides clear their value lists after this
   * returns.
   */
  public void reset() {
    this.comment = "";
    this.result = Result.DONT_KNOW;
    this.interpolationMode = InterpolationMode.LastValue;
    this.constantState = ConstantState.Unknown;
    timemodel.reset();
    fireContentChange();
  }
  
  /****************************************************************************
   ***************************** Public interface ******************************
   ****************************************************************************/

  public final long getStartTime() {
    return timemodel.getStartTime();
  }
  
  public final long getSuggestedStepSize() {
    return timemodel.getSuggestedStepSize();
  }
  
  /**
   * Reads through rtimemodel, so this works only on regular chunks.
   */
  public final long getStepSize() throws IllegalStateException {
    return rtimemodel.getSuggestedStepSize();
  }
  
  /**
   * Like setStartTime below, this goes through rtimemodel and is meant for regular chunks only.
   */
  public final void setStepSize(long stepsize) throws IllegalStateException, IllegalArgumentException {
    rtimemodel.setStepSize(stepsize);
  }
  
  public final void setStartTime(long starttime) throws IllegalStateException {
    rtimemodel.setStartTime(starttime);
  }
  
  /**
   * Appends at the current end time through the typed add(long, Const), so unlike add(value) it
   * also works on irregular chunks.
   */
  public final void add(Const c) throws ClassCastException, IllegalStateException {
    add(getEndTime(), c);
  }
  
  public final InterpolationMode getInterpolationMode() {
    return interpolationMode;
  }
  
  /**
   * Fires CONTENT only on a real change, since the mode alters what get(time) returns.
   */
  public final void setInterpolationMode(InterpolationMode interpolationMode) {
    if(this.interpolationMode != interpolationMode) {
      this.interpolationMode = interpolationMode;
      fire(SignalEvent.Type.CONTENT);
    }
  }
  
  public final String getComment() {
    return comment;
  }
  
  public final Result getResult() {
    return result;
  }
  
  /**
   * Null is stored as an empty string; the event fires only when the new reference differs from
   * the stored one.
   */
  public final void setComment(String comment) {
    if(comment == null)
      comment = "";
    if(this.comment != comment) {
      this.comment = comment;
      fire(SignalEvent.Type.COMMENT);
    }
  }
  
  /**
   * Fires RESULT only when the value changes.
   */
  public final void setResult(Result result) {
    if(this.result != result) {
      this.result = result;
      fire(SignalEvent.Type.RESULT);
    }
  }
  
  public final long getEndTime() {
    return timemodel.getEndTime();
  }
  
  /**
   * Samples this chunk with getAsConst at start, start+stepsize and so on while below end, so
   * interpolation applies to the samples. For example, start 0, end 25 and stepsize 10 give points
   * at 0, 10 and 20; the step size must be positive for the loop to advance.
   */
  public final Chunk.Regular convertToRegular(long stepsize) {
    long start = getStartTime();
    long end = getEndTime();
    Regular res = ChunkFactory.createRegular(getDataType(), start, stepsize);
    // One container is refilled for every sample instead of one being allocated per point.
    Const constContainer = createNewConstContainer();
    for(long t = start; t < end; t += stepsize) {
      getAsConst(t, constContainer);
      res.add(constContainer);
    }
    return res;
  }

  /**
   * Samples at the suggested step size from start while below end, then adds one more point at
   * end, so the result keeps this chunk's end time.
   */
  public final Chunk.Irregular convertToIrregular() {
    Irregular res = ChunkFactory.createIrregular(getDataType());
    long start = getStartTime();
    long end = getEndTime();
    Const constContainer = createNewConstContainer();
    long stepsize = getSuggestedStepSize();
    for(long t = start; t < end; t += stepsize) {
      getAsConst(t, constContainer);
      res.add(t, constContainer);
    }
    // constContainer still holds the last value read in the loop; if start equals end the loop
    // never runs, and the freshly created default value is added at end.
    res.add(end, constContainer);
    return res;
  }
  
  // [start, end)
  public final boolean contains(long time) {
    // A chunk whose start equals its end contains no time at all.
    if(getStartTime() <= time && time < getEndTime()) return true;
    return false;
  }
    
  public final boolean contains(Chunk c) {
    return contains(c.getStartTime(), c.getEndTime());
  }
  
  /**
   * True when start lies in [s, e) and end does not pass e. With chunk [0, 10), (0, 10) and (3, 3)
   * are contained, but (10, 10) is not, because e <= start.
   */
  public final boolean contains(long start, long end) {
    assert start <= end;
    long s = getStartTime();
    long e = getEndTime();
    if(s > start) return false;
    if(e <= start) return false;
    if(e < end) return false;
    return true;
  }
  
  /**
   * Half-open overlap test: [0, 10) and [10, 20) share no time and give false, while [0, 10) and
   * [9, 20) give true.
   */
  public final boolean intersects(long start, long end) {
    long s = getStartTime();
    long e = getEndTime();
    if(end <= s) return false;
    if(start >= e) return false;
    return true;
  }
  
  public boolean intersects(Chunk c) {
    return intersects(c.getStartTime(), c.getEndTime());
  }
  
  /**
   * Allocates a new container per call; loops should pass their own to getAsConst(long, Const).
   */
  public final Const getAsConst(long time) {
    Const res = createNewConstContainer();
    getAsConst(time, res);
    return res;
  }
  
  /**
   * Index-based read that skips the time lookup and interpolation; each typed subclass unpacks
   * into the matching Const type.
   */
  protected abstract void getAsConstAtIndex(int samplePointIndex, Const constContainer)
      throws IndexOutOfBoundsException;

  /**
   * The cursor starts before the first sample point, so next must be called before getValue or
   * getTime. The container is created once and refilled by every getValue, so a caller keeping a
   * returned value sees it change on the next call.
   */
  public final SamplePointIterator iterator() {
    return new SamplePointIterator() {
      private Const container = null;
      private int i = -1;
      
      public boolean next() {
        i++;
        if(container == null)
          container = createNewConstContainer();
        // The size is read fresh on each call, so it follows adds and removals made while
        // iterating.
        if(i < getSamplePointSize())
          return true;
        else
          return false;
      }
      
      // No range check here; an index outside the data makes the value list throw.
      public Const getValue() {
        getAsConstAtIndex(i, container);
        return container;
      }
      
      public long getTime() {
        if(i < 0 || i >= getSamplePointSize())
          throw new IllegalStateException("Iterator has no more sample points.");
        return asTime(i);
      }
    };
  }
  
  /**
   * False both before any add (Unknown) and once values differ (Variable).
   */
  public final boolean isConstant() {
    if(constantState == ConstantState.Constant) return true;
    else return false;
  }
  
  public final Const getConstantAsConstOrNull() {
    return getConstantAsConstOrNull(createNewConstContainer());
  }
  
  /**
   * Taken from the time model, which every add and remove keeps the same length as the value list.
   */
  public int getSamplePointSize() {
    return timemodel.getSamplePointSize();
  }

  /**
   * Only an exact sample-point time is removed; a time between points gives a negative index and
   * returns false with nothing changed.
   */
  public final boolean removeAtTime(long time) {
    int index = asSamplePointIndex(time);
    if(index < 0) {
      return false;
    } else {
      removeAtIndex(index);
      return true;
    }
  }
  
  public final void addSignalListener(SignalListener l) {
    listeners.add(l);
  }
  
  public final void removeSignalListener(SignalListener l) {
    listeners.remove(l);
  }
  
  /**
   * Turning on when already on, or off when already off, does nothing. While on, fire only records
   * event types; turning off sends one event per distinct type, in the order each was first fired,
   * to every listener.
   */
  public final void setBulkEventMode(boolean on) {
    if(bulkEvents == null && on) {
      bulkEvents = new LinkedList<SignalEvent.Type>();
    } else if(bulkEvents != null && !on) {
      List<SignalEvent.Type> pending = bulkEvents;
      // Bulk mode is switched off before delivery, so a listener that fires during delivery is
      // dispatched immediately.
      bulkEvents = null;
      for(SignalEvent.Type type : pending) {
        SignalEvent evt = new SignalEvent(this, null, type);
        for(SignalListener l : listeners)
          l.reactToChange(evt);
      }
    }
  }
  
  @SuppressWarnings("unchecked")
  public abstract ChunkImpl clone();
  
  /**
   * The time model is cloned, so the copy can be edited without affecting this chunk. rtimemodel
   * on the copy is reassigned to refer to the cloned time model.
   */
  protected static void cloneAttributes(ChunkImpl from, ChunkImpl to) {
    // Listeners and bulk state are not copied: the copy keeps the empty listener list and null
    // queue it got from its constructor.
    to.comment = from.comment;
    to.interpolationMode = from.interpolationMode;
    to.result = from.result;
    to.constantState = from.constantState;
    // Manage timemodel
    to.timemodel = from.timemodel.clone();
    to.rtimemodel = (to.timemodel instanceof TimeModel.Regular) ? (TimeModel.Regular)to.timemodel : null;
  }
  
  /**
   * In immediate mode one new event goes to each listener in order. In bulk mode a type already
   * pending is not queued again, so many CONTENT changes collapse into one.
   */
  protected final void fire(SignalEvent.Type type) {
    if(bulkEvents == null) {
      SignalEvent e = new SignalEvent(this, null, type);
      for(SignalListener l : listeners)
        l.reactToChange(e);
      return;
    } else {
      if(!bulkEvents.contains(type)) bulkEvents.add(type);
    }
  }
  
  protected final void fireContentChange() {
    fire(SignalEvent.Type.CONTENT);
  }

  /**
   * Returns the index of the sample point at the given time, or {@code -(insertion point) - 1}
   * if there is no sample point at that time.
   */
  public final int asSamplePointIndex(long time) {
    // Callers decode a miss with -index-1 for the insertion slot and -index-2 for the sample point
    // before time.
    return timemodel.asSamplePointIndex(time);
  }
  
  /**
   * @param time
   * @param floorIndex
   * @param ceilIndex
   * @return factor in [0,1] weighting the value at ceilIndex
   * @throws IndexOutOfBoundsException
   */
  public final double asRatioForLinearInterpolation(long time, int floorIndex, int ceilIndex) throws IndexOutOfBoundsException {
    // A negative ceil index has no later point to weight, and equal indices mean an exact hit;
    // both give 0, so the floor value is used.
    if(ceilIndex < 0) return 0.0;
    if(ceilIndex == floorIndex) return 0.0;
    long floorTime = asTime(floorIndex);
    long ceilTime = asTime(ceilIndex);
    // Example: floor at time 10, ceil at time 20 and time 14 give 4 / 10 = 0.4.
    double res = (double)(time-floorTime) / (double)(ceilTime-floorTime);
    // Clamped to [0, 1] so a time outside the two points never extrapolates.
    if(res > 1.0) return 1.0;
    if(res < 0.0) return 0.0;
    return res;
  }

  
  /**
   * 
   * @return time of sample point by index
   * @throws IndexOutOfBoundsException
   */
  public long asTime(int index) throws IndexOutOfBoundsException {
    // Delegates to the time model, which owns every sample-point time.
    return timemodel.asTime(index);
  }
  
  public boolean isRegular() {
    // Decided by the interface the runtime class implements, not by the time model it holds.
    return this instanceof Chunk.Regular;
  }

  protected final void assertContains(long time) throws IndexOutOfBoundsException {
    // Same half-open range as contains(long): a time equal to the end time throws.
    if(time >= getStartTime() && time < getEndTime()) return;
    throw new IndexOutOfBoundsException("t="+Time.timeToString(time)+" not part of chunk "+this);
  }

  @Override
  public final String toString() {
    // Prints the chunk as its time interval; the exception messages of this class embed it.
    return Time.intervalToString(getStartTime(), getEndTime());
  }
  
  protected ChunkImpl cloneObj() {
    try {
      // Builds an instance of the runtime class through its no-argument constructor, so every
      // concrete chunk type needs an accessible one. Reflection failures are rethrown as unchecked
      // RuntimeException.
      return getClass().newInstance();
    } catch(InstantiationException e) {
      throw new RuntimeException(e);
    } catch(IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }
}
