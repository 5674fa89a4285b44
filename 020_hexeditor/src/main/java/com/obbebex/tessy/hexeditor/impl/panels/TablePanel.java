/*
 * Shows a byte buffer as three side-by-side tables of offsets, hex cells and characters, each row
 * covering BYTES_PER_ROW bytes, and lets the user edit it from the keyboard or a context menu. A
 * three-column grid puts three header-only tables on the first row and the three data tables below
 * them, so the tables must be created in that order. One table cursor per data table is kept in
 * step by select(int), which maps a single buffer index to a row and column in each table and
 * stores it in selectionIndex. Edits go to the controller, and refresh() reloads every table from
 * the buffer and reselects the stored index. Typed hex digits stay in the hex cell until a whole
 * cell is entered or Enter commits them.
 */
package com.obbebex.tessy.hexeditor.impl.panels;

import com.obbebex.tessy.hexeditor.impl.core.Base;
import com.obbebex.tessy.hexeditor.impl.core.HexEditor;
import com.obbebex.tessy.hexeditor.impl.core.Pref;
import com.obbebex.tessy.hexeditor.impl.core.Util;
import com.obbebex.tessy.hexeditor.impl.dialogs.DeleteDialog;
import com.obbebex.tessy.hexeditor.impl.dialogs.GotoDialog;
import com.obbebex.tessy.hexeditor.impl.dialogs.InsertDialog;
import com.obbebex.tessy.hexeditor.impl.panels.labelprovider.CharTableLabelProvider;
import com.obbebex.tessy.hexeditor.impl.panels.labelprovider.HexTableLabelProvider;
import com.obbebex.tessy.hexeditor.impl.panels.labelprovider.OffsetTableLabelProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class TablePanel extends AbstractHexPanel {

    private TableViewer offsetViewer;
    private TableViewer hexViewer;
    private TableViewer charViewer;
    private Table dummyHexTable;
    private TableCursor hexCursor;
    private TableCursor charCursor;
    private TableCursor offsetCursor;
    private HexCursorKeyListener hexKeyListener;
    /**
     * Maps each table cursor to the viewer it moves over, so colouring, visibility and selection
     * listeners can be applied to all three in one loop.
     */
    private Map<TableCursor, TableViewer> cursors;
    private Menu menu;
    /**
     * Kept so refreshBaseMenuSelection can mark the radio item of the current base.
     */
    private Menu baseMenu; //set base submenu
    /**
     * Buffer index of the selected byte, never a cell index; it is clamped into range by
     * select(int) and reset to 0 when the buffer becomes empty.
     */
    private int selectionIndex;


    /**
     * The order is needed: cursors must exist before createMenu attaches the menu to them and
     * before setColors walks the cursors map, and the size is computed only once all tables and
     * columns are in place.
     */
    public TablePanel(Composite parent, int style, HexEditor editor) {
        super(parent, style, editor);
        setLayout();
        createTables();
        createTableCursors();
        createMenu();
        setColors();
        computeSize();
    }

    /**
     * Sizes the panel to its preferred size, which depends on the current column count and widths.
     */
    private void computeSize() {
        setSize(computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    private void setLayout() {
        GridLayout layout = new GridLayout();
        // Three columns make the header-only tables fill the first grid row and the data tables
        // the second, because children are laid out in creation order.
        layout.numColumns = 3;
        layout.horizontalSpacing = 2;
        layout.verticalSpacing = 0;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        setLayoutData(layoutData);
    }

    private void createTables() {
        createDummyOffsetTable();
        createDummyHexTable();
        createDummyCharTable();
        createOffsetTable();
        createHexTable();
        createCharTable();
    }

    private void createDummyOffsetTable() {
        // Holds only the visible "Offset" header; the real offset table below hides its own header
        // and scrolls with no bar.
        Table dummy = new Table(this, SWT.HIDE_SELECTION | SWT.NO_SCROLL);
        dummy.setHeaderVisible(true);
        dummy.setFont(editor.font);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
        // A small height hint keeps this table down to its header strip.
        layoutData.heightHint = 5;
        dummy.setLayoutData(layoutData);
        TableColumn column = new TableColumn(dummy, SWT.LEFT);
        column.setText("Offset");
        column.setWidth(Pref.OFFSET_COLUMN_WIDTH);
        column.setResizable(false);
    }

    private void createOffsetTable() {
        // VIRTUAL lets the viewer fill rows on demand from the row-index input set in refresh.
        offsetViewer = new TableViewer(this, SWT.VIRTUAL | SWT.HIDE_SELECTION | SWT.NO_SCROLL);
        Table offsetTable = offsetViewer.getTable();
        offsetTable.setHeaderVisible(false);
        offsetTable.setFont(editor.font);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, true);
        layoutData.widthHint = Pref.OFFSET_COLUMN_WIDTH;
        offsetTable.setLayoutData(layoutData);
        createOffsetTableHeader();
        offsetViewer.setContentProvider(new ArrayContentProvider());
        offsetViewer.setLabelProvider(new OffsetTableLabelProvider(buffer));
    }

    private void createDummyHexTable() {
        // Kept in a field because its columns must be rebuilt whenever the base changes the cell
        // count or width.
        dummyHexTable = new Table(this, SWT.HIDE_SELECTION | SWT.NO_SCROLL);
        dummyHexTable.setHeaderVisible(true);
        dummyHexTable.setFont(editor.font);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
        layoutData.heightHint = 5;
        dummyHexTable.setLayoutData(layoutData);
        createDummyHexTableHeader();
    }

    private void createHexTable() {
        hexViewer = new TableViewer(this, SWT.VIRTUAL | SWT.HIDE_SELECTION | SWT.NO_SCROLL);
        Table hexTable = hexViewer.getTable();
        hexTable.setHeaderVisible(false);
        hexTable.setFont(editor.font);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, true);
        hexTable.setLayoutData(layoutData);
        createHexTableHeader();
        hexViewer.setContentProvider(new ArrayContentProvider());
        hexViewer.setLabelProvider(new HexTableLabelProvider(editor, buffer));
    }

    private void createDummyCharTable() {
        // The only table given a vertical scroll bar; its header width of 320 is fixed and does
        // not follow the encoding column width.
        Table dummy = new Table(this, SWT.HIDE_SELECTION | SWT.V_SCROLL);
        dummy.setHeaderVisible(true);
        dummy.setFont(editor.font);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
        layoutData.heightHint = 5;
        dummy.setLayoutData(layoutData);
        TableColumn column = new TableColumn(dummy, SWT.LEFT);
        column.setText("ASCII");
        column.setWidth(320);
        column.setResizable(false);
    }

    private void createCharTable() {
        charViewer = new TableViewer(this, SWT.VIRTUAL | SWT.HIDE_SELECTION | SWT.NO_SCROLL);
        Table charTable = charViewer.getTable();
        charTable.setHeaderVisible(true);
        charTable.setFont(editor.font);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        charTable.setLayoutData(layoutData);
        createCharTableHeader();
        charViewer.setContentProvider(new ArrayContentProvider());
        charViewer.setLabelProvider(new CharTableLabelProvider(buffer));
    }

    private void createOffsetTableHeader() {
        TableColumn column = new TableColumn(offsetViewer.getTable(), SWT.LEFT);
        column.setText("Offset");
        column.setResizable(false);
        column.setWidth(Pref.OFFSET_COLUMN_WIDTH);
    }

    private void createDummyHexTableHeader() {
        // One column per cell of the current base, headed by the cell number in upper-case hex, so
        // both the count and the width change with the base.
        for (int i = 0; i < editor.getBase().cellsPerRow; i++) {
            TableColumn column = new TableColumn(dummyHexTable, SWT.LEFT);
            column.setResizable(false);
            column.setText(Integer.toHexString(i).toUpperCase());
            column.setAlignment(SWT.LEFT);
            column.setWidth(editor.getBase().columnWidth);
        }
    }

    private void createHexTableHeader() {
        for (int i = 0; i < editor.getBase().cellsPerRow; i++) {
            TableColumn column = new TableColumn(hexViewer.getTable(), SWT.LEFT);
            column.setResizable(false);
            column.setText(Integer.toHexString(i).toUpperCase());
            column.setAlignment(SWT.LEFT);
            column.setWidth(editor.getBase().columnWidth);
        }
    }

    private void deleteHexTableHeader() {
        for (TableColumn column : hexViewer.getTable().getColumns())
            column.dispose();
    }

    private void deleteDummyHexTableHeader() {
        for (TableColumn column : dummyHexTable.getColumns())
            column.dispose();
    }

    /**
     * Used after a base change: both hex tables drop their old columns and are rebuilt for the new
     * base's cells per row, then the panel is resized to fit.
     */
    public void recreateHexTableHeader() {
        deleteDummyHexTableHeader();
        deleteHexTableHeader();
        createDummyHexTableHeader();
        createHexTableHeader();
        computeSize();
    }

    private void createCharTableHeader() {
        // Unlike the hex table, the char table always has one column per byte, so its column index
        // equals the byte's position in the row.
        for (int i = 0; i < Pref.BYTES_PER_ROW; i++) {
            TableColumn column = new TableColumn(charViewer.getTable(), SWT.LEFT);
            column.setResizable(false);
            column.setText(Integer.toHexString(i).toUpperCase());
            column.setWidth(Pref.ENCODING_COLUMN_WIDTH);
            column.setAlignment(SWT.LEFT);
            column.setMoveable(false);
        }
        charViewer.getTable().setHeaderVisible(false);
    }

    private void createTableCursors() {
        cursors = new HashMap<TableCursor, TableViewer>();
        hexCursor = new TableCursor(hexViewer.getTable(), SWT.NONE);
        charCursor = new TableCursor(charViewer.getTable(), SWT.NONE);
        offsetCursor = new TableCursor(offsetViewer.getTable(), SWT.NONE);
        cursors.put(hexCursor, hexViewer);
        cursors.put(charCursor, charViewer);
        cursors.put(offsetCursor, offsetViewer);
        // Each cursor uses the editor font so its overlay text lines up with the cells below it.
        for (TableCursor cursor : cursors.keySet())
            cursor.setFont(editor.font);
        addSelectionListeners();
        addKeyListeners();
    }

    /**
     * Used to hide the cursors while the buffer is empty, since there is then no byte for them to
     * mark.
     */
    private void showTableCursors(boolean show) {
        for (TableCursor cursor : cursors.keySet())
            cursor.setVisible(show);
    }

    private void createMenu() {
        menu = new Menu(getShell(), SWT.POP_UP);
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText("Insert/Append...");
        item.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                new InsertDialog(getShell(), editor).open();
            }
        });
        item = new MenuItem(menu, SWT.PUSH);
        item.setText("Delete...");
        item.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                new DeleteDialog(getShell(), editor).open();
            }
        });
        new MenuItem(menu, SWT.SEPARATOR);
        createBaseSubMenu(menu);   //set base
        new MenuItem(menu, SWT.SEPARATOR);
        item = new MenuItem(menu, SWT.PUSH);
        item.setText("Undo");
        item.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                controler.undo();
            }
        });
        item = new MenuItem(menu, SWT.PUSH);
        item.setText("Redo");
        item.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                controler.redo();
            }
        });
        new MenuItem(menu, SWT.SEPARATOR);
        item = new MenuItem(menu, SWT.PUSH);
        item.setText("Goto...");
        item.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                new GotoDialog(getShell(), editor).open();
            }
        });
        // The enabled state is set each time the menu opens; the item positions count separators,
        // so index 1 is Delete, 5 is Undo and 6 is Redo, and adding or moving an item changes
        // these indices.
        menu.addMenuListener(new MenuAdapter() {
            public void menuShown(MenuEvent e) {
                MenuItem[] items = menu.getItems();
                // Delete is offered only when the buffer has at least one byte.
                items[1].setEnabled(buffer.size() > 0);
                items[5].setEnabled(!controler.isEmptyUndo());
                items[6].setEnabled(!controler.isEmptyRedo());
            }
        });
        hexCursor.setMenu(menu);
        charCursor.setMenu(menu);
        hexViewer.getTable().setMenu(menu);
        charViewer.getTable().setMenu(menu);
    }

    /**
     * Item i is built from Base.getAll()[i], and both the click check here and
     * refreshBaseMenuSelection compare i with the base's ordinal, so the array order must match
     * the ordinal order.
     */
    private void createBaseSubMenu(Menu parent) {
        final MenuItem item = new MenuItem(parent, SWT.CASCADE);
        item.setText("Set Base");
        baseMenu = new Menu(item);
        final Base[] bases = Base.getAll();
        for (int i = 0; i < bases.length; i++) {
            final int index = i;

            MenuItem baseMenuItem = new MenuItem(baseMenu, SWT.RADIO);
            baseMenuItem.setText(bases[i].name);
            baseMenuItem.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // Clicking the base that is already active does nothing, so no base change
                    // reaches the controller.
                    if (editor.getBase().ordinal() == index)
                        return;
                    controler.changeBase(bases[index]);
                }
            });
        }
        item.setMenu(baseMenu);
    }

    /**
     * Sets exactly one radio item, the one whose position equals the current base ordinal, and
     * clears the rest.
     */
    private void refreshBaseMenuSelection() {
        MenuItem[] items = baseMenu.getItems();
        for (int i = 0; i < items.length; i++) {
            if (i == editor.getBase().ordinal())
                items[i].setSelection(true);
            else
                items[i].setSelection(false);
        }
    }

    private void setColors() {
        for (final TableCursor cursor : cursors.keySet()) {
            cursor.setBackground(editor.getColor(Pref.TABLECURSOR_BACKGROUND));
            cursor.setForeground(editor.getColor(Pref.TABLECURSOR_FOREGROUND));
            cursors.get(cursor).getTable().setBackground(editor.getColor(Pref.TABLE_BACKGROUND));
        }
    }

    private void addSelectionListeners() {
        for (final TableCursor cursor : cursors.keySet()) {
            cursor.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // A click or arrow move on any cursor becomes a buffer index through
                    // select(cursor, table), which then moves the other two cursors to the same
                    // byte.
                    TablePanel.this.select(cursor, cursors.get(cursor).getTable());
                    // Any pending typed hex digits are dropped and the tables redrawn.
                    hexKeyListener.disposeText();
                }
            });
        }
    }

    private void addKeyListeners() {
        hexKeyListener = new HexCursorKeyListener();
        hexCursor.addKeyListener(hexKeyListener);
        hexCursor.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                // On focus the selection snaps back to the first byte of its hex cell, so edits
                // always start at a cell boundary.
                reselectHexCell();
            }

            public void focusLost(FocusEvent e) {
                hexKeyListener.disposeText();
            }
        });
        charCursor.addKeyListener(new CharCursorKeyListener());
    }

    @Override
    public void refresh() {
        // All three viewers get the same row-index array, so their rows stay aligned; the label
        // providers turn each index into that row's text.
        Object[] rowIndices = getRowIndices();
        offsetViewer.setInput(rowIndices);
        hexViewer.setInput(rowIndices);
        charViewer.setInput(rowIndices);
        refreshBaseMenuSelection();
        if (buffer.size() == 0) {
            showTableCursors(false);
            selectionIndex = 0;
        } else {
            showTableCursors(true);
            // Reapplies the stored index, which select clamps if the buffer has shrunk below it.
            select(selectionIndex);
        }
    }

    private Object[] getRowIndices() {
        // Rounds up to whole rows, e.g. with 16 bytes per row a size of 33 gives 32 / 16 + 1 = 3
        // rows; an empty buffer gives 0 + 1 = 1 row, since -1 / 16 truncates to 0.
        Object[] indices = new Object[(buffer.size() - 1) / Pref.BYTES_PER_ROW + 1];
        for (int i = 0; i < indices.length; i++)
            indices[i] = i;
        return indices;
    }

    public int getSelectionIndex() {
        return selectionIndex;
    }

    //pads with '0' to whole cells, then parses two hex digits per byte
    private List<Byte> getBytes(String hexString) {
        // For example, with a base two bytes wide a typed "ABC" becomes "ABC0" and gives the bytes
        // AB and C0.
        while (hexString.length() % (editor.getBase().length * 2) != 0)
            hexString += '0';
        List<Byte> bytes = new ArrayList<Byte>(hexString.length() / 2);
        for (int i = 0; i < hexString.length(); i += 2)
            bytes.add(Util.getByte(hexString.substring(i, i + 2)));
        return bytes;
    }

    /**
     * Turns a cursor position into a buffer index; a hex column counts cells, so it is scaled by
     * the cell width, e.g. row 1, hex column 3, cell width 2 and 16 bytes per row give 16 + 6 =
     * 22.
     */
    private void select(TableCursor cursor, Table table) {
        int columnByteIndex = cursor.getColumn();
        if (cursor == hexCursor)
            columnByteIndex *= editor.getBase().length;
        // If the row is not found, getRow returns -1 and the negative index is clamped to 0 by
        // select(int).
        select(getRow(table, cursor.getRow()) * Pref.BYTES_PER_ROW + columnByteIndex);
    }

    /**
     * True when no whole cell starts after the current one, e.g. with size 10 and cell width 2 any
     * index from 8 up counts as the last cell.
     */
    private boolean isLastHexCellSelected() {
        if (selectionIndex >= buffer.size() - editor.getBase().length)
            return true;
        return false;
    }

    public void selectNext() {
        select(selectionIndex + 1);
    }

    public void reselectHexCell() {
        // Rounds down to the first byte of the current cell, e.g. index 23 with cell width 2
        // becomes 22.
        select(selectionIndex - selectionIndex % editor.getBase().length);
    }

    public void selectNextHexCell() {
        // Aligning first makes the step land on the next cell start and not in the middle of one.
        reselectHexCell();
        if (isLastHexCellSelected())
            return;
        select(selectionIndex + editor.getBase().length);
    }

    public void selectFirst() {
        select(0);
    }

    public void selectLast() {
        select(buffer.size() - 1);
    }

    private int getRow(int index) {
        return index / Pref.BYTES_PER_ROW;
    }

    /**
     * Finds the item's position by comparing identities with each table item in turn, so the cost
     * grows with the row count.
     */
    private int getRow(Table table, TableItem row) {
        int index = 0;
        for (TableItem item : table.getItems()) {
            if (row == item)
                return index;
            ++index;
        }
        return -1;
    }

    /**
     * Gives the hex cell that holds the byte, e.g. index 22 with 16 bytes per row and cell width 2
     * is (22 % 16) / 2 = 3.
     */
    private int getHexColumn(int index) {
        return (index % Pref.BYTES_PER_ROW) / editor.getBase().length;
    }

    private int getCharColumn(int index) {
        return index % Pref.BYTES_PER_ROW;
    }

    /**
     * The single place where the selection changes: any index is clamped into 0..size-1, all three
     * cursors move to that byte, the index is stored and the editor's panels are refreshed. On an
     * empty buffer it does nothing.
     */
    public void select(int index) {
        int size = buffer.size();
        if (size == 0)
            return;
        if (index < 0)
            index = 0;
        else if (index >= size)
            index = size - 1;
        int row = getRow(index);
        hexCursor.setSelection(row, getHexColumn(index));
        charCursor.setSelection(row, getCharColumn(index));
        offsetCursor.setSelection(row, 0);
        selectionIndex = index;
        editor.refreshPanels();
    }

    /**
     * The column here is a byte column as in the char table, not a hex cell, so it is not scaled
     * by the cell width.
     */
    public static int getBufferIndex(int rowIndex, int columnIndex) {
        return Pref.BYTES_PER_ROW * rowIndex + columnIndex;
    }

    /**
     * Collects typed hex digits for the selected cell in newValue, where null means no edit is in
     * progress; Enter or a full cell of digits writes them through the controller, and Escape or a
     * focus loss drops them.
     */
    private class HexCursorKeyListener extends KeyAdapter {
        private String newValue;

        public void keyPressed(KeyEvent e) {
            // Every key first aligns the selection to its cell start, so modify, insert and delete
            // act on the cell's first byte.
            reselectHexCell();
            int key = e.keyCode;
            // Both key codes commit the pending digits, if any, and move on to the next cell even
            // when nothing was typed.
            if (key == SWT.CR || key == 16777277) {
                modifyCell();
                selectNextHexCell();
            } else if (Util.isHexDigit(e.character))
                append(Character.toUpperCase(e.character));
            else if (key == SWT.BS)
                backspace();
            else if (key == 27) { //ESC
                disposeText();
            } else if (key == SWT.HOME) //home
                selectFirst();
            else if (key == SWT.END) //end
                selectLast();
            else if (key == SWT.INSERT) //insert
                controler.insert(selectionIndex, 1, Pref.DEFAULT_VALUE);
            else if (key == SWT.DEL) //delete
                controler.delete(selectionIndex, 1);
        }

        private void append(char c) {
            if (newValue == null)
                newValue = "";
            newValue += c;
            // A cell holds two hex digits per byte, so with cell width 2 the fourth digit commits
            // the cell and moves on; shorter input is only drawn into the cursor.
            if (newValue.length() == editor.getBase().length * 2) {
                modifyCell();
                selectNextHexCell();
            } else
                setTextAtCursor(newValue);
        }

        private void backspace() {
            // The first backspace starts editing from the text now shown in the cell, so it
            // removes that text's last digit; once all digits are gone further backspaces do
            // nothing.
            if (newValue == null) {
                newValue = getTextAtCursor();
            } else if (newValue.isEmpty())
                return;
            newValue = newValue.substring(0, newValue.length() - 1);
            setTextAtCursor(newValue);
        }

        private void modifyCell() {
            // Nothing is written when no digits were typed, so pressing Enter on an untouched cell
            // leaves the buffer unchanged.
            if (newValue == null || newValue.isEmpty())
                return;
            // getBytes pads short input with zeros to a whole cell before it is written at the
            // selected index.
            controler.modify(selectionIndex, getBytes(newValue));
            disposeText();
        }

        public void disposeText() {
            newValue = null;
            // The refresh redraws every table from the buffer, which also wipes any partial digits
            // drawn into the cursor.
            TablePanel.this.refresh();
        }

        private String getTextAtCursor() {
            return hexCursor.getRow().getText(hexCursor.getColumn());
        }

        private void setTextAtCursor(String value) {
            // Writes into the table item under the cursor; the redraw is needed so the cursor
            // overlay shows the new text at once.
            hexCursor.getRow().setText(hexCursor.getColumn(), value);
            hexCursor.redraw();
        }

    }

    /**
     * Any printable ASCII character typed on the char cursor overwrites the selected byte with its
     * code and moves to the next byte; Home and End jump to the first and last byte.
     */
    private class CharCursorKeyListener extends KeyAdapter {
        public void keyPressed(KeyEvent e) {
            if (e.keyCode == SWT.HOME) //home
                selectFirst();
            else if (e.keyCode == SWT.END) //end
                selectLast();
            // The range 32 to 126 holds only printable ASCII, so control and non-ASCII characters
            // are not written.
            if (e.character >= 32 && e.character <= 126) {
                controler.modify(selectionIndex, (byte) e.character);
                selectNext();
            }
        }
    }
}
