package com.zalnezo.tpt.testdata.viewer;

import com.zalnezo.tpt.testdata.Chunk;
import com.zalnezo.tpt.testdata.Signal;
import com.zalnezo.tpt.testdata.SignalEvent;
import com.zalnezo.tpt.testdata.SignalListener;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * This panel shows the table of a {@link Signal} with one chunk in it. The chunk is edited
 * using the given {@link EditingModel}. A signal with more than one chunk can't be edited with this
 * panel.
 */
public class SignalEditorTable extends JPanel {

  /** The signal edited in this panel. */
  private Signal signal;

  /** The table to show the chunk samples. */
  protected JTable table;

  /** The model used for editing the chunk samples. */
  protected EditingModel editingModel;

  /** The model to access the chunk samples. */
  protected ChunkTableModel tableModel;

  /**
   * Creates the new panel. Use {@link #setSignal(Signal)} to set the signal to edit.
   * 
   * @param editingModel
   *          the chunk editing model
   */
  public SignalEditorTable(EditingModel editingModel) {
    this.editingModel = editingModel;
    initialize();
  }

  /**
   * Sets the signal to edit.
   * 
   * @param signal
   *          the signal
   * @throws IllegalArgumentException
   *           if number of chunks is not 1
   */
  public void setSignal(Signal signal) {
    // The single-chunk rule is checked before anything is stored, so a rejected signal leaves the
    // panel unchanged. A null signal fails here as well.
    if (signal.getChunks().size() != 1) {
      throw new IllegalArgumentException("Illegal number of chunks. Expected 1, found "
          + signal.getChunks().size());
    }
    this.signal = signal;
    // Keeps the table on the signal's only chunk when a chunk is replaced. While the signal has
    // any other number of chunks, the table keeps showing the chunk it had.
    signal.addSignalListener(new SignalListener() {

      public void reactToChange(SignalEvent signalEvent) {
        if ((signalEvent.getType() == SignalEvent.Type.CHUNK_ADDED || signalEvent.getType() == SignalEvent.Type.CHUNK_REMOVED)
            && SignalEditorTable.this.signal == signal && signal.getChunks().size() == 1) {
          tableModel.setChunk(signal.getChunks().get(0));
        }
      }
    });
    // The table model shares the editing model's selection model, so row selection in the table
    // and the editing selection are the same.
    tableModel = new ChunkTableModel(signal.getChunks().get(0), editingModel.getListSelectionModel());
    tableModel.setTimeScale(ChunkTableModel.TimeScale.NANOSEC);
    table.setModel(tableModel);
  }

  /**
   * Returns the edited signal.
   * 
   * @return the edited signal or {@code null} if no signal was set
   */
  public Signal getSignal() {
    return signal;
  }

  /** Create all components. */
  private void initialize() {
    table = new JTable();
    table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    // Shared selection model: deleteSelection acts on exactly the rows selected in this table.
    table.setSelectionModel(editingModel.getListSelectionModel());
    table.addKeyListener(new KeyAdapter() {

      @Override
      public void keyReleased(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_DELETE) {
          // delete
          if (tableModel != null) {
            if (showDeleteDialog()) {
              // A running cell edit is cancelled first so it is not committed into rows that are
              // about to be removed.
              if (table.getCellEditor() != null) {
                table.getCellEditor().cancelCellEditing();
              }
              int column = table.getSelectedColumn();
              // Row and column are captured before deleting and restored afterwards, so the cursor
              // stays where the deleted rows were. For example, with 5 rows and row 7 reported,
              // row 4 is used.
              int row = Math.min(table.getSelectedRow(), tableModel.getRowCount() - 1);
              editingModel.deleteSelection();
              table.getColumnModel().getSelectionModel().setSelectionInterval(column, column);
              table.getSelectionModel().setSelectionInterval(row, row);
            }
          }
        }
      }

    });
    JScrollPane chunkScrollPane = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    setLayout(new BorderLayout());
    add(chunkScrollPane);
  }

  /**
   * Shows a dialog for confirming the deletion of samples.
   * 
   * @return {@code true} if deletion is confirmed
   */
  protected boolean showDeleteDialog() {
    return JOptionPane.showConfirmDialog(this, "Delete the selected samples?", "Delete Samples",
        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
  }

}
