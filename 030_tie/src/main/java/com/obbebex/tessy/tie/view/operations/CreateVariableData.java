/*
 * Mutable holder that carries name, type, structure reference, pointer and array settings into
 * variable creation and edits.
 */
package com.obbebex.tessy.tie.view.operations;

import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFStructure;

public class CreateVariableData {

	public String fVarName;
	public IFType fVarType;
	public IFStructure fVarReference;
	public int fVarPointer;
	public int[] fVarArray;

}
