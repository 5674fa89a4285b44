/*
 * Handles the stub, variable-visibility and component-function commands of the interface view.
 * safeExecute reads the id of the executing command and either maps it to a stub usage or builds a
 * show-variables or use-component operation. A stub usage is then wrapped in a
 * CreateStubsOperation, either for the selected function or for all children of a root group.
 * Module-wide changes may first ask the user through getConfirm, and the chosen operation runs
 * through the operation service under the "tie-view" context.
 */
package com.obbebex.tessy.tie.view.commands;

import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFStubUsage;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tie.view.model.FunctionObject;
import com.obbebex.tessy.tie.view.model.TreeObject;
import com.obbebex.tessy.tie.view.operations.CreateStubsOperation;
import com.obbebex.tessy.tie.view.operations.ShowVariablesOperation;
import com.obbebex.tessy.tie.view.operations.UseComponentFunctionOperation;
import com.obbebex.tessy.ui.undo.api.TessyOperation;
import com.obbebex.tessy.ui.undo.api.TessyOperationService;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;

public class CreateStub extends AbstractTIEViewCommandHandler {

    /**
     * Command ids that safeExecute compares with the executing command's id; each selects either a
     * stub usage or an operation.
     */
    private static final String STUB_MOD = "TIE.CreateStubModule";
    private static final String NO_STUB_MOD = "TIE.DontCreateStubModule";
    private static final String ADVSTUB_MOD = "TIE.CreateAdvStubModule";
    private static final String NO_ADVSTUB_MOD = "TIE.DontCreateAdvStubModule";
    private static final String STUB_TOBJ = "TIE.CreateStubTestobject";
    private static final String NO_STUB_TOBJ = "TIE.DontCreateStubTestobject";
    private static final String ADVSTUB_TOBJ = "TIE.CreateAdvStubTestobject";
    private static final String NO_ADVSTUB_TOBJ = "TIE.DontCreateAdvStubTestobject";
    private static final String USE_GLOBAL = "TIE.UseGlobalStubSetting";
    private static final String STUB_ALL = "TIE.CreateStubs";
    private static final String NO_STUB_ALL = "TIE.DontCreateStubs";
    private static final String HIDE_VARS = "TIE.HideVariables";
    private static final String SHOW_VARS = "TIE.ShowVariables";
    private static final String HIDE_ALL_VARS = "TIE.HideAllVariables";
    private static final String SHOW_ALL_VARS = "TIE.ShowAllVariables";
    private static final String USE_COMPONENT = "TIE.UseComponentFunction";
    private static final String NOT_USE_COMPONENT = "TIE.NotUseComponentFunction";

    @Override
    protected void safeExecute(ExecutionEvent event) throws Exception {

        TreeObject temp = getSelectedItem();
        // object stays null for non-function nodes; the variable and component operations use it
        // only in the branch taken when the item has a database function.
        FunctionObject object = null;
        if (temp instanceof FunctionObject) {
            object = (FunctionObject) temp;
        }

        TessyOperation op = null;
        if (temp == null) {
            return;
        }
        String command = event.getCommand().getId();
        IFStubUsage usage = null;
        // A null function marks a group node, which routes the all-stubs and show/hide-all
        // commands to the group handling below.
        IDBFunction function = temp.getIDBFunction();
        boolean doconfirm = false;

        if (STUB_MOD.equals(command)) {
            usage = IFStubUsage.NORMAL_MOD;
        } else if (NO_STUB_MOD.equals(command)) {
            usage = IFStubUsage.NONE_MOD;
        } else if (ADVSTUB_MOD.equals(command)) {
            usage = IFStubUsage.ADVANCED_MOD;
        } else if (NO_ADVSTUB_MOD.equals(command)) {
            usage = IFStubUsage.NONE_MOD;
        } else if (STUB_TOBJ.equals(command)) {
            usage = IFStubUsage.NORMAL_TOBJ;
        } else if (NO_STUB_TOBJ.equals(command)) {
            usage = IFStubUsage.NONE_TOBJ;
        } else if (ADVSTUB_TOBJ.equals(command)) {
            usage = IFStubUsage.ADVANCED_TOBJ;
        } else if (NO_ADVSTUB_TOBJ.equals(command)) {
            usage = IFStubUsage.NONE_TOBJ;
        } else if (USE_GLOBAL.equals(command)) {
            // Reverting to the global setting reapplies the function's own module stub usage, so
            // it needs a function node.
            if (function == null) {
                return;
            } else {
                usage = function.getModuleStubUsage();
            }
        } else if (STUB_ALL.equals(command)) {
            // The all-stubs commands apply only to group nodes; on a function node they do
            // nothing.
            if (function != null) {
                return;
            } else {
                usage = IFStubUsage.NORMAL_MOD;
            }
        } else if (NO_STUB_ALL.equals(command)) {
            if (function != null) {
                return;
            } else {
                usage = IFStubUsage.NONE_MOD;
            }
        } else if (function != null) {
            if (HIDE_VARS.equals(command)) {
                op = new ShowVariablesOperation(object, false);
            } else if (SHOW_VARS.equals(command)) {
                op = new ShowVariablesOperation(object, true);
            } else if (NOT_USE_COMPONENT.equals(command)) {
                op = new UseComponentFunctionOperation(object, false);
            } else if (USE_COMPONENT.equals(command)) {
                op = new UseComponentFunctionOperation(object, true);
            }
        } else if (HIDE_ALL_VARS.equals(command) || SHOW_ALL_VARS.equals(command)) {
            String name = temp.toString();

            // Show/hide all acts only on the non-empty root group named "Component Functions" and
            // applies to every child of that group.
            if (temp.isRoot() && temp.hasChildren()) {
                if (name.equals("Component Functions")) {
                    boolean show = true;
                    if (HIDE_ALL_VARS.equals(command)) {
                        show = false;
                    }

                    op = new ShowVariablesOperation(temp.getChildren(), show);
                }
            }
        }

        if (usage != null) {

            // For a single function, the operation is built only when the function is external or
            // is in use. Confirmation is requested when the module currently stubs it, meaning its
            // module usage is not NONE_MOD.
            if (function != null) {
                if (function.getScope() == IFScope.EXTERN || !temp.isUnused()) {
                    if (function.getModuleStubUsage() != IFStubUsage.NONE_MOD) {
                        doconfirm = true;
                    }

                    op = new CreateStubsOperation(temp, usage);
                }
            } else {
                String name = temp.toString();
                boolean localscope = name.equals("Local Functions") || name.equals("Component Functions");
                // For a group, the non-empty "External Functions" root always qualifies, while the
                // local and component roots qualify only when they are not unused.
                if (temp.isRoot() && temp.hasChildren()
                        && (temp.toString().equals("External Functions") || localscope && !temp.isUnused())) {

                    if (localscope) {
                        // Local groups switch to test-object-level usage: NORMAL_MOD becomes
                        // NORMAL_TOBJ, and anything else becomes NONE_TOBJ. For example, STUB_ALL
                        // yields NORMAL_TOBJ and NO_STUB_ALL yields NONE_TOBJ. Only the external
                        // group requests confirmation.
                        usage = usage == IFStubUsage.NORMAL_MOD ? IFStubUsage.NORMAL_TOBJ : IFStubUsage.NONE_TOBJ;
                    } else {
                        doconfirm = true;
                    }
                    op = new CreateStubsOperation(temp.getChildren(), usage);
                }
            }
        }
        if (op != null) {

            // module-wide stub changes need the user's confirmation
            if (doconfirm) {
                // Even with doconfirm set, only the module-level commands and NO_STUB_ALL ask the
                // user; STUB_ALL and the test-object commands run without a dialog.
                if (STUB_MOD.equals(command) || NO_STUB_MOD.equals(command) || ADVSTUB_MOD.equals(command)
                    || NO_ADVSTUB_MOD.equals(command) || NO_STUB_ALL.equals(command)) {

                    boolean confirm = getConfirm();
                    if (confirm == false) {
                        return;
                    }
                }
            }

            TessyOperationService service =
                Services.require(TessyOperationService.class);
            service.execute(op, new String[] {"tie-view"});
        }
    }

    /**
     * Returns true without a dialog when the "interface.confirmStubChange" preference is false.
     * Otherwise it shows an OK/Cancel dialog with a toggle. If the user presses OK with the toggle
     * checked, false is stored in that preference, so later calls skip the dialog. Cancel returns
     * false and leaves the preference untouched.
     */
    private boolean getConfirm() {
        PreferenceService serv = Services.require(PreferenceService.class);

        boolean show = serv.getBoolean("interface.confirmStubChange");
        if (show) {
            // The dialog is parented to the viewer's shell and is read only after it has closed.
            final MessageDialogWithToggle confirm =
                MessageDialogWithToggle.openOkCancelConfirm(getViewer().getControl().getShell(),
                    "Change module stub settings", "Changing module stub settings may affect stub code or test data\n"
                        + "already entered at other test objects.\n\nDo you wish to continue?",
                    "Don't show this dialog again", false, null, null);

            if (confirm.getReturnCode() == IDialogConstants.OK_ID) {
                if (confirm.getToggleState()) {
                    serv.setValue("interface.confirmStubChange", false);
                }
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

}
