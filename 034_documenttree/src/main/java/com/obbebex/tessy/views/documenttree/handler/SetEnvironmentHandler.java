/*
 * Lets the user pick an environment from a list and assigns it to the selected tree item when that
 * item can hold one. execute checks the selection, selectEnvironment shows the list dialog and
 * resolves the choice, and the view is then refreshed with the item reselected.
 */
package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.tessy.model.common.TessyEnvironmentService;
import com.obbebex.tessy.model.common.api.Environment;
import com.obbebex.tessy.model.common.api.EnvironmentProvider;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.service.Services;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListDialog;
import org.eclipse.ui.handlers.HandlerUtil;

public class SetEnvironmentHandler extends AbstractDocumentTreeViewHandler {
    /* (non-Javadoc)
     * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
     */
    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        final TessyObject<?> selected = getSelectedItem();
        // Any other selection, including none, ends the command with no dialog shown.
        if (selected instanceof EnvironmentProvider) {
            final EnvironmentProvider provider = (EnvironmentProvider)selected;
            final Environment environment = selectEnvironment(HandlerUtil.getActiveShell(event));
            if (environment != null) {
                provider.setEnvironment(environment);
                // Refreshing only the provider updates its label, and reselecting it keeps it
                // selected in the view after the change.
                getView().getViewer().refresh(provider);
                getView().getViewer()
                        .setSelection(new StructuredSelection(provider));
            }
        }
        return null;
    }

    private Environment selectEnvironment(final Shell shell) {
        final ListDialog dialog = new ListDialog(shell);
        dialog.setTitle("Select Environment");
        dialog.setMessage("Select an Environment");
        dialog.setContentProvider(ArrayContentProvider.getInstance());
        dialog.setLabelProvider(new LabelProvider());
        // The list is filled from the environment service, and each entry is shown by its toString
        // text.
        dialog.setInput(Services.require(TessyEnvironmentService.class).getEnvironmentList());

        if (dialog.open() == Window.OK) {
            final Object[] result = dialog.getResult();
            // Cancel, an empty result or more than one element yields null. Otherwise the chosen
            // element's text is looked up again by name in the service to get the Environment that
            // is returned.
            if ((result != null) && (result.length == 1)) {
                return Services.require(TessyEnvironmentService.class).getEnvironment(result[0].toString());
            }
        }

        return null;
    }
}
