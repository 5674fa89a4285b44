/*
 * Supplies the font, text and icon for each cell of the interface tree. Items whose isRoot holds
 * are drawn bold and get an icon picked by their section label; all other items get an icon picked
 * by their assign state. update lets the base class apply its defaults first, then sets the text
 * from toString and the icon from getImage.
 */
package com.obbebex.tessy.ida.view;

import com.obbebex.tessy.ida.view.model.IDATreeItem;
import com.obbebex.ui.icons.common.Icon;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class IDALabelProvider extends ColumnLabelProvider{
	/**
	 * Both fonts are looked up once, when the class loads, from the JFace font registry, and the
	 * registry owns them.
	 */
	private final static Font fNormalFont = JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT);;
	private final static Font fBoldFont   = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
	
	/**
	 * The cast has no type check, so every element given to this provider must be an IDATreeItem.
	 */
	public Font getFont(Object element) {
		if(((IDATreeItem)element).isRoot()) return fBoldFont;
		else return fNormalFont;
	}
	
	@Override
	public void update(ViewerCell cell) {
		super.update(cell);
		// This is set after super.update, so the item's toString replaces whatever text the base
		// class wrote.
		cell.setText(((IDATreeItem) cell.getElement()).toString());
		cell.setImage(getImage(cell.getElement()));
	}
	@Override
	public Image getImage(Object element) {
		Icon icon = null;
		if(element instanceof IDATreeItem){
			IDATreeItem tree_object = (IDATreeItem)element;
	        // The label is matched against the IDAModelBuilder section constants. A label with no
	        // branch here, such as TYPES or UNUSED, leaves icon null.
	        if(tree_object.isRoot()){
	            String section = tree_object.toString();
	            if(IDAModelBuilder.EXTERNAL_FUNCTIONS.equals(section))
	                icon = Icon.GEAR_EXTERNAL;
	            else if(IDAModelBuilder.LOCAL_FUNCTIONS.equals(section))
	                icon = Icon.GEAR_OUT_GREEN;
	            else if(IDAModelBuilder.EXTERNAL_VARIABLES.equals(section))
	                icon = Icon.VARIABLE_EXTERNAL;
	            else if(IDAModelBuilder.GLOBAL_VARIABLES.equals(section))
	                icon = Icon.GLOBAL_VARIABLE;
	            else if(IDAModelBuilder.PARAMETER.equals(section))
	                icon = Icon.PARAMETER;
	            else if(IDAModelBuilder.RETURN.equals(section))
	                icon = Icon.RETURN;
	            else if(IDAModelBuilder.ENUMS.equals(section))
	                icon = Icon.ENUM;
	            else if(IDAModelBuilder.STRUCTS.equals(section))
	                icon = Icon.STRUCT;
	            else if(IDAModelBuilder.DEFINES.equals(section))
	                icon = Icon.DEFINES;
	            else if(IDAModelBuilder.GLOBAL_AND_EXTERNAL.equals(section))
	                icon = Icon.GLOBAL_VARIABLE_EXTERNAL;
	        }else{
	            // Any state other than the five listed falls to default and leaves icon null.
	            switch(tree_object.getAssignState()){
	                case ASSIGNED:
	                    icon = Icon.VALUE_OK;
	                    break;
	                case NOT_ASSIGNED:
	                    icon = Icon.VALUE_GRAY;
	                break;
	                case NOT_ASSIGNED_WARN:
	                	icon = Icon.VALUE_ERROR;
	                    break;
	                case INCOMPLETE:
	                    icon = Icon.VALUE;
					break;
	                case INCOMPLETE_WARN:
	                    icon = Icon.VALUE_WARNING;
	                    break;
	                default:
	                    break;
	            }
	        }
		}
		// When nothing matched, no image is returned, so the cell shows only text.
		if(icon == null) return null;
		return icon.getImage();
	}
}
