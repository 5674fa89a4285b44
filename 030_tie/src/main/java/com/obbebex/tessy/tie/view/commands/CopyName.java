/*
 * Copies the name of the object behind the selected tree item of the interface view to the system
 * clipboard as plain text. It returns without changes when no tree item is selected or when the
 * item has no database object.
 */
package com.obbebex.tessy.tie.view.commands;

import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tie.view.model.TreeObject;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.commons.handler.SafeHandler;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;

public class CopyName extends SafeHandler {

	@Override
	protected void safeExecute(ExecutionEvent event) throws Exception {
		
		TreeObject tobj = UI.getSelectedElement("com.obbebex.tessy.perspective.tie.TIEView", TreeObject.class);
		if (tobj == null) return;
	
		IDBObject obj = tobj.getIDBObject();
		if (obj == null) return;
		
		String name = "";
		// IFObject instances contribute their qualified name, requested with true, and all other
		// objects contribute their plain name.
		if (obj instanceof IFObject) {
			name = ((IFObject)obj).getQualifiedName(true);
		} else {
			name = obj.getName();
		}
		
		Transfer[] types = new Transfer[] {TextTransfer.getInstance()};
		Object[] data = new Object[] {name};
		// Each run creates a new Clipboard on the UI display and offers the name only in the
		// plain-text transfer type.
		Clipboard clipboard = new Clipboard(UI.getDisplay());
		clipboard.setContents(data,types);
	
	}

}
