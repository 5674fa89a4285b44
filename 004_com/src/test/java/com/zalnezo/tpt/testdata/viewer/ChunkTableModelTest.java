/*
 * Drives ChunkTableModel over small integer chunks, either through a JTable editor or through
 * setValueAt directly. Column 0 holds the time and column 1 the value.
 */
package com.zalnezo.tpt.testdata.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnezo.tpt.testdata.Chunk;
import com.zalnezo.tpt.testdata.ChunkFactory;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

public class ChunkTableModelTest {

    @Test
    public void editingValueOfIntegerChunkStoresIt() {
        Chunk.IINT32 chunk = ChunkFactory.createIINT32();
        chunk.add(0, 5);
        JTable table = new JTable(new ChunkTableModel(chunk, new DefaultListSelectionModel()));
        // editCellAt installs the text field editor; stopCellEditing must accept "7", and the
        // model then returns it as a long.
        table.editCellAt(0, 1);
        ((JTextField) table.getEditorComponent()).setText("7");
        assertTrue(table.getCellEditor().stopCellEditing());
        assertEquals(7L, table.getValueAt(0, 1));
    }

    @Test
    public void clearingTimeOfIrregularPointKeepsThePoint() {
        Chunk.IINT32 chunk = ChunkFactory.createIINT32();
        chunk.add(0, 5);
        chunk.add(10, 6);
        ChunkTableModel model = new ChunkTableModel(chunk, new DefaultListSelectionModel());
        // With the nanosecond scale, time 10 is shown as 10.
        model.setTimeScale(ChunkTableModel.TimeScale.NANOSEC);
        try {
            model.setValueAt(null, 1, 0);
        } catch (NullPointerException e) {
            // an empty time is not taken
        }
        assertEquals(2, chunk.getSamplePointSize());
        assertEquals(10L, model.getValueAt(1, 0));
    }

    @Test
    public void timeTypedInSecondsIsStoredExactly() {
        Chunk.IINT32 chunk = ChunkFactory.createIINT32();
        chunk.add(0, 5);
        ChunkTableModel model = new ChunkTableModel(chunk, new DefaultListSelectionModel());
        // A time entered in seconds as 1.001 must become exactly 1001000, with no floating-point
        // rounding.
        model.setValueAt(1.001, 0, 0);
        assertEquals(1001000L, chunk.getStartTime());
    }

    @Test
    public void valueTypedInEntryRowAfterLastPointWasDeletedIsAppended() {
        Chunk.RINT32 chunk = ChunkFactory.createRINT32();
        chunk.setStartTime(0);
        chunk.setStepSize(10);
        chunk.add(5);
        chunk.add(6);
        ChunkTableModel model = new ChunkTableModel(chunk, new DefaultListSelectionModel());
        // Row 2 is one past the two points, that is, the entry row; once point 1 is removed, row 1
        // is the entry row, and a value typed there is appended at start plus step, which is 10.
        model.getValueAt(2, 0);
        chunk.removeAtIndex(1);
        model.getValueAt(1, 0);
        model.setValueAt(9L, 1, 1);
        assertEquals(2, chunk.getSamplePointSize());
        assertEquals(9.0, chunk.getAsDouble(10), 0.0);
    }
}
