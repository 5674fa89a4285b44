package com.zalnezo.tpt.testdata.viewer;

import com.zalnezo.tpt.base.typesandconsts.Const;
import com.zalnezo.tpt.testdata.Chunk;
import com.zalnezo.tpt.testdata.SamplePoint;
import com.zalnezo.tpt.testdata.TimedVariable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;

/**
 * Editing and selection state for a TimedVariable with a single chunk.
 */
class EditingModel {

  private boolean editing = false;

  private TimedVariable savedSignal;

  private TimedVariable editingSignal;

  private Chunk dragSavedChunk;

  private MyListSelectionModel listSelectionModel = new MyListSelectionModel();

  private long maxTimeDelta;

  private long minTimeDelta;

  /**
   * ListSelectionModel which can only be cleared using clearSelection2().
   */
  private class MyListSelectionModel extends DefaultListSelectionModel {

    protected MyListSelectionModel() {
    }

    /**
     * Ignored; the selection is cleared only by clearSelection2().
     */
    @Override
    public void clearSelection() {

    }

    protected void clearSelection2() {
      super.clearSelection();
    }
  }

  /**
   * Create an editing model; the signal is set using setEditingSignal().
   */
  public EditingModel() {

  }

  /**
   * Return the list selection model using which the selection state can be changed.
   * @return the list selection updated by calls to this editing model.
   */
  public ListSelectionModel getListSelectionModel() {
    return listSelectionModel;
  }

  /**
   * Return the TimedVariable the model works on.
   * @return TimedVariable associated to the editing model.
   */
  public TimedVariable getEditingSignal() {
    return editingSignal;
  }

  /**
   * Set the TimedVariable to this mode.
   * @param editingSignal to which this editing model operates.
   */
  public void setEditingSignal(TimedVariable editingSignal) {
    // Every edit works on getChunks().get(0), so exactly one chunk is required.
    if (editingSignal.getChunks().size() != 1) {
      throw new IllegalArgumentException(
          "Illegal number of chunks. Expected 1, found "
              + editingSignal.getChunks().size());
    }

    this.editingSignal = editingSignal;
    saveSignal();
  }

  /**
   * Save copy of TimedVariable
   */
  private void saveSignal() {
    savedSignal = editingSignal.clone();
  }

  /**
   * Return if model currently is in editing mode
   */
  public boolean isEditing() {
    return editing;
  }

  /**
   * Set if this model should be in editing mode
   */
  public void setEditing(boolean editing) {
    this.editing = editing;
  }

  /**
   * Revert changes on TimedVariable to the saved copy
   */
  public void revertEditing() {
    // The saved copy's chunks are put back, and then a fresh copy is saved, so the restored chunks
    // and the snapshot are not the same instance.
    editingSignal.removeAllChunks();
    editingSignal.addChunks(savedSignal.getChunks());
    saveSignal();
  }

  /**
   * Saves a copy of the editing chunk and computes how far the selected sample points may be moved
   * in time without passing their neighbours.
   */
  protected void startMove() {
    // All drag steps are computed from this snapshot rather than from the live chunk. Repeated
    // moveSelection calls therefore apply absolute deltas, not accumulated ones.
    this.dragSavedChunk = this.getEditingChunk().clone();

    if (getEditingChunk().isRegular()) {
      return;
    }

    List<Integer> selectedIndices = getSortedSelectedIndices();
    this.minTimeDelta = Long.MIN_VALUE;
    this.maxTimeDelta = Long.MAX_VALUE;
    for (int i : selectedIndices) {
      if (i > 0) {
        // minTimeDelta is the largest (least negative) gap to the previous point, found over all
        // selected points. For example, points at 100, 150 and 300 with 150 selected give a
        // minTimeDelta of -50 and a maxTimeDelta of 150.
        this.minTimeDelta =
            Math.max(this.dragSavedChunk.asTime(i - 1)
                - this.dragSavedChunk.asTime(i), this.minTimeDelta);
      }
      if (i < this.dragSavedChunk.getSamplePointSize() - 1) {
        this.maxTimeDelta =
            Math.min(this.dragSavedChunk.asTime(i + 1)
                - this.dragSavedChunk.asTime(i), this.maxTimeDelta);
      }
    }
  }

  protected void stopMove() {
    this.dragSavedChunk = null;
  }

  /**
   * Moves the selected sample points relative to the chunk saved by startMove().
   * @param timeDelta change in time to be applied
   * @param valueDelta change in value to be applied
   * @param valueStepsize step size the values are rounded to
   */
  protected void moveSelection(long timeDelta, double valueDelta,
      double valueStepsize) {
    if (this.dragSavedChunk == null) {
      return;
    }
    Chunk chunk = getEditingChunk();
    if (chunk.isRegular()) {
      timeDelta = 0;
    }
    else {
      timeDelta =
          Math.min(Math.max(timeDelta, this.minTimeDelta + 1),
              this.maxTimeDelta - 1);
    }

    List<Integer> selectedIndices = getSortedSelectedIndices();
    for (int i : selectedIndices) {
      SamplePoint samplePoint = new SamplePoint(this.dragSavedChunk);
      this.dragSavedChunk.getSamplePoint(i, samplePoint);

      double value = samplePoint.getValue().toDouble() + valueDelta;
      if (!chunk.isRegular()) {
        // Regular chunks keep their points, and the add below overwrites the value. Irregular
        // chunks remove the point first, because its time changes.
        chunk.removeAtIndex(i);
      }
      value = roundValue(value, valueStepsize);
      chunk.add(samplePoint.getTime() + timeDelta,
          Const.create(value, chunk.getDataType()));
    }
  }

  protected List<Integer> getSortedSelectedIndices() {
    List<Integer> selectedIndeces = new ArrayList<Integer>();

    // Indices at or past the chunk size are dropped. These can be selected when the table's entry
    // row is selected.
    for (int i = this.listSelectionModel.getMinSelectionIndex(); i <= this.listSelectionModel.getMaxSelectionIndex(); i++) {
      if (this.listSelectionModel.isSelectedIndex(i) && i < getEditingChunk().getSamplePointSize()) {
        selectedIndeces.add(i);
      }
    }
    return Collections.unmodifiableList(selectedIndeces);
  }

  protected void moveSelectionAsBellCurve(long timeN, double valueDelta,
      double precission) {
    Chunk chunk = getEditingChunk();
    double exponentialSpread = -5.0;

    if (this.listSelectionModel.isSelectionEmpty()) {
      return;
    }

    // Limit to selection:

    long selectionStartTime =
        this.dragSavedChunk.asTime(Math.min(this.listSelectionModel.getMinSelectionIndex(),
            this.dragSavedChunk.getSamplePointSize() - 1));
    long selectionEndTime =
        this.dragSavedChunk.asTime(Math.min(this.listSelectionModel.getMaxSelectionIndex(),
            this.dragSavedChunk.getSamplePointSize() - 1));

    // The peak time is clamped to the selection's time span and to 0 or above.
    timeN = Math.min(Math.max(Math.max(timeN, 0), selectionStartTime), selectionEndTime);

    List<Integer> selectedIndices = getSortedSelectedIndices();
    for (int i : selectedIndices) {
      SamplePoint currentSamplePoint = new SamplePoint(this.dragSavedChunk);
      this.dragSavedChunk.getSamplePoint(i, currentSamplePoint);

      double startValue =
          this.dragSavedChunk.getAsDouble(currentSamplePoint.getTime());

      double deltaEnd;
      if (!chunk.isRegular()) {
        chunk.removeAtIndex(i);
      }

      if (currentSamplePoint.getTime() < timeN) {
        deltaEnd = timeN - selectionStartTime;
      }
      else {
        deltaEnd = (timeN - selectionEndTime);
      }

      double resultDelta = valueDelta;
      // When the peak sits on an edge, that side has deltaEnd 0, and the full valueDelta is
      // applied there instead of dividing by zero.
      if (deltaEnd != 0) {
        // relativeDelta is 0 at the peak and ±1 at the selection edges. The factor exp(-5 r²) is
        // therefore 1 at the peak and about 0.0067 at the edges.
        double relativeDelta =
            (currentSamplePoint.getTime() - timeN) / deltaEnd;
        resultDelta =
            valueDelta * Math.exp(exponentialSpread * relativeDelta
                * relativeDelta);
      }

      resultDelta = roundValue(startValue + resultDelta, precission);
      chunk.add(currentSamplePoint.getTime(),
          Const.create(resultDelta, chunk.getDataType()));
    }
  }

  private double roundValue(double value, double precision) {
    // Rounds to the nearest multiple of precision: 7.3 with precision 2 gives 8, and 6.9 gives 6.
    // The floored remainder is used, so negative values round the same way.
    double diff = value - precision * Math.floor(value / precision);
    double mod = diff * 2 > precision ? precision : 0d;
    value = value - diff + mod;
    return value;
  }

  /**
   * Sets a new point at the given time, or modifies a point at the given location. Snaps to
   * grid on regular chunks.
   * @param timeN time of the point
   * @param value
   * @param stepsize
   */
  protected void createOrMoveSample(long timeN, double value, double stepsize) {
    Chunk chunk = getEditingChunk();
    if (timeN < 0) {
      return;
    }
    if (chunk == null) {
      return;
    }

    if (chunk instanceof Chunk.Regular) {
      Chunk.Regular regularChunk = (Chunk.Regular)chunk;
      if (chunk.contains(timeN)) {
        Const constOld =
            Const.create(roundValue(value, stepsize), chunk.getDataType());
        long chunkStepsize = regularChunk.getStepSize();
        // Snaps to the nearest grid point. With step 10, 14 becomes 10 and 16 becomes 20; an exact
        // half rounds down.
        long fillInValue = timeN - timeN % chunkStepsize;
        if (timeN % chunkStepsize * 2 > chunkStepsize) {
          fillInValue += chunkStepsize;
        }
        timeN = fillInValue;
        chunk.add(timeN, constOld);
      }
      // append at the end of the chunk
      else {
        long nearestTime = getNearestRegularTime(regularChunk, timeN);
        // Counts the number of grid steps from the current last point to the new end, so the
        // interpolation below never divides by zero.
        long additionalPointNumber =
            (nearestTime - chunk.getEndTime())
                / ((Chunk.Regular)chunk).getStepSize() + 1;
        // Interpolation starts from the current last point and ramps linearly up to the requested
        // value at the new end.
        long lastTimeStampOld =
            chunk.getEndTime() - ((Chunk.Regular)chunk).getStepSize();
        double oldMaxVal = chunk.getAsDouble(lastTimeStampOld);
        for (long i = 0; i <= additionalPointNumber; i++) {
          double newVal =
              oldMaxVal + i * (value - oldMaxVal) / additionalPointNumber;
          newVal = roundValue(newVal, stepsize);
          chunk.add(lastTimeStampOld + i * regularChunk.getStepSize(),
              Const.create(newVal, chunk.getDataType()));
        }
        // The point to select afterwards is taken as the last grid point.
        timeN = chunk.getEndTime() - chunk.getSuggestedStepSize();
      }
    }
    else {
      chunk.add(timeN,
          Const.create(roundValue(value, stepsize), chunk.getDataType()));
    }

    clearSelection();
    selectIndex(chunk.asSamplePointIndex(timeN));
  }

  private long getNearestRegularTime(Chunk.Regular regular, long time) {
    long chunkStepsize = regular.getStepSize();
    long nearestTime = time - time % chunkStepsize;
    if (time % chunkStepsize * 2 > chunkStepsize) {
      nearestTime += chunkStepsize;
    }
    return nearestTime;
  }

  /**
   * Deletes the selected sample points. In a regular chunk only points at the end can be deleted.
   */
  protected void deleteSelection() {
    Chunk chunk = getEditingChunk();
    // Must delete point at last position in regular chunk. This operation will
    // shorten the chunk!
    if (chunk instanceof Chunk.Regular) {
      List<Integer> selectedIndices = new ArrayList<Integer>(getSortedSelectedIndices());
      // Runs from the highest index down. A regular chunk can only shrink at its end, so the loop
      // stops at the first selected point that is not the current last one.
      for (int i = selectedIndices.size() - 1; i >= 0; i--) {
        int idx = selectedIndices.get(i);
        if (idx != chunk.getSamplePointSize() - 1) {
          return;
        }
        deselectIndex(idx);
        chunk.removeAtIndex(idx);
      }
    }
    // delete points in other chunk types:
    else {
      List<Integer> selectedIndeces = new ArrayList<Integer>(getSortedSelectedIndices());
      // Deleting in descending order keeps the indices that are still pending valid.
      for (int i = selectedIndeces.size() - 1; i >= 0; i--) {
        int idx = selectedIndeces.get(i);
        deselectIndex(idx);
        chunk.removeAtIndex(idx);
      }
    }
    clearSelection();
  }

  /**
   * Switches the selected flag of sample point at a certain index
   */
  public void swapIndexSelection(int index) {
    if (this.listSelectionModel.isSelectedIndex(index)) {
      deselectIndex(index);
    }
    else {
      selectIndex(index);
    }
  }

  /**
   * Sets the selection flag of a sample point at certain index to true.
   */
  public void selectIndex(int index) {
    this.listSelectionModel.addSelectionInterval(index, index);
  }

  /**
   * Sets the selection flag of a sample point at certain index to false
   */
  public void deselectIndex(int index) {
    this.listSelectionModel.removeSelectionInterval(index, index);
  }

  /**
   * Switches the selected flag of sample points at a certain indices
   */
  public void swapIndicesSelection(Set<Integer> indices) {
    for (Integer i : indices) {
      if (this.listSelectionModel.isSelectedIndex(i)) {
        deselectIndex(i);
      }
      else {
        selectIndex(i);
      }
    }
  }

  /**
   * Sets the selection flag of sample points at certain indices to false
   */
  public void deselectIndices(Set<Integer> indices) {
    for (Integer i : indices) {
      deselectIndex(i);
    }
  }

  /**
   * Sets the selection flag of sample points at certain indices to true
   */
  public void selectIndices(Set<Integer> indices) {
    for (Integer i : indices) {
      selectIndex(i);
    }
  }

  /**
   * Sets the selection flag of all sample points to false
   */
  public void clearSelection() {
    this.listSelectionModel.clearSelection2();
  }

  /**
   * Test for existing selected sample points
   * @return true if points are selected
   */
  public boolean areIndicesSelected() {
    return !this.listSelectionModel.isSelectionEmpty();
  }

  protected Chunk getEditingChunk() {
    return (this.editingSignal.getChunks().get(0));
  }

  public boolean isLastIndexSelected() {
    return this.listSelectionModel.isSelectedIndex(getEditingChunk().getSamplePointSize() - 1);
  }

}
