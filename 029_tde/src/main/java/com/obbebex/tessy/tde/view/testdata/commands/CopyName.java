/*
 * Puts the selected tree object's name on the clipboard as plain text; an array element is written
 * as its array's name followed by one bracketed index for each dimension, and a null or empty name
 * falls back to the qualified name.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;

public class CopyName extends TestdataViewCommandHandler {

    @Override
    protected void handleTree(TDBObject tdbObject) {

        if (!(tdbObject instanceof TDBInterfaceObject)) {
            return;
        }

        TDBInterfaceObject tdbInterfaceObject = (TDBInterfaceObject) tdbObject;
        String name;
        if(tdbInterfaceObject instanceof TDBArrayElement){
            name = ((TDBArrayElement)tdbInterfaceObject).getArrayObject().getName();
            // Worked example: array "buf" with dimensions {1, 2} gives "buf[1][2]".
            for(int dim : ((TDBArrayElement)tdbInterfaceObject).getDimension()){
                name = name+"["+dim+"]";
            }
        }
        else{
           name = tdbInterfaceObject.getName();
        }

        if(name == null || name.isEmpty()) {
            name = tdbInterfaceObject.getQualifiedName();
        }

        final TextTransfer textTransfer = TextTransfer.getInstance();

        final Clipboard clipboard = getClipboard();
        clipboard.setContents(new Object[] {name}, new Transfer[] {textTransfer});
    }
}
