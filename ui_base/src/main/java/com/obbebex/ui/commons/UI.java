package com.obbebex.ui.commons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.State;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.handlers.RegistryToggleState;

/**
 * Static access to the workbench for views, handlers and dialogs: the active window and page, the
 * selections of views by id, views and perspectives, listeners, and the display thread.
 */
public final class UI {

    private UI() {
    }

    // ---------------------------------------------------------------- workbench, window, page

    public static IWorkbench getWorkbench() {
        // PlatformUI.getWorkbench throws IllegalStateException while no workbench exists. The
        // other accessors below check isWorkbenchRunning first, so they can be called before
        // start-up or after shutdown.
        return PlatformUI.getWorkbench();
    }

    /** The active window, or the first one while no window is active (e.g. during start-up). */
    public static IWorkbenchWindow getActiveWorkbenchWindow() {
        // Null before the workbench runs and after it has shut down. Callers must expect null
        // here.
        if (!PlatformUI.isWorkbenchRunning()) {
            return null;
        }
        IWorkbench workbench = getWorkbench();
        IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
        // Falls back to the first window while focus is in a dialog or no window is active yet.
        // The result is null only when there are no windows at all.
        if (window == null && workbench.getWorkbenchWindowCount() > 0) {
            window = workbench.getWorkbenchWindows()[0];
        }
        return window;
    }

    public static IWorkbenchPage getActivePage() {
        IWorkbenchWindow window = getActiveWorkbenchWindow();
        return window == null ? null : window.getActivePage();
    }

    /** The shell of the active window, else the active shell of the display. */
    public static Shell getShell() {
        IWorkbenchWindow window = getActiveWorkbenchWindow();
        if (window != null) {
            return window.getShell();
        }
        // Without a workbench window this is whatever shell has focus. That can be null when no
        // shell of the display is active.
        return getDisplay().getActiveShell();
    }

    public static Display getDisplay() {
        if (PlatformUI.isWorkbenchRunning()) {
            return getWorkbench().getDisplay();
        }
        // Outside the workbench: the display of the calling thread, else the default display.
        Display display = Display.getCurrent();
        return display != null ? display : Display.getDefault();
    }

    public static <T> T getService(Class<T> type) {
        return getWorkbench().getService(type);
    }

    public static String getPerspectiveId() {
        IWorkbenchPage page = getActivePage();
        // Null when there is no page, or no perspective is open on the page.
        return page == null || page.getPerspective() == null ? null : page.getPerspective().getId();
    }

    // ---------------------------------------------------------------- display thread

    public static void asyncExec(Runnable runnable) {
        Display display = getDisplay();
        // A disposed display, as at shutdown, drops the runnable instead of letting SWT throw.
        if (!display.isDisposed()) {
            display.asyncExec(runnable);
        }
    }

    /** Runs the runnable later in the display thread, unless the control is disposed by then. */
    public static void asyncExec(final Control control, final Runnable runnable) {
        // For a null or disposed control nothing is queued.
        if (control == null || control.isDisposed()) {
            return;
        }
        control.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                // Checked again at run time, because the control can be disposed between queuing
                // and running.
                if (!control.isDisposed()) {
                    runnable.run();
                }
            }
        });
    }

    public static void syncExec(Runnable runnable) {
        Display display = getDisplay();
        if (!display.isDisposed()) {
            // Blocks the caller until the runnable has run in the display thread.
            display.syncExec(runnable);
        }
    }

    // ---------------------------------------------------------------- messages

    public static void error(final String title, final String message) {
        // Shown through syncExec so this can be called from any thread. The call returns only
        // after the dialog is closed.
        syncExec(new Runnable() {
            @Override
            public void run() {
                MessageDialog.openError(getShell(), title, message);
            }
        });
    }

    public static void error(final String title, final IStatus status) {
        syncExec(new Runnable() {
            @Override
            public void run() {
                // A null message lets the dialog show the message of the status.
                ErrorDialog.openError(getShell(), title, null, status);
            }
        });
    }

    /** Asks to save the dirty editors and views of the workbench; false when the user cancelled. */
    public static boolean askForSave() {
        // True means the user is asked before each save.
        return getWorkbench().saveAllEditors(true);
    }

    // ---------------------------------------------------------------- views and perspectives

    public static IViewPart showView(String viewId) {
        // No secondary id; the view is activated.
        return showView(viewId, null, IWorkbenchPage.VIEW_ACTIVATE);
    }

    /** Shows the view; null when there is no page or the view can't be created. */
    public static IViewPart showView(String viewId, String secondaryId, int mode) {
        IWorkbenchPage page = getActivePage();
        if (page == null) {
            return null;
        }
        try {
            return page.showView(viewId, secondaryId, mode);
        } catch (PartInitException e) {
            // The failure is only logged; callers see null.
            Activator.log(e);
            return null;
        }
    }

    public static void showPerspective(String perspectiveId) {
        try {
            // Opens in the active window, or in the first one. A failure is only logged.
            getWorkbench().showPerspective(perspectiveId, getActiveWorkbenchWindow());
        } catch (WorkbenchException e) {
            Activator.log(e);
        }
    }

    public static IViewPart findView(String viewId) {
        IWorkbenchPage page = getActivePage();
        return page == null ? null : page.findView(viewId);
    }

    /** The open view of that id as the type (the view itself or its adapter), else null. */
    public static <T> T findView(String viewId, Class<T> type) {
        IViewPart view = findView(viewId);
        return view == null ? null : Adapters.adapt(view, type);
    }

    /** The selection provider of the open view, as the type (e.g. its TreeViewer), else null. */
    public static <T> T getViewer(String viewId, Class<T> type) {
        ISelectionProvider provider = getSelectionProvider(viewId);
        // Many views register their viewer as the selection provider, so that is tried first. Then
        // the view's adapter for the type is tried.
        if (type.isInstance(provider)) {
            return type.cast(provider);
        }
        IViewPart view = findView(viewId);
        return view == null ? null : view.getAdapter(type);
    }

    public static ISelectionProvider getSelectionProvider(String partId) {
        IViewPart view = findView(partId);
        // Null when the view is not open on the active page.
        return view == null ? null : view.getSite().getSelectionProvider();
    }

    /** The state of a toggle command (its "org.eclipse.ui.commands.toggleState"). */
    public static boolean getToggleState(String commandId) {
        Command command = getCommand(commandId);
        // A command without a toggle state gives null here, and so reads as false.
        State state = command.getState(RegistryToggleState.STATE_ID);
        // A null value or a non-Boolean value counts as false.
        return state != null && Boolean.TRUE.equals(state.getValue());
    }

    public static Command getCommand(String commandId) {
        return getService(ICommandService.class).getCommand(commandId);
    }

    /** Activates the context while the view of that id is the active part. */
    public static void bindContext(final String contextId, final String viewId) {
        // This part listener is never removed, and each call adds one more.
        addPartListener(new IPartListener() {
            private IContextActivation activation;

            @Override
            public void partActivated(IWorkbenchPart part) {
                // The null check keeps a second activation from stacking up when the view is
                // activated twice without a deactivation between.
                if (isView(part) && activation == null) {
                    activation = getService(IContextService.class).activateContext(contextId);
                }
            }

            @Override
            public void partDeactivated(IWorkbenchPart part) {
                if (isView(part) && activation != null) {
                    getService(IContextService.class).deactivateContext(activation);
                    activation = null;
                }
            }

            @Override
            public void partClosed(IWorkbenchPart part) {
                // Closing the view while it is active ends the context as well.
                partDeactivated(part);
            }

            @Override
            public void partBroughtToTop(IWorkbenchPart part) {
            }

            @Override
            public void partOpened(IWorkbenchPart part) {
            }

            private boolean isView(IWorkbenchPart part) {
                // Matches on the site id only.
                return part instanceof IViewPart && viewId.equals(((IViewPart) part).getViewSite().getId());
            }
        });
    }

    // ---------------------------------------------------------------- selections

    public static ISelection getSelection(String viewId) {
        ISelectionService service = getSelectionService();
        ISelection selection = service == null ? null : service.getSelection(viewId);
        // Never null. With no window or no selection the result is the empty structured selection.
        return selection == null ? StructuredSelection.EMPTY : selection;
    }

    public static IStructuredSelection getStructuredSelection(String viewId) {
        ISelection selection = getSelection(viewId);
        // A selection that is not structured counts as empty.
        return selection instanceof IStructuredSelection ? (IStructuredSelection) selection : StructuredSelection.EMPTY;
    }

    /** The one selected element of the view when it is (or adapts to) the type, else null. */
    public static <T> T getSelectedElement(String viewId, Class<T> type) {
        return getSelectedElement(getSelection(viewId), type);
    }

    /** The element of a one-element selection when it is (or adapts to) the type, else null. */
    public static <T> T getSelectedElement(ISelection selection, Class<T> type) {
        // A selection of zero elements, or of several, gives null.
        if (!(selection instanceof IStructuredSelection) || ((IStructuredSelection) selection).size() != 1) {
            return null;
        }
        // The element itself when it already is of the type, else its adapter, else null.
        return Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), type);
    }

    /** The first selected element of the view that is (or adapts to) the type, else null. */
    public static <T> T getFirstSelectedElement(String viewId, Class<T> type) {
        List<T> elements = getSelectedElements(getSelection(viewId), type);
        // Unlike getSelectedElement, several selected elements are allowed. The first one that
        // matches wins, and elements that don't match are skipped.
        return elements.isEmpty() ? null : elements.get(0);
    }

    public static <T> List<T> getSelectedElements(String viewId, Class<T> type) {
        return getSelectedElements(getSelection(viewId), type);
    }

    public static <T> List<T> getSelectedElements(String viewId, Class<T> type, boolean adapt) {
        return getSelectedElements(getSelection(viewId), type, adapt);
    }

    /** The selected elements that are of the type or adapt to it, in selection order. */
    public static <T> List<T> getSelectedElements(ISelection selection, Class<T> type) {
        return getSelectedElements(selection, type, true);
    }

    /**
     * The selected elements of the type, in selection order; with adapt, elements that adapt to
     * the type are taken too (as their adapter).
     */
    public static <T> List<T> getSelectedElements(ISelection selection, Class<T> type, boolean adapt) {
        if (!(selection instanceof IStructuredSelection)) {
            // This empty list is immutable. A filled result is a new ArrayList that callers may
            // change.
            return Collections.emptyList();
        }
        List<T> result = new ArrayList<T>();
        for (Object element : ((IStructuredSelection) selection).toList()) {
            // Elements that neither are of the type nor adapt to it are left out, so the result
            // can be shorter than the selection.
            T t = adapt ? Adapters.adapt(element, type) : type.isInstance(element) ? type.cast(element) : null;
            if (t != null) {
                result.add(t);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- listeners

    public static void addSelectionListener(String viewId, ISelectionListener listener) {
        // Registered on the active window, or on the first window to open. Windows that open later
        // don't get the listener.
        whenWindowOpen(window -> window.getSelectionService().addSelectionListener(viewId, listener));
    }

    public static void removeSelectionListener(String viewId, ISelectionListener listener) {
        // With no window there is nothing to remove from.
        ISelectionService service = getSelectionService();
        if (service != null) {
            service.removeSelectionListener(viewId, listener);
        }
    }

    public static void addPostSelectionListener(String viewId, ISelectionListener listener) {
        whenWindowOpen(window -> window.getSelectionService().addPostSelectionListener(viewId, listener));
    }

    /** Adds the listener and removes it again when the owner part is closed. */
    public static void addPostSelectionListener(final String viewId, final ISelectionListener listener,
            final IWorkbenchPart owner) {
        addPostSelectionListener(viewId, listener);
        // Both this part listener and the selection listener stay registered until the owner
        // closes.
        addPartListener(new IPartListener() {
            @Override
            public void partClosed(IWorkbenchPart part) {
                if (part == owner) {
                    removePostSelectionListener(viewId, listener);
                    removePartListener(this);
                }
            }

            @Override
            public void partActivated(IWorkbenchPart part) {
            }

            @Override
            public void partBroughtToTop(IWorkbenchPart part) {
            }

            @Override
            public void partDeactivated(IWorkbenchPart part) {
            }

            @Override
            public void partOpened(IWorkbenchPart part) {
            }
        });
    }

    public static void removePostSelectionListener(String viewId, ISelectionListener listener) {
        ISelectionService service = getSelectionService();
        if (service != null) {
            service.removePostSelectionListener(viewId, listener);
        }
    }

    public static void addPartListener(IPartListener listener) {
        whenWindowOpen(window -> window.getPartService().addPartListener(listener));
    }

    public static void removePartListener(IPartListener listener) {
        IWorkbenchWindow window = getActiveWorkbenchWindow();
        if (window != null) {
            window.getPartService().removePartListener(listener);
        }
    }

    public static void addPerspectiveListener(IPerspectiveListener listener) {
        whenWindowOpen(window -> window.addPerspectiveListener(listener));
    }

    public static void removePerspectiveListener(IPerspectiveListener listener) {
        IWorkbenchWindow window = getActiveWorkbenchWindow();
        if (window != null) {
            window.removePerspectiveListener(listener);
        }
    }

    public static void addWindowListener(IWindowListener listener) {
        // Unlike the removal below, this throws when the workbench isn't running.
        getWorkbench().addWindowListener(listener);
    }

    public static void removeWindowListener(IWindowListener listener) {
        // Removing after shutdown does nothing instead of failing.
        if (PlatformUI.isWorkbenchRunning()) {
            getWorkbench().removeWindowListener(listener);
        }
    }

    /**
     * Runs the action on the workbench window; source providers and services ask for listeners
     * while the workbench starts, before its first window opens: then it runs when that opens.
     */
    private static void whenWindowOpen(java.util.function.Consumer<IWorkbenchWindow> action) {
        IWorkbenchWindow window = getActiveWorkbenchWindow();
        if (window != null) {
            action.accept(window);
            return;
        }
        // Registered on the workbench itself, so the workbench must exist even though no window
        // does yet.
        getWorkbench().addWindowListener(new IWindowListener() {
            @Override
            public void windowOpened(IWorkbenchWindow opened) {
                // Removes itself first, so the action runs only for the first window that opens.
                getWorkbench().removeWindowListener(this);
                action.accept(opened);
            }

            @Override
            public void windowActivated(IWorkbenchWindow activated) {
            }

            @Override
            public void windowDeactivated(IWorkbenchWindow deactivated) {
            }

            @Override
            public void windowClosed(IWorkbenchWindow closed) {
            }
        });
    }

    private static ISelectionService getSelectionService() {
        IWorkbenchWindow window = getActiveWorkbenchWindow();
        // Null when there is no window; every caller checks for it.
        return window == null ? null : window.getSelectionService();
    }
}
