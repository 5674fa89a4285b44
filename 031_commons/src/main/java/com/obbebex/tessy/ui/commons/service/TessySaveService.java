package com.obbebex.tessy.ui.commons.service;

import org.eclipse.ui.IWorkbenchPart;

public interface TessySaveService {

    public void registerSaveListener(TessySaveRequestListener listener);
    /**
     * Register a request listener to the save service.
     *
     * When the part gets activated the listener will be automatically registered
     * and if another part is activated it will be deregistered.
     *
     * @param listener
     *          The listener to register.
     * @param part
     *          The attached workbench part. This ensures that the listener
     *          will be part of the querySave call.
     */
    public void registerSaveListener(TessySaveRequestListener listener, IWorkbenchPart part);

    public void unregisterSaveListener(TessySaveRequestListener listener);

    /**
     * Sends a global save request to everybody who registered.
     *
     * Does not include current context only. Use context parameter
     * for limiting request to current context.
     *
     * @return
     *          True if save requests was successful or was canceled.
     *          False if there was an error.
     *
     */
    public boolean querySave();

    public boolean querySave(boolean noDialog);
    public boolean querySave(boolean noDialog, boolean context);

    public boolean querySave(String title, boolean noDialog);
    /**
     * local limits the request to the current context; autoElement is passed to the implementation
     * as is.
     */
    public boolean querySave(String title, boolean noDialog, boolean local, boolean autoElement);



    /**
     * Dirty state is tracked per listener; isDirty() without an argument covers all registered
     * listeners.
     */
    public void setDirty(TessySaveRequestListener listener, boolean dirty);
    public boolean isDirty();
    public boolean isDirty(TessySaveRequestListener listener);

}
