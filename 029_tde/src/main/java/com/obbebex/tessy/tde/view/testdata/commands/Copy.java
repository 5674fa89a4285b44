/*
 * Copies the display text of the selected cells, tree rows or header to the clipboard as a
 * tab-separated grid. A CopyRunnable sizes the grid from the object and provider counts in
 * beforeExecute. Its process fills one entry for each object and provider pair, and afterExecute
 * joins the grid and places it on the clipboard.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBPointerValue;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tde.view.testdata.MatrixViewerHelper;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;

public class Copy extends TestdataViewCommandHandler {

    @Override
	protected void handleCell(TDBTestdataProvider provider, TDBObject tdbObject) {
        processCell(provider, tdbObject, new CopyRunnable());
	}

    @Override
    protected void handleTree(TDBObject tdbObject) {
        processTree(tdbObject, new CopyRunnable());
    }

    @Override
    protected void handleHeader(TDBTestdataProvider provider) {
        processHeader(provider, new CopyRunnable());
    }

    /**
     * Cells are joined with tabs and rows with newlines, with no trailing newline. For example
     * {{"1","2"},{"3","4"}} becomes "1\t2\n3\t4". A null or empty grid leaves the clipboard
     * unchanged.
     */
    private void copyToClipboard(String[][] values){
        if(values == null || values.length == 0){
            return;
        }

        StringBuilder sb = new StringBuilder();
        for(int i=0;i<values.length;i++){
            for(int j=0;j<values[i].length-1;j++){
                sb.append(values[i][j]);
                sb.append("\t");
            }
            sb.append(values[i][values[i].length-1]);
            if(i!=values.length-1){
                sb.append("\n");
            }
        }

        String value = sb.toString();
        final TextTransfer textTransfer = TextTransfer.getInstance();
        final TestdataTransferable dataTransfer = TestdataTransferable.getInstance();

        final Clipboard clipboard = this.getClipboard();
        // The same string is offered both as plain text and as a TestdataTransferable object, so
        // other applications and this view's own paste can each read it.
        clipboard.setContents(new Object[] {value, new TestdataTransferable.TransferObject(value)}, new Transfer[] {textTransfer, dataTransfer});
    }

    private class CopyRunnable extends TestdataRunnable{

        private String[][] values;

        @Override
        protected String getTaskName() {
            return "Copy Test Data";
        }

        @Override
        protected boolean beforeExecute(){
            // Rows are indexed by test data object and columns by provider, matching the indexes
            // used in process.
            values = new String[getTDBObjectCount()][getProviderCount()];
            return true;
        }

        @Override
        protected void process(TDBObject tdbObject, TDBTestdataProvider provider) {
            String value;
            if(tdbObject instanceof TDBInterfaceObject && MatrixViewerHelper.isActive(provider, tdbObject)){
                value = MatrixViewerHelper.getText(provider, (TDBInterfaceObject)tdbObject, false);

                // For a pointer whose value has a target with a data type, the text is prefixed
                // with that data type's string form and '#'.
                if(tdbObject instanceof TDBPointer){
                    final TDBValue tdbValue = provider.getValue((TDBInterfaceObject)tdbObject);

                    if(tdbValue instanceof TDBPointerValue){
                        final TDBInterfaceObject target = ((TDBPointerValue)tdbValue).getTargetObject();
                        final DataType dataType = target == null ? null : target.getDataType();
                        if(dataType != null){
                          value = String.format("%s#%s", dataType, value);
                        }
                    }
                }
            }
            else{
                //TDBError or empty field -> no action
                value = "";
            }
            System.err.println(value);

            // Inactive cells and non-interface objects store "", so every grid entry is a string
            // when the grid is joined.
            values[getTDBObjectIndex()][getProviderIndex()] = value;
        }

        @Override
        protected void afterExecute(){
            copyToClipboard(values);
        }
    }
}
