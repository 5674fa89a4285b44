package com.zalnezo.tpt.testdata.viewer;

import com.zalnezo.tpt.base.typesandconsts.BaseType;
import com.zalnezo.tpt.base.typesandconsts.Const;
import com.zalnezo.tpt.testdata.Chunk;
import com.zalnezo.tpt.testdata.SamplePoint;
import com.zalnezo.tpt.testdata.SignalEvent;
import com.zalnezo.tpt.testdata.SignalListener;

import java.util.LinkedList;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * This class serves as 'adapter' between the {@link Chunk} class which is the representation of
 * data in {@link TestData} and the {@link TableModel} which is necessary to allow editing the data
 * using a 'Swing' {@link JTable}.
 */
public class ChunkTableModel implements TableModel {

  /**
   * The time scale as which the time dimension is shown in the JTable {@link JTable}.
   */
  public enum TimeScale {
    NANOSEC, MILLISEC, SEC;

    /**
     * Get the data type of the time column.
     * @return NANOSEC=Long.class, MILLISEC=Double.class, SEC=Double.class
     */
    protected Class getDataType() {
      switch (this) {
      case NANOSEC:
        return Long.class;
      case MILLISEC:
        return Double.class;
      case SEC:
        return Double.class;
      default:
        throw new RuntimeException("Missing enum type");
      }
    }

    /**
     * Get the header name to be shown as first column header.
     * @return NANOSEC="Time [ns]", MILLISEC="Time [ms]", SEC="Time [sec]"
     */
    protected String getHeaderName() {
      switch (this) {
      case NANOSEC:
        return "Time [ns]";
      case MILLISEC:
        return "Time [ms]";
      case SEC:
        return "Time [sec]";
      default:
        throw new RuntimeException("Missing enum type");
      }
    }

    /**
     * Unit adaptation for nanosec.
     * @param time in nanosec
     * @return given nanosec value if this.equals(NANOSEC), else converted time value or null if
     *         given nanosec value is null.
     */
    protected Object getTimeValue(Long time) {
      if (time == null) {
        return null;
      }
      switch (this) {
      case NANOSEC:
        return time;
      case MILLISEC:
        // Divides by 1e3, so a time of 2500000 ns shows as 2500.0 in this column. The stored value
        // is treated as microsecond-like at this scale; keep it in step with getValueTime.
        return (double)time / 1e3;
      case SEC:
        // Divides by 1e6, so 2500000 becomes 2.5. This must stay the exact inverse of getValueTime
        // for SEC.
        return (double)time / 1e6;
      default:
        throw new RuntimeException("Missing enum type");
      }
    }

    /**
     * Revert unit adaption conversion.
     * @param value given time amount in the current unit
     * @return given time amount as nanosec
     */
    protected long getValueTime(Object value) {
      switch (this) {
      case NANOSEC:
        // Unboxing a null value throws NullPointerException, so the time column of the last row
        // cannot be cleared back to null through this method.
        return (Long)value;
      case MILLISEC:
        // Inverse of getTimeValue: 2500.0 * 1e3 gives 2500000. The product is rounded, so 2.3
        // gives 2300 and not 2299. A value that is not a Double throws ClassCastException, and null
        // throws NullPointerException.
        return Math.round((Double)value * 1e3);
      case SEC:
        return Math.round((Double)value * 1e6);
      default:
        throw new RuntimeException("Missing enum type");
      }
    }
  }

  private Chunk chunk;
  private List<TableModelListener> listeners =
      new LinkedList<TableModelListener>();
  private TimeScale timeScale = TimeScale.SEC;

  // dummy values for last row in rows used for editing
  private Long newTime;
  private Const newValue;

  private SignalListener signalListener;
  private ListSelectionModel listSelectionModel;

  /**
   * Create a TableModel for the given Chunk.
   * @param chunk {@link Chunk} with the data to edit
   * @param listSelectionModel the list selection model use for the table showing the table model.
   *          Its selection is updated when a value is set in the last row.
   */
  public ChunkTableModel(Chunk chunk, ListSelectionModel listSelectionModel) {
    this.listSelectionModel = listSelectionModel;
    this.signalListener = new SignalListener() {

      public void reactToChange(SignalEvent e) {
        switch (e.getType()) {
        case CONTENT:
          fireTableModelEvent(true);
          break;
        default:
          fireTableModelEvent(false);
          break;
        }

      }

    };

    // setChunk registers signalListener, so the listener has to be created before this call.
    setChunk(chunk);
  }

  /**
   * @see javax.swing.table.TableModel#addTableModelListener(javax.swing.event.TableModelListener)
   */
  public void addTableModelListener(TableModelListener l) {
    listeners.add(l);
  }

  public Chunk getChunk() {
    return chunk;
  }

  /**
   * @see javax.swing.table.TableModel#getColumnClass(int)
   */
  public Class<?> getColumnClass(int columnIndex) {
    switch (columnIndex) {
    case 0:
      return timeScale.getDataType();
    case 1:
      return isFloatingChunk(chunk) ? Double.class : Long.class;
    default:
      throw new IllegalArgumentException("columnIndex");
    }
  }

  /**
   * @see javax.swing.table.TableModel#getColumnCount()
   */
  public int getColumnCount() {
    return 2; // time + value
  }

  /**
   * @see javax.swing.table.TableModel#getColumnName(int)
   */
  public String getColumnName(int columnIndex) {
    switch (columnIndex) {
    case 0:
      return timeScale.getHeaderName();
    case 1:
      return "Value";
    default:
      throw new IllegalArgumentException("columnIndex");
    }
  }

  /**
   * @see javax.swing.table.TableModel#getRowCount()
   */
  public int getRowCount() {
    // The extra row is a blank entry row backed by newTime and newValue. It is not a sample point,
    // so every index lookup into the chunk must first check isLastRow.
    return chunk.getSamplePointSize() + 1; // for new points to allow editing
  }

  public TimeScale getTimeScale() {
    return timeScale;
  }

  /**
   * @see javax.swing.table.TableModel#getValueAt(int, int)
   */
  public Object getValueAt(int rowIndex, int columnIndex) {
    Long timeNS;
    Const value;
    if (isLastRow(rowIndex)) {
      // On a regular chunk the time of a new point is fixed, so it is taken from the chunk's end
      // time each time the row is read, and kept in newTime for setValueAt.
      if (chunk.isRegular()) {
        newTime = chunk.getEndTime();
      }
      timeNS = newTime;
      value = newValue;
    }
    else {
      SamplePoint samplePoint = new SamplePoint(chunk);
      chunk.getSamplePoint(rowIndex, samplePoint);
      timeNS = samplePoint.getTime();
      value = samplePoint.getValue();
    }
    switch (columnIndex) {
    case 0:
      return timeScale.getTimeValue(timeNS);
    case 1:
      return getValue(value);
    default:
      throw new IllegalArgumentException("columnIndex");
    }

  }

  private boolean isLastRow(int rowIndex) {
    // Uses >= rather than ==, so any index past the end is also treated as the entry row instead
    // of being read from the chunk.
    return rowIndex >= chunk.getSamplePointSize();
  }

  private boolean isFloatingChunk(Chunk chunk) {
    return chunk.getDataType() == BaseType.FLOAT
        || chunk.getDataType() == BaseType.DOUBLE;
  }

  private Object getValue(Const value) {
    if (value == null) {
      return value;
    }
    if (isFloatingChunk(chunk)) {
      return value.toDouble();
    }
    else {
      // Non-floating chunks are shown as a Long, truncated toward zero. This matches getConst,
      // which expects a Long back for these chunks.
      return (long)value.toDouble();
    }
  }

  private Const getConst(Object value) {
    if (value == null) {
      return null;
    }
    if (isFloatingChunk(chunk)) {
      // The cell value must be a Double for FLOAT and DOUBLE chunks and a Long otherwise. Any
      // other type throws ClassCastException.
      return Const.create((Double)value, chunk.getDataType());
    }
    else {
      return Const.create((Long)value, chunk.getDataType());
    }
  }

  /**
   * @see javax.swing.table.TableModel#isCellEditable(int, int)
   */
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    switch (columnIndex) {
    case 0:
      // Times on a regular chunk follow from its grid, so only irregular chunks let the user edit
      // the time column.
      return !chunk.isRegular();
    case 1:
      return true;
    default:
      throw new IllegalArgumentException("columnIndex");
    }
  }

  /**
   * @see javax.swing.table.TableModel#removeTableModelListener(javax.swing.event.TableModelListener)
   */
  public void removeTableModelListener(TableModelListener l) {
    listeners.remove(l);
  }

  /**
   * Set the new chunk to edit
   * @param chunk internal representation of data to be edited here
   */
  public void setChunk(Chunk chunk) {
    if (chunk == null) {
      throw new NullPointerException();
    }
    if (this.chunk != null) {
      // Detaches from the previous chunk, so its events no longer reach this model's listeners.
      this.chunk.removeSignalListener(signalListener);
    }
    this.chunk = chunk;
    this.chunk.addSignalListener(signalListener);
  }

  public void setTimeScale(TimeScale timeScale) {
    this.timeScale = timeScale;
  }

  /**
   * Set a value. The last row collects newTime/newValue and adds them as a sample point once both
   * are non-null.
   * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
   */
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    int newSelectionRow = rowIndex;
    if (isLastRow(rowIndex)) {
      switch (columnIndex) {
      case 0:
        // Each column of the entry row is buffered separately. A point is added only once both
        // time and value have been set, in either order.
        newTime = timeScale.getValueTime(aValue);
        break;
      default:
        newValue = getConst(aValue);
        break;
      }
      if (newTime != null && newValue != null) {
        chunk.add(newTime, newValue);
        // Compared by value after unboxing to long. If the new time is the new end time, the point
        // was appended, and the selection moves to the fresh entry row below it.
        boolean addedAtEnd = newTime == chunk.getEndTime();
        if (addedAtEnd) {
          newSelectionRow = rowIndex + 1;
        } else {
          newSelectionRow = chunk.asSamplePointIndex(newTime);
        }
        // The buffer must be cleared before the event fires, so that listeners repainting the
        // entry row see it empty.
        resetNewValue();
        fireTableModelEvent(false);
      }
      // clearSelection is called before the new row is selected. The EditingModel selection model
      // ignores clearSelection, so with that model the earlier rows stay selected.
      listSelectionModel.clearSelection();
      listSelectionModel.addSelectionInterval(newSelectionRow, newSelectionRow);
    }
    else {
      SamplePoint samplepoint = new SamplePoint(chunk);
      chunk.getSamplePoint(rowIndex, samplepoint);
      switch (columnIndex) {
      // Time
      case 0:
        // Irregular chunk
        if (!chunk.isRegular()) {
          // first store the value currently stored on the changed time
          Const value = samplepoint.getValue();
          // Only reached when isRegular() is false, which is taken to mean the chunk is a
          // Chunk.Irregular.
          Chunk.Irregular chunkIrregular = (Chunk.Irregular)chunk;
          // convert the new time before the point goes, so a value that can't be converted keeps it
          long time = timeScale.getValueTime(aValue);
          // remove sample point representing current time ...
          chunkIrregular.removeAtIndex(rowIndex);
          // and add it with new time
          chunkIrregular.add(time, value);
          fireTableModelEvent(false);
        }
        else {
          throw new RuntimeException("unchangable column");
        }
        break;
      // Value
      case 1:
        Const value = getConst(aValue);
        if (value != null) {
          // Add on an existing time overwrites that point's value. A null cell value leaves the
          // point unchanged.
          chunk.add(samplepoint.getTime(), value);
        }
        break;
      default:
        throw new IllegalArgumentException("columnIndex");
      }
    }

  }

  /**
   * Informs all listeners that table data has been changed.
   */
  protected void fireTableModelEvent(boolean identificationChanged) {
    TableModelEvent event = null;
    if (identificationChanged) {
      // A TableModelEvent with no range means the whole table, structure included, may have
      // changed.
      event = new TableModelEvent(this);
    }
    else {
      // Covers rows 0 through getSamplePointSize(), which is the last real row plus the entry row.
      event =
          new TableModelEvent(this, 0, chunk.getSamplePointSize());
    }

    for (TableModelListener listener : listeners) {
      listener.tableChanged(event);
    }
  }

  private void resetNewValue() {
    newTime = null;
    newValue = null;
  }

}
