/*
 * Handles the assign and deassign commands on the compare view. The command id selects the call to
 * the compare composite. Afterwards the enablement properties are re-evaluated so that menus
 * follow the new assignment state.
 */
package com.obbebex.tessy.ida.view.commands;

import com.obbebex.tessy.ida.view.CompareComposite;
import com.obbebex.tessy.ida.view.CompareView;
import com.obbebex.tessy.ida.view.Observer;
import com.obbebex.tessy.ida.view.model.IDACmpStructItem;
import com.obbebex.tessy.ida.view.model.IDATreeItem;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class AssignVariable extends AbstractIDAViewCommandHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IDATreeItem treeitem = getSelectedTreeItem();
        CompareView view = Observer.findActiveCompareView();
        if (view == null) {
            return null;
        }

        // Only items on the new side are acted on. An unknown command id changes nothing but still
        // triggers the re-evaluation below.
        if (treeitem != null && treeitem.isNew()) {
            CompareComposite viewer = view.getViewer();

            if ("IDA.Deassign".equals(event.getCommand().getId())) {
                viewer.deassign(treeitem, true);
            }
            else if ("IDA.AssignByName".equals(event.getCommand().getId())) {
                viewer.assign(treeitem, CompareComposite.AssignMode.NAME, true);
            }
            else if ("IDA.AssignByPosition".equals(event.getCommand().getId())) {
                viewer.assign(treeitem, CompareComposite.AssignMode.POSITION, true);
            }
            else if ("IDA.AssignMembersByName".equals(event.getCommand().getId())) {
                // A struct item gets struct-member assignment and any other item is treated as an
                // enum. For example, AssignMembersByName on an IDACmpStructItem calls
                // assignStructMembers with NAME.
                if (treeitem instanceof IDACmpStructItem) {
                    viewer.assignStructMembers(treeitem, CompareComposite.AssignMode.NAME, true);
                }
                else {
                    viewer.assignEnumMembers(treeitem, CompareComposite.AssignMode.NAME, true);
                }
            }
            else if ("IDA.AssignMembersByPosition".equals(event.getCommand().getId())) {
                if (treeitem instanceof IDACmpStructItem) {
                    viewer.assignStructMembers(treeitem, CompareComposite.AssignMode.POSITION, true);
                }
                else {
                    viewer.assignEnumMembers(treeitem, CompareComposite.AssignMode.POSITION, true);
                }
            }
            else if ("IDA.AssignMembersByValue".equals(event.getCommand().getId())) {
                // Assignment by value exists only for enum members, so there is no struct branch
                // here.
                viewer.assignEnumMembers(treeitem, CompareComposite.AssignMode.VALUE, true);
            }

            // Without this call, menu enablement could keep reflecting the assignment state from
            // before the command.
            AssignVariableTester.forceTest();
        }

        return null;
    }

}
