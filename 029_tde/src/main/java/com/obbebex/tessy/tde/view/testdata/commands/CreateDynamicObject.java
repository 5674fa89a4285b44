/*
 * Adds a dynamic object as the target of a pointer cell; an array element whose array type is a
 * pointer also counts. A proposed name is built from "target_" and the pointer's name, made unique
 * among the test object's dynamic objects. The user then confirms the name and an array size in a
 * dialog. The matrix viewer adds the object, and the view's undo history is cleared afterwards.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tde.dialog.CreateDynamicDialog;
import com.obbebex.tessy.tde.view.testdata.MatrixViewer;
import com.obbebex.tessy.tde.view.testdata.TestdataView;
import com.obbebex.tessy.ui.undo.api.TessyOperationService;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.window.Window;

public class CreateDynamicObject extends TestdataViewCommandHandler {

    @Override
	protected void handleCell(TDBTestdataProvider provider, TDBObject tdbObject) {

		// An array element is replaced by its array type, so pointer arrays pass the check that
		// follows.
		if (tdbObject instanceof TDBArrayElement) {
			tdbObject = ((TDBArrayElement)tdbObject).getArrayType();
		}

		if (!(tdbObject instanceof TDBPointer)) {
            return;
        }

		/*
         * Open Dialog
         */
		final TDBPointer tdbPointer = (TDBPointer)tdbObject;
		final TDBTestobject tdb_testobject = tdbPointer.getTestObject();
		final TestdataView testdata_view = getTestdataView();
		final MatrixViewer viewer = testdata_view.getViewer();

        String name = null;

        // Tries the interface object's name, then the object's name, then the qualified name. Only
        // a qualified name is cut before its first '.' or '['; for example "p.next[0]" has dot 1
        // and bracket 6, which gives "p". If all three are null, name stays null and the proposal
        // becomes "target_null".
        if((name = tdbPointer.getInterfaceObject().getName()) == null
                && (name = tdbObject.getName()) == null
                && (name = tdbPointer.getQualifiedName()) != null){
            int dot = name.indexOf('.');
            int bracket = name.indexOf('[');
            int index;
            if(dot == -1)
            {
                if(bracket == -1)
                {
                    index = 0;
                }
                else
                {
                    index = bracket;
                }
            }
            else
            {
                if(bracket == -1)
                {
                    index = dot;
                }
                else
                {
                    index = Math.min(dot, bracket);
                }
            }

            // An index of 0 means neither separator was found or it sits at the start, so the
            // whole name is kept.
            if(index != 0)
            {
                name = name.substring(0, index);
            }
        }
        name = checkName(tdb_testobject, "target_"+name);

        // Arrays are not offered in the dialog for advanced stub variables.
        boolean allowArray = !tdbPointer.getInterfaceObject().isAdvancedStubVariable();

		final CreateDynamicDialog dialog = new CreateDynamicDialog(getShell(), tdb_testobject, name, allowArray);

		if (dialog.open() != Window.OK) {
		    return;
		}
		name = dialog.getName();
		int arraySize = dialog.getArraySize();

		viewer.addDynamicObject(getSelectedTreeObject(), tdbPointer, name, arraySize);

		TessyOperationService tessyOperationService = Services.require(TessyOperationService.class);
        tessyOperationService.clearHistory(new String[] { "tde-view" /* editor client id */});
	}

    /**
     * Removes parentheses, replaces "::", "(" and "#" by "_" and appends a
     * counter until the name is not used by another dynamic object.
     */
    private String checkName(TDBTestobject tdb_testobject, String name) {
        // The counter starts at 2 and is appended to the name as it stands so far. If "target_p"
        // is taken, the next try is "target_p_2"; if that is taken too, the next is
        // "target_p_2_3".
        int i = 2;
        Set<String> dynamicNames = new HashSet<String>(tdb_testobject.getDynamicObjectNames());
        String validName = name;
        // For example "a::f()" loses "()" and becomes "a_f" after the second replacement; "x#y"
        // becomes "x_y".
        validName = validName.replaceAll("\\(\\)|\\)", "");
        validName = validName.replaceAll("::|[(#]", "_");

        while (dynamicNames.contains(validName)) {
            validName = validName + "_" + i++;
        }
        return validName;
    }
}
