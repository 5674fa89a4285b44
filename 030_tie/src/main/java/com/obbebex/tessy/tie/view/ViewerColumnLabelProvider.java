/*
 * Supplies the label text, font and icon for each cell of the interface tree. Section nodes, which
 * carry no IDB object, get an icon chosen by matching their text against ViewModelBuilder's
 * titles. Function and variable nodes get a base icon plus decorators derived from scope,
 * component-test settings, stub usage and whether they are genuine. update sets the cell's text
 * and image after the superclass update.
 */
package com.obbebex.tessy.tie.view;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFStubUsage;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tie.view.model.FunctionObject;
import com.obbebex.tessy.tie.view.model.TreeObject;
import com.obbebex.ui.icons.common.Decorator;
import com.obbebex.ui.icons.common.Icon;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class ViewerColumnLabelProvider extends ColumnLabelProvider {

	/**
	 * Both fonts come from the JFace default font registry and are fetched once when the class is
	 * initialised.
	 */
	private static final Font fNormalFont = JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT);
	private static final Font fBoldFont = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);




	public Font getFont(Object element) {
		Font font;
		// The element is cast to TreeObject without a check, unlike in getImage; nodes reporting
		// isRoot are drawn in bold.
		if (((TreeObject)element).isRoot()) {
			font = fBoldFont;
		} else {
			font = fNormalFont;
		}
		return font;
	}

	@Override
	public void update(ViewerCell cell) {
		super.update(cell);

		// The cell text is the node's toString() followed by one space, and the image comes from
		// getImage.
		cell.setText(((TreeObject)cell.getElement()).toString() + " ");
		cell.setImage(this.getImage(cell.getElement()));
	}


	public Image getImage(Object element) {
		if (!(element instanceof TreeObject))
			return null;

		TreeObject tree = (TreeObject) element;
		IDBObject object = tree.getIDBObject();
		Icon baseImage = null;
		// LinkedHashSet keeps decorators in the order they are added and drops repeats.
		Set<Decorator> decorators = new LinkedHashSet<Decorator>();

		// A node without an IDB object is a section; a label matching none of the titles leaves
		// baseImage null, so no image is shown.
		if(object == null) {
			String type = tree.toString();
			if(ViewModelBuilder.EXTERNAL_FUNCTIONS.equals(type)) {
				baseImage = Icon.GEAR_EXTERNAL;
			} else if (ViewModelBuilder.LOCAL_FUNCTIONS.equals(type) || ViewModelBuilder.COMPONENT_FUNCTIONS.equals(type) || ViewModelBuilder.STATIC_FUNCTIONS.equals(type) ) {
				baseImage = Icon.GEAR_OUT_GREEN;
			} else if(ViewModelBuilder.EXTERNAL_VARIABLES.equals(type)) {
				baseImage = Icon.VARIABLE_EXTERNAL;
			} else if(ViewModelBuilder.GLOBAL_VARIABLES.equals(type)) {
				baseImage = Icon.GLOBAL_VARIABLE;
			} else if(ViewModelBuilder.PARAMETER.equals(type))  {
				baseImage = Icon.PARAMETER;
			} else if(ViewModelBuilder.RETURN.equals(type))  {
				baseImage = Icon.RETURN;
			} else if(ViewModelBuilder.ENUMS.equals(type))  {
				baseImage = Icon.ENUM;
			} else if(ViewModelBuilder.STRUCTS.equals(type))  {
				baseImage = Icon.STRUCT;
			} else if(ViewModelBuilder.DEFINES.equals(type))  {
				baseImage = Icon.DEFINES;
			} else if(ViewModelBuilder.TYPES.equals(type))  {
				baseImage = Icon.TYPES;
			} else if(ViewModelBuilder.UNUSED.equals(type))  {
				baseImage = Icon.UNUSED;
			} else if(ViewModelBuilder.GLOBAL_AND_EXTERNAL.equals(type))  {
				baseImage = Icon.GLOBAL_VARIABLE_EXTERNAL;
			}

		} else {
			// other than root
			if(object instanceof IDBFunction) {
				IDBFunction function = (IDBFunction) object;
				// Function nodes are cast to FunctionObject, and a null caller means the node
				// belongs to the module view.
				IDBFunction parent_function = ((FunctionObject)tree).getCaller();
				
				// In a component test, for a non-extern function: one not used as a component
				// function gets VALUE_SHOW only if it is static and shows variables, otherwise
				// VALUE_INCOMPLETE; one used as a component function gets VALUE_SHOW or VALUE
				// depending on showVariables.
				if(tree.isComponentTest() && function.getScope()!= IFScope.EXTERN) {
					if(!function.useAsComponentFunction()) {
						if(function.getScope() == IFScope.STATIC && function.showVariables())	{
							baseImage = Icon.VALUE_SHOW; 
						} else {
							baseImage = Icon.VALUE_INCOMPLETE;							
						}
					} else {
						if(function.showVariables()) {
							baseImage = Icon.VALUE_SHOW;
						} else {							
							baseImage = Icon.VALUE;
						}
					}
				} else {
					
					// Stub usage comes from the module when there is no caller and from the caller
					// otherwise. NONE_* gives VALUE_INCOMPLETE; for example, ADVANCED_MOD gives
					// VALUE with both ADVANCED_LEFT and GLOBAL, and NORMAL_TOBJ gives plain VALUE.
					IFStubUsage stubUsage = parent_function == null ? function.getModuleStubUsage() : parent_function.getStubUsage(function);
					if (stubUsage == IFStubUsage.NONE_MOD || stubUsage == IFStubUsage.NONE_TOBJ) {
						baseImage = Icon.VALUE_INCOMPLETE;
					} else {
						baseImage = Icon.VALUE;

						if (stubUsage == IFStubUsage.ADVANCED_MOD || stubUsage == IFStubUsage.ADVANCED_TOBJ) {
							decorators.add(Decorator.ADVANCED_LEFT);
						}

						if (stubUsage == IFStubUsage.ADVANCED_MOD || stubUsage == IFStubUsage.NORMAL_MOD) {
							decorators.add(Decorator.GLOBAL);
						}
					}
				}
				
				
				// show plus for functions that are not in the list of functions called in parent function
				// but called in another places
				if (parent_function != null       	
						&& !parent_function.isGenuineCalled(function)
						&& !parent_function.getUnusedExternalFunctions().contains(function)
						&& !parent_function.getUnusedKnownFunctions().contains(function)) {
					// ADD marks a function that the caller does not genuinely call and that is not
					// listed among the caller's unused external or known functions either.
					decorators.add(Decorator.ADD);
				}

				
			} else if(object instanceof IFObject) {
				IFObject iF_obj = (IFObject)object; 
				// A variable that should be defined, or is not extern, gets VALUE, plus
				// ADVANCED_LEFT if it is synthetic; an extern variable that need not be defined
				// gets VALUE_INCOMPLETE.
				if(iF_obj.getShouldDefine() || iF_obj.getScope() != IFScope.EXTERN) {
					baseImage = Icon.VALUE;
					if (iF_obj.isSynthetic()) {
						decorators.add(Decorator.ADVANCED_LEFT);
					}
				} else {
					baseImage = Icon.VALUE_INCOMPLETE;
				}

				// Non-genuine variables get the ADD decorator whatever their base icon is.
				if (!iF_obj.isGenuine()) {
					decorators.add(Decorator.ADD);
				}
			}
		}

		// Returns null when no base icon was chosen; otherwise the base icon is combined with the
		// collected decorators.
		return baseImage == null ? null : baseImage.getImage(decorators);
	}
}
